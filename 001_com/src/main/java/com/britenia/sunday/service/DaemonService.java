/*
 * Watches whether the app's main process is running and restarts the app once it has been missing
 * for several checks in a row. After onCreate, a task on AsyncHandler reposts itself every five
 * seconds (first run after ten) and hops onto the UI thread. There it runs checkMainProcessAlive,
 * which lowers or resets a shared counter, then handleTimeout, which restarts through
 * RestartHelper when the counter reaches zero. Bound clients send MSG_APP_RESTART to pause
 * checking for three minutes, or MSG_APP_EXIT to kill the process hosting this service.
 */
package com.britenia.sunday.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.britenia.common.Logger;
import com.britenia.sunday.App;
import com.britenia.sunday.helper.AsyncHandler;
import com.britenia.sunday.helper.RestartHelper;
import com.britenia.sunday.helper.TimeHelper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DaemonService extends Service {
    public static final int MSG_APP_RESTART = 0x1000;
    public static final int MSG_APP_EXIT = 0x1010;

    private static final String TAG = "DaemonService";
    /**
     * Static so it outlives service instances in the process; while it is still 0, checks are also
     * skipped whenever the device has been up for less than three minutes, since elapsedRealtime
     * counts from boot.
     */
    private static long restartTimestamp = 0;

    private static final long CHECK_APP_ALIVE_INTERVAL = TimeUnit.SECONDS.toSeconds(5);
    /**
     * 5 seconds, and 16 / 5 = 3 by integer division, so three missed checks in a row (about
     * fifteen seconds) trigger a restart.
     */
    private static final int DELAY_RESTART_PERIODS = (int) (TimeUnit.SECONDS.toSeconds(16) / CHECK_APP_ALIVE_INTERVAL);
    /**
     * Remaining misses before a restart; set back to 3 whenever the main process is seen or a
     * restart is issued.
     */
    private AtomicInteger count = new AtomicInteger(DELAY_RESTART_PERIODS);
    /**
     * The Handler uses the looper of the thread that constructs the service.
     */
    private Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msgFromClient) {
            switch (msgFromClient.what) {
                case MSG_APP_EXIT:
                    onAppExit();
                    break;
                case MSG_APP_RESTART:
                    onAppRestart();
                    break;
                default:
                    break;
            }
        }
    });
    private final int randomId = UUID.randomUUID().hashCode();
    private Runnable run;

    @Override
    public int hashCode() {
        return randomId;
    }

    private void onAppExit() {
        Logger.i(TAG, "onAppExit");
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    private void onAppRestart() {
        Logger.i(TAG, "onAppRestart");
        // Opens the three-minute window in which checkMainProcessAlive returns early, so a
        // restarting app is not counted as missing.
        restartTimestamp = SystemClock.elapsedRealtime();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i(TAG, "onBind " + hashCode());
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        // The task reposts itself as this same run object, so removing it ends the polling loop.
        AsyncHandler.removeCallbacks(run);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "onCreate " + hashCode());
        final long delayMillis = TimeUnit.SECONDS.toMillis(5);
        run = new Runnable() {
            @Override
            public void run() {
                // Only the check runs on the UI thread; the repost below stays on AsyncHandler, so
                // the next tick is scheduled whether or not this check has run yet.
                App.i().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkMainProcessAlive();
                        handleTimeout();
                    }
                });
                AsyncHandler.postDelay(this, delayMillis);
            }
        };
        AsyncHandler.postDelay(run, TimeUnit.SECONDS.toMillis(10));
    }

    private void handleTimeout() {
        // Reached only after three decrements without a reset; resetting first means the next
        // restart needs another three misses.
        if (count.get() <= 0) {
            count.set(DELAY_RESTART_PERIODS);
            RestartHelper.restart(App.i());
        }
    }

    private void checkMainProcessAlive() {
        long delta = SystemClock.elapsedRealtime() - restartTimestamp;
        if (delta <= TimeUnit.MINUTES.toMillis(3)) {
            Logger.i(TAG, "重启触发,跳过检查主进程.");
            return;
        }

        ActivityManager am = (ActivityManager) App.i().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        // A null list leaves the counter unchanged, unlike an empty list, which counts as a miss.
        if (runningAppProcesses == null) {
            return;
        }
        int size = runningAppProcesses.size();
        if (size <= 0) {
            count.decrementAndGet();
            return;
        }
        String packageName = App.i().getApplicationContext().getPackageName();
        for (int i = 0; i < size; i++) {
            ActivityManager.RunningAppProcessInfo info = runningAppProcesses.get(i);
            String processName = info.processName;
            // Only a process whose name exactly equals the package name resets the counter; any
            // other process name does not.
            if (processName.equals(packageName)) {
                Logger.i(TAG, (processName + " running " + TimeHelper.getFormattedTime("yyyy/MM/dd HH:mm:ss")));
                count.set(DELAY_RESTART_PERIODS);
                return;
            }
        }
        Logger.w(TAG, packageName + " is not running " + TimeHelper.getFormattedTime("yyyy/MM/dd HH:mm:ss"));
        count.decrementAndGet();
    }
}
