/*
 * Generic variant: openSettings starts the system settings activity, and createIntent defers to
 * the library's default factory. Four of the five subclasses call this openSettings as their
 * fallback.
 */
package com.britenia.sunday.compat.core;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.britenia.libs.AppDetailIntentFactory;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.compat.Device;

public class AndroidDevice implements Device {

    protected final Context context;

    public AndroidDevice(Context context) {
        this.context = context;
    }

    @Override
    public boolean openSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            // NEW_TASK is needed because the stored context need not be an Activity, for example
            // an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            XLog.Log.i("AndroidDevice", "open settings error", e);
        }
        return false;
    }

    @Override
    public Intent createIntent(Context context) {
        return AppDetailIntentFactory.DEFAULT.createIntent(context);
    }

}
