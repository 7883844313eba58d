/*
 * Stores and reads strings in one private SharedPreferences file, under keys passed through
 * StringUtils.calMD5. setUp must run first, since both accessors use the stored Context.
 */
package com.britenia.sunday.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheUtils {

    private static final String MANAGER_CACHE = "plugin-manager-cache";
    private static Context mContext;

    public static void setUp(Context context) {
        mContext = context;
    }

    public static void cacheString(String baseKey, String content) {

        String keyFile = StringUtils.calMD5(baseKey);
        SharedPreferences sp = mContext.getSharedPreferences(MANAGER_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(keyFile, content);
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        editor.commit();
    }

    public static String getCacheAsString(String baseKey) {
        String keyFile = StringUtils.calMD5(baseKey);
        SharedPreferences sp = mContext.getSharedPreferences(MANAGER_CACHE, Context.MODE_PRIVATE);
        // Returns null when nothing was cached under this key.
        return sp.getString(keyFile, null);
    }
}
