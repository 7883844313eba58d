/*
 * Detects a specific set-top-box vendor library through reflection and reads system values from it
 * by method name. A single lazily created instance holds the loaded class and the library object
 * returned by its static getInstance. The device counts as valid only if both are present and a
 * getMac call returned a non-empty value. invoke calls a no-argument method by name and returns
 * its result as a string, or null on any failure.
 */
package com.britenia.sunday.helper;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

//咪咕盒子
public class MiguStbInfo {
    private static MiguStbInfo sInstance = null;
    private Class<?> classGetSysInfo;
    private Object instance;

    /**
     * Any throwable, such as a missing class on other devices, leaves instance null instead of
     * propagating.
     */
    private MiguStbInfo(Context context) {
        try {
            classGetSysInfo = Class.forName("com.shcmcc.tools.GetSysInfo");

            // 通过反射获取 GetSysInfo 单例
            Method getInstanceMethod = classGetSysInfo.getDeclaredMethod("getInstance", String.class, String.class, Context.class);
            instance = getInstanceMethod.invoke(null, "10086", "", context);
            Method getMacMethod = classGetSysInfo.getDeclaredMethod("getMac", null);
            String mac = (String) getMacMethod.invoke(instance, null);
            if (TextUtils.isEmpty(mac)) {
                instance = null;
            }
        } catch (Throwable e) {
            instance = null;
        }
    }

    /**
     * 检查设备是不是migu机顶盒
     *
     * @return boolean
     */
    public static boolean isValid(Context context) {
        obtainInstance(context);
        return sInstance != null && sInstance.classGetSysInfo != null && sInstance.instance != null;
    }

    /**
     * Synchronized so that concurrent first calls create one instance; a failed probe is kept as
     * well, so detection is never retried.
     */
    private static synchronized void obtainInstance(Context context) {
        if (sInstance != null) {
            return;
        }
        sInstance = new MiguStbInfo(context);
    }

    public static String invoke(Context context, String name) {
        if (!isValid(context)) {
            return null;
        }
        String ret = null;
        try {

            // Only methods declared directly on that class are found; an inherited method throws
            // here, and the result is null.
            Method method = sInstance.classGetSysInfo.getDeclaredMethod(name, null);
            method.setAccessible(true);
            Object val = method.invoke(sInstance.instance, null);
            // String.valueOf turns a null result into the text "null", not a null reference.
            ret = String.valueOf(val);
        } catch (Throwable e) {
            ret = null;
        }

        return ret;
    }
}
