/*
 * Unrelated static helpers: full-screen window flags, a check whether this package is the default
 * home app, MD5 hex digests, random ids, and an int parser that hands off to
 * NumberUtils.tryParseInt.
 */
package com.britenia.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.Window;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Assorted helpers of the app: window bars, home-app check, ids and hashes.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Hides the navigation bar and the status bar of the window. The immersive sticky flag lets
     * the bars show briefly on a swipe and hide again by themselves.
     */
    public static void setNavigationAndStatusBar(Window window) {
        if (window == null) {
            return;
        }
        // The three LAYOUT flags lay the content out as if the bars were hidden, so the content
        // does not jump when a swipe brings the bars back over it.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * True when this app is the current default home (launcher) app, i.e. the HOME intent
     * resolves to this package. Checked each call, so it follows a change of the default home.
     */
    public static boolean isHomeApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY limits the match to activities that take the default category. When
        // several home apps exist and none is the default, the system returns its chooser
        // activity, whose package differs, so the check gives false.
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String calMD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff gives the unsigned byte value and %02x pads it to two digits, so the 16
                // digest bytes always make 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always there
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null or non-numeric text (surrounding white space ignored) returns defaultValue.
     */
    public static int tryParseInt(String text, int defaultValue) {
        return NumberUtils.tryParseInt(text, defaultValue);
    }

    /**
     * A new unique id: a random UUID without the dashes (32 hex digits).
     */
    public static String randomId() {
        // The UUID text has 36 characters, four of them dashes; removing the dashes leaves 32.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
