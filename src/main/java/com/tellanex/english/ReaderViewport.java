/*
 * Transparent overlay that works out layout values from each new size and screen density: a
 * horizontal inset, a vertically centred focus rectangle and a fade-band height. It then builds
 * white-to-transparent gradients for both edges. After the children draw, only the bottom band is
 * painted, and only once the gradients exist.
 */
package com.tellanex.english;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.FrameLayout;

/**
 * 阅读页的视口：计算正文居中的注意区，并在底部绘制白色渐隐边。
 */
public final class ReaderViewport extends FrameLayout {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Centred band recomputed on every size change. It is inset on both sides and vertically
     * centred in the view.
     */
    public final RectF focus = new RectF();
    public float inset;
    public float fadeHeight;
    public LinearGradient topFade;
    public LinearGradient bottomFade;

    public ReaderViewport(MainActivity context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
        // 纯装饰层，不参与无障碍遍历。
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The gradients stay null until onSizeChanged has seen a positive height, so nothing is
        // painted before the first real layout.
        if (topFade == null) return;
        paint.setShader(bottomFade);
        canvas.drawRect(0, getHeight() - fadeHeight, getWidth(), getHeight(), paint);
        // Clearing the shader keeps the shared paint from carrying the gradient into any later
        // use.
        paint.setShader(null);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float density = getResources().getDisplayMetrics().density;
        inset = 22f * density;                               // 左右各 22dp 边距
        // 注意区高度：视口高度的 46% 与 132dp（随系统字号缩放）中的较小者。
        float idealFocus = Math.min(height * .46f, 132f * density * getResources().getConfiguration().fontScale);
        // With density 2, fontScale 1 and height 1000, the candidates are 460 and 264, so the band
        // spans 368 to 632, inset 44 pixels from each side.
        focus.set(inset, (height - idealFocus) / 2f, width - inset, (height + idealFocus) / 2f);
        // Height 1000 at density 2 gives min(80, 56) = 56 pixels.
        fadeHeight = Math.min(height * .08f, 28f * density); // 顶/底端渐隐边高度
        // With no height the band would be zero tall, so gradient creation is skipped and any
        // earlier gradients are kept.
        if (height <= 0) return;
        // 两端白色到透明的渐变。
        topFade = new LinearGradient(0, 0, 0, fadeHeight, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        bottomFade = new LinearGradient(0, height - fadeHeight, 0, height, 0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP);
    }
}
