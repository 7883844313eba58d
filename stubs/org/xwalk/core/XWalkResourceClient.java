// Stand-in for Crosswalk (org.xwalk:xwalk_core_library, not on Maven Central); not the web engine:
// loading callbacks of a view. The defaults: no override, no interception, SSL errors and client
// certificate requests are refused.
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;

import java.io.InputStream;

public class XWalkResourceClient {

    private final XWalkView view;

    public XWalkResourceClient(XWalkView view) {
        this.view = view;
    }

    /**
     * The engine-side object behind this client; the stand-in has no engine, so null.
     */
    protected Object getBridge() {
        return null;
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }

    /**
     * null lets the load go on as usual.
     */
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        return null;
    }

    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        return new XWalkWebResourceResponse(mimeType, encoding, data);
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }

    public void onReceivedClientCertRequest(XWalkView view, ClientCertRequest handler) {
        handler.cancel();
    }
}
