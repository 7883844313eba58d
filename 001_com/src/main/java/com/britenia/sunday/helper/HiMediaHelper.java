/*
 * BroadcastReceiver that holds one standby time and one wake time and acts on them. onReceive
 * takes two five-int arrays (year, 1-based month, day, hour, minute) and an enable flag. It turns
 * the arrays into epoch millis in the default time zone. The constructor starts a 30-second poll
 * on AsyncHandler that reads the same fields. When a time falls within the next 30 s, the poll
 * sends key 119 or 139 to a local HTTP service on port 8899. For standby, the app is then exited
 * on a non-null reply. Nothing fires until a valid broadcast sets enable.
 */
package com.britenia.sunday.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.net.HttpCallback;
import com.britenia.sunday.net.HttpUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 定时开关机助手
 */
public class HiMediaHelper extends BroadcastReceiver {
    private static final String TAG = "HiMediaHelper";

    public HiMediaHelper() {
        final long delayMillis = TimeUnit.SECONDS.toMillis(30);
        // Every construction starts its own self-reposting poll, and nothing cancels it.
        AsyncHandler.postDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returning here still reaches the finally below, so the poll keeps running
                    // while disabled.
                    if (!enable) {
                        return;
                    }

                    long now = System.currentTimeMillis();

                    // The window is [now, now + 30 s], so an action can fire up to 30 s early. For
                    // example, an off time of 22:00:00 seen at 21:59:40 fires on that pass.
                    if (offDateTime >= now && offDateTime <= now + delayMillis) {
                        standby();
                    }

                    if (onDateTime >= now && onDateTime <= now + delayMillis) {
                        reboot();
                    }


                } finally {
                    AsyncHandler.postDelay(this, delayMillis);
                }
            }
        }, delayMillis);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // timeon=[年,月,日,时,分]
        // timeoff=[年,月,日,时,分]
        int[] timeon = intent.getIntArrayExtra("timeon");
        int[] timeoff = intent.getIntArrayExtra("timeoff");
        // Both arrays must have exactly five elements; otherwise the broadcast is logged and
        // ignored, and the previous schedule stays in force.
        if (timeon == null || timeoff == null || timeon.length != 5 || timeoff.length != 5) {
            XLog.Log.d(TAG, "收到无效的定时开关机配置");
            return;
        }

        // When the extra is absent, scheduling is enabled.
        enable = intent.getBooleanExtra("enable", true);

        calcSchedule(timeon, timeoff);

        XLog.Log.d(TAG, "收到定时开关机配置");
    }

    /**
     * These fields start as false and 0, so the poll does nothing until the first valid broadcast.
     */
    private boolean enable;
    private long offDateTime;
    private long onDateTime;

    private void calcSchedule(int[] timeon, int[] timeoff) {
        offDateTime = convertDate(timeoff);
        onDateTime = convertDate(timeon);
    }

    private long convertDate(int[] time) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, time[0]);
        // Calendar months are 0-based, so 12 becomes 11 (DECEMBER). Seconds and milliseconds are
        // zeroed, so the time lands exactly on the minute.
        calendar.set(Calendar.MONTH, time[1] - 1);
        calendar.set(Calendar.DAY_OF_MONTH, time[2]);
        calendar.set(Calendar.HOUR_OF_DAY, time[3]);
        calendar.set(Calendar.MINUTE, time[4]);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        XLog.Log.d(TAG, calendar.getTime().toString());

        return calendar.getTimeInMillis();
    }

    private void standby() {
        // The app exits only after the local service answers with a non-null body. onError does
        // nothing, so a failed request leaves the app running.
        exec("119", new Runnable() {
            @Override
            public void run() {
                sendCommandExitApp();
            }
        });
        XLog.Log.d(TAG, "standby " + new Date(offDateTime));
    }

    private void sendCommandExitApp() {
        App.i().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current process id is the only entry in the ignore list passed to
                // App.exitApp.
                final int pid = android.os.Process.myPid();


                List<Integer> ignorePids = new ArrayList<>();
                ignorePids.add(pid);

                App.exitApp(ignorePids);
            }
        });
    }

    private void reboot() {
        // No follow-up action is given, so the reply to the wake request is ignored.
        exec("139", null);
        XLog.Log.d(TAG, "reboot " + new Date(onDateTime));
    }

    private void exec(String key, final Runnable success) {
        HttpUtils.newTask()
                .url("http://localhost:8899/send?key=" + key)
                .get()
                .exec(new HttpCallback<String>() {

                    @Override
                    protected void onError(int code, Exception e) {
                        // do nothing
                    }

                    @Override
                    protected void onResult(String body) {
                        // Both checks matter: reboot passes a null action, and an empty reply
                        // still counts as success because only null is rejected.
                        if (body != null && success != null) {
                            success.run();
                        }
                    }
                });
    }
}
