package com.tellanex.english;

import android.view.View;

/**
 * Runs the shared toggle task whatever view was clicked.
 */
public final class OwnDictionaryToggle implements View.OnClickListener {
    public final LumaApp$$ExternalSyntheticLambda2 task;

    public OwnDictionaryToggle(LumaApp$$ExternalSyntheticLambda2 task) {
        this.task = task;
    }

    @Override public void onClick(View v) {
        task.run();
    }
}
