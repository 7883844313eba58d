/*
 * Loads the list of MiniApp descriptors from one of three sources: a JSON array bundled in the app
 * assets, a JSON array cached under one key, or a server response whose "data" array is parsed and
 * then merged with a gray-release list. All three sources pass through buildList, which maps each
 * array element field by field onto a MiniApp. setOfflineConfigList writes the same seven fields
 * back as a top-level array, so a saved config reads back through the same mapping. Results are
 * wrapped in LoadResult, with separate error constants for missing input and for malformed or
 * empty input.
 */
package com.britenia.sunday.plugin.v2.download;

import android.content.Context;
import android.text.TextUtils;

import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;
import com.britenia.sunday.plugin.utils.CacheUtils;
import com.britenia.sunday.plugin.utils.CollectionUtils;
import com.britenia.sunday.plugin.utils.StringUtils;
import com.britenia.sunday.plugin.v2.LoadResult;
import com.britenia.sunday.plugin.v2.ManagerConfig;
import com.britenia.sunday.plugin.v2.log.Logger;
import com.britenia.sunday.plugin.v2.model.MiniApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum ConfigLoader {
    I;
    private static final Logger log = Logger.getLogger(ConfigLoader.class);

    /**
     * Cache key for the last saved config array; setOfflineConfigList writes it and
     * getOfflineConfigList reads it.
     */
    private static final String KEY_LOADED_SUCCESS_CONFIG = "lastLoadedSuccessConfig";

    /**
     * Returns NOTFOUND when the bundled manifest is missing or empty, and FATAL when it is not a
     * JSON array or yields no entries.
     */
    public LoadResult<List<MiniApp>> getFallbackConfig() {
        Context context = ManagerConfig.getContext();
        InputStream is = null;
        String config = null;
        try {
            is = context.getAssets().open("plugins/cache/manifest.json");
            config = IOUtil.toString(is);
        } catch (IOException e) {
        }

        // An IOException from open or read is swallowed and leaves config null, so a missing asset
        // ends here as NOTFOUND rather than as an exception.
        if (StringUtils.isAnyEmpty(config)) {
            return LoadResult.ERROR_FALLBACK_CONFIG_NOTFOUND;
        }

        try {
            JSONArray pkgs = new JSONArray(config);
            List<MiniApp> miniAppList = buildList(pkgs);
            // buildList never returns null, so only emptiness marks an unusable config; for
            // example "[]" parses without error but still gives FATAL.
            if (CollectionUtils.isEmpty(miniAppList)) {
                log.i("fallback config is empty.");
                return LoadResult.ERROR_FALLBACK_CONFIG_FATAL;
            }
            return LoadResult.success(miniAppList);
        } catch (JSONException e) {
            log.i("fallbak config format error", e);
            return LoadResult.ERROR_FALLBACK_CONFIG_FATAL;
        }
    }

    /**
     * Same flow as getFallbackConfig, but it reads the cached string, and each failure has its own
     * CACHE error constant.
     */
    public LoadResult<List<MiniApp>> getOfflineConfigList() {
        String config = CacheUtils.getCacheAsString(KEY_LOADED_SUCCESS_CONFIG);
        if (StringUtils.isAnyEmpty(config)) {
            log.i("offline config not found.");
            return LoadResult.ERROR_CACHE_CONFIG_NOTFOUND;
        }

        try {
            JSONArray pkgs = new JSONArray(config);
            List<MiniApp> miniAppList = buildList(pkgs);
            if (CollectionUtils.isEmpty(miniAppList)) {
                log.i("offline config is empty");
                return LoadResult.ERROR_CACHE_CONFIG_FATAL;
            }
            return LoadResult.success(miniAppList);
        } catch (JSONException e) {
            log.i("offline config format error", e);
            return LoadResult.ERROR_CACHE_CONFIG_FATAL;
        }
    }

    /**
     * An app whose JSON object cannot be built is logged and left out, so the cached array may
     * hold fewer entries than the list passed in.
     */
    public void setOfflineConfigList(List<MiniApp> miniAppList) {
        JSONArray pkgs = new JSONArray();
        for (MiniApp miniApp : miniAppList) {
            String appId = miniApp.getAppId();
            String name = miniApp.getName();
            String version = miniApp.getVersion();
            String location = miniApp.getLocation();
            String pathUrl = miniApp.getPathUrl();
            String ctrlFlags = miniApp.getCtrlFlags();
            String rawData = miniApp.getRawData();

            JSONObject info = new JSONObject();
            try {
                info.put("appId", appId);
                info.put("name", name);
                info.put("version", version);
                info.put("location", location);
                info.put("pathUrl", pathUrl);
                info.put("ctrlFlags", ctrlFlags);
                info.put("rawData", rawData);
                pkgs.put(info);
            } catch (JSONException e) {
                log.e("conver to json error", e);
            }
        }
        // The cache holds a bare JSON array, which is the shape getOfflineConfigList parses, while
        // the server response wraps its array in a "data" field.
        String config = pkgs.toString();
        CacheUtils.cacheString(KEY_LOADED_SUCCESS_CONFIG, config);
        log.i("save offline configs.");
    }

    /**
     * Checks run in order: an IO failure gives LOAD_SERVERCONFIG, a null body gives
     * SERVERCONFIG_NONE, and a body that is not a JSON object gives PARSE_CONFIG. On success the
     * list is merged with gray entries in place before it is returned.
     */
    public LoadResult<List<MiniApp>> getServerConfig(String serverConfigUrl) {
        List<MiniApp> miniAppList;
        HttpUrlSource httpUrlSource = new HttpUrlSource(serverConfigUrl);
        String config;
        InputStream inputStream = null;
        try {
            httpUrlSource.open();
            inputStream = httpUrlSource.getInputStream();
            config = IOUtil.toString(inputStream);
        } catch (IOException e) {
            log.e("load server config error", e);
            return LoadResult.ERROR_LOAD_SERVERCONFIG;
        } finally {
            // The stream is closed on both the success and the failure path.
            IOUtil.close(inputStream);
        }

        if (config == null) {
            return LoadResult.ERROR_SERVERCONFIG_NONE;
        }

        // parse returns null only on a JSONException; a valid object without "data" gives an empty
        // list, and that still counts as success here.
        miniAppList = parse(config);
        if (miniAppList == null) {
            return LoadResult.ERROR_PARSE_CONFIG;
        }
        mergeGrayPluginList(miniAppList);
        return LoadResult.success(miniAppList);
    }

    private List<MiniApp> parse(String config) {
        try {
            JSONObject json = new JSONObject(config);
            JSONArray dataObj = json.optJSONArray("data");
            // optJSONArray yields null when "data" is absent or is not an array, and buildList
            // turns that null into an empty list.
            return buildList(dataObj);
        } catch (JSONException e) {
            log.e("parse config error.", e);
            return null;
        }
    }

    /**
     * Missing keys become empty strings through optString. A null or empty array gives an empty
     * but mutable list, which mergeGrayPluginList can append to.
     */
    private static List<MiniApp> buildList(JSONArray dataObj) {
        List<MiniApp> tempList = new ArrayList<MiniApp>();
        if (dataObj != null && dataObj.length() > 0) {
            int len = dataObj.length();
            for (int i = 0; i < len; i++) {
                JSONObject pkg = dataObj.optJSONObject(i);
                String appId = pkg.optString("appId");
                String name = pkg.optString("name");
                String version = pkg.optString("version");
                String location = pkg.optString("location");
                String pathUrl = pkg.optString("pathUrl");
                String ctrlFlags = pkg.optString("ctrlFlags");
                String rawData = pkg.optString("rawData");

                MiniApp miniApp = new MiniApp();
                miniApp.setAppId(appId);
                miniApp.setName(name);
                miniApp.setVersion(version);
                miniApp.setLocation(location);
                miniApp.setPathUrl(pathUrl);
                miniApp.setCtrlFlags(ctrlFlags);
                miniApp.setRawData(rawData);
                tempList.add(miniApp);
            }
        }
        return tempList;
    }

    /**
     * Gray entries are used only when the cached flag equals "enabled", ignoring case. Otherwise,
     * or when ManagerConfig.grayPluginList is null or empty, the method returns an empty list and
     * the merge does nothing.
     */
    private static List<MiniApp> getGrayConfigList() {
        String config = CacheUtils.getCacheAsString("enableGrayPluginConfig");
        if (!"enabled".equalsIgnoreCase(config)) {
            return new ArrayList<MiniApp>();
        }

        JSONArray dataObj = ManagerConfig.grayPluginList;
        if (dataObj == null || dataObj.length() == 0) {
            return new ArrayList<MiniApp>();
        }

        return buildList(dataObj);
    }

    /**
     * For each gray entry, the first result entry with the same appId always takes the gray
     * version, and takes ctrlFlags and rawData only when the gray value is non-empty. Unmatched
     * gray entries are appended. Example: result [a@1] and gray [a@2, b@1] become [a@2, b@1].
     */
    private static void mergeGrayPluginList(List<MiniApp> result) {
        List<MiniApp> grayConfigList = getGrayConfigList();
        if (CollectionUtils.isEmpty(grayConfigList)) {
            return;
        }
        // New entries are collected apart from result and added after the loop, so result is not
        // modified while it is being iterated.
        List<MiniApp> newMiniApp = new ArrayList<MiniApp>();
        for (MiniApp gray : grayConfigList) {
            String appId = gray.getAppId();
            boolean founded = false;
            for (MiniApp rel : result) {
                String relAppId = rel.getAppId();
                if (relAppId != null && relAppId.equals(appId)) {
                    founded = true;
                    rel.setVersion(gray.getVersion());
                    String loadFlags = gray.getCtrlFlags();
                    if (!TextUtils.isEmpty(loadFlags)) {
                        rel.setCtrlFlags(loadFlags);
                    }
                    String rawData = gray.getRawData();
                    if (!TextUtils.isEmpty(rawData)) {
                        rel.setRawData(rawData);
                    }
                    // Only the first result entry with a matching appId is updated; later
                    // duplicates keep their values.
                    break;
                }
            }
            if (founded == false) {
                newMiniApp.add(gray);
                log.i("add new miniapp from gray list");
            } else {
                log.i(String.format("found gray miniapp %s[%s]", appId, gray.getVersion()));
            }
        }
        result.addAll(newMiniApp);
    }
}
