/*
 * Produces an unpacked, verified plugin package on local storage for a MiniApp. getPackageSync
 * first checks whether the unzip directory already holds a matching app.json and plugin APK. If
 * not, it copies the zip from host assets or, failing that, downloads it, then unzips it and
 * verifies again, reporting progress through LoadMiniAppContext along the way. Both copy paths
 * write to a ".tmp" file that replaces the target only after the whole stream is written.
 * getMgrPackage uses only the download step.
 */
package com.britenia.sunday.plugin.v2.download;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.MyPlugin;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;
import com.britenia.sunday.plugin.utils.ExceptionUtil;
import com.britenia.sunday.plugin.utils.FileUtils;
import com.britenia.sunday.plugin.utils.StringUtils;
import com.britenia.sunday.plugin.v2.LoadMiniAppContext;
import com.britenia.sunday.plugin.v2.LoadResult;
import com.britenia.sunday.plugin.v2.ManagerConfig;
import com.britenia.sunday.plugin.v2.log.Logger;
import com.britenia.sunday.plugin.v2.model.MiniApp;
import com.britenia.sunday.plugin.v2.model.MiniAppPackage;
import com.britenia.sunday.plugin.v2.storage.MiniAppFileMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public enum PackageLoader {
    // 包加载器
    I;

    private static Logger log = Logger.getLogger(PackageLoader.class);

    /**
     * Steps run in order: cache check, assets, remote download, unzip, verify. The result of the
     * first failing step is returned, and a successful package has its main class set by
     * verification.
     */
    public LoadResult<MiniAppPackage> getPackageSync(MiniApp miniApp, LoadMiniAppContext context) {
        MiniAppPackage appPackage = new MiniAppPackage(miniApp);
        // These paths must be set first, because verification reads the unzip directory and
        // unzipPackage reads the origin file.
        appPackage.setLocalOriginFile(MiniAppFileMgr.getStoreFile(miniApp));
        appPackage.setLocalUnzipDir(MiniAppFileMgr.getUnzipDir(miniApp));
        appPackage.setPluginFile(MiniAppFileMgr.getPluginFile(miniApp));

        // A cache hit needs a previous unzip that left app.json with the same appId and version,
        // plus android/plugin.apk. In that case nothing is copied or downloaded.
        boolean hitCache = verifyPackageAndFindMainClass(appPackage);
        // 成功
        if (hitCache) {
            return LoadResult.success(appPackage);
        }

        // 1. 从asset里加载包
        LoadResult result = tryLoadFromAssets(appPackage, context);
        // Any asset failure, including a no-space result, falls through to the download, and the
        // asset result is discarded.
        if (!result.isSuccess()) {
            // 从assets中加载失败，从云服务器下载
            result = loadFromRemote(appPackage, context);
        }
        boolean loaded = result.isSuccess();
        if (!loaded) {
            // 包加载失败
            log.e("load package failed.");
            return result;
        }

        // 解压缩
        result = unzipPackage(appPackage);
        context.onProgress();
        boolean success = result.isSuccess();
        if (!success) {
            log.e(String.format("%s unzip package failed.", miniApp));
            return result;
        }
        // 解压完后需要重新检查文件正确性
        success = verifyPackageAndFindMainClass(appPackage);
        if (!success) {
            return LoadResult.ERROR_FILE_FORMAT;
        }
        return LoadResult.success(appPackage);
    }
    
    /**
     * Only downloads into the manager store file. The unzip directory is null, so this package
     * must not reach verifyPackageAndFindMainClass, which calls exists() on that directory.
     */
    public LoadResult<MiniAppPackage> getMgrPackage(MiniApp miniApp, LoadMiniAppContext context) {
        MiniAppPackage appPackage = new MiniAppPackage(miniApp);
        appPackage.setLocalOriginFile(MiniAppFileMgr.getMgrStoreFile(miniApp));
        appPackage.setLocalUnzipDir(null);
        appPackage.setPluginFile(null);
        LoadResult result = loadFromRemote(appPackage, context);
        if (result.isSuccess()) {
            return LoadResult.success(appPackage);
        }
        return result;
    }

    /**
     * Returns true only when both files exist and app.json's appId and version equal the
     * package's. A missing key makes getString throw, which is caught and gives false.
     */
    private boolean verifyPackageAndFindMainClass(MiniAppPackage appPackage) {
        File unzipDir = appPackage.getLocalUnzipDir();
        if (!unzipDir.exists()) {
            return false;
        }

        File appJson = new File(unzipDir, "app.json");
        File pluginFile = new File(unzipDir, "android/plugin.apk");
        if (!appJson.exists() || !pluginFile.exists()) {
            return false;
        }

        try {
            String jsonAsStr = IOUtil.toString(new FileInputStream(appJson));
            JSONObject json = new JSONObject(jsonAsStr);
            String appId = json.getString("appId");
            String version = json.getString("version");
            String pluginClass = json.getString("pluginClass");
            boolean isOk = appPackage.getAppId().equals(appId) && appPackage.getVersion().equals(version);
            if (isOk) {
                appPackage.setMainClass(pluginClass);
                log.i(String.format("detected %s plugin source.", appPackage.getMiniApp()));
            }
            return isOk;
        } catch (FileNotFoundException e) {
            log.e("app.json read error", e);
            return false;
        } catch (Throwable e) {
            log.e("app.json format error.", e);
            return false;
        }
    }

    /**
     * The origin file must already exist. Unzip errors map to STORAGE_NO_SPACE when ExceptionUtil
     * classifies them that way, and to ERROR_UNZIP otherwise.
     */
    private LoadResult unzipPackage(MiniAppPackage appPackage) {
        File originFile = appPackage.getLocalOriginFile();

        if (!originFile.exists()) {
            log.e(String.format("app package not exists. %s", originFile.getAbsolutePath()));
            return LoadResult.ERROR_FILESYSTEM;
        }

        try {
            FileUtils.unzip(originFile, appPackage.getLocalUnzipDir());
            log.i(String.format("%s unzip success", appPackage.getMiniApp()));
        } catch (Throwable e) {
            log.e("unzip " + originFile.getAbsolutePath());
            log.e("unzip package error", e);
            if (ExceptionUtil.isStorageNoSpaceException(e)) {
                return LoadResult.ERROR_STORAGE_NO_SPACE;
            }
            return LoadResult.ERROR_UNZIP;
        }
        return LoadResult.SUCCESS;
    }

    /**
     * 从云服务器下载
     * 
     * @param appPackage
     * @param context
     * @return
     */
    private LoadResult loadFromRemote(MiniAppPackage appPackage, LoadMiniAppContext context) {
        String downloadUrl = appPackage.getDownloadUrl();

        // 如果字段不包含下载前缀，需要手动加server
        if (!downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://")) {
            if (downloadUrl.startsWith("/")) {
                downloadUrl = StringUtils.getUrlDomain(ManagerConfig.preloadUrl) + downloadUrl;
            }
        }

        log.i("loadFromRemote " + downloadUrl);
        File targetFile = appPackage.getLocalOriginFile();

        HttpUrlSource httpUrlSource = new HttpUrlSource(downloadUrl);
        InputStream inputStream = null;
        try {
            httpUrlSource.open();
            // Progress is reported once when the connection opens, then once per chunk written.
            context.onProgress();
            inputStream = httpUrlSource.getInputStream();

            LoadResult result = saveStreamToFile(inputStream, targetFile, context);
            if (result.isSuccess()) {
                log.i(String.format("%s download success", appPackage.getMiniApp()));
            }
            return result;
        } catch (Throwable e) {
            log.e("download " + downloadUrl);
            log.e("download package error", e);
            if (ExceptionUtil.isStorageNoSpaceException(e)) {
                return LoadResult.ERROR_STORAGE_NO_SPACE;
            }
            return LoadResult.ERROR_DOWNLOAD;
        } finally {
            IOUtil.close(inputStream, httpUrlSource);
        }
    }

    /**
     * 从assets中尝试加载缓存
     * 
     * @param appPackage
     * @param context
     * @return
     */
    private LoadResult tryLoadFromAssets(MiniAppPackage appPackage, LoadMiniAppContext context) {
        // Assets come from the host context's resources. The name follows
        // plugins/cache/<appId>/<version>.zip; for example, appId a and version 1.0 give
        // plugins/cache/a/1.0.zip.
        IPluginEnv pluginEnv = MyPlugin.i().getPluginEnvObj();
        Resources res = pluginEnv.getHostContext().getResources();
        AssetManager assetManager = res.getAssets();
        String appId = appPackage.getAppId();
        String version = appPackage.getVersion();
        String assetsName = String.format("plugins/cache/%s/%s.zip", appId, version);
        InputStream is = null;
        try {
            is = assetManager.open(assetsName);
            log.i(String.format("assets '%s' hit.", assetsName));
            return saveStreamToFile(is, appPackage.getLocalOriginFile(), context);
        } catch (Throwable e) {
            log.i(String.format("assets '%s' save error.", assetsName), e);
            if (ExceptionUtil.isStorageNoSpaceException(e)) {
                return LoadResult.ERROR_STORAGE_NO_SPACE;
            }
            return LoadResult.ERROR_ASSETS_NOTFOUND;
        }
    }

    /**
     * Writes to a sibling ".tmp" file, then deletes the old target and renames, so the target is
     * replaced only after a full write. A leftover tmp file from an earlier attempt is deleted
     * first. IOExceptions propagate to the callers, which map them to results.
     */
    private static LoadResult saveStreamToFile(InputStream is, File file, LoadMiniAppContext context) throws IOException {
        File tmpFile = new File(file.getAbsolutePath() + ".tmp");
        FileUtil.delete(tmpFile);
        boolean success = saveInputStream2File(is, tmpFile, context);
        if (success) {
            file.delete();// 删除老版本
            tmpFile.renameTo(file);// 将老版本删除后再改名
        }
        return LoadResult.SUCCESS;
    }

    private static boolean saveInputStream2File(InputStream is, File file, LoadMiniAppContext context) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Each read returns at most 128 KB, so a 1 MB stream triggers at least eight progress
            // calls.
            byte[] buf = new byte[128 * 1024];//128K  
            int read;
            while ((read = is.read(buf)) != -1) {
                fos.write(buf, 0, read);
                context.onProgress();
            }
            fos.flush();
        } finally {
            // The input stream is closed here too, so callers must not read from it after this
            // returns.
            IOUtil.close(fos, is);
        }
        return true;
    }

}
