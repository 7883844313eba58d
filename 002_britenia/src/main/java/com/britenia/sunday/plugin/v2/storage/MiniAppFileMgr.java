/*
 * Computes where a mini app's files live on disk and removes stale ones. Each app gets a work
 * directory miniAppPath/appId/version holding an MD5-named zip and an extracted_miniapp folder
 * whose android/plugin.apk is the plugin, while manager updates go to one fixed zip under the
 * manager update path. The store and unzip getters create missing directories as a side effect,
 * and cleanOldFile uses MiniAppPluginHolder's list to keep only each held app's current version
 * directory.
 */
package com.britenia.sunday.plugin.v2.storage;

import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.utils.CollectionUtils;
import com.britenia.sunday.plugin.utils.StringUtils;
import com.britenia.sunday.plugin.v2.ManagerConfig;
import com.britenia.sunday.plugin.v2.MiniAppPluginHolder;
import com.britenia.sunday.plugin.v2.log.Logger;
import com.britenia.sunday.plugin.v2.model.MiniApp;
import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 小程序相关文件管理：包括保存地址生成、文件清理等
 */
public class MiniAppFileMgr {
    public static final String MANAGER_UPDATE_FILENAME = "manager_update.zip";
    private static final String MINIAPP_EXTRACTED_DIR = "extracted_miniapp";
    
    private MiniAppFileMgr() {

    }

    private static Logger log =Logger.getLogger(MiniAppFileMgr.class);

    /**
     * 清理掉miniapp目录旧文件
     */
    public static void cleanOldFile() {
        File parent = ManagerConfig.getMiniAppPath();
        // 非目录类型
        if (!parent.exists() || !parent.isDirectory()) {
            log.e("miniapp path not exists or not a dir");
            return;
        }

        // 获取本地已存的小程序
        List<MiniAppPlugin> plugins = MiniAppPluginHolder.getAll();
        // With no held plugins nothing is deleted, even if old version directories exist.
        if (CollectionUtils.isEmpty(plugins)) {
            return;
        }

        final List<File> needRemove = new ArrayList<>();
        final Map<String, String> miniAppMap = new HashMap<>();
        // For each held plugin, every entry under miniAppPath/appId whose name differs from the
        // held version is queued; with version 2.0 and entries 1.0 and 2.0, only 1.0 is removed.
        for (MiniAppPlugin one : plugins) {
            final String appId = one.getAppId();
            final String version = one.getVersion();
            File f = new File(parent, appId);
            // The filter runs only to fill needRemove and the returned array is discarded; if the
            // appId directory is missing, list returns null and nothing is queued.
            f.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.equals(version)) {
                        return false;
                    } else {
                        File rmTarget = new File(dir, name);
                        needRemove.add(rmTarget);
                        return true;
                    }
                }
            });
        }

        // Deleting runs only after every listing has finished, so no directory changes while it is
        // being scanned.
        for (File one : needRemove) {
           FileUtil.delete(one);
        }
    }

    /**
     * 清理整个缓存
     */
    public static void cleanAllFile() {
        // 清理miniapp目录
        File appPath = ManagerConfig.getMiniAppPath();
        FileUtil.cleanDir(appPath);

        // 清理manager目录
        File updatePath = ManagerConfig.getManagerUpdatePath();
        FileUtil.cleanDir(updatePath);
    }

    /**
     * 确定小程序原始zip包的存储文件地址，如果目录不存在则创建目录
     * @param app
     * @return
     */
    public static File getStoreFile(MiniApp app) {
        String id = app.getAppId();
        String version = app.getVersion();
        // The name is the MD5 of "id_version", e.g. app a1 at version 1.0 hashes "a1_1.0", so each
        // version gets its own zip name.
        String fileName = StringUtils.calMD5(String.format("%s_%s", id, version));
        File store = new File(getWorkDir(app), fileName + ".zip");
        File storeDir = store.getParentFile();
        if (!storeDir.exists()) {
            storeDir.mkdirs();
        }
        return store;
    }

    /**
     * 确定小程序管理组件更新包的存储文件地址，如果目录不存在则创建目录
     * @param app
     * @return
     */
    public static File getMgrStoreFile(MiniApp app) {
        // The filename is fixed, so every manager update download lands on the same path as the
        // previous one.
        File store = new File(ManagerConfig.getManagerUpdatePath(), MANAGER_UPDATE_FILENAME);
        File storeDir = store.getParentFile();
        if (!storeDir.exists()) {
            storeDir.mkdirs();
        }
        return store;
    }

    /**
     * 小程序包解压缩目录，如果目录不存在则创建
     * @param app
     * @return
     */
    public static File getUnzipDir(MiniApp app) {
        File unzipDir = new File(getWorkDir(app), MINIAPP_EXTRACTED_DIR);
        if (!unzipDir.exists()) {
            unzipDir.mkdirs();
        }
        return unzipDir;
    }

    /**
     * 小程序apk包原始文件存储路径
     * @param app
     * @return
     */
    public static File getPluginFile(MiniApp app) {
        File unzipDir = getUnzipDir(app);
        // getUnzipDir has just tried to create the directory, so null comes back only when mkdirs
        // failed.
        if (!unzipDir.exists()) {
            return null;
        }
        return new File(unzipDir, "android/plugin.apk");
    }

    /**
     * 获取小程序包工作目录，不保证该目录存在，如果不存在需要创建
     * @param app
     * @return
     */
    public static String getWorkDir(MiniApp app) {
        // With appId a1 and version 1.0 this gives miniAppPath/a1/1.0; unlike the other getters it
        // creates nothing.
        String workDir = String.format("%s/%s", app.getAppId(), app.getVersion());
        File miniAppDir = new File(ManagerConfig.getMiniAppPath(), workDir);
        return miniAppDir.getAbsolutePath();
    }
}
