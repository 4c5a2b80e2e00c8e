/*
 * Runs a foreground service that keeps a draggable round button floating over other apps and opens
 * a fan of shortcut buttons that start other screens when the button is tapped. onStartCommand
 * posts the ongoing notification, then adds the ball through showBall only if the overlay and
 * binding checks pass. The touch listener built in showBall chooses between dragging, snapping to
 * an edge and openMenu. Static state set through pushSuppress, popSuppress and setParentForeground
 * reaches the live service through the static instance and decides whether the ball shows. The
 * ball, the hint and the menu are separate overlay windows held in fields and removed in
 * onDestroy.
 */
package com.garvalia.tempo;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalia.tempo.ui.Design;
import com.garvalia.tempo.ui.IconView;
import com.garvalia.tempo.ui.Theme;

public class FloatingBallService extends Service {
    /**
     * Intent action sent by the notification's button; onStartCommand fades the ball in when it
     * sees it.
     */
    public static final String ACTION_SHOW = "com.garvalia.tempo.action.SHOW_BALL";
    private static final String CHANNEL = "tempo_ball";
    /**
     * Saved top-left overlay position in pixels; a missing value reads as -1, which showBall
     * treats as no saved position.
     */
    private static final String PREF_X = "ball_x";
    private static final String PREF_Y = "ball_y";

    /**
     * The live service, set in onCreate and cleared in onDestroy, so the static visibility methods
     * can reach the ball; null while no service runs.
     */
    private static volatile FloatingBallService instance;
    /**
     * Count of suppress requests; each pushSuppress needs a matching popSuppress before the ball
     * can show again.
     */
    private static int visibleActivities = 0;
    private static volatile boolean parentForeground = false;

    public static void pushSuppress() { visibleActivities++; applyVisibilityStatic(); }
    /**
     * Floors at zero so an unmatched pop cannot leave a negative count.
     */
    public static void popSuppress() { if (visibleActivities > 0) visibleActivities--; applyVisibilityStatic(); }
    public static void setParentForeground(boolean fg) { parentForeground = fg; applyVisibilityStatic(); }

    /**
     * With no service running the state is only stored; the next showBall applies it through
     * applyBallVisibility.
     */
    private static void applyVisibilityStatic() {
        FloatingBallService s = instance;
        if (s != null) s.applyBallVisibility();
    }

    /**
     * Shows the ball only when no suppress is pending and the parent side is not in the
     * foreground; INVISIBLE keeps the overlay window attached, so showing it again needs no new
     * window.
     */
    private void applyBallVisibility() {
        if (ball == null) return;
        boolean show = visibleActivities == 0 && !parentForeground;
        ball.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Main-thread handler for the idle fade and the delayed hint, so those tasks run on the thread
     * that owns the overlay views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private Design ui;
    private View ball;
    private View tip;
    private View menuRoot;
    /**
     * True only while the menu window is attached: set after addView succeeds, cleared in
     * removeMenu.
     */
    private boolean menuShown;
    /**
     * Screen size in pixels, read once in onCreate, used to clamp positions and to pick the left
     * or right side.
     */
    private int screenW;
    private int screenH;
    private int ballSize;
    /**
     * Pending fade task, kept so it can be cancelled before a new one is posted.
     */
    private Runnable idleFade;

    @Override public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        ui = new Design(this);
        screenW = getResources().getDisplayMetrics().widthPixels;
        screenH = getResources().getDisplayMetrics().heightPixels;
        ballSize = dp(56);
        // The channel has to exist before onStartCommand builds the notification passed to
        // startForeground.
        createChannel();
        instance = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground on every start command, even ones that add no ball; the fixed id makes
        // repeats replace the same notification.
        startForeground(1002, notification());
        // A null intent, as after a sticky restart, counts as a normal start rather than a forced
        // show.
        boolean forceShow = intent != null && ACTION_SHOW.equals(intent.getAction());
        // Without overlay permission or the binding check the service keeps running with only its
        // notification.
        if (Permissions.overlay(this) && PolicyStore.bound(this)) {
            showBall();
            // On a forced show the ball, new or already present, fades in from fully transparent.
            if (forceShow && ball != null) {
                ball.setAlpha(0f);
                ball.animate().alpha(1f).setDuration(220).start();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        cancelIdleFade();
        removeTip();
        removeMenu();
        removeBall();
        // Clears the static reference only if it still points here, so a newer instance is not
        // dropped.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void showBall() {
        // Prevents a second ball window on repeated start commands; a failed addView leaves ball
        // null, so the next start tries again.
        if (ball != null || wm == null) return;
        // The ball is a translucent dark circle holding a white ring with a small dot at its
        // center.
        FrameLayout root = new FrameLayout(this);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        bg.setColor(0x66000000);
        root.setBackground(bg);

        LinearLayout ring = new LinearLayout(this);
        ring.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable stroke = new android.graphics.drawable.GradientDrawable();
        stroke.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        stroke.setColor(0x00000000);
        stroke.setStroke(dp(2), 0xF2FFFFFF);
        ring.setBackground(stroke);
        root.addView(ring, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));

        View dot = new View(this);
        android.graphics.drawable.GradientDrawable dotBg = new android.graphics.drawable.GradientDrawable();
        dotBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        dotBg.setColor(0xF2FFFFFF);
        dot.setBackground(dotBg);
        root.addView(dot, new FrameLayout.LayoutParams(dp(7), dp(7), Gravity.CENTER));

        // Not focusable, so key input stays with the app below; LAYOUT_IN_SCREEN lays the window
        // out against the whole screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            ballSize, ballSize, overlayType(),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        int savedX = prefs().getInt(PREF_X, -1);
        int savedY = prefs().getInt(PREF_Y, -1);
        // Default spot is near the right edge: at density 2 on a 1080-pixel-wide screen, 1080 -
        // 112 - 20 = 948 across and 480 down.
        lp.x = savedX < 0 ? screenW - ballSize - dp(10) : savedX;
        lp.y = savedY < 0 ? dp(240) : savedY;
        // Clamping also pulls back a saved position that no longer fits the current screen.
        clampPos(lp);

        // Drag to move; a tap (no real movement) opens the menu.
        root.setOnTouchListener(new View.OnTouchListener() {
            // Gesture start state, reset on each ACTION_DOWN.
            float startRawX;
            float startRawY;
            int startX;
            int startY;
            boolean moved;
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touching wakes the ball to full opacity and stops the pending fade.
                        cancelIdleFade();
                        v.animate().alpha(1f).setDuration(100).start();
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        startX = lp.x;
                        startY = lp.y;
                        moved = false;
                        if (menuShown) { removeMenu(); }
                        v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90).start();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Moves by the finger's offset in raw screen coordinates from where the
                        // gesture began, so the window's own movement does not skew the delta.
                        lp.x = (int) (startX + event.getRawX() - startRawX);
                        lp.y = (int) (startY + event.getRawY() - startRawY);
                        clampPos(lp);
                        // Counts as a drag once the clamped position is more than 6 dp away in
                        // horizontal plus vertical distance; at density 2 that is 12 pixels.
                        if (Math.abs(lp.x - startX) + Math.abs(lp.y - startY) > dp(6)) moved = true;
                        // If the window is already gone the update throws and the drag simply
                        // stops moving it.
                        try { wm.updateViewLayout(v, lp); } catch (Exception ignored) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                        scheduleIdleFade();
                        // A drag ends with a snap to the nearer side; smaller movement is treated
                        // as a tap.
                        if (moved) snapToEdge(lp);
                        else openMenu(lp);
                        return true;
                }
                return false;
            }
        });

        try {
            // Fields are set only after addView succeeds, so a failed add leaves no
            // half-registered ball.
            wm.addView(root, lp);
            ball = root;
            applyBallVisibility();
            scheduleIdleFade();
            maybeShowFirstTip(lp);
            // Saves the clamped start position so the next start puts the ball in the same spot.
            prefs().edit().putInt(PREF_X, lp.x).putInt(PREF_Y, lp.y).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Restarts the 3.5 second idle timer; when it fires, the ball fades to 35 percent opacity
     * unless the menu is open.
     */
    private void scheduleIdleFade() {
        cancelIdleFade();
        idleFade = () -> {
            if (ball != null && !menuShown) ball.animate().alpha(0.35f).setDuration(600).start();
        };
        handler.postDelayed(idleFade, 3500);
    }

    private void cancelIdleFade() {
        if (idleFade != null) { handler.removeCallbacks(idleFade); idleFade = null; }
    }

    /**
     * Shows a one-time hint bubble beside the ball. The flag is saved before the delayed post, so
     * the hint is tried at most once, even if adding it fails or the service stops first.
     */
    private void maybeShowFirstTip(WindowManager.LayoutParams ballLp) {
        if (prefs().getBoolean("ball_tip_shown", false)) return;
        prefs().edit().putBoolean("ball_tip_shown", true).apply();
        handler.postDelayed(() -> {
            // Checked again after the 600 ms delay, because the ball may have been removed
            // meanwhile.
            if (ball == null || wm == null) return;
            TextView tv = new TextView(this);
            tv.setText("点我：答题赢积分 / 兑换时长");
            tv.setTextSize(12);
            tv.setTextColor(0xFF1C1C1E);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(0xF7FFFFFF);
            bg.setCornerRadius(dp(12));
            tv.setBackground(bg);
            tv.setPadding(dp(12), dp(9), dp(12), dp(9));
            tv.setElevation(dp(6));
            int w = dp(210);
            // Not touchable, so the hint never blocks taps on the ball or on the app below.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                w, WindowManager.LayoutParams.WRAP_CONTENT, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            int ballCenterX = ballLp.x + ballSize / 2;
            // Puts the hint on the side of the ball that faces the screen's middle: a ball at x
            // 948 with a 420-pixel hint on a 1080 screen is right of center, so x = max(16, 948 -
            // 420 - 16) = 512.
            lp.x = ballCenterX < screenW / 2
                ? Math.min(screenW - w - dp(8), ballLp.x + ballSize + dp(8))
                : Math.max(dp(8), ballLp.x - w - dp(8));
            // Top aligned with the ball but kept at least 8 dp below the top and 120 dp above the
            // bottom.
            lp.y = Math.max(dp(8), Math.min(ballLp.y, screenH - dp(120)));
            try {
                wm.addView(tv, lp);
                tip = tv;
                tv.setAlpha(0f);
                tv.animate().alpha(1f).setDuration(200).start();
                // After 4 s the hint fades and removes itself; tip is checked again because
                // onDestroy may already have removed it.
                handler.postDelayed(() -> {
                    if (tip != null) tip.animate().alpha(0f).setDuration(300).withEndAction(this::removeTip).start();
                }, 4000);
            } catch (Exception ignored) {}
        }, 600);
    }

    private void removeTip() {
        if (tip != null && wm != null) {
            // The field is cleared even if removal throws, so later calls do not retry a dead
            // view.
            try { wm.removeView(tip); } catch (Exception ignored) {}
            tip = null;
        }
    }

    /**
     * Slides the ball horizontally to 8 dp from whichever side holds its center and keeps y; the
     * target is saved at once, before the animation ends.
     */
    private void snapToEdge(final WindowManager.LayoutParams p) {
        // Example: x 400 with a 112-pixel ball gives center 456, below 540 on a 1080 screen, so it
        // snaps left.
        boolean left = p.x + ballSize / 2 < screenW / 2;
        final int targetX = left ? dp(8) : screenW - ballSize - dp(8);
        int startX = p.x;
        final int targetY = p.y;
        final View v = ball;
        if (v == null) return;
        ValueAnimator anim = ValueAnimator.ofInt(startX, targetX);
        anim.setDuration(200);
        anim.addUpdateListener(a -> {
            // Changes the same params object the touch listener uses, so the next drag starts from
            // the animated position.
            p.x = (int) a.getAnimatedValue();
            p.y = targetY;
            try { wm.updateViewLayout(v, p); } catch (Exception ignored) {}
        });
        anim.start();
        prefs().edit().putInt(PREF_X, targetX).putInt(PREF_Y, targetY).apply();
    }

    private void clampPos(WindowManager.LayoutParams p) {
        // Keeps the ball 4 dp inside every edge; the inner max keeps the upper bound from falling
        // below the lower one. At density 2 and width 1080, x stays between 8 and 960.
        p.x = Math.max(dp(4), Math.min(p.x, Math.max(dp(4), screenW - ballSize - dp(4))));
        p.y = Math.max(dp(4), Math.min(p.y, Math.max(dp(4), screenH - ballSize - dp(4))));
    }

    /**
     * Builds a full-screen overlay with a dim backdrop and one button per enabled shortcut, set
     * out around the ball's center.
     */
    private void openMenu(final WindowManager.LayoutParams p) {
        if (menuShown) return;
        removeMenu();
        // The ball is hidden while the menu shows. removeMenu shows it again unless a screen
        // or the parent side still hides it.
        if (ball != null) ball.setVisibility(View.INVISIBLE);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x22000000);
        // Tapping the backdrop outside the buttons closes the menu.
        root.setOnClickListener(v -> removeMenu());
        int cx = p.x + ballSize / 2;
        int cy = p.y + ballSize / 2;
        // The side holding the ball's center decides which way the arc opens.
        boolean rightSide = cx > screenW / 2;
        // Each entry holds a label, an icon id and an action, read back by index in the placement
        // loop.
        java.util.List<Object[]> items = new java.util.ArrayList<>();
        items.add(new Object[]{"答题赢积分", IconView.TROPHY, (Runnable) () -> launch(QuizActivity.class, "active")});
        items.add(new Object[]{"积分兑换", IconView.COIN, (Runnable) () -> launch(PopupActivity.class, "points")});
        // The request and password entries appear only when their policy flags are on, so the menu
        // has two to four items.
        if (PolicyStore.enabled(this, "apply_request_enabled"))
            items.add(new Object[]{"申请时长", IconView.SEND, (Runnable) () -> launch(PopupActivity.class, "request")});
        if (PolicyStore.enabled(this, "temp_password_enabled"))
            items.add(new Object[]{"临时密码", IconView.KEY, (Runnable) () -> launch(PopupActivity.class, "password")});
        int count = items.size();
        // Spacing is fitted to the screen but kept between 52 and 60 dp; at density 2 with 4 items
        // and a 2000-pixel height, (2000 - 440) / 3 = 520, raised to at least 104 and cut to 120.
        int itemGap = count <= 1 ? 0 : Math.min(dp(60), Math.max(dp(52), (screenH - dp(220)) / (count - 1)));
        int totalH = count <= 1 ? 0 : itemGap * (count - 1);
        // Covers half the column plus 22 dp and is never under 84 dp: a 360-pixel column gives
        // max(168, 180 + 44) = 224.
        double arcRadius = Math.max(dp(84), totalH / 2 + dp(22));
        // Items are placed on an arc that bulges away from the screen edge the ball sits on.
        for (int i = 0; i < count; i++) {
            // Offsets are symmetric about the ball's center: for 4 items with gap 120 they are
            // -180, -60, 60 and 180.
            int y = cy + (int) ((i - (count - 1) / 2.0) * itemGap);
            double dy = y - cy;
            // Horizontal distance comes from the circle equation, so middle items sit furthest
            // out: dy -180 gives about 133 pixels and dy -60 about 216; the max keeps the root's
            // argument at least 1.
            double dx = Math.sqrt(Math.max(1, arcRadius * arcRadius - dy * dy));
            int x = (int) (rightSide ? cx - dx : cx + dx);
            addMenu(root, x, y, (String) items.get(i)[0], (Integer) items.get(i)[1], (Runnable) items.get(i)[2]);
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            overlayType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        try {
            wm.addView(root, lp);
            menuRoot = root;
            menuShown = true;
            root.setAlpha(0f);
            root.animate().alpha(1f).setDuration(140).start();
            // Each button pops in from 40 percent scale, starting 30 ms after the one before it.
            for (int ci = 0; ci < root.getChildCount(); ci++) {
                View child = root.getChildAt(ci);
                child.setScaleX(0.4f); child.setScaleY(0.4f); child.setAlpha(0f);
                child.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setStartDelay(ci * 30L).setDuration(180)
                    .setInterpolator(new DecelerateInterpolator(1.4f)).start();
            }
        } catch (Exception ignored) {}
    }

    private void addMenu(FrameLayout root, int cx, int cy, String title, int icon, Runnable action) {
        // Wraps the action so the menu closes before the shortcut starts.
        place(root, menuButton(title, icon, () -> { removeMenu(); action.run(); }, false), cx, cy);
    }

    /**
     * Centers a 58 by 62 dp box on the point, then clamps it to 4 dp inside the screen so edge
     * items stay fully visible.
     */
    private void place(FrameLayout root, View child, int cx, int cy) {
        int size = dp(58);
        int h = dp(62);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size, h);
        p.gravity = Gravity.TOP | Gravity.START;
        p.leftMargin = Math.max(dp(4), Math.min(cx - size / 2, screenW - size - dp(4)));
        p.topMargin = Math.max(dp(4), Math.min(cy - h / 2, screenH - h - dp(4)));
        root.addView(child, p);
    }

    /**
     * Builds a circle with a caption under it. With centerText the title fills the circle in gray;
     * otherwise the icon sits in it, tinted with the theme color.
     */
    private View menuButton(String title, Integer icon, Runnable action, boolean centerText) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setOnClickListener(v -> action.run());
        Design.press(col);

        FrameLayout circle = new FrameLayout(this);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        bg.setColor(centerText ? 0xD9FFFFFF : 0xF2FFFFFF);
        circle.setBackground(bg);

        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextColor(centerText ? 0xFF8E8E93 : Theme.primary(true));
        tv.setTextSize(centerText ? 20 : 13);
        tv.setGravity(Gravity.CENTER);
        tv.getPaint().setFakeBoldText(true);
        if (centerText) {
            circle.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            IconView iv = new IconView(this);
            iv.setIcon(icon);
            iv.setTint(Theme.primary(true));
            circle.addView(iv, new FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER));
        }
        col.addView(circle, new LinearLayout.LayoutParams(dp(40), dp(40)));

        TextView label = new TextView(this);
        label.setText(title);
        label.setTextSize(9);
        label.setTextColor(0xFFFFFFFF);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, dp(3), 0, 0);
        // The shadow keeps the white caption readable over light content behind the backdrop.
        label.setShadowLayer(dp(2), 0, dp(1), 0x99000000);
        col.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return col;
    }

    /**
     * The quiz screen gets an origin extra and ignores mode; other screens get the mode string.
     */
    private void launch(Class<?> cls, String mode) {
        Intent i = new Intent(this, cls);
        if (cls == QuizActivity.class) i.putExtra("origin", "active");
        else i.putExtra("mode", mode);
        // NEW_TASK is required to start an activity from a service; SINGLE_TOP with CLEAR_TOP
        // reuses an existing instance instead of stacking another.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try { startActivity(i); } catch (Exception ignored) {}
    }

    private void removeBall() {
        if (ball != null && wm != null) {
            try { wm.removeView(ball); } catch (Exception ignored) {}
            ball = null;
        }
    }

    private void removeMenu() {
        if (menuRoot != null && wm != null) {
            try { wm.removeView(menuRoot); } catch (Exception ignored) {}
            menuRoot = null;
            menuShown = false;
            // Brings back the ball hidden by openMenu while still honoring the suppress and
            // parent-foreground state.
            applyBallVisibility();
        }
    }

    /**
     * Uses the preference file named by PolicyStore, which also holds the ball position and the
     * hint flag.
     */
    private SharedPreferences prefs() { return getSharedPreferences(PolicyStore.PREFS, MODE_PRIVATE); }
    /**
     * Converts dp to pixels with rounding: 7 dp at density 2.75 is 19.25, which rounds to 19.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void createChannel() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creates the channel once; low importance keeps the ongoing notification quiet.
        if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;
        android.app.NotificationChannel channel = new android.app.NotificationChannel(
            CHANNEL, "乐童悬浮球", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
    }

    private Notification notification() {
        android.app.Notification.Builder builder = new android.app.Notification.Builder(this, CHANNEL)
            .setContentTitle("乐童")
            .setContentText("守护服务运行中 · 点按钮可呼出悬浮球")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true);
        // A failure here still leaves a plain ongoing notification. Distinct request codes keep
        // the show-ball service intent and the setup screen intent from replacing each other.
        try {
            PendingIntent show = PendingIntent.getService(this, 1003,
                new Intent(this, FloatingBallService.class).setAction(ACTION_SHOW),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(android.R.drawable.ic_menu_add, "显示悬浮球", show);
            PendingIntent open = PendingIntent.getActivity(this, 1004,
                new Intent(this, SetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(open);
        } catch (Exception ignored) {}
        return builder.build();
    }

    /**
     * Overlay window type shared by the ball, hint and menu windows.
     */
    private int overlayType() {
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }
}
