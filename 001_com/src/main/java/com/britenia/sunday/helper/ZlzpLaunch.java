/*
 * Starts another app's activity from a JSON config. launch parses the config, refuses while an
 * earlier task is still pending, and creates a LaunchAppTask whose callback toasts the result and
 * clears the single static slot. It runs the task only if the package is absent or installed.
 * execute builds an Intent from "action", "package" and "componentName", copies "args" into
 * extras, and starts it on the UI thread.
 */
package com.britenia.sunday.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.Toast;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZlzpLaunch {
    private static final String TAG = "ZlzpLaunch";
    /**
     * Being true, every config is logged in full before parsing.
     */
    private static final boolean DEBUG = true;

    public static int launch(Context context, String config) {
        if (TextUtils.isEmpty(config)) {
            return ERROR_CONFIG_EMPTY;
        }
        if (DEBUG) dumpConfig(config);
        JSONObject configObj;
        try {
            configObj = new JSONObject(config);
        } catch (JSONException e) {
            XLog.Log.e(TAG, "parse Config Exception. \n" + e.getMessage());
            return ERROR_UNKNOWN_CONFIG;
        }
        // Only one launch may be pending. The slot is cleared by the callback after startActivity
        // is tried, or immediately when the app is missing. Empty or unparsable configs are
        // rejected before this check.
        if (appTask != null) return ERROR_LAUNCH_LIMITED;
        appTask = new LaunchAppTask(context, configObj, success -> {
            // The toast reports success or failure of startActivity; the callback then frees the
            // slot for the next launch.
            Toast.makeText(context, success ? "启动应用成功" : "启动应用失败", Toast.LENGTH_SHORT).show();
            if (appTask != null) appTask = null;
        });
        // Without a package the launch goes by action alone, which execute supports.
        String pkg = configObj.optString("package");
        if (TextUtils.isEmpty(pkg) || checkAppInstalled(context, pkg)) {
            appTask.execute();
        } else {
            Toast.makeText(context, "应用未安装", Toast.LENGTH_LONG).show();
            // Freed here because no callback will ever run for a task that was not executed.
            appTask = null;
        }
        // 0 means the launch was handed off or refused as not installed. The actual start is
        // asynchronous and is reported only by toast.
        return 0;
    }

    private static void dumpConfig(String config) {
        XLog.Log.i(TAG, "dumpConfig: " + config);
    }

    /**
     * Copies each top-level "args" entry into an extra by its runtime type, and turns nested
     * objects into a Bundle. Arrays and JSON null, which org.json returns as JSONObject.NULL
     * rather than null, fall to the warning and are skipped.
     */
    private static void flatArgs(JSONObject config, Intent intent) {
        JSONObject args = config.optJSONObject("args");
        if (args == null) return;
        JSONArray names = args.names();
        if (names == null) return;
        int len = names.length();
        String name;
        Object o;
        for (int i = 0; i < len; i++) {
            name = names.optString(i);
            o = args.opt(name);
            if (o == null) continue;
            if (o instanceof Integer) intent.putExtra(name, ((Integer) o).intValue());
            else if (o instanceof Long) intent.putExtra(name, ((Long) o).longValue());
            else if (o instanceof Double) intent.putExtra(name, ((Double) o).doubleValue());
            else if (o instanceof Float) intent.putExtra(name, ((Float) o).floatValue());
            else if (o instanceof Boolean) intent.putExtra(name, ((Boolean) o).booleanValue());
            else if (o instanceof String) intent.putExtra(name, (String) o);
            else if (o instanceof JSONObject) intent.putExtra(name, json2Bundle((JSONObject) o));
            else XLog.Log.w(TAG, "unsupport args type " + o.getClass().getName());
        }
    }

    /**
     * Converts only one level. Nested objects or arrays inside are logged and dropped, and the
     * partly filled Bundle is still returned if iteration throws.
     */
    private static Bundle json2Bundle(JSONObject json) {
        Bundle args = new Bundle();
        try {
            Iterator<String> itr = json.keys();
            String key;
            Object obj;
            while (itr.hasNext()) {
                key = itr.next();
                obj = json.opt(key);
                if (obj == null) continue;
                if (obj instanceof Integer) args.putInt(key, ((Integer) obj).intValue());
                else if (obj instanceof Long) args.putLong(key, ((Long) obj).longValue());
                else if (obj instanceof Double) args.putDouble(key, ((Double) obj).doubleValue());
                else if (obj instanceof Float) args.putFloat(key, ((Float) obj).floatValue());
                else if (obj instanceof Boolean) args.putBoolean(key, ((Boolean) obj).booleanValue());
                else if (obj instanceof String) args.putString(key, (String) obj);
                else XLog.Log.w(TAG, "unsupport bundle type " + obj.getClass().getName());
            }
        } catch (Exception e) {}
        return args;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for an unknown package, which is mapped to
     * false.
     */
    public static boolean checkAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Holds one launch request. execute may be called from any thread because the start itself is
     * posted to the UI thread.
     */
    public static class LaunchAppTask {
        private final Context mContext;
        private final JSONObject configObj;
        private final ValueCallback<Boolean> mCallback;

        public LaunchAppTask(Context context, JSONObject config, ValueCallback<Boolean> callback) {
            mContext = context;
            configObj = config;
            mCallback = callback;
        }

        public void execute() {
            String action = configObj.optString("action");
            String pkg = configObj.optString("package");
            String component = configObj.optString("componentName");

            Intent intent;
            // For example, {"package":"p"} alone uses p's launcher intent.
            // {"package":"p","componentName":"c"} targets class c in p explicitly. A componentName
            // without a package is ignored.
            if (!TextUtils.isEmpty(pkg) && TextUtils.isEmpty(action) && TextUtils.isEmpty(component)){
                intent = mContext.getPackageManager().getLaunchIntentForPackage(pkg);
            } else {
                intent = new Intent();
                if (!TextUtils.isEmpty(action)) intent.setAction(action);
                if (!TextUtils.isEmpty(pkg)) intent.setPackage(pkg);
                if (!TextUtils.isEmpty(component) && !TextUtils.isEmpty(pkg)) intent.setClassName(pkg, component);
            }
            // A package without a launcher activity gives no intent; starting it below fails
            // and is reported.
            if (intent != null) flatArgs(configObj, intent);
            App.i().runOnUiThread(() -> {
                try {
                    // NEW_TASK is needed because mContext may be a non-Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    mCallback.onReceiveValue(true);
                } catch (Exception e) {
                    XLog.Log.e(TAG, "startActivity failed: \n" + e.getMessage());
                    mCallback.onReceiveValue(false);
                }
            });
        }
    }

    /**
     * Single pending-launch slot shared by all launch calls; it is not synchronized.
     */
    private static LaunchAppTask appTask;
    public static final int ERROR_CONFIG_EMPTY = 1000;
    public static final int ERROR_UNKNOWN_CONFIG = 1001;
    public static final int ERROR_LAUNCH_FAILED = 1004;
    public static final int ERROR_LAUNCH_LIMITED = 1005;
}
