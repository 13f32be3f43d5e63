package com.tellanex.english;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

/**
 * Runnable picked by kind: 0 shows the update download's percent, 1 to 3 fetch, report and replay
 * pronunciation audio, other kinds look up an original dictionary page.
 */
public final class DownloadProgressTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int number;

    public DownloadProgressTask(AppUpdates updates, MainActivity activity, AlertDialog dialog, TextView progress, int percent) {
        this.kind = 0;
        this.first = updates;
        this.second = activity;
        this.third = dialog;
        this.fourth = progress;
        this.number = percent;
    }

    /**
     * The argument order differs from the field order: the int goes to number, the object to second, the
     * icon to third and the string to fourth.
     */
    public DownloadProgressTask(OxfordAudio audio, int generation, Object value, UiIcon button, String phrase, int kind) {
        this.kind = kind;
        this.first = audio;
        this.number = generation;
        this.second = value;
        this.third = button;
        this.fourth = phrase;
    }

    public DownloadProgressTask(Object first, String second, Object third, int number, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.number = number;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AppUpdates updates = (AppUpdates) this.first;
                MainActivity owner = (MainActivity) this.second;
                AlertDialog dialog = (AlertDialog) this.third;
                // number is the percent. The text updates only while the owner is visible and this
                // dialog is still the owned one.
                if (updates.visible(owner) && updates.dialog == dialog)
                    ((TextView) this.fourth).setText("正在下载…" + " " + this.number + "%");
                return;
            case 1:
                OxfordAudio audio = (OxfordAudio) this.first;
                int token = this.number;
                WordDialog dialog2 = audio.dialog;
                String phrase = (String) this.second;
                BackendClient backend = (BackendClient) this.third;
                try {
                    // Kind 1 fetches the audio file off the main thread and hands the result or
                    // error back to the UI thread.
                    final Activity a = dialog2.a;
                    final OxfordAudioCache.Track track = EchoUi.audio(a, phrase);
                    final File file = OxfordAudioCache.fetch(a, track,
                        new AudioFetch(backend, track), backend);
                    a.runOnUiThread(new OxfordAudioTask(audio, token, file, 0));
                } catch (Exception error) {
                    dialog2.a.runOnUiThread(new DownloadProgressTask(audio,token, error, (UiIcon) this.fourth, phrase, 2));
                }
                return;
            case 2:
                OxfordAudio audio2 = (OxfordAudio) this.first;
                Exception error2 = (Exception) this.second;
                // Results from an older generation or a closed player are dropped.
                if (this.number != audio2.generation || audio2.closed) return;
                WordDialog dialog3 = audio2.dialog;
                if (!dialog3.alive()) return;
                // A login requirement stops playback and queues a replay (kind 3). When requireLogin
                // returns false, the replay runs at once.
                if (error2 instanceof AuthManager.Required) {
                    audio2.stop();
                    DownloadProgressTask retry = new DownloadProgressTask(
                        audio2,
                        audio2.generation, dialog3.current(), (UiIcon) this.third, (String) this.fourth, 3);
                    if (!dialog3.a.requireLogin(retry)) retry.run();
                } else audio2.error("录音暂时无法下载或播放，请检查网络后重试。");
                return;
            case 3:
                OxfordAudio audio3 = (OxfordAudio) this.first;
                // The replay plays only if the generation, the shown entry and the attached button
                // all still match.
                if (!audio3.closed && this.number == audio3.generation) {
                    WordDialog dialog4 = audio3.dialog;
                    if (dialog4.alive() && dialog4.current() == this.second) {
                        UiIcon button = (UiIcon) this.third;
                        if (button.isAttachedToWindow()) audio3.play((String) this.fourth, button);
                    }
                }
                return;
            default:
                String id = (String) this.second;
                WordEntry entry = (WordEntry) this.third;
                int generation = this.number;
                String requestId = (String) this.fourth;
                WordDialog dialog5 = (WordDialog) this.first;
                Activity a2 = dialog5.a;
                try {
                    WordbookDownloads page = OxfordOriginalStore.get(a2).page(id);
                    JSONObject hit;
                    // When the lookup throws, a placeholder entry with status "source_missing" is
                    // used, so the dialog still gets a result.
                    try { hit = EchoUi.lookup(a2, (String) page.app); }
                    catch (Exception missing) { hit = new JSONObject().put("schema", "echo.own-dictionary").put("schemaVersion", 1).put("sourceKind", "local_oxford").put("status", "source_missing").put("headword", page.app); }
                    a2.runOnUiThread(new OriginalPageTask(dialog5, entry, generation, page, requestId, hit, id));
                } catch (Exception error) { a2.runOnUiThread(new OxfordAudioTask(dialog5, entry, generation)); }
                return;
        }
    }
}
