/*
 * Manager plugin the framework loads through IManager. onPluginClassLoad stores the IPluginEnv in
 * a static field, sets up the cache, gives MiniAppManager the host context and a main-thread
 * handler, then starts ResMonitor's periodic dump. Afterwards invoke is forwarded to
 * MiniAppManager, callback refs to CallbackHolder and plugin lookups to MiniAppPluginHolder.
 * trace, error and onEvent silently do nothing until the env is stored.
 */
package com.britenia.sunday.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.core.PluginConstant;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.utils.CacheUtils;
import com.britenia.sunday.plugin.v2.CallbackHolder;
import com.britenia.sunday.plugin.v2.MiniAppManager;
import com.britenia.sunday.plugin.v2.MiniAppPluginHolder;
import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;

/**
 * 主要负责实现IManager的方法，处理日志的输出以及事件的分发
 */
public class MyPlugin implements IManager {
    public static final String TAG = "MyPlugin@Manager";

    private static MyPlugin plugin = null;
    private static IPluginEnv pluginEnvObj = null; // 插件框架接口对象
    private static String Version = "1.7.5";
    private Handler mHandler;

    /**
     * i() returns whichever instance was constructed last, and null before any is built.
     */
    public MyPlugin(){
        // Bound to the main looper, so runnables posted from any thread run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        MyPlugin.plugin = this;
    }

    /**
     * 返回本插件的实例
     */
    public static MyPlugin i(){
        return plugin;
    }

    /**
     * delay is in milliseconds; 0 still queues the runnable instead of running it inline.
     */
    public void runOnUiThread(Runnable runnable, long delay){
        mHandler.postDelayed(runnable, delay);
    }

    public void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Removes every pending post of this exact runnable object.
     */
    public void removeCallback(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    /**
     * 处理日志输出的方法
     */
    public static void trace(String s){
        if (MyPlugin.pluginEnvObj != null && s != null){
            MyPlugin.pluginEnvObj.trace(s);
        }
    }

    /**
     * 处理错误日志输出的方法
     */
    public static void error(String s){
        if (MyPlugin.pluginEnvObj != null && s != null){
            MyPlugin.pluginEnvObj.error(s);
        }
    }


    @Override
    public void onPluginClassLoad(String id, IPluginEnv pluginEnv) {
        trace("mgr onPluginClassLoad");
        Log.i(TAG, "Manager Plugin " + id() + "@" + version());

        // Stored before ResMonitor starts, because each dump reports through trace, which needs
        // this env.
        pluginEnvObj = pluginEnv; // 保存插件接口
        Context context = pluginEnv.getHostContext();

        //1.设置缓存系统
        CacheUtils.setUp(context);

        //2.设置上下文
        MiniAppManager.I.setContext(context);
        MiniAppManager.I.initManager(mHandler);

        // Scheduled last: the dump runnable posts through MyPlugin.i()'s handler, which the
        // constructor has already set up.
        ResMonitor.I.scheduleDump();
    }

    public void onPluginDestroy() {
        trace("mgr onPluginDestroy");
    }

    @Override
    public String runInstance(String serverConfig, String clientConfig, IPluginCallback callback, String refId) {
        trace("runInstance");
        // Creates no instance; the manager only logs the call.
        return "";
    }

    public void destroyInstance(String instanceId) {
    }

    public int type() {
        return PluginConstant.PluginManagerType;
    }

    @Override
    public String name() {
        return "zlzp-pluginManager";
    }

    @Override
    public String id() {
        return "zlzp-pluginManager";
    }

    @Override
    public String version() {
        return Version;
    }

    @Override
    public String invoke(String refId, String instanceId, String args) {
        return MiniAppManager.I.invoke(refId, instanceId, args);
    }

    public String addRef(IPluginCallback callback) {
        return CallbackHolder.I.addRef(callback);
    }

    public void releaseRef(String refId) {
        CallbackHolder.I.releaseRef(refId);
    }

    public void onEvent(String evName, String evArgs) {
        if (MyPlugin.pluginEnvObj != null){
            try {
                // Exceptions thrown by the host's handler are swallowed so event dispatch never
                // propagates a failure.
                MyPlugin.pluginEnvObj.onEvent(evName, evArgs);
            }catch (Exception e){

            }
        }
    }

    public IPluginEnv getPluginEnvObj() {
        return pluginEnvObj;
    }

    @Override
    public IPlugin findPluginById(String pluginId) {
        // Only finds plugins already cached, for example by Debug.registerLocalMiniApps; unknown
        // ids yield null.
        MiniAppPlugin miniApp = MiniAppPluginHolder.get(pluginId);
        return miniApp == null ? null : miniApp.getPlugin();
    }

    public IPlugin findPluginAndLoad(String pluginid) {
        // Performs no loading; identical to findPluginById.
        return findPluginById(pluginid);
    }

    public Resources getResources() {
        // Requires onPluginClassLoad to have run, since pluginEnvObj is dereferenced without a
        // null check.
        return pluginEnvObj.getPluginResource(id());
    }
}
