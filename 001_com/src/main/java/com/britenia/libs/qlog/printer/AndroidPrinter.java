/*
 * Sends every message straight to logcat at the given level and tag, with no buffering, splitting
 * or added prefix.
 */
package com.britenia.libs.qlog.printer;

import android.util.Log;

/**
 * 打印到 logcat (android.util.Log)
 */
public class AndroidPrinter implements Printer {

    /**
     * logcat adds time, pid and level itself, so the message is passed as it is. android.util.Log
     * rejects a null message, which is printed as "null" instead.
     */
    @Override
    public void println(int level, String tag, String message) {
        Log.println(level, tag, String.valueOf(message));
    }
}
