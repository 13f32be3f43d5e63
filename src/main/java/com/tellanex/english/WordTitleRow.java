/*
 * Places a single-line title and a strip of 48dp square icon buttons side by side, the buttons
 * just after the title's text rather than at the far edge. Each measure pass restores the title's
 * original size, scales it down in proportion to its overflow, then refines against the real
 * laid-out line before narrowing the title to that line. Layout centres both parts vertically.
 */
package com.tellanex.english;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

// Shrinks the headword font to the space left of its icon actions; the full size
// is restored on every measure pass.
public final class WordTitleRow extends ViewGroup {
    public final TextView text;
    public final LinearLayout actions;
    /**
     * Font size in pixels taken from the title at construction; every measure starts from it.
     */
    public final float maxTextSize;
    public final int gap, actionWidth, actionSize;

    public WordTitleRow(MainActivity activity, TextView title, UiIcon... controls) {
        super(activity);
        text = title;
        maxTextSize = text.getTextSize();
        actionSize = activity.dp(48);
        // Button strip width: 48dp times the number of controls, zero when none are passed.
        actionWidth = actionSize * controls.length;
        gap = activity.dp(6);
        text.setSingleLine(true);
        // With no ellipsis, the title is fitted by font size instead of being cut.
        text.setEllipsize(null);
        text.setIncludeFontPadding(false);
        actions = activity.row();
        for (UiIcon control : controls) actions.addView(control, new LinearLayout.LayoutParams(actionSize, actionSize));
        addView(text);
        addView(actions);
    }

    @Override public final void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Width left for the title, never below 1 pixel even when the buttons fill the row.
        int textWidth = Math.max(1, width - actionWidth - gap);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        float preferred = text.getPaint().measureText(text.getText().toString());
        // Keep one pixel of slack below the available width.
        int fitWidth = textWidth - 1;
        int measureWidth = Math.max(1, fitWidth);
        // Scales by the overflow. Example: full size 60px, text 400px wide, fitWidth 299: the new
        // size is 60 × 299 / 400 = 44.85px.
        if (preferred > fitWidth) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.max(1f, maxTextSize * measureWidth / Math.max(1f, preferred)));
        }
        text.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Shrink against the laid-out line width, at most eight passes.
        for (int attempt = 0; attempt < 8 && text.getLayout() != null
            && text.getLayout().getLineWidth(0) > fitWidth; attempt++) {
            // Paint measurement and the laid-out line can differ, so each pass scales by the
            // remaining overflow but by at least 2 percent, and never below 1px.
            float laidOut = text.getLayout().getLineWidth(0);
            float visual = text.getTextSize();
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.max(1f, Math.min(0.98f, measureWidth / Math.max(1f, laidOut)) * visual));
            text.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // Narrow the text view to its laid-out line so the actions follow right after it.
        text.measure(MeasureSpec.makeMeasureSpec(Math.min(textWidth,
                Math.max(1, (int) Math.ceil(text.getLayout().getLineWidth(0)) + 1)),
            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        actions.measure(MeasureSpec.makeMeasureSpec(actionWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(actionSize, MeasureSpec.EXACTLY));
        // Row height is the taller of the button strip and the title.
        int height = Math.max(actionSize, text.getMeasuredHeight());
        setMeasuredDimension(width, View.resolveSize(height, heightSpec));
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentTop = (getHeight() - text.getMeasuredHeight()) / 2;
        text.layout(0, contentTop, text.getMeasuredWidth(), contentTop + text.getMeasuredHeight());
        int actionTop = (getHeight() - actionSize) / 2;
        // Buttons start one gap after the narrowed title, following the text.
        int actionLeft = text.getMeasuredWidth() + gap;
        actions.layout(actionLeft, actionTop, actionLeft + actionWidth, actionTop + actionSize);
    }
}
