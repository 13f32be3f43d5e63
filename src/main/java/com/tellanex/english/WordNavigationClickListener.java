/*
 * Click handler that forwards to WordDialog navigation, with the action fixed by the kind given at
 * construction.
 */
package com.tellanex.english;

import android.view.View;

public final class WordNavigationClickListener implements View.OnClickListener {
    public final int kind;
    public final WordDialog dialog;

    public WordNavigationClickListener(WordDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // 0 steps to the previous book word, 1 goes back, other values step to the next.
        switch (this.kind) {
            case 0:
                this.dialog.bookStep(-1);
                return;
            case 1:
                this.dialog.back();
                return;
            // Any kind other than 0 or 1, not only 2, steps forward one book word.
            default:
                this.dialog.bookStep(1);
                return;
        }
    }
}
