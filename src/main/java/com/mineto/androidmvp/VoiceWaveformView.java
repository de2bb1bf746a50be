/*
 * Draws a row of 28 vertical bars whose relative heights are fixed for each voice key, colored by
 * the selected and active flags. setVoiceKey fills heights, setSelectedState and setActive change
 * flags and redraw, and onDraw scales each bar to the view height. While active, a runnable that
 * posts itself advances phase so each bar's height factor cycles through five steps; detach stops
 * that loop and attach restarts it.
 */
package com.mineto.androidmvp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

final class VoiceWaveformView extends View {
    private static final int BAR_COUNT = 28;
    private boolean active;
    private final Paint paint;
    private boolean selected;
    private final float[] heights = new float[BAR_COUNT];
    private int phase = 0;
    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            if (!active) {
                return;
            }
            // Phase steps every 140 ms and wraps at BAR_COUNT; the loop ends once active is false.
            phase = (phase + 1) % BAR_COUNT;
            invalidate();
            postDelayed(this, 140L);
        }
    };

    VoiceWaveformView(Context context) {
        super(context);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    VoiceWaveformView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    // Derives stable pseudo-random bar heights from the key with an xorshift sequence.
    void setVoiceKey(String voiceKey) {
        // Equal keys always give equal heights, and null and "" share one pattern.
        long seed = 1831565813 ^ (voiceKey == null ? "" : voiceKey).hashCode();
        for (int i = 0; i < BAR_COUNT; i++) {
            long shifted = seed ^ (seed << 13);
            long mixed = shifted ^ (shifted >>> 17);
            seed = mixed ^ (mixed << 5);
            // Masking with Long.MAX_VALUE clears the sign bit, so the remainder is 0 to 819 and
            // each height is 0.18 to 0.999 of maxBarHeight.
            this.heights[i] = 0.18f + (((Long.MAX_VALUE & seed) % 820L) / 1000.0f);
        }
        invalidate();
    }

    void setSelectedState(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    void setActive(boolean active) {
        // The early return keeps repeated calls from starting a second loop. Turning off removes
        // nothing, because the runnable checks active and stops posting itself.
        if (this.active == active) {
            return;
        }
        this.active = active;
        if (active) {
            // A step still pending from before a quick off and on is dropped, so one loop runs.
            removeCallbacks(this.animationStep);
            postOnAnimation(this.animationStep);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // Selected wins over active for the color.
        this.paint.setColor(this.selected ? UiKit.COLOR_PRIMARY : this.active ? UiKit.COLOR_TEXT_SECONDARY : UiKit.COLOR_TEXT_TERTIARY);
        float strokeWidth = UiKit.dp(getContext(), this.active ? 2 : 1);
        this.paint.setStrokeWidth(strokeWidth);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        // Bars sit in the middle of equal slots: at width 280 px each slot is 10 px, and bar i is
        // at x = 10i + 5.
        float barSpacing = getWidth() / (float) BAR_COUNT;
        float centerY = getHeight() / 2.0f;
        float maxBarHeight = getHeight() * 0.82f;
        for (int i = 0; i < BAR_COUNT; i++) {
            // While active, the factor is 0.72 + ((phase + i) % 5) * 0.07, so it ranges from 0.72
            // to 1.0; at phase 3 the bar with i = 4 gets 7 % 5 = 2, giving 0.86. A bar is never
            // shorter than the stroke width, so it still shows as a round dot.
            float barHeight = Math.max(strokeWidth, maxBarHeight * this.heights[i] * (this.active ? 0.72f + (((this.phase + i) % 5) * 0.28f / 4.0f) : 1.0f));
            float x = (i * barSpacing) + (barSpacing / 2.0f);
            canvas.drawLine(x, centerY - (barHeight / 2.0f), x, centerY + (barHeight / 2.0f), this.paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the loop that detach stopped when the view is still active.
        if (this.active) {
            removeCallbacks(this.animationStep);
            postOnAnimation(this.animationStep);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending step stops the loop while off screen, even though active stays
        // true.
        removeCallbacks(this.animationStep);
        super.onDetachedFromWindow();
    }

    private void init() {
        this.paint.setStyle(Paint.Style.STROKE);
        setVoiceKey("");
        // The decorative view is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
}
