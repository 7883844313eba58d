/*
 * Lets page JavaScript call public Java methods on a BridgeHandler by name, with the arguments
 * sent as a JSON array of typed entries. execNativeFunc turns each entry into a Java value and
 * parameter type, then finds the handler method whose parameters match exactly. It checks that the
 * method carries the JSCall annotation, invokes it and returns the result as a string. Callback
 * entries become JSCallback objects tied to the owning IWebView, so the handler can answer the
 * page later.
 */
package com.britenia.sunday.webview;

import android.webkit.JavascriptInterface;

import com.britenia.libs.qlog.XLog;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 桥接管理类
 */
public class AndroidQsyBridge implements QsyBridge {
    private static final String TAG = "AndroidQsyBridge";
    private final BridgeHandler handler;
    private IWebView webView;

    public AndroidQsyBridge(BridgeHandler handler, IWebView webView) {
        this.handler = handler;
        this.webView = webView;
    }

    @Override
    public String getName() {
        return handler.getBridgeName();
    }

    /**
     * js调用native方法
     *
     * @param methodName 方法名
     * @param args 参数的JSON数组
     * @return 返回值的字符串形式，无返回值或失败时为null
     */
    @JavascriptInterface
    @Override
    public String execNativeFunc(String methodName, String args) {
        // Every failure in this block is caught below and turns into a null return: malformed
        // JSON, an unknown type, a parse error or an exception thrown by the handler method.
        try {
            List<Class<?>> types = new ArrayList<>();
            List<Object> argValues = new ArrayList<>();
            JSONArray params = new JSONArray(args);
            // Argument order and type decide the lookup. For example,
            // [{"type":"string","value":"a"},{"type":"number","value":"3"}] searches for
            // methodName(String, double) and invokes it with "a" and 3.0.
            for (int i = 0; i < params.length(); i++) {
                JSONObject paramObj = params.getJSONObject(i);
                String type = paramObj.getString("type");
                String value = paramObj.getString("value");
                if ("boolean".equalsIgnoreCase(type)) {
                    types.add(boolean.class);
                    argValues.add(Boolean.parseBoolean(value));
                } else if ("number".equalsIgnoreCase(type)) {
                    // 暂不支持其他number类型
                    types.add(double.class);
                    // Every number becomes a primitive double, so handler methods must declare
                    // double parameters to be found, and "2" arrives as 2.0.
                    argValues.add(Double.parseDouble(value));
                } else if ("string".equalsIgnoreCase(type)) {
                    types.add(String.class);
                    argValues.add(value);
                } else if ("callback".equalsIgnoreCase(type)) {
                    // 处理回调方法
                    XLog.Log.i(TAG, "detect a callback type");
                    JSCallback jsCallback = new JSCallback(webView);
                    jsCallback.methodName = value;
                    types.add(JSCallback.class);
                    argValues.add(jsCallback);
                } else if ("object".equalsIgnoreCase(type)) {
                    types.add(JSONObject.class);
                    // For object entries the value field must itself be a JSON object, which is
                    // passed to the method as it is.
                    argValues.add(paramObj.getJSONObject("value"));
                } else {
                    throw new IllegalArgumentException("error type : " + type);
                }
            }
            Class<?>[] argTypes = types.toArray(new Class<?>[types.size()]);
            Method method;
            try {
                // getMethod finds only public methods, inherited ones included, and needs the
                // parameter types to match exactly, with no widening or boxing.
                method = handler.getClass().getMethod(methodName, argTypes);
            } catch (NoSuchMethodException | SecurityException e) {
                method = null;
            }

            if (method == null) {
                XLog.Log.e(TAG, String.format("method %s not found.", methodName));
                return null;
            }

            if (!checkAValidMethod(method)) {
                XLog.Log.e(TAG, "not allow call a method not annotated by JSCall.java.");
                return null;
            }

            // The handler may be a non-public subclass (e.g. the activity's anonymous one).
            method.setAccessible(true);
            Object result = method.invoke(handler, argValues.toArray());
            // A void method or a null result both give null; any other result goes through
            // String.valueOf, so the page receives its text form.
            return result == null ? null : String.valueOf(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 检查一个被调用过来的方法是否是js允许调用的
     *
     * @param method 待检查的方法
     * @return 带有JSCall注解时为true
     */
    private boolean checkAValidMethod(Method method) {
        // Only annotations declared on the method found here count. getMethod returns the most
        // specific override, so a subclass override must carry JSCall itself even when the method
        // it overrides has it.
        Annotation[] annotations = method.getDeclaredAnnotations();
        if (annotations == null) {
            return false;
        }
        for (Annotation annotation : annotations) {
            if (JSCall.class.equals(annotation.annotationType())) {
                return true;
            }
        }
        return false;
    }
}
