/*
 * Checks two pure lookup tables without an Android runtime. AppCatalog puts an app into a category
 * by its package first and its label second, and groups a JSON app list under a fixed key order.
 * Curriculum maps a quiz chapter to a semester for a grade and subject, and lists the units of a
 * semester. Each test calls the static methods directly on literal input and compares the result
 * with the class constants.
 */
package com.garvalia.tempo;

import static org.junit.Assert.assertEquals;

import com.garvalia.tempo.ui.Curriculum;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** AppCatalog and ui.Curriculum: plain tables, no Android needed. */
public class CatalogTest {

    @Test public void categoryComesFromTheTableThenTheName() {
        // A package found in the table decides the category even when the label matches nothing.
        assertEquals(AppCatalog.SOCIAL, AppCatalog.categoryOf("com.tencent.mm", "随便"));
        // An unknown package falls back to matching the label.
        assertEquals(AppCatalog.LEARN, AppCatalog.categoryOf("x.y", "小猿口算"));
        assertEquals(AppCatalog.FUN, AppCatalog.categoryOf("x.y", "王者荣耀"));
        assertEquals(AppCatalog.OTHER, AppCatalog.categoryOf("x.y", "计算器"));
        // A null package and null label land in OTHER instead of throwing.
        assertEquals(AppCatalog.OTHER, AppCatalog.categoryOf(null, null));
    }

    @Test public void groupLeavesSystemAppsOutUnlessAsked() throws Exception {
        JSONArray apps = new JSONArray()
                .put(new JSONObject().put("package", "tv.danmaku.bili").put("label", "哔哩哔哩"))
                .put(new JSONObject().put("package", "com.android.settings").put("label", "设置").put("system", true));
        Map<String, List<JSONObject>> groups = AppCatalog.group(apps, false);
        // The keys come out in exactly the ORDER sequence, and categories with no apps are still
        // present.
        assertEquals(List.of(AppCatalog.ORDER), List.copyOf(groups.keySet()));
        assertEquals(1, groups.get(AppCatalog.FUN).size());
        assertEquals(0, groups.get(AppCatalog.OTHER).size());
        // Passing true brings in the entry flagged as system, so OTHER goes from 0 to 1.
        assertEquals(1, AppCatalog.group(apps, true).get(AppCatalog.OTHER).size());
    }

    /**
     * Builds a minimal question object holding only the grade, subject and chapter that these
     * cases vary.
     */
    private static String semester(int grade, String subject, String chapter) throws Exception {
        return Curriculum.semesterOf(new JSONObject().put("grade", grade).put("subject", subject).put("chapter", chapter));
    }

    @Test public void semesterOfAChapter() throws Exception {
        assertEquals(Curriculum.UPPER, semester(3, "数学", "第一单元 时分秒"));
        assertEquals(Curriculum.LOWER, semester(3, "数学", "面积"));
        assertEquals(Curriculum.LOWER, semester(6, "数学", "圆柱与圆锥"));
        assertEquals(Curriculum.UPPER, semester(1, "数学", "认识图形"));
        // A chapter not known for the grade, an empty chapter and grade 0 all give ALL rather than
        // a guessed semester.
        assertEquals(Curriculum.ALL, semester(3, "数学", "微积分"));
        assertEquals(Curriculum.ALL, semester(3, "数学", ""));
        assertEquals(Curriculum.ALL, semester(0, "数学", "面积"));
    }

    @Test public void unitsOfASemester() {
        assertEquals("时分秒", Curriculum.units(3, "数学", Curriculum.UPPER).get(0));
        assertEquals(8, Curriculum.units(3, "数学", Curriculum.LOWER).size());
        assertEquals(16, Curriculum.units(3, "数学", Curriculum.ALL).size());
        // An unknown subject gives an empty list, not null, since size() is called on it.
        assertEquals(0, Curriculum.units(3, "美术", Curriculum.ALL).size());
    }
}
