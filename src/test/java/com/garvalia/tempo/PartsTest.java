/*
 * Runs three checks against the real application context and its PackageManager. A refused token
 * must show the launcher alias again. FlowLayout must wrap children that overflow a row. The
 * manifest must declare DeviceAdminReceiver with its permission and its policy XML.
 */
package com.garvalia.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.View.MeasureSpec;

import com.garvalia.tempo.ui.FlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void refusedTokenShowsTheLauncherIconAgain() {
        PackageManager pm = ctx.getPackageManager();
        ComponentName alias = new ComponentName(ctx, LauncherHelper.ALIAS);
        // Hides the alias first, so the refused token has something to restore.
        LauncherHelper.setVisible(ctx, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        PolicyStore.onTokenInvalid(ctx);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        // Only the alias is toggled; SetupActivity's own component stays at its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                pm.getComponentEnabledSetting(new ComponentName(ctx, SetupActivity.class)));
    }

    @Test public void flowLayoutWrapsChildrenPastTheRowWidth() {
        FlowLayout flow = new FlowLayout(ctx);
        View[] kids = new View[3];
        for (int i = 0; i < 3; i++) {
            kids[i] = new View(ctx);
            flow.addView(kids[i], new FlowLayout.LayoutParams(120, 40));
        }
        // At 300 px wide, two 120 px children fit in a row (240 px), but a third would reach 360
        // px and has to start a second row.
        flow.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 300, flow.getMeasuredHeight());
        assertEquals(0, kids[1].getTop());
        // The check uses >= so that any spacing between children still passes.
        assertTrue(kids[1].getLeft() >= 120);
        assertEquals(0, kids[2].getLeft());
        assertTrue(kids[2].getTop() >= 40);
        // The measured height ends exactly at the last row's bottom, so nothing is added below the
        // last row.
        assertEquals(kids[2].getBottom(), flow.getMeasuredHeight());
    }

    @Test public void deviceAdminIsDeclaredWithItsPolicyFile() throws Exception {
        ActivityInfo info = ctx.getPackageManager().getReceiverInfo(
                new ComponentName(ctx, DeviceAdminReceiver.class), PackageManager.GET_META_DATA);
        // Requiring this permission means only the system can bind to the receiver.
        assertEquals("android.permission.BIND_DEVICE_ADMIN", info.permission);
        // The policy file must be linked under the meta-data key that the platform reads for
        // device admins.
        assertEquals(R.xml.device_admin, info.metaData.getInt("android.app.device_admin"));
    }
}
