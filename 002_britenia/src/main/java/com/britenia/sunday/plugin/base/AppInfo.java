/*
 * Reads app identity and configuration from three sources: reflective calls to host classes looked
 * up by name, static fields of the host BuildConfig class found through HostBuildConfig, and
 * PackageManager. Reflective and field reads fall back to false, null, 0 or "" when the class,
 * member or call fails, so callers see a default instead of an exception. The index URL and the
 * derived host prefix are cached in static fields. Only non-empty results are cached, so a failed
 * lookup is retried on the next call. The engine and version predicates all build on these raw
 * readers.
 */
package com.britenia.sunday.plugin.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

public class AppInfo {

    /**
     * Cached the first time getAppIndexUrl gets a non-empty result; null or empty results leave it
     * empty so the lookup is repeated.
     */
    private static String indexUrl = null;
    /**
     * Cached result of getHostPrefix, filled only after a successful parse.
     */
    private static String hostUrl = null;

    private static final String TAG = "AppInfo";


    /**
     * 获取schema+域名
     */
    public static String getHostPrefix() {
        if (!TextUtils.isEmpty(hostUrl)) {
            return hostUrl;
        }

        String appIndexUrl = getAppIndexUrl();
        if (TextUtils.isEmpty(appIndexUrl)) {
            return null;
        }
        try {
            URL url = new URL(appIndexUrl);
            String host = url.getHost();
            int port = url.getPort();
            if (port != 80 && port != 443 && port > 0) {
                host += ":" + port;
            }
            String protocol = url.getProtocol();

            // The assignment caches the prefix, so later calls skip both the reflective lookup and
            // the parse.
            return hostUrl = String.format("%s://%s", protocol, host);
        } catch (Exception e) {
            Log.w(TAG, "url parse error", e);
            return null;
        }
    }

    public static String getAppIndexUrl() {
        if (!TextUtils.isEmpty(indexUrl)) {
            return indexUrl;
        }

        try {
            // Calls a static, no-argument host method by reflection. invoke(null) works only
            // because the method is static.
            Class<?> aClass = Class.forName("com.britenia.sunday.helper.IndexUrlHelper");
            Method getIndexUrlMethod = aClass.getDeclaredMethod("getIndexUrl");
            return indexUrl = (String) getIndexUrlMethod.invoke(null);
        } catch (Exception e) {
            Log.w(TAG, "getAppIndexUrl error", e);
            return null;
        }
    }

    /**
     * 判断是否是Xiecheng版本。
     */
    public static boolean isXiechengVersion() {
        // Reflective flag read; a missing class, a missing method or a failed call all give false.
        try {
            Class<?> aClass = Class.forName("com.britenia.sunday.version.AppVersion");
            Method isXiechengVersionMethod = aClass.getDeclaredMethod("isXiechengVersion");
            return (boolean) isXiechengVersionMethod.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Reads the static FLAVOR_engine field of the host build config. Any failure returns null,
     * which then matches none of the engine names compared below.
     */
    private static String getAppWebEngine(Context context) {
        try {
            Class<?> BuildConfig = HostBuildConfig.get(context);
            Field FLAVOR_engine = BuildConfig.getDeclaredField("FLAVOR_engine");
            return (String) FLAVOR_engine.get(null);
        } catch (Exception e) {
            return null;
        }
    }


    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Returns null on any failure, including an unknown package name.
            return pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static long getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // From API 28 on, getLongVersionCode is used, which also carries the major version;
            // older releases use the int versionCode. Any failure gives 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 判断当前进程是否是webview子进程
     */
    public static boolean isChildProcess(Context context) {
        // True only when the process name is exactly the package name followed by ":webview", for
        // example "p:webview" for package p. A null process name gives false.
        return (context.getApplicationContext().getPackageName() + ":webview").equals(getCurrentProcess(context));
    }

    /**
     * 获取当前运行的进程名称
     */
    public static String getCurrentProcess(Context context) {
        // Finds the running process whose pid matches this one. Returns null if the list is null
        // or empty, or if no entry matches.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager
                .getRunningAppProcesses();
        if (appProcessList == null || appProcessList.isEmpty()) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
            try {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            } catch (Exception e) {
                // 忽略单个进程信息的异常
            }
        }
        return null;
    }


    /**
     * 是否使用系统引擎
     */
    public static boolean isSystemEngine(Context context) {
        // All three engine checks compare case-insensitively, so "WebView" and "webview" both
        // match here.
        String webEngine = getAppWebEngine(context);
        return "webview".equalsIgnoreCase(webEngine);
    }

    /**
     * 是否使用XWalk内核
     */
    public static boolean isXwalkEngine(Context context) {
        String webEngine = getAppWebEngine(context);
        return "xwalk".equalsIgnoreCase(webEngine);
    }

    /**
     * 是否使用X5内核
     */
    public static boolean isX5Engine(Context context) {
        String webEngine = getAppWebEngine(context);
        return "x5".equalsIgnoreCase(webEngine);
    }

    /**
     * 是否采用了播放器的旋转方案。该方式不可使用xwalk.
     */
    public static boolean isPlayerRotated() {
        // Defaults to false when the host class or method is absent or the call fails.
        try {
            Class<?> aClass = Class.forName("com.britenia.sunday.PlayerRotateHelper");
            Method isPlayerRotatedMethod = aClass.getDeclaredMethod("isPlayerRotated");
            return (boolean) isPlayerRotatedMethod.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static int getSystemWebViewVersionCode() {
        try {
            Class<?> aClass = Class.forName("com.britenia.sunday.version.AppVersion");
            Method getSystemWebViewVersionCodeMethod = aClass.getDeclaredMethod("getSystemWebViewVersionCode");
            // Defaults to 0 on failure, whereas the version-name reader below returns an empty
            // string instead of null.
            return (int) getSystemWebViewVersionCodeMethod.invoke(null);
        } catch (Exception e) {
            return 0;
        }
    }


    public static String getSystemWebViewVersion() {
        try {
            Class<?> aClass = Class.forName("com.britenia.sunday.version.AppVersion");
            Method getSystemWebViewVersionMethod = aClass.getDeclaredMethod("getSystemWebViewVersion");
            return (String) getSystemWebViewVersionMethod.invoke(null);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isXWalkConfiged() {
        try {
            Class<?> aClass = Class.forName("com.britenia.sunday.version.AppVersion");
            Method isXWalkConfigedMethod = aClass.getDeclaredMethod("isXWalkConfiged");
            return (boolean) isXWalkConfigedMethod.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isX5Configed(Context context) {
        // Unlike its reflective neighbours, this reads a cached boolean that defaults to false.
        return CacheHelper.getCacheBoolean(context, "app.features.x5browser", false);
    }

    public static boolean isXWalkEnabled() {
        try {
            Class<?> aClass = Class.forName("com.britenia.sunday.helper.BrowserEngineHelper");
            Method isXWalkEnabledMethod = aClass.getDeclaredMethod("isXWalkEnabled");
            return (boolean) isXWalkEnabledMethod.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isX5Enabled() {
        try {
            Class<?> aClass = Class.forName("com.britenia.sunday.helper.BrowserEngineHelper");
            Method isX5EnabledMethod = aClass.getDeclaredMethod("isX5Enabled");
            return (boolean) isX5EnabledMethod.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否是XJYY版本
     */
    public static boolean isXJYYVersion() {
        try {
            Class<?> aClass = Class.forName("com.britenia.sunday.version.AppVersion");
            Method isXJYYVersionMethod = aClass.getDeclaredMethod("isXJYYVersion");
            return (boolean) isXJYYVersionMethod.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否是JLSJ版本
     */
    public static boolean isJLSJVersion() {
        try {
            Class<?> aClass = Class.forName("com.britenia.sunday.version.AppVersion");
            Method isJLSJVersionMethod = aClass.getDeclaredMethod("isJLSJVersion");
            return (boolean) isJLSJVersionMethod.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 离线模式的默认开关
     */
    public static boolean getOfflineModeDefault(Context context) {
        // True only when the version code is strictly greater than this threshold. A failed
        // version lookup returns 0, which makes this false.
        return AppInfo.getVersionCode(context) > 52552L;
    }

    public static String getSpCode(Context context) {
        try {
            // Reads the static spCode field; a failure prints the stack trace and returns null.
            Class<?> BuildConfig = HostBuildConfig.get(context);
            Field spCodeField = BuildConfig.getDeclaredField("spCode");
            return (String) spCodeField.get(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getFlavorSpApp(Context context) {
        try {
            // Reads the static FLAVOR_spapp field; a failure prints the stack trace and returns
            // null.
            Class<?> BuildConfig = HostBuildConfig.get(context);
            Field flavorSpAppField = BuildConfig.getDeclaredField("FLAVOR_spapp");
            return (String) flavorSpAppField.get(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getAppName(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = manager.getApplicationInfo(context.getPackageName(), 0);
            CharSequence charSequence = manager.getApplicationLabel(applicationInfo);
            // Returns the label as a plain string, or null when the application info cannot be
            // read.
            return charSequence.toString();
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 是否是PSWL版本 (spCode 为 1212)
     */
    public static boolean isPswlVersion(Context context) {
        String spCode = AppInfo.getSpCode(context);
        // An exact, case-sensitive match; a null spCode gives false.
        return "1212".equals(spCode);
    }

    /**
     * 是否是drzt版本
     */
    public static boolean isDrztVersion(Context context) {
        String flavorSpApp = AppInfo.getFlavorSpApp(context);
        // A case-insensitive match, so a null flavor gives false.
        return "drzt".equalsIgnoreCase(flavorSpApp);
    }

    /**
     * 是否优先使用ExoPlayer播放器
     */
    public static boolean isExoPlayerPreferred(Context context) {
        //drzt 版本，优先使用 ExoPlayer
        if (AppInfo.isDrztVersion(context)) {
            return true;
        }
        //LiuLink_V310 设备 优先使用 ExoPlayer
        if (TextUtils.equals(Build.PRODUCT, "LiuLink_V310")) {
            return true;
        }
        return false;
    }

}
