/*
 * Runs SetupActivity against the server that AppTest's call and record helpers reach. Opening the
 * screen registers the device and shows a pair code. The tests then act as the parent through
 * /parent endpoints and advance the main looper so the activity's next sync picks up each change.
 * They follow binding and policy delivery, parent questions reaching a quiz, unbinding with a
 * fresh code, recovery after a refused token, and renewal of an expired pair code.
 */
package com.garvalia.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest extends AppTest {

    private static void nextSync() {
        // Five seconds of main-looper time, enough for the activity's next scheduled sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static View open() {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Registration is asynchronous; the screen counts as ready once a pair code is stored.
        await(() -> !PolicyStore.token(a, "pair_code").isEmpty());
        return a.getWindow().getDecorView();
    }

    @Test public void registersPairsSyncsAndUnbinds() throws Exception {
        View screen = open();
        ComponentName alias = new ComponentName(ctx(), LauncherHelper.ALIAS);
        String code = PolicyStore.token(ctx(), "pair_code");
        String id = PolicyStore.token(ctx(), "device_id");
        // The code is shown one character per line.
        assertTrue(texts(screen).contains(String.join("\n", code.split(""))));
        assertEquals(FloatingBallService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Binding by code returns the same device id the app registered.
        assertEquals(id, call("POST", "/parent/bind", ApiClient.obj("pair_code", code), null).optString("device_id"));
        JSONObject window = ApiClient.obj("days", new JSONArray("[1,2,3,4,5,6,7]"), "start", "00:00", "end", "23:59", "minutes", 90);
        call("POST", "/parent/device", ApiClient.obj("device_id", id, "policy",
                ApiClient.obj("windows", new JSONArray().put(window), "exchange_points", 20)), null);
        nextSync();
        await(() -> PolicyStore.bound(ctx()));
        assertEquals(20, prefs().getInt("exchange_points", 0));
        String shown = texts(screen);
        assertTrue(shown, shown.contains("已绑定") && shown.contains("00:00 – 23:59") && shown.contains("剩余可用 90 分钟"));
        // Once bound, the launcher alias is disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ctx().getPackageManager().getComponentEnabledSetting(alias));

        // Unbinding from the parent side must produce a new code that the device and the server
        // agree on, and must re-enable the alias.
        call("POST", "/parent/device", ApiClient.obj("device_id", id, "bound", false), null);
        nextSync();
        await(() -> !PolicyStore.bound(ctx()));
        String fresh = PolicyStore.token(ctx(), "pair_code");
        assertNotEquals(code, fresh);
        assertEquals(fresh, record(id).optString("pair_code"));
        assertTrue(texts(screen).contains("等待配对"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx().getPackageManager().getComponentEnabledSetting(alias));
    }

    @Test public void parentsQuestionsReachAQuizRound() {
        open();
        String id = PolicyStore.token(ctx(), "device_id");
        call("POST", "/parent/bind", ApiClient.obj("pair_code", PolicyStore.token(ctx(), "pair_code")), null);
        JSONObject q = ApiClient.obj("grade", 3, "subject", "数学", "knowledge_point", "家长出题",
                "stem", "家长出的题：7 × 8 = ?", "answer", "56");
        // The parent's question comes down as server_questions, and a kp round for its knowledge
        // point shows it.
        call("POST", "/parent/device", ApiClient.obj("device_id", id, "questions", new JSONArray().put(q)), null);
        nextSync();
        await(() -> !prefs().getString("server_questions", "").isEmpty());
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class,
                new Intent(ctx(), QuizActivity.class).putExtra("kp", "家长出题")).setup().get();
        assertTrue(texts(screen(quiz)).contains("家长出的题：7 × 8 = ?"));
    }

    @Test public void refusedTokenRegistersAnew() {
        open();
        // A token the server does not know; after the next sync the app registers again and gets a
        // new token and pair code.
        prefs().edit().putString("device_token", "unknown").apply();
        nextSync();
        await(() -> !PolicyStore.token(ctx(), "device_token").isEmpty()
                && !"unknown".equals(PolicyStore.token(ctx(), "device_token")));
        await(() -> !PolicyStore.token(ctx(), "pair_code").isEmpty());
    }

    @Test public void expiredCodeIsRenewed() {
        open();
        String id = PolicyStore.token(ctx(), "device_id");
        // Backdates the code by a full TTL, so it counts as expired at once.
        prefs().edit().putLong("pair_code_at", System.currentTimeMillis() - PolicyStore.PAIR_CODE_TTL_MS).apply();
        assertTrue(PolicyStore.pairCodeExpired(ctx()));
        nextSync();
        await(() -> !PolicyStore.pairCodeExpired(ctx()));
        // The renewed code matches the one the server holds.
        assertEquals(PolicyStore.token(ctx(), "pair_code"), record(id).optString("pair_code"));
    }
}
