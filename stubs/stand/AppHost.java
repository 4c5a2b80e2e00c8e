/*
 * STAND-IN for the Android host: Robolectric plays the phone here. It starts the stand-in parents'
 * server (unless one already answers on its port), opens SetupActivity as the launcher would, runs
 * the services that the app starts, and prints the screen and the launcher icon's state each time
 * they change, for app.seconds seconds (default 600). After the first screen it grants the overlay
 * permission, as a person would in the system's settings. When the app keeps new questions from the
 * parents, it opens a quiz round on the first one's knowledge point and prints it. Run it with the
 * README's start command.
 */
package stand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvalia.tempo.FloatingBallService;
import com.garvalia.tempo.PolicyStore;
import com.garvalia.tempo.QuizActivity;
import com.garvalia.tempo.SetupActivity;

import java.net.BindException;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private String last = "", lastIcon = "", questions = "";

    @Test public void run() throws Exception {
        ParentServer own = null;
        try {
            own = ParentServer.start(ParentServer.PORT);
            System.out.println("[host] stand-in parents' server on http://127.0.0.1:" + ParentServer.PORT);
        } catch (BindException running) {
            System.out.println("[host] using the parents' server already on port " + ParentServer.PORT);
        }
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        ServiceController<FloatingBallService> ball = null;
        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 600) * 1000;
        for (int tick = 0; System.currentTimeMillis() < end; tick++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (tick == 12) {
                System.out.println("[host] overlay permission granted");
                ShadowSettings.setCanDrawOverlays(true);
                setup.pause().resume();
            }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (ball == null) ball = Robolectric.buildService(FloatingBallService.class, i).create();
                ball.withIntent(i).startCommand(0, tick);
                boolean shown = ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)))
                        .getViews().stream().anyMatch(w -> ((WindowManager.LayoutParams) w.getLayoutParams()).type
                                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                System.out.println("[host] FloatingBallService started; ball shown: " + shown);
            }
            String icon = "launcher icon " + (app.getPackageManager().getComponentEnabledSetting(new ComponentName(app,
                    "com.garvalia.tempo.LauncherAlias")) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "hidden" : "shown");
            if (!icon.equals(lastIcon)) System.out.println("[host] " + icon);
            lastIcon = icon;
            String kept = app.getSharedPreferences(PolicyStore.PREFS, Context.MODE_PRIVATE).getString("server_questions", "");
            if (!kept.equals(questions)) {
                // Opens a quiz round on the first kept question's knowledge point, as a child would.
                JSONObject first = new JSONArray(kept).optJSONObject(0);
                ActivityController<QuizActivity> quiz = Robolectric.buildActivity(QuizActivity.class, new Intent(app,
                        QuizActivity.class).putExtra("kp", first == null ? "" : first.optString("knowledge_point"))).setup();
                System.out.println("[host] parents' questions kept: " + kept);
                System.out.println("[quiz] " + texts(quiz.get().getWindow().getDecorView()).trim());
                quiz.pause().stop().destroy();
            }
            questions = kept;
            String screen = texts(setup.get().getWindow().getDecorView()).trim();
            if (!screen.equals(last)) System.out.println("[screen] " + screen);
            last = screen;
        }
        if (own != null) own.stop();
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // The six cells of the pairing code print as one number.
        boolean codeCell = v.getParent() instanceof ViewGroup && ((ViewGroup) v.getParent()).getChildCount() == 6;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(codeCell ? "" : " ");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
