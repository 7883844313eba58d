/*
 * Shared handlers: M posts work to the main thread, W to one background thread started at class
 * load and left running.
 */
package com.britenia.sunday.plugin.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class Worker {
    public final static Handler M = new Handler(Looper.getMainLooper());
    public final static Handler W;
    static {
        HandlerThread thread = new HandlerThread("WorkerHandler");
        thread.start();
        W = new Handler(thread.getLooper());
    }
}
