/*
 * A fixed 46x28 dp toggle switch. checked holds the logical state, and progress (0..1) drives the
 * drawing, blending the track colour and sliding the knob. A tap ends in toggle, which sets
 * checked at once, animates progress over 200 ms and then notifies the listener. setChecked jumps
 * straight to a state with no callback.
 */
package com.garvalia.tempo.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/** Toggle switch with an animated knob; the track blends toward the tint when on. */
public class SwitchView extends View {
    public interface OnChange { void onChange(boolean checked); }

    /**
     * Flips immediately on toggle; progress trails it while the animation runs.
     */
    private boolean checked;
    private float progress;            // 0 off .. 1 on
    private int tint = 0xFF3B57E0;
    /**
     * Separate from View's own enabled flag: it blocks touches and toggle, and setEnabledState
     * also dims the view to half alpha.
     */
    private boolean enabled = true;
    private OnChange listener;
    /**
     * Holds the most recently started animator so that setChecked can cancel it.
     */
    private ValueAnimator anim;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwitchView(Context c) {
        super(c);
        knob.setColor(0xFFFFFFFF);
        // The shadow has a 2 dp blur and sits 1 dp below the knob.
        knob.setShadowLayer(dp(2), 0, dp(1), 0x330B0F1C);
        setLayerType(LAYER_TYPE_SOFTWARE, null); // required for setShadowLayer
    }

    public void setTint(int c) { this.tint = c; invalidate(); }
    /**
     * Jumps to the final state without animating, stopping a running toggle animation, and does
     * not call the listener.
     */
    public void setChecked(boolean c) { if (anim != null) anim.cancel(); this.checked = c; this.progress = c ? 1f : 0f; invalidate(); }
    public boolean isChecked() { return checked; }
    /**
     * A disabled switch can still change through setChecked.
     */
    public void setEnabledState(boolean e) { enabled = e; setAlpha(e ? 1f : 0.5f); }
    public void setOnChange(OnChange l) { this.listener = l; }

    /**
     * The listener runs right after the animation starts, so it receives the new value while the
     * knob is still moving.
     */
    public void toggle() {
        if (!enabled) return;
        setCheckedAnimated(!checked);
        if (listener != null) listener.onChange(checked);
    }

    private void setCheckedAnimated(boolean on) {
        checked = on;
        // Starting from the current progress lets a reversal mid-animation continue from where the
        // knob is.
        ValueAnimator a = ValueAnimator.ofFloat(progress, on ? 1f : 0f);
        a.setDuration(200);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(v -> { progress = (float) v.getAnimatedValue(); invalidate(); });
        a.start();
        anim = a;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Ignores the parent's measure specs and always requests 46x28 dp.
        setMeasuredDimension(dp(46), dp(28));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A corner radius of half the height makes both ends of the track fully round.
        float w = getWidth(), h = getHeight(), r = h / 2f;
        int offColor = 0xFFE8EBF3;
        track.setColor(blend(offColor, tint, progress));
        canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, track);

        float kr = r - dp(2);
        // The knob travels between 2 dp insets at each end. At density 1: r=14, kr=12, so kx runs
        // from 14 to 32, and progress 0.5 gives 23, the centre.
        float kx = dp(2) + kr + (w - dp(4) - 2 * kr) * progress;
        canvas.drawCircle(kx, r, kr, knob);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!enabled) return false;
        // Only the lift toggles. Consuming the down event is what keeps the later up event coming
        // to this view.
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            toggle();
            return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) return true;
        return super.onTouchEvent(e);
    }

    /**
     * Interpolates each channel linearly and forces the result opaque. At f=0.5, red 0xE8 (232)
     * and 0x3B (59) blend to 146.
     */
    private int blend(int a, int b, float f) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000 | (Math.round(ar + (br - ar) * f) << 16)
                | (Math.round(ag + (bg - ag) * f) << 8)
                | Math.round(ab + (bb - ab) * f);
    }

    /**
     * Returns whole pixels, rounded from dp times the display density.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
