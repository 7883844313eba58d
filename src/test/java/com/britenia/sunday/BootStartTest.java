/*
 * Sends BOOT_COMPLETED three times on one Host and checks which activity start each broadcast
 * recorded. The first run uses defaults, the second turns the boot-start switch off, and the third
 * fakes an app task already in front. getNextStartedActivity removes the intent it returns, so
 * each case sees only its own start or null.
 */
package com.britenia.sunday;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.britenia.sunday.activities.AppLaunchActivity;
import com.britenia.sunday.activities.DummySplashActivity;
import com.britenia.sunday.activities.remote.RemoteMainActivity;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BOOT_COMPLETED starts the app's launcher activity in a new task, unless the boot start switch is
 * off or one of the app's tasks is already on top.
 */
@RunWith(RobolectricTestRunner.class)
public class BootStartTest {

    @Test
    public void bootStartsAppUnlessSwitchedOffOrAlreadyOnTop() throws Exception {
        Host host = new Host();

        boot(host);
        Intent start = shadowOf(host.app).getNextStartedActivity();
        assertEquals(DummySplashActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Turned back on after the check, so the third case fails only because of the task on top.
        Preferences.setConfig("app.feature.bootstart", false);
        boot(host);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        Preferences.setConfig("app.feature.bootstart", true);

        // A task based on the launcher activity with RemoteMainActivity on top stands for the app
        // already being in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(host.app, AppLaunchActivity.class);
        task.topActivity = new ComponentName(host.app, RemoteMainActivity.class);
        shadowOf(host.app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        boot(host);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    private static void boot(Host host) {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, so idling delivers the broadcast before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
