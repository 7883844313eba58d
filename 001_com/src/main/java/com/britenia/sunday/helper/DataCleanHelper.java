/*
 * Empties the app's external cache directory and keeps the directory itself. Nothing happens when
 * external storage is unmounted or the platform gives no cache directory.
 */
package com.britenia.sunday.helper;

import android.content.Context;
import android.os.Environment;

import com.britenia.common.FileUtil;

import java.io.File;

/**
 * 应用数据清理
 */
public class DataCleanHelper {

    /**
     * 清除外部存储上的应用缓存（/sdcard/Android/data/<package>/cache）。Nothing is done when the
     * external storage is not mounted.
     */
    public static void cleanExternalCache(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        File externalCacheDir = context.getExternalCacheDir();
        // getExternalCacheDir can return null even while storage is mounted, for example when the
        // directory cannot be created.
        if (externalCacheDir != null) {
            FileUtil.clearDir(externalCacheDir);
        }
    }
}
