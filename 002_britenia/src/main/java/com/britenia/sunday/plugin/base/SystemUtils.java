package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

public class SystemUtils {

    /**
     * Reads the hidden SystemProperties through reflection. The given value is returned when the
     * property is not set or the lookup throws or yields null.
     */
    public static String getPropString(String key, String value) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            String str = (String) get.invoke(null, key, value);
            if (str != null) {
                return str;
            }
        } catch (Throwable t) {
        }
        return value;
    }

    /**
     * @param packageName 被安装应用的包名
     */
    public static boolean packageInstalled(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (Exception e) {
            return false;
        }
    }
}
