/*
 * Stops OxfordAudio when focus changes to a negative code, which covers permanent loss, transient
 * loss and transient loss where ducking is allowed.
 */
package com.tellanex.english;

import android.media.AudioManager;

public final class OxfordAudioFocusListener
        implements AudioManager.OnAudioFocusChangeListener {
    public final OxfordAudio audio;

    public OxfordAudioFocusListener(OxfordAudio audio) {
        this.audio = audio;
    }

    @Override
    public void onAudioFocusChange(int focus) {
        // Any loss of focus ends playback.
        if (focus < 0) {
            audio.stop();
        }
    }
}
