/*
 * Lists what the host gives a plugin: Context, main and async Handlers, resources by path, host
 * and manager plugins, events, logging, proxy activity lookup and version data.
 */
package com.britenia.plugin.core;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

public interface IPluginEnv {
    Context getHostContext();
    boolean onEvent(String eventId, String eventData);
    Handler getMainHandler();
    Handler getAsyncHandler();
    Resources getPluginResource(String resourcePath);
    IPlugin getPluginHostApp();
    IManager getPluginManager();
    void trace(String msg);
    void error(String msg);
    Class getProxyActivityClass(String activityClass);
    long appVersionCode();
    String appVersionName();
}
