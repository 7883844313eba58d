/*
 * On a received broadcast, launches DummySplashActivity in a new task unless the bootstart feature
 * is off or a task of this package is already running.
 */
package com.britenia.sunday.boot;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.britenia.sunday.App;
import com.britenia.sunday.activities.DummySplashActivity;
import com.britenia.sunday.helper.Preferences;
import com.britenia.sunday.version.AppVersion;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // The feature defaults to on except when AppVersion.isJLSJVersion is true.
        if (!Preferences.getConfig("app.feature.bootstart", !AppVersion.isJLSJVersion())) {
            return;
        }
        if (isCurrentRunning(context)) {
            return;
        }

        App.i().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent splashIntent = new Intent(context,
                        DummySplashActivity.class);
                // NEW_TASK is required since the start goes through the application context.
                splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.i().startActivity(splashIntent);
            }
        });
    }

    /**
     * Scans up to 100 running tasks and answers true only if one has both its top and base
     * activity in this package; any exception, such as a missing top activity, gives false.
     */
    public boolean isCurrentRunning(Context context) {
        try {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningTaskInfo info : mActivityManager.getRunningTasks(100)) {
                if (info.topActivity.getPackageName().equals(context.getPackageName())
                        && info.baseActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
