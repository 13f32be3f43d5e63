/*
 * Builds one outlined single-line text badge per JSON array entry, then places them left to right
 * with a 6dp gap, starting a new row when the next badge would pass the available width. onMeasure
 * and onLayout run the same wrapping walk, one to size the view and one to place the children, so
 * both must change together.
 */
package com.tellanex.english;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;

// Exam tag badges laid out in rows that wrap to the available width.
public final class WordTagsView extends ViewGroup {
    /**
     * Horizontal and vertical spacing between badges, in pixels.
     */
    public final int gap;
    public final MainActivity a;

    public WordTagsView(MainActivity a, JSONArray items) {
        super(a);
        this.a = a;
        gap = a.dp(6);
        for (int index = 0; index < items.length(); index++) {
            String value = items.optString(index);
            TextView item = a.text(value, 12, -8682092);
            item.setSingleLine(true);
            item.setPadding(a.dp(8), a.dp(3), a.dp(8), a.dp(3));
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.TRANSPARENT);
            shape.setCornerRadius(a.dp(4));
            shape.setStroke(a.dp(1), -1380109);
            item.setBackground(shape);
            item.setContentDescription("考试标签：" + value);
            addView(item);
        }
    }

    @Override public final void onMeasure(int widthSpec, int heightSpec) {
        // Without a width bound it assumes 320dp, so wrapping still has a limit.
        int available = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
            ? a.dp(320) : MeasureSpec.getSize(widthSpec);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View item = getChildAt(index);
            // Each badge may take at most the full width, so one wider than a row is narrowed
            // instead of overflowing.
            item.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int width = item.getMeasuredWidth();
            int height = item.getMeasuredHeight();
            // A badge that starts its row never wraps. Example: width 200, gap 6, badges 80, 80,
            // 50: x reaches 86, then 172, and 172 + 50 > 200 starts row two.
            if (x > 0 && x + width > available) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            x += width + gap;
            rowHeight = Math.max(rowHeight, height);
        }
        // Height is the top of the last row plus its tallest badge; with no badges it is 0.
        setMeasuredDimension(View.resolveSize(available, widthSpec),
            View.resolveSize(y + rowHeight, heightSpec));
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses the width actually assigned, which can differ from the measured one, so wrapping is
        // recomputed here.
        int available = right - left;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View item = getChildAt(index);
            int width = item.getMeasuredWidth();
            int height = item.getMeasuredHeight();
            if (x > 0 && x + width > available) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            item.layout(x, y, x + width, y + height);
            x += width + gap;
            rowHeight = Math.max(rowHeight, height);
        }
    }
}
