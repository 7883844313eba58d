/*
 * Returns the cookie string for an http or https URL, picking the source by browser engine. When
 * BrowserEngineHelper reports XWalk, the cookie is read through XWalkCookieManager by reflection,
 * but only after enableXwalkCookie has been called. Otherwise the string cached under
 * "BrowserCookie" is returned. The reflected manager and method are kept in static fields after
 * first use, and any exception ends in null.
 */
package com.britenia.sunday.helper;

import android.text.TextUtils;

import com.britenia.libs.qlog.XLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QsyCookieManager {
    private static final String TAG = "QsyCookieManager";
    /**
     * Until enableXwalkCookie runs, the XWalk path returns an empty string rather than null, so
     * callers can tell "disabled" from "failed".
     */
    private static boolean xwalkCookieEnabled = false;
    public static void enableXwalkCookie() {
        xwalkCookieEnabled = true;
    }
    /**
     * Reflected XWalkCookieManager instance, created on the first XWalk lookup and reused by later
     * calls.
     */
    private static Object cookieManager;
    private static Method getCookieMethod;

    public static String getCookie(String url) {
        // The "http" prefix test also admits "https"; null, empty and other schemes give null.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return null;
        }
        try {
            if (BrowserEngineHelper.isXWalkEnabled()) {
                if (!xwalkCookieEnabled) {
                    return "";
                }
                return getCookieFromXwalk(url);
            } else {
                return compatGetCookie(url);
            }
        } catch (Exception e) {
        }
        return null;
    }

    private static String getCookieFromXwalk(String url) {
        try {
            // Reuse is taken only when both the instance and the method are cached. If the method
            // lookup failed after the instance was created, the next call builds both again.
            if (cookieManager != null && getCookieMethod != null) {
                Object o = getCookieMethod.invoke(cookieManager, url);
                // A non-String result, including null from XWalk, is returned as null.
                if (o instanceof String) {
                    return (String) o;
                }
                return null;
            }
            Class<?> clazz = Class.forName("org.xwalk.core.XWalkCookieManager");
            cookieManager = clazz.newInstance();
            Method getCookieMethod = clazz.getDeclaredMethod("getCookie", String.class);
            QsyCookieManager.getCookieMethod = getCookieMethod;
            Object ret = getCookieMethod.invoke(cookieManager, url);
            if (ret instanceof String) {
                return (String) ret;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                InstantiationException | InvocationTargetException e) {
        }
        return null;
    }

    private static String getCookieFromJava(String url) {
        CookieManager localCookieManager = new CookieManager();
        try {
            Map<String, List<String>> cookies = localCookieManager.get(URI.create(url), new HashMap<>());
            if (cookies == null || cookies.isEmpty()) {
                return null;
            }
            List<String> cookieHeaders = cookies.get("Cookie");
            for(String cookie: cookieHeaders){
                XLog.Log.i(TAG, "getCookieFromJava ==> " + cookie);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getCookieFromAndroid(String url) {
        android.webkit.CookieManager webViewCookieManager = android.webkit.CookieManager.getInstance();
        String cookie = webViewCookieManager.getCookie(url);
        XLog.Log.i(TAG, "getCookieFromAndroid ==> " + cookie);
        return cookie;
    }

    private static String compatGetCookie(String url) {
        // Reads the value stored under "BrowserCookie", defaulting to an empty string when nothing
        // is cached, so this path never returns null.
        String cookie = CacheHelper.getCacheString("BrowserCookie", "");
        XLog.Log.i(TAG, "compatGetCookie ==> " + cookie);
        return cookie;
    }
}
