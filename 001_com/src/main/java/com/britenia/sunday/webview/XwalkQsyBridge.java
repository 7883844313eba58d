/*
 * Exposes a handler object to page JavaScript through reflection. execNativeFunc takes a method
 * name and a JSON array of typed arguments, converts each argument to a Java value, and looks up a
 * public method on the handler with exactly those parameter types. It invokes that method only if
 * it carries the JSCall annotation. Callback arguments become JSCallback objects bound to the web
 * view passed at construction, so the handler can reply to the page later. getName supplies the
 * name under which the outer view registers this bridge.
 */
package com.britenia.sunday.webview;

import com.britenia.libs.qlog.XLog;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class XwalkQsyBridge implements QsyBridge {

    private static final String TAG = "XwalkQsyBridge";

    private final BridgeHandler handler;

    private IWebView webView;

    public XwalkQsyBridge(BridgeHandler handler, IWebView webView) {
        this.handler = handler;
        this.webView = webView;
    }

    @JavascriptInterface
    @Override
    public String getName() {
        return this.handler.getBridgeName();
    }

    @JavascriptInterface
    @Override
    public String execNativeFunc(String name, String args) {
        // Each array element must be an object with "type" and "value" keys. For
        // [{"type":"number","value":"3"},{"type":"string","value":"a"}], the lookup is
        // name(double, String) with the arguments 3.0 and "a". Numbers always map to double, so a
        // handler method taking an int never matches.
        Object result = null;
        try {
            // 获取类型和参数
            List<Class<?>> parameterTypes = new ArrayList<Class<?>>();
            List<Object> parameters = new ArrayList<Object>();
            JSONArray jsonArray = new JSONArray(args);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject param = jsonArray.getJSONObject(i);
                String type = param.getString("type");
                String value = param.getString("value");
                if ("boolean".equalsIgnoreCase(type)) {
                    parameterTypes.add(boolean.class);
                    parameters.add(Boolean.parseBoolean(value));
                } else if ("number".equalsIgnoreCase(type)) {
                    parameterTypes.add(double.class);
                    parameters.add(Double.parseDouble(value));
                } else if ("string".equalsIgnoreCase(type)) {
                    parameterTypes.add(String.class);
                    parameters.add(value);
                } else if ("callback".equalsIgnoreCase(type)) {
                    XLog.Log.i(TAG, "detect a callback type");
                    JSCallback callback = new JSCallback(webView);
                    callback.methodName = value;
                    parameterTypes.add(JSCallback.class);
                    parameters.add(callback);
                } else if ("object".equalsIgnoreCase(type)) {
                    parameterTypes.add(JSONObject.class);
                    // For the object type, value is read again as a nested JSONObject; the
                    // getString call above returned only its text.
                    JSONObject jo = param.getJSONObject("value");
                    parameters.add(jo);
                } else {
                    // An unknown type ends the whole call: the exception is caught at the end, and
                    // null is returned.
                    throw new IllegalArgumentException("error type : " + type);
                }
            }
            // 反射调用
            Class<?>[] types = parameterTypes.toArray(new Class<?>[parameterTypes.size()]);
            Method method = null;
            try {
                // getMethod sees only public methods, inherited ones included, and needs the exact
                // parameter types; a miss leaves method null.
                method = this.handler.getClass().getMethod(name, types);
            } catch (NoSuchMethodException | SecurityException e) {
            }
            if (null == method) {
                XLog.Log.e(TAG, String.format("method %s not found.", name));
                return null;
            }
            if (checkAValidMethod(method)) {//检查是否允许调用该函数
                // The handler may be a non-public subclass (e.g. the activity's anonymous one).
                method.setAccessible(true);
                result = method.invoke(this.handler, parameters.toArray());
            } else {
                XLog.Log.e(TAG, "not allow call a method not annotated by JSCall.java.");
                return null;
            }
            // The result is turned into text: a void method gives "null", and a return of 5.0
            // gives "5.0". Any parse or invocation failure returns null instead.
            return String.valueOf(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Check whether the method is declared with [@JSCall annotation].
     * Only public method can be declared as java script call.
     */
    private boolean checkAValidMethod(Method method) {
        // getDeclaredAnnotations reads only the annotations written on this exact method
        // declaration, so an overriding method must carry JSCall itself.
        Annotation[] ans = method.getDeclaredAnnotations();
        if (ans == null) {
            return false;
        }
        for (int i = 0, length = ans.length; i < length; i++) {
            if (JSCall.class.equals(ans[i].annotationType())) {
                return true;
            }
        }
        return false;
    }
}
