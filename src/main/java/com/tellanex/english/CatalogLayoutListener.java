/*
 * Runs once after the scroll view's next global layout: it unregisters itself, then posts a
 * DownloadFinishedTask of kind 7 to run after that layout pass.
 */
package com.tellanex.english;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public final class CatalogLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final WordbookUi ui;
    public final ScrollView target;

    public CatalogLayoutListener(WordbookUi ui, ScrollView target) {
        this.ui = ui;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout() {
        this.target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.target.post(new DownloadFinishedTask(this, this.target, 7));
    }
}
