/*
 * Wraps the base Log calls so each message carries a tag made of a fixed prefix plus a name; every
 * getLogger call builds a new instance.
 */
package com.britenia.sunday.plugin.v2.log;

import com.britenia.sunday.plugin.base.Log;

public class Logger {
    private static final String LOG_PREFIX = "ZLPM@";
    private final String tag;

    private Logger(String name) {
        this.tag = LOG_PREFIX + name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public static Logger getLogger(Class clz) {
        // Uses the simple class name, so two classes with the same simple name in different
        // packages log under one tag.
        return getLogger(clz.getSimpleName());
    }

    public void i(String info) {
        Log.i(tag, info);
    }

    public void i(String info, Throwable tr) {
        Log.i(tag, info, tr);
    }

    public void e(String info) {
        Log.e(tag, info);
    }

    public void e(String info, Throwable tr) {
        Log.e(tag, info, tr);
    }
}
