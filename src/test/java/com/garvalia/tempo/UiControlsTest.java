/*
 * Robolectric checks of the app's custom widgets. Each view is sized exactly with layout, then
 * driven either by synthetic touch events from touch or by its setters. It is then judged by its
 * callbacks, its getters or a private field. The drawing checks render a view into a bitmap and
 * look for a pixel whose colour equals the tint exactly.
 */
package com.garvalia.tempo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalia.tempo.ui.DashboardGauge;
import com.garvalia.tempo.ui.IconView;
import com.garvalia.tempo.ui.PairCodeView;
import com.garvalia.tempo.ui.RingProgress;
import com.garvalia.tempo.ui.SwitchView;
import com.garvalia.tempo.ui.Theme;
import com.garvalia.tempo.ui.TimeRangeSlider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UiControlsTest {
    private final Context ctx = AppTest.ctx();

    private static void touch(View v, int action, float x) {
        // Down time and event time are both now, y is fixed at 10 and meta state is 0. Going
        // through dispatchTouchEvent runs the view's own touch handling, and x is in the view's
        // local coordinates because layout places it at the origin.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    /**
     * EXACTLY specs force the view to w by h whatever size it would prefer. Laying out at 0,0
     * makes touch x line up with view x. Without this the width stays 0 and the slider has no
     * track to map x onto minutes.
     */
    private static void layout(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    @Test public void timeRangeSliderSnapsAndKeepsTheThumbsApart() {
        TimeRangeSlider slider = new TimeRangeSlider(ctx);
        // The slider is assumed to inset its track by 18dp on each side; this converts that inset
        // to pixels so a touch at pad plus n lands on minute n.
        float pad = 18 * ctx.getResources().getDisplayMetrics().density;
        // One pixel a minute between the insets.
        layout(slider, Math.round(1440 + 2 * pad), 80);
        List<int[]> heard = new ArrayList<>();
        slider.setOnRangeChange((s, e) -> heard.add(new int[]{s, e}));
        // The press lands on minute 1140 (19:00), and the drag that follows moves the start thumb.
        touch(slider, MotionEvent.ACTION_DOWN, pad + 19 * 60);
        touch(slider, MotionEvent.ACTION_MOVE, pad + 1207);
        // The drag to minute 1207 snaps back to 1200.
        assertEquals(1200, slider.startMinutes());
        touch(slider, MotionEvent.ACTION_MOVE, pad + 1300);
        assertEquals(21 * 60 - 15, slider.startMinutes());
        touch(slider, MotionEvent.ACTION_UP, pad + 1300);
        // Only the last notification is inspected; after the up event it carries the clamped pair.
        assertArrayEquals(new int[]{1245, 1260}, heard.get(heard.size() - 1));
        // The end is given before the start. The start stays at 600 and the end is pushed to 615,
        // the same 15-minute minimum gap as in the drag.
        slider.setRange(600, 590);
        assertEquals(600, slider.startMinutes());
        assertEquals(615, slider.endMinutes());
        // This count pins how many notifications the touch events and setRange produce together,
        // so a change in when the slider notifies breaks it.
        assertEquals(2, heard.size());
    }

    @Test public void switchTogglesOnATapUnlessDisabled() {
        SwitchView sw = new SwitchView(ctx);
        List<Boolean> heard = new ArrayList<>();
        sw.setOnChange(heard::add);
        touch(sw, MotionEvent.ACTION_DOWN, 5);
        touch(sw, MotionEvent.ACTION_UP, 5);
        assertTrue(sw.isChecked());
        sw.setEnabledState(false);
        touch(sw, MotionEvent.ACTION_DOWN, 5);
        touch(sw, MotionEvent.ACTION_UP, 5);
        // A tap while disabled neither flips the state nor notifies, so the list still holds only
        // the first true.
        assertTrue(sw.isChecked());
        assertEquals(List.of(true), heard);
        // Set back while the toggle still animates: the knob ends where the state says.
        sw.setChecked(false);
        // Advancing the main looper clock by 300ms lets the toggle animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The private field progress is read by reflection, so renaming it breaks this check.
        // Unchecked must leave it at exactly 0.
        assertEquals(0f, (float) ReflectionHelpers.getField(sw, "progress"), 0f);
    }

    @Test public void pairCodeViewFillsSixCells() {
        LinearLayout row = PairCodeView.build(ctx, "123", 0xFF0F9D94);
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) cells.append(((TextView) row.getChildAt(i)).getText());
        // The three digits fill the first cells and the three empty cells show a middle dot. Each
        // child must be a TextView or the cast fails.
        assertEquals("123···", cells.toString());
    }

    @Test public void themeMixesAndSetsAlpha() {
        // Half of 255 is 127.5 and the result channel is 0x80, so mixing rounds rather than
        // truncates.
        assertEquals(0xFF808080, Theme.mix(0xFF000000, 0xFFFFFFFF, 0.5f));
        // At fraction 0 the RGB of the first colour comes back, yet the result is opaque although
        // that colour's alpha is 0. The result therefore does not keep the first colour's alpha.
        assertEquals(0xFF3B57E0, Theme.mix(0x003B57E0, 0xFFFFFFFF, 0f));
        // Only the alpha byte is replaced; the RGB stays as it was.
        assertEquals(0x803B57E0, Theme.alpha(0xFF3B57E0, 0x80));
    }

    /**
     * It stops at the first pixel that matches exactly. Antialiased edges blend with the
     * background and never match, so the view must cover at least one pixel fully with the colour.
     */
    private static boolean drawsColour(View v, int colour) {
        layout(v, 120, 120);
        Bitmap bm = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 120; y++) if (bm.getPixel(x, y) == colour) return true;
        }
        return false;
    }

    /**
     * NATIVE graphics mode makes drawing into a Bitmap produce real pixels, which the pixel scan
     * depends on.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void ringGaugeAndIconDrawInTheirTint() {
        int tint = 0xFFE0457B;
        RingProgress ring = new RingProgress(ctx);
        ring.set(0.5f, tint, "50%", "今日");
        assertTrue(drawsColour(ring, tint));
        ring.set(0f, tint, "", "");
        // At zero progress with empty labels, no pixel may be exactly the tint.
        assertFalse(drawsColour(ring, tint));
        DashboardGauge gauge = new DashboardGauge(ctx);
        // The check looks only for the first colour; the second colour is not searched for.
        gauge.set(0.3f, 0.6f, tint, 0xFF6E4FB8, "", "");
        assertTrue(drawsColour(gauge, tint));
        IconView icon = new IconView(ctx);
        icon.setIcon(IconView.LOCK);
        icon.setTint(tint);
        assertTrue(drawsColour(icon, tint));
    }
}
