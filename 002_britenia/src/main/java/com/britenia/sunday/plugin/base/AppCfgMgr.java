/*
 * Decides whether an alternative web engine may be used. Each method returns false at the first
 * blocking condition and otherwise falls back to the engine flavor read from the host build config
 * through AppInfo.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.os.Build;

public class AppCfgMgr {
    /**
     * 判断是否可以使用xwalk引擎
     */
    public static boolean canUseXWalk(Context context) {
        // A build configured for the system "webview" engine rules out the other engines before
        // any device check runs.
        if (AppInfo.isSystemEngine(context)) {
            return false;
        }

        if (AppInfo.isPlayerRotated()) {
            return false;
        }

        //Android10不支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        }

        //Xiaomi设备不支持
        if (DeviceInfo.isXiaomiDevice()) {
            return false;
        }

        //Redmi设备不支持
        if (DeviceInfo.isRedmiDevice()) {
            return false;
        }

        //不再支持华为平台
        if (DeviceInfo.isHuaweiDevice()) {
            return false;
        }

        //荣耀设备不支持
        if (DeviceInfo.isHonorDevice()) {
            return false;
        }

        //广西电视平台不支持xwalk
        if (DeviceInfo.isGuangXiTVOSDevice()) {
            return false;
        }

        //优先用配置。
        return AppInfo.isXwalkEngine(context);
    }

    // 判断是否可以使用腾讯X5内核
    public static boolean canUseX5(Context context) {
        // X5 has fewer blocking checks than xwalk: only the system-engine setting and one TV
        // platform.
        if (AppInfo.isSystemEngine(context)) {
            return false;
        }

        // 广西电视平台不支持X5
        if (DeviceInfo.isGuangXiTVOSDevice()) {
            return false;
        }

        //优先用配置。
        return AppInfo.isX5Engine(context);
    }


}
