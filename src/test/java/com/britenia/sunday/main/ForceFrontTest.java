/*
 * Opens the plugin list over the main screen, then sends FORCE_FRONT twice. The first comes from a
 * context of another installed package and must leave the list open. The second comes from the app
 * itself and must finish the list, while the same main screen stays on top.
 */
package com.britenia.sunday.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.britenia.sunday.PluginListTest;
import com.britenia.sunday.StandInServer;
import com.britenia.sunday.activities.remote.RemoteMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The broadcast com.britenia.sunday.FORCE_FRONT, which the app listens for in the main screen's
 * process: a screen opened over the main screen (here the plugin list) finishes, the main screen stays.
 * Only the app's own senders reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceFrontTest {

    @Test
    public void forceFrontFinishesScreensOverTheMainScreen() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Page page = new Page(server);
            Activity main = page.host.top();
            assertTrue(main instanceof RemoteMainActivity);
            Activity list = PluginListTest.open(page.host);

            // Another installed app's broadcast is not delivered.
            PackageInfo other = new PackageInfo();
            other.packageName = "com.example.other";
            // The package has to be installed in the shadow package manager before
            // createPackageContext can hand out a context for it.
            shadowOf(page.host.app.getPackageManager()).installPackage(other);
            page.host.app.createPackageContext(other.packageName, 0)
                    .sendBroadcast(new Intent("com.britenia.sunday.FORCE_FRONT"));
            // A zero step runs anything already posted, so a delivery would have happened by the
            // check.
            page.host.step(0);
            assertFalse(list.isFinishing());

            page.host.app.sendBroadcast(new Intent("com.britenia.sunday.FORCE_FRONT"));
            page.host.step(0);
            assertTrue(list.isFinishing());
            assertFalse(main.isFinishing());
            // Reference identity: the same main activity instance is on top, not a new one.
            assertTrue(page.host.top() == main);
        }
    }
}
