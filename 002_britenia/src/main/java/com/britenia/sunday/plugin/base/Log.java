/*
 * Static logging entry points for plugin code at the i, w and e levels; each passes tag and
 * message unchanged to android.util.Log.
 */
package com.britenia.sunday.plugin.base;

/**
 * 插件日志输出，转给 android.util.Log。带 args 的方法先用 String.format 格式化 msg。
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    /**
     * i(tag, msg) with no args picks the String overload instead of this one, so a plain message
     * containing % is not formatted; here a format that does not match args throws.
     */
    public static void i(String tag, String format, Object... args) {
        android.util.Log.i(tag, String.format(format, args));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void w(String tag, String format, Object... args) {
        android.util.Log.w(tag, String.format(format, args));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /**
     * Unlike i and w, errors have no formatting variant, so callers must build the message
     * themselves.
     */
    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
