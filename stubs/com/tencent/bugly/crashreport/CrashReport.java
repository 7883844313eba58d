// Stand-in for Tencent Bugly's com.tencent.bugly.crashreport.CrashReport (crash reporting SDK, not on
// Maven Central). This is NOT the SDK: nothing is collected or sent anywhere. It keeps what the app
// hands it (user id, scene tag, channel, device id/model, strategy) in static fields and writes caught
// exceptions to android.util.Log. Only the members the app calls are here.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class CrashReport {

    private static final String TAG = "CrashReport";

    private static String appId;
    private static boolean debug;
    private static UserStrategy strategy;
    private static String userId;
    private static int userSceneTag;
    private static String appChannel;
    private static String deviceId;
    private static String deviceModel;

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        CrashReport.appId = appId;
        CrashReport.debug = isDebug;
        CrashReport.strategy = strategy;
        if (strategy != null && strategy.appChannel != null) {
            appChannel = strategy.appChannel;
        }
        Log.i(TAG, "init (stand-in, nothing is reported): appId=" + appId + ", channel=" + appChannel);
    }

    /**
     * Logs the exception with the values kept so far; nothing is uploaded.
     */
    public static void postCatchedException(Throwable t) {
        Log.e(TAG, "caught exception: user=" + userId + ", scene=" + userSceneTag
                + ", channel=" + appChannel, t);
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setUserId(Context context, String id) {
        userId = id;
    }

    public static void setUserSceneTag(Context context, int tagId) {
        userSceneTag = tagId;
    }

    public static void setAppChannel(Context context, String channel) {
        appChannel = channel;
    }

    public static void setDeviceId(Context context, String id) {
        deviceId = id;
    }

    public static void setDeviceModel(Context context, String model) {
        deviceModel = model;
    }

    /**
     * Settings given to initCrashReport; the stand-in only keeps them.
     */
    public static class UserStrategy {
        private final Context context;
        private CrashHandleCallback crashHandleCallback;
        private String appChannel;
        private String appPackageName;
        private String appVersion;
        private long appReportDelay;
        private boolean enableCatchAnrTrace;
        private boolean uploadProcess;

        public UserStrategy(Context context) {
            this.context = context;
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            this.crashHandleCallback = callback;
        }

        public void setAppChannel(String channel) {
            this.appChannel = channel;
        }

        public void setAppPackageName(String packageName) {
            this.appPackageName = packageName;
        }

        public void setAppVersion(String version) {
            this.appVersion = version;
        }

        public void setAppReportDelay(long delayMillis) {
            this.appReportDelay = delayMillis;
        }

        public void setEnableCatchAnrTrace(boolean enable) {
            this.enableCatchAnrTrace = enable;
        }

        public void setUploadProcess(boolean upload) {
            this.uploadProcess = upload;
        }
    }

    /**
     * Hooks called while a crash is handled. The stand-in handles no crashes, so they are never called.
     */
    public static class CrashHandleCallback {

        public Map<String, String> onCrashHandleStart(int crashType, String errorType,
                                                      String errorMessage, String errorStack) {
            return null;
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType,
                                                       String errorMessage, String errorStack) {
            return null;
        }
    }
}
