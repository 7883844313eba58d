/*
 * Builds JSON event records for logic errors, video player failures and an RTC configuration
 * event, and hands each one to send. send wraps the record in a func/args envelope and passes it
 * to the plugin registered as app_Logging through the host plugin manager. Every report is
 * fire-and-forget: JSON errors, a missing manager or a missing logging plugin drop the event
 * without telling the caller. The only state kept between calls is a shared date formatter and the
 * timestamp of the last throttled player report.
 */
package com.britenia.sunday.plugin.base;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.host.ManagerPluginLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class LogReporter {

    /**
     * Built with the default locale and time zone, so formatted times follow the device settings
     * at class load.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Uptime in milliseconds of the last throttled player report that was sent; it is 0 until the
     * first one.
     */
    private static AtomicLong lastPlayReportTime = new AtomicLong(0);

    public static String formatTime(long time){
        // SimpleDateFormat is not thread-safe; reports come from several threads.
        synchronized (FORMAT) {
            return FORMAT.format(new Date(time));
        }
    }

    /**
     * Fixed fields are put first and extra entries after, so an extra key such as message or
     * errorcode replaces the fixed value. A null or empty message is sent as unknown.
     */
    public static void reportErrorLogic(final String errorCode,String message,HashMap<String,Object> extra){
        if(TextUtils.isEmpty(message)) message="unknown";
        JSONObject obj=new JSONObject();
        try {
            obj.put("eventid", "errorlogic");
            obj.put("errorcode", errorCode);
            obj.put("message", message);
            if(extra!=null){
                for (String key:extra.keySet()) {
                    obj.put(key,extra.get(key));
                }
            }
            send("errorLogicReport", obj);
        } catch (JSONException ignore) {
        }
    }

    /**
     * Sends at most one report per 2000 ms of uptime. With the last send at 10000, a call at 11500
     * gives a gap of 1500 and is dropped, while a call at 12001 passes. The first call passes only
     * once uptime exceeds 2000 ms.
     */
    public static void reportPlaylog(String className,String errorCode,String errorMsg,String description,String url,String playerVersion){
        long lastReportTime=lastPlayReportTime.get();
        long now=SystemClock.uptimeMillis();
        // Only the caller that moves the time from the value it read sends the report.
        if(now-lastReportTime<=2000 || !lastPlayReportTime.compareAndSet(lastReportTime, now))
            return;
        JSONObject obj=new JSONObject();
        try {
            obj.put("eventid", "videoplayer");
            obj.put("errorcode", errorCode);
            obj.put("message", errorMsg);
            obj.put("classname", className);
            obj.put("description", description);
            obj.put("src", url);
            obj.put("playerversion", playerVersion);
            send("videoPlayerReport", obj);
        } catch (JSONException ignore) {
        }
    }

    /**
     * This overload is not throttled and leaves the shared timestamp untouched. Duration and
     * position are sent as decimal strings, so 90000 becomes "90000".
     */
    public static void reportPlaylog(String className,String errorCode,String errorMsg,String description,String url,long duration,long currentPosition,String playerVersion){
        JSONObject obj=new JSONObject();
        try {
            obj.put("eventid", "videoplayer");
            obj.put("errorcode", errorCode);
            obj.put("message", errorMsg);
            obj.put("classname", className);
            obj.put("description", description);
            obj.put("src", url);
            obj.put("playerversion", playerVersion);

            obj.put("duration", duration+"");
            obj.put("currentposition", currentPosition+"");
            send("videoPlayerReport", obj);
        } catch (JSONException ignore) {
        }
    }

    public static void doReportRtcInfo(String phone, String phoneModel, String config, String operateConfig, boolean isSuccess, String configInfo, long operateTime) {
        JSONObject data = new JSONObject();
        try {
            data.put("eventid", "ue");
            data.put("evcode", "1008");
            // devicetime is the wall clock at report time, while operateTime is the caller's
            // epoch-millisecond value formatted the same way.
            data.put("devicetime", formatTime(System.currentTimeMillis()));
            data.put("device", phone);
            data.put("model", phoneModel);
            data.put("publishconfig", config);
            data.put("actualconfig", operateConfig);
            data.put("configresult", isSuccess);
            data.put("extraInfo", configInfo);
            data.put("operateTime", formatTime(operateTime));
            send("ueReport", data);
        } catch (JSONException e) {
            Log.w("LogicUEReporter", String.valueOf(e.getMessage()));
        }
    }

    public static void send(String methodName,JSONObject data){

        IManager manager = ManagerPluginLoader.I.getPluginManager();
        // If there is no plugin manager or no app_Logging plugin, the event is dropped silently.
        if (manager == null) return;
        IPlugin logMgr = manager.findPluginById("app_Logging");
        if (logMgr == null) return;

        JSONObject params = new JSONObject();
        try {
            params.put("func", methodName);
            // args carries the event as JSON text, so the receiver gets a string it must parse
            // again rather than a nested object.
            params.put("args", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            logMgr.invoke(null, null, params.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
