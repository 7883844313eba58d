/*
 * Contract for a web view wrapped for native use, covering page loading, lifecycle forwarding,
 * JavaScript calls, and the layout of embedded players and child web views.
 */
package com.britenia.sunday.webview;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;

public interface IWebView {

    /**
     * Key under which WebViewFactory stores the instance.
     */
    String getWebViewId();

    /**
     * JSCallback reads this bridge's name to prefix each callback script.
     */
    QsyBridge getQsyBridge();

    void setBridgeHandler(BridgeHandler handler);

    View getWebView();

    /**
     * JSCallback passes each script it builds, with its result callback, here.
     */
    void callJs(String script, ValueCallback<String> callback);

    void setWebViewClient(WebViewClient webViewClient);

    void loadData(String data);

    void onPause();

    void onResume();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean onNewIntent(Intent intent);

    void reload();

    boolean checkAndGoBack();

    boolean nativePlayer();

    void showPlayerView(IWebPlayer player);

    void removePlayerView(IWebPlayer player);

    void removeWebView(IWebView webview);

    void showWebView(IWebView webview);

    ViewGroup.LayoutParams getLayoutParams();

    ViewParent getParentView();

    void setPositionAndSize(int left, int top, int right, int bottom);

    void setJsDelegate(JSDelegate api);
}
