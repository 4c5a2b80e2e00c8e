/*
 * Runs a quiz inside one Android activity whose views are all built in code. startQuiz resets the
 * round counters, then loadQuestions builds a shuffled set of questions and showQuestion renders
 * them one at a time. A correct answer moves straight on, while a wrong one opens showAnalysis,
 * which holds the next button behind a 20-second countdown. When the last question is done,
 * showResult scores the round, may post it to the server, and awards points in active mode. Round
 * state (questions, index, correct, wrongPoints, dwell, paused) is shared through fields, and
 * every screen change rebuilds the content container from scratch.
 */
package com.garvalia.tempo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalia.tempo.ui.Curriculum;
import com.garvalia.tempo.ui.Design;
import com.garvalia.tempo.ui.IconView;
import com.garvalia.tempo.ui.Theme;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity serves both the active-mode chooser screens and the quiz itself; header views are
 * created once in onCreate, and only content is cleared and refilled.
 */
public class QuizActivity extends Activity {
  /**
   * Chinese numerals for grades 1–9, read by gradeCn at index grade minus one.
   */
  private static final String[] CN_NUM = new String[]{"一","二","三","四","五","六","七","八","九"};
  private ApiClient api;
  private Design ui;
  private static final int MAX_QUESTIONS_PER_ROUND = 20;
  /**
   * The value 5 is only a starting point: startQuiz recomputes it from the quiz_count preference,
   * and loadQuestions raises it to at least 10 in active mode.
   */
  private int perRound = 5;
  private LinearLayout content;
  private TextView titleView, subView, pointsView, countdownView;
  /**
   * Set when the launch intent's origin extra is "active"; it turns on point rewards and the
   * replay and finish buttons on the result screen.
   */
  private boolean activeMode;
  private Handler handler = new Handler();
  private JSONArray questions = new JSONArray();
  /**
   * An empty scope string means no narrowing; loadQuestions checks scopeChapter first, then
   * scopeKp, then testType.
   */
  private String testType = "", scopeChapter = "", scopeKp = "";
  /**
   * index is the position in questions, round counts startQuiz calls and is shown in the subtitle,
   * and earnedThisRound totals the points granted since the round began.
   */
  private int index = 0, correct = 0, round = 0, earnedThisRound = 0;
  /**
   * Holds one record per wrong answer; showResult sends the list and startQuiz clears it.
   */
  private final List<JSONObject> wrongPoints = new ArrayList<>();
  /**
   * Seconds left on the analysis countdown; dwell is the pending tick, removed before any other
   * screen replaces the analysis, and paused freezes the ticks while the activity is in the
   * background.
   */
  private int dwellLeft = 20;
  private Runnable dwell;
  private boolean paused;
  // true while THIS activity is on screen — the floating ball stays hidden
  // so it never overlays the quiz/analysis.
  public static volatile boolean VISIBLE = false;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    api = new ApiClient(this);
    ui = new Design(this);
    activeMode = "active".equals(getIntent().getStringExtra("origin"));
    // Each extra is read twice so that a null becomes an empty string, which lets later equals and
    // isEmpty checks run without null tests.
    testType = getIntent().getStringExtra("test_type") == null ? "" : getIntent().getStringExtra("test_type");
    scopeChapter = getIntent().getStringExtra("chapter") == null ? "" : getIntent().getStringExtra("chapter");
    scopeKp = getIntent().getStringExtra("kp") == null ? "" : getIntent().getStringExtra("kp");
    getWindow().setStatusBarColor(0xFFF3F4F9);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(ui.background());
    // Header: title + points + close — exit is available on any screen.
    LinearLayout h = new LinearLayout(this);
    h.setOrientation(LinearLayout.HORIZONTAL);
    h.setGravity(Gravity.CENTER_VERTICAL);
    h.setPadding(dp(16), dp(36), dp(14), dp(8));
    LinearLayout tx = new LinearLayout(this);
    tx.setOrientation(LinearLayout.VERTICAL);
    titleView = text("答题闯关", 20, 0xFF0B0F1C, true);
    subView = text("", 13, 0x8F0B0F1C, false);
    subView.setPadding(0, dp(4), 0, 0);
    tx.addView(titleView); tx.addView(subView);
    h.addView(tx, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    pointsView = text("", 11, 0xFF96600A, true);
    pointsView.setPadding(dp(11), dp(6), dp(11), dp(6));
    pointsView.setBackground(ui.round(0x1C96600A, 999));
    h.addView(pointsView);
    TextView exit = text("✕", 15, 0x8F0B0F1C, false);
    exit.setGravity(Gravity.CENTER);
    exit.setBackground(ui.round(0xFFE8EBF3, 999));
    LinearLayout.LayoutParams exitLp = new LinearLayout.LayoutParams(dp(32), dp(32));
    exitLp.setMargins(dp(10), 0, 0, 0);
    exit.setLayoutParams(exitLp);
    exit.setOnClickListener(v -> finish());
    h.addView(exit);
    root.addView(h, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    countdownView = text("", 11, 0xFF96600A, true);
    countdownView.setVisibility(View.GONE);
    LinearLayout.LayoutParams cdLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cdLp.setMargins(dp(20), 0, 0, 0);
    root.addView(countdownView, cdLp);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), dp(10), dp(16), dp(32));
    scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    // In active mode with no test type passed in, the last stored type is reused, and an empty or
    // "kp" value becomes "unit". Both branches go straight to startQuiz, so the chooser screens
    // are not shown at launch.
    if (activeMode && testType.isEmpty()) {
      testType = prefs().getString("active_test_type", "unit");
      if (testType.isEmpty() || "kp".equals(testType)) testType = "unit";
      startQuiz();
    } else { startQuiz(); }
  }

  // 阿拉伯年级 → 中文年级标签，超出 1–9 显示不限年级
  private String gradeCn(int g) {
    // Example: g = 3 gives CN_NUM[2] followed by the grade suffix; 0 or 10 gives the unrestricted
    // label.
    return g >= 1 && g <= 9 ? CN_NUM[g - 1] + "年级" : "不限年级";
  }

  private void refreshPointsChip() {
    // Reads the same "points" key that answer and showResult add to, so the chip shows the stored
    // total.
    pointsView.setText("积分 " + prefs().getInt("points", 0));
  }

  private void showActiveChooser() {
    titleView.setText("答题赢积分");
    subView.setText("选一种测试方式");
    content.removeAllViews();
    // Unit and knowledge-point tests go to a chip list first; midterm and final start at once
    // because they have no scope to pick.
    addChoice("单元测试", "按所选单元出题", this::showUnitChooser);
    addChoice("知识点测试", "按知识点出题", this::showKpChooser);
    addChoice("期中测试", "前半册范围 · 题量更多", () -> beginActive("mid"));
    addChoice("期末测试", "整册范围 · 题量更多", () -> beginActive("final"));
  }

  private void addChoice(String title, String desc, Runnable r) {
    LinearLayout c = card();
    c.addView(text(title, 16, 0xFF0B0F1C, true));
    TextView d = text(desc, 12, 0x8F0B0F1C, false);
    d.setPadding(0, dp(4), 0, 0); c.addView(d);
    // The whole card is the click target, and Design.press is applied to it.
    c.setOnClickListener(v -> r.run());
    Design.press(c);
    content.addView(c);
  }

  private void showUnitChooser() {
    titleView.setText("单元测试"); subView.setText("选择单元"); content.removeAllViews();
    // Grade and subjects prefer the active_* keys and fall back to the general quiz keys.
    int g = prefs().getInt("active_grade", prefs().getInt("grade", 1));
    Set<String> subs = prefs().getStringSet("active_subjects", prefs().getStringSet("quiz_subjects", new HashSet<String>()));
    // With no saved subjects this picks 数学, or 语文 when the curriculum has no upper-semester math
    // units for the grade; otherwise it takes whichever subject the set yields first.
    String sub = subs.isEmpty() ? (g >= 1 && Curriculum.units(g, "数学", Curriculum.UPPER).isEmpty() ? "语文" : "数学") : subs.iterator().next();
    // A LinkedHashSet keeps upper-semester units ahead of lower ones and lists a unit name found
    // in both only once.
    java.util.LinkedHashSet<String> units = new java.util.LinkedHashSet<>();
    units.addAll(Curriculum.units(g, sub, Curriculum.UPPER));
    units.addAll(Curriculum.units(g, sub, Curriculum.LOWER));
    showChipList(new ArrayList<>(units), chapter -> {
      scopeChapter = chapter;
      beginActive("unit");
    });
  }

  private void showKpChooser() {
    titleView.setText("知识点测试"); subView.setText("选择知识点"); content.removeAllViews();
    // Knowledge points are gathered from the asset bank for the stored grade and quiz_subjects,
    // not from the active_* settings.
    showChipList(scopeValues("knowledge_point"), kp -> {
      scopeKp = kp;
      beginActive("kp");
    });
  }

  private void showChipList(List<String> items, java.util.function.Consumer<String> choose) {
    // With nothing to list, only the notice is added; the back link is added only when chips
    // exist.
    if (items.isEmpty()) {
      content.addView(text("题库里还没有该范围的数据", 13, 0x8F0B0F1C, false));
      return;
    }
    com.garvalia.tempo.ui.FlowLayout box = new com.garvalia.tempo.ui.FlowLayout(this);
    for (String item : items) {
      // Labels longer than 14 characters are cut to 13 plus an ellipsis, so a 15-character name
      // shows as 14 characters.
      TextView chip = text(item.length() > 14 ? item.substring(0, 13) + "…" : item, 13, 0x8F0B0F1C, false);
      chip.setPadding(dp(12), dp(8), dp(12), dp(8));
      chip.setBackground(ui.bordered(0xFFFFFFFF, 10, 0x210B0F1C));
      // The callback gets the full item, not the shortened label, so scope filtering matches the
      // real value.
      chip.setOnClickListener(v -> choose.accept(item));
      Design.press(chip);
      box.addView(chip);
    }
    LinearLayout card = card();
    card.addView(box);
    content.addView(card);
    TextView back = text("‹ 返回", 13, 0x8F0B0F1C, false);
    back.setPadding(dp(4), dp(14), dp(4), dp(4));
    back.setOnClickListener(v -> showActiveChooser());
    content.addView(back);
  }

  /**
   * Returns the distinct non-blank values of one field, in first-seen order, taken only from the
   * bundled bank filtered by grade and subject.
   */
  private List<String> scopeValues(String key) {
    java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
    java.util.ArrayList<JSONObject> pool = new java.util.ArrayList<>();
    int g = prefs().getInt("grade", 0);
    collect(pool, readAsset(g));
    for (JSONObject q : filter(pool, g, prefs().getStringSet("quiz_subjects", new HashSet<String>()))) {
      String v = q.optString(key, "").trim();
      if (!v.isEmpty()) out.add(v);
    }
    return new ArrayList<>(out);
  }

  private void beginActive(String type) {
    testType = type;
    // Midterm and final clear both scopes so that loadQuestions reaches its testType branch
    // instead of an earlier chapter or knowledge-point filter.
    if ("mid".equals(type) || "final".equals(type)) {
      scopeChapter = "";
      scopeKp = "";
    }
    showActiveChooserReset();
    startQuiz();
  }

  private void showActiveChooserReset() {
    titleView.setText("答题闯关");
    subView.setText("主动答题");
    content.removeAllViews();
  }

  private void startQuiz() {
    // A countdown left over from an analysis screen must not fire into the new round.
    handler.removeCallbacks(dwell);
    dwell = null;
    countdownView.setVisibility(View.GONE);
    index = 0;
    correct = 0;
    earnedThisRound = 0;
    wrongPoints.clear();
    round++;
    // The setting is clamped to 3..20: quiz_count 1 gives 3, and 50 gives 20.
    perRound = Math.max(3, Math.min(MAX_QUESTIONS_PER_ROUND, prefs().getInt("quiz_count", 5)));
    questions = loadQuestions();
    refreshPointsChip();
    // An empty set means loading found nothing; the round stops on a notice without showing a
    // result.
    if (questions.length() == 0) {
      content.removeAllViews();
      content.addView(note("题库加载失败，请稍后重试。"));
      return;
    }
    showQuestion();
  }

  private void showQuestion() {
    handler.removeCallbacks(dwell);
    dwell = null;
    countdownView.setVisibility(View.GONE);
    content.removeAllViews();
    titleView.setText("答题闯关");
    subView.setText("第 " + round + " 轮");
    // Once index passes the last question, the result screen replaces the question.
    if (index >= questions.length()) { showResult(); return; }
    JSONObject q = questions.optJSONObject(index);
    // Non-object entries are skipped by advancing and re-rendering, so they count neither right
    // nor wrong.
    if (q == null) { index++; showQuestion(); return; }
    LinearLayout progress = new LinearLayout(this); progress.setOrientation(LinearLayout.HORIZONTAL);
    // Positions before index are filled, so the dots show how many questions have been passed so
    // far.
    for (int i = 0; i < questions.length(); i++) {
      View dot = new View(this); dot.setBackground(ui.round(i < index ? Theme.primary(true) : 0xFFE8EBF3, 999));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(5), 1); lp.setMargins(i == 0 ? 0 : dp(4), 0, 0, dp(16)); progress.addView(dot, lp);
    }
    content.addView(progress);
    LinearLayout card = card();
    String t = q.optString("type", "单选");
    TextView meta = text(gradeCn(q.optInt("grade", 0)) + " · " + q.optString("subject") + ("多选".equals(t) ? " · 多选" : ""), 11, Theme.primary(true), true);
    meta.setLetterSpacing(0.02f);
    card.addView(meta);
    TextView stem = text(q.optString("stem"), 18, 0xFF0B0F1C, true); stem.setPadding(0, dp(14), 0, 0); stem.setLineSpacing(dp(6), 1); card.addView(stem);
    // Prefers the "knowledge" field and falls back to "knowledge_point".
    String kp = q.optString("knowledge", q.optString("knowledge_point", ""));
    if (!kp.isEmpty()) { TextView k = text("知识点 · " + kp, 11, 0x610B0F1C, false); k.setPadding(0, dp(10), 0, 0); card.addView(k); }
    content.addView(card, cardParams());
    String answer = q.optString("answer");
    JSONArray opts = q.optJSONArray("options");
    // A question without options takes typed input; it counts as right only when the trimmed text
    // equals the answer exactly, letter case included.
    if (opts == null || opts.length() == 0) {
      EditText ed = new EditText(this); ed.setHint("输入答案"); ed.setTextSize(15); ed.setTextColor(0xFF0B0F1C); ed.setHintTextColor(0x610B0F1C); ed.setBackground(ui.round(0xFFF2F4F9, 14)); ed.setPadding(dp(16), dp(16), dp(16), dp(16)); content.addView(ed, cardParams());
      content.addView(filledButton("提交答案", () -> answer(ed.getText().toString().trim().equals(answer), q, ed.getText().toString().trim())), cardParams());
      return;
    }
    // 多选题：可多选，需全部命中且不多选才算对
    if (q.optJSONArray("answers") != null && q.optJSONArray("answers").length() > 1) {
      showMultiChoice(q, opts);
      return;
    }
    // Single choice is correct when the option text equals the answer string; the letters A, B, C
    // follow option order and are display-only.
    for (int i = 0; i < opts.length(); i++) {
      String o = opts.optString(i);
      String letter = String.valueOf((char)('A' + i));
      LinearLayout row = optionRow(o, letter, false, () -> answer(o.equals(answer), q, o));
      content.addView(row, cardParams());
    }
  }

  private void showMultiChoice(JSONObject q, JSONArray opts) {
    JSONArray answers = q.optJSONArray("answers");
    // Per-option toggle state, shared by each row's listener and the submit handler.
    boolean[] sel = new boolean[opts.length()];
    for (int i = 0; i < opts.length(); i++) {
      String letter = String.valueOf((char)('A' + i));
      // The one-element array lets the lambda reach the row that the same optionRow call returns.
      LinearLayout[] rowHolder = new LinearLayout[1];
      final int idx = i;
      // setOnClickListener below replaces this listener, so a tap toggles the row once.
      rowHolder[0] = optionRow(opts.optString(i), letter, false, () -> {
        sel[idx] = !sel[idx];
        rowHolder[0].setBackground(sel[idx] ? ui.tintCard() : ui.surfaceCard());
        TextView badge = (TextView) rowHolder[0].getChildAt(0);
        badge.setTextColor(sel[idx] ? 0xFFFFFFFF : Theme.primary(true));
        badge.setBackground(sel[idx] ? ui.round(Theme.primary(true), 999) : ui.round(Theme.primarySoft(true), 999));
      });
      // override click to toggle
      rowHolder[0].setOnClickListener(v -> {
        sel[idx] = !sel[idx];
        rowHolder[0].setBackground(sel[idx] ? ui.tintCard() : ui.surfaceCard());
        TextView badge = (TextView) rowHolder[0].getChildAt(0);
        badge.setTextColor(sel[idx] ? 0xFFFFFFFF : Theme.primary(true));
        badge.setBackground(sel[idx] ? ui.round(Theme.primary(true), 999) : ui.round(Theme.primarySoft(true), 999));
      });
      content.addView(rowHolder[0], cardParams());
    }
    // Correct only if every selected option is among the answers and the selection count equals
    // the answer count. Example: answers are A and C; picking A alone leaves ok true but 1 ≠ 2, so
    // it is wrong. The recorded choice is letters joined by 、, such as A、C.
    content.addView(filledButton("提交答案", () -> {
      boolean ok = true;
      int selected = 0;
      for (int i = 0; i < sel.length; i++) {
        if (sel[i]) { selected++; if (!contains(answers, opts.optString(i))) ok = false; }
      }
      // With nothing selected, only a toast is shown and no answer is recorded.
      if (selected == 0) { toast("请至少选择一项"); return; }
      StringBuilder chosen = new StringBuilder();
      for (int i = 0; i < sel.length; i++) { if (sel[i]) { if (chosen.length() > 0) chosen.append("、"); chosen.append((char)('A' + i)); } }
      answer(ok && selected == answers.length(), q, chosen.toString());
    }), cardParams());
  }

  /**
   * Matches by option text, not by letter.
   */
  private boolean contains(JSONArray arr, String value) {
    for (int i = 0; i < arr.length(); i++) if (value.equals(arr.optString(i))) return true;
    return false;
  }

  /**
   * A right answer adds to correct, and in active mode stores 5 more points, then moves on. A
   * wrong answer is recorded and sends the user to the analysis, where the next button advances
   * the index.
   */
  private void answer(boolean isCorrect, JSONObject q, String chosen) {
    if (!isCorrect) recordWrong(q, chosen);
    if (isCorrect) { correct++; if (activeMode) { earnedThisRound += 5; prefs().edit().putInt("points", prefs().getInt("points", 0) + 5).apply(); refreshPointsChip(); } index++; showQuestion(); } else showAnalysis(q);
  }

  /**
   * Takes a snapshot of the question and the chosen answer for the server report. The id falls
   * back from question_id to id, and "at" is in Unix seconds.
   */
  private void recordWrong(JSONObject q, String chosen) {
    try {
      JSONObject wp = new JSONObject();
      wp.put("question_id", q.optString("question_id", q.optString("id", "")));
      wp.put("grade", q.optInt("grade", 0)); wp.put("subject", q.optString("subject", ""));
      wp.put("chapter", q.optString("chapter", "")); wp.put("knowledge_point", q.optString("knowledge_point", ""));
      wp.put("stem", q.optString("stem", ""));
      wp.put("options", q.optJSONArray("options") == null ? new JSONArray() : q.optJSONArray("options"));
      wp.put("answer", q.optString("answer", ""));
      wp.put("chosen", chosen == null ? "" : chosen);
      wp.put("at", System.currentTimeMillis() / 1000L);
      wrongPoints.add(wp);
    } catch (Exception ignored) {}
  }

  private void showAnalysis(JSONObject q) {
    content.removeAllViews(); titleView.setText("题目解析"); subView.setText("读完解析 20 秒后可继续"); countdownView.setVisibility(View.VISIBLE);
    LinearLayout card = card(); LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(text("正确答案", 11, 0x610B0F1C, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView ans = text(q.optString("answer"), 15, 0xFF11795A, true); ans.setGravity(Gravity.END); row.addView(ans); row.setBackground(ui.round(0x1A11795A, 14)); row.setPadding(dp(12), dp(11), dp(12), dp(11)); card.addView(row);
    TextView an = text(q.optString("analysis"), 13, 0xFF0B0F1C, false); an.setPadding(0, dp(16), 0, 0); an.setLineSpacing(dp(6), 1); card.addView(an); content.addView(card, cardParams());
    // Starts disabled and dimmed; only the countdown reaching zero enables it.
    TextView go = filledButton("下一题", () -> { index++; showQuestion(); }); go.setEnabled(false); go.setAlpha(0.4f); content.addView(go, cardParams());
    // The tick runs once a second. While paused it re-posts itself without counting down, so time
    // in the background does not count. At zero it enables the button and stops posting.
    dwellLeft = 20; updateCountdown();
    // 暂停期间不计时，只顺延检查，回到前台后继续倒计时
    dwell = new Runnable(){ public void run(){ if(paused){ handler.postDelayed(this,1000); return; } dwellLeft--; updateCountdown(); if(dwellLeft<=0){ go.setEnabled(true); go.setAlpha(1f); } else handler.postDelayed(this,1000); }}; handler.postDelayed(dwell,1000);
  }

  private void updateCountdown(){ countdownView.setText(dwellLeft>0 ? "解析阅读 "+dwellLeft+" 秒" : "✓ 解析已读完"); }

  private void showResult() {
    // Ends any countdown before the result is shown.
    handler.removeCallbacks(dwell); dwell = null; countdownView.setVisibility(View.GONE);
    int total = questions.length();
    // Integer percentage: 4 correct out of 6 gives 66, not 66.7.
    int pct = total == 0 ? 0 : correct * 100 / total;
    // The pass mark is clamped to 50..100, so a stored 30 acts as 50.
    int threshold = Math.max(50, Math.min(100, prefs().getInt("threshold", 80)));
    boolean ok = pct >= threshold;
    titleView.setText(ok ? "闯关通过" : "还差一点"); subView.setText("正确率 " + pct + "% · 达标线 " + threshold + "%");
    LinearLayout r = card(); r.setGravity(Gravity.CENTER_HORIZONTAL); r.setPadding(dp(20), dp(28), dp(20), dp(26));
    LinearLayout resultBadge = new LinearLayout(this); resultBadge.setGravity(Gravity.CENTER);
    resultBadge.setBackground(ui.round(Theme.alpha(ok ? 0xFF11795A : 0xFF96600A, 24), 999));
    IconView resultIcon = new IconView(this);
    resultIcon.setIcon(ok ? IconView.TROPHY : IconView.BOOK);
    resultIcon.setTint(ok ? 0xFF11795A : 0xFF96600A);
    resultBadge.addView(resultIcon, new LinearLayout.LayoutParams(dp(34), dp(34)));
    r.addView(resultBadge, new LinearLayout.LayoutParams(dp(84), dp(84))); TextView num = text(pct + "%", 42, ok ? 0xFF11795A : 0xFF96600A, true); num.setGravity(Gravity.CENTER); num.setPadding(0, dp(14), 0, 0); r.addView(num);
    r.addView(text("答对 " + correct + " / " + total + " 题 · 每轮 " + perRound + " 题", 13, 0x8F0B0F1C, false), centered(dp(6)));
    content.addView(r, cardParams());
    // The report is sent only when a device token exists, and its response is not awaited.
    String deviceToken = PolicyStore.token(this, "device_token");
    if (!deviceToken.isEmpty()) {
      JSONArray wp = new JSONArray(); for (JSONObject o : wrongPoints) wp.put(o);
      api.call("POST", "/device/quiz", ApiClient.obj("total", total, "correct", correct, "wrong_points", wp), deviceToken, null);
    }
    // In active mode a pass adds a 15-point bonus. Example: 4 of 5 correct against the default 80
    // gives 80%, so the round earns 4×5+15 = 35. The user can then replay or finish.
    if (activeMode) { if (earnedThisRound > 0 || ok) { int bonus = ok ? 15 : 0; if (bonus > 0) { prefs().edit().putInt("points", prefs().getInt("points", 0) + bonus).apply(); earnedThisRound += bonus; } refreshPointsChip(); } content.addView(filledButton("再答一轮", this::startQuiz), cardParams()); content.addView(tintedButton("完成", () -> finish()), cardParams()); return; }
    // Outside active mode a pass is reported to PolicyStore and allows leaving; a fail offers only
    // another round, with the header ✕ still available.
    if (ok) { PolicyStore.onQuizPassed(this); content.addView(filledButton("继续使用", () -> finish()), cardParams()); }
    else content.addView(filledButton("继续答题", this::startQuiz), cardParams());
  }

  private LinearLayout.LayoutParams centered(int top){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0,top,0,0); lp.gravity=Gravity.CENTER_HORIZONTAL; return lp; }
  private LinearLayout card(){ LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setBackground(ui.surfaceCard()); c.setPadding(dp(13),dp(13),dp(13),dp(13)); return c; }
  private LinearLayout.LayoutParams cardParams(){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0,0,0,dp(10)); return lp; }
  /**
   * Every text view is built here: size in sp, fake bold rather than a bold typeface, and no extra
   * font padding.
   */
  private TextView text(String t,int sp,int color,boolean bold){ TextView v=new TextView(this); v.setText(t); v.setTextSize(sp); v.setTextColor(color); v.getPaint().setFakeBoldText(bold); v.setIncludeFontPadding(false); v.setLineSpacing(dp(3),1); return v; }
  private TextView note(String t){ TextView v=text(t,11,0x8F0B0F1C,false); v.setPadding(dp(4),dp(2),dp(4),dp(8)); v.setLineSpacing(dp(3),1); return v; }
  private TextView filledButton(String t, Runnable r){ TextView b=text(t,15,0xFFFFFFFF,true); b.setGravity(Gravity.CENTER); b.setBackground(ui.round(Theme.primary(true),12)); b.setPadding(dp(16),dp(15),dp(16),dp(15)); b.setOnClickListener(v->r.run()); Design.press(b); return b; }
  private TextView tintedButton(String t, Runnable r){ TextView b=text(t,15,Theme.primary(true),true); b.setGravity(Gravity.CENTER); b.setBackground(ui.round(Theme.primarySoft(true),12)); b.setPadding(dp(16),dp(15),dp(16),dp(15)); b.setOnClickListener(v->r.run()); Design.press(b); return b; }
  /**
   * The letter badge is added as child 0; showMultiChoice casts getChildAt(0) to a TextView, so
   * that order must stay.
   */
  private LinearLayout optionRow(String text,String letter,boolean selected,Runnable click){ LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(selected ? ui.tintCard() : ui.surfaceCard()); row.setPadding(dp(14),dp(14),dp(14),dp(14)); TextView lt=text(letter,15,Theme.primary(true),true); lt.setGravity(Gravity.CENTER); lt.setBackground(ui.round(Theme.primarySoft(true),999)); row.addView(lt,new LinearLayout.LayoutParams(dp(32),dp(32))); TextView t=text(text,15,0xFF0B0F1C,false); t.setPadding(dp(12),0,0,0); t.setLineSpacing(dp(3),1); row.addView(t,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); if(click!=null){row.setOnClickListener(v->click.run());Design.press(row);} return row;}

  // 加载本轮题：年级分卷题库叠加服务端下发的题目，
  // 按年级、科目、册次和测试范围筛选，优先抽近期没出过的题。
  private JSONArray loadQuestions() {
    // Any exception below returns whatever out holds at that point, which is empty unless the
    // final copy loop had begun.
    JSONArray out = new JSONArray();
    try {
      // Active mode prefers its own grade and subject settings and falls back to the general ones.
      int g = activeMode ? prefs().getInt("active_grade", prefs().getInt("grade", 0)) : prefs().getInt("grade", 0);
      Set<String> subs = activeMode ? prefs().getStringSet("active_subjects", prefs().getStringSet("quiz_subjects", new HashSet<String>())) : prefs().getStringSet("quiz_subjects", new HashSet<String>());
      List<JSONObject> pool = new ArrayList<>();
      collect(pool, readAsset(g));
      // 叠加服务端下发的题目，按题干去重
      String serverPack = prefs().getString("server_questions", "");
      // Server questions are merged in only when their stem is new, so bundled questions win on a
      // duplicate stem.
      if (!serverPack.isEmpty()) {
        Set<String> stems = new HashSet<>(); for (JSONObject j : pool) stems.add(j.optString("stem"));
        List<JSONObject> extra = new ArrayList<>(); collect(extra, serverPack);
        for (JSONObject j : extra) if (stems.add(j.optString("stem"))) pool.add(j);
      }
      List<JSONObject> pick = filter(pool, g, subs);
      Set<String> approved = activeMode ? prefs().getStringSet("active_semesters", prefs().getStringSet("quiz_semesters", new HashSet<String>())) : prefs().getStringSet("quiz_semesters", new HashSet<String>());
      // The semester filter is skipped when no semester is approved or when the set contains
      // Curriculum.ALL.
      if (!approved.isEmpty() && !approved.contains(Curriculum.ALL)) {
        List<JSONObject> semesterPick = new ArrayList<>();
        for (JSONObject q : pick) if (approved.contains(Curriculum.semesterOf(q))) semesterPick.add(q);
        pick = semesterPick;
      }
      // Only one scope applies, in the order chapter, then knowledge point, then midterm (upper
      // semester only); the final test keeps the full set.
      if (!scopeChapter.isEmpty()) {
        pick = filterBy(pick, "chapter", scopeChapter);
      } else if (!scopeKp.isEmpty()) {
        pick = filterBy(pick, "knowledge_point", scopeKp);
      } else if ("mid".equals(testType)) {
        List<JSONObject> midHalf = new ArrayList<>();
        for (JSONObject q : pick) if (Curriculum.UPPER.equals(Curriculum.semesterOf(q))) midHalf.add(q);
        pick = midHalf;
      } else if ("final".equals(testType)) {
        // 期末测试：整册范围，不再收窄
      }
      // If filtering left nothing, this retries with grade only, then falls back to the whole
      // merged pool.
      if (pick.isEmpty() && g > 0) pick = filter(pool, g, new HashSet<String>());
      if (pick.isEmpty()) pick = pool;
      // Active mode raises the round size to at least 10. It narrows again using the stored
      // active_test_type and active_chapters, not the testType field; a chapter matches by
      // substring.
      if (activeMode) {
        perRound = Math.max(10, Math.min(MAX_QUESTIONS_PER_ROUND, prefs().getInt("active_count", Math.max(10, perRound))));
        String type = prefs().getString("active_test_type", "unit");
        Set<String> chapters = prefs().getStringSet("active_chapters", new HashSet<String>());
        if ("mid".equals(type)) { List<JSONObject> f = new ArrayList<>(); for (JSONObject q : pick) if (Curriculum.UPPER.equals(Curriculum.semesterOf(q))) f.add(q); pick = f; }
        else if (!chapters.isEmpty()) { List<JSONObject> f = new ArrayList<>(); for (JSONObject q : pick) for (String c : chapters) if (q.optString("chapter").contains(c)) { f.add(q); break; } pick = f; }
      }
      // If the active narrowing emptied the list, this returns to the grade and subject filter; if
      // that is empty too, pool stays unfiltered.
      if (pick.isEmpty()) pick = filter(pool, g, subs);
      if (!pick.isEmpty()) pool = pick;
      // 跨轮不重复：优先抽没做过的题，不够一轮才放宽
      Set<String> recent = recentStems();
      List<JSONObject> fresh = new ArrayList<>();
      for (JSONObject q : pool) if (!recent.contains(q.optString("stem"))) fresh.add(q);
      // Unseen questions are used only if they fill a whole round: with perRound 5 and 3 fresh
      // ones, the full pool is shuffled instead.
      if (fresh.size() >= perRound) pool = fresh;
      java.util.Collections.shuffle(pool);
      int n = Math.min(perRound, pool.size());
      for (int i = 0; i < n; i++) out.put(pool.get(i));
      // After the shuffle, the first n entries are exactly the questions added to out.
      rememberStems(pool, n);
    } catch (Exception ignored) {}
    return out;
  }

  private void collect(List<JSONObject> sink, String json) {
    try {
      // Accepts either a bare array or an object with a "questions" array; entries missing stem or
      // answer are dropped, and a parse failure adds nothing.
      JSONArray arr = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json).getJSONArray("questions");
      for (int i = 0; i < arr.length(); i++) { JSONObject q = arr.optJSONObject(i); if (q != null && q.has("stem") && q.has("answer")) sink.add(q); }
    } catch (Exception ignored) {}
  }

  /**
   * A grade of 0 or less matches any grade, and an empty subject set matches any subject.
   */
  private List<JSONObject> filter(List<JSONObject> pool, int g, Set<String> subs) {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject q : pool) {
      if (g > 0 && q.optInt("grade", 0) != g) continue;
      if (!subs.isEmpty() && !subs.contains(q.optString("subject"))) continue;
      out.add(q);
    }
    return out;
  }

  private List<JSONObject> filterBy(List<JSONObject> pool, String field, String value) {
    List<JSONObject> out = new ArrayList<>();
    // Substring match, so the value 分数 also matches the chapter 分数的意义.
    for (JSONObject q : pool) if (q.optString(field, "").contains(value)) out.add(q);
    return out;
  }

  private List<JSONObject> filterByChapters(List<JSONObject> pool, Set<String> chapters) {
    List<JSONObject> out = new ArrayList<>();
    // Exact chapter-name match, unlike filterBy.
    for (JSONObject q : pool) if (chapters.contains(q.optString("chapter", ""))) out.add(q);
    return out;
  }

  private List<String> chapterOrder(List<JSONObject> pool) {
    // Distinct non-blank chapter names in first-seen order.
    java.util.LinkedHashSet<String> chapters = new java.util.LinkedHashSet<>();
    for (JSONObject q : pool) {
      String c = q.optString("chapter", "").trim();
      if (!c.isEmpty()) chapters.add(c);
    }
    return new ArrayList<>(chapters);
  }

  // 取年级分卷题库：年级越界时随机一卷；分卷缺失时依次退到 v1.0、v0.1 旧包，都没有则返回空题库。
  private String readAsset(int grade) {
    // Example: grade 4 opens question-bank-v2.0-g4.json; a grade of 0 picks one of g1–g9 at
    // random.
    String f = String.format(java.util.Locale.ROOT, "question-bank-v2.0-g%d.json", (grade >= 1 && grade <= 9) ? grade : new java.util.Random().nextInt(9) + 1);
    String v2 = readAssetFile(f);
    if (v2 != null) return v2;
    String legacy = readAssetFile("question-bank-v1.0.json");
    if (legacy != null) return legacy;
    String v01 = readAssetFile("question-bank-v0.1.json");
    if (v01 != null) return v01;
    // An empty bank in object form, so collect adds nothing without throwing.
    return "{\"questions\":[]}";
  }

  /**
   * Returns null on any failure, including a missing asset, which is what sends readAsset to the
   * next fallback; bytes are decoded as UTF-8.
   */
  private String readAssetFile(String name) {
    try (InputStream in = getAssets().open(name)) {
      java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(); byte[] buf = new byte[8192]; int r;
      while ((r=in.read(buf))>0) bos.write(buf,0,r);
      return bos.toString("UTF-8");
    } catch(Exception ignored){ return null; }
  }

  // 跨轮去重：SP 里存最近出过的题干（最多 300 条），下轮优先抽没见过的题。
  private Set<String> recentStems() {
    // A missing or malformed stored list gives an empty set, so every question counts as fresh.
    Set<String> s = new LinkedHashSet<>();
    try {
      org.json.JSONArray a = new org.json.JSONArray(prefs().getString("recent_stems", "[]"));
      for (int i = 0; i < a.length(); i++) s.add(a.optString(i));
    } catch (Exception ignored) {}
    return s;
  }

  /**
   * Keeps only the newest 300 entries: 298 stored plus 5 new is 303, so the three oldest are
   * removed from the front.
   */
  private void rememberStems(List<JSONObject> used, int n) {
    try {
      List<String> all = new ArrayList<>(recentStems());
      for (int i = 0; i < n && i < used.size(); i++) all.add(used.get(i).optString("stem"));
      while (all.size() > 300) all.remove(0);
      prefs().edit().putString("recent_stems", new org.json.JSONArray(all).toString()).apply();
    } catch (Exception ignored) {}
  }

  /**
   * All settings, points and recent stems live in the one preferences file named by
   * PolicyStore.PREFS.
   */
  private SharedPreferences prefs(){return getSharedPreferences(PolicyStore.PREFS,MODE_PRIVATE);}
  private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
  /**
   * Converts dp to pixels: at density 2.75, dp(16) = 44.
   */
  private int dp(int v){ return Math.round(v * getResources().getDisplayMetrics().density); }
  /**
   * Releases the hold taken in onResume, so each push is matched by one pop, and freezes the
   * analysis countdown.
   */
  @Override protected void onPause(){
    VISIBLE = false;
    // release this activity's hold on hiding the floating ball
    FloatingBallService.popSuppress(); super.onPause(); paused=true;
  }
  @Override protected void onResume(){
    // Takes a hold that keeps the floating ball hidden and lets the countdown run again.
    super.onResume(); VISIBLE = true; FloatingBallService.pushSuppress(); paused=false;
  }
  /**
   * Removes every pending callback, including the countdown tick, so nothing runs after the
   * activity is gone.
   */
  @Override protected void onDestroy(){ handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
