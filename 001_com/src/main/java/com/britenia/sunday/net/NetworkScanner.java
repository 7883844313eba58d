/*
 * A singleton that subscribes to event 10008 in its constructor and, once init has been called,
 * decides whether the network is actually usable. On a connect event it cancels any pending check
 * and queues a new one on its single worker thread. The check confirms local connectivity, then
 * requests the index URL, following redirects, and accepts any 2xx status. When the result changes
 * the stored availability, it posts event 10009. A disconnect event marks the network unavailable
 * without posting. checkAvailable runs a one-off check on the same thread for a callback.
 */
package com.britenia.sunday.net;

import android.webkit.ValueCallback;

import com.britenia.common.Cancelable;
import com.britenia.common.NetTools;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.ibus.LightEventBus;
import com.britenia.sunday.ibus.annotations.LightEvent;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网络扫描器, 在网络连接变化时检测当前网络的有效性
 */
public class NetworkScanner {

    /**
     * Cancellation only sets a flag and does not interrupt the blocking request. call returns null
     * if the flag was set before or after the probe.
     */
    private static class CheckTask implements Callable<Boolean>, Cancelable {

        public CheckTask() {

        }

        private AtomicBoolean canceled = new AtomicBoolean(false);

        @Override
        public Boolean call() throws Exception {
            if (isCanceled()) {
                return null;
            }
            boolean result = isNetworkAvailable();
            if (isCanceled()) {
                return null;
            }
            return result;
        }

        @Override
        public void cancel() {
            canceled.set(true);
        }

        @Override
        public boolean isCanceled() {
            return canceled.get();
        }
    }

    private static final String  TAG = "NetworkScanner";

    /** 全局的实例 */
    private static NetworkScanner scanner = new NetworkScanner();

    /** 是否正在检测 */
    private AtomicBoolean checking = new AtomicBoolean(false);

    /** 当前的状态 */
    private AtomicBoolean available = new AtomicBoolean(false);

    /** 是否已初始化 */
    private AtomicBoolean inited = new AtomicBoolean(false);

    /** 工作线程 */
    private ExecutorService thread;

    /** 检测任务 */
    private CheckTask task = null;

    private NetworkScanner() {
        thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "NetworkScanner");
            }
        });

        // The instance is built once, by the static field, so its annotated handler is registered
        // once.
        LightEventBus.register(this);
    }

    /**
     * Uses the default thread mode 0, so it runs on the main thread. The posted Boolean is unboxed
     * into the primitive parameter by reflection.
     */
    @LightEvent(eventId = 10008)
    private void onConnectChanged(final boolean connected) {
        // Events are dropped until init, and again after shutdown.
        if (!inited.get()) {
            return;
        }
        XLog.Log.i(TAG, "onConnectChanged " + connected);
        checking.set(true);

        // 打断上次任务
        if (task != null) {
            // Marks the earlier check so that its result is discarded even if it finishes after
            // this newer event.
            task.cancel();
            task = null;
        }

        if (connected) {
            // 连接(检查有效性)
            final CheckTask checkTask = task = new CheckTask();
            thread.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        Boolean result = null;
                        try {
                            result = checkTask.call();
                        } catch (Exception ignore) {
                        }
                        try {
                            if (!checkTask.isCanceled()) {
                                if (result != null) {
                                    // Posts only on a change. With available false and result
                                    // true, the value becomes true and 10009 is posted with true;
                                    // a second true posts nothing.
                                    if (available.compareAndSet(!result, result)) {
                                        triggerChanged(result);
                                    }
                                }
                            }
                        } catch (Exception ignore) {
                        }
                    } finally {
                        // Clears the field only if no newer check has replaced it in the meantime.
                        if (task == checkTask) {
                            task = null;
                        }
                    }
                }
            });
        } else {
            // Set directly without posting 10009, so subscribers are not told about a drop in
            // availability.
            available.set(false);
            checking.set(false);
        }
    }

    public static NetworkScanner i() {
        return scanner;
    }

    /**
     * Queued behind any pending checks on the worker thread, and the callback runs on that thread.
     * An exception yields false.
     */
    public void checkAvailable(final ValueCallback<Boolean> callback) {
        thread.submit(new Runnable() {
            @Override
            public void run() {
                    CheckTask task = new CheckTask();
                    try {
                        Boolean result = task.call();
                        if (result != null) {
                            callback.onReceiveValue(result);
                            return;
                        }
                    } catch (Exception ex) {
                    }
                    callback.onReceiveValue(false);
            }
        });
    }

    public void init() {
        inited.set(true);
    }

    public void shutdown() {
        inited.set(false);
    }

    /**
     * 判断网络是否可用
     * @return 是否可用
     */
    public static boolean isNetworkAvailable() {
        boolean network = NetTools.isNetworkConnected(App.i().getApplicationContext());
        if (!network) {
            XLog.Log.i(TAG, "network connected false");
            return false;
        }

        // Only 200 to 299 count as available: 204 gives true, while 404 or the failure value 0
        // gives false.
        int code = getConnectionCode(IndexUrlHelper.getIndexUrl());
        return code >= 200 && code < 300;
    }

    /**
     * 获取访问URL的响应码(跟随重定向)
     * @param url URL
     */
    public static int getConnectionCode(String url) {
        // Stays 0 when the request throws, when a Location header fails to parse, or when the
        // redirect limit is hit.
        int code = 0;
        HttpURLConnection conn = null;
        try {
            URL ultimateURL = new URL(url);
            int redirectTimes = 0;
            while (true) {
                conn = (HttpURLConnection) ultimateURL.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                int responseCode = conn.getResponseCode();
                // Only 301, 302 and 303 are followed by hand; other codes, such as 307, are
                // returned as the final code.
                boolean needRedirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER;
                if (needRedirect) {
                    String location = conn.getHeaderField("Location");
                    try {
                        // A relative Location fails to parse here and ends the loop with code 0.
                        ultimateURL = new URL(location);
                        redirectTimes++;
                    } catch (MalformedURLException ex) {
                        XLog.Log.e(TAG, "重定向地址错误, Location: " + location);
                        break;
                    }
                    conn.disconnect();
                } else {
                    code = responseCode;
                }
                // Allows five redirects; the sixth makes redirectTimes 6 and stops with code still
                // 0.
                if (redirectTimes > 5) {
                    XLog.Log.e(TAG, "Too many redirects: " + redirectTimes);
                    break;
                }
                if (!needRedirect) {
                    break;
                }
            }
        } catch (Exception ex) {
            XLog.Log.e(TAG, "get connection error", ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return code;
    }

    private void triggerChanged(boolean result) {
        // Carries the new availability, autoboxed, to subscribers of event 10009.
        LightEventBus.post(10009, result);
    }
}
