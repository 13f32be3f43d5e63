/*
 * Plays one downloaded recording at a time for a WordDialog. play marks an icon as loading and
 * submits a download task, with its own BackendClient, on the dialog's speech executor. stop
 * cancels that request and task, releases the player, resets the icon and gives up audio focus.
 * The generation counter is the token that the file task and prepared listener compare, so work
 * from an earlier play is ignored after stop.
 */
package com.tellanex.english;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;

import java.util.concurrent.Future;

public final class OxfordAudio {
    public final WordDialog dialog;
    public final AudioManager manager;
    public final AudioFocusRequest focus;
    public final StopAudioReceiver noisy =
            new StopAudioReceiver(this, 1);
    public MediaPlayer player;
    public UiIcon button;
    public BackendClient request;
    public Future pending;
    // Bumped on every stop so callbacks of an older playback can tell they are outdated.
    public int generation;
    public boolean held;
    public boolean closed;

    public OxfordAudio(WordDialog dialog) {
        this.dialog = dialog;
        manager = (AudioManager) dialog.activity
                .getSystemService(Context.AUDIO_SERVICE);
        focus = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(WordDialog.attributes())
                .setOnAudioFocusChangeListener(
                        new OxfordAudioFocusListener(this))
                .build();
        IntentFilter noisyFilter = new IntentFilter(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The registerReceiver overload that takes a flag exists from API 33, so older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            dialog.activity.registerReceiver(noisy, noisyFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            dialog.activity.registerReceiver(noisy, noisyFilter);
        }
    }

    public void play(String lexemeId, UiIcon control) {
        if (closed || !dialog.alive()) return;
        // Tapping the icon that is already loading or playing only stops it.
        if (control == button) {
            stop();
            return;
        }
        stop();
        // The token is read after stop's increment, so only the task started here matches it.
        int token = generation;
        button = control;
        control.kind("loading");
        dialog.audioStatus.setVisibility(View.GONE);
        request = new BackendClient(dialog.activity,
                dialog.activity.app.secrets);
        pending = dialog.speech.submit(new DownloadProgressTask(
                this, lexemeId, request, token, control, 1));
    }

    public void stop() {
        generation++;
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (pending != null) {
            pending.cancel(true);
            pending = null;
        }
        // The field is cleared and the listeners are detached before release, so late callbacks
        // from the old player match nothing.
        MediaPlayer old = player;
        if (old != null) {
            player = null;
            old.setOnPreparedListener(null);
            old.setOnCompletionListener(null);
            old.setOnErrorListener(null);
            old.release();
        }
        if (button != null) {
            button.speaking(false);
            button.kind("speaker");
            button = null;
        }
        // held is true only after focus was granted, so focus is abandoned at most once per grant.
        if (held) {
            held = false;
            manager.abandonAudioFocusRequest(focus);
        }
        if (dialog.audioStatus != null) dialog.audioStatus.setVisibility(View.GONE);
    }

    public void error(String message) {
        // stop hides the status first, and the message is shown only while the dialog is alive.
        stop();
        if (dialog.alive()) {
            dialog.audioStatus.setText(message);
            dialog.audioStatus.setVisibility(View.VISIBLE);
        }
    }
}
