package com.tellanex.english;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Each id clears one dialog reference, and only if it still points at the dismissed dialog.
 */
public final class AppUpdates$$ExternalSyntheticLambda5 implements DialogInterface.OnDismissListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Dialog f$1;

    public /* synthetic */ AppUpdates$$ExternalSyntheticLambda5(Object obj, Dialog dialog, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        switch (this.$r8$classId) {
            case 0:
                AppUpdates updates = (AppUpdates) this.f$0;
                // The identity check keeps a newer owned dialog from being cleared by an old
                // dismiss.
                if (updates.dialog == this.f$1) { updates.dialog = null; updates.dialogOwner = null; }
                return;
            case 1:
                MainActivity owner = (MainActivity) this.f$0;
                if (owner.addDialog == this.f$1) owner.addDialog = null;
                return;
            default:
                MainActivity activity = (MainActivity) this.f$0;
                if (activity.studyModeDialog == this.f$1) activity.studyModeDialog = null;
                return;
        }
    }
}
