/*
 * Uses the change-server screen the way a user does on the device itself. Connect is tried with an
 * empty field and then with an address that no longer answers, and neither may store a URL or
 * schedule a restart. A second screen, opened with showChooseBtn, picks the beta environment from
 * a dialog list and must store its three URLs and restart. Toast text and the restart check come
 * from ChangeIndexUrlTest.
 */
package com.britenia.sunday;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.britenia.sunday.activities.ChangeIndexUrlActivity;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.PlatformHelper;
import com.britenia.sunday.helper.server.AppServerHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.britenia.sunday.ChangeIndexUrlTest.assertRestarts;
import static com.britenia.sunday.ChangeIndexUrlTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The change-server screen's own entry: Connect refuses an empty or unreachable URL and keeps the
 * settings; Choose (shown only when asked for) stores the chosen environment's URLs and restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeIndexUrlEntryTest {

    @After
    public void stopServer() {
        AppServerHelper.I.shutdown();
    }

    @Test
    public void connectRefusesBadUrlsAndChooseStoresEnvironment() throws Exception {
        String deadServer;
        try (StandInServer gone = new StandInServer()) {
            deadServer = gone.url();
        }
        Host host = new Host();
        Activity screen = host.start(new Intent(host.app, ChangeIndexUrlActivity.class));
        // Without the showChooseBtn extra the Choose button stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_choose).getVisibility());
        screen.findViewById(R.id.btn_connect).performClick();
        // The first click, with the field still empty, must be refused at once with the
        // input_right_url toast.
        assertEquals(screen.getString(R.string.input_right_url), toastText());
        ((EditText) screen.findViewById(R.id.et_seturl)).setText(deadServer);
        screen.findViewById(R.id.btn_connect).performClick();
        String error = screen.getString(R.string.input_url_error);
        // The reachability check finishes later than the click, so the test waits up to 10 s for
        // the error toast.
        host.runUntil(() -> error.equals(toastText()), 10_000);
        assertEquals(error, toastText());
        // Another 2 s would let a late store or restart alarm show up in the checks below.
        host.step(2_000);
        assertNull(CacheHelper.getCacheString("entrance_url", null));
        assertNull(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        Activity chooser = host.start(new Intent(host.app, ChangeIndexUrlActivity.class).putExtra("showChooseBtn", true));
        chooser.findViewById(R.id.btn_choose).performClick();
        // The list inside the dialog that Choose opened.
        ListView items = host.dialog().findViewById(R.id.lv_items);
        assertEquals(PlatformHelper.getAllPlatform().size(), items.getAdapter().getCount());
        // The beta environment sits at position 1 of the list.
        assertEquals(PlatformHelper.BETA_ENV, items.getAdapter().getItem(1));
        // Clicks position 1 with id 1; no view is passed.
        items.performItemClick(null, 1, 1);
        PlatformHelper.Triple<String, String, String> beta = PlatformHelper.getUrlsByKey(PlatformHelper.BETA_ENV);
        // The triple's first, second and third values map to the entrance, message and preload
        // URLs.
        assertEquals(beta.first, CacheHelper.getCacheString("entrance_url", null));
        assertEquals(beta.second, CacheHelper.getCacheString("message_url", null));
        assertEquals(beta.third, CacheHelper.getCacheString("preload_url", null));
        assertEquals(chooser.getString(R.string.index_url_toast, beta.first), toastText());
        assertRestarts(host);
    }
}
