/*
 * Lists installed packages as JSON records and posts them to the server at most once per ten
 * minutes unless forced. collect reads the package manager, drops this app and the parent app,
 * sorts by label and keeps at most 400 records whose keys match what AppCatalog.group reads.
 * upload needs a device token from PolicyStore and stores the time of each successful post in
 * shared preferences, which is what the throttle checks.
 */
package com.garvalia.tempo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/** 采集本机已安装应用并上传到服务端。 */
public final class AppInventory {

    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    private static final long MIN_UPLOAD_INTERVAL = 10 * 60 * 1000L;

    private AppInventory() {
    }

    public static JSONArray collect(Context context) {
        JSONArray apps = new JSONArray();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages;
        try {
            packages = pm.getInstalledPackages(0);
        } catch (Exception e) {
            // If the package manager throws, callers get an empty array rather than an error.
            return apps;
        }
        List<PackageInfo> sorted = new ArrayList<>();
        for (PackageInfo info : packages) {
            if (info == null || info.packageName == null) {
                continue;
            }
            if (info.packageName.equals(context.getPackageName())) {
                continue;
            }
            if ("com.garvalia.tempo.parent".equals(info.packageName)) {
                continue;
            }
            sorted.add(info);
        }
        // Labels are fetched on every comparison, falling back to the package name, and compared
        // as plain strings, so the order is case-sensitive.
        Collections.sort(sorted, Comparator.comparing(p -> {
            try {
                return pm.getApplicationLabel(p.applicationInfo).toString();
            } catch (Exception ignored) {
                return p.packageName;
            }
        }));
        // The cap applies after sorting, so with 500 packages only the first 400 by label are
        // sent.
        int limit = Math.min(sorted.size(), 400);
        for (int i = 0; i < limit; i++) {
            PackageInfo info = sorted.get(i);
            String label = info.packageName;
            try {
                label = pm.getApplicationLabel(info.applicationInfo).toString();
            } catch (Exception ignored) {
                // 标签获取失败则用包名兜底
            }
            // A null applicationInfo counts as not system.
            boolean system = info.applicationInfo != null
                    && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            apps.put(ApiClient.obj(
                    "package", info.packageName,
                    "label", label,
                    "system", system,
                    "version", info.versionName == null ? "" : info.versionName
            ));
        }
        return apps;
    }

    public static void upload(Context context, ApiClient api, ApiClient.Callback cb) {
        upload(context, api, cb, false);
    }

    public static void upload(Context context, ApiClient api, ApiClient.Callback cb, boolean force) {
        String token = PolicyStore.token(context, "device_token");
        if (token.isEmpty()) {
            if (cb != null) {
                cb.onResult(false, null, "设备尚未注册");
            }
            return;
        }
        // The stored time defaults to 0, so the first upload on a device is never throttled.
        long lastUpload = context.getSharedPreferences(PolicyStore.PREFS, Context.MODE_PRIVATE)
                .getLong("apps_upload_at", 0);
        long now = System.currentTimeMillis();
        // For example, a call five minutes after the last upload gives 300000 < 600000, so nothing
        // is sent, but the callback still reports success with null data.
        if (!force && now - lastUpload < MIN_UPLOAD_INTERVAL) {
            if (cb != null) {
                cb.onResult(true, null, "");
            }
            return;
        }
        api.call("POST", "/device/apps",
                ApiClient.obj("apps", collect(context)), token, (ok, data, msg) -> {
                    // 上传成功才记下时间，失败后不受十分钟限制，下次照常重传
                    if (ok) {
                        // now is captured before the request, so the stored time is when the
                        // upload began, not when it finished.
                        context.getSharedPreferences(PolicyStore.PREFS, Context.MODE_PRIVATE).edit()
                                .putLong("apps_upload_at", now).apply();
                    }
                    if (cb != null) {
                        cb.onResult(ok, data, msg);
                    }
                });
    }
}
