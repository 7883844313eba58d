/*
 * Keeps a static registry of web views by web view id, filled by create through the given Creator,
 * read by getWebView and emptied by the dispose methods.
 */
package com.britenia.sunday.webview;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class WebViewFactory {
    private static final Map<String, IWebView> repos = new HashMap();

    private WebViewFactory() {
    }

    public static IWebView create(Context context, WebViewFactory.Creator creator) {
        IWebView webView = creator.create(context);
        // A view whose id is already present replaces the earlier entry.
        repos.put(webView.getWebViewId(), webView);
        return webView;
    }

    public static IWebView getWebView(String webViewId) {
        return repos.get(webViewId);
    }

    public static void disposeWebView(String webViewId) {
        repos.remove(webViewId);
    }

    public static void disposeAllWebView() {

        // Each stored view gets onDestroy before the map is cleared, whereas disposeWebView
        // removes an entry without destroying it.
        for (Map.Entry<String, IWebView> entry : repos.entrySet()) {
            IWebView webView = entry.getValue();
            if (webView != null) {
                webView.onDestroy();
            }
        }
        repos.clear();
    }

    public interface Creator {
        IWebView create(Context context);
    }
}
