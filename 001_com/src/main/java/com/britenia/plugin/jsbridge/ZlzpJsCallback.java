/*
 * Carries the name of a JavaScript callback and invokes it from native code. On run, the arguments
 * are encoded as a JSON array of {type, value} entries, and the bridge evaluates
 * INJECT_OBJ_NAME.callbackFromNative(name, array). run must be called on the UI thread.
 */
package com.britenia.plugin.jsbridge;

import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

class ZlzpJsCallback {
    private static final String TAG = "JSCallback";
    private final ZlzpPluginJsBridgeAbs jsBridge;
    /**
     * Set by the bridge right after construction. It is passed through JSONObject.quote, so it
     * reaches the script as a quoted JS string literal.
     */
    String methodName;

    ZlzpJsCallback(ZlzpPluginJsBridgeAbs _jsBridge) {
        jsBridge = _jsBridge;
    }

    void run(Object... args) {
        // Throws instead of posting, so callers must already be on the main thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalThreadStateException("JSCallback must invoked in UI Thread!!!");
        }

        String argsJson = buildArgs(args);
        Log.d(TAG, "argsJson ---> " + argsJson);
        invokeJSCallback(methodName, argsJson);
    }


    /**
     * Each argument becomes a number, boolean, string or object entry. Null and any other type
     * (for example a JSONArray) are skipped, so later entries move up. Example: run(3, "a", null)
     * gives [{"type":"number","value":3},{"type":"string","value":"a"}].
     */
    private String buildArgs(Object[] args) {
        ArrayList<Pair> argsArrayList = new ArrayList<Pair>();
        if (args != null) {
            for (Object o : args) {
                //number
                if (o instanceof Integer ||
                        o instanceof Double ||
                        o instanceof Long ||
                        o instanceof Float ||
                        o instanceof Short ||
                        o instanceof Byte) {
                    argsArrayList.add(Pair.create("number", o));
                }
                //boolean
                else if (o instanceof Boolean) {
                    argsArrayList.add(Pair.create("boolean", o));
                }
                //string
                else if (o instanceof CharSequence || o instanceof Character) {
                    argsArrayList.add(Pair.create("string", o));
                }
                //object
                else if (o instanceof JSONObject) {
                    argsArrayList.add(Pair.create("object", o));
                }
            }
        }
        return buildJson(argsArrayList.toArray(new Pair[argsArrayList.size()]));
    }

    private void invokeJSCallback(String methodName, String argsJson) {
        // With methodName "cb1" and no args, this evaluates
        // zlzpPluginMgrBridge.callbackFromNative("cb1", []).
        jsBridge.callJs(String.format("%s.callbackFromNative(%s, %s)", ZlzpPluginJsBridgeAbs.INJECT_OBJ_NAME, JSONObject.quote(methodName), argsJson));
    }

    private String buildJson(Pair<String, Object>... args) {
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.array();
            for (Pair<String, Object> one : args) {
                jsonStringer.object();

                jsonStringer.key("type").value(one.first)
                        .key("value").value(one.second);

                jsonStringer.endObject();
            }
            jsonStringer.endArray();
        } catch (JSONException e) {
        }

        return jsonStringer.toString();
    }
}
