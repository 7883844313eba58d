/*
 * Sends a logic error to a logging plugin. report packs the code, type, message and stack into a
 * JSON event. send then finds the plugin with id app_Logging and calls its errorLogicReport
 * function with that event as a string argument. If the plugin manager or the plugin is missing,
 * the event is dropped without notice.
 */
package com.britenia.sunday;

import android.text.TextUtils;

import com.britenia.libs.qlog.XLog;
import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.host.ManagerPluginLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class LogicErrorReporter {

    public static void report(String errorCode, String crashType, String message, String stack) {
        // A null or empty message is replaced by "unknown".
        if (TextUtils.isEmpty(message)) {
            message = "unknown";
        }

        JSONObject data = new JSONObject();
        try {
            // 事件ID
            data.put("eventid", "errorlogic");
            data.put("errorcode", errorCode);
            data.put("crashtype", crashType);
            data.put("message", message);
            data.put("stack", stack);
        } catch (JSONException e) {
            XLog.Log.w("LogicErrorReporter", "" + e.getMessage());
            // Nothing is sent if building the event fails.
            return;
        }

        send(data);
    }


    private static void send(JSONObject data) {
        IManager manager = ManagerPluginLoader.I.getPluginManager();
        if (manager == null) {
            return;
        }
        // 获取插件
        IPlugin plugin = manager.findPluginById("app_Logging");
        if (plugin == null) {
            return;
        }

        // 参数
        JSONObject param = new JSONObject();
        try {
            param.put("func", "errorLogicReport");
            // The event goes in as a JSON string inside param, not as a nested object.
            param.put("args", data.toString()); // data作为args参数
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Plugin failures are printed and not rethrown, so report does not throw on them.
            plugin.invoke(null, null, param.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
