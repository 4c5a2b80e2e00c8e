package com.garvalia.tempo;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvalia.tempo.ui.Design;
import com.garvalia.tempo.ui.Theme;

/** SetupActivity 与 PopupActivity 共用的页面骨架：标题栏 + 可滚动内容，样式同 QuizActivity。 */
abstract class Screen extends Activity {
    protected Design ui;
    protected LinearLayout content;
    protected TextView titleView, subView;

    /** popup 为 true 时是带关闭按钮的小弹窗，否则是整屏页面。 */
    protected void frame(String title, boolean popup) {
        ui = new Design(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (popup) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            root.setBackground(ui.round(Theme.BG, Theme.R_CARD));
        } else {
            getWindow().setStatusBarColor(Theme.BG);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            root.setBackground(ui.background());
        }
        LinearLayout h = new LinearLayout(this);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(dp(16), dp(popup ? 18 : 36), dp(14), dp(8));
        LinearLayout tx = new LinearLayout(this);
        tx.setOrientation(LinearLayout.VERTICAL);
        titleView = text(title, 20, Theme.TEXT, true);
        subView = text("", 13, 0x8F0B0F1C, false);
        subView.setPadding(0, dp(4), 0, 0);
        tx.addView(titleView);
        tx.addView(subView);
        h.addView(tx, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (popup) {
            TextView exit = text("✕", 15, 0x8F0B0F1C, false);
            exit.setGravity(Gravity.CENTER);
            exit.setBackground(ui.round(Theme.SURFACE_HIGH, Theme.R_PILL));
            exit.setOnClickListener(v -> finish());
            h.addView(exit, new LinearLayout.LayoutParams(dp(32), dp(32)));
        }
        root.addView(h, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(10), dp(16), dp(popup ? 16 : 32));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, popup
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    protected TextView text(String t, int sp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.getPaint().setFakeBoldText(bold);
        v.setIncludeFontPadding(false);
        v.setLineSpacing(dp(3), 1);
        return v;
    }

    /** 卡片内的说明行，与上一行隔开 6dp。 */
    protected TextView line(String t, int sp, int color, boolean bold) {
        TextView v = text(t, sp, color, bold);
        v.setPadding(0, dp(6), 0, 0);
        return v;
    }

    protected LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(ui.surfaceCard());
        c.setPadding(dp(16), dp(16), dp(16), dp(16));
        return c;
    }

    protected LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(10));
        return lp;
    }

    protected TextView filledButton(String t, Runnable r) {
        TextView b = text(t, 15, Theme.ON_PRIMARY, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(ui.round(Theme.primary(true), Theme.R_BUTTON));
        b.setPadding(dp(16), dp(15), dp(16), dp(15));
        b.setOnClickListener(v -> r.run());
        Design.press(b);
        return b;
    }

    protected int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
