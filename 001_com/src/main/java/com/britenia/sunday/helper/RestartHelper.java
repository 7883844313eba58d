/*
 * Restarts the app in one of two ways. restart schedules a one-shot alarm that reopens
 * DummySplashActivity in a new task, then kills the calling process. restartWithDelay waits on the
 * UI thread and hands off to App.restart. The two delays do different jobs: one gives a toast time
 * to be seen, the other spaces the relaunch after the kill.
 */
package com.britenia.sunday.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.activities.DummySplashActivity;

/**
 * 应用重启
 */
public class RestartHelper {
    private static final String TAG = "RestartHelper";

    /**
     * The relaunch comes this long after restart(Context), when the caller's process is gone.
     */
    private static final long RELAUNCH_DELAY_MILLIS = 1000;

    /**
     * Delay of restartWithDelay(), so a toast shown just before is still seen.
     */
    private static final long RESTART_DELAY_MILLIS = 1000;

    /**
     * 通过 AlarmManager 稍后重新打开启动页，然后结束当前进程。App.restart() leaves its own process
     * alive for this step, so the relaunch starts in fresh processes.
     */
    public static void restart(Context context) {
        XLog.Log.i(TAG, "schedule restart");
        Intent intent = new Intent(context, DummySplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT replaces any relaunch left pending by an earlier call, so repeated
        // restarts leave a single alarm; FLAG_IMMUTABLE is required for PendingIntents on newer
        // Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // ELAPSED_REALTIME does not wake the device, so a sleeping device relaunches at its
            // next wake; without an AlarmManager the process is still killed and nothing
            // relaunches.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + RELAUNCH_DELAY_MILLIS, pendingIntent);
        }
        // Runs last so the alarm is already registered with the system; it ends only the calling
        // process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 稍后在UI线程上重启应用
     */
    public static void restartWithDelay() {
        App.i().runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                App.restart();
            }
        }, RESTART_DELAY_MILLIS);
    }
}
