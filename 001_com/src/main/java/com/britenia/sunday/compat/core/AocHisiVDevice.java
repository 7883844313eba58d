/*
 * Asks the system to show its settings overlay by broadcasting a custom action instead of starting
 * an activity.
 */
package com.britenia.sunday.compat.core;

import android.content.Context;
import android.content.Intent;

import com.britenia.libs.qlog.XLog;

public class AocHisiVDevice extends AndroidDevice {

    public AocHisiVDevice(Context context) {
        super(context);
    }

    @Override
    public boolean openSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("cms.intent.action.SettingsOSD");
            // True only means the broadcast was sent. On an exception this returns false without
            // trying the generic settings activity.
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            XLog.Log.i("AocHisiVDevice", "open settings error", e);
        }
        return false;
    }

}
