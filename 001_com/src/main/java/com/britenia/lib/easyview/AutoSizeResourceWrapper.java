/*
 * Resources whose getDisplayMetrics writes scaled density values into the metrics before returning
 * them. On the first call, scaleDisplayMetrics works out the target values from widthPixels and
 * the AutoSize settings and caches them in the three target fields. It writes them onto the
 * metrics on that call and on every later call.
 */
package com.britenia.lib.easyview;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Resources whose density is scaled so that the screen width is AutoSize.designSizeInDp dp wide,
 * e.g. a 1280 px wide screen with a 1920 dp design gets density 0.667. Sizes in dp from layouts
 * and dimens then take the same share of the screen on every device. When isSupportSp is set the
 * sp scale follows too, keeping the user's font scale.
 * <p>
 * The display's own metrics are the starting point, not the base's: an activity wraps its
 * resources while it is being attached, before it has a window, and a base that scales itself
 * (DesignResource) cannot measure the screen then.
 */
public class AutoSizeResourceWrapper extends Resources {

    private final AutoSize autoSize;

    /**
     * Zero means the targets are not computed yet; scaleDisplayMetrics tests only this field to
     * decide.
     */
    private float targetDensity;
    private int targetDensityDpi;
    private float targetScaledDensity;

    public AutoSizeResourceWrapper(Resources base, AutoSize autoSize) {
        super(base.getAssets(), Resources.getSystem().getDisplayMetrics(), base.getConfiguration());
        this.autoSize = autoSize;
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        // Changes this instance's own metrics object in place, which is the one the resource
        // lookups use; the base Resources stay untouched.
        DisplayMetrics displayMetrics = super.getDisplayMetrics();
        scaleDisplayMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * The values are computed once, from the width and densities first seen, and set again on
     * every call.
     */
    private void scaleDisplayMetrics(DisplayMetrics metrics) {
        if (targetDensity == 0) {
            targetDensity = metrics.widthPixels / autoSize.designSizeInDp;
            // densityDpi is the density times 160, truncated to an int: 0.667 gives 106.
            targetDensityDpi = (int) (targetDensity * 160);
            // scaledDensity / density is the user's font scale, so the font scale survives the
            // rescaling. With density 2.0, scaledDensity 2.3 and a target of 0.667, sp becomes
            // 1.15 x 0.667 = 0.767. Without isSupportSp the display's scaledDensity is kept as it
            // is.
            targetScaledDensity = autoSize.isSupportSp
                    ? metrics.scaledDensity / metrics.density * targetDensity
                    : metrics.scaledDensity;
        }
        metrics.density = targetDensity;
        metrics.densityDpi = targetDensityDpi;
        // Writing the cached values on every call means the returned metrics always carry them,
        // whatever was written into the object since the last call.
        metrics.scaledDensity = targetScaledDensity;
    }
}
