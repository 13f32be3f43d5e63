/*
 * One dismiss listener class serves three owners: kind 0 an AppUpdates, kind 1 the activity's
 * addDialog, and any other kind its studyModeDialog. The identity check stops a late dismiss of an
 * old dialog from clearing a newer one that has replaced it.
 */
package com.tellanex.english;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Each kind clears one dialog reference, and only if it still points at the dismissed dialog.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;
    public final Dialog dialog;

    public DialogDismissListener(Object owner, Dialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        switch (this.kind) {
            case 0:
                AppUpdates updates = (AppUpdates) this.owner;
                // dialogOwner is cleared together with dialog, so the two never disagree after
                // this dismiss.
                if (updates.dialog == this.dialog) { updates.dialog = null; updates.dialogOwner = null; }
                return;
            case 1:
                MainActivity owner = (MainActivity) this.owner;
                if (owner.addDialog == this.dialog) owner.addDialog = null;
                return;
            default:
                MainActivity activity = (MainActivity) this.owner;
                if (activity.studyModeDialog == this.dialog) activity.studyModeDialog = null;
                return;
        }
    }
}
