/*
 * Screen capture that reports a status code and Bitmap through a callback.
 */
package com.britenia.plugin.core;

import android.graphics.Bitmap;

public interface IScreenCapture {
    interface OnImageReadyCallback{
        void onImage(int code,Bitmap srcImage);
    }
    void taskScreenShot(OnImageReadyCallback cb);
}
