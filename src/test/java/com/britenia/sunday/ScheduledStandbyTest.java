package com.britenia.sunday;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.os.Process;

import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.HiMediaHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The vendor's scheduled power broadcast (extras timeon, timeoff, enable), delivered as Android
 * delivers a manifest broadcast: to a new HiMediaHelper. At the off time it asks the box's local
 * service (a stand-in on 127.0.0.1:8899) for standby (key 119) and then ends the app's other
 * processes; at the on time it sends key 139; a disabled schedule sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledStandbyTest {

    @Test
    public void standbyThenExitAtOffTimeWakeAtOnTimeNothingWhenDisabled() throws Exception {
        // The server's handler thread adds while the test thread reads, so the list must tolerate
        // concurrent access.
        List<String> keys = new CopyOnWriteArrayList<>();
        HttpServer box = HttpServer.create(new InetSocketAddress("127.0.0.1", 8899), 0);
        box.createContext("/send", exchange -> {
            keys.add(exchange.getRequestURI().getQuery());
            // The length 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        box.start();
        try {
            Host host = new Host();
            // 4242 is only the pid that the kill checks look for.
            RunningAppProcessInfo webview = new RunningAppProcessInfo(host.app.getPackageName() + ":webview", 4242, null);
            RunningAppProcessInfo main = new RunningAppProcessInfo(host.app.getPackageName(), Process.myPid(), null);
            // The own process is listed too, so the test can show that only the other process is
            // ended.
            shadowOf(host.app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(main, webview));

            // Times are whole minutes and the helper looks 30 s ahead of the wall clock: wait until
            // the next minute is less than 30 s away.
            for (int s = second(); s < 31 || s > 56; s = second()) {
                Thread.sleep(500);
            }
            // With the second in 31..56, at's minute begins 4 to 29 s from now, e.g. now 10:15:40
            // gives fields 10:16, due in 20 s.
            Calendar at = Calendar.getInstance();
            at.add(Calendar.MINUTE, 1);
            // The same minute a day earlier or later lies outside the 30 s step, so only the `at`
            // half of each schedule can fire.
            Calendar dayBefore = (Calendar) at.clone();
            dayBefore.add(Calendar.DAY_OF_MONTH, -1);
            Calendar dayAfter = (Calendar) at.clone();
            dayAfter.add(Calendar.DAY_OF_MONTH, 1);

            deliver(host, schedule(dayAfter, at).putExtra("enable", true)); // standby at `at`
            // This schedule has no "enable" extra, yet key=139 is expected, and only it has its on
            // time at `at`.
            deliver(host, schedule(at, dayBefore)); // wake at `at`
            deliver(host, schedule(dayAfter, at).putExtra("enable", false)); // disabled
            // The 30 s step carries the helper past `at`; runUntil then gives the server thread up
            // to 5_000 for both requests and the kill.
            host.step(30_000);
            host.runUntil(() -> keys.size() >= 2 && ShadowProcess.wasKilled(4242), 5_000);

            // Sorted because the two requests may arrive in either order; "key=119" sorts before
            // "key=139", and a third key would fail the equality.
            assertEquals(Arrays.asList("key=119", "key=139"), keys.stream().sorted().collect(Collectors.toList()));
            assertTrue(ShadowProcess.wasKilled(4242));
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            box.stop(0);
        }
    }

    private static int second() {
        // Wall-clock second, 0..59, read fresh on each call.
        return Calendar.getInstance().get(Calendar.SECOND);
    }

    /** Android makes a new instance of a manifest receiver for each broadcast. */
    private static void deliver(Host host, Intent intent) {
        new HiMediaHelper().onReceive(host.app, intent);
    }

    private static Intent schedule(Calendar on, Calendar off) {
        // The intent has no action; only the two extras are set.
        return new Intent().putExtra("timeon", fields(on)).putExtra("timeoff", fields(off));
    }

    private static int[] fields(Calendar c) {
        // Calendar.MONTH is zero-based, so +1 gives 1..12; seconds are dropped, so each time is a
        // whole minute.
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
    }
}
