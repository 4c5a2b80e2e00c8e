/*
 * Builds a centred horizontal row of six fixed-size text cells, one character per cell, in a tint
 * colour with a translucent tinted fill and border. The class is a static helper with no state;
 * each build call returns a new row.
 */
package com.garvalia.tempo.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Row of six cells showing a pairing code. */
public final class PairCodeView {
    private PairCodeView() {}

    public static LinearLayout build(Context ctx, String code, int tint) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        int w = dp(ctx, 38), gap = dp(ctx, 7);
        // A null code is treated as empty. Only the first six characters are shown, and missing
        // cells show a middle dot, so "4821" gives 4, 8, 2, 1, ·, ·.
        String c = code == null ? "" : code.trim();
        for (int i = 0; i < 6; i++) {
            String digit = i < c.length() ? String.valueOf(c.charAt(i)) : "·";
            TextView tv = new TextView(ctx);
            tv.setText(digit);
            tv.setTextSize(23);
            tv.setTextColor(tint);
            tv.getPaint().setFakeBoldText(true);
            tv.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            // The fill uses alpha 18 of 255 and the border alpha 77, so the border reads stronger
            // than the fill.
            bg.setColor(withAlpha(tint, 18));
            bg.setCornerRadius(dp(ctx, 10));
            bg.setStroke(dp(ctx, 1), withAlpha(tint, 77));
            tv.setBackground(bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, dp(ctx, 52));
            // The gap goes only before cells after the first, so the row spans 6×38 + 5×7 = 263
            // dp.
            if (i > 0) lp.setMargins(gap, 0, 0, 0);
            row.addView(tv, lp);
        }
        return row;
    }

    /**
     * Converts dp to rounded pixels; at density 2.5, 38 dp becomes 95 px.
     */
    private static int dp(Context ctx, int v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces the alpha byte and keeps the RGB, so 0xFF3B57E0 with alpha 77 (0x4D) becomes
     * 0x4D3B57E0.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
