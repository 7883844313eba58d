/*
 * Contract for a viewport source: whether it matched, and its rectangle.
 */
package com.britenia.sunday.port;

import android.graphics.Rect;

public interface ViewPort {

    boolean test();

    Rect get();
}
