/*
 * Job that looks at the first running process entry when it starts. If that entry is not in the
 * foreground, the job asks to be rescheduled and the app is restarted on the UI thread; otherwise
 * the job is finished and App.doBackgroundJob runs.
 */
package com.britenia.sunday.boot;

import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import com.britenia.sunday.App;

import java.util.List;

public class BaseJobService extends JobService {

    protected ActivityManager activityManager;

    protected List<ActivityManager.RunningAppProcessInfo> appProcessInfos;

    @Override
    public boolean onStartJob(final JobParameters params) {
        activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        appProcessInfos = activityManager.getRunningAppProcesses();
        // 不在前台时重启App，否则执行后台任务
        if (appProcessInfos != null && !appProcessInfos.isEmpty()) {
            ActivityManager.RunningAppProcessInfo appProcessInfo = appProcessInfos.iterator().next();
            if (appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                App.i().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jobFinished(params, true);
                        App.restart();
                    }
                });
                return true;
            } else {
                jobFinished(params, false);
                App.doBackgroundJob();
            }
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not recreated after being killed.
        return START_NOT_STICKY;
    }
}
