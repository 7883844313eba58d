/*
 * Drives the app's launch screen. It may first obtain an authorized user name, then loads plugins
 * through PluginLoader, sets up the web engine and loads the index page. When that fails it falls
 * back to an offline URL, a network diagnosis or an error dialog that restarts the app. Progress
 * is posted as message codes to a main-looper Handler, which turns each code into loading text and
 * trace info. A background thread waits on a two-count latch and hides the loading view one second
 * after release; onDestroy releases the latch so that thread cannot wait forever. Key and touch
 * input pass through a scanner filter, a key-event manager and an exit button shown for one app
 * variant.
 */
package com.britenia.sunday.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.britenia.common.cache.CacheCompat;
import com.britenia.common.lib.IOUtils;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.AlertDialog;
import com.britenia.sunday.App;
import com.britenia.sunday.CommonMessage;
import com.britenia.sunday.EntryUrlProvider;
import com.britenia.sunday.LogicErrorReporter;
import com.britenia.sunday.R;
import com.britenia.sunday.Toast;
import com.britenia.sunday.activities.component.DebugTipsComponent;
import com.britenia.sunday.activities.component.LoadingViewMgr;
import com.britenia.sunday.activities.component.NativeFeatureDelegate;
import com.britenia.sunday.activities.component.PluginLoader;
import com.britenia.sunday.activities.component.SplashKeyEventMgr;
import com.britenia.sunday.activities.local.ProxyActivity;
import com.britenia.sunday.container.ContainerViewImpl;
import com.britenia.sunday.helper.AppWebResourceError;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.helper.OfflineModeHelper;
import com.britenia.sunday.helper.PlatformHelper;
import com.britenia.sunday.helper.ScanGun;
import com.britenia.sunday.helper.ZlzpLaunch;
import com.britenia.sunday.ibus.LightEventBus;
import com.britenia.sunday.ibus.annotations.LightEvent;
import com.britenia.sunday.net.NetworkScanner;
import com.britenia.sunday.netcheck.v2.DiagnoseCallback;
import com.britenia.sunday.netcheck.v2.NetworkDiagnose;
import com.britenia.sunday.scene.SceneDef;
import com.britenia.sunday.service.ForegroundRemoteService;
import com.britenia.sunday.service.ForegroundService;
import com.britenia.sunday.version.AppVersion;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends WebViewBaseActivity {
    private static final String TAG = "SplashActivity";

    /**
     * Message codes posted to mHandler; handleMessage maps each one to a loading-screen text, and
     * any other code is ignored.
     */
    public static final int MESSAGE_LOAD_BROWSER = 1003;
    public static final int MESSAGE_LOAD_PAGE = 1004;
    public static final int MESSAGE_LOAD_TIMEOUT = 1005;
    public static final int MESSAGE_LOAD_SUCCESS = 1006;
    public static final int MESSAGE_LOAD_RETRY = 1007;
    public static final int MESSAGE_LOADING_PLUGIN = 1009;
    public static final int MESSAGE_ENTRY_OFFLINE_MODE = 1011;
    public static final int MESSAGE_WAITING_NETWORK = 1010;

    /**
     * Request code for the external authorization activity; checked again in onActivityResult.
     */
    private static final int AUTHORIZE_REQUEST_CODE = 1000;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread even when the
     * waitForSuccess thread or plugin loading posts the message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            SplashActivity.this.handleMessage(msg.what);
        }
    };

    /**
     * Created in initView with a count of two and shared with LoadingViewMgr; the waitForSuccess
     * thread blocks until both counts arrive, and onLoadPageFinished supplies one of them.
     */
    private CountDownLatch latch = null;

    private LoadingViewMgr loadingViewMgr;
    private NativeFeatureDelegate featureDelegate;
    private DebugTipsComponent debugTipsComponent;
    private View offlineModeMark;
    private SplashKeyEventMgr keyEventMgr;
    /**
     * Set once by initWebEngine and passed to the key manager, so key handling can tell whether
     * the web container exists yet.
     */
    private boolean initedWeb;
    /**
     * Backs the overridden isDestroyed, so callbacks and the waiting thread see the flag that
     * onDestroy sets.
     */
    private boolean mDestroyed;
    private int networkRetryCount;
    /**
     * Latches the first page-load error: it limits the error dialog to one showing and makes later
     * onLoadPageFinished calls return early.
     */
    private AtomicBoolean receivedError = new AtomicBoolean(false);
    /**
     * Each code recognized from key input is rebroadcast with the package set to this app, so only
     * this app's receivers get it.
     */
    private ScanGun scanGun = new ScanGun((code) -> {
        Intent intent = new Intent("com.britenia.sunday.event.SCAN_CODE_RESULT");
        intent.putExtra("code", code);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    });

    private View gujiaBtn;

    /**
     * Kept as one Runnable instance so removeCallbacks can cancel a pending auto-hide before a new
     * one is posted.
     */
    private Runnable dismissIcon = () -> gujiaBtn.setVisibility(View.INVISIBLE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so @LightEvent handlers such as onNetworkChanged receive events;
        // onDestroy unregisters it.
        LightEventBus.register(this);
        setContentView(R.layout.activity_splash);
        CrashReport.setUserSceneTag(this, SceneDef.SPLASH.getCode());
        // initView must run before waitForSuccess: it creates the latch, and a null latch would
        // let the waiting thread report success at once.
        initView();
        waitForSuccess();

        // When authorization is required and the provider has no user name, this starts the
        // authorization activity and returns; plugin loading then resumes in onActivityResult. The
        // daemon service and permission request are reached only on the path that does not return
        // early.
        if (AppVersion.briteniaTMAuthorize()) {
            try {
                String username = getUserNameByContentProvider();
                if (TextUtils.isEmpty(username)) {
                    Intent intent = new Intent();
                    intent.setAction("com.britenia.cmcc.tm.AUTHORIZE");
                    intent.putExtra("get_authorize_result", "zlzp_authorize");
                    ActivityCompat.startActivityForResult(this, intent,
                            AUTHORIZE_REQUEST_CODE, null);
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.tm_auth_error, Toast.LENGTH_LONG).show();
                return;
            }
        }

        mHandler.obtainMessage(MESSAGE_LOADING_PLUGIN).sendToTarget();

        innerInitPluginManager();
        // 默认进来就启动后台服务
        startDaemonService(this);

        // 动态申请权限
        dynamicPermissionRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored: success is judged by querying the provider again for a
        // non-empty user name.
        if (requestCode == AUTHORIZE_REQUEST_CODE) {
            String username = getUserNameByContentProvider();
            if (TextUtils.isEmpty(username)) {
                showReAuthorizeDialog();
                return;
            }

            mHandler.obtainMessage(MESSAGE_LOADING_PLUGIN).sendToTarget();

            // 授权成功之后, 初始化插件管理器
            innerInitPluginManager();
        }
    }

    /**
     * Non-cancelable dialog whose button restarts the app; a second restart is also scheduled
     * 20000 ms later whether or not the button is pressed.
     */
    private void showReAuthorizeDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.tm_reauth_tip)
                .setMessage(R.string.tm_reauth_tip_text)
                .setPositiveButton(R.string.retry_now, (dialog, which) -> App.restart())
                .show()
                .setCancelable(false);

        App.i().runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                App.restart();
            }
        }, 20000);
    }

    /**
     * Diagnosis callback: onSuccess and doRestart restart the app on the UI thread unless this
     * screen is already destroyed; onStart and onDenied do nothing.
     */
    private DiagnoseCallback getCallback() {
        return new DiagnoseCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                if (isDestroyed()) {
                    return;
                }
                runOnUiThread(App::restart);
            }

            @Override
            public void onDenied() {
            }

            @Override
            public void doRestart() {
                if (isDestroyed()) {
                    return;
                }
                runOnUiThread(App::restart);
            }
        };
    }

    private void traceInfo(String message) {
        DebugTipsComponent.setTraceInfoForJava(message);
    }

    /**
     * Resolves the entry URL first, setting it only when non-null, then loads plugins. On success
     * the error counter is reset. For one app variant, an offline launch or a load failure hands
     * off to cached fallback launch params, or to a launcher package when none are cached. Other
     * variants start offline playback before the web engine, or on failure either run a network
     * diagnosis or show the error dialog with a 30 second restart.
     */
    private void innerInitPluginManager() {
        EntryUrlProvider.I.get(data -> {
            if (data != null) {
                IndexUrlHelper.setEntryUrl(data);
            }

            PluginLoader.I.load(this, getProxyActivity(), mHandler, new PluginLoader.PluginLoadCallback() {
                @Override
                public void onLoadSuccess(boolean offlineLaunch) {
                    CacheHelper.cache("plugin_load_error_cnt", 0);
                    XLog.Log.i(TAG, "load plugin success. offlineMode: " + offlineLaunch);
                    if (offlineLaunch) {
                        if (AppVersion.isXJYYVersion()) {
                            String launchParams = CacheHelper.getCacheString("app_fallback_launch_params");

                            // With no cached params the app opens the launcher package when it is
                            // installed, and stops either way without loading the web engine.
                            if (TextUtils.isEmpty(launchParams)) {
                                Intent toLauncher = getPackageManager().getLaunchIntentForPackage("com.gitv.tv.launcher");

                                if (toLauncher != null) {
                                    toLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(toLauncher);
                                }
                                return;
                            }

                            ZlzpLaunch.launch(SplashActivity.this, launchParams);
                        } else {
                            startPlayOfflineData();
                            initWebEngine();
                        }
                    } else {
                        initWebEngine();
                    }
                }

                @Override
                public void onLoadFailed(String errorMessage, boolean needNetworkCheck) {
                    if (AppVersion.isXJYYVersion()) {
                        String launchParams = CacheHelper.getCacheString("app_fallback_launch_params");

                        if (TextUtils.isEmpty(launchParams)) {
                            Intent toLauncher = getPackageManager().getLaunchIntentForPackage("com.gitv.tv.launcher");

                            if (toLauncher != null) {
                                toLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(toLauncher);
                            }
                            return;
                        }

                        ZlzpLaunch.launch(SplashActivity.this, launchParams);
                    } else {
                        if (needNetworkCheck) {
                            NetworkDiagnose.start(getCallback());
                        } else {
                            showErrorDialogWithDelayRestart(errorMessage, 30);
                        }
                    }
                }
            });
        });
    }

    /**
     * Counts consecutive failures in the cache. Example: a stored count of 2 gives errorCount 3,
     * which resets the count to 0 and clears the plugin file cache, while a stored 0 just stores
     * 1. The dialog offers restart or exit, and a restart is also scheduled after delaySecond
     * seconds, e.g. 30 gives 30000 ms.
     */
    private void showErrorDialogWithDelayRestart(String errorMessage, int delaySecond) {
        int errorCount = CacheHelper.getCacheInt("plugin_load_error_cnt", 0) + 1;
        if (errorCount >= 3) {
            CacheHelper.cache("plugin_load_error_cnt", 0);
            CacheCompat.cleanPluginFileCache(this);
        } else {
            CacheHelper.cache("plugin_load_error_cnt", errorCount);
        }

        String retryText = getString(R.string.retry_with_delay, String.valueOf(delaySecond));
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_tip)
                .setMessage(errorMessage + "\n" + retryText)
                .setPositiveButton(R.string.retry_now, (dialog, which) -> App.restart())
                .setNegativeButton(R.string.exit_app, (dialog, which) -> App.exitApp())
                .show()
                .setCancelable(true);

        App.i().runOnUiThreadDelay(() -> App.restart(),
                delaySecond * 1000);
    }

    /**
     * Guarded by initedWeb, so a second call from any plugin-load path leaves the existing
     * container untouched.
     */
    private void initWebEngine() {
        if (initedWeb) {
            return;
        }

        initedWeb = true;
        ViewGroup webContainer = findViewById(R.id.container_root);
        setWebViewContainer(webContainer);
    }

    private void initView() {
        // Two counts must arrive before the waiting thread proceeds.
        latch = new CountDownLatch(2);

        loadingViewMgr = new LoadingViewMgr(this, latch);
        featureDelegate = new NativeFeatureDelegate(this);
        debugTipsComponent = new DebugTipsComponent(findViewById(R.id.tips));
        offlineModeMark = findViewById(R.id.offline_mode_mark);

        FrameLayout playerContainer = findViewById(R.id.player_container);
        setWebPlayerContainer(playerContainer);
        ContainerViewImpl.I().setContainer(playerContainer);

        FrameLayout webviewContainer = findViewById(R.id.webview_container);
        setWebViewGroup(webviewContainer);

        FrameLayout bottomContainer = findViewById(R.id.bottom_container);
        ContainerViewImpl.I().setBottomContainer(bottomContainer);

        TextView tvPlatformTip = findViewById(R.id.tv_platform_tip);

        String url = IndexUrlHelper.getIndexUrl();
        // The platform tip shows only on beta or pre-release platforms, and the next check hides
        // it again for local and global versions regardless of platform.
        if (PlatformHelper.isBetaPlatform() || PlatformHelper.isPreReleasePlatform()) {
            ((ViewGroup) tvPlatformTip.getParent()).setVisibility(View.VISIBLE);
            tvPlatformTip.setText(PlatformHelper.getPlatformName(url));
        } else {
            ((ViewGroup) tvPlatformTip.getParent()).setVisibility(View.GONE);
        }
        if (AppVersion.isLocalVersion() || AppVersion.isGlobalVersion()) {
            ((ViewGroup) tvPlatformTip.getParent()).setVisibility(View.GONE);
        }

        gujiaBtn = findViewById(R.id.iv_gujia_btn);
        // Only this variant gets a clickable exit button. A click broadcasts an exit action and,
        // through finally, exits the app one second later even when the broadcast throws.
        if (AppVersion.isCxdsVersion()) {
            gujiaBtn.setClickable(true);
            gujiaBtn.setOnClickListener((v) -> {
                try {
                    Intent intent = new Intent("com.britenia.sunday.cxds.ACTION_TOUCH_EXIT");
                    intent.addFlags(0x01000000);
                    sendBroadcast(intent);
                } catch (Exception ignored) {
                } finally {
                    gujiaBtn.postDelayed(() -> App.exitApp(), 1000);
                }
            });
        } else {
            gujiaBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent evt) {
        // Every finger lift toggles the exit button; the event is still passed on to super, so the
        // touch reaches the views as usual.
        if (evt.getAction() == MotionEvent.ACTION_UP) {
            toggleFloatView();
        }
        return super.dispatchTouchEvent(evt);
    }

    private void toggleFloatView() {
        if (!AppVersion.isCxdsVersion()) {
            return;
        }

        // A visible button is hidden and its pending auto-hide is cancelled. A hidden one is shown
        // with a fresh 10 second auto-hide, removed first so repeated taps never stack timers.
        if (gujiaBtn.getVisibility() == View.VISIBLE) {
            gujiaBtn.removeCallbacks(dismissIcon);
            gujiaBtn.setVisibility(View.INVISIBLE);
        } else {
            gujiaBtn.setVisibility(View.VISIBLE);
            gujiaBtn.removeCallbacks(dismissIcon);
            gujiaBtn.postDelayed(dismissIcon, 10 * 1000);
        }
    }

    @Override
    protected void onBrowserReady() {
        if (isDestroyed()) {
            return;
        }

        XLog.Log.d(TAG, hashCode() + " onBrowserReady ----");

        // start webView
        initWebView();

        // In offline mode the offline-server URL is preferred; when it is empty, any running
        // diagnosis is cancelled before a new one starts, so only one runs at a time.
        if (OfflineModeHelper.isOfflineModeEnabled()) {
            XLog.Log.d(TAG, "enter offline mode.");
            String offlineUrl = IndexUrlHelper.getIndexUrlTryOfflineServer();
            if (TextUtils.isEmpty(offlineUrl)) {
                XLog.Log.d(TAG, "offline web url is empty, go network check.");
                NetworkDiagnose.cancel();
                NetworkDiagnose.start(getCallback());
            } else {
                XLog.Log.d(TAG, "load offline web url: " + offlineUrl);
                loadUrl(offlineUrl);
            }
        } else {
            String url = IndexUrlHelper.getIndexUrl();
            XLog.Log.d(TAG, "load url: " + url);
            loadUrl(url);
        }
    }

    /**
     * Shows the offline marker when its view exists, enables offline mode and starts the network
     * scanner, whose availability changes reach onNetworkChanged.
     */
    private void startPlayOfflineData() {
        if (offlineModeMark != null) {
            offlineModeMark.setVisibility(View.VISIBLE);
        }

        OfflineModeHelper.setOfflineEnabled();
        NetworkScanner.i().init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (debugTipsComponent != null) {
            debugTipsComponent.onResume();
        }

        // The crash-report scene follows the loading view: splash while it is still showing, main
        // once waitForSuccess has hidden it.
        if (loadingViewMgr.isShowing()) {
            CrashReport.setUserSceneTag(this, SceneDef.SPLASH.getCode());
        } else {
            CrashReport.setUserSceneTag(this, SceneDef.MAIN.getCode());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy; isDestroyed reads it, so callbacks, handleMessage and the
        // waiting thread stop acting on this screen.
        mDestroyed = true;

        LightEventBus.unregister(this);

        if (debugTipsComponent != null) {
            debugTipsComponent.onDestroy(findViewById(R.id.tips));
            debugTipsComponent = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Ends the thread of waitForSuccess, which would otherwise wait for a page that never
        // finishes.
        while (latch != null && latch.getCount() > 0) {
            latch.countDown();
        }

        NetworkDiagnose.cancel();
    }

    @Override
    public void onBackPressed() {
        // intercept back.
    }

    @Override
    public void handleBackPressed() {
        // Asks the web layer to go back first; only when it reports the back as unhandled does the
        // menu dialog open for the back key.
        goBack((ValueCallback<Boolean>) (handled) -> {
            if (!handled) {
                keyEventMgr.showMenuListDialog(KeyEvent.KEYCODE_BACK);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Order matters: scanner input is swallowed first, then a force-front check, and only then
        // the key manager (created lazily on the first key) and super.
        if (scanGun.isMaybeScanning(event)) {
            return true;
        }

        if (forceFront()) {
            XLog.Log.i(TAG, "force front.");
            return true;
        }

        if (keyEventMgr == null) {
            keyEventMgr = new SplashKeyEventMgr(this);
        }
        if (keyEventMgr.dispatchKeyEvent(event, initedWeb)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Every known code sets the loading text and the trace info from its string resource; a
     * destroyed screen only logs the code.
     */
    public void handleMessage(int message) {
        if (isDestroyed()) {
            XLog.Log.w(TAG, "handleMessage " + message + " but activity is destroyed.");
            return;
        }

        String tip;
        switch (message) {
            case MESSAGE_LOADING_PLUGIN:
                tip = getString(R.string.loading_plugins);
                loadingViewMgr.setText(tip);
                traceInfo(tip);
                break;

            case MESSAGE_LOAD_BROWSER:
                tip = getString(R.string.loading_webview);
                loadingViewMgr.setText(tip);
                traceInfo(tip);
                break;

            case MESSAGE_LOAD_PAGE:
                tip = getString(R.string.loading_content);
                loadingViewMgr.setText(tip);
                traceInfo(tip);
                break;

            case MESSAGE_LOAD_TIMEOUT:
                tip = getString(R.string.loading_content_timeout);
                loadingViewMgr.setText(tip);
                traceInfo(tip);
                break;

            case MESSAGE_LOAD_RETRY:
                tip = getString(R.string.reloading_content);
                loadingViewMgr.setText(tip);
                traceInfo(tip);
                break;

            case MESSAGE_LOAD_SUCCESS:
                tip = getString(R.string.loading_success);
                loadingViewMgr.setText(tip);
                traceInfo(tip);
                break;

            case MESSAGE_ENTRY_OFFLINE_MODE:
                tip = getString(R.string.entrance_offline_mode);
                loadingViewMgr.setText(tip);
                traceInfo(tip);
                break;

            case MESSAGE_WAITING_NETWORK:
                tip = getString(R.string.waiting_network);
                loadingViewMgr.setText(tip);
                traceInfo(tip);
                break;
        }
    }

    @Override
    protected void onStartLoadUrl(String url) {
        mHandler.obtainMessage(MESSAGE_LOAD_PAGE).sendToTarget();
    }

    @Override
    protected void onLoadPageError(AppWebResourceError error, String url) {
        // getAndSet makes only the first error show a dialog. The message combines the error
        // message with its description and code, and the error supplies the restart delay.
        if (receivedError.getAndSet(true)) {
            return;
        }

        // Posted to the UI thread because the dialog and the scheduled restart are built there.
        runOnUiThread(() -> showErrorDialogWithDelayRestart(String.format("%s\n%s", error.getMessage(),
                String.format("错误: %s[%s]", error.getDescription(), error.getErrorCode())), error.getRetryDelay()));
    }

    @Override
    protected void onLoadPageFinished(String url) {
        if (receivedError.get()) {
            XLog.Log.i(TAG, "finished callback was blocked by web resource error.");
            return;
        }

        // One count of the latch comes 7000 ms after the page finishes for one variant and 4000 ms
        // for the others, which keeps the loading view up that long at least.
        long time = AppVersion.isXJYYVersion() ? 7000 : 4000;
        mHandler.postDelayed(() -> {
            if (latch != null)
                latch.countDown();
        }, time);

        // The background job runs only for one variant, and only on API 21 (Lollipop) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (AppVersion.isJiangsuJinrongVersion()) {
                App.doBackgroundJob();
            }
        }

        // 网络检测取消
        NetworkDiagnose.cancel();
    }

    private void waitForSuccess() {
        // Blocks off the UI thread until the latch is released; an interrupt is ignored and
        // treated like a release.
        new Thread() {
            @Override
            public void run() {
                super.run();

                if (latch != null) {
                    try {
                        latch.await();
                    } catch (InterruptedException ignored) {
                    }
                }
                // onDestroy releases the wait; a destroyed screen reports no success.
                if (mDestroyed) {
                    return;
                }

                mHandler.obtainMessage(MESSAGE_LOAD_SUCCESS).sendToTarget();

                // One second after the success text is shown, this hides the loading view,
                // switches the crash scene to main, reports a repeated child-process launch, and
                // reports and clears any network retry count.
                delayRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingViewMgr.show(false);
                        CrashReport.setUserSceneTag(SplashActivity.this, SceneDef.MAIN.getCode());
                        reportSecondLaunchChildProcess();

                        if (networkRetryCount > 0) {
                            LogicErrorReporter.report("2011", "NetworkError", "断网重试" + networkRetryCount + "次", "");
                            networkRetryCount = 0;
                        }
                    }
                }, 1000);
            }
        }.start();
    }

    @Override
    protected void onRetryLoadPage() {
        mHandler.obtainMessage(MESSAGE_LOAD_RETRY).sendToTarget();
    }

    @Override
    protected void onLoadPageTimeout() {
        if (mHandler != null) {
            mHandler.obtainMessage(MESSAGE_LOAD_TIMEOUT).sendToTarget();
        }
    }

    @Override
    protected void onLoadEngine() {
        // Requests a garbage collection before the engine loads, then shows the loading-browser
        // text.
        Runtime.getRuntime().gc();
        if (mHandler != null) {
            mHandler.obtainMessage(MESSAGE_LOAD_BROWSER).sendToTarget();
        }
    }

    @Override
    protected void onShowMarqueeText(String text, String options, String id) {
        featureDelegate.showMarquee(text, options, id);
    }

    @Override
    protected void dismissMarqueeText(String id) {
        featureDelegate.dismissMarquee(id);
    }

    /**
     * Overrides the platform check with the flag set in onDestroy.
     */
    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Reports only in a child process whose intent carries a resumeCount extra of 2 or more; for
     * example, 2 is reported, while a missing extra reads as 0 and is not.
     */
    private void reportSecondLaunchChildProcess() {
        if (!App.isChildProcess()) {
            return;
        }

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        int resumeCount = intent.getIntExtra("resumeCount", 0);
        if (resumeCount >= 2) {
            LogicErrorReporter.report("2009", "ChildProcessRestart", "子进程二次拉起，resumeCount = " + resumeCount, "");
        }
    }

    public Class getProxyActivity() {
        return ProxyActivity.class;
    }

    /**
     * Runs on a background thread for each network-availability change, and only while offline
     * mode is on. A lost network cancels any pending restart; a restored one schedules a restart
     * after 10 seconds so the app leaves offline mode.
     */
    @LightEvent(eventId = CommonMessage.MESSAGE_NETWORK_AVAILABLE_CHANGE, threadMode = LightEventBus.MODE_ASYNC_THREAD)
    public void onNetworkChanged() {
        if (!OfflineModeHelper.isOfflineModeEnabled()) {
            return;
        }

        if (!NetworkScanner.isNetworkAvailable()) {
            App.i().removeCallbacks(restart);
            return;
        }

        XLog.Log.i(TAG, "delay 10 sec to close offline mode.");
        App.i().runOnUiThreadDelay(restart, 10 * 1000);
    }

    /**
     * One shared Runnable instance, so removeCallbacks in onNetworkChanged can match and cancel
     * the scheduled restart.
     */
    private Runnable restart = new Runnable() {
        @Override
        public void run() {
            App.restart();
        }
    };

    @Override
    protected String getUserNameByContentProvider() {
        Uri uri = Uri.parse("content://stbauthinfo/authentication/username");
        final ContentResolver resolver = getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            IOUtils.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Does nothing unless the daemon service is enabled. It picks the remote-process service when
     * the web view runs in a remote process, and ContextCompat starts it as a foreground service
     * on API 26 and later.
     */
    public static void startDaemonService(Context context) {
        if (!AppVersion.daemonServiceEnabled()) {
            XLog.Log.i(TAG, "daemonServiceEnabled = false");
            return;
        }

        Intent intent = App.remoteProcessWebViewEnabled() ?
                new Intent(context, ForegroundRemoteService.class) :
                new Intent(context, ForegroundService.class);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Requests read access to external storage only on devices matched by isTopTechDevice, and
     * only when it is not yet granted. It reuses request code 1000, which arrives through
     * onRequestPermissionsResult rather than onActivityResult.
     */
    private void dynamicPermissionRequest() {
        if (isTopTechDevice()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            // an interrupted request delivers empty arrays
            if (grantResults.length == 0 || permissions.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                XLog.Log.i(TAG, "onRequestPermissionsResult: " + permissions[0] + " GRANTED");
            } else {
                XLog.Log.i(TAG, "onRequestPermissionsResult: " + permissions[0] + " DENIED");
            }
        }
    }

    /**
     * Only on API 31 (S) or later: it lists installed packages through the shell and checks the
     * output for a package-name substring. Empty or null output, older versions and any thrown
     * error all give false.
     */
    private static boolean isTopTechDevice() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String result = execCommand("pm list packages");
                if (TextUtils.isEmpty(result)) {
                    return false;
                }
                return result.contains("com.toptech");
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Runs the command in a new sh process, then writes exit so the shell ends and its output
     * reaches end of stream. It collects each stdout line with a trailing newline and waits up to
     * 10 seconds for the process. Any exception returns null; the streams are closed and the
     * process destroyed in all cases.
     */
    public static String execCommand(String command) {
        Process process = null;
        BufferedReader reader = null;
        BufferedReader errorReader = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            os.writeBytes("\n");
            os.flush();
            os.writeBytes("exit" + "\n");
            os.flush();

            StringBuilder result = new StringBuilder();
            // 获取执行命令后的执行结果
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
            process.waitFor(10, TimeUnit.SECONDS);
            return result.toString();
        } catch (Exception ignored) {
        } finally {
            IOUtils.closeQuietly(os, reader, errorReader);
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }
}
