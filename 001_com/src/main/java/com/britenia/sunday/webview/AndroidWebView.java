/*
 * A WebView that serves as the app's IWebView, set up with JavaScript, storage and media settings,
 * a custom user agent and two JavaScript bridges: one for a BridgeHandler and one for the plugin
 * manager. Page events arrive at a fixed android.webkit.WebViewClient, which forwards them to the
 * app's own WebViewClient in delegateClient and uses the default behaviour while none is set. A
 * WebChromeClient places fullscreen video in this view's parent, and it grants camera or
 * microphone access only for permissions the app holds. Position and size set from outside replace
 * the layout params, and JavaScript calls always run on the main thread.
 */
package com.britenia.sunday.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.britenia.common.Utils;
import com.britenia.plugin.core.IManager;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.plugin.jsbridge.ZlzpPluginJsBridgeAbs;
import com.britenia.sunday.BuildConfig;
import com.britenia.sunday.helper.LanguageHelper;
import com.britenia.sunday.version.AppVersion;

import java.util.ArrayList;
import java.util.List;

public class AndroidWebView extends WebView implements IWebView {

    /**
     * The app-level client that page events are forwarded to; it stays null until the app sets it.
     */
    private WebViewClient delegateClient;
    private QsyBridge bridge;
    private ZlzpPluginJsBridgeImpl pluginJsBridge;
    private JSDelegate jsDelegate;
    /**
     * Filled by setPositionAndSize; while it is null the normal layout params are used.
     */
    private Rect positionInfo;
    private String webviewId;

    public AndroidWebView(Context context) {
        this(context, false);
    }

    public AndroidWebView(Context context, boolean immersionMode) {
        this(context, null, immersionMode);
    }

    public AndroidWebView(Context context, AttributeSet attrs, boolean immersionMode) {
        super(context, attrs);
        initView(context, immersionMode);
        enableZlzpPluginJsBridge();
    }

    private void initView(Context context, boolean immersionMode) {
        // Each instance gets its own random id, which getWebViewId returns.
        webviewId = Utils.randomId();
        // This call reaches the platform setWebViewClient because its argument is an
        // android.webkit.WebViewClient. The overload that takes the app's WebViewClient only
        // stores the delegate.
        setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (delegateClient != null) {
                    return delegateClient.shouldOverrideUrlLoading(AndroidWebView.this, url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (delegateClient != null) {
                    delegateClient.onPageStarted(AndroidWebView.this, url, favicon);
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (delegateClient != null) {
                    delegateClient.onPageFinished(AndroidWebView.this, url);
                    return;
                }
                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (delegateClient != null) {
                    WebResourceResponse webResourceResponse = delegateClient.shouldInterceptRequest(AndroidWebView.this, url);
                    // The delegate returns the WebViewClient.NULL marker to say it has no
                    // response, and only then does the request go to the default handling. Any
                    // other value, null included, is returned unchanged.
                    if (webResourceResponse != WebViewClient.NULL) {
                        return webResourceResponse;
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (delegateClient != null) {
                    delegateClient.onReceivedError(AndroidWebView.this, errorCode, description, failingUrl);
                    return;
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (delegateClient != null) {
                    // The platform handler is wrapped in the app's SslErrorHandler type, so the
                    // delegate can proceed or cancel without handling android.webkit types.
                    delegateClient.onReceivedSslError(AndroidWebView.this, new WebViewClient.SslErrorHandler() {
                        @Override
                        public void proceed() {
                            handler.proceed();
                        }

                        @Override
                        public void cancel() {
                            handler.cancel();
                        }
                    }, error);
                    return;
                }
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                if (delegateClient != null) {
                    delegateClient.onReceivedClientCertRequest(AndroidWebView.this, request);
                }
                // Unlike the other callbacks, here the default handling runs after the delegate as
                // well, not only when no delegate is set.
                super.onReceivedClientCertRequest(view, request);
            }
        });
        WebChromeClient webChromeClient = new WebChromeClient() {
            private View mCustomView;
            private CustomViewCallback mCustomViewCallback;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // While a custom view is already shown, a second one is reported hidden at once,
                // and this view keeps its current visibility.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                } else {
                    // The custom view is added to this view's parent, which must be a ViewGroup,
                    // and this web view is then hidden so the video takes its place.
                    mCustomView = view;
                    ((ViewGroup) getParentView()).addView(mCustomView);
                    mCustomViewCallback = callback;
                }
                setVisibility(GONE);
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                // A blank 1x1 bitmap replaces the poster drawn before a video starts.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onHideCustomView() {
                // This view is made visible again even when no custom view is shown.
                setVisibility(VISIBLE);
                if (mCustomView == null) {
                    return;
                }
                mCustomView.setVisibility(GONE);
                ((ViewGroup) getParentView()).removeView(mCustomView);
                // The callback is told only after the view is removed, and the field is cleared so
                // that a later onShowCustomView is accepted.
                mCustomViewCallback.onCustomViewHidden();
                mCustomView = null;
                super.onHideCustomView();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                final String[] resources = request.getResources();
                // Only the first requested resource decides which runtime permission is asked for,
                // and the context must be an Activity for that call; 1000 is the request code
                // passed along.
                String resource = resources[0];
                if (resource.contains("VIDEO_CAPTURE")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ((Activity) context).requestPermissions(new String[]{Manifest.permission.CAMERA}, 1000);
                    }
                } else if (resource.contains("AUDIO_CAPTURE")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ((Activity) context).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1000);
                    }
                }

                // Camera and microphone are granted only when the app holds their permission.
                AndroidWebView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After a fixed 2000 ms, whether or not the user has answered, each
                        // requested resource is kept if it needs no permission or its permission
                        // is held. For example, a request for video and audio capture with only
                        // CAMERA held grants video capture alone; with neither held the whole
                        // request is denied.
                        List<String> allowed = new ArrayList<>();
                        for (String res : resources) {
                            String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res) ? Manifest.permission.CAMERA
                                    : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res) ? Manifest.permission.RECORD_AUDIO : null;
                            if (permission == null || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                                allowed.add(res);
                            }
                        }
                        if (allowed.isEmpty()) {
                            request.deny();
                        } else {
                            request.grant(allowed.toArray(new String[0]));
                        }
                    }
                }, 2000);

            }
        };
        setWebChromeClient(webChromeClient);
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setFadingEdgeLength(0);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setFocusable(true);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setFocusedByDefault(true);
        }
        setFocusableInTouchMode(true);
        // Focus is requested here and again when attached to a window, so the page can take key
        // input without a touch.
        requestFocusFromTouch();
        setDrawingCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page contents is turned on only in debug builds.
            setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }
        WebSettings settings = getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pages loaded over HTTPS may not load HTTP subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setPluginState(WebSettings.PluginState.ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // File access stays on, but JavaScript in file: pages cannot read other file URLs or
            // content from other origins.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setLoadWithOverviewMode(true);
        // With the wide viewport off and an initial scale of 100, pages are laid out at the view's
        // own width at 100 percent zoom.
        settings.setUseWideViewPort(false);
        settings.setUserAgentString(getPCUa());
        setInitialScale(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are accepted for this view only.
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestFocus();
        requestFocusFromTouch();
    }

    @Override
    public QsyBridge getQsyBridge() {
        return bridge;
    }

    private QsyBridge buildBridge(BridgeHandler bridgeHandler) {
        return new AndroidQsyBridge(bridgeHandler, this);
    }

    @Override
    public void setBridgeHandler(BridgeHandler bridgeHandler) {
        // Each call builds a new bridge and registers it under the handler's bridge name, so page
        // JavaScript reaches it as a global object of that name once a page is loaded afterwards.
        // The bridge gets this view so that callback arguments can call back into the page.
        bridge = buildBridge(bridgeHandler);
        addJavascriptInterface(bridge, bridge.getName());
    }

    @Override
    public void callJs(final String methodStr, final ValueCallback<String> callback) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // From KitKat on, the script's result reaches the callback. Older versions run the
                // script as a javascript: URL, which gives no result, so the callback gets an
                // empty string instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    evaluateJavascript(String.format("%s", methodStr), callback);
                } else {
                    loadUrl(String.format("javascript:%s", methodStr));
                    if (callback != null) {
                        callback.onReceiveValue("");
                    }
                }
            }
        };
        // Scripts must run on the main thread, so calls from other threads are posted to this
        // view's queue and run later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            post(action);
        }
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        delegateClient = client;
    }

    @Override
    public void loadData(String data) {
        // The string is handed to loadUrl, so it is treated as a URL, not as page content.
        loadUrl(data);
    }

    @Override
    public void onDestroy() {
        super.onDetachedFromWindow();
        destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumeTimers here and pauseTimers in onPause act on all WebViews in the process, not
        // only this one.
        resumeTimers();
    }

    @Override
    public void reload() {
        super.reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseTimers();
    }

    @Override
    public boolean checkAndGoBack() {
        boolean handled;
        // Returns true only when there was history to go back through, so the caller can handle
        // back itself otherwise.
        if (canGoBack()) {
            goBack();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        // Returning false reports that the intent was not handled here.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void showPlayerView(IWebPlayer player) {
        if (delegateClient != null) {
            // The delegate shows and removes player views; with no delegate set, these calls do
            // nothing.
            delegateClient.showPlayerView(player);
        }
    }

    @Override
    public void removePlayerView(IWebPlayer player) {
        if (delegateClient != null) {
            delegateClient.removePlayerView(player);
        }
    }

    @Override
    public String getWebViewId() {
        return webviewId;
    }

    @Override
    public ViewParent getParentView() {
        return getParent();
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        // Once setPositionAndSize has been called, every call builds new FrameLayout params from
        // the stored rect, so changes made to a returned object are not kept.
        if (positionInfo == null) {
            return super.getLayoutParams();
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(positionInfo.width(), positionInfo.height());
        layoutParams.leftMargin = positionInfo.left;
        layoutParams.topMargin = positionInfo.top;
        return layoutParams;
    }

    @Override
    public void setPositionAndSize(int left, int top, int width, int height) {
        if (positionInfo == null) {
            positionInfo = new Rect();
        }
        // The rect stores right and bottom edges, so left 10, top 20, width 300 and height 200
        // become (10, 20, 310, 220). width() and height() then give back 300 and 200, and the
        // margins are 10 and 20.
        positionInfo.set(left, top, left + width, top + height);
    }

    @Override
    public void setJsDelegate(JSDelegate delegate) {
        this.jsDelegate = delegate;
    }

    @Override
    public void removeWebView(IWebView delegate) {
        if (delegateClient != null) {
            delegateClient.removeWebView(delegate);
        }
    }

    @Override
    public void showWebView(IWebView delegate) {
        if (delegateClient != null) {
            delegateClient.showWebView(delegate);
        }
    }

    private void enableZlzpPluginJsBridge() {
        // The plugin bridge is built over the loader's plugin manager and enabled once per view,
        // during construction.
        IManager manager = ManagerPluginLoader.I.getPluginManager();
        pluginJsBridge = new ZlzpPluginJsBridgeImpl(manager);
        pluginJsBridge.enableJsBridge();
    }

    /**
     * Connects the plugin JavaScript bridge base class to this view: its registration hook, its
     * calls into the page and its entry point from JavaScript all go through this web view.
     */
    private class ZlzpPluginJsBridgeImpl extends ZlzpPluginJsBridgeAbs {
        public ZlzpPluginJsBridgeImpl(IManager manager) {
            super(manager);
        }

        @Override
        protected void addJavascriptInterface(Object bridge, String bridgeName) {
            AndroidWebView.this.addJavascriptInterface(bridge, bridgeName);
        }

        @Override
        @JavascriptInterface
        public String invokeNative(String bridgeName, String params) {
            return super.invokeNativeImpl(bridgeName, params);
        }

        @Override
        public void callJs(String method) {
            // Plugin calls into the page use this view's callJs with no callback, so they also run
            // on the main thread and their result is dropped.
            AndroidWebView.this.callJs(method, null);
        }

        @Override
        @JavascriptInterface
        public String getCurWorkingPluginId() {
            // The id is fixed, so every page in this view reports the same working plugin.
            return "zlzp-hostApp";
        }
    }

    @Override
    public View getWebView() {
        return this;
    }

    @Override
    public boolean nativePlayer() {
        return true;
    }

    /**
     * 拦截遥控器底部返回键
     *
     * @param event 事件
     * @return 消息
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back press with history goes back once, on key release, while the key-down still goes
        // to the default dispatch. Without history, both events go there.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && canGoBack()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                goBack();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private String getPCUa() {
        String webviewVersion = getWebviewVersion();
        String versionName = AppVersion.getVersionName();
        // The two %s slots take the WebView's Chrome version and the app's version name. With the
        // fallback version the agent contains Chrome/53.0.2785.143 Safari/537.36 zlzp/ followed by
        // the version name.
        String pcUa = "Mozilla/5.0 (Linux; x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/%s Safari/537.36 zlzp/%s";
        // The lang/ suffix is added only when the app has its own language chosen instead of
        // following the system, and it is appended before formatting.
        if (!LanguageHelper.isFollowSystemLanguage() && LanguageHelper.getCurrentLanguageKey() != null) {
            pcUa += " lang/" + LanguageHelper.getCurrentLanguageKey();
        }
        return String.format(pcUa, webviewVersion, versionName);
    }

    private String getWebviewVersion() {
        String version = AppVersion.getSystemWebViewVersion();
        // A null or empty system WebView version falls back to the fixed Chrome version string.
        if (TextUtils.isEmpty(version)) {
            return "53.0.2785.143";
        }
        return version;
    }
}
