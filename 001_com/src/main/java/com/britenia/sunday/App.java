/*
 * Application class for every process of the app. onCreate sets the static instance first, because
 * the helpers below reach the app through i(). It then sets up logging, installs an HTTPS socket
 * factory built on the platform's default trust manager, and runs appInit. appInit sets up
 * viewports and the network observer in every process, but the rest only in the main business
 * process: package ":webview" when the remote WebView process is enabled, otherwise the package
 * name. Static helpers cover process identity, posting to the main thread, exiting or restarting
 * by killing the app's other processes, and scheduling a delayed background job.
 */
package com.britenia.sunday;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.britenia.common.NetTools;
import com.britenia.common.Utils;
import com.britenia.libs.qlog.LogConfiguration;
import com.britenia.libs.qlog.XLog;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.boot.RecentJobService;
import com.britenia.sunday.boot.RemoteJobService;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.LanguageHelper;
import com.britenia.sunday.helper.RestartHelper;
import com.britenia.sunday.helper.TimeHelper;
import com.britenia.sunday.ibus.LightEventBus;
import com.britenia.sunday.net.NetworkChangedObserver;
import com.britenia.sunday.port.ViewPortFactory;
import com.britenia.sunday.service.ForegroundService;
import com.britenia.sunday.version.AppVersion;
import com.tencent.bugly.crashreport.CrashReport;

import java.security.KeyStore;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 应用配置类
 */
public class App extends Application {

    /**
     * Null until onCreate runs; every static helper here dereferences it.
     */
    private static App appInstance;
    private static final String TAG = App.class.getSimpleName();
    public static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";
    /**
     * Created while the Application is constructed on the main thread, so every post below runs on
     * the main looper.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, since getCurrentProcess in the log line below already calls i().
        appInstance = this;

        //init log
        LogConfiguration configuration = LogConfiguration.builder().
                tag("ZLOG").logLevel(Integer.MIN_VALUE).build();
        configuration.init();

        XLog.Log.d(TAG,"current process: " + getCurrentProcess());

        // Runs in every process, before the main-process check in appInit.
        initSSL();
        appInit();
    }

    private void appInit() {
        // These two steps run in every process; the rest only in the main business process.
        ViewPortFactory.init(this);
        NetworkChangedObserver.setNetworkChangeReceiver(getApplicationContext());

        // Example: with the remote WebView enabled, the business process is "pkg:webview", so this
        // returns early in the plain "pkg" process. If getCurrentProcess returns null,
        // equalsIgnoreCase is false and the init is skipped as well.
        if(!getMainBusinessProcess().equalsIgnoreCase(getCurrentProcess())){
            XLog.Log.i(TAG,"not main process, not do app Init.");
            return;
        }

        BaseActivity.listenBring2Front();
        BaseActivity.listenBring2Background();
        TimeHelper.appStart();

        // Any uncaught exception closes the activities and then ends this process with exit code
        // 1.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            BaseActivity.finishActivities();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        });
        initCommonMessage();
        initBugly();
    }

    private void initBugly() {
        // The crash reporter is set up 10000 ms after startup, on the main thread.
        runOnUiThreadDelay(() -> {
            Context context = getApplicationContext();

            CrashReport.UserStrategy crashReportStrategy = new CrashReport.UserStrategy(context);
            crashReportStrategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
                @Override
                public synchronized Map<String, String> onCrashHandleStart(int crashType,
                                                                           String errorType,
                                                                           String errorMessage,
                                                                           String errorStack) {
                    XLog.Log.e(TAG, "Bugly onCrashHandleStart");
                    XLog.Log.e(TAG, "crashType: " + crashType);
                    XLog.Log.e(TAG, "errorType: " + errorType);
                    XLog.Log.e(TAG, "errorMessage: " + errorMessage);
                    XLog.Log.e(TAG, "errorStack: " + errorStack);

                    String crashTag = "";
                    // The crash type constants come from CrashHandleCallback. Unlisted types are
                    // reported as "Unknown".
                    switch (crashType) {
                        case CRASHTYPE_JAVA_CRASH: // Java crash
                            crashTag = "Java Crash";
                            break;
                        case CRASHTYPE_NATIVE: // Native异常
                            crashTag = "Native Crash";
                            break;
                        case CRASHTYPE_ANR: // ANR异常
                            crashTag = "ANR";
                            break;
                        case CRASHTYPE_JAVA_CATCH:
                            crashTag = "Exception";
                            break;
                        default: // 其他
                            crashTag = "Unknown";
                    }

                    if (!TextUtils.isEmpty(crashTag)) {
                        // Every crash kind is reported under code "2000" with its tag, message and
                        // stack.
                        LogicErrorReporter.report("2000",
                                crashTag, errorMessage, errorStack);
                    }

                    try {
                        // Blocks the crash-handling thread for 5 seconds before returning null, so
                        // no extra key-value data is attached.
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                    }
                    return null;
                }

                @Override
                public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType,
                                                                            String errorType,
                                                                            String errorMessage,
                                                                            String errorStack) {
                    return null;
                }
            });
            crashReportStrategy.setAppChannel("OFFICIAL");
            crashReportStrategy.setAppPackageName(getPackageName());
            crashReportStrategy.setAppVersion(AppVersion.getVersionName());
            // Delays report upload by 20000 ms. ANR traces are collected and processes may upload.
            crashReportStrategy.setAppReportDelay(20000);
            crashReportStrategy.setEnableCatchAnrTrace(true);
            crashReportStrategy.setUploadProcess(true);

            CrashReport.initCrashReport(getApplicationContext(),
                    BUGLY_APP_ID, false, crashReportStrategy);
            // Reports are keyed by the device's MAC address as user id and by DeviceId as device
            // id.
            CrashReport.setUserId(context, NetTools.getMacAddr());
            CrashReport.setDeviceId(context, DeviceId.get(context));
            CrashReport.setDeviceModel(context, android.os.Build.MODEL);
        }, 10000);
    }

    public static App i() {
        return appInstance;
    }

    public void runOnUiThread(Runnable runnable){
        // The runnable runs later on the main thread, never inline, even when called from it.
        mHandler.post(runnable);
    }

    public void runOnUiThreadDelay(Runnable runnable,long delay){
        mHandler.postDelayed(runnable,delay);
    }

    public void removeCallbacks(Runnable runnable){
        mHandler.removeCallbacks(runnable);
    }

    /**
     * Guards initCommonMessage, so the clock message is scheduled at most once per App instance.
     */
    private boolean inited = false;

    public void initCommonMessage() {
        if (inited) {
            return;
        }
        inited = true;

        // Fires CommonMessage.MESSAGE_CLOCK_SECOND at once with a null payload, then every 10
        // seconds.
        LightEventBus.scheduleAtFixedRate(CommonMessage.MESSAGE_CLOCK_SECOND, null,
                0, 10, TimeUnit.SECONDS);
    }

    public static boolean isVerticalScreen() {
        // The matched viewport wins over the physical display. Example: 1080×1920 is vertical; a
        // square size counts as not vertical.
        Rect viewport = ViewPortFactory.findMatchViewPort();
        if (viewport != null) {
            return viewport.height() > viewport.width();
        } else {
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            return displayMetrics.heightPixels > displayMetrics.widthPixels;
        }
    }

    /**
     * 区分主进程和远程进程，把WebView放到远程进程
     **/
    public static String getCurrentProcess() {
        // Finds this pid in the running-process list and returns its name. The result is null if
        // the list is empty or has no match.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) App.
                i().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();
        if(appProcessList == null || appProcessList.isEmpty()){
            return null;
        }
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcessList.iterator();
        while (iterator.hasNext()) {
            try {
                ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public static boolean remoteProcessWebViewEnabled() {
        // The home app never uses the separate WebView process. Otherwise the cached flag decides,
        // and it defaults to enabled.
        if (Utils.isHomeApp(i())) {
            return false;
        }
        return CacheHelper.getCacheBoolean("app.feature.subprocesswebview", true);
    }

    public static String remoteProcessName(){
        // Example: package "pkg" gives "pkg:webview".
        return i().getPackageName() + ":webview";
    }

    public static String getMainBusinessProcess(){
        return remoteProcessWebViewEnabled() ? remoteProcessName() : i().getPackageName();
    }

    public static void exitApp() {
        killAppProcess(false);
    }

    public static void exitApp(List<Integer> itsPid) {
        killAppProcess(false, itsPid);
    }

    private static void killAppProcess(boolean shouldRestartApp, List<Integer> itsPid) {
        // Shutdown order: unregister receivers, notify the plugin loader and foreground service,
        // remove tasks, unregister the network observer, then kill processes.
        BaseActivity.unregisterFrontReceiver();
        BaseActivity.unregisterBackgroundReceiver();
        ManagerPluginLoader.I.onAppExit();
        ForegroundService.onAppExit();
        removeAllAppTasks();
        NetworkChangedObserver.unregister(App.i().getApplicationContext());

        ActivityManager activityManager = (ActivityManager) i().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Kills every listed process except the current one and any pid in itsPid.
            if (appProcess.pid != android.os.Process.myPid() &&
                    !(itsPid != null && itsPid.contains(appProcess.pid))) {
                android.os.Process.killProcess(appProcess.pid);
            }
        }

        if (shouldRestartApp) {
            // The current process is not killed here; it is left to RestartHelper.restart.
            RestartHelper.restart(i());
        } else {
            // Example: itsPid = [myPid] kills the other processes and leaves this one running.
            if(itsPid != null && itsPid.contains(android.os.Process.myPid())){
                return;
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    public static void restart() {
        killAppProcess(true);
    }

    private static void killAppProcess(boolean restart) {
        killAppProcess(restart,null);
    }

    /**
     * 是否是主进程
     *
     * @return 是：主进程；否：远程进程
     */
    public static boolean isMainProcess() {
        // Compares with the package name, not getMainBusinessProcess. With the remote WebView
        // enabled, the business process counts as a child process.
        return i().getPackageName().equals(getCurrentProcess());
    }

    public static boolean isChildProcess() {
        return remoteProcessName().equals(getCurrentProcess());
    }

    public static boolean removeAllAppTasks() {
        ActivityManager am = (ActivityManager) App.i()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }

        // Before Lollipop the activities are finished through BaseActivity instead of app tasks.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            BaseActivity.finishActivityAffinity();
            return true;
        }

        try {
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            for (ActivityManager.AppTask t : tasks) {
                t.finishAndRemoveTask();
            }
            return true;
        } catch (Exception e) {
            // A failure is reported under code "2030" and the method returns false.
            LogicErrorReporter.report("2030", "Removetask Error",
                    "移除任务栈失败", "");
            XLog.Log.e(TAG, "removeAllAppTasks Exception ", e);
        }

        return false;
    }

    public static void doBackgroundJob() {
        JobScheduler jobScheduler = (JobScheduler)
                App.i().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 0 is cancelled and then reused, so at most one such job is pending.
        jobScheduler.cancel(0);
        // The ":webview" process schedules RemoteJobService; any other process schedules
        // RecentJobService. Both wait at least 5 × 60 × 1000 = 300000 ms, with a linear backoff
        // starting at 10000 ms.
        if (getCurrentProcess().equals(remoteProcessName())) {
            JobInfo job = new JobInfo.Builder(0, new ComponentName(App.i().getPackageName(),
                    RemoteJobService.class.getName()))
                    .setMinimumLatency(5 * 60 * 1000)
                    .setBackoffCriteria(10 * 1000, JobInfo.BACKOFF_POLICY_LINEAR)
                    .build();
            jobScheduler.schedule(job);
        } else {
            JobInfo job = new JobInfo.Builder(0, new ComponentName(App.i().getPackageName(),
                    RecentJobService.class.getName()))
                    .setMinimumLatency(5 * 60 * 1000)
                    .setBackoffCriteria(10 * 1000, JobInfo.BACKOFF_POLICY_LINEAR)
                    .build();
            jobScheduler.schedule(job);
        }
    }

    private static void initSSL() {
        try {
            // use the platform's default certificate validation
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore means the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            // The first X509TrustManager is used; if none exists, the default socket factory stays
            // unchanged.
            for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                    break;
                }
            }
            if (trustManager != null) {
                SSLSocketFactoryCompat socketFactoryCompat = new SSLSocketFactoryCompat(trustManager);
                // Every later HttpsURLConnection uses this factory unless it sets its own. Any
                // exception above leaves the previous default in place.
                HttpsURLConnection.setDefaultSSLSocketFactory(socketFactoryCompat);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The app-selected locale replaces the system one before super passes the configuration
        // on.
        newConfig.locale = LanguageHelper.getCurrentLocale();
        super.onConfigurationChanged(newConfig);
    }
}
