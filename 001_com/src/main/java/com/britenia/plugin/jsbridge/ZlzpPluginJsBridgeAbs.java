/*
 * Routes calls from JavaScript to plugins held by an IManager. Subclasses supply the WebView-side
 * operations callJs and addJavascriptInterface, and the exposed entry point invokeNative.
 * invokeNativeImpl parses the payload as a JSON array of {type, value} entries, the format
 * ZlzpJsCallback also emits. Element 0 is always the plugin id; the other positions depend on the
 * method. Callback entries become ZlzpJsCallback objects that call back into this bridge's callJs.
 * After reset, every dispatch returns null, because no manager is left to look plugins up in.
 */
package com.britenia.plugin.jsbridge;

import android.text.TextUtils;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ZlzpPluginJsBridgeAbs {
    /**
     * This name is used both to register this object and to build the callback script in
     * ZlzpJsCallback, so both sides must agree on it.
     */
    static final String INJECT_OBJ_NAME = "zlzpPluginMgrBridge";
    private IManager manager;
    /**
     * Atomic so that concurrent enableJsBridge calls register the interface only once.
     */
    private AtomicBoolean enabled;

    public ZlzpPluginJsBridgeAbs(IManager _manager) {
        enabled = new AtomicBoolean(false);
        manager = _manager;
    }

    public void reset() {
        // Clearing the flag lets a later enableJsBridge register again. The null manager makes
        // tryGetPlugin fail for every call.
        enabled.set(false);
        manager = null;
    }

    public void enableJsBridge() {
        // getAndSet returns the previous value, so only the first call after construction or reset
        // reaches addJavascriptInterface.
        if (enabled.getAndSet(true)) {
            return;
        }

        addJavascriptInterface(this, INJECT_OBJ_NAME);
    }

    protected abstract void callJs(String js);

    protected abstract void addJavascriptInterface(Object obj, String name);

    /**
     * Method names match case-insensitively. An unknown method, malformed JSON or any Throwable
     * from a plugin yields null.
     */
    protected String invokeNativeImpl(String method, String json) {
        try {
            JSONArray array = new JSONArray(json);
            if ("attachPlugin".equalsIgnoreCase(method)) {
                return _handleAttachPlugin(array);
            } else if ("detachPlugin".equalsIgnoreCase(method)) {
                return _handleDetachPlugin(array);
            } else if ("runInstance".equalsIgnoreCase(method)) {
                return _handleRunInstance(array);
            } else if ("destroyInstance".equalsIgnoreCase(method)) {
                return _handleDestroyInstance(array);
            } else if ("invoke".equalsIgnoreCase(method)) {
                return _handleInvoke(array);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public abstract String invokeNative(String method, String array);

    /**
     * {@link com.britenia.plugin.core.IPlugin#invoke(String, String, String)}
     */
    private String _handleInvoke(JSONArray invokeArgs) {
        // Payload layout: [pluginId, method, samekey, jsonArgs]. A missing or non-string entry is
        // passed to the plugin as null.
        IPlugin plugin = tryGetPlugin(invokeArgs);
        if (plugin == null) {
            return null;
        }

        final String method = optString(invokeArgs, 1);
        final String samekey = optString(invokeArgs, 2);
        final String jsonArgs = optString(invokeArgs, 3);
        return plugin.invoke(method, samekey, jsonArgs);
    }

    private String _handleDestroyInstance(JSONArray destroyInstanceArgs) {
        IPlugin plugin = tryGetPlugin(destroyInstanceArgs);
        if (plugin == null) {
            return null;
        }

        // Payload layout: [pluginId, samekey]. Success is reported as "0" whatever destroyInstance
        // did.
        final String samekey = optString(destroyInstanceArgs, 1);
        plugin.destroyInstance(samekey);
        return "0";
    }

    public String getCurWorkingPluginId() {
        // Always empty here. The method is not final, so a subclass can override it.
        return "";
    }


    /**
     * {@link com.britenia.plugin.core.IPlugin#runInstance(String, String, IPluginCallback, String)}
     */
    private String _handleRunInstance(JSONArray runInstanceArgs) {
        IPlugin plugin = tryGetPlugin(runInstanceArgs);
        if (plugin == null) {
            return null;
        }

        // Payload layout: [pluginId, jsonArgs, samekey, callback, ext]. Note that jsonArgs comes
        // before samekey here, unlike in invoke.
        final String jsonArgs = optString(runInstanceArgs, 1);
        final String samekey = optString(runInstanceArgs, 2);
        final ZlzpJsCallback callback = optZlzpJsCallback(runInstanceArgs, 3);
        final String ext = optString(runInstanceArgs, 4);
        // The wrapper ignores the plugin's method argument and forwards only jsonArgs, which
        // reaches JavaScript as one string-typed argument.
        return plugin.runInstance(jsonArgs, samekey, callback == null ? null : new IPluginCallback() {
            @Override
            public void call(String method, String jsonArgs) {
                if (callback != null) {
                    callback.run(jsonArgs);
                }
            }
        }, ext);
    }

    private String _handleDetachPlugin(JSONArray detachPluginArgs) {
        IPlugin plugin = tryGetPlugin(detachPluginArgs);
        if (plugin == null) {
            return null;
        }

        // Payload layout: [pluginId, samekey]. Detaching releases one reference and returns "0".
        final String samekey = optString(detachPluginArgs, 1);
        plugin.releaseRef(samekey);
        return "0";
    }


    private IPlugin tryGetPlugin(JSONArray playload) {
        // Element 0 must be a string entry with a non-empty value.
        String pluginId = optString(playload, 0);
        if (TextUtils.isEmpty(pluginId)) {
            return null;
        }

        // The field is read once into a local, so the null check and the lookup use the same
        // reference even if reset runs in between.
        IManager manager = this.manager;
        if (manager == null) {
            return null;
        }
        return manager.findPluginAndLoad(pluginId);
    }

    private String _handleAttachPlugin(JSONArray attachPluginArgs) {
        IPlugin plugin = tryGetPlugin(attachPluginArgs);
        if (plugin == null) {
            return null;
        }

        // Payload layout: [pluginId, callback]. The result of addRef is returned to JavaScript
        // unchanged.
        ZlzpJsCallback callback = optZlzpJsCallback(attachPluginArgs, 1);
        return plugin.addRef(callback == null ? null : new IPluginCallback() {
            @Override
            public void call(String method, String jsonArgs) {
                if (callback != null) {
                    callback.run(jsonArgs);
                }
            }
        });
    }


    /**
     * Returns the value only for an object entry whose type is "string" (any case). Example: with
     * [{"type":"string","value":"p1"}], index 0 gives "p1" and index 1 gives null. A non-object
     * element throws JSONException, which is caught and yields null.
     */
    private static String optString(JSONArray jsonArrayArgs, int indexOfArg) {
        if (jsonArrayArgs != null && jsonArrayArgs.length() > indexOfArg) {
            try {
                JSONObject obj = jsonArrayArgs.getJSONObject(indexOfArg);
                String type = obj.optString("type");
                if ("string".equalsIgnoreCase(type)) {
                    return obj.optString("value");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private ZlzpJsCallback optZlzpJsCallback(JSONArray jsonArrayArgs, int indexOfArg) {
        if (jsonArrayArgs != null && jsonArrayArgs.length() > indexOfArg) {
            try {
                JSONObject obj = jsonArrayArgs.getJSONObject(indexOfArg);
                String type = obj.optString("type");
                // A callback entry carries the JS function name as its value. An empty name yields
                // null, so the plugin receives no callback.
                if ("callback".equalsIgnoreCase(type)) {
                    String methodName = obj.optString("value");
                    if (TextUtils.isEmpty(methodName)) {
                        return null;
                    }

                    // A new wrapper is created on every call, even for the same name.
                    ZlzpJsCallback callback = new ZlzpJsCallback(this);
                    callback.methodName = methodName;
                    return callback;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
