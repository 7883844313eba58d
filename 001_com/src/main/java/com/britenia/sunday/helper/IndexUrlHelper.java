/*
 * Resolves the server base URLs the app talks to, in a fixed order of precedence: a URL set at
 * runtime through setEntryUrl, then a value saved in CacheHelper, then the built-in default from
 * AppVersion. The prefix methods parse the resolved index URL with java.net.URL and rebuild scheme
 * plus host, keeping the port only when it is neither 80 nor 443. When the flag in
 * OfflineModeHelper is on, an index URL can instead be requested from a plugin.
 */
package com.britenia.sunday.helper;

import android.text.TextUtils;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.version.AppVersion;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexUrlHelper {

    /**
     * Cache key under which a switched entrance URL is stored; getIndexUrl reads it only when no
     * runtime URL is set.
     */
    public static final String KEY_ENTRANCE_URL = "entrance_url";
    public static final String KEY_MESSAGE_URL = "message_url";

    /**
     * Cache key for a switched preload-config URL, read by getPreloadUrl when no runtime entrance
     * URL is set.
     */
    public static final String KEY_PRELOAD_URL = "preload_url";

    /**
     * Kept only in memory, so it does not survive a process restart; null means fall through to
     * the cache and then the default.
     */
    private static String entranceUrl;//运行时设置的入口地址，优先于缓存和默认地址。

    /**
     * Only null is checked for the runtime URL, so an empty runtime value is still returned,
     * whereas an empty cached value falls through to the default.
     */
    public static String getIndexUrl() {
        if (entranceUrl != null) {
            return entranceUrl;
        }

        //如果已经设置了域名切换，则返回当前的域名。
        String entranceUrl = CacheHelper.getCacheString(KEY_ENTRANCE_URL);

        if (!TextUtils.isEmpty(entranceUrl)) {
            return entranceUrl;
        }

        //当使用默认域名时，则返回默认地址。
        return AppVersion.getIndexUrl();
    }

    /**
     * 获取 indexUrl，如果开启离线模式，则尝试从插件服务获取
     *
     * @return 插件返回的地址，未开启离线模式或获取失败时返回 null
     */
    public static String getIndexUrlTryOfflineServer() {
        // With offline mode off the plugin is never consulted, so callers get null and must use
        // another source.
        if (!OfflineModeHelper.isOfflineModeEnabled()) {
            return null;
        }

        IPlugin plugin;
        try {
            // Any exception from the lookup or the invoke call is swallowed and the method returns
            // null.
            plugin = ManagerPluginLoader.I.getPluginManager().findPluginById("zlzp-Index");
            if (plugin != null) {
                JSONObject jsobj = new JSONObject();
                try {
                    // The request body is the JSON text with func set to webIndex; put with
                    // non-null string arguments does not throw, hence the empty catch.
                    jsobj.put("func", "webIndex");
                } catch (JSONException ignored) {
                }

                // An empty reply counts as failure and leads to null, the same as a missing
                // plugin.
                String ret = plugin.invoke(null, null, jsobj.toString());
                // 从插件接口获取的
                if(!TextUtils.isEmpty(ret)){
                    return ret;
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    public static String getPreloadUrl(){
        if(!TextUtils.isEmpty(entranceUrl)){
            return getHostPrefix(entranceUrl)+"/terminal/miniapp/v2/preload/configs/terminal";

        }else{
            //如果已经设置了域名切换，则返回当前的域名。
            String preloadUrl = CacheHelper.getCacheString(KEY_PRELOAD_URL);
            if (!TextUtils.isEmpty(preloadUrl)) {
                return preloadUrl;
            }

            //当使用默认域名时，则返回默认地址。
            return AppVersion.getMiniAppPreloadUrl();
        }
    }

    public static String getTerminalUrlPrefix() {
        String indexUrl = IndexUrlHelper.getIndexUrl();
        try {
            URL url = new URL(indexUrl);
            String host = url.getHost();
            int port = url.getPort();
            // port > 0 excludes -1, which URL.getPort returns when the URL names no port.
            if (port != 80 && port != 443 && port > 0) {//本地被设置了端口直接以该端口访问，必须在终端前缀前加端口号。
                host = host + ":" + port;
            }

            return String.format("%s://%s/%s", url.getProtocol(), host, "terminal");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Same derivation as getTerminalUrlPrefix, but with the manager path segment.
     */
    public static String getManagerUrlPrefix() {
        String indexUrl = IndexUrlHelper.getIndexUrl();
        try {
            URL url = new URL(indexUrl);
            String host = url.getHost();
            int port = url.getPort();
            if (port != 80 && port != 443 && port > 0) {//本地被设置了端口直接以该端口访问，必须在终端前缀前加端口号。
                host = host + ":" + port;
            }

            return String.format("%s://%s/%s", url.getProtocol(), host, "manager");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scheme and host, plus any non-default port, of the resolved index URL, with no path and no
     * trailing slash.
     */
    public static String getHostPrefix() {
        String indexUrl = IndexUrlHelper.getIndexUrl();
        try {
            URL url = new URL(indexUrl);
            String host = url.getHost();
            int port = url.getPort();
            if (port != 80 && port != 443 && port > 0) {//本地被设置了端口直接以该端口访问，必须在终端前缀前加端口号。
                host = host + ":" + port;
            }

            return String.format("%s://%s", url.getProtocol(), host);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same derivation for any URL; getPreloadUrl uses it for the runtime entrance URL. Returns
     * null when url does not parse.
     */
    public static String getHostPrefix(String url){
        try {
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            int port = urlObj.getPort();
            if (port != 80 && port != 443 && port > 0) {//本地被设置了端口直接以该端口访问，必须在终端前缀前加端口号。
                host = host + ":" + port;
            }

            return String.format("%s://%s", urlObj.getProtocol(), host);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Setting null makes getIndexUrl fall back to the cache and then the default; getPreloadUrl
     * also treats an empty value as unset.
     */
    public static void setEntryUrl(String entrance) {
        entranceUrl = entrance;
    }
}
