package com.tellanex.english;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

public final class AppUpdates$$ExternalSyntheticLambda12 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ AppUpdates$$ExternalSyntheticLambda12(AppUpdates appUpdates, MainActivity mainActivity, AlertDialog alertDialog, TextView textView, int i) {
        this.$r8$classId = 0;
        this.f$0 = appUpdates;
        this.f$1 = mainActivity;
        this.f$2 = alertDialog;
        this.f$3 = textView;
        this.f$4 = i;
    }

    /**
     * The argument order differs from the field order: the int goes to f$4, the object to f$1, the
     * icon to f$2 and the string to f$3.
     */
    public /* synthetic */ AppUpdates$$ExternalSyntheticLambda12(OxfordAudio oxfordAudio, int i, Object obj, UiIcon uiIcon, String str, int i2) {
        this.$r8$classId = i2;
        this.f$0 = oxfordAudio;
        this.f$4 = i;
        this.f$1 = obj;
        this.f$2 = uiIcon;
        this.f$3 = str;
    }

    public /* synthetic */ AppUpdates$$ExternalSyntheticLambda12(Object obj, String str, Object obj2, int i, Object obj3, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$1 = str;
        this.f$2 = obj2;
        this.f$4 = i;
        this.f$3 = obj3;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                AppUpdates updates = (AppUpdates) this.f$0;
                MainActivity owner = (MainActivity) this.f$1;
                AlertDialog dialog = (AlertDialog) this.f$2;
                // f$4 is the percent. The text updates only while the owner is visible and this
                // dialog is still the owned one.
                if (updates.visible(owner) && updates.dialog == dialog)
                    ((TextView) this.f$3).setText("正在下载…" + " " + this.f$4 + "%");
                return;
            case 1:
                OxfordAudio audio = (OxfordAudio) this.f$0;
                int token = this.f$4;
                WordDialog dialog2 = audio.dialog;
                String phrase = (String) this.f$1;
                BackendClient backend = (BackendClient) this.f$2;
                try {
                    // Id 1 fetches the audio file off the main thread and hands the result or
                    // error back to the UI thread.
                    final Activity a = dialog2.a;
                    final OxfordAudioCache.Track track = EchoUi.audio(a, phrase);
                    final File file = OxfordAudioCache.fetch(a, track,
                        new AudioFetch(backend, track), backend);
                    a.runOnUiThread(new OxfordAudioTask(audio, token, file, 0));
                } catch (Exception error) {
                    dialog2.a.runOnUiThread(new AppUpdates$$ExternalSyntheticLambda12(audio,token, error, (UiIcon) this.f$3, phrase, 2));
                }
                return;
            case 2:
                OxfordAudio audio2 = (OxfordAudio) this.f$0;
                Exception error2 = (Exception) this.f$1;
                // Results from an older generation or a closed player are dropped.
                if (this.f$4 != audio2.generation || audio2.closed) return;
                WordDialog dialog3 = audio2.dialog;
                if (!dialog3.alive()) return;
                // A login requirement stops playback and queues a replay (id 3). When requireLogin
                // returns false, the replay runs at once.
                if (error2 instanceof AuthManager.Required) {
                    audio2.stop();
                    AppUpdates$$ExternalSyntheticLambda12 retry = new AppUpdates$$ExternalSyntheticLambda12(
                        audio2,
                        audio2.generation, dialog3.current(), (UiIcon) this.f$2, (String) this.f$3, 3);
                    if (!dialog3.a.requireLogin(retry)) retry.run();
                } else audio2.error("录音暂时无法下载或播放，请检查网络后重试。");
                return;
            case 3:
                OxfordAudio audio3 = (OxfordAudio) this.f$0;
                // The replay plays only if the generation, the shown entry and the attached button
                // all still match.
                if (!audio3.closed && this.f$4 == audio3.generation) {
                    WordDialog dialog4 = audio3.dialog;
                    if (dialog4.alive() && dialog4.current() == this.f$1) {
                        UiIcon button = (UiIcon) this.f$2;
                        if (button.isAttachedToWindow()) audio3.play((String) this.f$3, button);
                    }
                }
                return;
            default:
                String id = (String) this.f$1;
                WordDialog$Entry entry = (WordDialog$Entry) this.f$2;
                int generation = this.f$4;
                String requestId = (String) this.f$3;
                WordDialog dialog5 = (WordDialog) this.f$0;
                Activity a2 = dialog5.a;
                try {
                    WordbookDownloads learning = OxfordOriginalStore.get(a2).page(id);
                    JSONObject hit;
                    // When the lookup throws, a placeholder entry with status "source_missing" is
                    // used, so the dialog still gets a result.
                    try { hit = EchoUi.lookup(a2, (String) learning.app); }
                    catch (Exception missing) { hit = new JSONObject().put("schema", "echo.own-dictionary").put("schemaVersion", 1).put("sourceKind", "local_oxford").put("status", "source_missing").put("headword", learning.app); }
                    a2.runOnUiThread(new WordDialog$$ExternalSyntheticLambda24(dialog5, entry, generation, learning, requestId, hit, id));
                } catch (Exception error) { a2.runOnUiThread(new OxfordAudioTask(dialog5, entry, generation)); }
                return;
        }
    }
}
