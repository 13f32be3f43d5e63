package com.tellanex.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver whose action is chosen by kind: 0 stops the dialog's audio, other values stop
 * the OxfordAudio directly.
 */
public final class StopAudioReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public StopAudioReceiver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                ((WordDialog) this.target).stopAudio();
                break;
            default:
                ((OxfordAudio) this.target).stop();
                break;
        }
    }
}
