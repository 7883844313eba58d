/*
 * Tracks one loaded mini app: its package, the IPlugin instance, its Resources, the plugin
 * environment, a run instance id and a free-form state string. Id, name, version and raw data are
 * fetched through the package to the underlying MiniApp on each call, so they reflect that object
 * at the time of the call.
 */
package com.britenia.sunday.plugin.v2.model;

import android.content.res.Resources;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;

public class MiniAppPlugin {
    /**
     * Null until setPlugin is called; resources and pluginEnv likewise stay null until set.
     */
    private IPlugin plugin;
    private Resources resources;
    private MiniAppPackage appPackage;
    private IPluginEnv pluginEnv;
    /**
     * Starts as "loading"; setState accepts any string, so callers define the other states.
     */
    private String state = "loading";
    private String runInstanceId;

    public MiniAppPlugin(MiniAppPackage appPackage) {
        this.appPackage = appPackage;
    }

    /**
     * ZL小程序包信息
     *
     * @return .
     */
    public MiniAppPackage getAppPackage() {
        return appPackage;
    }

    /**
     * 插件
     *
     * @return .
     */
    public IPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(IPlugin plugin) {
        this.plugin = plugin;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public IPluginEnv getPluginEnv() {
        return pluginEnv;
    }

    public void setPluginEnv(IPluginEnv pluginEnv) {
        this.pluginEnv = pluginEnv;
    }

    public void setRunInstanceId(String id) {
        runInstanceId = id;
    }

    public String getRawData() {
        // Goes through two objects, so a null package or MiniApp throws NullPointerException.
        MiniApp miniapp = appPackage.getMiniApp();
        return miniapp.getRawData();
    }

    /**
     * 小程序ID
     *
     * @return .
     */
    public String getAppId() {
        return appPackage.getAppId();
    }

    /**
     * 小程序名称
     *
     * @return .
     */
    public String getName() {
        return appPackage.getName();
    }

    /**
     * 小程序版本号
     *
     * @return .
     */
    public String getVersion() {
        return appPackage.getVersion();
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
