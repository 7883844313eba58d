/*
 * Returns the orientation of the activity's current resource configuration, and passes
 * ORIENTATION_UNDEFINED (0) through unchanged.
 */
package com.britenia.sunday.helper;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * 屏幕方向
 */
public class ScreenOrientationHelper {

    /**
     * 当前屏幕方向：Configuration.ORIENTATION_PORTRAIT(1) 或 ORIENTATION_LANDSCAPE(2)
     */
    public static int getOrientation(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        return configuration.orientation;
    }
}
