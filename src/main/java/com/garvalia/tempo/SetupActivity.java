package com.garvalia.tempo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;

import com.garvalia.tempo.ui.PairCodeView;
import com.garvalia.tempo.ui.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动页：注册设备、显示配对码（过期自动续期）、引导开启悬浮窗权限、启动悬浮球服务，
 * 在前台时定时与服务端同步设备状态、策略与家长下发的题目；
 * 绑定后隐藏桌面图标，显示可用时段与剩余分钟。
 */
public class SetupActivity extends Screen {
    private static final long SYNC_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop = this::step;
    private ApiClient api;
    private boolean running;
    private String error = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = new ApiClient(this);
        frame("乐童", false);
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        running = true;
        startBall();
        step();
    }

    @Override protected void onPause() {
        running = false;
        handler.removeCallbacks(loop);
        super.onPause();
    }

    private void startBall() {
        startForegroundService(new Intent(this, FloatingBallService.class));
    }

    private boolean waiting() {
        return !PolicyStore.bound(this) || PolicyStore.unbindPending(this);
    }

    /** 无令牌先注册；等待配对且配对码将过期先续期；否则拉取设备状态。 */
    private void step() {
        handler.removeCallbacks(loop);
        String token = PolicyStore.token(this, "device_token");
        if (token.isEmpty()) {
            api.call("POST", "/device/register", new JSONObject(), null, (ok, data, msg) -> {
                if (ok && data != null) {
                    getSharedPreferences(PolicyStore.PREFS, MODE_PRIVATE).edit()
                            .putString("device_token", data.optString("device_token"))
                            .putString("device_id", data.optString("device_id"))
                            .apply();
                    PolicyStore.savePairCode(this, data.optString("pair_code"));
                }
                done(ok, data, msg);
            });
        } else if (waiting() && PolicyStore.pairCodeExpired(this)) {
            api.call("POST", "/device/pair_code", new JSONObject(), token, (ok, data, msg) -> {
                if (ok && data != null) PolicyStore.savePairCode(this, data.optString("pair_code"));
                done(ok, data, msg);
            });
        } else {
            api.call("GET", "/device/state", null, token, (ok, data, msg) -> {
                if (ok && data != null) sync(data);
                done(ok, data, msg);
            });
        }
    }

    private void sync(JSONObject data) {
        boolean was = PolicyStore.bound(this);
        PolicyStore.putDevice(this, data.optJSONObject("device"));
        if (PolicyStore.bound(this)) {
            PolicyStore.apply(this, data.optJSONObject("policy"));
            PolicyStore.clearUnbindPending(this);
            AppInventory.upload(this, api, null);
            JSONObject update = data.optJSONObject("update");
            if (update != null) {
                AppUpdater.updateIfRequested(this, update.optString("url"), update.optString("version"));
            }
            JSONArray questions = data.optJSONArray("questions");
            if (questions != null) {
                getSharedPreferences(PolicyStore.PREFS, MODE_PRIVATE).edit()
                        .putString("server_questions", questions.toString()).apply();
            }
            if (!was) {
                LauncherHelper.setVisible(this, false);
                startBall();
            }
        } else if (was) {
            PolicyStore.onUnbound(this, data.optString("pair_code"));
        }
    }

    /** 令牌被拒（401）时清掉凭据并马上重新注册；其余失败显示原因，下一轮再试。 */
    private void done(boolean ok, JSONObject data, String msg) {
        boolean refused = !ok && data != null && data.optInt("code") == 401;
        if (refused) PolicyStore.onTokenInvalid(this);
        error = ok ? "" : refused ? "设备凭据已失效，正在重新注册" : msg;
        render();
        if (running) handler.postDelayed(loop, refused ? 0 : SYNC_MS);
    }

    private void render() {
        content.removeAllViews();
        boolean waiting = waiting();
        subView.setText(waiting ? "孩子端 · 等待配对" : "孩子端 · 已绑定");
        LinearLayout card = card();
        if (waiting) {
            String code = PolicyStore.token(this, "pair_code");
            card.addView(text("配对码", 13, Theme.MUTED, true));
            if (code.isEmpty()) {
                card.addView(line("正在获取配对码…", 15, Theme.TEXT, false));
            } else {
                LinearLayout.LayoutParams lp = cardParams();
                lp.setMargins(0, dp(14), 0, dp(8));
                card.addView(PairCodeView.build(this, code, Theme.primary(true)), lp);
                long minutes = (PolicyStore.pairCodeRemainingMs(this) + 59_999) / 60_000;
                card.addView(line("在家长端输入配对码完成绑定 · 有效期还剩 " + minutes + " 分钟", 12, Theme.MUTED, false));
            }
        } else {
            card.addView(text("已绑定", 20, Theme.SUCCESS, true));
            card.addView(line("今日可用时段 " + PolicyStore.currentWindowLabel(this), 13, Theme.TEXT, false));
            card.addView(line("剩余可用 " + PolicyStore.minutesLeft(this) + " 分钟", 13, Theme.TEXT, false));
        }
        content.addView(card, cardParams());
        if (!Permissions.overlay(this)) {
            LinearLayout perm = card();
            perm.addView(text("开启悬浮窗权限", 15, Theme.TEXT, true));
            perm.addView(line("悬浮球需要“显示在其他应用上层”的权限", 12, Theme.MUTED, false));
            content.addView(perm, cardParams());
            content.addView(filledButton("去开启", () -> {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception ignored) {
                    // 没有该设置页的系统上什么也不做
                }
            }), cardParams());
        }
        if (!error.isEmpty()) content.addView(line(error, 12, Theme.DANGER, false));
    }
}
