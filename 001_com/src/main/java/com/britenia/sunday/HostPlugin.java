/*
 * Host-side IPlugin that lets plugins call into the app. Most lifecycle, reference and instance
 * methods are empty or return "", and the real work is in invoke, which parses a JSON request and
 * dispatches on its "func" field. The id and name both come from PluginConstant.PluginHostApp, and
 * version() uses com.britenia.sunday.version.AppVersion, not the plugin.host.utils class of the
 * same name. startPluginList goes the other way, sending a request to the loaded plugin manager.
 */
package com.britenia.sunday;

import com.britenia.libs.qlog.XLog;
import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.core.PluginConstant;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.version.AppVersion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宿主应用对插件暴露的接口（id 为 zlzp-hostApp），插件通过 invoke 调用宿主功能
 */
public class HostPlugin implements IPlugin {
    private static final String TAG = "HostPlugin";

    private static final String INVOKE_ERROR = "ERROR";
    private static final String INVOKE_SUCCESS = "SUCCESS";

    @Override
    public void onPluginClassLoad(String pluginPath, IPluginEnv env) {
    }

    @Override
    public void onPluginDestroy() {
    }

    @Override
    public String id() {
        return PluginConstant.PluginHostApp;
    }

    @Override
    public String name() {
        return PluginConstant.PluginHostApp;
    }

    @Override
    public String version() {
        return AppVersion.getVersionName();
    }

    @Override
    public int type() {
        return 0;
    }

    /**
     * The host keeps no references for plugins.
     */
    @Override
    public String addRef(IPluginCallback callback) {
        return "";
    }

    @Override
    public void releaseRef(String callbackId) {
    }

    /**
     * The host has no instances to run.
     */
    @Override
    public String runInstance(String instId, String action, IPluginCallback callback, String paramString) {
        return "";
    }

    @Override
    public void destroyInstance(String instId) {
    }

    /**
     * Like the plugins, the request JSON {"func": ..., "args": ...} comes in the third argument.
     * Supported: "restartApp".
     */
    @Override
    public String invoke(String refId, String instanceId, String args) {
        // A null request is answered with ERROR without logging.
        if (args == null) {
            return INVOKE_ERROR;
        }
        try {
            JSONObject request = new JSONObject(args);
            // optString gives "" when "func" is missing, which reaches the default case and
            // returns ERROR.
            String func = request.optString("func");
            XLog.Log.i(TAG, "invoke " + func);
            switch (func) {
                case "restartApp":
                    App.restart();
                    return INVOKE_SUCCESS;
                default:
                    return INVOKE_ERROR;
            }
        } catch (JSONException e) {
            XLog.Log.e(TAG, "invoke error " + e.getMessage());
        }
        // Reached only after a JSONException, i.e. when args is not a JSON object; every branch of
        // the switch returns on its own.
        return INVOKE_ERROR;
    }

    /**
     * 打开插件管理中的插件列表页面
     */
    public static void startPluginList() {
        IManager pluginManager = ManagerPluginLoader.I.getPluginManager();
        // Without a loaded plugin manager there is no list to show.
        if (pluginManager == null) {
            return;
        }
        JSONObject request = new JSONObject();
        try {
            // With a non-null key and a String value, put does not throw here; the catch only
            // satisfies the checked exception.
            request.put("func", "startPluginList");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request goes in the third argument, the same slot this class's invoke reads, with no
        // ref or instance id.
        pluginManager.invoke(null, null, request.toString());
    }
}
