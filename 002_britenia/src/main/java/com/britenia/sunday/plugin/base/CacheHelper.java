/*
 * Reads one flag from the host app's content provider. The URI is built from the package name, the
 * fixed GLOBAL segment and the key, and the value comes from the first column of the first row.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * 读取宿主的全局缓存配置（宿主 com.britenia.sunday.helper.CacheHelper 写入的
 * content://<宿主包名>.zlzpconfig/app_cache_global/<key>）
 */
public class CacheHelper {

    private static final String GLOBAL = "app_cache_global";

    /**
     * 获取布尔类型的配置参数。只有字符串 "true" 为 true；查不到时返回默认值
     */
    public static boolean getCacheBoolean(Context context, String key, boolean defaultValue) {
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".zlzpconfig/" + GLOBAL + "/" + key);

        boolean value = defaultValue;

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        // No matching provider, or a failed query, yields null, so the default is returned.
        if (cursor == null) {
            return value;
        }

        try {
            if (cursor.moveToNext()) {
                // Any other text, including "TRUE", "false" or null, gives false rather than the
                // default; the default applies only when there is no row.
                value = "true".equals(cursor.getString(0));
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // Closed in finally, so the cursor is released even when reading the column throws.
            cursor.close();
        }

        return value;
    }
}
