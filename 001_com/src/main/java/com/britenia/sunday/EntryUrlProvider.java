/*
 * Looks up a platform entry URL, with a single enum constant as the holder. The public get answers
 * its callback with null right away, on the calling thread. The private lookup first reads a JSON
 * record kept under one CacheHelper key. It returns that record's url if the record parses, has
 * not expired and starts with http. Otherwise it sends an HTTP GET with device and version
 * details, checks the returned data the same way, stores it on success, and posts the url or null
 * to the main thread. removeCache deletes the record so the next private lookup goes to the
 * server.
 */
package com.britenia.sunday;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.britenia.common.NetTools;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.net.HttpCallback;
import com.britenia.sunday.net.HttpUtils;
import com.britenia.sunday.version.AppVersion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器获取入口地址
 */
public enum EntryUrlProvider {
    /**
     * Sole instance; callers reach every method through I.
     */
    I;

    private static final String TAG = "EntryUrlProvider";
    /**
     * CacheHelper key for the serialized EntryUrl JSON; reading, writing and removal all go
     * through this constant.
     */
    private static final String KEY_ENTRY_URL = "ServerConfigEntryUrl";
    /**
     * Format pattern whose %s is filled before the query string is added; for example "zlzp" gives
     * .../platform/zlzp/index.
     */
    private static final String URL = "https://platform.entry-service.example/platform/%s/index";

    /**
     * Bound to the main looper so doCallback delivers server results on the UI thread, whatever
     * thread the HTTP callback runs on.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public void get(ValueCallback<String> callback) {
        // Delivers null synchronously, without reading the cache or the network.
        callback.onReceiveValue(null);
    }

    private void getIndexUrlAsync(ValueCallback callback) {
        getIndexUrl(callback);
    }

    /**
     * A cache hit calls the callback synchronously on the caller's thread. A miss defers to the
     * server path, whose answer is posted to the main thread, so a caller must handle both
     * timings.
     */
    private void getIndexUrl(ValueCallback<String> callback) {
        XLog.Log.i(TAG, "getIndexUrl start.");
        // 先从缓存获取
        String urlFromCache = getIndexUrlFromCache();
        if (!TextUtils.isEmpty(urlFromCache)) {
            XLog.Log.i(TAG, "urlFromCache: " + urlFromCache);
            callback.onReceiveValue(urlFromCache);
        } else {
            getIndexUrlFromServer(callback);
        }
    }

    /**
     * Returns null when the key is absent or empty, when the stored text is not JSON, or when the
     * parsed entry fails isValid. An expired record therefore acts like no record and leads to a
     * server request.
     */
    private static String getIndexUrlFromCache() {
        XLog.Log.i(TAG, "getIndexUrlFromCache.");
        String cachedEntryUrl = CacheHelper.getCacheString(KEY_ENTRY_URL);
        if (TextUtils.isEmpty(cachedEntryUrl)) {
            XLog.Log.i(TAG, "cache EntryUrl info not found.");
            return null;
        }
        EntryUrl entryUrl = EntryUrl.parse(cachedEntryUrl);
        if (entryUrl == null || !entryUrl.isValid()) {
            XLog.Log.i(TAG, "cache EntryUrl info is invalid.");
            return null;
        }
        return entryUrl.getUrl();
    }

    // 从服务器获取
    private void getIndexUrlFromServer(final ValueCallback<String> callback) {
        String deviceId = DeviceId.get(App.i());
        String mac = NetTools.getMacAddr();
        String versionName = AppVersion.getVersionName();
        String versionCode = AppVersion.getAppVersionCode();
        String appVersion = AppVersion.getAppVersion();
        String code = "zlzp";
        final String strUrl = String.format(URL, code);
        String reqUrl = strUrl + "?deviceId=" + deviceId + "&mac=" + mac + "&spCode=" + BuildConfig.spCode + "&versionName=" + versionName + "&versionCode=" + versionCode + "&appVersion=" + appVersion;
        XLog.Log.i(TAG, "getIndexUrlFromServer: " + reqUrl);
        HttpUtils.newTask()
                .get()
                .connectTimeout(10*1000)
                .readTimeout(10*1000)
                .url(reqUrl)
                .exec(new HttpCallback<String>() {
                    @Override
                    protected void onError(int errCode, Exception exception) {
                        XLog.Log.e(TAG, "getIndexUrlFromServer error", exception);
                        // A network failure reports null through doCallback, so the caller still
                        // gets an answer.
                        doCallback(callback, null);
                    }
                    @Override
                    protected void onResult(String resp) {
                        XLog.Log.i(TAG, "getIndexUrlFromServer. resp: " + resp);
                        String url = null;
                        String groupName = null;
                        long expireAt;
                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                url = data.optString("url");
                                groupName = data.optString("groupName");
                                // optLong returns 0 when expireAt is missing, and isValid then
                                // rejects the entry because 0 is earlier than the current time.
                                expireAt = data.optLong("expireAt");
                                EntryUrl entryUrl = new EntryUrl();
                                entryUrl.setGroupName(groupName);
                                entryUrl.setUrl(url);
                                entryUrl.setExpireAt(expireAt);
                                // cacheDate is stored for reference; validity depends on expireAt
                                // and url only.
                                entryUrl.setCacheDate(System.currentTimeMillis());
                                // Only an unexpired entry with an http or https url is cached and
                                // returned; anything else falls through to the null callback
                                // below.
                                if (entryUrl.isValid()) {
                                    CacheHelper.cache(KEY_ENTRY_URL, entryUrl.toString());
                                    doCallback(callback, url);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Reached on missing data, an invalid entry or any parse exception; all of
                        // them report null.
                        doCallback(callback, null);
                    }
                });
    }

    // 删除缓存
    public void removeCache() {
        // After removal getIndexUrlFromCache returns null, so the private lookup goes back to the
        // server.
        CacheHelper.removeCache(KEY_ENTRY_URL);
    }

    /**
     * A null callback is ignored. Otherwise the result is posted, so onReceiveValue runs later on
     * the main thread rather than inside this call.
     */
    private void doCallback(ValueCallback<String> callback, String result) {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> callback.onReceiveValue(result));
    }

    /**
     * Record kept in the cache as JSON; toString writes it and parse reads it back.
     */
    private static class EntryUrl {

        private String groupName;
        private String url;
        private long cacheDate;
        private long expireAt;

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public long getCacheDate() {
            return cacheDate;
        }

        public void setCacheDate(long cacheDate) {
            this.cacheDate = cacheDate;
        }

        public long getExpireAt() {
            return expireAt;
        }

        public void setExpireAt(long expireAt) {
            this.expireAt = expireAt;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isValid() {
            if (expireAt < System.currentTimeMillis()) {
                return false;
            }
            return !TextUtils.isEmpty(url) && url.startsWith("http");
        }

        @Override
        public String toString() {
            JSONObject jsonObject = new JSONObject();
            try {
                // groupName is written under "name", the key parse reads back.
                jsonObject.put("name", groupName);
                jsonObject.put("cacheDate", cacheDate);
                jsonObject.put("expireAt", expireAt);
                jsonObject.put("url", url);
            } catch (JSONException e) {
            }
            // If put throws, whatever fields were added before the exception are still returned.
            return jsonObject.toString();
        }

        /**
         * Returns null only when the text is not a JSON object. Missing fields become empty
         * strings or 0 through optString and optLong, which isValid then rejects.
         */
        public static EntryUrl parse(String jsonString) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String name = jsonObject.optString("name");
                long cacheDate = jsonObject.optLong("cacheDate");
                long expireAt = jsonObject.optLong("expireAt");
                String url = jsonObject.optString("url");
                EntryUrl entryUrl = new EntryUrl();
                entryUrl.setUrl(url);
                entryUrl.setGroupName(name);
                entryUrl.setCacheDate(cacheDate);
                entryUrl.setExpireAt(expireAt);
                return entryUrl;
            } catch (Exception e) {
            }
            return null;
        }
    }
}
