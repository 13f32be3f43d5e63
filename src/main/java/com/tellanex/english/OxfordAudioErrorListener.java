/*
 * Reports an error from the current player through OxfordAudio.error; returning true marks it
 * handled, so MediaPlayer does not also call the completion listener.
 */
package com.tellanex.english;

import android.media.MediaPlayer;

public final class OxfordAudioErrorListener
        implements MediaPlayer.OnErrorListener {
    public final OxfordAudio audio;

    public OxfordAudioErrorListener(OxfordAudio audio) {
        this.audio = audio;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (audio.player == player) audio.error("录音暂时无法播放");
        return true;
    }
}
