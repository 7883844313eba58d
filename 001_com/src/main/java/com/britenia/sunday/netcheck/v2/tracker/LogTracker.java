/*
 * Tracker that writes each diagnose event to the app log under one tag, as a text record beside
 * any dialog. It keeps no state, so reset does nothing.
 */
package com.britenia.sunday.netcheck.v2.tracker;

import com.britenia.libs.qlog.XLog;

public class LogTracker implements Tracker {

    private static final String TAG = "NetworkDiagnoseTracker";

    @Override
    public void onStartChecking() {
        XLog.Log.i(TAG, "onStart");
    }

    @Override
    public void onCheckItem(String name) {
        XLog.Log.i(TAG, "检查 > " + name);
    }

    @Override
    public void onCheckItemFinished(String name, boolean success, Object data) {
        // Null data, as the log, ping and public tasks send, prints as the word null.
        XLog.Log.i(TAG, String.format("检查完成 > %s \tsuccess: %s\tdata:%s", name, success, data));
    }

    @Override
    public void onSuccess() {
        XLog.Log.i(TAG, "网络检测完成，一切正常。");
    }

    @Override
    public void reset() {
        // do nothing
    }
}
