/*
 * Drives a cold start with no server set up. It checks the intent that the activity from launch()
 * starts, then steps the Host driver until RemoteMainActivity is on top. It records each new tip
 * text while running until a dialog shows. Finally it checks the order of the tips, that the
 * manager plugin loaded, and the texts of the error dialog.
 */
package com.britenia.sunday;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.activities.AppLaunchActivity;
import com.britenia.sunday.activities.component.welcome.Common;
import com.britenia.sunday.activities.remote.RemoteMainActivity;
import com.britenia.sunday.driver.AppDriver.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch from the launcher icon, with no server reachable: the launcher activity hands over to
 * the main screen, which shows the splash cover and its loading texts, waits for the network, loads
 * the plugin manager and, when the manager finds no mini-app configuration, ends in the error dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherReachesMainScreenAndEndsInErrorDialogWithoutServer() throws Exception {
        Host host = new Host();
        // The activity launch() answers is the one that must start AppLaunchActivity and then be
        // finishing.
        Activity dummy = host.launch();

        // peekNextStartedActivity leaves the intent queued, so later steps can still run it.
        Intent next = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(AppLaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(dummy.isFinishing());

        // Two zero-delay steps of the driver are needed before top() answers RemoteMainActivity;
        // one is not enough for the hand-over through AppLaunchActivity.
        host.step(0);
        host.step(0);
        Activity main = host.top();
        assertTrue(main instanceof RemoteMainActivity);
        ViewGroup cover = main.findViewById(R.id.loading_cover);
        assertTrue(cover.getChildAt(0) instanceof Common);
        TextView tip = main.findViewById(R.id.main_tip_text);
        List<String> tips = new ArrayList<>();
        tips.add(tip.getText().toString());
        // A tip is stored only when it differs from the last one stored, so a text shown across
        // many polls counts once, e.g. [initial, waiting, loading]; polling stops when any dialog
        // shows or after 120_000.
        host.runUntil(() -> {
            if (!tips.get(tips.size() - 1).equals(tip.getText().toString())) {
                tips.add(tip.getText().toString());
            }
            return host.dialog() != null;
        }, 120_000);
        // Waiting for the network (message 1010), then loading the plugins (1009).
        int waiting = tips.indexOf(main.getString(R.string.waiting_network));
        assertTrue(waiting >= 0);
        assertEquals(main.getString(R.string.loading_plugins), tips.get(tips.size() - 1));
        assertTrue(tips.lastIndexOf(main.getString(R.string.loading_plugins)) > waiting);

        // The manager plugin itself is loaded even though it found no mini-app configuration.
        assertNotNull(ManagerPluginLoader.I.getPluginManager());
        Dialog dialog = host.dialog();
        assertNotNull(dialog);
        List<String> texts = host.shownTexts();
        assertTrue(texts.contains(main.getString(R.string.error_tip)));
        assertTrue(texts.contains(main.getString(R.string.retry_now)));
        assertTrue(texts.contains(main.getString(R.string.exit_app)));
    }
}
