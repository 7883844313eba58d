/*
 * Places views at Rect positions with a z order; each change reports success.
 */
package com.britenia.plugin.core;

import android.graphics.Rect;
import android.view.View;

public interface IViewContainer {
    Rect getPosition();
    boolean resize(View view, Rect newPosition);
    boolean addView(View view, Rect position, int zPos);
    boolean removeView(View view);
}
