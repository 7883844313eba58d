/*
 * Classifies the device by comparing Build fields with fixed names, ignoring case. Some chip
 * families are also matched by a substring of Build.HARDWARE or of the ro.board.platform system
 * property, which is read by reflection through the hidden SystemProperties class. Every check
 * reads the values afresh on each call.
 */
package com.britenia.sunday.version;

import android.os.Build;

import com.britenia.libs.qlog.XLog;

import java.lang.reflect.Method;

/**
 * 设备厂商/型号判断，依据 Build 信息和系统属性
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    public static boolean isXiaomiDevice() {
        // Checks the manufacturer only, while isRedmiDevice checks the brand, so a device can
        // match one and not the other.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isRedmiDevice() {
        return "Redmi".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isTclDevice() {
        // Either the manufacturer or the brand may carry the name, so both are tried.
        return "TCL".equalsIgnoreCase(Build.MANUFACTURER) || "TCL".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * TCL 商用机型（型号中带 BUSS）
     */
    public static boolean isTclBussDevice() {
        // Substring match, so any model containing "buss" in any case qualifies; a null model
        // fails.
        return isTclDevice() && contains(Build.MODEL, "buss");
    }

    /**
     * AOC 海思 V 系列方案（Hi3751V）
     */
    public static boolean isAOCHisiVDevice() {
        // Either source may carry the chip name, so both are checked; the property defaults to the
        // empty string, which never contains the pattern.
        return isAOCDevice() && (contains(Build.HARDWARE, "hi3751v")
                || contains(getPropString("ro.board.platform", ""), "hi3751v"));
    }

    /**
     * AOC 联发科 MT9632 方案
     */
    public static boolean isAOC_MT9632Device() {
        return isAOCDevice() && (contains(Build.HARDWARE, "mt9632")
                || contains(getPropString("ro.board.platform", ""), "mt9632"));
    }

    public static boolean isJmGODevice() {
        return "JMGO".equalsIgnoreCase(Build.MANUFACTURER) || "JMGO".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isHisenseDevice() {
        return "Hisense".equalsIgnoreCase(Build.MANUFACTURER) || "Hisense".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * 读取系统属性（android.os.SystemProperties.get），读取失败时返回默认值
     */
    public static String getPropString(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            // get is static, so the receiver is null; def is returned when the property is unset.
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            // Any reflection failure, such as the hidden class or method being unavailable, is
            // logged and def is returned.
            XLog.Log.w(TAG, "getPropString " + key + " error: " + e.getMessage());
        }
        return def;
    }

    private static boolean isAOCDevice() {
        return "AOC".equalsIgnoreCase(Build.MANUFACTURER) || "AOC".equalsIgnoreCase(Build.BRAND);
    }

    private static boolean contains(String value, String part) {
        // part must be given in lower case, because only value is lowered; a null value is false.
        return value != null && value.toLowerCase().contains(part);
    }
}
