/*
 * Draws a full circular track, a coloured arc proportional to progress starting at 12 o'clock, and
 * two centred text lines. set stores the values and invalidates the view. onDraw derives the
 * radius, stroke and text sizes from the view size and density on every frame.
 */
package com.garvalia.tempo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Circular progress ring with a value and a label in the middle. */
public class RingProgress extends View {
    /**
     * The fraction is in 0..1. Before set is called it is 0 and both texts are empty, so only the
     * track is drawn.
     */
    private float progress;
    private int color = 0xFF3B57E0;
    private String top = "", bottom = "";
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint topText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bottomText = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RingProgress(Context c) { super(c); init(); }
    public RingProgress(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0xFFE8EBF3);
        topText.setTextAlign(Paint.Align.CENTER);
        bottomText.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Clamps the value, so 1.4 becomes 1 and -0.2 becomes 0. The lower label's colour is fixed
     * here rather than following the given colour.
     */
    public void set(float value, int color, String top, String bottom) {
        this.progress = Math.max(0, Math.min(1, value));
        this.color = color; this.top = top; this.bottom = bottom;
        arc.setColor(color);
        bottomText.setColor(0x8F0B0F1C);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f, cy = h / 2f;
        // The 7 dp inset keeps the 10 dp stroke, which extends 5 dp either side of the radius,
        // inside the view. In a 120 dp square the radius is 53 dp and the outer edge reaches 58
        // dp.
        float radius = Math.min(w, h) / 2f - dp(7);
        float stroke = dp(10);
        arc.setStrokeWidth(stroke); track.setStrokeWidth(stroke);
        RectF rect = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(rect, 0, 360, false, track);
        // Starts at -90°, the top, and sweeps clockwise; progress 0.25 ends at 3 o'clock. The arc
        // is skipped entirely when progress is zero.
        if (progress > 0) canvas.drawArc(rect, -90, 360 * progress, false, arc);

        topText.setColor(color); topText.setTextSize(dp(28)); topText.setFakeBoldText(true);
        // The value's baseline sits 4 dp below centre and the label's 22 dp below, stacking the
        // two lines around the middle.
        canvas.drawText(top, cx, cy + dp(4), topText);
        bottomText.setTextSize(dp(11));
        canvas.drawText(bottom, cx, cy + dp(22), bottomText);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
