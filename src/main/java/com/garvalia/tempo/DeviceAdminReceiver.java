package com.garvalia.tempo;

/** 设备管理员回调。 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
