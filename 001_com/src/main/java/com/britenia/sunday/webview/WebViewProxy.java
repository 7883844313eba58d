/*
 * Wraps an AndroidWebView and forwards every IWebView call to it except setJsDelegate, which the
 * proxy keeps itself. The constructor installs an inner client that logs page events and reports
 * load and SSL errors to the crash reporter. Once a delegate is set, that client also passes load,
 * error and ssl-error events with their arguments to the JavaScript delegate.
 */
package com.britenia.sunday.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ClientCertRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.activities.component.DebugTipsComponent;
import com.tencent.bugly.crashreport.CrashReport;

public class WebViewProxy implements IWebView {
    private static final String TAG = "WebViewProxy";
    /**
     * Built in the constructor and never reassigned, so it is non-null for the proxy's lifetime.
     */
    private IWebView webView = null;
    /**
     * Null until setJsDelegate is called; events that arrive before then are dropped.
     */
    private JSDelegate jsDelegate;

    public WebViewProxy(Context context) {
        webView = new AndroidWebView(context, true);
        // The inner client is what turns page events into delegate calls.
        webView.setWebViewClient(new WebViewProxy.EvsWebViewClient());
    }

    @Override
    public String getWebViewId() {
        return webView.getWebViewId();
    }

    @Override
    public void setBridgeHandler(BridgeHandler handler) {
        webView.setBridgeHandler(handler);
    }

    @Override
    public QsyBridge getQsyBridge() {
        return this.webView.getQsyBridge();
    }

    @Override
    public View getWebView() {
        return this.webView.getWebView();
    }

    @Override
    public void callJs(String script, ValueCallback<String> callback) {
        this.webView.callJs(script, callback);
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        // Replaces the inner client installed by the constructor, so delegate calls for load and
        // errors stop unless the new client makes them.
        this.webView.setWebViewClient(webViewClient);
    }

    @Override
    public void loadData(String data) {
        this.webView.loadData(data);
    }

    @Override
    public void onPause() {
        this.webView.onPause();
    }

    @Override
    public void onResume() {
        this.webView.onResume();
    }

    @Override
    public void onDestroy() {
        this.webView.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return this.webView.onNewIntent(intent);
    }

    @Override
    public void reload() {
        this.webView.reload();
    }

    @Override
    public boolean checkAndGoBack() {
        return this.webView.checkAndGoBack();
    }

    @Override
    public boolean nativePlayer() {
        return this.webView.nativePlayer();
    }

    @Override
    public void showPlayerView(IWebPlayer player) {
        this.webView.showPlayerView(player);
    }

    @Override
    public void removePlayerView(IWebPlayer player) {
        this.webView.removePlayerView(player);
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return this.webView.getLayoutParams();
    }

    @Override
    public ViewParent getParentView() {
        return this.webView.getParentView();
    }

    @Override
    public void setPositionAndSize(int left, int top, int right, int bottom) {
        this.webView.setPositionAndSize(left, top, right, bottom);
    }

    @Override
    public void setJsDelegate(JSDelegate jsDelegate) {
        // Not forwarded to the wrapped view: the proxy's inner client is what calls this delegate.
        this.jsDelegate = jsDelegate;
    }

    @Override
    public void removeWebView(IWebView webView) {
        this.webView.removeWebView(webView);
    }

    @Override
    public void showWebView(IWebView webView) {
        this.webView.showWebView(webView);
    }

    private void callback(String functionName, Object... args) {
        // The delegate's return value is ignored, and a missing delegate makes this a no-op.
        if (null != jsDelegate) {
            jsDelegate.call(functionName, args);
        }
    }

    private class EvsWebViewClient extends WebViewClient {
        private EvsWebViewClient() {
        }

        public void onPageStarted(IWebView view, String url, Bitmap favicon) {
            XLog.Log.d(TAG, "onPageStarted " + url);
        }

        public void onPageFinished(IWebView view, String url) {

            // A null or empty URL ends here, so no load event is sent for it.
            if (TextUtils.isEmpty(url))  return;

            XLog.Log.d(TAG,"onPageFinished " + url);
            // The delegate receives call("load", url).
            callback("load", url);
        }

        /**
         * Keeps the base answer, the shared NULL response.
         */
        public WebResourceResponse shouldInterceptRequest(IWebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public void onReceivedError(IWebView view, int errorCode, String description, String failingUrl) {
            XLog.Log.e(TAG, String.format("onReceivedError  errorCode:%s  description:%s  url: %s", errorCode, description, failingUrl));
            // The load failure goes to the crash reporter as a caught exception, without being
            // thrown.
            CrashReport.postCatchedException(new RuntimeException(String.format("加载页面失败：code: %s, description:%s,  url: %s", errorCode, description, failingUrl)));
            DebugTipsComponent.setErrorInfoForJava("Received Web Error, " + errorCode);
            // The code is sent as text: errorCode 5 reaches the delegate as "5", followed by the
            // description and the failing URL.
            callback("error", String.valueOf(errorCode), description, failingUrl);
        }

        public boolean shouldOverrideUrlLoading(IWebView view, String url) {
            XLog.Log.d(TAG, "shouldOverrideUrlLoading " + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        public void onReceivedSslError(IWebView view, SslErrorHandler handler, SslError error) {
            XLog.Log.e(TAG, "onReceivedSslError " + error.toString());
            CrashReport.postCatchedException(new RuntimeException(String.format("SSL Error, code: %s, url: %s", error.getPrimaryError(), error.getUrl())));
            // The request is cancelled before the delegate hears of it, so the delegate can only
            // report the error, not choose to proceed.
            handler.cancel();
            // Only the primary error number is passed, as a string.
            callback("ssl-error", "" + error.getPrimaryError());
        }

        public void onReceivedClientCertRequest(IWebView view, ClientCertRequest request) {
            // Unlike the base class, this override only logs the request and does not cancel it.
            XLog.Log.d(TAG, "onReceivedClientCertRequest ");
        }

        /**
         * Fullscreen changes are only logged; no delegate event is sent.
         */
        public void onFullscreenToggled(IWebView webView, boolean enterFullscreen) {
            XLog.Log.d(WebViewProxy.TAG, "onFullscreenToggled ");
        }
    }
}
