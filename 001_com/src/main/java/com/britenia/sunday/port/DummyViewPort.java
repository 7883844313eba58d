/*
 * Always-matching viewport with a fixed 800 by 800 rectangle at the origin; the context is
 * ignored.
 */
package com.britenia.sunday.port;

import android.content.Context;
import android.graphics.Rect;

public class DummyViewPort extends ViewPortBase {

    private static final String TAG = "DummyViewPort";

    public DummyViewPort(Context context) {
        setRect(new Rect(0, 0, 800, 800));
    }

}
