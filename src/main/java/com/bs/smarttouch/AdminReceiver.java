package com.bs.smarttouch;

import android.app.admin.DeviceAdminReceiver;

/**
 * 设备管理器，用于 Android 9 以下的锁屏（force-lock）
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
