/*
 * Base for native handlers that serve a web page. Each one keeps the IWebView it serves and a
 * Handler bound to the main looper. The execCallback overloads post JSCallback.run to that looper,
 * because run throws on any other thread.
 */
package com.britenia.sunday.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

public abstract class BridgeHandler {
    protected static final String RESP_DEFAULT = "";
    protected final IWebView webView;
    protected Handler mHandler;

    protected BridgeHandler(IWebView webView) {
        this.mHandler = new Handler(Looper.getMainLooper());
        this.webView = webView;
    }

    /**
     * Callable from any thread; the args are captured now and used later, when the posted task
     * runs.
     */
    public void execCallback(final JSCallback callback, final Object... args) {
        this.mHandler.post(new Runnable() {
            public void run() {
                callback.run(args);
            }
        });
    }

    public void execCallback(final JSCallback callback, final ValueCallback<String> valueCallback, final Object... args) {
        this.mHandler.post(new Runnable() {
            public void run() {
                callback.run(valueCallback, args);
            }
        });
    }

    protected void runOnMainThread(Runnable runnable) {
        this.mHandler.post(runnable);
    }

    protected abstract String getBridgeName();
}
