/*
 * A round icon view that draws one of many named line icons on a 24-unit grid, scaled to iconSize
 * dp and centred; the name "loading" instead shows a spinner child that is added the first time it
 * is needed. kind() switches the icon and shows or hides the spinner, while
 * updateLoadingCircleBounds and onMeasure give the spinner the same square the icons use. action()
 * turns the view into a focusable, announced button with a round ripple. speaking() starts a wave
 * pulse that only the speaker icon draws, and onDraw keeps it going by posting redraws until
 * speaking stops or the view is detached. One Paint and one Path are reused by every draw.
 */
package com.tellanex.english;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public final class UiIcon extends FrameLayout {
    /**
     * Shared by every draw, so onDraw resets colour, width, caps, joins and style first, because
     * single cases change the width, style or alpha.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path reused by the cases that build outlines; each of those calls reset() before
     * adding points.
     */
    public final Path path = new Path();
    /**
     * Null until the constructor's first kind() call; names the switch does not know draw nothing.
     */
    public String kind;
    /**
     * Stays null until the kind first becomes "loading"; after that it is kept and only hidden for
     * other kinds.
     */
    public ProgressBar loadingCircle;
    /**
     * Read on every draw, but the spinner tint is only updated inside kind() when the kind really
     * changes.
     */
    public int color;
    public float iconSize = 24f;
    public boolean speaking;
    /**
     * Uptime in milliseconds when speaking last changed, used as the zero point of the wave phase.
     */
    public long speakingStarted;

    /**
     * The kind must not be null, since kind() calls equals on it and onDraw switches on it.
     */
    public UiIcon(Context context, String kind, int color) {
        super(context);
        setWillNotDraw(false);
        this.color = color;
        // Hidden from accessibility services until action() gives it a description and a click
        // handler.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        kind(kind);
    }

    /**
     * Setting a click listener also makes the view clickable, which
     * onInitializeAccessibilityNodeInfo uses to report it as a Button.
     */
    public final void action(String description, Runnable click) {
        setContentDescription(description);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setFocusable(true);
        setOnClickListener(v -> click.run());
        GradientDrawable round = new GradientDrawable();
        round.setColor(Color.WHITE);
        round.setShape(GradientDrawable.OVAL);
        // The white oval serves only as the ripple mask, so the ripple stays inside a circle, and
        // with no content layer nothing shows at rest.
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x18287466), null, round));
    }

    /**
     * Returns early when the name is unchanged, so repeated calls neither retint the spinner nor
     * redraw.
     */
    public final void kind(String value) {
        if (value.equals(kind)) return;
        kind = value;
        if (kind.equals("loading") && loadingCircle == null) {
            loadingCircle = EchoUi.spinner(getContext(), "正在加载");
            // The 1×1 size is only a placeholder; updateLoadingCircleBounds, called just below,
            // sets the real square.
            addView(loadingCircle, new LayoutParams(1, 1, Gravity.CENTER));
        }
        // Runs on every kind change once the spinner exists, so it picks up the current colour and
        // is hidden for any kind other than "loading".
        if (loadingCircle != null) {
            loadingCircle.setIndeterminateTintList(ColorStateList.valueOf(color));
            loadingCircle.setVisibility(kind.equals("loading") ? VISIBLE : GONE);
            updateLoadingCircleBounds();
        }
        invalidate();
    }

    /**
     * Sizes the spinner to iconSize dp, capped at the smaller side once the view has been laid
     * out. For example, 24 dp at density 2.75 gives 66 px, and a 48×48 view caps it to 48; before
     * layout the width is 0 and 66 is kept.
     */
    private void updateLoadingCircleBounds() {
        if (loadingCircle == null) return;
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(iconSize * density);
        if (getWidth() > 0 && getHeight() > 0) size = Math.min(size, Math.min(getWidth(), getHeight()));
        LayoutParams params = (LayoutParams) loadingCircle.getLayoutParams();
        // setLayoutParams requests a new layout, so it is only called when the size really
        // differs.
        if (params.width != size || params.height != size) {
            params.width = size;
            params.height = size;
            loadingCircle.setLayoutParams(params);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (loadingCircle != null && loadingCircle.getVisibility() != GONE) {
            float density = getResources().getDisplayMetrics().density;
            int size = Math.max(0, Math.min(Math.round(iconSize * density), Math.min(getMeasuredWidth(), getMeasuredHeight())));
            int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            loadingCircle.measure(spec, spec);
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (isClickable()) info.setClassName("android.widget.Button");
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops the pulse so the speaker case posts no further delayed redraws for a detached
        // view.
        speaking(false);
        super.onDetachedFromWindow();
    }

    /**
     * Each change restarts the phase clock; invalidate draws the first frame, and the speaker case
     * schedules the rest itself.
     */
    public final void speaking(boolean value) {
        if (speaking == value) return;
        speaking = value;
        speakingStarted = SystemClock.uptimeMillis();
        // The selected state lets a state-aware background or tint reflect that speech is active.
        setSelected(value);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The spinner child draws the loading state, so no icon is painted over it.
        if ("loading".equals(kind)) return;
        canvas.save();
        // Icons are drawn on a 24x24 grid scaled to fit the view.
        float density = getResources().getDisplayMetrics().density;
        // For example, 24 dp at density 3 is 72 px; in a 100×60 view the size becomes 60, the
        // offset is (20, 0) and the scale is 2.5, so the 1.7-unit stroke is about 4.25 px.
        float size = Math.min(iconSize * density, Math.min(getWidth(), getHeight()));
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        canvas.scale(size / 24f, size / 24f);
        Paint p = paint;
        p.setColor(color);
        p.setStrokeWidth(1.7f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStyle(Paint.Style.STROKE);
        switch (kind) {
            case "close" -> {
                canvas.drawLine(5, 5, 19, 19, p);
                canvas.drawLine(19, 5, 5, 19, p);
            }
            case "back" -> {
                canvas.drawLine(15, 3, 6, 12, p);
                canvas.drawLine(6, 12, 15, 21, p);
            }
            case "photo" -> {
                canvas.drawRoundRect(2, 3, 22, 21, 2, 2, p);
                canvas.drawCircle(8, 8, 2, p);
                canvas.drawLine(3, 18, 10, 12, p);
                canvas.drawLine(10, 12, 14, 16, p);
                canvas.drawLine(14, 16, 18, 12, p);
                canvas.drawLine(18, 12, 21, 16, p);
            }
            case "mail" -> {
                canvas.drawRoundRect(2, 4.5f, 22, 19.5f, 2.5f, 2.5f, p);
                path.reset();
                path.moveTo(3, 6);
                path.lineTo(10.8f, 12.2f);
                path.quadTo(12, 13.2f, 13.2f, 12.2f);
                path.lineTo(21, 6);
                canvas.drawPath(path, p);
                canvas.drawLine(3, 18, 8, 13.5f, p);
                canvas.drawLine(21, 18, 16, 13.5f, p);
            }
            case "list" -> {
                // Three rows at y = 5, 12 and 19, each a dot followed by a line.
                for (int y = 5; y <= 19; y += 7) {
                    canvas.drawLine(8, y, 22, y, p);
                    canvas.drawCircle(3, y, 0.8f, p);
                }
            }
            case "more" -> {
                p.setStyle(Paint.Style.FILL);
                for (int y = 5; y <= 19; y += 7) canvas.drawCircle(12, y, 1.5f, p);
            }
            case "star", "star-filled" -> {
                path.reset();
                // Ten points, 36° apart, start at the top (−90°) and alternate between radius 10
                // and radius 4.6. Point 0 is (12, 2); point 1, at −54°, is about (14.7, 8.3).
                for (int i = 0; i < 10; i++) {
                    double a = -Math.PI / 2 + i * Math.PI / 5;
                    float r = i % 2 == 0 ? 10 : 4.6f;
                    float x = 12 + (float) Math.cos(a) * r;
                    float y = 12 + (float) Math.sin(a) * r;
                    if (i == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                path.close();
                // Only the filled variant switches to FILL; the plain star keeps the stroke style
                // set above.
                if (kind.equals("star-filled")) p.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, p);
            }
            case "up" -> {
                canvas.drawLine(12, 20, 12, 4, p);
                canvas.drawLine(5, 11, 12, 4, p);
                canvas.drawLine(12, 4, 19, 11, p);
            }
            case "down" -> {
                canvas.drawLine(12, 4, 12, 20, p);
                canvas.drawLine(5, 13, 12, 20, p);
                canvas.drawLine(12, 20, 19, 13, p);
            }
            case "chevron-down" -> {
                canvas.drawLine(6, 9, 12, 15, p);
                canvas.drawLine(12, 15, 18, 9, p);
            }
            case "download" -> {
                canvas.drawLine(12, 2, 12, 15, p);
                canvas.drawLine(7, 10, 12, 15, p);
                canvas.drawLine(12, 15, 17, 10, p);
                canvas.drawLine(3, 16, 3, 21, p);
                canvas.drawLine(3, 21, 21, 21, p);
                canvas.drawLine(21, 21, 21, 16, p);
            }
            case "sound" -> {
                // The thicker stroke lasts only for this draw, because the next onDraw sets 1.7
                // again.
                p.setStrokeWidth(2.4f);
                canvas.drawLine(4, 10, 4, 16, p);
                canvas.drawLine(9, 5, 9, 21, p);
                canvas.drawLine(14, 2, 14, 18, p);
                canvas.drawLine(19, 7, 19, 17, p);
            }
            case "speaker" -> {
                path.reset();
                path.moveTo(3, 8);
                path.lineTo(7, 8);
                path.lineTo(12, 4);
                path.lineTo(12, 20);
                path.lineTo(7, 16);
                path.lineTo(3, 16);
                path.close();
                canvas.drawPath(path, p);

                // While speaking, the two waves pulse in a 900 ms cycle.
                float phase = speaking ? ((SystemClock.uptimeMillis() - speakingStarted) % 900L) / 900f : 1f;
                if (speaking) p.setAlpha((int) (65 + Math.abs(Math.sin(phase * Math.PI)) * 190));
                canvas.drawArc(11, 7, 19, 17, -60, 120, false, p);
                if (speaking) p.setAlpha((int) (45 + Math.abs(Math.sin((phase + 0.3) * Math.PI)) * 210));
                canvas.drawArc(10, 3, 24, 21, -55, 110, false, p);
                // Alpha goes back to opaque before leaving the case; the next draw's setColor also
                // sets it from the colour.
                p.setAlpha(255);
                // A redraw about every 70 ms keeps the pulse moving only while speaking and
                // visible; speaking(false) causes one last redraw with solid waves.
                if (speaking && isShown()) postInvalidateDelayed(70);
            }
            case "mic" -> {
                canvas.drawRoundRect(9, 2, 15, 15, 3, 3, p);
                // Android arc angles start at 3 o'clock and run clockwise, so 0 to 180 is the
                // lower half, the cup under the mic.
                canvas.drawArc(5, 8, 19, 20, 0, 180, false, p);
                canvas.drawLine(5, 8, 5, 13, p);
                canvas.drawLine(19, 8, 19, 13, p);
                canvas.drawLine(12, 20, 12, 23, p);
                canvas.drawLine(8, 23, 16, 23, p);
            }
            case "play" -> {
                path.reset();
                path.moveTo(7, 4);
                path.lineTo(20, 12);
                path.lineTo(7, 20);
                path.close();
                p.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, p);
            }
            case "pause" -> {
                // A thick stroke turns each line into a solid bar.
                p.setStrokeWidth(3.3f);
                canvas.drawLine(8, 5, 8, 19, p);
                canvas.drawLine(16, 5, 16, 19, p);
            }
            case "stop" -> {
                p.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(5, 5, 19, 19, 1, 1, p);
            }
            case "trash" -> {
                canvas.drawLine(4, 6, 20, 6, p);
                canvas.drawLine(9, 3, 15, 3, p);
                canvas.drawLine(9, 3, 9, 6, p);
                canvas.drawLine(15, 3, 15, 6, p);
                path.reset();
                path.moveTo(6, 6);
                path.lineTo(7, 21);
                path.lineTo(17, 21);
                path.lineTo(18, 6);
                canvas.drawPath(path, p);
                canvas.drawLine(10, 10, 10.5f, 17, p);
                canvas.drawLine(14, 10, 13.5f, 17, p);
            }
            case "plus" -> {
                canvas.drawLine(12, 4, 12, 20, p);
                canvas.drawLine(4, 12, 20, 12, p);
            }
            case "update" -> {
                canvas.drawCircle(12, 12, 9, p);
                canvas.drawLine(12, 16.5f, 12, 7.5f, p);
                path.reset();
                path.moveTo(8.5f, 11);
                path.lineTo(12, 7.5f);
                path.lineTo(15.5f, 11);
                canvas.drawPath(path, p);
            }
            case "language" -> {
                canvas.drawCircle(12, 12, 10, p);
                canvas.drawOval(7, 2, 17, 22, p);
                canvas.drawLine(2, 12, 22, 12, p);
                canvas.drawLine(4, 7, 20, 7, p);
                canvas.drawLine(4, 17, 20, 17, p);
            }
            case "agreement" -> {
                path.reset();
                path.moveTo(14, 2);
                path.lineTo(5, 2);
                path.quadTo(3, 2, 3, 4);
                path.lineTo(3, 20);
                path.quadTo(3, 22, 5, 22);
                path.lineTo(19, 22);
                path.quadTo(21, 22, 21, 20);
                path.lineTo(21, 9);
                path.close();
                canvas.drawPath(path, p);
                canvas.drawLine(14, 2, 14, 9, p);
                canvas.drawLine(14, 9, 21, 9, p);
                canvas.drawLine(7, 7, 10, 7, p);
                canvas.drawLine(7, 11, 10, 11, p);
                canvas.drawLine(8, 16, 11, 19, p);
                canvas.drawLine(11, 19, 17, 13, p);
            }
            case "privacy" -> {
                path.reset();
                path.moveTo(12, 2);
                path.quadTo(8, 5, 3.5f, 5);
                path.lineTo(3.5f, 11);
                path.cubicTo(3.5f, 17, 7, 20, 12, 22);
                path.cubicTo(17, 20, 20.5f, 17, 20.5f, 11);
                path.lineTo(20.5f, 5);
                path.quadTo(16, 5, 12, 2);
                path.close();
                canvas.drawPath(path, p);
                canvas.drawRoundRect(8.5f, 11, 15.5f, 16.5f, 1.2f, 1.2f, p);
                canvas.drawArc(9.5f, 6.5f, 14.5f, 12, 180, 180, false, p);
                canvas.drawLine(9.5f, 9, 9.5f, 11, p);
                canvas.drawLine(14.5f, 9, 14.5f, 11, p);
            }
            case "article" -> {
                canvas.drawRoundRect(5, 2, 19, 22, 1, 1, p);
                canvas.drawLine(8, 7, 16, 7, p);
                canvas.drawLine(8, 12, 16, 12, p);
                canvas.drawLine(8, 17, 14, 17, p);
            }
            case "info" -> {
                canvas.drawCircle(12, 12, 9, p);
                canvas.drawLine(12, 11, 12, 17, p);
                canvas.drawLine(10, 17, 14, 17, p);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 7.3f, 1, p);
            }
            case "sparkle" -> {
                path.reset();
                path.moveTo(12, 2);
                path.lineTo(15, 9);
                path.lineTo(22, 12);
                path.lineTo(15, 15);
                path.lineTo(12, 22);
                path.lineTo(9, 15);
                path.lineTo(2, 12);
                path.lineTo(9, 9);
                path.close();
                canvas.drawPath(path, p);
            }
            case "next" -> {
                canvas.drawLine(9, 5, 16, 12, p);
                canvas.drawLine(16, 12, 9, 19, p);
            }
            case "repeat" -> {
                canvas.drawLine(4, 6, 20, 6, p);
                canvas.drawLine(20, 6, 16, 2, p);
                canvas.drawLine(20, 6, 16, 10, p);
                canvas.drawLine(20, 18, 4, 18, p);
                canvas.drawLine(4, 18, 8, 14, p);
                canvas.drawLine(4, 18, 8, 22, p);
            }
            case "book" -> {
                path.reset();
                path.moveTo(12, 5);
                path.cubicTo(8, 2, 4, 2, 2, 3);
                path.lineTo(2, 20);
                path.cubicTo(5, 18, 9, 18, 12, 21);
                path.cubicTo(15, 18, 19, 18, 22, 20);
                path.lineTo(22, 3);
                path.cubicTo(18, 2, 15, 2, 12, 5);
                path.close();
                canvas.drawPath(path, p);
                canvas.drawLine(12, 5, 12, 21, p);
            }
            case "hand" -> {
                path.reset();
                path.moveTo(8, 13);
                path.lineTo(8, 4);
                path.cubicTo(8, 1, 12, 1, 12, 4);
                path.lineTo(12, 10);
                path.cubicTo(15, 8, 15, 11, 17, 10);
                path.cubicTo(21, 10, 22, 13, 21, 16);
                path.lineTo(19, 22);
                path.lineTo(10, 22);
                path.lineTo(4, 15);
                path.cubicTo(2, 12, 5, 10, 8, 13);
                canvas.drawPath(path, p);
            }
            case "flip" -> {
                // The arc starts at the upper left (−135°) and sweeps 295°, leaving a gap there
                // that the two lines close with an arrowhead at (4, 10).
                canvas.drawArc(4, 4, 21, 21, -135, 295, false, p);
                canvas.drawLine(4, 4, 4, 10, p);
                canvas.drawLine(4, 10, 10, 10, p);
            }
            case "alarm" -> {
                canvas.drawCircle(12, 13, 8, p);
                canvas.drawLine(12, 8, 12, 13, p);
                canvas.drawLine(12, 13, 15, 15, p);
                canvas.drawArc(2, 1, 9, 8, 180, 140, false, p);
                canvas.drawArc(15, 1, 22, 8, 220, 140, false, p);
                canvas.drawLine(7, 20, 5, 23, p);
                canvas.drawLine(17, 20, 19, 23, p);
            }
            case "drag" -> {
                for (int y = 7; y <= 17; y += 5) canvas.drawLine(5, y, 19, y, p);
            }
            case "camera" -> {
                canvas.drawRoundRect(2, 6, 22, 21, 3, 3, p);
                canvas.drawCircle(12, 13, 4, p);
                canvas.drawLine(8, 6, 9, 3, p);
                canvas.drawLine(9, 3, 15, 3, p);
                canvas.drawLine(15, 3, 16, 6, p);
            }
            case "account" -> {
                canvas.drawCircle(12, 7.5f, 4, p);
                path.reset();
                path.moveTo(4, 21);
                path.lineTo(4, 19);
                path.cubicTo(4, 12.5f, 20, 12.5f, 20, 19);
                path.lineTo(20, 21);
                canvas.drawPath(path, p);
            }
            case "search" -> {
                canvas.drawCircle(10.5f, 10.5f, 6.5f, p);
                canvas.drawLine(15.5f, 15.5f, 21, 21, p);
            }
            case "settings" -> {
                path.reset();
                // 48 vertices 7.5° apart; where i % 6 is 5 or 0 the radius drops to 8.1, so each
                // pair of adjacent low points makes a notch, giving eight teeth. Point 0 is at
                // (20.1, 12).
                for (int i = 0; i < 48; i++) {
                    double angle = Math.PI * 2 * i / 48;
                    float outer = i % 6 == 0 || i % 6 == 5 ? 8.1f : 10;
                    float x = 12 + (float) Math.cos(angle) * outer;
                    float y = 12 + (float) Math.sin(angle) * outer;
                    if (i == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                path.close();
                canvas.drawPath(path, p);
                canvas.drawCircle(12, 12, 3.4f, p);
            }
            // Unknown names draw nothing, leaving only the background.
            default -> {
            }
        }
        // Undoes the translate and scale so later drawing, such as a parent's foreground, uses
        // normal pixels.
        canvas.restore();
    }
}
