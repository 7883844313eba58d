/*
 * Finds a class by name at runtime and calls its public static no-argument findMatchViewPort,
 * returning null if the class or method is absent, the call fails or the result is not a Rect.
 */
package com.britenia.sunday.plugin.base.ui;

import android.graphics.Rect;

import java.lang.reflect.Method;

public class ViewPortFactory {

    public static Rect findMatchViewPort() {
        try {
            Class<?> fcClazz = Class.forName("com.britenia.sunday.port.ViewPortFactory");
            Method factoryMethod = fcClazz.getMethod("findMatchViewPort");

            return (Rect) factoryMethod.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
