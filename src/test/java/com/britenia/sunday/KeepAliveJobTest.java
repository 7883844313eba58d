/*
 * Fakes the running-process list so App.doBackgroundJob() and the job services see the conditions
 * the test wants. The first case uses the package's process in the foreground, and the job must
 * finish and schedule its next run. The second uses the ":webview" process in the background, and
 * the job must ask to be rescheduled, leave nothing pending and restart the app. run() takes the
 * job's place in the scheduler by cancelling id 0 before starting the service.
 */
package com.britenia.sunday;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.os.Process;

import com.britenia.sunday.activities.DummySplashActivity;
import com.britenia.sunday.boot.BaseJobService;
import com.britenia.sunday.boot.RecentJobService;
import com.britenia.sunday.boot.RemoteJobService;
import com.britenia.sunday.driver.AppDriver.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The keep-alive job: App.doBackgroundJob() schedules it 5 min ahead (RecentJobService from the
 * package's process, RemoteJobService from the ":webview" one). When it runs while the app's process
 * is in the foreground it schedules the next one; otherwise it restarts the app (a relaunch alarm,
 * then the process ends).
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveJobTest {

    @Test
    public void jobSchedulesNextInForegroundAndRestartsAppInBackground() throws Exception {
        Host host = new Host();
        JobScheduler scheduler = host.app.getSystemService(JobScheduler.class);

        // The package's own process, in the foreground.
        RunningAppProcessInfo main = new RunningAppProcessInfo(host.app.getPackageName(), Process.myPid(), null);
        // Foreground importance is the state in which the job only reschedules itself.
        main.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(host.app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(main));
        App.doBackgroundJob();
        // The job is scheduled with id 0.
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(RecentJobService.class.getName(), job.getService().getClassName());
        // 5 × 60 × 1000 = 300000 ms, the 5 min minimum latency.
        assertEquals(5 * 60 * 1000, job.getMinLatencyMillis());

        BaseJobService service = run(scheduler, RecentJobService.class);
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // Finished with no reschedule request, and a new RecentJobService job is pending under id
        // 0 again.
        assertEquals(RecentJobService.class.getName(), scheduler.getPendingJob(0).getService().getClassName());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The ":webview" process, now in the background.
        RunningAppProcessInfo webview = new RunningAppProcessInfo(App.remoteProcessName(), Process.myPid(), null);
        // Cached importance counts as not in the foreground, which sends the job down the restart
        // path.
        webview.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(host.app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(webview));
        App.doBackgroundJob();
        assertEquals(RemoteJobService.class.getName(), scheduler.getPendingJob(0).getService().getClassName());

        service = run(scheduler, RemoteJobService.class);
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        // On the restart path no next job is scheduled.
        assertNull(scheduler.getPendingJob(0));
        ShadowAlarmManager.ScheduledAlarm relaunch =
                shadowOf(host.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(DummySplashActivity.class.getName(),
                shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** As the scheduler does once the latency passed: the job leaves the pending list and starts. */
    private static BaseJobService run(JobScheduler scheduler, Class<? extends BaseJobService> type) {
        // Cancelling first means any job pending afterwards was scheduled by the service itself.
        scheduler.cancel(0);
        BaseJobService service = Robolectric.buildService(type).create().get();
        // onStartJob is given no parameters and must return true.
        assertTrue(service.onStartJob(null));
        // Runs the work the job posted to the main looper before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
