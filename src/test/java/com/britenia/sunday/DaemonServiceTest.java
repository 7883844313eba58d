/*
 * Builds the ":daemon" watchdog service directly and registers its binder for the bind intent, so
 * DaemonClient binds to it as Android would. The faked list of running processes controls what
 * each check sees. The package's process is removed to trigger a restart, the restart and exit
 * messages go through the client, and disconnects are fired by hand to test rebinding. A restart
 * shows as a relaunch alarm plus a kill of the test's own pid. A rebind shows as a kill of the
 * stale daemon pid 4343.
 */
package com.britenia.sunday;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.Process;

import com.britenia.sunday.activities.DummySplashActivity;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.DaemonClient;
import com.britenia.sunday.service.DaemonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ":daemon" watchdog, bound by DaemonClient: with the app's package process gone it restarts
 * the app after three checks 5 s apart; the restart message (0x1000) pauses the checks for 3 min;
 * the exit message (0x1010) ends the daemon's process; the client gives up rebinding a daemon that
 * keeps dying.
 */
@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {

    @Test
    public void watchdogRestartsAppAfterThreeMissesAndObeysRestartAndExitAndClientStopsRebinding() throws Exception {
        Host host = new Host();
        String pkg = host.app.getPackageName();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10)); // the box has been up a while
        // The package's main process uses the test's own pid, so an app restart shows as
        // Process.myPid() being killed.
        RunningAppProcessInfo main = new RunningAppProcessInfo(pkg, Process.myPid(), null);
        RunningAppProcessInfo webview = new RunningAppProcessInfo(pkg + ":webview", 4242, null);
        RunningAppProcessInfo oldDaemon = new RunningAppProcessInfo(pkg + ":daemon", 4343, null);
        ActivityManager am = host.app.getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(Arrays.asList(main, webview, oldDaemon));

        // Android's part of the bind: it creates the service in ":daemon" and hands its binder on.
        Intent bind = new Intent(host.app, DaemonService.class);
        DaemonService daemon = Robolectric.buildService(DaemonService.class, bind).create().get();
        // Maps the bind intent to the daemon's binder, so the client's bindService connects to
        // this instance.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(host.app, DaemonService.class), daemon.onBind(bind));
        DaemonClient.I.init();
        shadowOf(Looper.getMainLooper()).idle();
        // The first bind kills the daemon process already on the list.
        assertTrue(ShadowProcess.wasKilled(4343));

        // Only ":webview" is left, so each check finds the package's process missing.
        shadowOf(am).setProcesses(Arrays.asList(webview));
        every5s(host, 3); // checks at 10 s and 15 s
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        // No alarm yet: the third miss has not been counted.
        assertNull(alarms.peekNextScheduledAlarm());
        // This fourth step's check is the third miss in a row, which restarts the app.
        every5s(host, 1);
        // getNextScheduledAlarm removes the alarm it returns, so later peeks see only new alarms.
        assertEquals(DummySplashActivity.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowProcess.clearKilledProcesses();
        DaemonClient.I.reStartApp();
        // 35 steps are 175 s, still inside the 3 min pause, so no restart.
        every5s(host, 35);
        assertNull(alarms.peekNextScheduledAlarm());
        // Five more steps reach 200 s, past the pause and long enough for three more misses to
        // restart the app.
        every5s(host, 5);
        assertTrue(alarms.peekNextScheduledAlarm() != null);

        ShadowProcess.clearKilledProcesses();
        // Here the daemon shares the test's process, so its exit shows as Process.myPid() being
        // killed.
        DaemonClient.I.normalExitApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The system keeps ending the daemon: the client rebinds 10 s after each disconnect, and
        // stops once more than 10 came within 5 s of a rebind.
        shadowOf(am).setProcesses(Arrays.asList(main, oldDaemon));
        // Picks the connection the client registered, found by its enclosing class.
        ServiceConnection conn = shadowOf(host.app).getBoundServiceConnections().stream()
                .filter(c -> c.getClass().getEnclosingClass() == DaemonClient.class).findFirst().get();
        for (int i = 0; i < 10; i++) {
            ShadowProcess.clearKilledProcesses();
            // A null name, as the connection gets when the service's process dies.
            conn.onServiceDisconnected(null);
            host.step(10_000);
            assertTrue(ShadowProcess.wasKilled(4343));
        }
        ShadowProcess.clearKilledProcesses();
        conn.onServiceDisconnected(null);
        host.step(10_000);
        // The eleventh disconnect must not be followed by a rebind.
        assertFalse(ShadowProcess.wasKilled(4343));
    }

    /** Lets 5 s pass n times, each time letting the check the daemon's thread posted run. */
    private static void every5s(Host host, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            host.step(5_000);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
