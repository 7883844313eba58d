/*
 * Loads and initialises the host's BuildConfig by name through the context's class loader,
 * throwing ClassNotFoundException when it is absent.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;

/**
 * 宿主的 BuildConfig 类，在宿主包名下
 */
public class HostBuildConfig {

    public static Class<?> get(Context context) throws ClassNotFoundException {
        return Class.forName(context.getPackageName() + ".BuildConfig", true, context.getClassLoader());
    }
}
