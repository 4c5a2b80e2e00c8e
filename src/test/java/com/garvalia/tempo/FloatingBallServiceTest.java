/*
 * Drives FloatingBallService under Robolectric. The ball view exists only once a start command
 * finds overlay permission granted and the device marked bound in prefs. Tapping it opens a menu
 * whose entries depend on the stored policy, and each entry starts QuizActivity or PopupActivity
 * with one extra. The tests read the private ball and menuRoot fields by reflection. showBall sets
 * both conditions before a start command, and touch dispatches raw MotionEvents so taps and drags
 * go through the ball's own touch handling. The tests also check that the ball hides while the
 * quiz or popup screen is resumed, and that a drag snaps it to an edge and stores its place in
 * prefs.
 */
package com.garvalia.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FloatingBallServiceTest {
    /**
     * Recreated in start, so each test gets a service that has run onCreate but no start command
     * yet.
     */
    private ServiceController<FloatingBallService> controller;

    @Before public void start() {
        // The count of screens that hide the ball is static; other tests' screens may leave it up.
        ReflectionHelpers.setStaticField(FloatingBallService.class, "visibleActivities", 0);
        controller = Robolectric.buildService(FloatingBallService.class).create();
    }

    private FloatingBallService service() {
        return controller.get();
    }

    private View ball() {
        // Null while the service has not shown the ball, which the tests use as the hidden signal.
        return ReflectionHelpers.getField(service(), "ball");
    }

    private View menu() {
        // Null while the menu is closed; clicking a menu entry is expected to set it back to null.
        return ReflectionHelpers.getField(service(), "menuRoot");
    }

    private void showBall() {
        ShadowSettings.setCanDrawOverlays(true);
        AppTest.prefs().edit().putBoolean("bound", true).apply();
        // Both conditions must be in place before this call, because the ball is only created when
        // a start command finds them.
        controller.startCommand(0, 1);
    }

    private void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void tap() {
        // A down and an up at the same point, with no movement between, count as a tap that opens
        // the menu.
        touch(ball(), MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball(), MotionEvent.ACTION_UP, 10, 10);
    }

    @Test public void goesForegroundAndShowsTheBallOnlyWithPermissionOnABoundDevice() {
        // Even with neither condition met, the service goes to the foreground with its
        // notification.
        controller.startCommand(0, 1);
        Notification n = shadowOf(service()).getLastForegroundNotification();
        assertEquals("显示悬浮球", n.actions[0].title);
        assertEquals(SetupActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Android 12 refuses a PendingIntent that does not say whether it is mutable.
        assertTrue(shadowOf(n.contentIntent).isImmutable() && shadowOf(n.actions[0].actionIntent).isImmutable());
        assertNull(ball());
        ShadowSettings.setCanDrawOverlays(true);
        controller.startCommand(0, 2);
        // Overlay permission alone is not enough; binding is also required.
        assertNull(ball());
        AppTest.prefs().edit().putBoolean("bound", true).apply();
        controller.startCommand(0, 3);
        // Only the third command, with both conditions met, adds the ball to a window.
        assertNotNull(ball());
        assertTrue(ball().isAttachedToWindow());
    }

    @Test public void menuItemsFollowThePolicyAndOpenTheirScreens() {
        showBall();
        tap();
        String items = AppTest.texts(menu());
        assertTrue(items.contains("答题赢积分") && items.contains("积分兑换"));
        // With the default policy, the request and temporary password entries are left out.
        assertFalse(items.contains("申请时长") || items.contains("临时密码"));

        // Turning both flags on in the policy adds the two entries the next time the menu opens.
        PolicyStore.apply(AppTest.ctx(), ApiClient.obj("apply_request_enabled", true, "temp_password_enabled", true));
        // Each row holds the menu label, the extra's key and its expected value; the key "origin"
        // marks the quiz screen and "mode" marks the popup.
        String[][] expected = {{"答题赢积分", "origin", "active"}, {"积分兑换", "mode", "points"},
                {"申请时长", "mode", "request"}, {"临时密码", "mode", "password"}};
        for (String[] item : expected) {
            // Each click closes the menu, so the ball is tapped again for every entry.
            tap();
            AppTest.click(menu(), item[0]);
            assertNull(menu());
            Intent started = shadowOf(service()).getNextStartedActivity();
            assertEquals((item[1].equals("origin") ? QuizActivity.class : PopupActivity.class).getName(),
                    started.getComponent().getClassName());
            assertEquals(item[2], started.getStringExtra(item[1]));
        }
    }

    @Test public void ballHidesWhileAQuizOrPopupIsInFront() {
        showBall();
        Intent popup = new Intent(AppTest.ctx(), PopupActivity.class).putExtra("mode", "points");
        // Resuming either screen hides the ball and pausing it shows the ball again, which relies
        // on the static count reset in start.
        for (ActivityController<?> screen : new ActivityController<?>[]{
                Robolectric.buildActivity(QuizActivity.class), Robolectric.buildActivity(PopupActivity.class, popup)}) {
            screen.setup();
            assertEquals(View.INVISIBLE, ball().getVisibility());
            screen.pause();
            assertEquals(View.VISIBLE, ball().getVisibility());
        }
    }

    @Test public void dragSnapsToTheNearerEdgeAndSavesThePlace() {
        showBall();
        float density = AppTest.ctx().getResources().getDisplayMetrics().density;
        int width = AppTest.ctx().getResources().getDisplayMetrics().widthPixels;
        // The finger goes down near the right edge, then moves to near the left edge and 40 px
        // lower.
        touch(ball(), MotionEvent.ACTION_DOWN, width - 40, 300);
        touch(ball(), MotionEvent.ACTION_MOVE, 40, 340);
        touch(ball(), MotionEvent.ACTION_UP, 40, 340);
        // Runs the work posted to the main looper, so the snap and the save are done before prefs
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // A gesture that moved must not open the menu.
        assertNull(menu());
        // The test expects the ball on the left edge with an 8 dp margin; at a density of 2 that
        // is ball_x 16.
        assertEquals(Math.round(8 * density), AppTest.prefs().getInt("ball_x", -1));
        // The test expects 240 dp plus the 40 px moved; at a density of 2 that is 480 + 40 = 520.
        assertEquals(Math.round(240 * density) + 40, AppTest.prefs().getInt("ball_y", -1));
    }
}
