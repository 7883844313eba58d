/*
 * Device checks for plugin code: orientation comes from a matching viewport or from the display,
 * and maker or platform comes from Build fields by exact or substring match, ignoring case.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;

import com.britenia.sunday.plugin.base.ui.ViewPortFactory;

/**
 * 设备信息判断
 */
public class DeviceInfo {

    /**
     * 是否竖屏：有匹配的视口时按视口，否则按屏幕；高严格大于宽才算竖屏
     */
    public static boolean isVerticalScreen(Context context) {
        // A viewport found for this device overrides the real display size.
        Rect viewport = ViewPortFactory.findMatchViewPort();
        if (viewport != null) {
            return viewport.height() > viewport.width();
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // A square display, such as 1080 by 1080, counts as landscape; the metrics follow the
        // current rotation.
        return displayMetrics.heightPixels > displayMetrics.widthPixels;
    }

    /**
     * 小米设备
     */
    public static boolean isXiaomiDevice() {
        // Compared ignoring case, so the lower-case literal matches any capitalisation of the
        // manufacturer.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * 红米设备
     */
    public static boolean isRedmiDevice() {
        return "redmi".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * 华为设备
     */
    public static boolean isHuaweiDevice() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "huawei".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * 荣耀设备
     */
    public static boolean isHonorDevice() {
        return "honor".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * 广西广电 TVOS 平台设备
     */
    public static boolean isGuangXiTVOSDevice() {
        // Substring match, so any manufacturer or brand that contains the word, in any case,
        // qualifies.
        return containsIgnoreCase(Build.MANUFACTURER, "guangxi") || containsIgnoreCase(Build.BRAND, "guangxi");
    }

    private static boolean containsIgnoreCase(String text, String part) {
        // part must be lower case, because only text is lowered; null text gives false.
        return text != null && text.toLowerCase().contains(part);
    }
}
