/*
 * Draws a horizontal track for a 0–1440 minute day, the selected span between two thumbs, clock
 * readouts and axis labels. Each drag picks the thumb nearest the touch, turns the finger's x into
 * minutes snapped to 15 and clamped to the day, and keeps the two thumbs at least one step apart.
 * The listener hears every drag move. setRange applies the same snapping without notifying it. The
 * draw code and the touch code use the same minute-to-pixel mapping.
 */
package com.garvalia.tempo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A two-thumb time-range slider over an absolute 0:00–24:00 axis. It shows
 * clock times and keeps hard limits (start &lt; end, 15-min snaps).
 *
 * The drawn range uses a {@code tint} that the host can set.
 */
public class TimeRangeSlider extends View {

    /**
     * Fired on every drag move with both current values; setRange never fires it.
     */
    public interface OnRangeChange { void onRange(int startMin, int endMin); }

    /**
     * 1440 minutes; endMin may equal DAY, which shows as 24:00.
     */
    private static final int DAY = 24 * 60;
    private static final int STEP = 15;

    private int startMin = 19 * 60;
    private int endMin = 21 * 60;
    private int tint = 0xFF3B57E0;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint range = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * -1 means no drag is in progress, so ACTION_MOVE is ignored until a down event picks a thumb.
     */
    private int active = -1; // 0 = start thumb, 1 = end thumb
    private float downX;
    private OnRangeChange listener;

    public TimeRangeSlider(Context context) {
        super(context);
        init();
    }

    private void init() {
        track.setColor(0xFFE8EBF3);
        range.setColor(tint);
        thumb.setColor(0xFFFFFFFF);
        thumb.setShadowLayer(dp(3), 0, dp(1), 0x330B0F1C);
        setLayerType(LAYER_TYPE_SOFTWARE, null); // the thumb shadow layer needs software rendering
        thumbRing.setStyle(Paint.Style.STROKE);
        thumbRing.setStrokeWidth(dp(1));
        thumbRing.setColor(0x120B0F1C);
        label.setTextAlign(Paint.Align.CENTER);
        label.setColor(0xF80B0F1C);
        label.setTextSize(dp(12));
    }

    public void setTint(int color) {
        // The field is kept as well as the paint colour because onDraw colours the time readouts
        // with it.
        tint = color;
        range.setColor(color);
        invalidate();
    }

    public void setRange(int start, int end) {
        // The start stays one step short of DAY, so the end always fits after it.
        startMin = Math.min(DAY - STEP, clamp(snap(start)));
        endMin = clamp(snap(end));
        // If the end does not come after the start, it is pushed one step past the start.
        // setRange(1440, 1440) therefore gives 1425 and 1440.
        if (endMin <= startMin) { endMin = Math.min(DAY, startMin + STEP); }
        invalidate();
    }

    public int startMinutes() { return startMin; }
    public int endMinutes() { return endMin; }
    public void setOnRangeChange(OnRangeChange l) { listener = l; }

    /**
     * Rounds to the nearest multiple of 15: 22 becomes 15 (1.47 rounds to 1), and 23 becomes 30
     * (1.53 rounds to 2).
     */
    private int snap(int m) { return Math.round(m / (float) STEP) * STEP; }
    private int clamp(int m) { return Math.max(0, Math.min(DAY, m)); }

    private float padding() { return dp(18); }

    private float xFor(int minutes) {
        float usable = getWidth() - padding() * 2;
        // Linear map with 18dp insets on both sides. With 720px usable, 720 minutes (12:00) lands
        // 360px past the left inset.
        return padding() + usable * (minutes / (float) DAY);
    }

    private int minutesFor(float x) {
        float usable = getWidth() - padding() * 2;
        // Before layout, or when the view is narrower than the insets, the start value is returned
        // rather than dividing by zero or a negative width.
        if (usable <= 0) { return startMin; }
        return clamp(Math.round(((x - padding()) / usable) * DAY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        if (w <= 0) { return; }
        // The track sits 22dp above the bottom, leaving room for the axis labels drawn 18dp below
        // it.
        float cy = getHeight() - dp(22);
        float stroke = dp(6);
        track.setStrokeWidth(stroke);
        range.setStrokeWidth(stroke);
        track.setStrokeCap(Paint.Cap.ROUND);
        range.setStrokeCap(Paint.Cap.ROUND);

        // Track + selected span.
        canvas.drawLine(padding(), cy, w - padding(), cy, track);
        canvas.drawLine(xFor(startMin), cy, xFor(endMin), cy, range);

        // White thumbs with a thin ring.
        drawThumb(canvas, xFor(startMin), cy);
        drawThumb(canvas, xFor(endMin), cy);

        // Tint-coloured readouts above each thumb + a muted 00–24 axis below.
        label.setColor(tint);
        label.setTextSize(dp(12));
        label.setFakeBoldText(true);
        float x1 = xFor(startMin), x2 = xFor(endMin);
        // If the thumbs are close, push the readouts outward to avoid overlap.
        // When the thumbs are under 74dp apart, the start readout is right-aligned 8dp left of its
        // thumb and the end readout left-aligned 8dp right of its thumb.
        if (x2 - x1 < dp(74)) {
            label.setTextAlign(android.graphics.Paint.Align.RIGHT);
            canvas.drawText(hm(startMin), x1 - dp(8), cy - dp(20), label);
            label.setTextAlign(android.graphics.Paint.Align.LEFT);
            canvas.drawText(hm(endMin), x2 + dp(8), cy - dp(20), label);
        } else {
            label.setTextAlign(android.graphics.Paint.Align.CENTER);
            // In the wide case each readout is centred on its thumb.
            canvas.drawText(hm(startMin), x1, cy - dp(20), label);
            canvas.drawText(hm(endMin), x2, cy - dp(20), label);
        }
        label.setColor(0x610B0F1C);
        label.setTextSize(dp(10));
        label.setFakeBoldText(false);
        label.setTextAlign(android.graphics.Paint.Align.LEFT);
        canvas.drawText("00:00", padding(), cy + dp(18), label);
        label.setTextAlign(android.graphics.Paint.Align.RIGHT);
        canvas.drawText("24:00", w - padding(), cy + dp(18), label);
        // Leaves the label paint centred, as init set it.
        label.setTextAlign(android.graphics.Paint.Align.CENTER);
    }

    private void drawThumb(Canvas canvas, float x, float cy) {
        canvas.drawCircle(x, cy, dp(10), thumb);
        // The ring is drawn after the fill at the same radius, so it outlines the white disc.
        canvas.drawCircle(x, cy, dp(10), thumbRing);
    }

    private String hm(int minutes) {
        // Whole hours and leftover minutes, so 1440 prints as 24:00.
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // Picks whichever thumb is closer to the touch; a tie goes to the start thumb.
                active = Math.abs(downX - xFor(startMin)) <= Math.abs(downX - xFor(endMin)) ? 0 : 1;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (active < 0) { return false; }
                int m = clamp(snap(minutesFor(event.getX())));
                // Each thumb stops one step short of the other. With the end at 1260 (21:00),
                // dragging the start to 1275 leaves it at 1245.
                if (active == 0) { startMin = Math.min(m, endMin - STEP); }
                else { endMin = Math.max(m, startMin + STEP); }
                invalidate();
                // Fires on every move, even when the snapped values did not change.
                if (listener != null) { listener.onRange(startMin, endMin); }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = -1;
                return true;
            default:
                // Other actions, such as extra pointers, go to the default View handling.
                return super.onTouchEvent(event);
        }
    }

    private float dp(float value) {
        // Scales by the display density, so dp(18) is 36px at density 2.
        return value * getResources().getDisplayMetrics().density;
    }
}
