/*
 * Wraps a Crosswalk view behind the IWebView interface so the rest of the app can drive it like
 * its other web views. The constructor configures preferences, settings and the user agent, then
 * registers the plugin JS bridge. setBridgeHandler later adds a second, reflection-based bridge.
 * Page, resource, SSL, client-certificate and fullscreen events arrive at two inner client
 * classes. These forward each event to the WebViewClient given through setWebViewClient, and fall
 * back to Crosswalk's default handling while none is set. Pages are started by loadData, which
 * rewrites the start_url of a bundled manifest, and a Rect stored by setPositionAndSize replaces
 * the view's layout params.
 */
package com.britenia.sunday.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.britenia.common.Utils;
import com.britenia.libs.qlog.XLog;
import com.britenia.plugin.core.IManager;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.plugin.jsbridge.ZlzpPluginJsBridgeAbs;
import com.britenia.sunday.BuildConfig;
import com.britenia.sunday.helper.LanguageHelper;
import com.britenia.sunday.version.AppVersion;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.ClientCertRequest;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public class XWalkWebView extends XWalkView implements IWebView {

    public static final String TAG = "XWalkWebView";

    /**
     * Asset path of the manifest template read by loadData; if it is missing or is not valid JSON,
     * loadData logs an error and loads nothing.
     */
    public static final String MANIFEST_ASSETS_PATH = "xwalk/manifest.json";

    /**
     * Receiver of all forwarded events; it stays null until setWebViewClient is called, and every
     * forwarding method checks for null so that events then go to Crosswalk's defaults.
     */
    private WebViewClient webViewClient;

    /**
     * Read by the resource client to attach a Cookie header to outgoing resource requests.
     */
    private XWalkCookieManager cookieManager;

    private QsyBridge bridge;

    /**
     * Random id assigned once per instance in initXWalk and returned unchanged by getWebViewId.
     */
    private String webViewId;

    private ZlzpPluginJsBridgeImpl pluginJsBridge;

    /**
     * Null until setPositionAndSize is first called; while it is null, getLayoutParams returns the
     * view's normal params.
     */
    private Rect positionInfo = null;

    public XWalkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initXWalk runs first, so the clients and settings (including JavaScript) are in place
        // before the plugin bridge registers its JavaScript interface.
        initXWalk(context);
        enableZlzpPluginJsBridge();
    }

    public XWalkWebView(Context context) {
        this(context, null);
    }

    private void initXWalk(Context context) {
        webViewId = Utils.randomId();
        // Remote debugging follows the build type, so only debug builds turn it on.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, BuildConfig.DEBUG);
        // These preferences are set through static calls rather than on this instance's settings
        // object, which is configured separately below.
        XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE, false);
        // Both clients are inner classes that route events back through this view's webViewClient
        // field.
        setResourceClient(new EvsXWalkResourceClient(this));
        setUIClient(new EvsUiClient(this));
// Disable fading edges and over-scroll.
        this.setHorizontalFadingEdgeEnabled(false);
        this.setVerticalFadingEdgeEnabled(false);
        this.setFadingEdgeLength(0);
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
// Enable keep screen on, prevent the screen from turning off.
        this.setKeepScreenOn(true);
// Disable z-order on top.
        this.setZOrderOnTop(false);

        XWalkSettings settings = this.getSettings();
        settings.setLoadsImagesAutomatically(true);
        // Lets media start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
// File pages may not reach other origins.
        settings.setAllowUniversalAccessFromFileURLs(false);
// Disable pinch zooming.
        settings.setSupportZoom(false);
// Disable built-in zoom controls.
        settings.setBuiltInZoomControls(false);
// Enable cache mechanism by default.
        settings.setCacheMode(XWalkSettings.LOAD_DEFAULT);
// Allow local storage.
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        settings.setInitialPageScale(100);
        settings.setUseWideViewPort(false);

        // The user agent is built once per view, so a later language change shows up only in views
        // created after it.
        settings.setUserAgentString(getPCUa());


        cookieManager = new XWalkCookieManager();

    }

    @Override
    public void setBridgeHandler(BridgeHandler bridgeHandler) {
        // Each call builds a new bridge and registers it under the handler's bridge name; the
        // field then points only at the newest bridge.
        bridge = buildBridge(bridgeHandler);
        this.addJavascriptInterface(bridge, bridge.getName());
    }

    @Override
    public void loadData(String url) {

        // Instead of loading the URL directly, the manifest asset is read, its start_url is
        // replaced by url, and the app is loaded from that JSON. Any read or parse failure leaves
        // xwalkConfig null, so the method logs and returns.
        JSONObject xwalkConfig = null;
        try {
            String manifest = stream2String(getContext().getAssets().open(MANIFEST_ASSETS_PATH));
            xwalkConfig = new JSONObject(manifest);
            xwalkConfig.put("start_url", url);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (xwalkConfig == null) {
            XLog.Log.e(TAG, "build xwalk config error!!!");
            return;
        }
        this.loadAppFromManifest("", xwalkConfig.toString());
    }

    @Override
    public QsyBridge getQsyBridge() {
        return bridge;
    }

    private QsyBridge buildBridge(BridgeHandler handler) {
        return new XwalkQsyBridge(handler, this);
    }

    @Override
    public void callJs(final String methodStr, final ValueCallback<String> resultCallback) {
        // evaluateJavascript is run on the UI thread, so calls from other threads are posted to
        // the view's queue. Either way the result goes to resultCallback, which the plugin bridge
        // passes as null. The "%s" format returns methodStr unchanged, and a null script becomes
        // the text "null".
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(String.format("%s", methodStr), resultCallback);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(String.format("%s", methodStr), resultCallback);
                }
            });
        }
    }


    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }


    /**
     * Closes quietly: a null argument is ignored and an IOException is only printed.
     */
    public static void close(Closeable r) {
        if (r != null) {
            try {
                r.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole stream with the platform default charset and joins lines with no separator,
     * so line breaks are dropped. For example, the lines "{" and "\"a\":1}" give "{\"a\":1}". The
     * stream is closed here, so callers must not reuse it.
     */
    public static String stream2String(InputStream in) throws IOException {
        InputStreamReader isr = new InputStreamReader(in);
        BufferedReader br = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder(); // 存放读取的数据
        String temp; // 读取每一行
        while ((temp = br.readLine()) != null) { // 循环读取
            sb.append(temp); // 拼接
        }
        close(br);
        close(isr);
        close(in);
        return sb.toString();
    }


    @Override
    public void onPause() {
        // onPause and onResume mirror each other: each pairs the JavaScript timer call with the
        // matching Crosswalk visibility call.
        this.pauseTimers();
        this.onHide();
    }

    @Override
    public void onResume() {
        this.resumeTimers();
        this.onShow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void reload() {
        // Every reload bypasses the cache.
        super.reload(XWalkView.RELOAD_IGNORE_CACHE);
    }

    @Override
    public boolean checkAndGoBack() {
        // Steps back one entry only when history allows it; a false result tells the caller to
        // handle the back action itself.
        if (this.getNavigationHistory().canGoBack()) {
            this.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return super.onNewIntent(intent);
    }

    @Override
    public void showPlayerView(IWebPlayer iWebPlayer) {
        // Showing and removing player or child web views is left entirely to the client; with no
        // client set, these calls do nothing.
        if (null != webViewClient) {
            webViewClient.showPlayerView(iWebPlayer);
        }
    }

    @Override
    public void removePlayerView(IWebPlayer iWebPlayer) {
        if (null != webViewClient) {
            webViewClient.removePlayerView(iWebPlayer);
        }
    }

    @Override
    public boolean nativePlayer() {
        // Always reports true, whatever is loaded.
        return true;
    }

    @Override
    public String getWebViewId() {
        return webViewId;
    }

    @Override
    public View getWebView() {
        return this;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        // Once a position is set, each call returns fresh FrameLayout params built from the Rect.
        // For example, setPositionAndSize(10, 20, 300, 200) gives a 300x200 size with left margin
        // 10 and top margin 20.
        if (null == positionInfo) {
            return super.getLayoutParams();
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(positionInfo.width(), positionInfo.height());
        layoutParams.leftMargin = positionInfo.left;
        layoutParams.topMargin = positionInfo.top;
        return layoutParams;
    }

    @Override
    public ViewParent getParentView() {
        return this.getParent();
    }

    @Override
    public void setPositionAndSize(int x, int y, int width, int height) {
        if (null == positionInfo) {
            positionInfo = new Rect();
        }
        // The Rect stores right and bottom edges, so width() and height() give back the width and
        // height that were passed in.
        positionInfo.set(x, y, x + width, y + height);
    }

    private JSDelegate jsDelegate;

    @Override
    public void setJsDelegate(JSDelegate jsDelegate) {
        this.jsDelegate = jsDelegate;
    }

    @Override
    public void removeWebView(IWebView iWebView) {
        if (null != webViewClient) {
            webViewClient.removeWebView(iWebView);
        }
    }

    @Override
    public void showWebView(IWebView iWebView) {
        if (null != webViewClient) {
            webViewClient.showWebView(iWebView);
        }
    }

    /**
     * Each override passes the outer view, not Crosswalk's view argument, to webViewClient, and
     * uses Crosswalk's default only when no client is set.
     */
    private class EvsXWalkResourceClient extends XWalkResourceClient {

        public EvsXWalkResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        protected Object getBridge() {
            return super.getBridge();
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            if (null != XWalkWebView.this.webViewClient) {
                XWalkWebView.this.webViewClient.onPageStarted(XWalkWebView.this, url, null);
            } else {
                super.onLoadStarted(view, url);
            }
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            if (null != XWalkWebView.this.webViewClient) {
                XWalkWebView.this.webViewClient.onPageFinished(XWalkWebView.this, url);
            } else {
                super.onLoadFinished(view, url);
            }
        }

        @Override
        public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
            // A real response other than the WebViewClient.NULL marker is converted and returned
            // at once, which skips the cookie step. Otherwise the request continues with cookies
            // attached.
            if (null != XWalkWebView.this.webViewClient) {
                WebResourceResponse response =
                        XWalkWebView.this.webViewClient.shouldInterceptRequest(XWalkWebView.this, request.getUrl().toString());
                if (response != null && response != WebViewClient.NULL) {
                    return createXWalkWebResourceResponse(response.getMimeType(),
                            response.getEncoding(),
                            response.getData());
                }
            }
            // Add cookie for resource request here.
            String cookie = this.getCookie(request.getUrl().toString());
            // The header is added only when the cookie manager returns a non-empty cookie for this
            // URL.
            if (!TextUtils.isEmpty(cookie)) {
                request.getRequestHeaders().put("Cookie", cookie);
            }
            return super.shouldInterceptLoadRequest(view, request);
        }

        public String getCookie(String url) {
            // Only URLs starting with "http" (which also covers "https") are looked up; other
            // schemes, and any exception from the manager, give null.
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                try {
                    return XWalkWebView.this.cookieManager.getCookie(url);
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode,
                                        String description, String failingUrl) {
            if (null != XWalkWebView.this.webViewClient) {
                XWalkWebView.this.webViewClient.onReceivedError(XWalkWebView.this, errorCode, description, failingUrl);
            } else {
                super.onReceivedLoadError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            if (null != XWalkWebView.this.webViewClient) {
                return XWalkWebView.this.webViewClient.shouldOverrideUrlLoading(XWalkWebView.this, url);
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onReceivedSslError(XWalkView view, final ValueCallback<Boolean> callback, SslError error) {
            if (null != XWalkWebView.this.webViewClient) {
                // Adapts Crosswalk's boolean callback to the client's handler: cancel reports
                // false and proceed reports true.
                XWalkWebView.this.webViewClient.onReceivedSslError(XWalkWebView.this, new WebViewClient.SslErrorHandler() {
                    @Override
                    public void cancel() {
                        callback.onReceiveValue(false);
                    }

                    @Override
                    public void proceed() {
                        callback.onReceiveValue(true);
                    }
                }, error);
            } else {
                super.onReceivedSslError(view, callback, error);
            }
        }

        @Override
        public void onReceivedClientCertRequest(XWalkView view, final ClientCertRequest handler) {
            // The android.webkit ClientCertRequest type used for the wrapper exists only from API
            // 21. Older devices are therefore treated like a missing client and use Crosswalk's
            // default.
            if (null != XWalkWebView.this.webViewClient && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                XWalkWebView.this.webViewClient.onReceivedClientCertRequest(XWalkWebView.this, new android.webkit.ClientCertRequest() {
                    @Override
                    public String[] getKeyTypes() {
                        return handler.getKeyTypes();
                    }

                    @Override
                    public Principal[] getPrincipals() {
                        return handler.getPrincipals();
                    }

                    @Override
                    public String getHost() {
                        return handler.getHost();
                    }

                    @Override
                    public int getPort() {
                        return handler.getPort();
                    }

                    @Override
                    public void proceed(PrivateKey privateKey, X509Certificate[] certificates) {
                        // Crosswalk takes the chain as a List, so the certificate array is wrapped
                        // with Arrays.asList.
                        handler.proceed(privateKey, Arrays.asList(certificates));
                    }

                    @Override
                    public void ignore() {
                        handler.ignore();
                    }

                    @Override
                    public void cancel() {
                        handler.cancel();
                    }
                });
            } else {
                super.onReceivedClientCertRequest(view, handler);
            }
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            super.onProgressChanged(view, progressInPercent);
        }
    }


    /**
     * Only fullscreen toggles are forwarded; all other UI events keep Crosswalk's behavior.
     */
    private class EvsUiClient extends XWalkUIClient {

        public EvsUiClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
            if (null != XWalkWebView.this.webViewClient) {
                XWalkWebView.this.webViewClient.onFullscreenToggled(XWalkWebView.this, enterFullscreen);
            } else {
                super.onFullscreenToggled(view, enterFullscreen);
            }
        }
    }


    /**
     * Binds the abstract plugin bridge to this view: interfaces it registers are added to this
     * view, and its callJs runs through the outer callJs with no result callback.
     */
    private class ZlzpPluginJsBridgeImpl extends ZlzpPluginJsBridgeAbs {

        public ZlzpPluginJsBridgeImpl(IManager pluginManager) {
            super(pluginManager);
        }

        @Override
        protected void addJavascriptInterface(Object object, String name) {
            XWalkWebView.this.addJavascriptInterface(object, name);
        }

        @Override
        @JavascriptInterface
        public String invokeNative(String methodName, String args) {
            return super.invokeNativeImpl(methodName, args);
        }

        @Override
        public void callJs(String jsCode) {
            XWalkWebView.this.callJs(jsCode, null);
        }

        @Override
        @JavascriptInterface
        public String getCurWorkingPluginId() {
            // Always returns the fixed id "zlzp-hostApp", whatever page is loaded.
            return "zlzp-hostApp";
        }

    }

    /**
     * 启用插件 JS 桥接口
     */
    private void enableZlzpPluginJsBridge() {
        // The plugin manager comes from the loader singleton. The bridge is enabled as soon as it
        // is built, so it is active for every page this view loads.
        IManager pluginManager = ManagerPluginLoader.I.getPluginManager();
        pluginJsBridge = new ZlzpPluginJsBridgeImpl(pluginManager);
        pluginJsBridge.enableJsBridge();
    }

    private String getPCUa() {
        StringBuilder userAgent = new StringBuilder();
        // The user agent has no Mobile token, and the app version is appended after "zlzp/".
        userAgent.append(String.format("Mozilla/5.0 (Linux; x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Xwalk/53.0.2785.143 Chrome/53.0.2785.143 Safari/537.36 zlzp/%s",
                AppVersion.getVersionName()));
        // A lang token is appended only when the app overrides the system language and a key
        // exists; for the key "en", the string ends with " lang/en".
        if (!LanguageHelper.isFollowSystemLanguage()) {
            final String currentLanguageKey = LanguageHelper.getCurrentLanguageKey();

            if (null != currentLanguageKey) {
                userAgent.append(" lang/").append(currentLanguageKey);
            }
        }
        return userAgent.toString();
    }

}
