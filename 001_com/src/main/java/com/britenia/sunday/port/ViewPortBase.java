/*
 * Shared state for viewport sources: a port matches once a subclass sets a non-null rectangle, and
 * get returns null otherwise.
 */
package com.britenia.sunday.port;

import android.graphics.Rect;

class ViewPortBase implements ViewPort {

    private Rect mRect = null;

    protected void setRect(Rect rect) {
        mRect = rect;
    }

    @Override
    public final boolean test() {
        return mRect != null;
    }

    @Override
    public final Rect get() {
        return test() ? mRect : null;
    }

}
