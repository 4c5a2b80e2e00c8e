/*
 * Builds the app's shared drawables and view helpers: rounded fills and bordered cards, layered
 * page and header backgrounds, separators, and touch and entry animations. Instance methods size
 * everything through dp and hairline, which use the density captured in the constructor, while the
 * static helpers need no instance. Most shapes pass through round, so the card and tonal variants
 * differ only in color, radius and border.
 */
package com.garvalia.tempo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * UI 组件工厂：统一复用圆角、边框、背景、分隔线和按压/入场动画。
 */
public final class Design {

    private final Context context;
    private final float density;

    public Design(Context context) {
        // Only the application context is kept, so a long-held Design does not hold an activity;
        // density is read from the context that is passed in.
        this.context = context.getApplicationContext();
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public int dp(int value) {
        // The result is rounded to whole pixels: 3dp at density 2.625 gives round(7.875) = 8.
        return Math.round(value * density);
    }

    public int hairline() {
        // The line is half a dp but never under one pixel: density 3 gives 2, and density 0.75
        // gives round(0.375) = 0, which is raised to 1.
        return Math.max(1, Math.round(density * 0.5f));
    }

    public GradientDrawable round(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    public GradientDrawable bordered(int color, int radiusDp, int border) {
        GradientDrawable d = round(color, radiusDp);
        d.setStroke(hairline(), border);
        return d;
    }

    /** 不画渐变：只取首色做实心圆角。 */
    public GradientDrawable gradient(int[] colors, int radiusDp) {
        // colors must hold at least one entry, and only colors[0] is read.
        return round(colors[0], radiusDp);
    }

    public GradientDrawable gradient(int[] colors, int radiusDp,
            GradientDrawable.Orientation orientation) {
        return round(colors[0], radiusDp);
    }

    public GradientDrawable surfaceCard() {
        return bordered(0xFFFFFFFF, 22, 0x120B0F1C);
    }

    public GradientDrawable tintCard() {
        return bordered(0x1A0F9D94, 22, 0x120B0F1C);
    }

    /** 标记色调卡片：约 8% 着色，边框维持中性。 */
    public GradientDrawable tintCard(int tint) {
        return bordered(Theme.alpha(tint, 20), 22, 0x120B0F1C);
    }

    public GradientDrawable tonal(int color, int alpha, int radiusDp) {
        return round(Theme.alpha(color, alpha), radiusDp);
    }

    public GradientDrawable glow(int color, int alpha) {
        // A 999dp radius exceeds normal view sizes, so the shape draws with fully rounded ends.
        return round(Theme.alpha(color, alpha), 999);
    }

    public void elevate(View view, int eleDp) {
        view.setElevation(dp(eleDp));
    }

    /**
     * 让阴影可越出子项边缘：关掉 clipChildren/clipToPadding。
     */
    public void allowShadow(ViewGroup v) {
        v.setClipChildren(false);
        v.setClipToPadding(false);
    }

    public Drawable background() {
        GradientDrawable base = new GradientDrawable();
        base.setColor(0xFFF3F4F9);

        // 两枚极淡的径向彩晕
        GradientDrawable topGlow = radial(Theme.alpha(0xFF0F9D94, 18), 62);
        GradientDrawable leftGlow = radial(Theme.alpha(0xFF3B57E0, 16), 58);

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{base, topGlow, leftGlow});
        // Negative insets push a glow past the drawable's edges. Layer 1 reaches 80dp past the
        // left and 160dp above the top, layer 2 reaches 90dp past the right and 170dp above, and
        // both stop 520dp above the bottom.
        drawable.setLayerInset(1, -dp(80), -dp(160), dp(120), dp(520));
        drawable.setLayerInset(2, dp(120), -dp(170), -dp(90), dp(520));
        return drawable;
    }

    private GradientDrawable radial(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{color, 0x00FFFFFF});
        d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The gradient radius is three times the given dp size, and it fades from the color to
        // transparent white.
        d.setGradientRadius(dp(radiusDp) * 3f);
        d.setShape(GradientDrawable.RECTANGLE);
        return d;
    }

    public Drawable glassBar(boolean top) {
        GradientDrawable base = new GradientDrawable();
        base.setColor(0xCCF8FAFE);
        GradientDrawable edge = new GradientDrawable();
        edge.setColor(0x120B0F1C);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{base, edge});
        if (top) {
            // 顶栏：描边贴在下沿
            drawable.setLayerInset(1, 0, 0, 0, 0);
            // setLayerGravity and setLayerHeight need API 23 or newer; together they turn layer 1
            // into a hairline strip along one edge instead of filling the bar.
            drawable.setLayerGravity(1, Gravity.BOTTOM);
            drawable.setLayerHeight(1, hairline());
        } else {
            drawable.setLayerGravity(1, Gravity.TOP);
            drawable.setLayerHeight(1, hairline());
        }
        return drawable;
    }

    public Drawable inkHero() {
        GradientDrawable base = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1B2246, 0xFF0B1024, 0xFF05060F});
        base.setCornerRadius(dp(28));
        GradientDrawable light = radial(Theme.alpha(0xFF3DDBC9, 0x33), 40);
        GradientDrawable warm = radial(Theme.alpha(0xFF788CFF, 0x40), 40);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{base, light, warm});
        // The light glow is shifted up and to the right of the card and the warm glow down and to
        // the left, each partly outside the card's bounds.
        drawable.setLayerInset(1, dp(90), -dp(90), -dp(90), dp(40));
        drawable.setLayerInset(2, -dp(100), dp(60), dp(60), -dp(90));
        return drawable;
    }

    /** 左右各内缩 16dp 的分隔线。 */
    public Drawable separatorInset() {
        GradientDrawable line = new GradientDrawable();
        line.setColor(0x120B0F1C);
        // Only horizontal insets are set, so the line's height comes from the bounds or layout
        // size it is given.
        return new InsetDrawable(line, dp(16), 0, dp(16), 0);
    }

    /** 按下轻微缩小变淡，抬起或取消时回弹。 */
    public static void press(View view) {
        // This replaces any touch listener already on the view. Returning false leaves the event
        // unconsumed, so the view's own click handling still runs. UP and CANCEL reach this
        // listener only if the view takes the gesture, for example when it is clickable.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.97f).scaleY(0.97f).alpha(0.90f)
                            .setDuration(110).setInterpolator(new DecelerateInterpolator()).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).alpha(1f)
                            .setDuration(180).setInterpolator(new DecelerateInterpolator(1.6f)).start();
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    /** 行高亮：触摸时改背景色，不加缩放。 */
    public void rowPress(View view, int color) {
        // The background is cleared first, so any existing background is replaced, and each
        // release returns the row to transparent.
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(color);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setBackgroundColor(Color.TRANSPARENT);
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    /** 入场：淡入并从下方 8px 上移归位。 */
    public static void enter(View view) {
        view.setAlpha(0f);
        // The 8 is in pixels, not dp, so the upward slide is shorter on dense screens.
        view.setTranslationY(8f);
        view.animate().alpha(1f).translationY(0f).setDuration(240)
                .setInterpolator(new DecelerateInterpolator(1.4f)).start();
    }

    public View separator() {
        View view = new View(context);
        view.setBackgroundColor(0x120B0F1C);
        // These params fit only a LinearLayout parent.
        view.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hairline()));
        return view;
    }

    public static int whiteAlpha(int alpha) {
        // alpha runs from 0 to 255; 128 gives half-transparent white.
        return Color.argb(alpha, 255, 255, 255);
    }

    public static int statusBarColor(boolean dark) {
        // This matches the base color of background().
        return 0xFFF3F4F9;
    }
}
