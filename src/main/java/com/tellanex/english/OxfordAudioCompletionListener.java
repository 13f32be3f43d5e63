/*
 * Ends playback when a player finishes, but only if it is still the current player, so a replaced
 * player's completion changes nothing.
 */
package com.tellanex.english;

import android.media.MediaPlayer;

public final class OxfordAudioCompletionListener
        implements MediaPlayer.OnCompletionListener {
    public final OxfordAudio audio;

    public OxfordAudioCompletionListener(OxfordAudio audio) {
        this.audio = audio;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (audio.player == player) audio.stop();
    }
}
