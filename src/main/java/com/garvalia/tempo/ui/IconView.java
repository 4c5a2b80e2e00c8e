/*
 * Draws one of a fixed set of outline icons, chosen by an int constant, in a single tint colour.
 * onDraw maps a 24-unit square onto the largest centred square that fits the view, so every
 * coordinate, the stroke width and the text size in drawIcon are grid units that scale together.
 * For example, a 96x48 px view gets scale 2 and an offset of (24, 0). setIcon and setTint only
 * store values and invalidate; drawing reads them on the next frame.
 */
package com.garvalia.tempo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Draws simple stroke icons on a 24x24 grid, scaled to fit the view. */
public class IconView extends View {
    /**
     * Values run from 1 to 31. SETTINGS2 draws the same gear as SETTINGS, and TIMER the same face
     * as CLOCK.
     */
    public static final int HOME = 1, SHIELD = 2, BOOK = 3, COIN = 4, USER = 5,
            SETTINGS = 6, LOCK = 7, KEY = 8, CHART = 9, DEVICE = 10, CLOCK = 11,
            CHECK = 12, ARROW = 13, BACK = 14, PLUS = 15, DOWNLOAD = 16, UPLOAD = 17,
            BELL = 18, GRID = 19, QUIZ = 20, TROPHY = 21, CALENDAR = 22, EYE = 23,
            APPS = 24, SEND = 25, REFRESH = 26, INFO = 27, PHOTO = 28, TIMER = 29,
            WRONG = 30, SETTINGS2 = 31;

    /**
     * The house shape is drawn until setIcon is called.
     */
    private int icon = HOME;
    /**
     * Both paints are recoloured from this value on every draw, so it is the single source of
     * colour.
     */
    private int tint = 0xFF3B57E0;
    /**
     * p is the stroke paint for every outline shape; tp fills the text glyphs used by QUIZ and
     * INFO.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconView(Context c) { super(c); init(); }
    public IconView(Context c, AttributeSet a) { super(c, a); init(); }

    /**
     * Stroke width 2 is in grid units, so it thickens as the view grows. Round caps and joins
     * soften open line ends such as those in CHECK and PLUS.
     */
    private void init() {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setStyle(Paint.Style.FILL);
    }

    public void setIcon(int i) { icon = i; invalidate(); }
    public void setTint(int c) { tint = c; p.setColor(c); tp.setColor(c); invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // A zero-sized view would give scale 0, so drawing is skipped.
        if (w <= 0 || h <= 0) return;
        final float vb = 24f;
        float scale = Math.min(w, h) / vb;
        p.setColor(tint);
        tp.setColor(tint);
        // The size is in grid units: 16 becomes 32 px at scale 2.
        tp.setTextSize(16f);
        // Save and restore keep the translate and scale from affecting anything drawn on this
        // canvas after the icon.
        canvas.save();
        // Shifts by half the leftover space on each axis; the longer side keeps an equal margin on
        // both ends.
        canvas.translate(w / 2f - vb * scale / 2f, h / 2f - vb * scale / 2f);
        canvas.scale(scale, scale);
        drawIcon(canvas);
        canvas.restore();
    }

    /**
     * Both helpers draw with p in grid coordinates. rr takes a width and height rather than right
     * and bottom edges.
     */
    private void l(Canvas c, float x1, float y1, float x2, float y2) { c.drawLine(x1, y1, x2, y2, p); }
    private void rr(Canvas c, float x, float y, float w, float h, float r) {
        c.drawRoundRect(new RectF(x, y, x + w, y + h), r, r, p);
    }

    private void drawIcon(Canvas c) {
        // Only the cases that build shapes use this path; the other cases leave it empty.
        Path path = new Path();
        switch (icon) {
            case HOME:
                path.moveTo(3, 11); path.lineTo(12, 4); path.lineTo(21, 11);
                path.lineTo(21, 20); path.lineTo(3, 20); path.close();
                c.drawPath(path, p); l(c, 9, 20, 9, 14); l(c, 15, 20, 15, 14); break;
            case SHIELD:
                path.moveTo(12, 3); path.lineTo(20, 6); path.lineTo(20, 12);
                path.lineTo(12, 21); path.lineTo(4, 12); path.lineTo(4, 6); path.close();
                c.drawPath(path, p); l(c, 8.5f, 12, 11, 14.5f); l(c, 11, 14.5f, 16, 9.5f); break;
            case BOOK:
                rr(c, 3, 5, 8, 15, 1.5f); rr(c, 13, 5, 8, 15, 1.5f); l(c, 11, 5, 11, 20); break;
            case COIN:
                c.drawCircle(12, 12, 8.5f, p); c.drawCircle(12, 12, 4.5f, p); break;
            case USER:
                c.drawCircle(12, 8, 4, p);
                // A start of 180° with a 180° clockwise sweep traces the top half of the oval,
                // spanning y 13 to 18, as the shoulders.
                c.drawArc(new RectF(5, 13, 19, 23), 180, 180, false, p);
                break;
            case SETTINGS: case SETTINGS2: {
                c.drawCircle(12, 12, 3.2f, p);
                // Eight spokes at 45° steps run from radius 6 to 9.5 around (12,12). With i=2 the
                // angle is π/2, giving a spoke from (12,18) to (12,21.5), straight down because y
                // grows downward.
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * 2 * i / 8;
                    l(c, 12 + (float) Math.cos(a) * 6, 12 + (float) Math.sin(a) * 6,
                            12 + (float) Math.cos(a) * 9.5f, 12 + (float) Math.sin(a) * 9.5f);
                }
                break;
            }
            case LOCK:
                rr(c, 5, 11, 14, 9, 2.5f);
                c.drawArc(new RectF(8, 5, 16, 15), 180, 180, false, p);
                c.drawCircle(12, 15.5f, 1.2f, p); break;
            case KEY:
                c.drawCircle(8, 12, 4, p); l(c, 12, 12, 21, 12); l(c, 17, 12, 17, 15.5f);
                l(c, 20.5f, 12, 20.5f, 15); break;
            case CHART:
                // The wider bars need the width set before drawing them. It is reset to 2
                // afterwards because p is shared and keeps its width across draws and icons.
                p.setStrokeWidth(3.2f);
                l(c, 6, 20, 6, 13); l(c, 12, 20, 12, 6); l(c, 18, 20, 18, 10);
                p.setStrokeWidth(2f); l(c, 4, 21, 21, 21); break;
            case DEVICE:
                rr(c, 6.5f, 2.5f, 11, 19, 2.5f); l(c, 10, 18.5f, 14, 18.5f); break;
            case CLOCK: case TIMER:
                c.drawCircle(12, 12, 9, p); l(c, 12, 6.5f, 12, 12); l(c, 12, 12, 16.5f, 14.5f); break;
            case CHECK:
                path.moveTo(4, 12.5f); path.lineTo(10, 18); path.lineTo(20, 6);
                c.drawPath(path, p); break;
            case ARROW:
                path.moveTo(9, 5); path.lineTo(18, 12); path.lineTo(9, 19);
                c.drawPath(path, p); break;
            case BACK:
                path.moveTo(15, 5); path.lineTo(6, 12); path.lineTo(15, 19);
                c.drawPath(path, p); break;
            case PLUS:
                l(c, 12, 5, 12, 19); l(c, 5, 12, 19, 12); break;
            case DOWNLOAD:
                l(c, 12, 4, 12, 16); path.moveTo(7, 11); path.lineTo(12, 16);
                path.lineTo(17, 11); c.drawPath(path, p); l(c, 4.5f, 20, 19.5f, 20); break;
            case UPLOAD:
                l(c, 12, 16, 12, 4); path.moveTo(7, 9); path.lineTo(12, 4);
                path.lineTo(17, 9); c.drawPath(path, p); l(c, 4.5f, 20, 19.5f, 20); break;
            case BELL:
                c.drawArc(new RectF(7, 4, 17, 19), 180, 180, false, p);
                l(c, 7, 12, 7, 18); l(c, 17, 12, 17, 18); l(c, 10, 20.5f, 14, 20.5f); break;
            case GRID:
                rr(c, 3.5f, 3.5f, 7, 7, 2); rr(c, 13.5f, 3.5f, 7, 7, 2);
                rr(c, 3.5f, 13.5f, 7, 7, 2); rr(c, 13.5f, 13.5f, 7, 7, 2); break;
            case QUIZ:
                // Centre alignment puts the glyph on x=12, with its baseline at y=19.
                c.drawText("?", 12, 19, tp); break;
            case TROPHY:
                rr(c, 7, 4, 10, 8, 2);
                // The left handle starts at the bottom (90°) and sweeps clockwise through 9
                // o'clock. The right handle starts at the top (-90°) and sweeps through 3 o'clock.
                c.drawArc(new RectF(3, 5, 8, 12), 90, 180, false, p);
                c.drawArc(new RectF(16, 5, 21, 12), -90, 180, false, p);
                l(c, 12, 12, 12, 17); l(c, 8, 20, 16, 20); l(c, 12, 17, 12, 20); break;
            case CALENDAR:
                rr(c, 3.5f, 5, 17, 16, 2); l(c, 3.5f, 10, 20.5f, 10); l(c, 8, 3, 8, 7); l(c, 16, 3, 16, 7); break;
            case EYE:
                // The upper and lower lids are quadratic curves with control points at y 3 and 21.
                path.moveTo(2, 12); path.quadTo(12, 3, 22, 12); path.quadTo(12, 21, 2, 12);
                c.drawPath(path, p); c.drawCircle(12, 12, 3, p); break;
            case APPS:
                c.drawCircle(8, 8, 3, p); c.drawCircle(16, 8, 3, p);
                c.drawCircle(8, 16, 3, p); c.drawCircle(16, 16, 3, p); break;
            case SEND:
                path.moveTo(3, 12); path.lineTo(21, 4); path.lineTo(14, 21);
                path.lineTo(11, 14); path.close(); c.drawPath(path, p);
                l(c, 11, 14, 21, 4); break;
            case REFRESH:
                // A 290° sweep from 30° leaves a 70° gap on the right side, where the arrowhead
                // path sits.
                c.drawArc(new RectF(4, 4, 20, 20), 30, 290, false, p);
                path.moveTo(19, 7); path.lineTo(19, 12); path.lineTo(14, 11);
                c.drawPath(path, p); break;
            case INFO:
                c.drawCircle(12, 12, 9, p); c.drawText("i", 12, 17, tp); break;
            case PHOTO:
                rr(c, 3, 5, 18, 14, 2);
                c.drawCircle(8, 10, 1.8f, p);
                path.moveTo(4, 18); path.lineTo(10, 12); path.lineTo(15, 17);
                path.lineTo(18, 14); path.lineTo(20, 17); c.drawPath(path, p); break;
            case WRONG:
                c.drawCircle(12, 12, 9, p); l(c, 8.5f, 8.5f, 15.5f, 15.5f); l(c, 15.5f, 8.5f, 8.5f, 15.5f); break;
            // Any int that is not one of the constants draws a plain circle.
            default:
                c.drawCircle(12, 12, 8, p); break;
        }
    }
}
