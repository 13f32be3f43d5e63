package com.tellanex.english;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class WordDialog$$ExternalSyntheticLambda11 implements DialogInterface.OnKeyListener {
    public final int $r8$classId;
    public final Object f$0;

    public WordDialog$$ExternalSyntheticLambda11(Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        boolean z = true;
        switch (this.$r8$classId) {
            // Back pops history only while more than one entry exists. It acts on ACTION_UP but
            // consumes both actions.
            case 0:
                WordDialog wordDialog = (WordDialog) this.f$0;
                if (i != KeyEvent.KEYCODE_BACK || wordDialog.history.size() <= 1) return false;
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) wordDialog.back();
                return true;
            // For ConsentActivity, back finishes and removes the task on release. Other keys are
            // not consumed.
            default:
                ConsentActivity consentActivity = (ConsentActivity) this.f$0;
                consentActivity.getClass();
                if (i != KeyEvent.KEYCODE_BACK) {
                    z = false;
                } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    consentActivity.finishAndRemoveTask();
                }
                return z;
        }
    }
}
