package com.tellanex.english;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * A TextView that can thicken glyph outlines with a stroke at draw time; the thickening
 * is currently scaled to zero, so text draws with a plain fill.
 */
public final class ReaderTextView extends TextView {

    /** How much to thicken each glyph, as a fraction of the text size. */
    private static final float BOLD_DP = 0.018f;

    public ReaderTextView(Context context) {
        super(context);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Restore the shared Paint's style and stroke width even if drawing throws.
        Paint paint = getPaint();
        Paint.Style styleBefore = paint.getStyle();
        float widthBefore = paint.getStrokeWidth();
        try {
            // With the multiplier at 0, the style stays FILL and the width stays 0. A factor above
            // 0 selects FILL_AND_STROKE with width textSize × BOLD_DP × factor, e.g. 20px × 0.018
            // = 0.36px at factor 1.
            paint.setStyle(0F > 0f ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(getTextSize() * BOLD_DP * 0F);
            super.onDraw(canvas);
        } finally {
            paint.setStyle(styleBefore);
            paint.setStrokeWidth(widthBefore);
        }
    }
}
