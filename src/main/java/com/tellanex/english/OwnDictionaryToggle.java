/*
 * A click listener that runs the same Runnable on every click, so several views can share one
 * action.
 */
package com.tellanex.english;

import android.view.View;

public final class OwnDictionaryToggle implements View.OnClickListener {
    public final Runnable task;

    public OwnDictionaryToggle(Runnable task) {
        this.task = task;
    }

    @Override public void onClick(View v) {
        task.run();
    }
}
