/*
 * Draws two concentric progress rings with centered text: the outer ring shows a time fraction and
 * the inner one an accuracy fraction. Callers push values through set, which clamps and stores
 * them and requests a redraw. onDraw then derives every size from the current view size and screen
 * density.
 */
package com.garvalia.tempo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** 两圈仪表：外圈时间，内圈正确率。 */
public class DashboardGauge extends View {

    private float timeRatio;
    private float accuracy;
    private int timeColor = 0xFF3B57E0;
    private int accuracyColor = 0xFF6E4FB8;
    private String main = "", sub = "";
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint timeArc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accArc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mainText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subText = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DashboardGauge(Context c) {
        super(c);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0xFFE8EBF3);
        track.setStrokeCap(Paint.Cap.ROUND);
        timeArc.setStyle(Paint.Style.STROKE);
        timeArc.setStrokeCap(Paint.Cap.ROUND);
        accArc.setStyle(Paint.Style.STROKE);
        accArc.setStrokeCap(Paint.Cap.ROUND);
        mainText.setTextAlign(Paint.Align.CENTER);
        subText.setTextAlign(Paint.Align.CENTER);
        subText.setColor(0x8F0B0F1C);
    }

    public void set(float timeRatio, float accuracy, int timeColor, int accuracyColor,
            String main, String sub) {
        // Both fractions are clamped to 0..1, so a sweep never exceeds a full circle; 1.4 becomes
        // 1 and -0.2 becomes 0.
        this.timeRatio = Math.max(0f, Math.min(1f, timeRatio));
        this.accuracy = Math.max(0f, Math.min(1f, accuracy));
        this.timeColor = timeColor;
        this.accuracyColor = accuracyColor;
        this.main = main == null ? "" : main;
        this.sub = sub == null ? "" : sub;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f, cy = h / 2f;
        // At density 2 in a 200x160 px view, outerR is 80 - 14 = 66 px and the stroke is 18 px;
        // the 7dp margin covers half the stroke plus some space.
        float outerR = Math.min(w, h) / 2f - dp(7), stroke = dp(9);

        track.setStrokeWidth(stroke);
        timeArc.setStrokeWidth(stroke);
        timeArc.setColor(timeColor);
        RectF outer = new RectF(cx - outerR, cy - outerR, cx + outerR, cy + outerR);
        canvas.drawArc(outer, 0, 360, false, track);
        // Arcs start at -90 degrees, the top, and sweep clockwise; a ratio of 0.25 covers 90
        // degrees and ends at the right.
        if (timeRatio > 0) canvas.drawArc(outer, -90f, 360f * timeRatio, false, timeArc);

        // The inner ring sits 19dp inside the outer one but never drops below a 10dp radius; in
        // the example above it is max(20, 66 - 38) = 28 px.
        float innerR = Math.max(dp(10), outerR - dp(19));
        float innerStroke = dp(7);
        // The track paint is shared by both rings, so its width must be reset here before the
        // inner track is drawn.
        track.setStrokeWidth(innerStroke);
        accArc.setStrokeWidth(innerStroke);
        accArc.setColor(accuracyColor);
        RectF inner = new RectF(cx - innerR, cy - innerR, cx + innerR, cy + innerR);
        canvas.drawArc(inner, 0, 360, false, track);
        if (accuracy > 0) canvas.drawArc(inner, -90f, 360f * accuracy, false, accArc);

        mainText.setColor(timeColor);
        mainText.setTextSize(dp(24));
        mainText.setFakeBoldText(true);
        // The baselines sit 5dp and 22dp below the center, which places the main text near the
        // middle and the subtitle beneath it.
        canvas.drawText(main, cx, cy + dp(5), mainText);
        subText.setTextSize(dp(11));
        canvas.drawText(sub, cx, cy + dp(22), subText);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
