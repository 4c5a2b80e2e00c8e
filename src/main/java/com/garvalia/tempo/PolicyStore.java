/*
 * Keeps the child device's local state in one private SharedPreferences file: the cached parent
 * policy, allowed time windows and their per-day usage, bonus time, pairing code, quiz gate and
 * binding credentials. Server data enters through apply for the policy and putDevice for device
 * status, bonus totals and grants. On the read side, blockReason and minutesLeft find the current
 * window from the cached policy. They compare the seconds booked by addWindowSeconds against that
 * window's minute limit. Daily counters reset lazily on the first access on a new date, in
 * loadWindowUsed and ensureQuizDay, while onUnbound and onTokenInvalid wipe binding and policy
 * state back to pairing.
 */
package com.garvalia.tempo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** 孩子端本地策略/额度/配对码存储（SharedPreferences）。*/
public final class PolicyStore {
    /** 配对码有效期（毫秒，10 分钟） */
    public static final long PAIR_CODE_TTL_MS = 10 * 60 * 1000L;

    /** 配对码剩余此时长（毫秒）即视为过期，提前续期 */
    public static final long PAIR_CODE_REFRESH_LEAD_MS = 30 * 1000L;

    /**
     * Name of the single preferences file every method here reads and writes, always opened in
     * private mode.
     */
    public static final String PREFS = "tempo_prefs";
    /**
     * Key of the whole policy JSON as last received by apply; load, windows, enabled and
     * controlledApps read it before any per-field copy.
     */
    public static final String RAW_POLICY = "policy_json";

    private PolicyStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 当前是否允许使用；返回 null=可用，否则返回锁定原因 lock_* */
    public static String blockReason(Context ctx) {
        // Checks run in a fixed order. A parent lock wins even during bonus time. A live bonus
        // then skips both the window and quota tests, and only after that are window and quota
        // checked. For example, with no lock, an expired bonus, a 60-minute window, bonus_minutes
        // 10 and 70 minutes used, the result is quota.
        SharedPreferences sp = prefs(ctx);
        if (sp.getBoolean(LOCK_PARENT, false)) return LOCK_PARENT;
        // 加时生效期内，窗口与配额限制免除
        if (System.currentTimeMillis() < sp.getLong(BONUS_UNTIL, 0)) return null;
        // 必须处于允许窗口内
        JSONObject win = currentWindow(ctx);
        if (win == null) return LOCK_TIME;
        // 当前窗口配额（按窗口累计）
        int limitNow = win.optInt("minutes", 60) + sp.getInt("bonus_minutes", 0);
        if (windowUsedMinutes(ctx, win) >= limitNow) return LOCK_QUOTA;
        return null;
    }

    /** 时段文字：命中窗口则显示该窗口；否则列出今天的全部窗口；无窗口时回退旧 time_start/time_end。 */
    public static String currentWindowLabel(Context ctx) {
        JSONObject win = currentWindow(ctx);
        // Inside a window the label is only that window's start and end.
        if (win != null) return win.optString("start", "") + " \u2013 " + win.optString("end", "");
        org.json.JSONArray wins = windows(ctx);
        if (wins.length() > 0) {
            // Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7, the numbering the days
            // arrays use: Monday 2 gives (2+5)%7+1 = 1, Sunday 1 gives 7 and Saturday 7 gives 6.
            int nowDow = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // 转成 1..7
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < wins.length(); i++) {
                JSONObject w = wins.optJSONObject(i);
                if (w == null) continue;
                org.json.JSONArray days = w.optJSONArray("days");
                if (days != null) {
                    boolean hit = false;
                    for (int j = 0; j < days.length(); j++) {
                        if (days.optInt(j, 0) == nowDow) { hit = true; break; }
                    }
                    if (!hit) continue;
                } else {
                    String type = w.optString("type", "all");
                    // Without days, type weekday keeps days 1-5 and weekend keeps 6-7; any other
                    // type matches every day.
                    if (("weekday".equals(type) && nowDow > 5) || ("weekend".equals(type) && nowDow <= 5)) continue;
                }
                if (sb.length() > 0) sb.append(" \u00b7 ");
                sb.append(w.optString("start", "")).append("\u2013").append(w.optString("end", ""));
            }
            // A fixed message is returned when windows exist but none applies today.
            if (sb.length() == 0) return "\u4eca\u5929\u6ca1\u6709\u53ef\u73a9\u65f6\u6bb5";
            return sb.toString();
        }
        // Only when no window list exists at all does the label use the older time_start/time_end
        // pair, defaulting to 19:00 and 21:00.
        SharedPreferences sp = prefs(ctx);
        return sp.getString("time_start", "19:00") + " \u2013 " + sp.getString("time_end", "21:00");
    }

    public static final String LOCK_TIME = "time";
    public static final String LOCK_QUOTA = "quota";
    /**
     * Also the preference key of the parent lock flag that putDevice writes, so the stored flag
     * name and the returned reason are the same string.
     */
    public static final String LOCK_PARENT = "locked";
    public static final String BONUS_UNTIL = "bonus_until"; // 加时截止时间戳(ms)

    /** 允许窗口列表：[{days:[1..7],start,end,minutes}] */
    public static final String WINDOWS_JSON = "windows_json";

    /** 当前时间处于允许窗口内吗 */
    public static boolean inAllowedWindow(Context ctx) {
        return currentWindow(ctx) != null;
    }

    /** 全部允许窗口（策略 windows；无则回退本地缓存的 windows_json）。 */
    public static org.json.JSONArray windows(Context ctx) {
        // 优先从完整策略 JSON 读（最新）
        try {
            // The raw policy's windows array is returned as received, so the cleaned copy that
            // apply stores under WINDOWS_JSON is read only when the policy has no non-empty
            // windows array.
            org.json.JSONArray top = load(ctx).optJSONArray("windows");
            if (top != null && top.length() > 0) return top;
        } catch (Exception ignored) {}
        // 回退 SharedPreferences 的 windows_json
        try {
            org.json.JSONArray saved = new org.json.JSONArray(prefs(ctx).getString(WINDOWS_JSON, "[]"));
            if (saved.length() > 0) return saved;
        } catch (Exception ignored) {}
        // Parse failures in either source fall through here, so the result is never null, only
        // possibly empty.
        return new org.json.JSONArray();
    }

    /** 当前命中的窗口对象，没有则 null。周日(Calendar 1)/周一(2)... 统一成 1..7。 */
    public static JSONObject currentWindow(Context ctx) {
        org.json.JSONArray wins = windows(ctx);
        if (wins.length() == 0) return null;
        java.util.Calendar now = java.util.Calendar.getInstance();
        int dow = now.get(java.util.Calendar.DAY_OF_WEEK); // 1=周日..7=周六
        // weekend is consulted only for windows without a non-empty days array.
        boolean weekend = (dow == java.util.Calendar.SATURDAY) || (dow == java.util.Calendar.SUNDAY);
        int h = now.get(java.util.Calendar.HOUR_OF_DAY);
        int m = now.get(java.util.Calendar.MINUTE);
        // Minutes since midnight; seconds are ignored, so a window ending 21:00 still matches
        // throughout 21:00:59.
        int nowTotal = h * 60 + m;
        int nowDow = (dow + 5) % 7 + 1; // 转成 1..7
        for (int i = 0; i < wins.length(); i++) {
            JSONObject w = wins.optJSONObject(i);
            if (w == null) continue;
            // 检查日期匹配（days 数组 1..7）或旧 type 字段回退
            org.json.JSONArray days = w.optJSONArray("days");
            // An empty days array is treated like a missing one and falls back to the type field.
            if (days != null && days.length() > 0) {
                boolean hit = false;
                for (int j = 0; j < days.length(); j++) {
                    if (days.optInt(j, 0) == nowDow) { hit = true; break; }
                }
                if (!hit) continue;
            } else {
                String type = w.optString("type", "all");
                if (("weekday".equals(type) && weekend) || ("weekend".equals(type) && !weekend)) continue;
            }
            int[] s = parseHM(w.optString("start", "19:00"));
            int[] e = parseHM(w.optString("end", "21:00"));
            // A window whose start or end can't be parsed is skipped rather than failing the whole
            // lookup.
            if (s == null || e == null) continue;
            int sTot = s[0] * 60 + s[1];
            int eTot = e[0] * 60 + e[1];
            // Both ends are inclusive. When start is later than end the window crosses midnight:
            // 22:00-06:00 gives sTot 1320 and eTot 360 and matches now >= 1320 or now <= 360. The
            // day test uses today's number, so the part after midnight is checked against the next
            // day.
            if (sTot <= eTot ? (nowTotal >= sTot && nowTotal <= eTot) : (nowTotal >= sTot || nowTotal <= eTot)) {
                // The first matching window in array order wins, so overlapping windows are
                // charged to the earliest one.
                return w;
            }
        }
        return null;
    }

    private static boolean containsInt(org.json.JSONArray arr, int target) {
        // Default -1 makes a non-numeric entry never equal a day 1..7.
        for (int i = 0; i < arr.length(); i++) if (arr.optInt(i, -1) == target) return true;
        return false;
    }

    /**
     * Builds the usage key from days (or type) plus start and end. For example, days [1,2,3] at
     * 19:00-21:00 gives "[1,2,3]|19:00-21:00". Editing a window's days or times changes its key,
     * so its used time restarts at zero. The minutes limit is not part of the key.
     */
    public static String windowKey(JSONObject window) {
        org.json.JSONArray days = window.optJSONArray("days");
        String label = days != null ? days.toString() : window.optString("type", "all");
        return label + "|" + window.optString("start", "") + "-" + window.optString("end", "");
    }

    /** 当前窗口今天累计已用分钟。 */
    public static int windowUsedMinutes(Context ctx, JSONObject window) {
        long sec;
        // Stored seconds are truncated to whole minutes, so 119 s counts as 1; any failure reads
        // as 0 used.
        try { sec = loadWindowUsed(prefs(ctx)).optLong(windowKey(window), 0); } catch (Exception e) { return 0; }
        return (int) (sec / 60);
    }

    public static void addWindowSeconds(Context ctx, long seconds) {
        // Zero or negative amounts, and time spent outside every window, are dropped.
        if (seconds <= 0) return;
        JSONObject win = currentWindow(ctx);
        if (win == null) return;
        SharedPreferences sp = prefs(ctx);
        try {
            JSONObject used = loadWindowUsed(sp);
            String key = windowKey(win);
            // Read-modify-write of the whole map; loadWindowUsed first drops a previous day's map,
            // so sums restart each day.
            used.put(key, used.optLong(key, 0) + seconds);
            sp.edit().putString(WINDOW_USED, used.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * JSON object mapping windowKey to seconds used today.
     */
    public static final String WINDOW_USED = "window_used_json";
    /**
     * Date string of the day the usage map belongs to.
     */
    public static final String WINDOW_DATE = "window_used_date";

    private static JSONObject loadWindowUsed(SharedPreferences sp) {
        String today = today();
        // A missing date defaults to today here, so a first run is not taken as a day change; any
        // different stored date clears the map and returns an empty one.
        if (!today.equals(sp.getString(WINDOW_DATE, today))) {
            // 跨天：清掉昨天遗留
            sp.edit().putString(WINDOW_DATE, today).remove(WINDOW_USED).apply();
            return new JSONObject();
        }
        // Records today's date when none was stored yet, so a call on a later day can detect the
        // change.
        if (!today.equals(sp.getString(WINDOW_DATE, ""))) {
            sp.edit().putString(WINDOW_DATE, today).apply();
        }
        try {
            String raw = sp.getString(WINDOW_USED, "");
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Local-time year-month-day, zero-padded and formatted with Locale.US so the digits stay
     * ASCII; day-change checks only compare it for equality.
     */
    static String today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        return String.format(java.util.Locale.US, "%04d-%02d-%02d",
              c.get(java.util.Calendar.YEAR),
              c.get(java.util.Calendar.MONTH) + 1,
              c.get(java.util.Calendar.DAY_OF_MONTH));
    }

    /** 返回 [hour, minute] 或 null */
    private static int[] parseHM(String hm) {
        // Only the first two colon-separated parts are read and ranges are not checked: "7:5"
        // gives [7,5], "19:00:30" gives [19,0], and "19" or non-digits give null.
        try {
            String[] parts = hm.split(":");
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        } catch (Exception e) { return null; }
    }

    /** 返回当前窗口剩余可用分钟数（加时生效期内返回加时剩余分钟） */
    public static int minutesLeft(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        long bonusRemain = sp.getLong(BONUS_UNTIL, 0) - System.currentTimeMillis();
        // While a bonus runs, its remaining time is returned rounded up: 90,001 ms left gives
        // ceil(1.5) = 2.
        if (bonusRemain > 0) return (int) Math.ceil(bonusRemain / 60000.0);
        JSONObject win = currentWindow(ctx);
        if (win == null) return 0;
        int limitNow = win.optInt("minutes", 60) + sp.getInt("bonus_minutes", 0);
        // Otherwise the window limit plus bonus_minutes minus the used minutes, floored at 0;
        // outside every window the result is 0.
        return Math.max(0, limitNow - windowUsedMinutes(ctx, win));
    }

    /** 读取本地缓存的完整策略 JSON。 */
    public static JSONObject load(Context ctx) {
        // A missing or unparsable stored policy yields an empty object, so callers can chain opt*
        // calls without null checks.
        try {
            String raw = prefs(ctx).getString(RAW_POLICY, "");
            if (raw.isEmpty()) return new JSONObject();
            return new JSONObject(raw);
        } catch (Exception e) { return new JSONObject(); }
    }

    /** 查询功能开关（未下发策略时一律视为关闭）。 */
    public static boolean enabled(Context ctx, String key) {
        return load(ctx).optBoolean(key, false);
    }

    /** JSONArray 转 Set<String>（去首尾空白，跳过空串）。 */
    private static java.util.Set<String> jsonArrayToStringSet(org.json.JSONArray arr) {
        java.util.Set<String> out = new java.util.HashSet<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            // Entries are trimmed, blanks are skipped and duplicates collapse in the set.
            String s = arr.optString(i, "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Reflects the bound flag that putDevice writes and that onUnbound and onTokenInvalid clear.
     */
    public static boolean bound(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("bound", false);
    }

    public static String token(Context ctx, String key) {
        // Returns an empty string when the key is absent.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static java.util.Set<String> controlledApps(Context ctx) {
        // 优先从完整策略 JSON 读（最新）
        java.util.Set<String> out = new java.util.HashSet<>();
        JSONArray arr = load(ctx).optJSONArray("controlled_apps");
        // A policy list with at least one non-empty name is used alone, without merging the saved
        // set.
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String pkg = arr.optString(i);
                if (!pkg.isEmpty()) out.add(pkg);
            }
        }
        // 回退 SharedPreferences 的 controlled_apps
        if (out.isEmpty()) {
            java.util.Set<String> saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                  .getStringSet("controlled_apps", new java.util.HashSet<>());
            // The saved set is copied into out rather than returned, so callers can change the
            // result without touching the set that SharedPreferences owns.
            out.addAll(saved);
        }
        return out;
    }

    public static void apply(Context ctx, JSONObject policy) {
        if (policy == null) return;
        // All writes go into one editor applied at the end, so the new policy fields become
        // visible together.
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // 整包策略 JSON 也缓存
        e.putString(RAW_POLICY, policy.toString());
        // 时间窗口：优先 windows 数组，缺失时用旧 time_start/time_end
        org.json.JSONArray rawWin = policy.optJSONArray("windows");
        org.json.JSONArray windows = new org.json.JSONArray();
        if (rawWin != null) {
            // At most 12 windows and 7 day entries per window are read. Days outside 1..7 and
            // repeats are dropped, so [1,1,9,3] becomes [1,3].
            for (int i = 0; i < rawWin.length() && i < 12; i++) {
                JSONObject w = rawWin.optJSONObject(i); if (w == null) continue;
                org.json.JSONArray days = w.optJSONArray("days");
                org.json.JSONArray cleanDays = new org.json.JSONArray();
                if (days != null && days.length() > 0) {
                    for (int k = 0; k < days.length() && k < 7; k++) {
                        int d = days.optInt(k, 0);
                        if (d >= 1 && d <= 7 && !containsInt(cleanDays, d)) cleanDays.put(d);
                    }
                } else {
                    // 兼容旧 type 字段
                    String type = w.optString("type", "all");
                    // A window without days is converted from type into an explicit days list, so
                    // every stored window carries days.
                    if ("weekday".equals(type)) { for (int d = 1; d <= 5; d++) cleanDays.put(d); }
                    else if ("weekend".equals(type)) { cleanDays.put(6); cleanDays.put(7); }
                    else { for (int d = 1; d <= 7; d++) cleanDays.put(d); }
                }
                // A window whose days list is empty after cleaning is dropped.
                if (cleanDays.length() == 0) continue;
                // minutes is clamped to 1..600, so 0 becomes 1 and 900 becomes 600.
                windows.put(ApiClient.obj("days", cleanDays,
                      "start", w.optString("start", "19:00"),
                      "end", w.optString("end", "21:00"),
                      "minutes", Math.max(1, Math.min(600, w.optInt("minutes", 60)))));
            }
        }
        // With no usable window, one every-day window is built from time_start, time_end and
        // quota.
        if (windows.length() == 0) {
            org.json.JSONArray oneDay = new org.json.JSONArray();
            for (int d = 1; d <= 7; d++) oneDay.put(d);
            windows.put(ApiClient.obj("days", oneDay,
                  "start", policy.optString("time_start", "19:00"),
                  "end", policy.optString("time_end", "21:00"),
                  "minutes", policy.optInt("quota", 60)));
        }
        e.putString(WINDOWS_JSON, windows.toString());
        // The older single-window fields are still stored, and currentWindowLabel reads
        // time_start/time_end when no window list exists.
        e.putString("time_start", policy.optString("time_start", "19:00"));
        e.putString("time_end", policy.optString("time_end", "21:00"));
        e.putInt("quota", policy.optInt("quota", 60));
        e.putInt("trigger", policy.optInt("trigger", 30));
        e.putInt("threshold", policy.optInt("threshold", 80));
        // 每次答题题数 3-20，默认 5
        e.putInt("quiz_count", Math.max(3, Math.min(20, policy.optInt("quiz_count", 5))));
        e.putInt("exchange_points", policy.optInt("exchange_points", 30));
        e.putInt("exchange_minutes", policy.optInt("exchange_minutes", 15));
        e.putInt("exchange_cap", policy.optInt("exchange_cap", 30));
        // 功能开关
        e.putBoolean("apply_request_enabled", policy.optBoolean("apply_request_enabled", false));
        e.putBoolean("temp_password_enabled", policy.optBoolean("temp_password_enabled", false));
        // Policy revision is read from rev, with 1 if absent.
        e.putInt("policy_rev", policy.optInt("rev", 1));
        JSONArray apps = policy.optJSONArray("controlled_apps");
        java.util.Set<String> set = new java.util.HashSet<>();
        if (apps != null) for (int i = 0; i < apps.length(); i++) {
            String p = apps.optString(i); if (!p.isEmpty()) set.add(p);
        }
        // Stored even when empty, replacing any previous set.
        e.putStringSet("controlled_apps", set);
        // 年级 + 出题科目
        e.putInt("grade", policy.optInt("grade", 0));
        JSONArray subs = policy.optJSONArray("quiz_subjects");
        java.util.Set<String> subSet = new java.util.HashSet<>();
        if (subs != null) for (int i = 0; i < subs.length(); i++) {
            String s = subs.optString(i); if (!s.isEmpty()) subSet.add(s);
        }
        e.putStringSet("quiz_subjects", subSet);
        // 学期/章节范围
        e.putStringSet("quiz_semesters", jsonArrayToStringSet(policy.optJSONArray("quiz_semesters")));
        e.putStringSet("quiz_chapters", jsonArrayToStringSet(policy.optJSONArray("quiz_chapters")));

        // ── 自测配置 ──────────
        // active_grade 默认跟随普通 grade
        e.putInt("active_grade", policy.optInt("active_grade", policy.optInt("grade", 1)));
        // 自测题数：5-20，默认 10
        e.putInt("active_count", Math.max(5, Math.min(20, policy.optInt("active_count", 10))));
        e.putStringSet("active_subjects", jsonArrayToStringSet(policy.optJSONArray("active_subjects")));
        e.putStringSet("active_semesters", jsonArrayToStringSet(policy.optJSONArray("active_semesters")));
        e.putStringSet("active_chapters", jsonArrayToStringSet(policy.optJSONArray("active_chapters")));
        e.putStringSet("active_kps", jsonArrayToStringSet(policy.optJSONArray("active_kps")));
        e.putString("active_test_type", policy.optString("active_test_type", "unit"));
        e.apply();
    }

    public static void putDevice(Context ctx, JSONObject d) {
        // Only keys present in d are written, so a partial update leaves the other fields as they
        // were.
        if (d == null) return;
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (d.has("bound")) e.putBoolean("bound", d.optBoolean("bound"));
        if (d.has("locked")) e.putBoolean("locked", d.optBoolean("locked"));
        if (d.has("used_minutes")) e.putInt("used_minutes", d.optInt("used_minutes"));
        // Bonus and grant changes go through their own editors and are applied before this editor.
        // They therefore see the used_minutes and other values stored before this call.
        if (d.has("bonus_minutes")) applyBonusMinutes(ctx, d.optInt("bonus_minutes"));
        // 延长（加时/刷题兑换）按 grant_id 一次性确认，不重复计入
        if (d.has("grant_id") && !d.optString("grant_id", "").isEmpty()) {
            applyGrant(ctx, d.optString("grant_id"), d.optInt("grant_minutes", 0));
        }
        if (d.has("last_seen")) e.putLong("last_seen", d.optLong("last_seen"));
        e.apply();
    }

    /** 服务端是加时累计总量：有新授予则顺延，减少则清除当前加时。 */
    public static void applyBonusMinutes(Context ctx, int serverBonusMinutes) {
        // Treats the server total as new since the last policy, so any increase extends the bonus
        // deadline.
        applyBonusMinutes(ctx, serverBonusMinutes, true);
    }

    /** addedSinceLastPolicy=false 时不顺延加时截止，仅在已过期时清零。 */
    public static void applyBonusMinutes(Context ctx, int serverBonusMinutes, boolean addedSinceLastPolicy) {
        SharedPreferences sp = prefs(ctx);
        int oldMinutes = sp.getInt("bonus_minutes", 0);
        SharedPreferences.Editor e = sp.edit();
        // A lower server total ends the running bonus at once: old 30 and server 0 store 0 and set
        // the deadline to 0.
        if (serverBonusMinutes < oldMinutes) {
            e.putInt("bonus_minutes", serverBonusMinutes).putLong(BONUS_UNTIL, 0).apply();
            return;
        }
        // Only the increase over the last stored total adds time: old 10 and server 25 give delta
        // 15.
        int delta = serverBonusMinutes - oldMinutes;
        // 本地初始额度已耗尽时，把已超额的时间补进上限，再叠加新延长。
        if (delta > 0) {
            int quota = sp.getInt("quota", 60);
            int used = sp.getInt("used_minutes", 0);
            if (quota + serverBonusMinutes <= used) {
                // If the local quota is already overrun, the new time covers the overrun first.
                // Example: quota 60, used 80, old 0, server 10 gives 70 <= 80, so delta becomes
                // 20 + 10 = 30; the stored total stays the server's 10, so a resent 10 adds none.
                delta = used - quota + delta - oldMinutes;
            }
        }
        long now = System.currentTimeMillis();
        // Extra time stacks on an unexpired deadline and otherwise starts now: 5 minutes left plus
        // delta 15 ends 20 minutes from now.
        long start = Math.max(sp.getLong(BONUS_UNTIL, 0), now);
        // The server total is stored even when no time is added, so a resend of the same total
        // later gives delta 0.
        e.putInt("bonus_minutes", serverBonusMinutes);
        if (delta > 0 && addedSinceLastPolicy) {
            e.putLong(BONUS_UNTIL, start + delta * 60_000L);
        } else if (!addedSinceLastPolicy && sp.getLong(BONUS_UNTIL, 0) < now) {
            e.putLong(BONUS_UNTIL, 0);
        }
        e.apply();
    }

    /** 延长按 grant_id 只确认一次；重复下发同一 id 不重复加时。 */
    public static void applyGrant(Context ctx, String grantId, int minutes) {
        // A missing id or non-positive minutes are ignored.
        if (grantId == null || grantId.isEmpty() || minutes <= 0) return;
        SharedPreferences sp = prefs(ctx);
        // Only the most recent grant id is kept for this comparison.
        if (grantId.equals(sp.getString("grant_id", ""))) return;
        // The deadline becomes the later of now plus the grant and the current deadline; it is not
        // added on. With 5 minutes left, a 10-minute grant leaves 10 minutes, not 15.
        long untilMs = System.currentTimeMillis() + minutes * 60_000L;
        sp.edit()
              .putString("grant_id", grantId)
              .putLong(BONUS_UNTIL, Math.max(sp.getLong(BONUS_UNTIL, 0), untilMs))
              .apply();
    }

    public static long bonusRemainingMs(Context ctx) {
        // Clamped at 0 once the deadline has passed or when none is stored.
        return Math.max(0, ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .getLong(BONUS_UNTIL, 0) - System.currentTimeMillis());
    }

    public static void savePairCode(Context ctx, String code) {
        // Saves the code with its creation time, which pairCodeExpired and pairCodeRemainingMs
        // measure from.
        if (code == null || code.isEmpty()) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
              .putString("pair_code", code)
              .putLong("pair_code_at", System.currentTimeMillis())
              .apply();
    }

    /** 配对码是否已过期（或即将过期）。 */
    public static boolean pairCodeExpired(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // No stored code counts as not expired.
        if (sp.getString("pair_code", "").isEmpty()) return false;
        // Expiry is reached at 600,000 - 30,000 = 570,000 ms, 9.5 minutes after saving.
        long at = sp.getLong("pair_code_at", 0);
        // A code without a positive timestamp counts as expired.
        if (at <= 0) return true;
        // 提前 30s 视为过期
        return System.currentTimeMillis() - at >= (PAIR_CODE_TTL_MS - PAIR_CODE_REFRESH_LEAD_MS);
    }

    /** 距离配对码过期还剩多久（毫秒） */
    public static long pairCodeRemainingMs(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp.getString("pair_code", "").isEmpty()) return 0;
        long at = sp.getLong("pair_code_at", 0);
        if (at <= 0) return 0;
        // Counts down to the full 10-minute TTL without the 30 s lead, so about 30 s can still
        // show when pairCodeExpired already returns true.
        return Math.max(0, PAIR_CODE_TTL_MS - (System.currentTimeMillis() - at));
    }

    /**
     * 解绑后回到“等待配对”状态：清空绑定态与策略；
     * 有新配对码则保存，否则清除配对码与设备凭据。
     */
    public static void onUnbound(Context ctx, String code) {
        // All resets go into one editor, so the binding, policy and quiz flags change together.
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.putBoolean("bound", false);
        e.putBoolean("locked", false);
        e.putInt("used_minutes", 0);
        e.putInt("bonus_minutes", 0);
        e.putLong(BONUS_UNTIL, 0);
        e.remove(RAW_POLICY);
        e.remove("controlled_apps");
        // The quiz gate is removed and the pending flag cleared. Window usage and the quiz seconds
        // counter are left as they were.
        e.remove(QUIZ_GATE);
        e.putBoolean(QUIZ_PENDING, false);
        // 标记解绑待处理，进程重启后仍能恢复配对码界面
        e.putBoolean("unbind_pending", true);
        // With a new code the device credentials are kept; without one they are removed along with
        // the old code.
        if (code != null && !code.isEmpty()) {
            e.putString("pair_code", code);
            e.putLong("pair_code_at", System.currentTimeMillis());
        } else {
            e.remove("pair_code");
            e.remove("pair_code_at");
            e.remove("device_token");
            e.remove("device_id");
        }
        e.apply();
        // Called after the edits are queued with apply.
        LauncherHelper.setVisible(ctx, true);
    }

    // ── 答题闸门：每日累计屏幕时长，达到 trigger 分钟触发答题；答对清零，跨日清零 ──
    public static final String QUIZ_LAST_TRIGGER = "quiz_last_trigger";
    public static final String QUIZ_GATE = "quiz_next_gate";
    public static final String QUIZ_GATE_DATE = "quiz_gate_date";
    /**
     * Screen seconds counted today toward the trigger, capped at one day.
     */
    public static final String QUIZ_PLAY_SECONDS = "quiz_play_seconds";
    public static final String QUIZ_PLAY_DATE = "quiz_play_date";
    /**
     * Sticky flag: once set it stays until onQuizPassed, a date change seen by ensureQuizDay,
     * onUnbound or onTokenInvalid.
     */
    public static final String QUIZ_PENDING = "quiz_pending";

    /** 答题触发：已有待答题，或本日累计秒数 ≥ trigger 分钟（此时置待答题标记）。 */
    public static boolean quizDue(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // A pending quiz returns true before the day check runs.
        if (sp.getBoolean(QUIZ_PENDING, false)) return true;
        int triggerMin = sp.getInt("trigger", 30);
        // A trigger of 0 or less turns the gate off.
        if (triggerMin <= 0) return false;
        ensureQuizDay(sp);
        int playSec = sp.getInt(QUIZ_PLAY_SECONDS, 0);
        // A trigger of 30 needs 1800 s. Reaching it sets pending, so the quiz stays due even if
        // the counter later changes.
        if (playSec >= triggerMin * 60) {
            sp.edit().putBoolean(QUIZ_PENDING, true).apply();
            return true;
        }
        return false;
    }

    /** 累加本次屏幕使用秒数；跨日自动清零。 */
    public static void addQuizPlaySeconds(Context ctx, long seconds) {
        if (seconds <= 0) return;
        SharedPreferences sp = prefs(ctx);
        // The day check runs first so today's seconds never add onto yesterday's total.
        ensureQuizDay(sp);
        int sec = sp.getInt(QUIZ_PLAY_SECONDS, 0);
        sec += (int) seconds;
        // Capped at 86,400 s.
        if (sec > 24 * 3600) sec = 24 * 3600; // 单日上限保护
        sp.edit().putInt(QUIZ_PLAY_SECONDS, sec).apply();
    }

    private static void ensureQuizDay(SharedPreferences sp) {
        String today = today();
        String last = sp.getString(QUIZ_PLAY_DATE, "");
        // Any date change, including a first call with no stored date, zeroes the counter and
        // clears pending.
        if (!today.equals(last)) {
            sp.edit()
                .putString(QUIZ_PLAY_DATE, today)
                .putInt(QUIZ_PLAY_SECONDS, 0)
                .putBoolean(QUIZ_PENDING, false)
                .apply();
        }
    }

    /** 答对后：清除待答题标记并清零累计时长，从 0 重新计时。 */
    public static void onQuizPassed(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Also stamps today's date so the next ensureQuizDay call does not reset again.
        sp.edit()
            .putBoolean(QUIZ_PENDING, false)
            .putInt(QUIZ_PLAY_SECONDS, 0)
            .putString(QUIZ_PLAY_DATE, today())
            .apply();
    }

    /** 解绑待处理标记：用于重启后恢复到等待配对。 */
    public static boolean unbindPending(Context ctx) {
        // Set by onUnbound and cleared by clearUnbindPending or onTokenInvalid.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("unbind_pending", false);
    }

    public static void clearUnbindPending(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("unbind_pending", false).apply();
    }

    /** 令牌已失效：清掉绑定态与设备凭据，退回等待配对。 */
    public static void onTokenInvalid(Context ctx) {
        // Unlike onUnbound, this always removes the device credentials and pairing code and clears
        // unbind_pending.
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.putBoolean("bound", false);
        e.putBoolean("locked", false);
        e.putBoolean("unbind_pending", false);
        e.putInt("used_minutes", 0);
        e.putInt("bonus_minutes", 0);
        e.putLong(BONUS_UNTIL, 0);
        e.remove(RAW_POLICY);
        e.remove("controlled_apps");
        e.remove(QUIZ_GATE);
        e.putBoolean(QUIZ_PENDING, false);
        e.remove("device_id");
        e.remove("device_token");
        e.remove("pair_code");
        e.remove("pair_code_at");
        e.apply();
        LauncherHelper.setVisible(ctx, true);
    }
}
