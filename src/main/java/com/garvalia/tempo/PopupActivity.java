package com.garvalia.tempo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalia.tempo.ui.FlowLayout;
import com.garvalia.tempo.ui.Theme;

import java.util.UUID;

/** 悬浮球菜单打开的小弹窗：mode = points（积分兑换）、request（申请时长）、password（临时密码）。 */
public class PopupActivity extends Screen {
    private static final int[] REQUEST_CHOICES = {15, 30, 60};

    private ApiClient api;
    private TextView status;
    private int requestMinutes = 30;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = new ApiClient(this);
        String mode = getIntent().getStringExtra("mode");
        if ("points".equals(mode)) {
            frame("积分兑换", true);
            showPoints();
        } else if ("request".equals(mode)) {
            frame("申请时长", true);
            showRequest();
        } else if ("password".equals(mode)) {
            frame("临时密码", true);
            showPassword();
        } else {
            finish();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        FloatingBallService.pushSuppress();
    }

    @Override protected void onPause() {
        FloatingBallService.popSuppress();
        super.onPause();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PolicyStore.PREFS, MODE_PRIVATE);
    }

    private void addStatus() {
        status = line("", 13, Theme.TERTIARY, true);
        content.addView(status);
    }

    private void status(String s) {
        status.setText(s);
    }

    // ── 积分兑换 ──
    /** 今天已兑换的分钟数（跨天归零）。 */
    private int exchangedToday() {
        return PolicyStore.today().equals(prefs().getString("exchange_date", "")) ? prefs().getInt("exchange_today", 0) : 0;
    }

    private void showPoints() {
        SharedPreferences sp = prefs();
        int cost = sp.getInt("exchange_points", 30), minutes = sp.getInt("exchange_minutes", 15);
        content.removeAllViews();
        subView.setText("用答题积分换可用时间");
        LinearLayout c = card();
        c.addView(text("我的积分 " + sp.getInt("points", 0), 20, Theme.TERTIARY, true));
        c.addView(line("每 " + cost + " 积分兑换 " + minutes + " 分钟，每天最多 " + sp.getInt("exchange_cap", 30)
                + " 分钟 · 今日已兑换 " + exchangedToday() + " 分钟", 12, Theme.MUTED, false));
        content.addView(c, cardParams());
        content.addView(filledButton("兑换 " + minutes + " 分钟", this::exchange), cardParams());
        addStatus();
    }

    private void exchange() {
        SharedPreferences sp = prefs();
        int points = sp.getInt("points", 0), cost = sp.getInt("exchange_points", 30);
        int minutes = sp.getInt("exchange_minutes", 15), cap = sp.getInt("exchange_cap", 30);
        int used = exchangedToday();
        if (points < cost) {
            status("积分不足，还差 " + (cost - points) + " 积分");
            return;
        }
        if (used + minutes > cap) {
            status("今日兑换已达上限（" + cap + " 分钟）");
            return;
        }
        sp.edit().putInt("points", points - cost)
                .putString("exchange_date", PolicyStore.today())
                .putInt("exchange_today", used + minutes)
                .apply();
        PolicyStore.applyGrant(this, "points-" + UUID.randomUUID(), minutes);
        showPoints();
        status("已兑换 " + minutes + " 分钟");
    }

    // ── 申请时长 / 临时密码 ──
    /** 设备令牌；尚未注册时提示并返回 null。 */
    private String token() {
        String token = PolicyStore.token(this, "device_token");
        if (!token.isEmpty()) return token;
        status("设备尚未注册");
        return null;
    }

    private void showRequest() {
        subView.setText("请家长多给一些时间");
        LinearLayout c = card();
        c.addView(text("申请多少分钟？", 15, Theme.TEXT, true));
        FlowLayout chips = new FlowLayout(this);
        chips.setPadding(0, dp(10), 0, dp(10));
        for (int m : REQUEST_CHOICES) {
            TextView chip = text(m + " 分钟", 13, Theme.TEXT, false);
            chip.setPadding(dp(14), dp(8), dp(14), dp(8));
            chip.setOnClickListener(v -> {
                requestMinutes = m;
                paintChips(chips);
            });
            chips.addView(chip);
        }
        paintChips(chips);
        c.addView(chips);
        EditText reason = new EditText(this);
        reason.setHint("理由（选填）");
        reason.setTextSize(14);
        reason.setBackground(ui.round(Theme.SURFACE_LOW, Theme.R_SM));
        reason.setPadding(dp(14), dp(12), dp(14), dp(12));
        c.addView(reason);
        content.addView(c, cardParams());
        content.addView(filledButton("发送申请", () -> {
            String token = token();
            if (token == null) return;
            status("正在发送…");
            api.call("POST", "/device/time_request",
                    ApiClient.obj("minutes", requestMinutes, "reason", reason.getText().toString().trim()), token,
                    (ok, data, msg) -> status(ok ? "申请已发送，等家长处理" : "发送失败：" + msg));
        }), cardParams());
        addStatus();
    }

    private void paintChips(FlowLayout chips) {
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView chip = (TextView) chips.getChildAt(i);
            boolean on = REQUEST_CHOICES[i] == requestMinutes;
            chip.setTextColor(on ? Theme.ON_PRIMARY : Theme.TEXT);
            chip.setBackground(on ? ui.round(Theme.primary(true), Theme.R_XS)
                    : ui.bordered(Theme.SURFACE, Theme.R_XS, 0x210B0F1C));
        }
    }

    private void showPassword() {
        subView.setText("输入家长给的临时密码");
        EditText pw = new EditText(this);
        pw.setHint("临时密码");
        pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pw.setTextSize(16);
        pw.setBackground(ui.round(Theme.SURFACE_LOW, Theme.R_SM));
        pw.setPadding(dp(16), dp(16), dp(16), dp(16));
        content.addView(pw, cardParams());
        content.addView(filledButton("确认", () -> {
            String password = pw.getText().toString().trim();
            if (password.isEmpty()) {
                status("请输入临时密码");
                return;
            }
            String token = token();
            if (token == null) return;
            api.call("POST", "/device/temp_password", ApiClient.obj("password", password), token, (ok, data, msg) -> {
                if (!ok || data == null) {
                    status(msg);
                    return;
                }
                PolicyStore.applyGrant(this, data.optString("grant_id"), data.optInt("grant_minutes"));
                Toast.makeText(this, "已解锁 " + data.optInt("grant_minutes") + " 分钟", Toast.LENGTH_SHORT).show();
                finish();
            });
        }), cardParams());
        addStatus();
    }
}
