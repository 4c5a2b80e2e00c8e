/*
 * Exercises PolicyStore's time rules against the app's SharedPreferences. A policy arrives as JSON
 * through apply and is cleaned and stored as a windows array. blockReason, minutesLeft and
 * currentWindow then judge the present moment against that array, the day's used seconds, the
 * bonus time and the parent lock. Other tests cover bonus and grant bookkeeping, the pair code's
 * lifetime, what unbinding clears, and the counter behind the quiz trigger. Windows that depend on
 * today are built from the real weekday and clock, so the tests hold on whichever day and hour
 * they run.
 */
package com.garvalia.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyStoreTest {
    /**
     * ISO weekday, Monday 1 to Sunday 7, the same numbering the days arrays use.
     */
    private static final int TODAY = LocalDate.now().getDayOfWeek().getValue();
    /**
     * The next weekday, wrapping 7 back to 1: on a Sunday this is "[1]", so the window never falls
     * on today.
     */
    private static final String OTHER_DAY = "[" + (TODAY % 7 + 1) + "]";
    private static final String ALL_DAYS = "[1,2,3,4,5,6,7]";
    private final Context ctx = AppTest.ctx();
    private final SharedPreferences sp = AppTest.prefs();

    private static JSONObject window(String days, String start, String end, int minutes) throws Exception {
        return ApiClient.obj("days", new JSONArray(days), "start", start, "end", end, "minutes", minutes);
    }

    private void policy(JSONObject... windows) {
        JSONArray arr = new JSONArray();
        for (JSONObject w : windows) arr.put(w);
        // Wraps the windows in a new-style policy object and applies it in place of the stored
        // one.
        PolicyStore.apply(ctx, ApiClient.obj("windows", arr));
    }

    private JSONArray stored() throws Exception {
        // Reads back the cleaned array exactly as apply stored it.
        return new JSONArray(sp.getString(PolicyStore.WINDOWS_JSON, ""));
    }

    private static String hm(LocalTime t) {
        return t.format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    /** Remaining bonus in whole minutes, rounded up as minutesLeft does. */
    private long bonusMinutes() {
        // Adding 59,999 before dividing rounds up: 60,001 ms gives 2 minutes and 60,000 ms gives
        // 1.
        return (PolicyStore.bonusRemainingMs(ctx) + 59_999) / 60_000;
    }

    @Test public void applyCleansDaysClampsMinutesAndKeepsTwelveWindows() throws Exception {
        JSONArray raw = new JSONArray()
                .put(window("[1,1,9,0,3]", "08:00", "09:00", 0))
                .put(ApiClient.obj("type", "weekend", "minutes", 999))
                .put(window("[8,9]", "10:00", "11:00", 30))
                .put(window("[2,2,2,2,2,2,2,5]", "12:00", "13:00", 30));
        // Fifteen raw entries in all.
        for (int i = 0; i < 11; i++) raw.put(window(ALL_DAYS, "14:00", "15:00", 30));
        PolicyStore.apply(ctx, ApiClient.obj("windows", raw));
        JSONArray w = stored();
        assertEquals(11, w.length());
        // Duplicates and the out-of-range 0 and 9 are dropped, leaving [1,3].
        assertEquals("[1,3]", w.getJSONObject(0).getJSONArray("days").toString());
        // A quota of zero is raised to one minute.
        assertEquals(1, w.getJSONObject(0).getInt("minutes"));
        // A "weekend" entry with no days or times is stored as days 6 and 7 starting at 19:00, and
        // its 999 minutes are capped at 600.
        assertEquals("[6,7]", w.getJSONObject(1).getJSONArray("days").toString());
        assertEquals(600, w.getJSONObject(1).getInt("minutes"));
        assertEquals("19:00", w.getJSONObject(1).getString("start"));
        // The entry whose days are all out of range is gone, so index 2 holds the fourth raw
        // entry, stored with days [2].
        assertEquals("[2]", w.getJSONObject(2).getJSONArray("days").toString());
    }

    @Test public void legacyPolicyBecomesOneDailyWindow() throws Exception {
        // Old flat fields become one window covering all seven days, with the 700-minute quota
        // kept as it is.
        PolicyStore.apply(ctx, ApiClient.obj("time_start", "08:00", "time_end", "09:30", "quota", 700));
        JSONObject w = stored().getJSONObject(0);
        assertEquals(1, stored().length());
        assertEquals(ALL_DAYS, w.getJSONArray("days").toString());
        assertEquals("08:00", w.getString("start"));
        assertEquals("09:30", w.getString("end"));
        assertEquals(700, w.getInt("minutes"));
    }

    @Test public void blockReasonFollowsLockWindowAndQuota() throws Exception {
        // A whole-day window on another weekday leaves nothing open today, so the block is the
        // time lock.
        policy(window(OTHER_DAY, "00:00", "23:59", 60));
        assertEquals(PolicyStore.LOCK_TIME, PolicyStore.blockReason(ctx));
        assertEquals("今天没有可玩时段", PolicyStore.currentWindowLabel(ctx));
        assertEquals(0, PolicyStore.minutesLeft(ctx));

        policy(window("[" + TODAY + "]", "00:00", "23:59", 2));
        assertNull(PolicyStore.blockReason(ctx));
        // 119 of 120 seconds used leaves one second, which minutesLeft rounds up to 1.
        PolicyStore.addWindowSeconds(ctx, 119);
        assertEquals(1, PolicyStore.minutesLeft(ctx));
        PolicyStore.addWindowSeconds(ctx, 1);
        // The 120th second uses up the quota.
        assertEquals(PolicyStore.LOCK_QUOTA, PolicyStore.blockReason(ctx));
        assertEquals(0, PolicyStore.minutesLeft(ctx));
        // Any bonus lifts the quota lock.
        sp.edit().putInt("bonus_minutes", 1).apply();
        assertNull(PolicyStore.blockReason(ctx));
        // A stale window date makes the used seconds belong to another day, so the full 2 minutes
        // come back.
        sp.edit().putInt("bonus_minutes", 0).putString(PolicyStore.WINDOW_DATE, "2000-01-01").apply();
        assertEquals(2, PolicyStore.minutesLeft(ctx));

        sp.edit().putBoolean("locked", true).apply();
        // The parent lock wins even with a window open and quota left.
        assertEquals(PolicyStore.LOCK_PARENT, PolicyStore.blockReason(ctx));
    }

    @Test public void currentWindowCrossesMidnight() throws Exception {
        LocalTime now = LocalTime.now();
        // Starting an hour ago and ending two hours ago gives a window that wraps past midnight
        // and covers almost the whole day, including now.
        String start = hm(now.minusHours(1)), end = hm(now.minusHours(2));
        policy(window(ALL_DAYS, start, end, 60));
        assertNotNull(PolicyStore.currentWindow(ctx));
        assertEquals(start + " – " + end, PolicyStore.currentWindowLabel(ctx));
        // This window also wraps past midnight, but now falls in the two-hour gap before it
        // starts.
        policy(window(ALL_DAYS, hm(now.plusHours(1)), hm(now.minusHours(1)), 60));
        assertNull(PolicyStore.currentWindow(ctx));
    }

    @Test public void bonusStacksDropsAndCoversAnOverrun() throws Exception {
        policy(window(OTHER_DAY, "00:00", "23:59", 60));
        // With no window today, the bonus alone lets play go on.
        PolicyStore.applyBonusMinutes(ctx, 10);
        assertNull(PolicyStore.blockReason(ctx));
        assertEquals(10, PolicyStore.minutesLeft(ctx));
        PolicyStore.applyBonusMinutes(ctx, 25);
        // Raising the total from 10 to 25 leaves 25 minutes running, not 35.
        assertEquals(25, bonusMinutes());
        PolicyStore.applyBonusMinutes(ctx, 5);
        // A total lower than the last one clears the bonus, and the time lock returns.
        assertEquals(0, PolicyStore.bonusRemainingMs(ctx));
        assertEquals(PolicyStore.LOCK_TIME, PolicyStore.blockReason(ctx));

        // 80 minutes used against a 60-minute quota is a 20-minute overrun.
        sp.edit().putInt("bonus_minutes", 0).putInt("quota", 60).putInt("used_minutes", 80).apply();
        PolicyStore.applyBonusMinutes(ctx, 10);
        assertEquals(10, sp.getInt("bonus_minutes", 0));
        // The 10 granted minutes run on top of covering the overrun: 10 + 20 = 30.
        assertEquals(30, bonusMinutes());
        // The next sync resends the same total: the running bonus stays.
        PolicyStore.applyBonusMinutes(ctx, 10);
        assertEquals(30, bonusMinutes());
    }

    @Test public void grantsCountOncePerIdAndDoNotStack() {
        // The grant's 15 minutes win over the synced 10; they are not added to them.
        PolicyStore.putDevice(ctx, ApiClient.obj("bound", true, "bonus_minutes", 10, "grant_id", "g1", "grant_minutes", 15));
        assertTrue(PolicyStore.bound(ctx));
        assertEquals(15, bonusMinutes());
        PolicyStore.applyGrant(ctx, "g1", 40);
        // Grant g1 was already counted, so its 40 minutes are ignored.
        assertEquals(15, bonusMinutes());
        PolicyStore.applyGrant(ctx, "g2", 5);
        // A new grant smaller than what is running leaves the 15 minutes in place.
        assertEquals(15, bonusMinutes());
        PolicyStore.applyGrant(ctx, "g3", 20);
        // A larger new grant replaces the running bonus: 20, not 35.
        assertEquals(20, bonusMinutes());
    }

    @Test public void pairCodeExpiresThirtySecondsEarly() {
        // With no code saved, nothing counts as expired.
        assertFalse(PolicyStore.pairCodeExpired(ctx));
        PolicyStore.savePairCode(ctx, "123456");
        assertFalse(PolicyStore.pairCodeExpired(ctx));
        // A fresh code has almost the whole TTL left; the 5-second allowance covers the time the
        // test takes to run.
        assertTrue(PolicyStore.pairCodeRemainingMs(ctx) > PolicyStore.PAIR_CODE_TTL_MS - 5_000);
        // Backdating so that 29 seconds remain puts the code inside the 30-second early margin: it
        // already counts as expired, while its remaining time is still positive.
        sp.edit().putLong("pair_code_at", System.currentTimeMillis() - PolicyStore.PAIR_CODE_TTL_MS + 29_000).apply();
        assertTrue(PolicyStore.pairCodeExpired(ctx));
        assertTrue(PolicyStore.pairCodeRemainingMs(ctx) > 0);
    }

    @Test public void unboundKeepsCredentialsOnlyWithANewCode() throws Exception {
        sp.edit().putBoolean("bound", true).putString("device_token", "t").putString("device_id", "d").apply();
        policy(window(ALL_DAYS, "00:00", "23:59", 60));
        // Unbinding with a new code keeps the token and id for pairing again, and empties the
        // windows.
        PolicyStore.onUnbound(ctx, "654321");
        assertFalse(PolicyStore.bound(ctx));
        assertTrue(PolicyStore.unbindPending(ctx));
        assertEquals("654321", PolicyStore.token(ctx, "pair_code"));
        assertEquals("t", PolicyStore.token(ctx, "device_token"));
        assertEquals(0, PolicyStore.load(ctx).length());
        // A null code wipes the token, the id and the code, and each one then reads back as empty.
        PolicyStore.onUnbound(ctx, null);
        assertEquals("", PolicyStore.token(ctx, "device_token"));
        assertEquals("", PolicyStore.token(ctx, "device_id"));
        assertEquals("", PolicyStore.token(ctx, "pair_code"));
    }

    @Test public void quizGateOpensAtTheTriggerAndClosesOnAPass() {
        sp.edit().putInt("trigger", 1).apply();
        // With a trigger of 1, the quiz falls due at 60 play seconds, so 59 is not enough.
        PolicyStore.addQuizPlaySeconds(ctx, 59);
        assertFalse(PolicyStore.quizDue(ctx));
        PolicyStore.addQuizPlaySeconds(ctx, 1);
        assertTrue(PolicyStore.quizDue(ctx));
        PolicyStore.onQuizPassed(ctx);
        assertFalse(PolicyStore.quizDue(ctx));
        // A counter stamped with another date does not count, however large it is.
        sp.edit().putString(PolicyStore.QUIZ_PLAY_DATE, "2000-01-01").putInt(PolicyStore.QUIZ_PLAY_SECONDS, 9999).apply();
        assertFalse(PolicyStore.quizDue(ctx));
        // A trigger of 0 turns the gate off.
        sp.edit().putInt("trigger", 0).apply();
        PolicyStore.addQuizPlaySeconds(ctx, 9999);
        assertFalse(PolicyStore.quizDue(ctx));
    }
}
