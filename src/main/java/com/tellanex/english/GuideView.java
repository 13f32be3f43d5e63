/*
 * A full-size overlay that consumes every touch landing on it and reports a click when the finger
 * lifts, so tapping anywhere on it dismisses it.
 */
package com.tellanex.english;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public final class GuideView extends FrameLayout {
    public GuideView(Context base) { super(base); }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        return true;
    }
}
