/*
 * Base callback set for IWebView page events, with defaults that a subclass overrides selectively.
 * Most hooks do nothing. The hooks that receive a pending choice decline it, cancelling redirects,
 * SSL errors, client certificate requests and form resends.
 */
package com.britenia.sunday.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceResponse;

public class WebViewClient {
    /**
     * Shared default returned by shouldInterceptRequest: a response with no data stream.
     */
    static final public WebResourceResponse NULL = new WebResourceResponse("", "", null);

    /**
     * cancel and proceed do nothing in this class itself.
     */
    public static class SslErrorHandler {
        public void cancel(){}
        public void proceed(){}
    }

    // 拦截请求
    public WebResourceResponse shouldInterceptRequest(IWebView webView, String url) {
        return NULL;
    }

    @Deprecated
    public void onTooManyRedirects(IWebView webview, Message cancelMsg, Message continueMsg) {
        // Only the cancel message is delivered; continueMsg is never sent.
        cancelMsg.sendToTarget();
    }

    public void onReceivedError(IWebView webView, int errorCode, String description, String failingUrl) {}

    public void onReceivedSslError(IWebView webView, SslErrorHandler handler, SslError error) {
        // By default the page with the SSL error is declined.
        handler.cancel();
    }

    public void onReceivedClientCertRequest(IWebView webView, ClientCertRequest request) {
        // ClientCertRequest exists only from API 21, so older devices skip the cancel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            request.cancel();
        }
    }

    /**
     * The player and child web view hooks do nothing by default.
     */
    public void showPlayerView(IWebPlayer player){}
    public void removePlayerView(IWebPlayer player){}
    public void showWebView(IWebView webView){}
    public void removeWebView(IWebView webView){}

    public void onFormResubmission(IWebView webView, Message dontResend, Message resend) {
        // Only dontResend is delivered; resend never is.
        dontResend.sendToTarget();
    }

    public void doUpdateVisitedHistory(IWebView webView, String url, boolean isReload) {
    }

    public boolean shouldOverrideKeyEvent(IWebView webView, KeyEvent keyEvent) {
        return false;
    }

    public boolean shouldOverrideUrlLoading(IWebView webView, String url) {
        return false;
    }

    // On Page Started
    public void onPageStarted(IWebView webView, String url, Bitmap favicon) {
    }

    public void onReceivedLoginRequest(IWebView webView, String realm, String account, String args) {}

    // On Page Loaded
    public void onPageFinished(IWebView webView, String url) {
    }

    //onPageCommitVisible (执行页面渲染流程)
    public void onPageCommitVisible(IWebView webView, String url) {
    }

    public void onLoadResource(IWebView webView, String url) {
    }

    public void onScaleChanged(IWebView webView, float oldScale, float newScale) {

    }

    // Enter / exit fullscreen
    public void onFullscreenToggled(IWebView webView, boolean enterFullscreen) { }


}
