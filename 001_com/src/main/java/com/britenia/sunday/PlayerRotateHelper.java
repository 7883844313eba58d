/*
 * Persists the chosen content rotation through CacheHelper and applies it to a FrameLayout by
 * resizing it and rotating it around its centre. isVerticalLayout combines the stored degree with
 * App.isVerticalScreen() to tell whether the rotated content is portrait. Any degree is stored as
 * given, and only 90 and 270 swap the layout size.
 */
package com.britenia.sunday;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.port.ViewPortFactory;

/**
 * 内容旋转：保存用户选择的旋转角度（0/90/180/270），并把页面内容按该角度旋转显示
 */
public class PlayerRotateHelper {
    private static final String TAG = "PlayerRotateHelper";

    /**
     * AppConfigActivity checks this key to decide whether the orientation step is done.
     */
    private static final String KEY_ROTATE_DEGREE = "rotatedegree";

    public static void setPlayerRotateDegree(int degree) {
        // There is no range check: any int, including negatives or 45, is stored and later passed
        // to setRotation.
        CacheHelper.cache(KEY_ROTATE_DEGREE, degree);
    }

    /**
     * 0 until a degree has been stored.
     */
    public static int getPlayerRotateDegree() {
        return CacheHelper.getCacheInt(KEY_ROTATE_DEGREE, 0);
    }

    /**
     * Rotates the view by the stored degree.
     */
    public static void doPlayerRotate(FrameLayout view) {
        doPlayerRotate(view, getPlayerRotateDegree());
    }

    /**
     * The view must sit in a FrameLayout that fills the screen (or the matched viewport). For 90 and
     * 270 the view gets the swapped size, centered, so after rotating around its center it covers
     * the parent exactly.
     */
    public static void doPlayerRotate(FrameLayout view, int degree) {
        XLog.Log.d(TAG, "doPlayerRotate " + degree);
        FrameLayout.LayoutParams params;
        if (degree == 90 || degree == 270) {
            Rect rect = getScreenRect();
            // Width gets the screen height and height gets the width. On a 1920x1080 screen the
            // view becomes 1080x1920, centred, and after a 90 degree rotation it covers 1920x1080.
            params = new FrameLayout.LayoutParams(rect.height(), rect.width(), Gravity.CENTER);
        } else {
            // Any other degree, such as 0, 180 or 45, keeps MATCH_PARENT, so only 0 and 180 fill
            // the parent exactly after rotating.
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        }
        view.setLayoutParams(params);
        view.setRotation(degree);
    }

    /**
     * 旋转后的内容是否为竖屏布局：90/270 度时与屏幕方向相反
     */
    public static boolean isVerticalLayout() {
        int degree = getPlayerRotateDegree();
        boolean vertical = App.isVerticalScreen();
        if (degree == 90 || degree == 270) {
            // A landscape screen with the degree at 90 gives true, because the content is laid out
            // portrait.
            return !vertical;
        }
        return vertical;
    }

    /**
     * The matched viewport, or the whole display when there is none (same rule as
     * App.isVerticalScreen()).
     */
    private static Rect getScreenRect() {
        Rect viewport = ViewPortFactory.findMatchViewPort();
        if (viewport != null) {
            return viewport;
        }
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
    }
}
