/*
 * Picks the web engine for the app. Each enabled check needs two things from AppVersion: the
 * engine built into this build and its feature switch. getCurrentBrowserEngine returns an
 * XWalkWebView only when the XWalk check passes and otherwise the platform-backed AndroidWebView.
 * Both init methods report through WebViewInitCallback: initXwalk adapts the two Runnables of
 * XWalkHelper to it, and initX5 succeeds at once.
 */
package com.britenia.sunday.helper;

import android.app.Activity;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.version.AppVersion;
import com.britenia.sunday.webview.AndroidWebView;
import com.britenia.sunday.webview.IWebView;
import com.britenia.sunday.webview.XWalkHelper;
import com.britenia.sunday.webview.XWalkWebView;

/**
 * 浏览器内核选择：XWalk / X5 / 系统WebView。
 * The plugin side reads isXWalkEnabled and isX5Enabled by reflection, so their names must stay.
 */
public class BrowserEngineHelper {
    private static final String TAG = "BrowserEngineHelper";

    /**
     * initX5 always reports onSuccess; for initXwalk, which method runs depends on which Runnable
     * XWalkHelper runs.
     */
    public interface WebViewInitCallback {
        void onSuccess();

        void onFailed();
    }

    /**
     * XWalk is used only in an xwalk engine build with the "app.features.xwalkbrowser" switch on.
     */
    public static boolean isXWalkEnabled() {
        return AppVersion.isXwalkEngine() && AppVersion.isXWalkConfiged();
    }

    /**
     * X5 is used only in an X5 engine build with the "app.features.x5browser" switch on.
     */
    public static boolean isX5Enabled() {
        return AppVersion.isX5Engine() && AppVersion.isX5Configed();
    }

    /**
     * Crosswalk runs the first action when its init is cancelled and the second when it is
     * complete.
     */
    public static void initXwalk(Activity activity, final WebViewInitCallback callback) {
        XLog.Log.i(TAG, "initXwalk");
        XWalkHelper.startInit(activity, new Runnable() {
            @Override
            public void run() {
                callback.onFailed();
            }
        }, new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /**
     * 当前版本没有集成X5内核，直接回调成功，继续使用系统WebView
     */
    public static void initX5(Activity activity, WebViewInitCallback callback) {
        XLog.Log.i(TAG, "initX5: no x5 engine, use system webview.");
        callback.onSuccess();
    }

    /**
     * 创建当前内核的WebView
     */
    public static IWebView getCurrentBrowserEngine(Activity activity) {
        // X5 is not checked here, so an X5-enabled build still gets AndroidWebView, which matches
        // initX5 falling back to the system WebView.
        if (isXWalkEnabled()) {
            return new XWalkWebView(activity);
        }
        return new AndroidWebView(activity);
    }
}
