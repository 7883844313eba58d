/*
 * Loads the app with the manager through Page and opens the manager's plugin list in the host's
 * proxy activity. It checks the mode label, the hidden gray switch and one row per plugin id,
 * building each row from the adapter. The return button must finish the list. With app.debug.mode
 * cached true, a newly opened list shows the switch. R here is the manager's R, so all ids resolve
 * against the manager's resources.
 */
package com.britenia.sunday;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.plugin.manager.R;
import com.britenia.sunday.activities.local.ProxyActivity;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.main.Page;
import com.britenia.sunday.helper.CacheHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The plugin list screen of the plugin manager, opened through HostPlugin.startPluginList in the
 * host's proxy activity and drawn from the manager's own resources.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginListTest {

    @Test
    public void pluginListShowsModeAndEveryPlugin() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Host host = new Page(server).host;

            // open() waits until the top activity changes and asserts it is a ProxyActivity.
            Activity list = open(host);
            assertEquals("服务器模式", ((TextView) list.findViewById(R.id.workMode)).getText().toString());
            assertEquals(View.GONE, list.findViewById(R.id.graySwitch).getVisibility());
            ListView rows = list.findViewById(R.id.lv_plist);
            List<String> texts = new ArrayList<>();
            // Rows come from getView with no recycled view, so every plugin gets a row even if the
            // ListView has not laid it out.
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows);
                texts.add(((TextView) row.findViewById(R.id.pluginId)).getText().toString());
            }
            assertTrue(texts.toString(), texts.contains("zlzp-pluginManager")
                    && texts.contains("zlzp-hostApp") && texts.contains("zlzp-Index"));

            list.findViewById(R.id.return_page).performClick();
            assertTrue(list.isFinishing());

            // The flag is cached after the first list finished; only a newly opened list is
            // checked for the visible switch.
            CacheHelper.cache("app.debug.mode", true);
            assertEquals(View.VISIBLE, open(host).findViewById(R.id.graySwitch).getVisibility());
        }
    }

    /** Opens the plugin list over the top screen, as the settings grid does; answers its activity. */
    public static Activity open(Host host) throws InterruptedException {
        // startPluginList is called with no context; the new screen is found by comparing the top
        // activity by identity with the one before.
        HostPlugin.startPluginList();
        Activity before = host.top();
        // If nothing new comes within 2_000, the assertion below fails and prints what is on top.
        host.runUntil(() -> host.top() != before, 2_000);
        Activity top = host.top();
        assertTrue(String.valueOf(top), top instanceof ProxyActivity);
        return top;
    }
}
