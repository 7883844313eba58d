/*
 * Stand-in for the outside mini apps "zlzp-DeviceInfo" (device facts and the login heartbeat) and
 * "app_Logging" (log and error reports), served by the operator's mini-app server, not part of this
 * project. Packed by build/resources.sh from stubs/miniapps/<id> into target/server/miniapps/<id>.zip.
 * It keeps every request given to invoke, by mini-app id, and sends nothing anywhere.
 */
package com.britenia.miniapp.record;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordMiniApp implements IPlugin {
    /** The request JSON of each invoke, by mini-app id, in order. */
    public static final Map<String, List<String>> REQUESTS = new ConcurrentHashMap<>();

    private String appId;

    @Override
    public void onPluginClassLoad(String pluginPath, IPluginEnv env) {
        this.appId = pluginPath;
    }

    @Override
    public void onPluginDestroy() {
    }

    @Override
    public String id() {
        return appId;
    }

    @Override
    public String name() {
        return appId;
    }

    @Override
    public String version() {
        return "";
    }

    @Override
    public int type() {
        return 0;
    }

    @Override
    public String addRef(IPluginCallback callback) {
        return "";
    }

    @Override
    public void releaseRef(String callbackId) {
    }

    @Override
    public String runInstance(String instId, String action, IPluginCallback callback, String paramString) {
        return "";
    }

    @Override
    public void destroyInstance(String instId) {
    }

    /** The request JSON comes as the third argument, as the host and the manager call it. */
    @Override
    public String invoke(String function, String paramString, String callbackId) {
        REQUESTS.computeIfAbsent(appId, k -> new CopyOnWriteArrayList<>()).add(callbackId);
        return "";
    }
}
