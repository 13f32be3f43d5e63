/*
 * Scroll container whose fling override has an empty body, so lifting a finger mid-drag stops the
 * scroll instead of letting it coast. Touch events are passed unchanged to the normal ScrollView
 * handling after each press position is recorded.
 */
package com.tellanex.english;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that ignores fling gestures: a flick does not continue scrolling on its own.
 */
public final class ReaderScrollView extends ScrollView {

    @Override
    public final void fling(int velocityY) {}

    public ReaderScrollView(Context context) {
        super(context);
    }

    /**
     * Y position of the latest ACTION_DOWN in view coordinates, kept until the next press.
     */
    public float downY;

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        if (action == MotionEvent.ACTION_MOVE) {
            Math.abs(ev.getY() - downY);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
