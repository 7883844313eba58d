package com.britenia.common.cache;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.britenia.common.FileUtil;
import com.britenia.common.lib.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Description: Resolves the cache storage directory and clears cached data
 */
public class CacheCompat {

    private static final String TAG = "CacheCompat";
    /**
     * Set on the first successful resolution and never reset, so every later call returns that
     * same path.
     */
    private static String storageDir;

    private CacheCompat() {
    }


    /**
     * Get the cache directory of the app: the external cache directory if it is writable,
     * otherwise the internal cache directory
     *
     * @param context context
     * @return address
     */
    public static String getStorageDir(Context context) {
        // Once a path is cached, the context argument is ignored, even if null.
        if (! TextUtils.isEmpty(storageDir)) {
            return storageDir;
        }
        // A null context yields null only while nothing has been cached yet.
        if (context == null) {
            return null;
        }
        File dir = context.getExternalCacheDir();
        if (dir != null) {
            if (! dir.exists()) {
                // The mkdirs result is ignored; existence is checked again below instead.
                dir.mkdirs();
            }
            // Existing is not enough: an actual write test decides whether external storage is
            // used.
            if (dir.exists() && testStorageCanWrite(dir)) {
                storageDir = dir.getAbsolutePath();
                return storageDir;
            }
        }
        // Fallback is the internal cache directory, which is then cached like the external one.
        storageDir = context.getCacheDir().getAbsolutePath();
        return storageDir;
    }


    /**
     * Get a named sub-directory of the storage directory (see getStorageDir), created if missing,
     * e.g. getCacheDir(ctx, "http_cache") is the http_cache directory in it.
     *
     * @param context context
     * @param name    name of the sub-directory
     * @return the directory
     */
    public static File getCacheDir(Context context, String name) {
        File dir = new File(getStorageDir(context), name);
        if (! dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Get a named directory on the shared external storage, which outlives cache cleaning and
     * reinstalls (writing needs WRITE_EXTERNAL_STORAGE). When no external storage is mounted a
     * directory under the internal files directory is returned instead. The directory is not
     * created here.
     *
     * @param context context
     * @param name    name of the directory
     * @return the directory
     */
    public static File getExternalDir(Context context, String name) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new File(Environment.getExternalStorageDirectory(), name);
        }
        return new File(context.getFilesDir(), name);
    }

    /**
     * Determine if the directory is writable
     *
     * @param dir directory
     * @return Whether it is writable
     */
    private static boolean testStorageCanWrite(File dir) {
        if (dir != null && dir.exists()) {
            // The timestamp in the name avoids clashing with a leftover probe file from an earlier
            // run.
            File file = new File(dir, ".test_" + System.currentTimeMillis());
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = null;
            try {
                file.createNewFile();
                fos = new FileOutputStream(file);
                fos.write((System.currentTimeMillis() + "").getBytes());
                fos.flush();
                boolean isExists = file.exists();
                if (isExists) {
                    Log.i(TAG, "test file success: " + dir.getAbsolutePath());
                    return true;
                }
            } catch (IOException e) {
                // treated as not writable
            } finally {
                IOUtils.closeQuietly(fos);
                // The probe file is removed on success and failure alike, so the test leaves
                // nothing behind.
                file.delete();
            }
            Log.w(TAG, "test file failed: " + dir.getAbsolutePath());
        }
        return false;
    }

    /**
     * Clear cache
     *
     * @param context context
     */
    public static void cleanAllCache(Context context) {
        // Context must be non-null here: it is dereferenced directly below.
        String baseCacheDir = getStorageDir(context);
        File httpCacheDir = new File(baseCacheDir, "http_cache");
        FileUtil.delete(httpCacheDir);
        File zlzpProxy = new File(baseCacheDir, "zlzpProxy");
        FileUtil.delete(zlzpProxy);

        // The app data directory is the parent of the cache dir; databases and libs are built from
        // it.
        String packageDir = context.getCacheDir().getParentFile().getAbsolutePath();
        // Context.getDir creates the directory if missing, so it may be created just before being
        // deleted.
        File bugly = context.getDir("bugly", Context.MODE_PRIVATE);
        File crashrecord = context.getDir("crashrecord", Context.MODE_PRIVATE);
        File textures = context.getDir("textures", Context.MODE_PRIVATE);
        File webview = context.getDir("webview", Context.MODE_PRIVATE);
        File xwalkcore = context.getDir("xwalkcore", Context.MODE_PRIVATE);
        File zlzpMiniApp = context.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE);
        File managerWorkingDir = context.getDir("manager-working-dir", Context.MODE_PRIVATE);
        File managerUpdateDir = context.getDir("manager-update-dir", Context.MODE_PRIVATE);

        File sysCache = context.getCacheDir();
        File sysFile = context.getFilesDir();
        File sysDatabases = new File(packageDir, "databases");
        File sysLibs = new File(packageDir, "libs");
        File[] files = new File[] {
                bugly,
                crashrecord,
                textures,
                webview,
                xwalkcore,
                zlzpMiniApp,
                managerWorkingDir,
                managerUpdateDir,
                sysCache,
                sysFile,
                sysDatabases,
                sysLibs,
        };
        for (File file : files) {
            FileUtil.delete(file);
        }
    }

    /**
     * Same as cleanAllCache but keeps the plugin directories and libs.
     */
    public static void cleanMediaCache(Context context) {
        String baseCacheDir = getStorageDir(context);
        File httpCacheDir = new File(baseCacheDir, "http_cache");
        FileUtil.delete(httpCacheDir);
        File zlzpProxy = new File(baseCacheDir, "zlzpProxy");
        FileUtil.delete(zlzpProxy);

        String packageDir = context.getCacheDir().getParentFile().getAbsolutePath();
        File bugly = context.getDir("bugly", Context.MODE_PRIVATE);
        File crashrecord = context.getDir("crashrecord", Context.MODE_PRIVATE);
        File textures = context.getDir("textures", Context.MODE_PRIVATE);
        File webview = context.getDir("webview", Context.MODE_PRIVATE);
        File xwalkcore = context.getDir("xwalkcore", Context.MODE_PRIVATE);

        File sysCache = context.getCacheDir();
        File sysFile = context.getFilesDir();
        File sysDatabases = new File(packageDir, "databases");
        File[] files = new File[] {
                bugly,
                crashrecord,
                textures,
                webview,
                xwalkcore,
                sysCache,
                sysFile,
                sysDatabases,
        };
        for (File file : files) {
            FileUtil.delete(file);
        }
    }

    /**
     * Deletes only the plugin directories that cleanMediaCache leaves in place.
     */
    public static void cleanPluginFileCache(Context context) {
        File zlzpMiniApp = context.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE);
        File managerWorkingDir = context.getDir("manager-working-dir", Context.MODE_PRIVATE);
        File managerUpdateDir = context.getDir("manager-update-dir", Context.MODE_PRIVATE);

        File[] files = new File[] {
                zlzpMiniApp,
                managerWorkingDir,
                managerUpdateDir,
        };
        for (File file : files) {
            FileUtil.delete(file);
        }
    }
}
