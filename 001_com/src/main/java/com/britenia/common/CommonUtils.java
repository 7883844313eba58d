/*
 * Holds two static helpers: formatSize turns a byte count into short text with two decimals and a
 * KB, MB, GB or TB suffix, and onFullscreenToggled switches an activity's window into or out of
 * fullscreen, keep-screen-on mode.
 */
package com.britenia.common;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import java.math.BigDecimal;

public class CommonUtils {
    public static final String TAG = "CommonUtils";

    /**
     * Whole kilobytes come from long division first, so 1536 bytes gives 1.0 and prints 1.00KB,
     * and anything under 1024 bytes, negative sizes included, prints 0K. Each later step divides
     * by 1024 until the value drops below 1: 5242880 bytes is 5120 KB, then 5.0 MB, printed
     * 5.00MB.
     */
    public static String formatSize(long size) {
        double kiloByte = size / 1024L;
        if (kiloByte < 1) {
            return "0K";
        }

        double megaByte = kiloByte / 1024.0;
        if (megaByte < 1) {
            // Building the BigDecimal from Double.toString keeps the short decimal text of the
            // double, and HALF_UP rounds it to two places.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024.0;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024.0;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }

        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }

    public static void onFullscreenToggled(Activity activity, boolean enable) {
        Logger.d(TAG, "onFullscreenToggled " + enable);
        if (enable) {
            // Changed flags only take effect once the attributes are written back with
            // setAttributes.
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            activity.getWindow().setAttributes(attrs);
            // System UI visibility flags need API 14 or later; low profile dims the system bars
            // while fullscreen is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } else {
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            activity.getWindow().setAttributes(attrs);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }
}
