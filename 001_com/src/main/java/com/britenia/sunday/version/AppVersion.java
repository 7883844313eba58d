/*
 * Answers build-time questions about the app. It builds the version strings from the package
 * manager and caches them, and picks the home-page and mini-app preload URLs by walking a chain of
 * per-deployment flags. It reads feature switches from BuildConfig by reflection or from the
 * cache, and finds the installed WebView package across Android versions. The deployment flags all
 * return false here, so both URL selectors reach their release defaults. The two selectors test
 * the same flags in the same order, and Urls supplies one Platform pair per deployment. The two
 * version getters store the first computed value in static fields without synchronization, and
 * later calls reuse it.
 */
package com.britenia.sunday.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.britenia.sunday.App;
import com.britenia.sunday.BuildConfig;
import com.britenia.sunday.MarketInfo;
import com.britenia.sunday.SpInfo;
import com.britenia.sunday.helper.CacheHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppVersion {
    /**
     * Cache for getAppVersion, where null means not yet computed. If getVersionName returns null,
     * String.format writes the text "null" into the cached value, and it is not recomputed
     * afterwards.
     */
    private static String appVersion = null;
    /**
     * Cache for getAppVersionCode. It stays null when the package lookup fails, so each later call
     * tries the lookup again.
     */
    private static String appVersionCode = null;

    // Sunday编译标签
    private static final String SUNDAY_VERSION_TAG = "STB.S%s.M%s";
    private static final String SUNDAY_Q1_RELEASE = "";
    private static final String SUNDAY_Q1_BETA = "";

    /**
     * Default release index URL, returned by getIndexUrl when no deployment flag matches; the
     * GLOBAL variant is returned only when isGlobalVersion is true.
     */
    public static final String SUNDAY_INDEX_URL_RELEASE = "https://release.vendor.example/ott/main";
    public static final String SUNDAY_INDEX_URL_RELEASE_HI = "https://release-hi.vendor.example/ott/main";
    public static final String GLOBAL_SUNDAY_INDEX_URL_RELEASE = "https://global.vendor.example/ott/main";
    public static final String SUNDAY_INDEX_URL_PRE_RELEASE = "https://prerelease.vendor.example/ott/main";
    public static final String SUNDAY_INDEX_URL_BETA = "https://beta.vendor.example/ott/main";
    public static final String SUNDAY_INDEX_URL_DEBUG = "http://test.vendor.example:31245/ott/main";

    /**
     * Preload counterparts of the index URLs above, picked by getMiniAppPreloadUrl under the same
     * conditions so that index and preload point at the same environment.
     */
    public static final String MINIAPP_PRELOAD_URL_RELEASE = "https://release.vendor.example/terminal/miniapp/v2/preload/configs/terminal";
    public static final String MINIAPP_PRELOAD_URL_RELEASE_HI = "https://release-hi.vendor.example/terminal/miniapp/v2/preload/configs/terminal";
    public static final String GLOBAL_MINIAPP_PRELOAD_URL_RELEASE = "https://global.vendor.example/terminal/miniapp/v2/preload/configs/terminal";
    public static final String MINIAPP_PRELOAD_URL_PRE_RELEASE = "https://prerelease.vendor.example/terminal/miniapp/v2/preload/configs/terminal";
    public static final String MINIAPP_PRELOAD_URL_BETA = "https://beta.vendor.example/terminal/miniapp/v2/preload/configs/terminal";
    public static final String MINIAPP_PRELOAD_URL_DEBUG = "http://test.vendor.example:31245/terminal/miniapp/v2/preload/configs/terminal";

    public static final String ZPCM_INDEX_URL_RELEASE = "https://partner.vendor.example/ott/main";
    public static final String ZPCM_MINIAPP_PRELOAD_URL_RELEASE = "https://partner.vendor.example/terminal/miniapp/v2/preload/configs/terminal";

    @Deprecated
    public static final String SUNDAY_MESSAGE_RELEASE = "msg://msg.vendor.example:12365";
    @Deprecated
    public static final String SUNDAY_MESSAGE_BETA = "msg://test.vendor.example:41265";
    @Deprecated
    public static final String SUNDAY_MESSAGE_DEBUG = "msg://test.vendor.example:6508";

    /**
     * Looks up this app's own package with flags 0 and returns its versionName. A
     * NameNotFoundException is printed and gives null.
     */
    public static String getVersionName() {
        PackageManager manager = App.i().getPackageManager();
        String versionName = null;

        try {
            PackageInfo info = manager.getPackageInfo(App.i().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Same lookup as getVersionName, but turns the integer versionCode into text. For example, 42
     * becomes "42"; a failed lookup gives null.
     */
    private static String getVersionCode() {
        PackageManager manager = App.i().getPackageManager();
        String versionCode = null;

        try {
            PackageInfo info = manager.getPackageInfo(App.i().getPackageName(), 0);
            versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Joins name, tag and release type with dots. For example, versionName "3.1.0", SP code "A"
     * and market code "B" give "3.1.0.STB.SA.MB.Release". The value is computed once, so later
     * changes to SpInfo or MarketInfo are not reflected.
     */
    public static String getAppVersion() {
        if (appVersion == null) {
            appVersion = String.format("%s.%s.%s", getVersionName(), getVersionTag(), getReleaseType());
        }

        return appVersion;
    }

    private static String getVersionTag() {
        // Fills the two %s slots of SUNDAY_VERSION_TAG, SP code after "S" and market code after
        // "M".
        return String.format(SUNDAY_VERSION_TAG, SpInfo.getSpCode(), MarketInfo.getMarketCode());
    }

    private static String getReleaseType() {
        // Uppercasing "r" gives "R", and concat appends the rest, so the result is "Release".
        return "r".toUpperCase().concat("elease");
    }

    /**
     * Lazily caches getVersionCode. A null result is not cached, so the lookup is retried on the
     * next call.
     */
    public static String getAppVersionCode() {
        if(appVersionCode == null) {
            appVersionCode = AppVersion.getVersionCode();
        }

        return appVersionCode;
    }

    /**
     * 根据编译版本返回首页地址
     */
    public static String getIndexUrl() {
        // The first true flag wins, so the order decides the result when two flags are true; for
        // example, the BCQP demo check comes before BCQP. The global check returns a constant from
        // this class instead of a Urls entry.
        if (isFwhVersion()) {
            return Urls.FWH.getIndexUrl();
        } else if (isLygdcVersion()) {
            return Urls.LYGDC.getIndexUrl();
        } else if (isHmdVersion()) {
            return Urls.HMD.getIndexUrl();
        } else if (isJydpVersion()) {
            return Urls.JYDP.getIndexUrl();
        } else if (isWJNKYVersion()) {
            return Urls.WJNKY.getIndexUrl();
        } else if (isCQSWVersion()) {
            return Urls.CQSW.getIndexUrl();
        } else if (isHaoxueDD()) {
            return Urls.HXDD.getIndexUrl();
        } else if (isDingsenrongtaiVersion()) {
            return Urls.DSRT.getIndexUrl();
        } else if (isXJYYVersion()) {
            return Urls.XJYY.getIndexUrl();
        } else if (isHxqsngVersion()) {
            return Urls.HXQSNG.getIndexUrl();
        } else if (isGlobalVersion()) {
            return GLOBAL_SUNDAY_INDEX_URL_RELEASE;
        } else if (isBcqpDemoVersion()) {
            return Urls.BCQP_DEMO.getIndexUrl();
        } else if (isBcqpVersion()) {
            return Urls.BCQP.getIndexUrl();
        } else if (isHzezVersion()) {
            return Urls.HZEZ.getIndexUrl();
        } else if (isZjghVersion()) {
            return Urls.ZJGH.getIndexUrl();
        } else if (isHxyyVersion()) {
            return Urls.HXYY.getIndexUrl();
        } else if (isHxhzjzVersion()) {
            return Urls.HZJZ.getIndexUrl();
        } else if (isHebjhVersion()) {
            return Urls.HAERBIN_JIANHANG.getIndexUrl();
        } else if (isShyfVersion()) {
            return Urls.SHYF.getIndexUrl();
        } else if (isJxyyVersion()) {
            return Urls.JINXINYIYUAN.getIndexUrl();
        } else if (isXiechengVersion()) {
            return Urls.XIE_CHENG.getIndexUrl();
        } else if (isHxkjXiaShaZhongXue()) {
            return Urls.HXKJ_XIASHAZHONGXUE.getIndexUrl();
        } else if (isJiangsuJinrongVersion()) {
            return Urls.JIANGSU_JINRONG.getIndexUrl();
        } else {
            // Reached when every flag above is false, which is the case for the flag methods as
            // written in this class.
            return SUNDAY_INDEX_URL_RELEASE;
        }
    }

    public static boolean isPxtxVersion() {
        return false;
    }

    public static boolean isCxypVersion() {
        return false;
    }

    public static boolean isCxdsVersion() {
        return false;
    }

    /**
     * Of the three engine flags, only isXwalkEngine returns true.
     */
    public static boolean isSystemEngine() {
        return false;
    }

    public static boolean isXwalkEngine(){
        return true;
    }

    public static boolean isX5Engine(){
        return false;
    }


    public static boolean isJMGO(){
        return false;
    }

    public static boolean isJLSJVersion (){
        return false;
    }

    public static boolean isPswlVersion (){
        return false;
    }

    /**
     * 根据编译版本返回小程序预加载配置地址
     */
    public static String getMiniAppPreloadUrl() {
        // Must keep the same flag order as getIndexUrl, so that one deployment's index and preload
        // URLs come from the same Platform entry. Reordering only one chain could pair servers
        // from different deployments.
        if (isFwhVersion()) {
            return Urls.FWH.getPreloadUrl();
        } else if (isLygdcVersion()) {
            return Urls.LYGDC.getPreloadUrl();
        } else if (isHmdVersion()) {
            return Urls.HMD.getPreloadUrl();
        } else if (isJydpVersion()) {
            return Urls.JYDP.getPreloadUrl();
        } else if (isWJNKYVersion()) {
            return Urls.WJNKY.getPreloadUrl();
        } else if (isCQSWVersion()) {
            return Urls.CQSW.getPreloadUrl();
        } else if (isHaoxueDD()) {
            return Urls.HXDD.getPreloadUrl();
        } else if (isDingsenrongtaiVersion()) {
            return Urls.DSRT.getPreloadUrl();
        } else if (isXJYYVersion()) {
            return Urls.XJYY.getPreloadUrl();
        } else if (isHxqsngVersion()) {
            return Urls.HXQSNG.getPreloadUrl();
        } else if (isGlobalVersion()) {
            return GLOBAL_MINIAPP_PRELOAD_URL_RELEASE;
        } else if (isBcqpDemoVersion()) {
            return Urls.BCQP_DEMO.getPreloadUrl();
        } else if (isBcqpVersion()) {
            return Urls.BCQP.getPreloadUrl();
        } else if (isHzezVersion()) {
            return Urls.HZEZ.getPreloadUrl();
        } else if (isZjghVersion()) {
            return Urls.ZJGH.getPreloadUrl();
        } else if (isHxyyVersion()) {
            return Urls.HXYY.getPreloadUrl();
        } else if (isHxhzjzVersion()) {
            return Urls.HZJZ.getPreloadUrl();
        } else if (isHebjhVersion()) {
            return Urls.HAERBIN_JIANHANG.getPreloadUrl();
        } else if (isShyfVersion()) {
            return Urls.SHYF.getPreloadUrl();
        } else if (isJxyyVersion()) {
            return Urls.JINXINYIYUAN.getPreloadUrl();
        } else if (isXiechengVersion()) {
            return Urls.XIE_CHENG.getPreloadUrl();
        } else if (isHxkjXiaShaZhongXue()) {
            return Urls.HXKJ_XIASHAZHONGXUE.getPreloadUrl();
        } else if (isJiangsuJinrongVersion()) {
            return Urls.JIANGSU_JINRONG.getPreloadUrl();
        } else {
            return MINIAPP_PRELOAD_URL_RELEASE;
        }
    }
    public static boolean checkInstallThirdApp() {
        return true;
    }
    // 启动时检查网络状态
    public static boolean checkNetworkOnLaunch() {
        return true;
    }
    // 启动时检查存储空间
    public static boolean checkStorageOnLaunch() {
        return true;
    }
    // 不启用屏幕截图
    public static boolean screenShotDisabled() {
        // Tied to isGdypVersion, which returns false, so screenshots are not disabled.
        return isGdypVersion();
    }
    public static boolean isGdypVersion () {
        return false;
    }
    public static boolean disableLoadingTip() {
        // The loading tip is hidden only for the XJYY deployment, whose flag returns false here.
        return isXJYYVersion();
    }
    public static boolean isLocalVersion() {
        // True when any per-deployment flag is set. Every flag in the list returns false, so the
        // result is false.
        return isXiechengVersion() ||
                isFwhVersion() ||
                isLygdcVersion() ||
                isHmdVersion() ||
                isJydpVersion() ||
                isWJNKYVersion() ||
                isCQSWVersion() ||
                isHaoxueDD() ||
                isDingsenrongtaiVersion() ||
                isXJYYVersion() ||
                isHxqsngVersion() ||
                isHxyyVersion() ||
                isBcqpVersion() ||
                isBcqpDemoVersion() ||
                isHzezVersion() ||
                isZjghVersion() ||
                isZpcmVersion() ||
                isJiangsuJinrongVersion() ||
                isHebjhVersion() ||
                isJxyyVersion() ||
                isHxhzjzVersion() ||
                isShyfVersion() ||
                isHxkjXiaShaZhongXue();
    }

    /**
     * Keeps only the major number before the first dot, so "119.0.6045.193" gives 119. A null
     * version name (the split throws) or a non-numeric first part is caught and gives 0.
     */
    public static int getSystemWebViewVersionCode() {
        int versioncode = 0;
        try {
            String s = getSystemWebViewVersion();
            // String.split takes a regular expression, so the dot is escaped; an unescaped "."
            // would match every character.
            String[] vars = s.split("\\.");
            versioncode = Integer.parseInt(vars[0]);
        } catch (Exception e) {
        }
        return versioncode;
    }

    /**
     * 获取当前系统WebView版本
     *
     * @return 返回null或版本名称
     */
    public static String getSystemWebViewVersion() {
        // Null when no WebView package can be found, including below API 21.
        PackageInfo packageInfo = getCurrentWebViewPackage();
        if(packageInfo==null) return null;
        return packageInfo.versionName;
    }

    /**
     * 获取当前WebView对应程序包
     *
     * @return PackageInfo
     */
    public static PackageInfo getCurrentWebViewPackage() {
        // Below Lollipop this returns null. From API 26 the public WebView API is used. For API
        // 21–25 it first asks for the already loaded package through reflection, then resolves the
        // package by name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //一、Android 8.0（API level 26）及以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return WebView.getCurrentWebViewPackage();
            } else {
                PackageInfo packageInfo;
                //二、Android 5.0（API level 21）-Android 7.1（API level 25）
                try {
                    // If the reflective call throws, the method returns null at once without
                    // trying step three. A null result, meaning WebView is not loaded yet, falls
                    // through to the name-based lookup.
                    packageInfo = getLoadedWebViewPackageInfo();
                    if (packageInfo != null)
                        return packageInfo;
                } catch (Exception e) {
                    return null;
                }

                //三、WebView尚未加载时
                Context applicationContext = App.i().getApplicationContext();
                return getNotYetLoadedWebViewPackageInfo(applicationContext);
            }
        }
        return null;
    }

    /**
     * 获取已加载的程序包
     * <p>
     * 此方法适用于：Android 5.0（API level 21）-Android 7.1（API level 25）
     * </p>
     *
     * @return PackageInfo
     */
    private static PackageInfo getLoadedWebViewPackageInfo() throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        // Calls a static method of a hidden framework class, hence invoke(null). Reflection
        // exceptions propagate to getCurrentWebViewPackage, which turns them into null.
        Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
        Method getLoadedPackageInfoMethod = webViewFactoryClass.getMethod("getLoadedPackageInfo");
        return (PackageInfo) getLoadedPackageInfoMethod.invoke(null);
    }

    /**
     * 获取未加载程序包
     *
     * @param context 程序上下文
     * @return PackageInfo
     */
    private static PackageInfo getNotYetLoadedWebViewPackageInfo(Context context) {
        String WEBVIEW_LIBRARY_PACKAGE_NAME;
        try {
            // API 21–23 get the name from WebViewFactory. Since the caller only reaches here below
            // API 26, the else branch covers API 24–25 through WebViewUpdateService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                Method getWebViewPackageNameMethod = webViewFactoryClass.getMethod("getWebViewPackageName");
                WEBVIEW_LIBRARY_PACKAGE_NAME = (String) getWebViewPackageNameMethod.invoke(null);
            } else {
                Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewUpdateService");
                Method webViewFactoryMethod = webViewFactoryClass.getMethod("getCurrentWebViewPackageName");
                WEBVIEW_LIBRARY_PACKAGE_NAME = (String) webViewFactoryMethod.invoke(null);
            }

            // A null package name returns null before it can reach PackageManager.
            if(WEBVIEW_LIBRARY_PACKAGE_NAME==null) return null;
        } catch (Exception e) {
            return null;
        }
        // Turns the package name into a PackageInfo; an uninstalled or unresolvable package gives
        // null.
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(WEBVIEW_LIBRARY_PACKAGE_NAME, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isLsp() {
        return false;
    }
    
    public static boolean isZhiLiao() {
        return true;
    }

    // 缓存中是否启用了xwalk浏览器
    public static boolean isXWalkConfiged () {
        // Reads a cached boolean under this key, with false when the key is absent; isX5Configed
        // does the same with its own key.
        return CacheHelper.getCacheBoolean("app.features.xwalkbrowser", false);
    }
    // 缓存中是否启用了X5浏览器
    public static boolean isX5Configed () {
        return CacheHelper.getCacheBoolean("app.features.x5browser", false);
    }
    
    public static boolean isXiaoMi() {
        return false;
    }
    
    public static boolean isLygdcVersion() {
        return false;
    }
    
    /**
     * Reads a static boolean field of BuildConfig by reflection, so build variants that don't
     * declare the field still compile and get false. A missing field or a value that can't be
     * unboxed to boolean is caught and also gives false.
     */
    public static boolean daemonServiceEnabled() {
        try {
            Field fieldDaemonService = BuildConfig.class.getDeclaredField("daemonService");
            return (boolean)(fieldDaemonService.get(null));
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Same reflective BuildConfig pattern as daemonServiceEnabled, using the field
     * briteniaTMAuthorize.
     */
    public static boolean briteniaTMAuthorize() {
        try {
            Field fieldTMAuthorize = BuildConfig.class.getDeclaredField("briteniaTMAuthorize");
            return (boolean)(fieldTMAuthorize.get(null));
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isBcqpDemoVersion() {
        return false;
    }

    public static boolean isBcqpVersion() {
        return false;
    }

    public static boolean blockBackKeyEvent() {
        try {
            // Same reflective pattern; false unless the build defines blockBackKeyEvent as true.
            Field fieldBlockBackKey = BuildConfig.class.getDeclaredField("blockBackKeyEvent");
            return (boolean)(fieldBlockBackKey.get(null));
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean autoHideWindow() {
        try {
            // Same reflective pattern; false unless the build defines autoHideWindow as true.
            Field fieldAutoHideWindow = BuildConfig.class.getDeclaredField("autoHideWindow");
            return (boolean)(fieldAutoHideWindow.get(null));
        } catch (Exception e) {
        }
        return false;
    }

    //获取Market Code
    public static String getMarketCode(){
        // Returns a fixed literal that does not depend on MarketInfo.getMarketCode, which
        // getVersionTag uses for the version string.
        return "shafa";
    }

    public static boolean isHxhzjzVersion(){
        return false;
    }

    public static boolean isHxyyVersion(){
        return false;
    }

    public static boolean isHxqsngVersion(){
        return false;
    }

    public static boolean isXJYYVersion(){
        return false;
    }

    public static boolean isDingsenrongtaiVersion() {
        return false;
    }

    public static boolean isJxyyVersion(){
        return false;
    }

    public static boolean isHaoxueDD() {
        return false;
    }
    
    public static boolean isHmdVersion() {
        return false;
    }

    public static boolean isHebjhVersion() {
        return false;
    }

    public static boolean isZjghVersion() {
        return false;
    }

    public static boolean isHzezVersion() {
        return false;
    }

    public static boolean isCQSWVersion() {
        return false;
    }

    public static boolean isWJNKYVersion() {
        return false;
    }

    public static boolean isJydpVersion() {
        return false;
    }

    /**
     * 当前平台是否为当贝市场
     */
    public static boolean isDangBeiVersion() {
        return false;
    }

    public static boolean isFwhVersion() {
        return false;
    }

    public static boolean isGlobalVersion() {
        return false;
    }

    public static boolean isHxkjXiaShaZhongXue() {
        return false;
    }

    public static boolean isJiangsuJinrongVersion() {
        return false;
    }

    public static boolean isShyfVersion() {
        return false;
    }

    public static boolean isXiechengVersion() {
        return false;
    }

    public static boolean isZpcmVersion() {
        return false;
    }
}
