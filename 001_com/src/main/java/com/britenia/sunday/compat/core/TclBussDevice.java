/*
 * Opens settings by starting a service through an explicit component in the device settings
 * package, with a show-window action and extras asking for the Settings window on the network
 * category.
 */
package com.britenia.sunday.compat.core;

import android.content.Context;
import android.content.Intent;

import com.britenia.libs.qlog.XLog;

public class TclBussDevice extends AndroidDevice {

    public TclBussDevice(Context context) {
        super(context);
    }

    @Override
    public boolean openSettings() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.tcl.settings", "com.tcl.settings.ShowWindowService");
            intent.putExtra("flag", 1);
            intent.putExtra("isFromHotelMenu", true);
            intent.putExtra("Type", "Settings");
            intent.putExtra("Catagory", "network");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.tcl.settings.SHOW_WINDOW");
            // Any exception from building or starting the service leads to the generic settings
            // activity instead.
            context.startService(intent);
            return true;
        } catch (Exception e) {
            XLog.i("TclBussDevice", "open settings error", e);
        }
        return super.openSettings();
    }

}
