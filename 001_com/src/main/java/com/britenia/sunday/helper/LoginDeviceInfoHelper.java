/*
 * Reports the device's details to the server on each call. The plugin manager supplies a
 * device-info plugin, which is asked for a JSON description. Its fields are copied one by one into
 * a GET request sent with the cached login token. A missing manager or plugin, an empty reply or
 * unparsable JSON logs a warning and ends the call with no request. The request runs through
 * HttpUtils with a callback that only logs the outcome, so callers get nothing back.
 */
package com.britenia.sunday.helper;

import com.britenia.common.Logger;
import com.britenia.common.lib.StringUtils;
import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.net.HttpUtils;
import com.britenia.sunday.net.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-constant enum, so INSTANCE is the only instance, and report() keeps no state between
 * calls.
 */
public enum LoginDeviceInfoHelper {
    INSTANCE;
    private static final String TAG = "LoginDeviceInfoHelper";

    public void report() {
        IManager manager = ManagerPluginLoader.I.getPluginManager();
        if (manager == null) {
            Logger.w(TAG, "manager is not valid");
            return;
        }
        IPlugin deviceinfo = manager.findPluginById("zlzp-DeviceInfo");
        if (deviceinfo == null) {
            Logger.w(TAG, "deviceinfo is not valid");
            return;
        }

        // The plugin is driven by a JSON command naming the function to run; an empty reply is
        // taken to mean the plugin lacks that function.
        String deviceInfoString = deviceinfo.invoke(null, null, "{\"func\": \"deviceInfo\"}");
        if (StringUtils.isEmpty(deviceInfoString)) {
            Logger.w(TAG, "deviceinfo not support");
            return;
        }
        JSONObject deviceInfoJson;
        try {
            deviceInfoJson = new JSONObject(deviceInfoString);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.w(TAG, "parse deviceInfo error.");
            return;
        }

        // The token comes from the local cache under the key token, not from the plugin reply, and
        // is sent both as a header and as a query parameter.
        String userToken = CacheHelper.getCacheString("token");
        // The opt getters never throw on absent keys: a missing string becomes empty, a missing
        // int 0 and a missing boolean false, so a sparse reply still yields a full request with
        // blank values.
        String userId = deviceInfoJson.optString("userId");
        String enterpriseId = deviceInfoJson.optString("enterpriseId");
        int sdkInt = deviceInfoJson.optInt("sdkInt");
        String systemName = deviceInfoJson.optString("systemName");
        String osName = deviceInfoJson.optString("os");
        String osVer = deviceInfoJson.optString("osVer");
        String model = deviceInfoJson.optString("model");
        String manufacturer = deviceInfoJson.optString("manufacturer");
        String finger = deviceInfoJson.optString("fingerprint");
        String cpuAbi = deviceInfoJson.optString("cpuAbi");
        int cpuNum = deviceInfoJson.optInt("cpuNum");
        String cpuFreq = deviceInfoJson.optString("cpuFreq");
        String mac = deviceInfoJson.optString("mac");
        String memory = deviceInfoJson.optString("memory");
        String flash = deviceInfoJson.optString("flash");
        String netType = deviceInfoJson.optString("netType");
        String resolution = deviceInfoJson.optString("resolution");
        String appVer = deviceInfoJson.optString("appVersion");
        String localIp = deviceInfoJson.optString("localIp");
        String cpu = deviceInfoJson.optString("cpu");
        String cpuFamily = deviceInfoJson.optString("cpuFamily");
        boolean cpu64bit = deviceInfoJson.optBoolean("cpu64bit");
        String cpuMinFreq = deviceInfoJson.optString("cpuMinFreq");
        String gpu = deviceInfoJson.optString("gpu");
        String vendor = deviceInfoJson.optString("vendor");
        String openGL = deviceInfoJson.optString("openGL");
        String openGLVer = deviceInfoJson.optString("openGLVer");
        String appMaxMemory = deviceInfoJson.optString("appMaxMemory");
        int densityDpi = deviceInfoJson.optInt("densityDpi");
        double density = deviceInfoJson.optDouble("density");
        String brand = deviceInfoJson.optString("brand");
        String hdrSupports = deviceInfoJson.optString("hdrSupports");
        String buildTime = deviceInfoJson.optString("buildTime");
        // The host prefix is read at send time, and String.format appends the fixed report path
        // after a slash.
        String baseUrl = IndexUrlHelper.getHostPrefix();
        // Parameters are added before the URL is set. systemName gets an Android prefix, so 13 is
        // sent as Android 13. The boolean and double go through String.valueOf, so true is sent as
        // true and a density of 2.75 as 2.75, while int values are passed directly.
        HttpUtils.newTask()
                .header("token", userToken)
                .param("token", userToken)
                .param("userId", userId)
                .param("enterpriseId", enterpriseId)
                .param("sdkInt", sdkInt)
                .param("systemName", "Android " + systemName)
                .param("osVer", osVer)
                .param("os", osName)
                .param("model", model)
                .param("manufacturer", manufacturer)
                .param("fingerprint", finger)
                .param("cpuAbi", cpuAbi)
                .param("cpuNum", cpuNum)
                .param("cpuFreq", cpuFreq)
                .param("mac", mac)
                .param("memory", memory)
                .param("flash", flash)
                .param("netType", netType)
                .param("resolution", resolution)
                .param("appVersion", appVer)
                .param("localIp", localIp)
                .param("cpu", cpu)
                .param("cpuFamily", cpuFamily)
                .param("cpu64bit", String.valueOf(cpu64bit))
                .param("cpuMinFreq", cpuMinFreq)
                .param("gpu", gpu)
                .param("vendor", vendor)
                .param("openGL", openGL)
                .param("openGLVer", openGLVer)
                .param("appMaxMemory", appMaxMemory)
                .param("densityDpi", densityDpi)
                .param("density", String.valueOf(density))
                .param("brand", brand)
                .param("hdrSupports", hdrSupports)
                .param("buildTime", buildTime)
                .get()
                .url(String.format("%s/statistics/logReport/app/login/deviceInfo", baseUrl))
                .exec(new StringCallback() {
                    // Called on a failed request with an error code; the failure is only logged
                    // here.
                    @Override
                    protected void onError(int error, Exception e) {
                        Logger.e(TAG, "report device info error " + error);
                    }

                    // Called with the server's reply text, which is logged as is and not parsed.
                    @Override
                    protected void onResult(String result) {
                        Logger.i(TAG, "report device info success " + result);
                    }
                });

    }

}
