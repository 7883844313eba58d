/*
 * Forwards tagged debug, info, warning and error messages unchanged to the matching XLog.Log
 * calls. The class keeps no state, and the overload with a throwable passes the throwable through
 * as it is given.
 */
package com.britenia.common;

import com.britenia.libs.qlog.XLog;

/**
 * Static log calls of the common package, in the android.util.Log style. Everything is forwarded
 * to XLog.Log, so XLog must be initialised (App.onCreate) before the first call.
 */
public class Logger {

    private Logger() {
    }

    public static void d(String tag, String msg) {
        XLog.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        XLog.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        XLog.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        XLog.Log.e(tag, msg);
    }

    /**
     * The stack trace of the throwable is appended to the message.
     */
    public static void e(String tag, String msg, Throwable throwable) {
        XLog.Log.e(tag, msg, throwable);
    }
}
