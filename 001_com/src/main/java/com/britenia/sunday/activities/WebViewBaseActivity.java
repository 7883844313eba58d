/*
 * Hosts a web page in a selectable browser engine and ties it to native overlays, key input and
 * the activity lifecycle. setWebViewContainer stores the root view and starts engine setup once;
 * when the engine is ready, onBrowserReady runs. initWebView then builds the engine view, attaches
 * a JS bridge whose calls are forwarded to overridable hooks on the main thread, and adds the view
 * to the root. loadUrl arms a 60 s timer that only a finished page cancels, and the app restarts
 * if it fires. Key events go first to focusable player and child web views; arrow and enter keys
 * are then sent to the page script, and back or escape is handled on key up.
 */
package com.britenia.sunday.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.LogicErrorReporter;
import com.britenia.sunday.R;
import com.britenia.sunday.Toast;
import com.britenia.sunday.activities.component.DebugTipsComponent;
import com.britenia.sunday.bridge.QsyJsBridgeHandler;
import com.britenia.sunday.helper.AppWebResourceError;
import com.britenia.sunday.helper.BrowserEngineHelper;
import com.britenia.sunday.helper.QsyCookieManager;
import com.britenia.sunday.version.AppVersion;
import com.britenia.sunday.webview.AndroidWebView;
import com.britenia.sunday.webview.IWebPlayer;
import com.britenia.sunday.webview.IWebView;
import com.britenia.sunday.webview.JSCall;
import com.britenia.sunday.webview.WebPlayerFactory;
import com.britenia.sunday.webview.WebViewClient;
import com.britenia.sunday.webview.WebViewFactory;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Subclasses supply the containers and override the empty hooks below, which the base class calls
 * from engine setup, bridge calls, page events and key handling.
 */
public class WebViewBaseActivity extends BaseActivity {

    private static final String TAG = "WebViewBaseActivity";

    protected ViewGroup rootView;
    protected IWebView webView;
    /**
     * Set before engine init begins, so later setWebViewContainer calls never start a second init.
     */
    protected boolean initedWebEngine = false;

    /**
     * 60 seconds, that is 60000 ms, which loadUrl allows before timeoutTrigger runs.
     */
    private static final long TIMEOUT_LOADING = TimeUnit.SECONDS.toMillis(60);

    /**
     * Holds native player views that the page asks for through the client; key events reach its
     * focusable children before the page does.
     */
    private FrameLayout playerContainer;
    /**
     * Holds extra web views that the client shows on request, separate from the main webView in
     * rootView.
     */
    private FrameLayout webViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Picks the first enabled engine in this order: XWalk, then X5, then neither. Only the XWalk
     * failure path leaves onBrowserReady uncalled and shows an error dialog. An X5 failure is
     * reported but still calls onBrowserReady, just like success.
     */
    private void loadWebView() {
        if (initedWebEngine) {
            return;
        }
        initedWebEngine = true;
        onLoadEngine();
        // onLoadEngine runs first, so subclasses can act before the window background turns black
        // and before any engine starts.
        this.getWindow().setBackgroundDrawableResource(R.color.colorBlack);
        if (BrowserEngineHelper.isXWalkEnabled()) {
            XLog.Log.i(TAG, "xwalk enabled, start init.");
            BrowserEngineHelper.initXwalk(this, new BrowserEngineHelper.WebViewInitCallback() {
                @Override
                public void onSuccess() {
                    XLog.Log.d(TAG, "onXWalkReady.");
                    // Init callbacks may arrive off the UI thread, so cookies are enabled and
                    // onBrowserReady runs on the UI thread, with cookies set up before subclasses
                    // load anything.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            QsyCookieManager.enableXwalkCookie();
                            onBrowserReady();
                        }
                    });
                }

                @Override
                public void onFailed() {
                    XLog.Log.d(TAG, "onXWalkFailed.");
                    // onBrowserReady is not called here. The app goes no further until the user
                    // picks retry, which restarts the app, or exit.
                    showXWalkLoadErrorDialog();
                    LogicErrorReporter.report("2003", "Exception", "初始化XWalk失败", "");
                    Throwable t = new RuntimeException("初始化XWalk失败");
                    CrashReport.postCatchedException(t);
                }
            });
        } else if (BrowserEngineHelper.isX5Enabled()) {
            XLog.Log.i(TAG, "x5 enabled, start init.");
            BrowserEngineHelper.initX5(this, new BrowserEngineHelper.WebViewInitCallback() {
                @Override
                public void onSuccess() {
                    XLog.Log.d(TAG, "onX5Ready.");
                    runOnUiThread(WebViewBaseActivity.this::onBrowserReady);
                }

                @Override
                public void onFailed() {
                    XLog.Log.d(TAG, "onX5Failed.");
                    runOnUiThread(WebViewBaseActivity.this::onBrowserReady);
                    LogicErrorReporter.report("2003", "Exception", "初始化X5失败", "");
                    Throwable t = new RuntimeException("初始化X5失败");
                    CrashReport.postCatchedException(t);
                }
            });
        } else {
            runOnUiThread(this::onBrowserReady);
        }
    }

    /**
     * The dialog gives two choices only, restart the whole app or exit it, with no path that
     * continues without the engine.
     */
    private com.britenia.sunday.AlertDialog showXWalkLoadErrorDialog() {
        com.britenia.sunday.AlertDialog.Builder builder = new com.britenia.sunday.AlertDialog.Builder(WebViewBaseActivity.this)
                .setTitle(R.string.error_tip)
                .setMessage(R.string.xwalk_load_error);
        builder.setPositiveButton(R.string.retry_now,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.restart();
                    }
                }).setNegativeButton(R.string.exit_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseActivity.exitApp();
            }
        });
        return builder.show();
    }

    protected void onLoadEngine() {

    }

    protected void onBrowserReady() {

    }

    /**
     * This must run before initWebView, which adds the engine view to rootView. It also starts
     * engine loading, so calling it is what leads to onBrowserReady.
     */
    protected void setWebViewContainer(ViewGroup vg) {
        this.rootView = vg;
        loadWebView();
    }

    protected void setWebPlayerContainer(FrameLayout container) {
        this.playerContainer = container;
    }

    protected void setWebViewGroup(FrameLayout container) {
        this.webViewContainer = container;
    }

    /**
     * Tears down any previous engine view, players and child web views, then builds a new engine
     * view with the bridge and client and adds it to rootView at full size. The teardown is
     * wrapped so that any failure in it is ignored and the new view is still built.
     */
    protected IWebView initWebView() {
        try {
            if (this.webView != null) {
                this.rootView.removeView(this.webView.getWebView());
            }
            if(playerContainer != null) {
                WebPlayerFactory.disposeAllPlayer();
                playerContainer.removeAllViews();
            }
            if(webViewContainer != null) {
                WebViewFactory.disposeAllWebView();
                webViewContainer.removeAllViews();
            }
        } catch (Exception ignore) {
        }
        // The engine instance comes from BrowserEngineHelper, matching whichever engine init
        // selected. The transparent background lets views behind rootView show through the page.
        webView = BrowserEngineHelper.getCurrentBrowserEngine(this);
        webView.getWebView().setBackgroundColor(Color.TRANSPARENT);
        // Each display override below posts the matching activity hook to the main thread and
        // returns the base result at once, so the script never waits for the UI change.
        QsyJsBridgeHandler jsBridgeHandler = new QsyJsBridgeHandler(webView, WebViewBaseActivity.this) {
            @JSCall
            @Override
            public String showMarqueeText(String text, String options, String id) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        WebViewBaseActivity.this.onShowMarqueeText(text, options, id);
                    }
                });
                return super.showMarqueeText(text, options, id);
            }

            @JSCall
            @Override
            public String cancelMarqueeText(String id) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        WebViewBaseActivity.this.dismissMarqueeText(id);
                    }
                });
                return super.cancelMarqueeText(id);
            }

            @Override
            @JSCall
            public String showImage(String url, String options, String params) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        WebViewBaseActivity.this.onShowImage(url, options, params);
                    }
                });
                return super.showImage(url, options, params);
            }

            @Override
            @JSCall
            public String dismissImage(String options) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        WebViewBaseActivity.this.dismissImage(options);
                    }
                });
                return super.dismissImage(options);
            }

            @Override
            @JSCall
            public String showDeviceCode(String name) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        WebViewBaseActivity.this.showDeviceCode(name);
                    }
                });
                return super.showDeviceCode(name);
            }

            @Override
            @JSCall
            public String dismissDeviceCode() {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        WebViewBaseActivity.this.dismissDeviceCode();
                    }
                });
                return super.dismissDeviceCode();
            }

            @Override
            @JSCall
            public String readBindInfo() {
                // When this check passes, the script gets a JSON object with signId from
                // getUserNameByContentProvider instead of the base result. A failure in building
                // it is swallowed, so a partial or empty object may be returned.
                if (AppVersion.briteniaTMAuthorize()) {
                    JSONObject rtn = new JSONObject();
                    try {
                        rtn.put("signId", WebViewBaseActivity.this.getUserNameByContentProvider());
                        rtn.put("signPass", "123456");
                    } catch (Exception e) {
                    }
                    return rtn.toString();
                }
                return super.readBindInfo();
            }
        };
        webView.setBridgeHandler(jsBridgeHandler);

        // The client routes child web view and player show/remove requests into the two containers
        // and cancels the load timeout when a page finishes.
        webView.setWebViewClient(new EvsWebViewClient());
        rootView.addView(webView.getWebView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        XLog.Log.i(TAG, "isHardwareAccelerated ===> " + webView.getWebView().isHardwareAccelerated());
        return webView;
    }

    protected void onLoadPageTimeout() {

    }

    protected void onLoadPageError(AppWebResourceError err, String url) {

    }

    /**
     * Disposes every player and child web view and clears both containers. Any exception stops the
     * remaining steps without being reported.
     */
    protected void removeAllOutViews() {
        try {
            WebPlayerFactory.disposeAllPlayer();
            playerContainer.removeAllViews();
            WebViewFactory.disposeAllWebView();
            webViewContainer.removeAllViews();
        } catch (Exception ignore) {
        }
    }

    /**
     * Child overlays are cleared before the main page reloads, so views from the old page do not
     * stay on screen.
     */
    protected void reloadPage() {
        removeAllOutViews();
        if (webView != null) {
            webView.reload();
        }
    }

    protected void onRetryLoadPage() {

    }

    /**
     * Returns "webview" only for an AndroidWebView instance, "xwalk" for any other engine type,
     * and an empty string before initWebView has run.
     */
    protected String currentEngine() {
        if (this.webView == null) {
            return "";
        }
        return this.webView instanceof AndroidWebView ? "webview" : "xwalk";
    }

    protected void onStartLoadUrl(String url) {

    }

    /**
     * Each call cancels any pending timeout and arms a fresh 60 s one, so only the latest load is
     * timed. The timer is armed even if loadData throws, and onStartLoadUrl is skipped in that
     * case.
     */
    protected void loadUrl(String url) {
        try {
            this.webView.loadData(url);
            onStartLoadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cancelling first keeps at most one pending timeoutTrigger. For example, loads at 0 s and
        // 10 s give a single deadline at 70 s.
        this.cancelRun(timeoutTrigger);
        this.delayRunOnUiThread(timeoutTrigger, TIMEOUT_LOADING);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != webView) {
            webView.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (webView != null) {
            // The engine is paused when the activity stops, not when it merely pauses, and resumes
            // in onResume.
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both factories are disposed even when a container was never set, and only after that is
        // the main engine destroyed.
        WebPlayerFactory.disposeAllPlayer();
        if (playerContainer != null) {
            playerContainer.removeAllViews();
        }
        WebViewFactory.disposeAllWebView();
        if (webViewContainer != null) {
            webViewContainer.removeAllViews();
        }
        if (webView != null) {
            webView.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != webView) {
            // Results are forwarded to the engine so that page-started requests, such as file
            // choosers, can get their answer.
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ( null != webView ) {
            webView.onNewIntent(intent);
        }
    }

    protected void handleBackPressed() {
    }

    protected void onShowMarqueeText(String text, String options, String id) {

    }

    protected void dismissMarqueeText(String id) {

    }

    protected void onShowImage(String url, String options, String params) {

    }

    protected void dismissImage(String arg) {

    }

    protected void showDeviceCode(String arg) {

    }

    protected void dismissDeviceCode() {
    }

    protected String getUserNameByContentProvider() {
        return "";
    }

    /**
     * Fires only if no onPageFinished with a non-empty URL cancelled it. It shows a long toast,
     * then restarts the app 5 s later.
     */
    private Runnable timeoutTrigger = new Runnable() {
        // Once this has fired, the restart below is a separate runnable, so a page that finishes
        // later does not stop it.
        @Override
        public void run() {
            // The subclass hook runs before the toast, and the restart follows 5 s (5000 ms) later
            // on the UI thread.
            onLoadPageTimeout();
            Toast.makeText(App.i(), "页面加载超时，应用将在5秒后重新加载。", Toast.LENGTH_LONG).show();
            WebViewBaseActivity.this.delayRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.restart();
                }
            }, TimeUnit.SECONDS.toMillis(5));
        }
    };

    /**
     * The page script gets the first chance to handle "back". If it returns false, the engine's
     * own history is tried with checkAndGoBack. The callback gets true if either one handled it
     * and false otherwise, including when there is no webView.
     */
    protected void goBack(final ValueCallback callback) {
        if ( null == this.webView ) {
            callback.onReceiveValue(false);
            return;
        }
        this.dispatchKey2Js(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                if ( value ) {
                    callback.onReceiveValue(true);
                } else if (WebViewBaseActivity.this.webView.checkAndGoBack()) {
                    callback.onReceiveValue(true);
                } else {
                    callback.onReceiveValue(false);
                }
            }
        }, "back");
    }

    /**
     * Bridges engine events to this activity. Overlay requests become views in the two containers,
     * and page events feed the load timeout and error reporting.
     */
    private class EvsWebViewClient extends WebViewClient {

        @Override
        public void showWebView(IWebView webView) {
            super.showWebView(webView);
            // A view that already has a parent cannot be added again, so a view already in the
            // container is left as it is.
            if (webView.getParentView() == webViewContainer) {
                return;
            }
            webViewContainer.addView(webView.getWebView(), webView.getLayoutParams());
        }

        @Override
        public void removeWebView(IWebView webView) {
            super.removeWebView(webView);
            webViewContainer.removeView(webView.getWebView());
            // The view is removed from the container before the factory disposes it by id.
            WebViewFactory.disposeWebView(webView.getWebViewId());
        }

        @Override
        public void showPlayerView(IWebPlayer player) {
            super.showPlayerView(player);
            if (player.getParentView() == playerContainer) {
                return;
            }
            playerContainer.addView(player.asView(), player.getLayoutParams());
        }

        @Override
        public void removePlayerView(IWebPlayer videoPlayer) {
            // This order differs from removeWebView: the view is detached and disposed before the
            // base class is told.
            playerContainer.removeView(videoPlayer.asView());
            WebPlayerFactory.disposePlayer(videoPlayer.getPlayerId());
            super.removePlayerView(videoPlayer);
        }

        @Override
        public void onPageStarted(IWebView view, String url, Bitmap favicon) {
            XLog.Log.d(TAG, "onPageStarted " + url);
        }

        @Override
        public void onPageFinished(IWebView webView, String url) {
            // An empty URL returns here without cancelling the timeout, so such a callback cannot
            // stop the 60 s timer.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            XLog.Log.d(TAG, "onPageFinished " + url);
            // Values are injected into the page window on every finished page, then the subclass
            // hook runs, and the timeout is cancelled last on the UI thread.
            QsyJsBridgeHandler.injectValueToWindow(webView);
            WebViewBaseActivity.this.onLoadPageFinished(url);
            WebViewBaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewBaseActivity.this.cancelRun(timeoutTrigger);
                }
            });
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(IWebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public void onReceivedError(IWebView webView, int errorCode, String description, String failingUrl) {
            XLog.Log.e(TAG, String.format("onReceivedError  errorCode:%s  description:%s  url: %s", errorCode, description, failingUrl));
            AppWebResourceError err = AppWebResourceError.makeFormat(errorCode, description);
            WebViewBaseActivity.this.onLoadPageError(err, failingUrl);
            String message = String.format("加载页面失败：code: %s,  url: %s", errorCode, failingUrl);
            Throwable e = new RuntimeException(message + " description: " + description);
            CrashReport.postCatchedException(e);
            DebugTipsComponent.setErrorInfoForJava("Received Web Error, " + errorCode);
            LogicErrorReporter.report("2002", "Web Error", message, description);
        }

        @Override
        public boolean shouldOverrideUrlLoading(IWebView webView, String url) {
            XLog.Log.d(TAG, "shouldOverrideUrlLoading " + url);
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onFullscreenToggled(IWebView webView, boolean enterFullscreen) {
            XLog.Log.d(TAG, "onFullscreenToggled ");
        }

        @Override
        public void onReceivedSslError(IWebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            XLog.Log.e(TAG, "onReceivedSslError " + sslError.toString());
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
        }

        @Override
        public void onReceivedClientCertRequest(IWebView webView, ClientCertRequest clientCertRequest) {
            XLog.Log.d(TAG, "onReceivedClientCertRequest ");
        }

    }

    protected void onLoadPageFinished(String url) {

    }

    /**
     * True only between a BACK or ESCAPE key down and the next key event. This means a key up only
     * counts as back if its down was seen here and not consumed by a child view.
     */
    boolean backKeyHasDown = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ( null != playerContainer ) {
            final int childCount = playerContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View childView = playerContainer.getChildAt(i);
                if ( childView.isFocusable() ) {
                    if (childView.dispatchKeyEvent(event)) {
                        backKeyHasDown = false;
                        return true;
                    }
                }
            }
        }
        if ( null != webViewContainer ) {
            final int childCount = webViewContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View childView = webViewContainer.getChildAt(i);
                if ( childView.isFocusable() ) {
                    if (childView.dispatchKeyEvent(event)) {
                        backKeyHasDown = false;
                        return true;
                    }
                }
            }
        }

        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        // Every key down clears the flag first, so for example BACK down, LEFT down, BACK up does
        // not trigger back.
        if (action == KeyEvent.ACTION_DOWN) {
            backKeyHasDown = false;
            // ESCAPE is handled the same as BACK
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    backKeyHasDown = true;
                    break;
                case KeyEvent.KEYCODE_ESCAPE:
                    backKeyHasDown = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Direction and enter keys are sent to the page script but not consumed here,
                    // so the event still reaches super.dispatchKeyEvent below.
                    handleKeyDown(event.getKeyCode());
                    break;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            // The flag is read and then cleared, so one down/up pair triggers handleBackPressed at
            // most once. An up with no recorded down falls through to super.
            final boolean hasDown = backKeyHasDown;
            backKeyHasDown = false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK:
                    if (hasDown) {
                        handleBackPressed();
                        return true;
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Keyed by the decimal string of the Android key code. Both DPAD_CENTER and ENTER map to
     * "enter", so the page cannot tell them apart.
     */
    static Map<String, String> keyMapper = new HashMap<>();

    static {
        keyMapper.clear();
        keyMapper.put(String.valueOf(KeyEvent.KEYCODE_DPAD_LEFT), "left"); // 21
        keyMapper.put(String.valueOf(KeyEvent.KEYCODE_DPAD_RIGHT), "right"); // 22
        keyMapper.put(String.valueOf(KeyEvent.KEYCODE_DPAD_UP), "up"); // 19
        keyMapper.put(String.valueOf(KeyEvent.KEYCODE_DPAD_DOWN), "down"); // 20
        keyMapper.put(String.valueOf(KeyEvent.KEYCODE_DPAD_CENTER), "enter"); // 23
        keyMapper.put(String.valueOf(KeyEvent.KEYCODE_ENTER), "enter"); // 66
    }

    /**
     * Key codes with no mapping return here without doing anything. The page's boolean reply is
     * ignored because these keys are not consumed.
     */
    private void handleKeyDown(int androidKeyCode) {
        final String key = keyMapper.get(String.valueOf(androidKeyCode));
        if (TextUtils.isEmpty(key)) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchKey2Js(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                    }
                }, key);
            }
        });
    }

    /**
     * Calls the bridge object's onKeydown in the page and reports its result as a boolean. The
     * callback gets false right away when there is no webView.
     */
    private void dispatchKey2Js(final ValueCallback<Boolean> callback, final String key) {
        if ( null == this.webView ) {
            callback.onReceiveValue(false);
            return;
        }
        final long keyDownTimestamp = SystemClock.uptimeMillis();
        String bridgeName = webView.getQsyBridge().getName();
        // With bridge name B and key "left", this builds B && B.onKeydown && B.onKeydown('left').
        // A missing bridge or handler short-circuits to a falsy value instead of throwing.
        String script = String.format("%s && %s.onKeydown && %s.onKeydown('%s')", bridgeName, bridgeName, bridgeName, key);
        this.webView.callJs(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // parseBoolean gives true only for the string "true", ignoring case. So a null
                // result, "null", "undefined" or "false" all count as not handled.
                boolean rtnValue = Boolean.parseBoolean(value);
                XLog.Log.d(TAG, "dispatchKey2Js " + rtnValue + "   time = " + (SystemClock.uptimeMillis() - keyDownTimestamp));
                callback.onReceiveValue(rtnValue);
            }
        });
    }

}
