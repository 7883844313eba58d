/*
 * Launches the settings package's own launch activity and falls back to the generic settings
 * activity on any failure.
 */
package com.britenia.sunday.compat.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.britenia.libs.qlog.XLog;

public class XiaomiDevice extends AndroidDevice {

    public static final String XIAOMI_SETTINGS_PACKAGE = "com.xiaomi.mitv.settings";

    public XiaomiDevice(Context context) {
        super(context);
    }

    @Override
    public boolean openSettings() {
        try {
            PackageManager packageManager = context.getPackageManager();
            // getLaunchIntentForPackage returns null when the package is missing or has no launch
            // activity. The following addFlags then throws a NullPointerException, which the catch
            // turns into the fallback.
            Intent intent = packageManager.getLaunchIntentForPackage(XIAOMI_SETTINGS_PACKAGE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            XLog.i("XiaomiDevice", "open settings error", e);
        }
        return super.openSettings();
    }

}
