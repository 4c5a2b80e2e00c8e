/*
 * Drives QuizActivity through whole rounds by clicking the choices on screen. The intent's extra
 * picks the round: none for the gate round, origin=active for a points round, or kp for a single
 * knowledge point. Prefs filter the question bank by grade, subject and semester. answerRight
 * reads the private questions and index fields to answer each question the way the bank marks it
 * right. Results are read from the title line, the points pref, PolicyStore's quiz gate and, on a
 * registered device, the server record.
 */
package com.garvalia.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.garvalia.tempo.ui.Curriculum;

import java.time.Duration;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest extends AppTest {

    private static QuizActivity open(String extra, String value) {
        Intent i = new Intent(ctx(), QuizActivity.class);
        // A null extra opens the plain gate round.
        if (extra != null) i.putExtra(extra, value);
        return Robolectric.buildActivity(QuizActivity.class, i).setup().get();
    }

    private static String title(Activity a) {
        // The first text line on screen serves as the title.
        return texts(screen(a)).split("\n")[0];
    }

    private static JSONArray questions(QuizActivity a) {
        return ReflectionHelpers.getField(a, "questions");
    }

    /** Answers the question on screen as the bank says is right. */
    private static void answerRight(QuizActivity a) {
        // index points at the question now on screen.
        JSONObject q = questions(a).optJSONObject(ReflectionHelpers.<Integer>getField(a, "index"));
        JSONArray answers = q.optJSONArray("answers");
        // An answers array means several ticks and then a submit; options alone mean a single
        // click; anything else is typed into the field.
        if (answers != null) {
            for (int i = 0; i < answers.length(); i++) click(screen(a), answers.optString(i));
            click(screen(a), "提交答案");
        } else if (q.has("options")) {
            click(screen(a), q.optString("answer"));
        } else {
            field(screen(a)).setText(q.optString("answer"));
            click(screen(a), "提交答案");
        }
    }

    @Test public void plainRoundPassesClearsTheGateAndIsReported() {
        String id = register();
        prefs().edit().putInt("grade", 3).putInt("trigger", 1).apply();
        // 60 seconds against a 1-minute trigger makes the quiz due before the round opens.
        PolicyStore.addQuizPlaySeconds(ctx(), 60);
        assertTrue(PolicyStore.quizDue(ctx()));
        QuizActivity a = open(null, null);
        assertEquals(5, questions(a).length());
        for (int i = 0; i < 5; i++) answerRight(a);
        assertEquals("闯关通过", title(a));
        assertFalse(PolicyStore.quizDue(ctx()));
        // The report is sent in the background, so the test waits until the server record holds
        // it.
        await(() -> record(id).optJSONArray("quiz").length() == 1);
        JSONObject report = record(id).optJSONArray("quiz").optJSONObject(0);
        assertEquals(5, report.optInt("total"));
        assertEquals(5, report.optInt("correct"));
    }

    @Test public void pointsRoundAddsFivePerAnswerAndFifteenOnAPass() {
        prefs().edit().putInt("grade", 3).apply();
        QuizActivity a = open("origin", "active");
        assertEquals(10, questions(a).length());
        for (int i = 0; i < 10; i++) answerRight(a);
        // 10 answers × 5 points = 50, plus 15 for the pass = 65.
        assertEquals(65, prefs().getInt("points", 0));
        assertTrue(texts(screen(a)).contains("积分 65"));
        // Another round draws a new set of ten questions.
        click(screen(a), "再答一轮");
        assertEquals(10, questions(a).length());
    }

    @Test public void wrongAnswerShowsTheAnalysisAndWaitsTwentySeconds() {
        QuizActivity a = open("kp", "认识秒");
        // Picks an option that is wrong for this point, which brings up the analysis.
        click(screen(a), "1秒");
        assertEquals("题目解析", title(a));
        assertTrue(texts(screen(a)).contains("秒针走一圈是60秒"));
        View next = find(screen(a), "下一题");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        // At 19 seconds the next button is still disabled.
        assertFalse(next.isEnabled());
        // Robolectric's frames add a few milliseconds to each tick of the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(next.isEnabled());
        click(screen(a), "下一题");
        // The wrong answer means the round ends without a pass.
        assertEquals("还差一点", title(a));
    }

    @Test public void multipleChoiceIsRightOnlyWithExactlyItsAnswers() {
        // Only the exact pair passes: one tick missing or one tick too many is judged wrong.
        String[][] ticks = {{"千米"}, {"千米", "毫米", "吨"}, {"千米", "毫米"}};
        String[] titles = {"题目解析", "题目解析", "闯关通过"};
        for (int t = 0; t < ticks.length; t++) {
            QuizActivity a = open("kp", "长度单位");
            for (String tick : ticks[t]) click(screen(a), tick);
            click(screen(a), "提交答案");
            assertEquals(titles[t], title(a));
        }
    }

    @Test public void typedAnswerIsTrimmed() {
        QuizActivity a = open("kp", "时间单位换算");
        // Spaces around a typed answer are trimmed before it is compared.
        field(screen(a)).setText(" 60 ");
        click(screen(a), "提交答案");
        assertEquals("闯关通过", title(a));
    }

    @Test public void gradeSubjectAndSemesterFilters() {
        // Grade 3, math, lower semester only.
        prefs().edit().putInt("grade", 3).putStringSet("quiz_subjects", Set.of("数学"))
                .putStringSet("quiz_semesters", Set.of("下册")).apply();
        JSONArray qs = questions(open(null, null));
        assertEquals(5, qs.length());
        for (int i = 0; i < qs.length(); i++) {
            assertEquals(3, qs.optJSONObject(i).optInt("grade"));
            assertEquals("下册", Curriculum.semesterOf(qs.optJSONObject(i)));
        }
        // Switches the subject and drops the semester filter; every question drawn must then carry
        // the new subject.
        prefs().edit().putStringSet("quiz_subjects", Set.of("英语")).remove("quiz_semesters").apply();
        qs = questions(open(null, null));
        for (int i = 0; i < qs.length(); i++) assertEquals("英语", qs.optJSONObject(i).optString("subject"));
    }
}
