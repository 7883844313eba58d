/*
 * Checks a server for a newer app build, downloads its APK into the cache and reports the outcome
 * to an UpdateListener. checkUpdate chains three callback steps: getCheckUpdateUrl finds the check
 * endpoint, fetchUpdateInfo requests the update record, and onGetUpdateInfo parses it, then reuses
 * or downloads the APK and builds an UpdateInfo. Every failure along the way ends in
 * onUpdate(false, null); success ends in onUpdate(true, info) carrying the APK file.
 * AppVersion.isZhiLiao picks one of two server protocols at each step.
 */
package com.britenia.sunday.version;

import android.os.Looper;
import android.text.TextUtils;

import com.britenia.common.Callback;
import com.britenia.common.FileUtil;
import com.britenia.common.Logger;
import com.britenia.common.NetTools;
import com.britenia.common.Utils;
import com.britenia.common.cache.CacheCompat;
import com.britenia.common.download.DownloadListener;
import com.britenia.common.download.DownloadTask;
import com.britenia.common.download.FileDownloader;
import com.britenia.sunday.App;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.net.HttpUtils;
import com.britenia.sunday.net.JSONObjectCallback;

import java.io.File;
import java.io.FilenameFilter;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-constant enum used as the shared instance; it keeps no fields, so all per-check state
 * lives in the callbacks.
 */
public enum UpdateHelper {
    I;

    private static final String TAG = "UpdateHelper";

    /**
     * onDownloading fires when a download starts; onUpdate fires at the end of a check with the
     * final outcome.
     */
    public interface UpdateListener {
        void onDownloading();

        void onUpdate(boolean hasUpdate, UpdateInfo updateInfo);
    }

    public void checkUpdate(final UpdateListener listener) {
        // Calls from any other thread return silently, and the listener is never called.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            return;
        }
        // Last step of the chain: hasUpdate is derived from nullness alone, so a non-null
        // UpdateInfo always means an APK file is ready.
        final Callback<UpdateInfo> installInfoCallback = new Callback<UpdateInfo>() {
            @Override
            public void apply(final UpdateInfo updateInfo) {
                callUpdateListeners(listener, updateInfo != null, updateInfo);
            }
        };

        final Callback<JSONObject> updateInfoCallback = new Callback<JSONObject>() {
            @Override
            public void apply(final JSONObject result) {
                if (result == null) {
                    callUpdateListeners(listener, false, null);
                    return;
                }

                onGetUpdateInfo(listener, result, installInfoCallback);
            }
        };
        // First step; a null or empty endpoint ends the check with no update.
        getCheckUpdateUrl(new Callback<String>() {
            @Override
            public void apply(String url) {
                if (TextUtils.isEmpty(url)) {
                    callUpdateListeners(listener, false, null);
                    return;
                }
                fetchUpdateInfo(url, updateInfoCallback);
            }
        });
    }

    private void getCheckUpdateUrl(final Callback<String> callback) {
        // This variant needs no network lookup: the endpoint is the manager prefix plus a fixed
        // path, passed on synchronously.
        if (AppVersion.isZhiLiao()) {
            String managerUrlPrefix = IndexUrlHelper.getManagerUrlPrefix();
            callback.apply(managerUrlPrefix + "/update/app/check");
            return;
        }
        String deviceMacAddress = NetTools.getMacAddr();
        String appVersion = AppVersion.getAppVersion();

        // Without the Q1 address there is nowhere to ask for the endpoint, so null is passed on
        // and checkUpdate reports no update.
        String q1Url = AppVersion.getQ1();
        if (TextUtils.isEmpty(q1Url)) {
            callback.apply(null);
            return;
        }
        HttpUtils.newTask()
                .url(q1Url)
                .param("evs_device_id", deviceMacAddress)
                .param("evs_version", appVersion)
                .exec(new JSONObjectCallback() {
                    @Override
                    protected void onError(final int errCode, final Exception e) {
                        super.onError(errCode, e);
                        notifyError();
                    }

                    private void notifyError() {
                        callback.apply(null);
                    }

                    private void notifyResult(String result) {
                        callback.apply(result);
                    }

                    @Override
                    protected void onResult(JSONObject response) {
                        // The endpoint sits at data.portal.Q3_A_1.url; a missing level at any
                        // depth throws and is reported the same way as a network error.
                        try {
                            JSONObject data = response.getJSONObject("data");
                            JSONObject portal = data.getJSONObject("portal");
                            JSONObject q3a1 = portal.getJSONObject("Q3_A_1");
                            String url = q3a1.getString("url");
                            notifyResult(url);
                        } catch (JSONException e) {
                            notifyError();
                        } catch (Exception e) {
                            notifyError();
                        }
                    }
                });
    }

    /**
     * Requests the update record from checkUrl and passes on only its data object, or null on a
     * network error or when data is absent; the two variants differ in their parameters, and only
     * the first one calls get().
     */
    private void fetchUpdateInfo(String checkUrl, final Callback<JSONObject> callback) {
        if (AppVersion.isZhiLiao()) {
            HttpUtils.newTask()
                    .url(checkUrl)
                    .param("versionName", AppVersion.getVersionName())
                    .param("versionCode", AppVersion.getAppVersionCode())
                    .param("packageName", App.i().getPackageName())
                    .param("appVersion", AppVersion.getAppVersion())
                    .param("macId", NetTools.getMacAddr())
                    .param("enterpriseId", CacheHelper.getCacheString("EnterpriseId", ""))
                    .param("userId", CacheHelper.getCacheString("UserId", ""))
                    .get()
                    .exec(new JSONObjectCallback() {

                        private void notifyError() {
                            callback.apply(null);
                        }

                        private void notifyResult(JSONObject result) {
                            callback.apply(result);
                        }

                        @Override
                        protected void onError(final int errCode, final Exception e) {
                            super.onError(errCode, e);
                            notifyError();
                        }

                        @Override
                        protected void onResult(JSONObject response) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                notifyResult(data);
                            } catch (Exception e) {
                                notifyError();
                            }
                        }
                    });
            return;
        }

        // Sends the same device id and version as the endpoint lookup, plus the version code and a
        // fixed zh-CN language code.
        String deviceMacAddress = NetTools.getMacAddr();
        String appVersion = AppVersion.getAppVersion();
        HttpUtils.newTask()
                .url(checkUrl)
                .param("evs_device_id", deviceMacAddress)
                .param("evs_version", appVersion)
                .param("evs_version_code", AppVersion.getAppVersionCode())
                .param("evs_language_code", "zh-CN")
                .exec(new JSONObjectCallback() {
                    private void notifyError() {
                        callback.apply(null);
                    }

                    private void notifyResult(JSONObject result) {
                        callback.apply(result);
                    }

                    @Override
                    protected void onError(final int errCode, final Exception e) {
                        super.onError(errCode, e);
                        notifyError();
                    }

                    @Override
                    protected void onResult(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            notifyResult(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyError();
                        }
                    }
                });
    }

    /**
     * Turns the update record into url, title, info and type, then either reuses a cached APK or
     * downloads it. Each path ends by calling installInfoCallback, either directly or from the
     * download listener, with null meaning no update.
     */
    private void onGetUpdateInfo(final UpdateListener listener, JSONObject result, final Callback<UpdateInfo> installInfoCallback) {
        Logger.d(TAG, result.toString());

        String url = "";
        String title = "";
        String info = "";
        String type = "";
        if (AppVersion.isZhiLiao()) {
            url = result.optString("filePath");
            title = result.optString("updateTitle");
            info = result.optString("updateInfo");
            // Any type other than force, compared case-insensitively and including a missing type,
            // becomes normal.
            type = "force".equalsIgnoreCase(result.optString("type")) ? "force" : "normal";
        } else {
            // When app_upgrade is absent, title, info and type all stay empty strings, but the
            // update still proceeds if app_version carries a url.
            JSONObject appUpgrade = result.optJSONObject("app_upgrade");
            if (appUpgrade != null) {
                type = "force".equalsIgnoreCase(appUpgrade.optString("type")) ? "force" : "normal";
                title = appUpgrade.optString("title");
                JSONArray items = appUpgrade.optJSONArray("item");
                // Each item gets a newline in front and the first character is dropped afterwards,
                // so items a and b build "\na\nb", which substring(1) turns into "a\nb".
                StringBuilder builder = new StringBuilder();
                if (items != null) {
                    int length = items.length();
                    if (length != 0) {
                        for (int i = 0; i < length; i++) {
                            String item = items.optString(i);
                            builder.append("\n");
                            builder.append(item);
                        }
                    }
                    if (builder.length() > 0) {
                        info = builder.substring(1);
                    }
                }
            }

            // Unlike app_upgrade, app_version is required; without it or its url the check reports
            // no update.
            JSONObject appVersion = result.optJSONObject("app_version");
            if (appVersion == null) {
                installInfoCallback.apply(null);
                return;
            }
            try {
                url = appVersion.getString("url");
            } catch (Exception e) {
                e.printStackTrace();
                installInfoCallback.apply(null);
                return;
            }
        }

        // Covers both variants: an empty filePath or url means there is nothing to download.
        if (TextUtils.isEmpty(url)) {
            installInfoCallback.apply(null);
            return;
        }

        //ensure value will be used in inner class
        final String finalUpdateInfo = info;
        final String finalUpdateTitle = title;
        final String finalUpdateType = type;

        File cacheDir = CacheCompat.getCacheDir(App.i(), "common");
        // Naming the file after the MD5 of its URL maps the same URL to the same file, so a build
        // fetched by an earlier check is found again.
        String key = Utils.calMD5(url);
        final File targetFile = new File(cacheDir, "/update/" + key + ".apk");
        // An existing file with this name is reported at once, with no download and no
        // onDownloading call.
        if (targetFile.exists()) {
            UpdateInfo updateInfo = new UpdateInfo();
            updateInfo.setInfo(finalUpdateInfo);
            updateInfo.setTitle(finalUpdateTitle);
            updateInfo.setType(finalUpdateType);
            updateInfo.setFile(targetFile);
            installInfoCallback.apply(updateInfo);
            return;
        }

        // Creates the update folder if needed, then deletes every other file in it, so that only
        // the APK for the current URL remains; for example, after the server URL changes, the
        // older build's file is removed before the new one downloads.
        File parent = targetFile.getParentFile();
        parent.mkdirs();
        File[] files = parent.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return !targetFile.getName().equals(name);
            }
        });
        if (files.length != 0) {
            for (File file : files) {
                FileUtil.delete(file);
            }
        }
        DownloadTask.Builder builder = DownloadTask.newTask()
                .setUrl(url)
                .setTaskId(UUID.randomUUID().toString());
        DownloadTask task = builder.setListener(new DownloadListener() {
            @Override
            public void onStart(final DownloadTask task) {
                // Only the start and the two outcomes are used; pause, resume, finish and progress
                // events are ignored.
                callUpdateDownloading(listener);
            }

            @Override
            public void onPause(final DownloadTask task) {

            }

            @Override
            public void onResume(final DownloadTask task) {

            }

            @Override
            public void onFinished(final DownloadTask task) {

            }

            @Override
            public void onFail(final DownloadTask task, final int errCode) {
                // A failed download ends the check as no update, the same outcome as a missing
                // record.
                installInfoCallback.apply(null);
            }

            @Override
            public void onSuccess(final DownloadTask task) {
                // Built the same way as in the cached-file branch, so the listener gets an
                // identical UpdateInfo either way.
                UpdateInfo updateInfo = new UpdateInfo();
                updateInfo.setInfo(finalUpdateInfo);
                updateInfo.setTitle(finalUpdateTitle);
                updateInfo.setType(finalUpdateType);
                updateInfo.setFile(targetFile);
                installInfoCallback.apply(updateInfo);
            }

            @Override
            public void onProgress(final DownloadTask task, final float progress) {

            }
        }).setTargetFile(targetFile).build();
        // The outcome of the download reaches the listener only through the callbacks above.
        FileDownloader.INSTANCE.addTask(task);
    }

    /**
     * The listener may be null, in which case the result is dropped.
     */
    private void callUpdateListeners(UpdateListener listener, boolean hasUpdate, UpdateInfo updateInfo) {
        if (listener != null) {
            listener.onUpdate(hasUpdate, updateInfo);
        }
    }

    private void callUpdateDownloading(UpdateListener listener) {
        if (listener != null) {
            listener.onDownloading();
        }
    }

    /**
     * Result handed to UpdateListener.onUpdate: type is force, normal, or empty when app_upgrade
     * was missing, and file points at the APK in the update cache folder.
     */
    public static class UpdateInfo {
        String info;

        String type;

        File file;

        String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(final String info) {
            this.info = info;
        }

        public String getType() {
            return type;
        }

        public void setType(final String type) {
            this.type = type;
        }

        public File getFile() {
            return file;
        }

        public void setFile(final File file) {
            this.file = file;
        }
    }
}
