/*
 * Sorts apps into four fixed categories: study, entertainment, social and other. categoryOf first
 * looks up the exact package name in a table filled once at class load, then falls back to keyword
 * matches on the lowercased label. group applies it to a JSON array of app records, such as the
 * one AppInventory.collect builds, to bucket them, and no state changes after the static block
 * runs.
 */
package com.garvalia.tempo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 应用分类：优先查表，其次按名称关键词兜底。 */
public final class AppCatalog {

    public static final String LEARN = "学习类";
    public static final String FUN = "娱乐类";
    public static final String SOCIAL = "社交类";
    public static final String OTHER = "其他";

    /**
     * Fixes the key order of the map that group returns; categoryOf only ever returns one of these
     * four values.
     */
    public static final String[] ORDER = {LEARN, FUN, SOCIAL, OTHER};

    /**
     * Maps an exact package name to its category; a name listed in more than one array keeps the
     * category of the last put, so the fill order of study, social, then entertainment matters.
     */
    private static final Map<String, String> PKG_MAP = new LinkedHashMap<>();

    static {
        // 学习工具
        String[] learn = {
                "com.baidu.homework", "com.fenbi.android.solar", "com.yuanfudao.android",
                "com.yuanfudao.koala", "com.xueersi.parentsmedia", "com.youdao.dict",
                "com.youdao.dictlite", "com.jiongji.andriod.card2020", "com.tencent.edu",
                "com.netease.edu.homework", "cn.kuwo.player.music.study",
                "com.sf.baixingwang", "com.english.lonely.grammarcheck"
        };
        for (String p : learn) {
            PKG_MAP.put(p, LEARN);
        }
        // 社交
        String[] social = {
                "com.tencent.mm", "com.tencent.mobileqq", "com.tencent.tim",
                "com.sina.weibo", "com.xingin.xhs", "com.immomo.momo", "com.qzone",
                "cn.soulapp.android", "com.p1.mobile.putong"
        };
        for (String p : social) {
            PKG_MAP.put(p, SOCIAL);
        }
        // 娱乐
        String[] fun = {
                "com.ss.android.ugc.aweme", "com.smile.gifmaker", "tv.danmaku.bili",
                "com.qiyi.video", "com.tencent.qqlive", "com.youku.phone",
                "com.mgtv.iphone.mobilephone", "com.netease.cloudmusic", "com.tencent.karaoke",
                "com.kugou.android", "cn.kuwo.player", "com.duowan.kiwi",
                "com.duowan.mobile", "com.tencent.tmgp.sgame", "com.tencent.tmgp.pubgmhd",
                "com.netease.dwrg", "com.miHoYo.Yuanshen", "com.miHoYo.bh3.mihuoyou",
                "com.minirolo.rasenshuriken", "com.leiting.machinarium",
        };
        for (String p : fun) {
            PKG_MAP.put(p, FUN);
        }
    }

    private AppCatalog() {
    }

    /**
     * Package matching is exact, so a package that merely starts with a listed name gets no
     * category from the table and falls through to the label. A null or unlisted package together
     * with an empty or null name gives OTHER.
     */
    public static String categoryOf(String pkg, String name) {
        if (pkg != null) {
            String hit = PKG_MAP.get(pkg);
            if (hit != null) {
                return hit;
            }
        }
        String n = (name == null ? "" : name).toLowerCase();
        if (n.isEmpty()) {
            return OTHER;
        }
        // Keyword groups are tried in the order study, social, entertainment, and the first hit
        // wins: a label containing both 英语 and 视频 is filed as study. ASCII keywords are lowercase
        // so they can match the lowercased name.
        if (containsAny(n, "作业", "课堂", "学堂", "学习", "课程", "辅导", "单词", "背词", "词典",
                "翻译", "题库", "刷题", "口算", "数学", "语文", "英语", "物理", "化学", "百科",
                "教育", "慕课", "网课", "精品课", "cad")) {
            return LEARN;
        }
        if (containsAny(n, "微信", "qq", "微博", "小红书", "聊天", "交友", "陌陌", "社区", "部落",
                "闲聊", "社交")) {
            return SOCIAL;
        }
        if (containsAny(n, "视频", "影视", "电影", "电视剧", "短视频", "抖音", "快手", "哔哩", "b站",
                "音乐", "听歌", "k歌", "直播", "游戏", "王者", "和平精英", "小说", "漫画", "动漫",
                "阅读", "听书", "娱乐", "开心消消")) {
            return FUN;
        }
        return OTHER;
    }

    private static boolean containsAny(String n, String... keys) {
        for (String k : keys) {
            if (n.contains(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把应用数组按分类分组。
     *
     * @param includeSystem 为 true 时包含系统应用。
     */
    public static Map<String, List<JSONObject>> group(JSONArray apps, boolean includeSystem) {
        // Every category gets a list up front, so the result always has all four keys in ORDER,
        // even for null input or when nothing matches.
        Map<String, List<JSONObject>> map = new LinkedHashMap<>();
        for (String c : ORDER) {
            map.put(c, new ArrayList<>());
        }
        if (apps == null) {
            return map;
        }
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            if (app == null) {
                continue;
            }
            // Entries flagged system are dropped unless includeSystem is set; a missing flag
            // counts as not system.
            if (app.optBoolean("system", false) && !includeSystem) {
                continue;
            }
            // A missing package yields an empty string rather than null, so the table lookup
            // misses and the label decides. map.get cannot return null here because every result
            // of categoryOf is a key.
            String c = categoryOf(app.optString("package"), app.optString("label", ""));
            map.get(c).add(app);
        }
        return map;
    }
}
