/*
 * Runs PopupActivity in each of its three modes through AppTest's screen helpers. "points" trades
 * stored points for bonus minutes under a daily cap. "request" sends a time request, which the
 * test reads back from the device's server record. "password" checks a temporary password that the
 * parent set. The request and password cases register a device first and use await for results
 * that arrive asynchronously.
 */
package com.garvalia.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest extends AppTest {

    private static Activity open(String mode) {
        // Each call builds and resumes a new activity with the given mode extra.
        return Robolectric.buildActivity(PopupActivity.class,
                new Intent(ctx(), PopupActivity.class).putExtra("mode", mode)).setup().get();
    }

    @Test public void exchangeTurnsPointsIntoRunningTime() {
        prefs().edit().putInt("points", 40).apply();
        Activity a = open("points");
        // The tests below rely on these terms: 30 points buy 15 minutes, and at most 30 minutes
        // can be bought per day.
        assertTrue(texts(screen(a)).contains("每 30 积分兑换 15 分钟，每天最多 30 分钟"));
        click(screen(a), "兑换 15 分钟");
        // 40 − 30 leaves 10 points.
        assertEquals(10, prefs().getInt("points", 0));
        // Checked with a minute of slack rather than at exactly 15 minutes.
        assertTrue(PolicyStore.bonusRemainingMs(ctx()) > 14 * 60_000L);
        assertTrue(texts(screen(a)).contains("已兑换 15 分钟"));
    }

    @Test public void exchangeRefusesTooFewPointsAndTheDaysCap() {
        prefs().edit().putInt("points", 20).apply();
        Activity a = open("points");
        click(screen(a), "兑换 15 分钟");
        // 20 points are 10 short of the 30 needed.
        assertTrue(texts(screen(a)).contains("积分不足，还差 10 积分"));
        prefs().edit().putInt("points", 100).putInt("exchange_today", 30)
                .putString("exchange_date", String.format(Locale.US, "%tF", new Date())).apply();
        click(screen(a), "兑换 15 分钟");
        assertTrue(texts(screen(a)).contains("今日兑换已达上限（30 分钟）"));
        // A refused exchange takes no points and grants no time.
        assertEquals(100, prefs().getInt("points", 0));
        assertEquals(0, PolicyStore.bonusRemainingMs(ctx()));
    }

    @Test public void requestReachesTheParents() {
        Activity a = open("request");
        click(screen(a), "发送申请");
        // Before registration, sending is refused on the device itself.
        assertTrue(texts(screen(a)).contains("设备尚未注册"));
        String id = register();
        click(screen(a), "60 分钟");
        field(screen(a)).setText("作业写完了");
        click(screen(a), "发送申请");
        await(() -> texts(screen(a)).contains("申请已发送"));
        // The server keeps the chosen minutes and the typed reason.
        JSONObject req = record(id).optJSONArray("time_requests").optJSONObject(0);
        assertEquals(60, req.optInt("minutes"));
        assertEquals("作业写完了", req.optString("reason"));
    }

    @Test public void passwordGrantsOnlyWhenRight() {
        String id = register();
        // The parent sets password 8888, worth 20 minutes.
        call("POST", "/parent/device", ApiClient.obj("device_id", id, "temp_password", "8888", "temp_minutes", 20), null);
        Activity a = open("password");
        click(screen(a), "确认");
        // An empty field gets a prompt instead of a check.
        assertTrue(texts(screen(a)).contains("请输入临时密码"));
        field(screen(a)).setText("1111");
        click(screen(a), "确认");
        await(() -> texts(screen(a)).contains("密码错误"));
        assertEquals(0, PolicyStore.bonusRemainingMs(ctx()));
        field(screen(a)).setText("8888");
        click(screen(a), "确认");
        // The right password closes the screen and grants the 20 minutes.
        await(a::isFinishing);
        assertTrue(PolicyStore.bonusRemainingMs(ctx()) > 19 * 60_000L);
    }
}
