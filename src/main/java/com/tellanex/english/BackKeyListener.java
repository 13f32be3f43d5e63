/*
 * Key events go to a WordDialog or a ConsentActivity, cast from target by kind. Each branch
 * consumes both the down and the up event of the back key but acts only on the up, so one press
 * acts once.
 */
package com.tellanex.english;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back key picked by kind: 0 steps back in the word dialog, other kinds leave the consent gate.
 */
public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final int kind;
    public final Object target;

    public BackKeyListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
                WordDialog wordDialog = (WordDialog) this.target;
                // Returning false lets the dialog handle back itself. That happens unless history
                // holds two or more entries, that is, unless there is a previous word to return
                // to.
                if (keyCode != KeyEvent.KEYCODE_BACK || wordDialog.history.size() <= 1) return false;
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) wordDialog.back();
                return true;
            default:
                ConsentActivity consentActivity = (ConsentActivity) this.target;
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) consentActivity.finishAndRemoveTask();
                return true;
        }
    }
}
