/*
 * Sends the same settings-overlay broadcast as the other broadcast variant, but falls back to the
 * generic settings activity if sending throws.
 */
package com.britenia.sunday.compat.core;

import android.content.Context;
import android.content.Intent;

import com.britenia.libs.qlog.XLog;

public class AocMT9632Device extends AndroidDevice {

    public AocMT9632Device(Context context) {
        super(context);
    }

    @Override
    public boolean openSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("cms.intent.action.SettingsOSD");
            // Success is reported once the broadcast is sent, whether or not anything receives it.
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            XLog.Log.i("AocMT9632Device", "open settings error", e);
        }
        return super.openSettings();
    }

}
