/*
 * Reads the host app's version code and name from IPluginEnv. It falls back to the host's
 * PackageInfo when the env call throws or, for the name, returns empty. The PackageInfo is fetched
 * once into a static field shared by both methods and reused afterward.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.britenia.plugin.core.IPluginEnv;

/**
 * 该类已实现对IPluginEnv的appVersionCode，appVersionName两个方法的容错处理
 */
public class PluginEnvCompat {

    private static PackageInfo packageInfo;

    public static long getAppVersionCode(IPluginEnv pluginEnv) {
        try {
            // Only a throw triggers the fallback; a returned value, even 0, is used as is.
            return pluginEnv.appVersionCode();
        } catch (Throwable ignored) {
            if (packageInfo == null) {
                Context context = pluginEnv.getHostContext();
                PackageManager pm = context.getPackageManager();
                try {
                    packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                } catch (Exception ignore) {
                }
            }
            if (packageInfo != null) {
                // From Android P the long version code is read; earlier releases have only the int
                // field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return packageInfo.getLongVersionCode();
                } else {
                    return packageInfo.versionCode;
                }
            }
        }
        return 0;
    }

    public static String getAppVersionName(IPluginEnv pluginEnv) {
        try {
            String versionName = pluginEnv.appVersionName();
            if (!TextUtils.isEmpty(versionName)) return versionName;
        } catch (Throwable ignored) {
        }
        if (packageInfo == null) {
            Context context = pluginEnv.getHostContext();
            PackageManager pm = context.getPackageManager();
            try {
                packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            } catch (Exception ignore) {
            }
        }
        // An empty string means no package info was found, matching the 0 returned by
        // getAppVersionCode.
        return packageInfo != null ? packageInfo.versionName : "";
    }
}
