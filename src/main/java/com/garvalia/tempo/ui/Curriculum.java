/*
 * Holds a fixed table of textbook units per grade and subject, split into first and second
 * semester, and classifies recognized chapter text into one of those semesters. The static block
 * fills MAP through put once, at class load; hasMap, semesterOf and units then only read it. Each
 * of them rebuilds the same "grade|subject" key, so the subject text must match the table exactly.
 * semesterOf hands the text matching to match and falls back to ALL when the key is missing or
 * nothing matches.
 */
package com.garvalia.tempo.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 课本单元图谱：记录各年级各科上册、下册的单元，
 * 用识别出的"章节"文字自动判定上册/下册。
 */
public final class Curriculum {

    /**
     * These are the values semesterOf returns, and units compares its semester argument against
     * UPPER and LOWER with equals.
     */
    public static final String UPPER = "上册";
    public static final String LOWER = "下册";
    public static final String ALL = "全册";

    /** 键为"年级|科目"，值为单元表：[0]上册 [1]下册。 */
    private static final Map<String, String[][]> MAP = new LinkedHashMap<>();
    static {
        // Each put call adds one key; a repeated grade and subject would replace the earlier
        // entry, because Map.put overwrites.
        put(1, "数学", new String[]{"准备课", "位置", "1-5的认识", "认识图形", "6-10的认识",
                        "11-20各数", "认识钟表", "20以内的进位加法"},
                new String[]{"认识图形", "20以内的退位减法", "分类与整理", "100以内数的认识",
                        "认识人民币", "100以内的加法和减法", "找规律"});
        put(2, "数学", new String[]{"长度单位", "100以内的加法和减法", "角的初步认识", "表内乘法",
                        "观察物体", "认识时间", "搭配"},
                new String[]{"数据收集整理", "表内除法", "图形的运动", "混合运算", "有余数的除法",
                        "万以内数的认识", "克和千克", "推理"});
        put(3, "数学", new String[]{"时分秒", "万以内的加法和减法", "测量", "倍的认识", "多位数乘一位数",
                        "长方形和正方形", "分数的初步认识", "集合"},
                new String[]{"位置与方向", "除数是一位数的除法", "复式统计表", "两位数乘两位数", "面积",
                        "年月日", "小数的初步认识", "搭配"});
        put(4, "数学", new String[]{"大数的认识", "公顷和平方千米", "角的度量", "三位数乘两位数",
                        "平行四边形和梯形", "除数是两位数的除法", "条形统计图", "优化"},
                new String[]{"四则运算", "观察物体", "运算定律", "小数的意义和性质", "三角形",
                        "小数的加法和减法", "图形的运动", "平均数", "鸡兔同笼"});
        put(5, "数学", new String[]{"小数乘法", "位置", "小数除法", "可能性", "简易方程",
                        "多边形的面积", "植树问题"},
                new String[]{"观察物体", "因数与倍数", "长方体和正方体", "分数的意义和性质",
                        "图形的运动", "分数的加法和减法", "折线统计图", "找次品"});
        put(6, "数学", new String[]{"分数乘法", "位置与方向", "分数除法", "比", "圆", "百分数",
                        "扇形统计图", "数与形"},
                new String[]{"负数", "圆柱与圆锥", "比例", "整理和复习", "统计与概率"});
        put(7, "数学", new String[]{"有理数", "整式的加减", "一元一次方程", "几何图形初步"},
                new String[]{"相交线与平行线", "实数", "平面直角坐标系", "二元一次方程组",
                        "不等式", "数据的收集"});
        put(8, "数学", new String[]{"三角形", "全等三角形", "轴对称", "整式的乘法", "因式分解", "分式"},
                new String[]{"二次根式", "勾股定理", "平行四边形", "一次函数", "数据的分析"});
        put(9, "数学", new String[]{"一元二次方程", "二次函数", "旋转", "圆", "概率"},
                new String[]{"反比例函数", "相似", "锐角三角函数", "投影与视图"});

        // —— 小学英语（按 Unit 主题映射）——
        put(3, "英语", new String[]{"Hello", "Colours", "Look at me", "We love animals",
                        "Let's eat", "Happy birthday", "字母", "词汇"},
                new String[]{"Welcome back", "My family", "At the zoo", "Where is my car",
                        "Do you like pears", "How many"});
        put(4, "英语", new String[]{"My classroom", "My schoolbag", "My friends", "My home",
                        "Dinner", "Happy birthday"},
                new String[]{"My school", "What time", "Weather", "At the farm",
                        "My clothes", "Shopping"});
        put(5, "英语", new String[]{"What's he like", "My week", "What would you like",
                        "What can you do", "There is a big bed", "In a nature park"},
                new String[]{"My day", "My favourite season", "My school calendar",
                        "When is Easter", "Whose dog is it", "Work quietly"});
        put(6, "英语", new String[]{"How can I get there", "Ways to go to school",
                        "My weekend plan", "I have a pen pal", "What does he do", "How do you feel"},
                new String[]{"How tall are you", "Last weekend", "Where did you go",
                        "Then and now", "What did he do", "My favourite festival"});
    }

    private static void put(int grade, String subject, String[] a, String[] b) {
        // Slot 0 holds the first-semester array and slot 1 the second, and both semesterOf and
        // units rely on that order.
        MAP.put(grade + "|" + subject, new String[][]{a, b});
    }

    private Curriculum() {}

    public static boolean hasMap(int grade, String subject) {
        return MAP.containsKey(grade + "|" + subject);
    }

    /** 用"章节"识别文字判定上册/下册；两边都命中时取命中单元更长的一边，都不中 → 全册。 */
    public static String semesterOf(JSONObject p) {
        // Missing fields fall back to grade 0 and empty strings; no key uses grade 0, so such
        // input ends at ALL.
        int grade = p.optInt("grade", 0);
        String sub = p.optString("subject", "");
        String unit = p.optString("chapter", "");
        String[][] map = MAP.get(grade + "|" + sub);
        if (map == null) return ALL;
        // Both halves are searched even after a hit, because some units appear in both; grade 1
        // math lists 认识图形 in each.
        String hitA = match(map[0], unit);
        String hitB = match(map[1], unit);
        if (hitA != null && hitB == null) return UPPER;
        if (hitB != null && hitA == null) return LOWER;
        // When both sides hit, the longer matched unit wins and a tie goes to UPPER, so chapter
        // 认识图形 in grade 1 math, four characters on each side, yields UPPER.
        if (hitA != null) return hitA.length() >= hitB.length() ? UPPER : LOWER;
        return ALL;
    }

    /**
     * Returns the longest unit that either occurs inside the chapter text or contains it, or null
     * if there is none. For grade 2 math, chapter 表内乘法（一） contains 表内乘法, so that unit is returned;
     * chapter 位置 in grade 3 math is found inside 位置与方向. An empty chapter matches nothing, since
     * the reverse test is skipped and no unit is empty.
     */
    private static String match(String[] units, String unit) {
        String best = null;
        for (String u : units) {
            // Only a strictly longer unit replaces best, so among equal-length hits the first in
            // array order is kept.
            if ((unit.contains(u) || (u.contains(unit) && !unit.isEmpty()))
                    && (best == null || u.length() > best.length())) best = u;
        }
        return best;
    }

    /** 该年级该科该学期录了哪些单元；非上册/下册时返回全册。 */
    public static List<String> units(int grade, String subject, String semester) {
        // A new list is built on each call, so callers can change it without touching the table;
        // an unknown key gives an empty list.
        List<String> out = new ArrayList<>();
        String[][] map = MAP.get(grade + "|" + subject);
        if (map == null) return out;
        if (UPPER.equals(semester)) {
            for (String s : map[0]) out.add(s);
        } else if (LOWER.equals(semester)) {
            for (String s : map[1]) out.add(s);
        } else {
            // Any other semester, including ALL or null, lists the first-semester units followed
            // by the second-semester ones.
            for (String s : map[0]) out.add(s);
            for (String s : map[1]) out.add(s);
        }
        return out;
    }
}
