/*
 * Sends a result back into the page. run turns its arguments into a JSON array of type-value
 * objects and builds a script that calls _invokeCallback on the bridge object named by the web
 * view's QsyBridge, with methodName as the first argument, then hands the script to the web view's
 * callJs. Calls must come on the main thread, which BridgeHandler ensures by posting.
 */
package com.britenia.sunday.webview;

import android.os.Looper;
import android.util.Pair;
import android.webkit.ValueCallback;

import com.britenia.libs.qlog.XLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JSCallback {
    private static final String TAG = "JSCallback";
    private IWebView webView;
    /**
     * Quoted into the script as the callback's name; nothing in this class sets it.
     */
    String methodName;

    JSCallback(IWebView webView) {
        this.webView = webView;
    }

    void run(Object... args) {
        this.run(null, args);
    }

    void run(ValueCallback<String> valueCallback, Object... args) {
        // Threads are compared by id; any caller off the main looper's thread gets
        // IllegalThreadStateException before any work is done.
        if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            throw new IllegalThreadStateException("JSCallback must invoked in UI Thread!!!");
        } else {
            String parameters = this.buildArgs(args);
            XLog.Log.d(TAG, "argsJson ---> " + parameters);
            ValueCallback<String> callback;
            // Without a caller's callback a logging one is used, so callJs always gets a non-null
            // callback.
            if (valueCallback == null) {
                callback = new ValueCallback<String>() {
                    public void onReceiveValue(String s) {
                        XLog.Log.d(TAG, "onReceiveValue ---> " + s);
                    }
                };
            } else {
                callback = valueCallback;
            }

            this.invokeJSCallback(this.methodName, parameters, callback);
        }
    }

    private String buildArgs(Object[] args) {
        ArrayList list = new ArrayList();
        if (args != null) {
            for (Object obj : args) {
                // Each kind maps to a type tag: Integer, Double, Long, Float, Short and Byte to
                // number, Boolean to boolean, CharSequence and Character to string, and null,
                // JSONObject and JSONArray to object; any other object is not added at all.
                if (!(obj instanceof Integer) && !(obj instanceof Double) && !(obj instanceof Long) && !(obj instanceof Float) && !(obj instanceof Short) && !(obj instanceof Byte)) {
                    if (obj instanceof Boolean) {
                        list.add(Pair.create("boolean", obj));
                    } else if (!(obj instanceof CharSequence) && !(obj instanceof Character)) {
                        if (obj == null || obj instanceof JSONObject || obj instanceof JSONArray) {
                            list.add(Pair.create("object", obj));
                        }
                    } else {
                        list.add(Pair.create("string", obj));
                    }
                } else {
                    list.add(Pair.create("number", obj));
                }
            }
        }

        return this.buildJson((Pair[]) list.toArray(new Pair[list.size()]));
    }

    private void invokeJSCallback(String method, String argsJson, ValueCallback<String> callback) {
        // For args (3, "ok") the script reads NAME._invokeCallback("M",
        // [{"type":"number","value":3},{"type":"string","value":"ok"}]), with NAME the bridge name
        // and M the methodName.
        String script = String.format("%s._invokeCallback(\"%s\", %s)", this.webView.getQsyBridge().getName(), method, argsJson);
        XLog.Log.d(TAG, "script ---> " + script);
        this.webView.callJs(script, callback);
    }

    private String buildJson(Pair... mapping) {
        JSONStringer stringer = new JSONStringer();

        try {
            stringer.array();
            for (Pair entity : mapping) {
                stringer.object().key("type").value(entity.first).key("value").value(entity.second).endObject();
            }

            stringer.endArray();
        } catch (JSONException e) {
        }

        return stringer.toString();
    }
}
