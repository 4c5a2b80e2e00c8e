package com.garvalia.tempo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** 桌面图标开关：启用或停用清单里的启动入口别名（SetupActivity 本身始终可用）。 */
public final class LauncherHelper {
    static final String ALIAS = "com.garvalia.tempo.LauncherAlias";

    private LauncherHelper() {}

    public static void setVisible(Context ctx, boolean visible) {
        ctx.getPackageManager().setComponentEnabledSetting(
                new ComponentName(ctx.getPackageName(), ALIAS),
                visible ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
