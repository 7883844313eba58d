/*
 * Wraps an activity's Resources so the display metrics use a density that maps the longer side of
 * the matched viewport, or of the display, to designWidth units (1920 unless given). The density
 * is computed on the first getDisplayMetrics call and cached in fields. Every call writes the
 * cached values into the metrics object from the superclass and returns that object.
 */
package com.britenia.sunday;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.britenia.sunday.port.ViewPortFactory;

public class DesignResource extends Resources {

    private final float designWidth;
    private final Context mContext;

    public DesignResource(Context context, Resources resources) {
        this(context, resources, 1920);
    }

    public DesignResource(Context context, Resources resources, float designWidth) {
        // Copies assets, metrics and configuration from the wrapped Resources, so lookups behave
        // like the original apart from the density fields set below.
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        mContext = context;
        this.designWidth = designWidth;
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics displayMetrics = super.getDisplayMetrics();
        scaleDisplayMetrics(displayMetrics);
        return displayMetrics;
    }

    private float targetDensity;
    private int targetDensityDpi;
    private float targetScaledDensity;

    /**
     * Example: a 1280x720 screen with density 1.0 and scaledDensity 1.15 gives targetDensity 1280
     * / 1920 ≈ 0.667 and densityDpi (int)(0.667 * 160) = 106. scaledDensity becomes 1.15 / 1.0 *
     * 0.667 ≈ 0.767. The 1280-pixel side then measures 1920 dp, and the user's font scale ratio is
     * kept.
     */
    private void scaleDisplayMetrics(DisplayMetrics metrics) {
        Point screenSizePoint = getScreenSizePoint(mContext);
        int screenWidth = screenSizePoint.x;
        int screenHeight = screenSizePoint.y;
        // Zero means not computed yet. After that the cached values are reused, so later size
        // changes do not alter them.
        if (targetDensity == 0) {
            float density = metrics.density;
            float scaledDensity = metrics.scaledDensity;
            if (screenWidth > screenHeight) {
                targetDensity = screenWidth / designWidth;
            } else {
                targetDensity = screenHeight / designWidth;
            }
            targetScaledDensity = scaledDensity / density * targetDensity;
            targetDensityDpi = (int) (targetDensity * DisplayMetrics.DENSITY_DEFAULT);
        }

        metrics.density = targetDensity;
        metrics.densityDpi = targetDensityDpi;
        metrics.scaledDensity = targetScaledDensity;
    }

    /**
     * Prefers the matched viewport's size and falls back to the default display.
     */
    public static Point getScreenSizePoint(Context context) {
        Rect rect = ViewPortFactory.findMatchViewPort();
        if (rect != null) {
            return new Point(rect.width(), rect.height());
        }
        return getSystemSizePoint(context);
    }

    private static Point getSystemSizePoint(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        // getRealSize counts the whole display; before API 17 only getSize is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        return point;
    }

}
