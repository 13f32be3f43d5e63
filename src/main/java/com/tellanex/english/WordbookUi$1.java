package com.tellanex.english;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * One-shot layout listener. It removes itself on the first layout, then posts its work to the
 * scroll view, so that work runs after the view has its size.
 */
public final class WordbookUi$1 implements ViewTreeObserver.OnGlobalLayoutListener {
    public final /* synthetic */ WordbookUi this$0;
    public final /* synthetic */ ScrollView val$target;

    public WordbookUi$1(WordbookUi this$0, ScrollView scrollView) {
        this.this$0 = this$0;
        this.val$target = scrollView;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        this.val$target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.val$target.post(new DownloadFinishedTask(this, this.val$target, 7));
    }
}
