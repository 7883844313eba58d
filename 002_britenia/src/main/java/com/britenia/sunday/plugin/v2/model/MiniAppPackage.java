/*
 * Pairs a MiniApp description with the local files produced while installing it: the downloaded
 * archive, the unzip directory, the plugin APK and its main class name. Id, name, version and
 * download URL are read from the MiniApp on each call, while the file fields and the class name
 * stay null until their setters fill them.
 */
package com.britenia.sunday.plugin.v2.model;

import java.io.File;

public class MiniAppPackage {
    private File localOriginFile;                   //下载文件
    private File localUnzipDir;                     //解压缩目录
    /**
     * Fixed at construction; every read-through getter throws NullPointerException if this is
     * null.
     */
    private final MiniApp miniApp;
    private File pluginFile;
    /**
     * Name of the class to load from the plugin file; null until setMainClass is called.
     */
    private String mainClass;

    public MiniAppPackage(MiniApp miniApp) {
        this.miniApp = miniApp;
    }

    /**
     * 获取APP id
     *
     * @return
     */
    public String getAppId() {
        return miniApp.getAppId();
    }

    /**
     * 小程序名称
     *
     * @return
     */
    public String getName() {
        return miniApp.getName();
    }

    /**
     * 小程序包下载url
     * @return
     */
    public String getDownloadUrl() {
        // The download URL is the MiniApp's location field.
        return miniApp.getLocation();
    }

    /**
     * 小程序本地存储路径
     * @return
     */
    public File getLocalOriginFile() {
        return localOriginFile;
    }

    public void setLocalOriginFile(File localOriginFile) {
        this.localOriginFile = localOriginFile;
    }

    /**
     * 小程序解压缩目录
     * @return
     */
    public File getLocalUnzipDir() {
        return localUnzipDir;
    }

    public void setLocalUnzipDir(File localUnzipDir) {
        this.localUnzipDir = localUnzipDir;
    }

    /**
     * 小程序版本
     * @return
     */
    public String getVersion() {
        return miniApp.getVersion();
    }

    /**
     * 设置插件本地文件路径
     * @param file .
     */
    public void setPluginFile(File file) {
        this.pluginFile = file;
    }

    /**
     * 获取插件本地文件路径
     *
     * @return .
     */
    public File getPluginFile() {
        return pluginFile;
    }

    /**
     * 设置插件主类名
     *
     * @param pluginClass .
     */
    public void setMainClass(String pluginClass) {
        this.mainClass = pluginClass;
    }

    /**
     * 获取主类名
     *
     * @return
     */
    public String getMainClass() {
        return this.mainClass;
    }

    /**
     * 获取小程序信息
     *
     * @return .
     */
    public MiniApp getMiniApp() {
        return miniApp;
    }
}
