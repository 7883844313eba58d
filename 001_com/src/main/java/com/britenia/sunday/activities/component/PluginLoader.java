/*
 * Starts plugin loading once per process. The first load() gives the plugin manager an async
 * handler, a preload URL and an optional gray-list config read from assets. A background thread
 * then waits for the network, switching to offline mode after a timeout, and runs the manager's
 * init, load and start in that order. Progress goes to the caller's handler as splash messages.
 * The outcome comes back through PluginLoadCallback, posted to the main looper and chosen by the
 * manager's lifecycle events. A second load() restarts the app instead.
 */
package com.britenia.sunday.activities.component;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.britenia.common.FileUtil;
import com.britenia.common.NetTools;
import com.britenia.libs.qlog.XLog;
import com.britenia.plugin.host.ILoadEvent;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.App;
import com.britenia.sunday.HostPlugin;
import com.britenia.sunday.R;
import com.britenia.sunday.activities.SplashActivity;
import com.britenia.sunday.helper.AsyncHandler;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.helper.TimeHelper;
import com.britenia.sunday.net.NetworkScanner;
import com.britenia.sunday.version.AppVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-instance enum, so inited and mHandler are process-wide and the load guard holds across
 * activities.
 */
public enum  PluginLoader {
    I;

    private static final String TAG = "PluginLoader";

    private static final long NETWORK_WAITING_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    /**
     * The limit depends on time since boot: below two minutes of elapsedRealtime it is 60 s,
     * otherwise NETWORK_WAITING_TIMEOUT (15 s). The wait loop calls this on every retry, so the
     * limit can drop mid-wait. Starting at 90 s after boot, the check at 120 s already gets 15 s,
     * and with about 30 s waited the wait ends.
     */
    private static long getNetworkWaitingTime() {
        long uptime = SystemClock.elapsedRealtime();
        if (uptime < TimeUnit.MINUTES.toMillis(2)) {
            // 设备开机不足两分钟时，延长网络等待时间
            return TimeUnit.SECONDS.toMillis(60);
        }
        return NETWORK_WAITING_TIMEOUT;
    }

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private AtomicBoolean inited = new AtomicBoolean(false);


    public void load(final Context context, final Class proxyClass,
                     Handler mainHandler, final PluginLoadCallback callback) {
        // getAndSet lets only the first call go on. Any later call, from any thread, restarts the
        // app and returns without invoking the callback.
        if (inited.getAndSet(true)) {
            App.restart();
            return;
        }

        // 初始化插件框架配置
        ManagerPluginLoader.I.setAsyncHandler(AsyncHandler.get());
        ManagerPluginLoader.I.setPreloadUrl(makePreloadUrl());

        // 读取插件灰度配置，从本地文件
        JSONObject grayConfig = loadGrayConfig(context);
        // A missing or unparsable asset leaves the gray-list setting untouched.
        if (grayConfig != null) {
            ManagerPluginLoader.I.setGrayListConfig(grayConfig);
        }

        // 开启异步线程加载插件
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the timeout sets this. If the network is seen up, including on the very
                // first check, it stays false.
                boolean offlineMode = false;

                boolean networkStatus = NetworkScanner.isNetworkAvailable();
                long start = SystemClock.uptimeMillis();
                // Polls every 2 s, and each pass first tells the splash screen it is still
                // waiting. Elapsed time is measured from an uptimeMillis taken before the first
                // sleep, while the limit is re-read on each pass.
                for (int index = 0; !networkStatus; ++index) {
                    // 网络不可用，则延时等待然后进行重试
                    // 并给予一定的等待时间，如果超过期限仍然不可用则转为离线模式开启应用
                    XLog.Log.w(TAG, String.format("network isn't available, waiting %s...", index));
                    mainHandler.obtainMessage(SplashActivity.MESSAGE_WAITING_NETWORK)
                            .sendToTarget();

                    try {
                        TimeUnit.SECONDS.sleep(2);
                    } catch (InterruptedException e) {
                        // ignore
                    }

                    long now = SystemClock.uptimeMillis();
                    long timeout = getNetworkWaitingTime();
                    if (now - start >= timeout) {
                        offlineMode = true;
                        XLog.Log.i(TAG, String.format("waiting for over %s s, network disconnected. "
                                + "start offlineMode.", timeout / 1000));
                        break;
                    }

                    // 检测网络状态
                    networkStatus = NetworkScanner.isNetworkAvailable();
                }

                // 离线模式未开启时，无网络则加载失败
                if (offlineMode && !isOfflineModeEnabled()) {
                    // Reached only after a timeout while the cached offline flag is off. The
                    // failure carries a null tip and startCacheWeb true.
                    XLog.Log.i(TAG, "network not available.");
                    doCallbackFailed(callback, null, true);
                    return;
                }

                // 加载插件
                mainHandler.obtainMessage(SplashActivity.MESSAGE_LOADING_PLUGIN).sendToTarget();
                // Success is not reported here but by the finalComplete event. An exception from
                // any of the three calls reports a generic failure with startCacheWeb false.
                try {
                    ManagerPluginLoader.I.init(context, proxyClass,
                            makeLoadEvent(offlineMode), new HostPlugin());
                    ManagerPluginLoader.I.load();
                    ManagerPluginLoader.I.start(null);
                } catch (Exception e) {
                    XLog.Log.e(TAG, "load plugin error.", e);
                    doCallbackFailed(callback, context.getString(R.string.loading_plugin_unknown_error), false);
                }
            }

            // The listener may fire on whatever thread the manager uses, so both callback paths
            // post to the main looper. Events other than the four handled here are only logged,
            // and a null or empty event name is dropped right after logging.
            private ILoadEvent makeLoadEvent(final boolean offlineMode) {
                return (event, data) -> {
                    XLog.Log.i(TAG, String.format("%s -> %s", event, data));

                    if (TextUtils.isEmpty(event)) {
                        return;
                    }

                    String msg;
                    switch (event) {
                        case "finalComplete":
                            XLog.Log.i(TAG, "finalComplete " + TimeHelper.appUptime());
                            doCallbackSuccess(callback, offlineMode);
                            break;
                        case "restartApp":
                            msg = context.getString(R.string.loading_plugin_network_invalid);
                            // data follows an AE: label, so the failure tip shows the manager's
                            // detail.
                            doCallbackFailed(callback, msg + "\nAE: " + data, false);
                            break;
                        case "traceInfo":
                            DebugTipsComponent.setTraceInfoForJava(data);
                            break;
                        case "traceError":
                            DebugTipsComponent.setErrorInfoForJava(data);
                            break;
                    }

                };
            }
        }, "pluginLoader").start();
    }

    /**
     * Returns the parsed asset JSON. Returns null when the file can't be opened or read, or when
     * its text is not a JSON object.
     */
    private static JSONObject loadGrayConfig(Context context) {
        try {
            InputStream is = context.getAssets().open("pluginGrayConfig/gray_plugins.json");
            String content = FileUtil.readStreamAsText(is);
            JSONObject grayConfig = null;
            try {
                grayConfig = new JSONObject(content);
            } catch (JSONException e) {
                // ignore
            }

            if (grayConfig != null) {
                return grayConfig;
            }
        } catch (IOException e) {
            // ignore
        }

        return null;
    }


    /**
     * Appends mac and version query parameters to the preload URL from IndexUrlHelper.
     */
    private static String makePreloadUrl() {
        return IndexUrlHelper.getPreloadUrl()
                + "?mac=" + NetTools.getMacAddr()
                + "&version=" + AppVersion.getAppVersion();
    }

    /**
     * Runs onLoadSuccess on the main thread through mHandler, whatever thread calls this.
     */
    private void doCallbackSuccess(final PluginLoadCallback callback, final boolean offlineMode) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                callback.onLoadSuccess(offlineMode);
            }
        };

        mHandler.post(task);
    }

    /**
     * Same main-thread posting for failures. msg is null on the no-network path, where
     * startCacheWeb is true.
     */
    private void doCallbackFailed(final PluginLoadCallback callback, final String msg,
                                  final boolean startCacheWeb) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                callback.onLoadFailed(msg, startCacheWeb);
            }
        };

        mHandler.post(task);
    }

    /**
     * Reads the cached app.offline.mode flag, with true passed as the default.
     */
    public static boolean isOfflineModeEnabled() {
        return CacheHelper.getCacheBoolean("app.offline.mode", true);
    }


    /**
     * startCacheWeb is true only on the no-network failure, where failedTip is null.
     */
    public interface PluginLoadCallback {
        void onLoadSuccess(boolean offlineMode);

        void onLoadFailed(String failedTip, final boolean startCacheWeb);
    }

}
