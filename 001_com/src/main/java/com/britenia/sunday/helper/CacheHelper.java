/*
 * Key-value cache kept behind a ContentProvider whose authority is the package name plus
 * ".zlzpconfig", under the GLOBAL namespace. Writes insert a one-pair ContentValues at the
 * namespace URI. Reads and deletes append the key as another path segment, and reads use column 0
 * of the first row. containsKey queries a separate "contains" path. Every read falls back to its
 * default when the cursor is null, has no rows, or throws while being read.
 */
package com.britenia.sunday.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.britenia.common.lib.IOUtils;
import com.britenia.sunday.App;

/**
 * 缓存辅助类
 */
public class CacheHelper {

    /**
     * Namespace segment that appears in every URI this class builds.
     */
    public static final String GLOBAL = "app_cache_global";

    /**
     * 缓存字符串值
     *
     * @param key   key
     * @param value 值
     */
    public static void cache(String key, String value) {
        Context context = App.i();
        ContentResolver contentResolver = context.getContentResolver();
        // Each call stores exactly one pair. The three cache overloads differ only in the value
        // type put into ContentValues; the provider decides how it is stored.
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".zlzpconfig/" + GLOBAL);

        ContentValues values = new ContentValues();
        values.put(key, value);

        contentResolver.insert(uri, values);
    }

    /**
     * 缓存布尔值
     *
     * @param key   key
     * @param value 值
     */
    public static void cache(String key, boolean value) {
        Context context = App.i();
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".zlzpconfig/" + GLOBAL);

        ContentValues values = new ContentValues();
        // The value is stored as a Boolean, but getCacheBoolean reads it back as text and compares
        // it to "true". The round trip therefore depends on the provider returning that text form.
        values.put(key, value);

        contentResolver.insert(uri, values);
    }

    /**
     * 缓存整型值
     *
     * @param key   key
     * @param value 值
     */
    public static void cache(String key, int value) {
        Context context = App.i();
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".zlzpconfig/" + GLOBAL);

        ContentValues values = new ContentValues();
        values.put(key, value);

        contentResolver.insert(uri, values);
    }

    /**
     * 获取整型缓存值
     *
     * @param key key
     */
    public static int getCacheInt(String key) {
        // A missing key reads as 0, the same as a stored 0; containsKey tells the two apart.
        return getCacheInt(key, 0);
    }

    /**
     * 获取整型缓存值
     *
     * @param key          key
     * @param defaultValue 默认值
     */
    public static int getCacheInt(String key, int defaultValue) {
        Context context = App.i();
        ContentResolver contentResolver = context.getContentResolver();
        // The key is concatenated as a raw path segment; Uri.parse does no encoding.
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".zlzpconfig/" + GLOBAL + "/" + key);

        int value = defaultValue;

        // A null cursor returns the default without touching the provider's data.
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor == null) {
            return value;
        }

        try {
            // The break limits the loop to one row. Zero rows leave the default, and only column 0
            // of the first row is read.
            while (cursor.moveToNext()) {
                value = cursor.getInt(0);
                break;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // The cursor is closed on every path after a successful query, including when the read
            // throws.
            IOUtils.closeQuietly(cursor);
        }

        return value;
    }

    /**
     * 获取字符串缓存值
     *
     * @param key key
     */
    public static String getCacheString(String key) {
        // A default of null lets callers tell an absent key from an empty string.
        return getCacheString(key, null);
    }

    /**
     * 获取字符串缓存值
     *
     * @param key          key
     * @param defaultValue 默认值
     */
    public static String getCacheString(String key, String defaultValue) {
        Context context = App.i();
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".zlzpconfig/" + GLOBAL + "/" + key);

        String value = defaultValue;

        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor == null) {
            return value;
        }

        try {
            while (cursor.moveToNext()) {
                value = cursor.getString(0);
                break;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        return value;
    }

    /**
     * 根据 key 删除缓存数据
     *
     * @param key key
     */
    public static void removeCache(String key) {
        Context context = App.i();
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".zlzpconfig/" + GLOBAL + "/" + key);

        // 兼容Android R版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contentResolver.delete(uri, null);
        } else {
            contentResolver.delete(uri, null, null);
        }
    }

    /**
     * 获取布尔类型的配置参数
     *
     * @param key key
     */
    public static boolean getCacheBoolean(String key) {
        return getCacheBoolean(key, false);
    }

    /**
     * 获取布尔类型的配置参数，支持默认值
     *
     * @param key          key
     * @param defaultValue 默认值
     */
    public static boolean getCacheBoolean(String key, boolean defaultValue) {
        Context context = App.i();
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".zlzpconfig/" + GLOBAL + "/" + key);

        boolean value = defaultValue;

        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor == null) {
            return value;
        }

        try {
            while (cursor.moveToNext()) {
                String val = cursor.getString(0);
                // Any stored text other than exactly "true", including null, "TRUE" or "1", yields
                // false. The default survives only when no row comes back or the cursor is null.
                value = "true".equals(val);
                break;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        return value;
    }

    /**
     * 检索应用缓存参数中是否存在指定的 key
     *
     * @param key key
     */
    public static boolean containsKey(String key) {
        Context context = App.i();
        ContentResolver contentResolver = context.getContentResolver();
        // The "contains" prefix sits before the namespace, so the provider answers whether the key
        // exists. The reply is parsed like a boolean string, and no reply means false.
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".zlzpconfig/contains/" + GLOBAL + "/" + key);

        boolean value = false;

        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor == null) {
            return value;
        }

        try {
            while (cursor.moveToNext()) {
                String val = cursor.getString(0);
                value = "true".equals(val);
                break;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        return value;
    }
}
