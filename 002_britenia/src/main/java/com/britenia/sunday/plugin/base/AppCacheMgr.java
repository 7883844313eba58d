/*
 * Static helpers that delete cached app data in three scopes. cleanAllCache deletes every location
 * that cleanMediaCache does, plus a second proxy directory, the mini-app and manager directories
 * and the libs directory. cleanWebViewCache touches only the browser-engine directories and the
 * cache directory. Each method builds its target list from the storage directory that StorageUtils
 * returns and from the app's private directories, then passes each entry to FileUtil.delete.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;

import java.io.File;

public class AppCacheMgr {
    /**
     * The private constructor keeps this class static-only.
     */
    private AppCacheMgr() {
    }

    /**
     * 清除媒体缓存数据
     */
    public static void cleanMediaCache(Context context) {
        //外部存储内容: http 缓存/内容缓存/同步目录
        String storageDir = StorageUtils.getStorageDir(context);
        // Folders under the storage directory that StorageUtils returns are deleted one by one,
        // reusing the same variable.
        File diskCacheDir = new File(storageDir, "http_cache");
        FileUtil.delete(diskCacheDir);
        diskCacheDir = new File(storageDir, "zlzpProxy");
        FileUtil.delete(diskCacheDir);
        diskCacheDir = new File(storageDir, "sync");
        FileUtil.delete(diskCacheDir);

        //内部存储内容:  浏览器代理缓存/"bugly","crashrecord","textures","webview","hws_webview","x5webview","xwalkcore"
        String appDataDir = context.getCacheDir().getParentFile().getAbsolutePath();
        // Context.getDir creates a directory when it is missing, so each of these calls may create
        // a directory just before it is deleted.
        for (File file : new File[]{
                context.getDir("bugly", Context.MODE_PRIVATE),
                context.getDir("crashrecord", Context.MODE_PRIVATE),
                context.getDir("textures", Context.MODE_PRIVATE),

                context.getDir("webview", Context.MODE_PRIVATE),
                context.getDir("hws_webview", Context.MODE_PRIVATE),
                context.getDir("x5webview", Context.MODE_PRIVATE),
                context.getDir("xwalkcore", Context.MODE_PRIVATE),

                context.getCacheDir(),
                context.getFilesDir(),
                new File(appDataDir, "databases"),
        }) {
            FileUtil.delete(file);
        }
    }

    /**
     * 清理应用所有缓存数据
     */
    public static void cleanAllCache(Context context) {
        //外部存储内容: http 缓存/内容缓存/同步目录
        String storageDir = StorageUtils.getStorageDir(context);
        File diskCacheDir = new File(storageDir, "http_cache");
        FileUtil.delete(diskCacheDir);
        diskCacheDir = new File(storageDir, "zlzpProxy");
        FileUtil.delete(diskCacheDir);
        // Only the full clean removes this second proxy folder.
        diskCacheDir = new File(storageDir, "zlzpProxyV2");
        FileUtil.delete(diskCacheDir);
        diskCacheDir = new File(storageDir, "sync");
        FileUtil.delete(diskCacheDir);

        //内部存储内容:  浏览器代理缓存/"bugly","crashrecord","textures","webview","hws_webview","x5webview","xwalkcore"
        String appDataDir = context.getCacheDir().getParentFile().getAbsolutePath();
        // Besides the locations covered by cleanMediaCache, this list adds the three mini-app and
        // manager directories and the libs folder under the app data directory.
        for (File file : new File[]{
                context.getDir("bugly", Context.MODE_PRIVATE),
                context.getDir("crashrecord", Context.MODE_PRIVATE),
                context.getDir("textures", Context.MODE_PRIVATE),

                context.getDir("webview", Context.MODE_PRIVATE),
                context.getDir("hws_webview", Context.MODE_PRIVATE),
                context.getDir("x5webview", Context.MODE_PRIVATE),
                context.getDir("xwalkcore", Context.MODE_PRIVATE),

                // 小程序缓存
                context.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE),
                context.getDir("manager-working-dir", Context.MODE_PRIVATE),
                context.getDir("manager-update-dir", Context.MODE_PRIVATE),

                context.getCacheDir(),
                context.getFilesDir(),
                new File(appDataDir, "databases"),
                new File(appDataDir, "libs")
        }) {
            FileUtil.delete(file);
        }
    }

    /**
     * 清理浏览器缓存数据
     */
    public static void cleanWebViewCache(Context context) {
        //内部存储内容:  "webview","hws_webview","x5webview","xwalkcore" 及缓存目录
        for (File file : new File[]{
                context.getDir("webview", Context.MODE_PRIVATE),
                context.getDir("hws_webview", Context.MODE_PRIVATE),
                context.getDir("x5webview", Context.MODE_PRIVATE),
                context.getDir("xwalkcore", Context.MODE_PRIVATE),

                context.getCacheDir()
        }) {
            FileUtil.delete(file);
        }
    }


}
