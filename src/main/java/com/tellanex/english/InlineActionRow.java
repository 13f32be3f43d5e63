package com.tellanex.english;

import android.text.Layout;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

// The multi-line sibling of WordTitleRow: the text wraps over the whole width and the icon actions
// sit right after the end of its last line, centred on that line.
public final class InlineActionRow extends ViewGroup {
    public final TextView text;
    public final LinearLayout actions;
    public final int gap, actionWidth, actionSize;
    int textTop, actionLeft, actionTop;

    public InlineActionRow(MainActivity activity, TextView text, UiIcon[] controls) {
        super(activity);
        this.text = text;
        actionSize = activity.dp(40);
        actionWidth = actionSize * controls.length;
        gap = activity.dp(4);
        actions = activity.row();
        for (UiIcon control : controls) actions.addView(control, new LinearLayout.LayoutParams(actionSize, actionSize));
        addView(text);
        addView(actions);
    }

    @Override public final void onMeasure(int widthSpec, int heightSpec) {
        int width = Math.max(actionWidth + gap + 1, MeasureSpec.getSize(widthSpec));
        Layout layout = measureText(width);
        int last = layout.getLineCount() - 1;
        // Icons that do not fit after the last line make the text wrap narrower, so they do.
        if (layout.getLineRight(last) + gap + actionWidth > width) {
            layout = measureText(width - gap - actionWidth);
            last = layout.getLineCount() - 1;
        }
        int middle = text.getTotalPaddingTop() + (layout.getLineTop(last) + layout.getLineBottom(last)) / 2;
        // A single line lower than the icons moves down so the icons are not cut at the top.
        textTop = Math.max(0, actionSize / 2 - middle);
        actionTop = textTop + middle - actionSize / 2;
        actionLeft = Math.min(width - actionWidth, text.getTotalPaddingLeft() + (int) Math.ceil(layout.getLineRight(last)) + gap);
        actions.measure(MeasureSpec.makeMeasureSpec(actionWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(actionSize, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, resolveSize(Math.max(textTop + text.getMeasuredHeight(), actionTop + actionSize), heightSpec));
    }

    Layout measureText(int width) {
        // A measure answered from the text's measure cache would leave the layout of another width.
        text.forceLayout();
        text.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return text.getLayout();
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        text.layout(0, textTop, text.getMeasuredWidth(), textTop + text.getMeasuredHeight());
        actions.layout(actionLeft, actionTop, actionLeft + actionWidth, actionTop + actionSize);
    }
}
