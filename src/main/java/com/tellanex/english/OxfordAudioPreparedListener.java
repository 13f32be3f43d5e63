/*
 * Starts a prepared MediaPlayer only if it is still the current player of the generation it was
 * built for, the audio is open and the dialog is alive; otherwise a still-current player is
 * stopped. On start the button turns from loading to a speaking speaker icon, and an
 * IllegalStateException becomes a playback error.
 */
package com.tellanex.english;

import android.media.MediaPlayer;

public final class OxfordAudioPreparedListener
        implements MediaPlayer.OnPreparedListener {
    public final OxfordAudio audio;
    public final int generation;

    public OxfordAudioPreparedListener(OxfordAudio audio, int generation) {
        this.audio = audio;
        this.generation = generation;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        try {
            if (audio.closed
                    || generation != audio.generation
                    || audio.player != player
                    || !audio.dialog.alive()) {
                if (audio.player == player) audio.stop();
                return;
            }
            player.start();
            if (audio.button != null) {
                audio.button.kind("speaker");
                audio.button.speaking(true);
            }
        } catch (IllegalStateException ignored) {
            if (audio.player == player) audio.error("录音暂时无法播放");
        }
    }
}
