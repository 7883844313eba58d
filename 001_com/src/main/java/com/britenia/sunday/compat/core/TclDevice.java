/*
 * Uses the same explicit settings service and show-window action as the business variant, but with
 * extras asking for the main settings item.
 */
package com.britenia.sunday.compat.core;

import android.content.Context;
import android.content.Intent;

import com.britenia.libs.qlog.XLog;

public class TclDevice extends AndroidDevice {

    public TclDevice(Context context) {
        super(context);
    }

    @Override
    public boolean openSettings() {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.tcl.settings", "com.tcl.settings.ShowWindowService");
            intent.setAction("com.tcl.settings.SHOW_WINDOW");
            intent.putExtra("Type", "Settings");
            intent.putExtra("ITEM", "main");
            // If startService throws, the generic settings activity is tried instead.
            context.startService(intent);
            return true;
        } catch (Exception e) {
            XLog.i("TclDevice", "open settings error", e);
        }
        return super.openSettings();
    }

}
