package com.garvalia.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInventoryTest extends AppTest {

    private static void install(String pkg, String label, String version, boolean system) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = version;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(ctx().getPackageManager()).installPackage(p);
    }

    private static JSONObject find(JSONArray apps, String pkg) {
        for (int i = 0; i < apps.length(); i++) {
            if (pkg.equals(apps.optJSONObject(i).optString("package"))) return apps.optJSONObject(i);
        }
        return null;
    }

    @Before public void apps() {
        install("com.tencent.mm", "微信", "8.0.1", false);
        install("com.android.settings", "设置", null, true);
        install("com.garvalia.tempo.parent", "乐童家长", "1.0", false);
    }

    @Test public void collectListsInstalledAppsButThisAndTheParentApp() {
        JSONArray apps = AppInventory.collect(ctx());
        JSONObject mm = find(apps, "com.tencent.mm");
        assertEquals("微信", mm.optString("label"));
        assertEquals("8.0.1", mm.optString("version"));
        assertFalse(mm.optBoolean("system"));
        JSONObject settings = find(apps, "com.android.settings");
        assertTrue(settings.optBoolean("system"));
        assertEquals("", settings.optString("version"));
        assertEquals(null, find(apps, "com.garvalia.tempo.parent"));
        assertEquals(null, find(apps, ctx().getPackageName()));
    }

    @Test public void uploadIsSentWhenForcedAndThrottledOtherwise() {
        String[] msg = new String[1];
        AppInventory.upload(ctx(), new ApiClient(ctx()), (ok, data, m) -> msg[0] = m);
        assertEquals("设备尚未注册", msg[0]);

        String id = register();
        boolean[] done = new boolean[1];
        AppInventory.upload(ctx(), new ApiClient(ctx()), (ok, data, m) -> done[0] = ok, true);
        await(() -> done[0]);
        assertEquals("微信", find(record(id).optJSONArray("apps"), "com.tencent.mm").optString("label"));

        install("com.ss.android.ugc.aweme", "抖音", "30.0", false);
        done[0] = false;
        AppInventory.upload(ctx(), new ApiClient(ctx()), (ok, data, m) -> done[0] = ok);
        await(() -> done[0]);
        assertEquals(null, find(record(id).optJSONArray("apps"), "com.ss.android.ugc.aweme"));
    }
}
