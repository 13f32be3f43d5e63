package com.tellanex.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver whose action is chosen by $r8$classId: 0 stops the dialog's audio, other values stop
 * the OxfordAudio directly.
 */
public final class WordDialog$1 extends BroadcastReceiver {
    public final int $r8$classId;
    public final Object this$0;

    public WordDialog$1(Object obj, int i) {
        this.$r8$classId = i;
        this.this$0 = obj;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.$r8$classId) {
            case 0:
                ((WordDialog) this.this$0).stopAudio();
                break;
            default:
                ((OxfordAudio) this.this$0).stop();
                break;
        }
    }
}
