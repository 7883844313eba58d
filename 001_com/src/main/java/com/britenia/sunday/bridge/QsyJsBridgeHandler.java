/*
 * Gives page scripts a set of native calls: each @JSCall method takes arguments from script and
 * answers with a string, usually "0" for done, "-1" for failure, or a plain value. Device and
 * build properties come from AppVersion, NetTools, SpInfo, MarketInfo and Preferences; key–value
 * settings go through CacheHelper; script errors and user identity go to Bugly via AsyncHandler.
 * Players and extra web pages are built through WebPlayerFactory and WebViewFactory, referred to
 * afterwards by string id, and their events reach script through a JSCallback. Calls that must
 * touch views run via runOnMainThread while the calling thread waits on a CountDownLatch with a
 * timeout.
 */
package com.britenia.sunday.bridge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;

import com.britenia.common.NetTools;
import com.britenia.common.NumberUtils;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.DesignResource;
import com.britenia.sunday.MarketInfo;
import com.britenia.sunday.SpInfo;
import com.britenia.sunday.activities.component.DebugTipsComponent;
import com.britenia.sunday.helper.AsyncHandler;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.JSException;
import com.britenia.sunday.helper.MiguStbInfo;
import com.britenia.sunday.helper.Preferences;
import com.britenia.sunday.version.AppVersion;
import com.britenia.sunday.webview.BridgeHandler;
import com.britenia.sunday.webview.IWebPlayer;
import com.britenia.sunday.webview.IWebView;
import com.britenia.sunday.webview.JSCall;
import com.britenia.sunday.webview.JSCallback;
import com.britenia.sunday.webview.JSDelegate;
import com.britenia.sunday.webview.WebPlayerFactory;
import com.britenia.sunday.webview.WebViewFactory;
import com.britenia.sunday.webview.WebViewProxy;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class QsyJsBridgeHandler extends BridgeHandler {

    public static final String TAG = "QsyJsBridgeHandler";

    public static final String ANDROID_APP = "android";

    /**
     * createPlayer loads this class by name, so it must implement IWebPlayer and have a public
     * constructor taking a Context; otherwise no player is made and script gets an empty id.
     */
    public static final String PLAYER_CLASS = "com.britenia.sunday.webview.QsyPlayerView";

    private boolean tokenSet = false;
    private boolean userIdSet = false;
    private boolean enterpriseIdSet = false;

    private static final long MB = 1024 * 1024;

    private long lastNotifiedTime;

    /**
     * Host activity: context for the network-state query, base context for players and owner of
     * web pages made in loadWebPage.
     */
    private final Activity activity;

    public QsyJsBridgeHandler(IWebView webView, Activity activity) {
        super(webView);
        this.activity = activity;
    }

    /**
     * 读取终端参数
     *
     * @param key app.version app版本号
     *            client.type 用户类型（STB）
     *            device.id MAC地址
     *            device.networktype 网络类型
     *            system.name 系统名称
     *            system.version 系统版本
     *            app.features.floatImage 功能开关
     *            app.features.floatDevice 功能开关
     *            screenrotate 横竖屏设置
     * @return 参数值，未知参数返回空字符串
     */
    @JSCall
    public String readSystemProp(String key) {
        // Branches are tried top to bottom, so marquee, floatImage and floatDevice always answer
        // "true", while any other app.features.* key, e.g. app.features.nativeplayer, answers the
        // stringified Preferences value. device.id and device.mac both give the MAC, system.name
        // the release string and system.version the SDK number. A null key matches no branch,
        // since the literal is the receiver of equals and the prefix test checks for null, and
        // gets "".
        if ("app.version".equals(key)) {
            return AppVersion.getAppVersion();
        } else if ("client.type".equals(key)) {
            return "STB";
        } else if ("device.id".equals(key)) {
            return NetTools.getMacAddr();
        } else if ("device.mac".equals(key)) {
            return NetTools.getMacAddr();
        } else if ("device.networktype".equals(key)) {
            return NetTools.getNetState(activity).getValue();
        } else if ("system.name".equals(key)) {
            return Build.VERSION.RELEASE;
        } else if ("system.version".equals(key)) {
            return String.valueOf(Build.VERSION.SDK_INT);

        } else if ("app.lang".equals(key)) {
            return "zh-CN";
        } else if ("app.features.marquee".equals(key)) {
            return "true";
        } else if ("app.features.floatImage".equals(key)) {
            return "true";
        } else if ("app.features.floatDevice".equals(key)) {
            return "true";
        } else if (key != null && key.startsWith("app.features.")) {
            return String.valueOf(Preferences.getConfig(key));
        } else if ("versionCode".equals(key)) {
            return AppVersion.getAppVersionCode();
        } else if ("spcode".equals(key)) {
            return SpInfo.getSpCode();
        } else if ("marketcode".equals(key)) {
            return MarketInfo.getMarketCode();
        } else if ("screenrotate".equals(key)) {
            return "true";
        } else {
            return "";
        }
    }

    @JSCall
    public String setEnvironment(final String key, final String value) {
        // A key such as "@debug.fps" has its 7-character prefix cut, giving "fps", and goes only
        // to the debug panel, returning before caching, logging or checkOnLogined; every other key
        // is cached and traced. A null key throws NullPointerException from startsWith.
        if (key.startsWith("@debug.")) {
            DebugTipsComponent.setDebugInfo(key.substring(7), value);
            return "0";
        } else {
            CacheHelper.cache(key, value);
            DebugTipsComponent.setTraceInfo("[Web]", "setEnvironment " + key + " :: " + value);
        }
        XLog.Log.i(TAG, "setEnvironment " + key + " :: " + value);
        checkOnLogined(key);
        return "0";
    }

    @JSCall
    public String setTraceInfo(String info) {
        DebugTipsComponent.setTraceInfo("[Web]", info);
        return "0";
    }

    @JSCall
    public String getEnvironment(final String key, final String value) {
        // Both arguments are passed unchanged to CacheHelper.getCacheString, whose answer is
        // returned as is.
        return CacheHelper.getCacheString(key, value);
    }

    @JSCall
    public String removeEnvironment(final String key) {
        CacheHelper.removeCache(key);
        // Answers "" rather than the "0" most setters give.
        return "";
    }

    /**
     * 同步用户信息到bugly
     */
    @JSCall
    public String syncUserInfo(String enterpriseId, String enterpriseName) {
        // The Bugly user id is built on the background handler from the cached UserName, the
        // enterpriseId argument and the cached EnterpriseName, e.g. "u1/42/e1"; inside the task
        // the name enterpriseName refers to the cached value.
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                String userName = CacheHelper.getCacheString("UserName");
                String enterpriseName = CacheHelper.getCacheString("EnterpriseName");
                CrashReport.setUserId(userName + "/" + enterpriseId + "/" + enterpriseName);
            }
        });
        return "0";
    }

    @JSCall
    public String isMiguSysInfoValid() {
        return String.valueOf(MiguStbInfo.isValid(App.i()));
    }

    @JSCall
    public String getMiguSysInfo(String key) {
        App app = App.i();
        if (MiguStbInfo.isValid(app)) {
            // When the info is not valid, script receives null, not an empty string.
            return MiguStbInfo.invoke(app, key);
        } else {
            return null;
        }
    }

    @JSCall
    public String nativePlayerValid() {
        // Both the app.features.nativeplayer config and the host view's own nativePlayer answer
        // must be true; with either false, or no host view, the answer is "false".
        if (!Preferences.getConfig("app.features.nativeplayer")) {
            return Boolean.FALSE.toString();
        }
        if (webView != null) {
            return String.valueOf(webView.nativePlayer());
        }
        return Boolean.FALSE.toString();
    }


    @JSCall
    @Deprecated
    public String preload(String url) {
        // Kept as a callable entry that does nothing and always answers "0".
        return "0";
    }

    @JSCall
    public String createPlayer(final double x, final double y, final double width, final double height, final JSCallback callback) {
        final IWebPlayer player = WebPlayerFactory.create(activity.getBaseContext(), new WebPlayerFactory.Creator() {
            @Override
            public IWebPlayer create(Context c) {
                // Any reflection failure, or an instance that is not an IWebPlayer, makes this
                // creator return null.
                try {
                    Class playerClass = Class.forName(PLAYER_CLASS);
                    Constructor constructor = playerClass.getConstructor(Context.class);
                    Object o = constructor.newInstance(c);
                    if (o instanceof IWebPlayer) {
                        return ((IWebPlayer) o);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
        // Without a player, script gets "" instead of an id.
        if (player == null) return "";

        // The player is tied to the host view and placed using coordinates converted by
        // NumberUtils.double2Int.
        player.setWebView(webView);
        player.setPositionAndSize(NumberUtils.double2Int(x), NumberUtils.double2Int(y), NumberUtils.double2Int(width), NumberUtils.double2Int(height));
        player.setJsDelegate(new JSDelegate() {
            @Override
            public Object call(String cmd, Object... args) {
                // Each player event reaches the script callback with the command name prepended:
                // call("ended", 5) becomes execCallback(callback, "ended", 5), and null args send
                // only the command.
                if (args != null) {
                    Object[] newArgs = new Object[args.length + 1];
                    newArgs[0] = cmd;
                    for (int i = 0; i < args.length; ++i) {
                        newArgs[i + 1] = args[i];
                    }
                    execCallback(callback, newArgs);
                } else {
                    execCallback(callback, cmd);
                }
                return "";
            }
        });
        // The returned id is what script passes back to invokePlayerFunc.
        return player.getPlayerId();
    }

    @JSCall
    public String invokePlayerFunc(final String playerId, final String func) {
        return invokePlayerFunc(playerId, func, null);
    }

    @JSCall
    public String invokePlayerFunc(final String playerId, final String func, final String args) {
        final IWebPlayer player = WebPlayerFactory.getPlayer(playerId);
        // An id with no live player answers "-1" without touching the main thread.
        if (player == null) {
            XLog.Log.d(TAG, "invokePlayerFunc but player has finalized.");
            return "-1";
        }
        // hasStarted and isPaused are answered right here on the calling thread; every other
        // function runs on the main thread while this thread waits.
        switch (func) {
            case "hasStarted":
                return String.valueOf(player.hasStarted());
            case "isPaused":
                return String.valueOf(player.isPaused());
            default:
                break;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        // result starts at 0, so pause, resume, dispose and a parsed resize answer "0"; unknown
        // function names set -1.
        final AtomicLong result = new AtomicLong(0);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    switch (func) {
                        case "progress":
                            // progress and duration answer the player's own long values as text,
                            // e.g. 90000 becomes "90000".
                            result.set(player.getCurrentPosition());
                            break;
                        case "duration":
                            result.set(player.duration());
                            break;
                        // play needs a JSON object with a non-empty "url"; the whole args string
                        // is still passed to the player. Anything else gives -1. Missing args
                        // read as "null" here and in resize, which is no JSON object.
                        case "play":
                            XLog.Log.d(TAG, "received play invoke ");
                            JSONObject jo = null;
                            try {
                                jo = new JSONObject(String.valueOf(args));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (jo != null) {
                                String url = jo.optString("url");
                                if (!TextUtils.isEmpty(url)) {
                                    webView.showPlayerView(player);
                                    player.resetPlayer();
                                    player.initPlayer();
                                    player.play(url, args);
                                    result.set(0);
                                    break;
                                }
                            }
                            XLog.Log.d(TAG, "handled play invoke");
                            result.set(-1);
                            break;
                        case "enterFullScreen":
                            player.enterFullScreen();
                            result.set(0);
                            break;
                        case "exitFullScreen":
                            player.exitFullScreen();
                            result.set(0);
                            break;
                        case "pause":
                            player.pause();
                            break;
                        case "resume":
                            player.resume();

                            break;
                        case "dispose":
                            player.dispose();
                            WebPlayerFactory.disposePlayer(playerId);
                            break;
                        case "seekTo":
                            // args "15000" seeks to 15000 and answers "0"; text that does not
                            // parse falls back to -1 and answers "-1" without seeking, as does a
                            // literal "-1".
                            long time = NumberUtils.tryParseLong(args, -1);
                            if (time == -1) {
                                result.set(-1);
                                break;
                            }
                            player.seekTo(time);
                            result.set(0);
                            break;
                        case "resize":
                            JSONObject jo1;
                            try {
                                jo1 = new JSONObject(String.valueOf(args));
                            } catch (JSONException e) {
                                // Unparseable resize JSON returns from run without counting down
                                // the latch, so the caller waits the full 2 seconds and answers
                                // "-1".
                                return;
                            }
                            // Missing fields read as 0 through optInt.
                            int x = jo1.optInt("x");
                            int y = jo1.optInt("y");
                            int width = jo1.optInt("width");
                            int height = jo1.optInt("height");
                            player.resize(x, y, width, height);
                            break;
                        default:
                            result.set(-1);
                            break;
                    }
                }
                // Released after every case that breaks, so the waiting caller can read result.
                latch.countDown();
            }
        });
        try {
            // After 2 seconds, or on interruption, the wait ends and the count check below
            // decides; a task still running on the main thread may act after "-1" has been
            // returned.
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {

        }
        if (latch.getCount() != 0) {
            XLog.Log.e(TAG, "invokePlayerFunc timeout ...");
            return "-1";
        }
        return String.valueOf(result.get());
    }

    @JSCall
    public String reportError(String url, String message) {

        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reported on the background handler as a JSException built from both arguments.
                CrashReport.postCatchedException(new JSException(url, message));
            }
        });
        return "0";
    }

    @JSCall
    public String reportError(int errCode, String errMsg) {
        // The numeric code takes the url slot, so (404, "x") reports JSException("404", "x").
        return reportError(String.valueOf(errCode), errMsg);
    }

    @JSCall
    public String setBuglyAppChannel(String channel) {
        CrashReport.setAppChannel(App.i(), channel);
        return "0";
    }

    @JSCall
    public String loadWebPage(final double x, final double y, final double width, final double height, final String url, final String configuration, final JSCallback callback) {
        XLog.Log.i(TAG, "loadWebPage " + url);
        // The page is built on the main thread while this thread waits up to 5 seconds; sb carries
        // the new page id back and stays empty if no page is made or the wait ends before the id
        // is written, so script gets "".
        final CountDownLatch latch = new CountDownLatch(1);
        final StringBuilder sb = new StringBuilder();
        runOnMainThread(new Runnable() {

            // Full-screen rectangle from DesignResource, used as the target size for scaling.
            private Rect getDisplaySize() {
                App app = App.i();
                Context context = app.getApplicationContext();
                Point screenSize = DesignResource.getScreenSizePoint(context);
                return new Rect(0, 0, screenSize.x, screenSize.y);
            }

            @Override
            public void run() {
                IWebView pluginView = WebViewFactory.create(activity, new WebViewFactory.Creator() {
                    @Override
                    public IWebView create(Context c) {
                        return new WebViewProxy(c);
                    }
                });
                // WebView 创建失败
                if (pluginView == null) {
                    // Releasing the latch without writing sb makes loadWebPage answer "" at once
                    // instead of waiting out the timeout.
                    latch.countDown();
                    return;
                }
                int x1 = NumberUtils.double2Int(x);
                int y1 = NumberUtils.double2Int(y);
                int width1 = NumberUtils.double2Int(width);
                int height1 = NumberUtils.double2Int(height);
                try {
                    if (!TextUtils.isEmpty(configuration)) {
                        JSONObject jo = new JSONObject(configuration);
                        JSONObject screenRect = jo.optJSONObject("screenRect");
                        if (screenRect != null) {
                            int designWidth = screenRect.optInt("width");
                            int designHeight = screenRect.optInt("height");
                            Rect rect = getDisplaySize();
                            int screenWidth = rect.width();
                            int screenHeight = rect.height();
                            // Scale is the smaller of the two axis ratios, so the page fits both
                            // ways: a 1280x720 design on a 1920x1080 screen gives 1.5, turning
                            // (100, 50, 640, 360) into (150, 75, 960, 540). A missing width or
                            // height reads as 0, its ratio becomes Infinity, and min takes the
                            // other axis.
                            double devicePixelRatio = Math.min(screenWidth * 1.0 / designWidth, screenHeight * 1.0 / designHeight);
                            if (devicePixelRatio != 1) {
                                XLog.Log.i(TAG, "devicePixelRatio = " + devicePixelRatio);
                                // Casting truncates, so 33 at a ratio of 1.5 becomes 49, not 50.
                                x1 = (int) (x1 * devicePixelRatio);
                                y1 = (int) (y1 * devicePixelRatio);
                                width1 = (int) (width1 * devicePixelRatio);
                                height1 = (int) (height1 * devicePixelRatio);
                            }
                        }
                    }
                } catch (Exception e) {
                    // 配置解析失败时使用原始尺寸
                }
                pluginView.setPositionAndSize(x1, y1, width1, height1);
                // Events from the page reach the script callback with the command name first, the
                // same way as for players in createPlayer.
                pluginView.setJsDelegate(new JSDelegate() {
                    @Override
                    public Object call(String cmd, Object... args) {
                        if (args != null) {
                            Object[] newArgs = new Object[args.length + 1];
                            newArgs[0] = cmd;
                            for (int i = 0; i < args.length; ++i) {
                                newArgs[i + 1] = args[i];
                            }
                            execCallback(callback, newArgs);
                        } else {
                            execCallback(callback, cmd);
                        }
                        return "";
                    }
                });
                webView.showWebView(pluginView);
                // The id is stored and the page added to the host view before loadData, and the
                // latch is released last.
                String pluginId = pluginView.getWebViewId();
                sb.setLength(0);
                sb.append(pluginId);
                pluginView.loadData(url);
                latch.countDown();
            }
        });
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    @JSCall
    public String closeWebPage(final String webviewId) {
        // This local shadows the webView field, hence the QsyJsBridgeHandler.this.webView
        // reference below to reach the host view.
        final IWebView webView = WebViewFactory.getWebView(webviewId);
        if (webView == null) return "-1";
        // Removal is posted to the main thread without waiting, so "0" means only that it was
        // scheduled; an unknown id answers "-1".
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                QsyJsBridgeHandler.this.webView.removeWebView(webView);
            }
        });
        return "0";
    }

    private void checkOnLogined(String key) {

    }

    public static void injectValueToWindow(IWebView webView) {
        // Static, so it can be applied to any view: it sets window.publishControlDisplay to 1 only
        // when AppVersion.autoHideWindow is true, and the script result is ignored.
        boolean autoHidePublishControlDisplay = AppVersion.autoHideWindow();
        if (autoHidePublishControlDisplay) {
            webView.callJs("window['publishControlDisplay']=1", value -> {
            });
        }
    }

    @Override
    protected String getBridgeName() {
        // Name this handler reports through the BridgeHandler getBridgeName hook.
        return "briteniaExt";
    }

    /**
     * This and the calls below do no work and answer fixed values: "0" for most, "" for
     * readBindInfo and "true" for nativeWebviewValid.
     */
    @JSCall
    public String showDeviceCode() {
        return "0";
    }

    @JSCall
    public String showDeviceCode(String plot) {
        return "0";
    }

    @JSCall
    public String dismissDeviceCode() {
        return "0";
    }

    @JSCall
    public String readBindInfo() {
        return "";
    }

    @JSCall
    public String setSplashConfig(String config) {
        return "0";
    }

    @JSCall
    public String setSplashConfig(JSONObject config) {
        return "0";
    }

    @JSCall
    public String setTransferTarget(String type, String target) {
        return "0";
    }

    @JSCall
    public String showImage(String uri, String filter, String size) {
        return "0";
    }

    @JSCall
    public String dismissImage(String type) {
        return "0";
    }

    @JSCall
    public String showMarqueeText(String key, String text, String param) {
        return "0";
    }

    @JSCall
    public String cancelMarqueeText(String key) {
        return "0";
    }

    @JSCall
    public String sendMulticast(String message) {
        return "0";
    }

    @JSCall
    public String webSocketAlive() {
        return "0";
    }

    @JSCall
    public String webDogAlive() {
        return "0";
    }

    @JSCall
    public String log(String message, String level) {
        return "0";
    }

    @JSCall
    public String nativeWebviewValid() {
        return "true";
    }
}
