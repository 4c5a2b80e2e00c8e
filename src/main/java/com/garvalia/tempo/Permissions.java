package com.garvalia.tempo;

import android.content.Context;
import android.provider.Settings;

/** 运行时权限查询。 */
public final class Permissions {
    private Permissions() {}

    /** 是否已允许在其他应用上层显示（悬浮球需要）。 */
    public static boolean overlay(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }
}
