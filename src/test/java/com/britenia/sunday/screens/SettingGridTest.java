/*
 * Walks SettingActivityV2's grid through its debug switch, the hidden LEFT run that shows the
 * advanced rows, two rows that open other pages, and the entrance address dialog. Rows finds each
 * row by its label and lays the list out again before every lookup, so row counts and texts follow
 * the adapter's current data. All steps share one Host and one CacheHelper store, so each step
 * starts from the state the step before left.
 */
package com.britenia.sunday.screens;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.R;
import com.britenia.sunday.activities.SettingActivityV2;
import com.britenia.sunday.activities.TrafficMonitorActivity;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.PlatformHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings grid (SettingActivityV2), started by intent: nothing in the app opens it. The
 * entrance choice restarts the app 1 s after its toast; the test ends before that second passes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingGridTest {

    private static final int GRID = R.id.rv_settings_grid;

    @Test
    public void gridSwitchesHiddenKeysPagesAndEntranceChoice() throws Exception {
        Host host = new Host();
        Activity grid = host.start(new Intent(host.app, SettingActivityV2.class));
        // Ten rows while hideAdvanceConfig is unset; the LEFT run below brings the count to 18.
        assertEquals(10, Rows.all(grid, GRID).size());

        View debug = Rows.row(grid, GRID, "调试模式");
        Switch sw = debug.findViewById(R.id.switch_item);
        // Debug mode starts off on a fresh app. One click on the row, not on the switch itself,
        // turns on the cache key, the switch and the toast together.
        assertFalse(sw.isChecked());
        debug.performClick();
        assertTrue(CacheHelper.getCacheBoolean("app.debug.mode", false));
        assertTrue(sw.isChecked());
        assertEquals("调试模式：开启", ShadowToast.getTextOfLatestToast());
        // A rebind, as after scrolling, shows the new state and subtitle.
        ((RecyclerView) grid.findViewById(GRID)).getAdapter().notifyDataSetChanged();
        debug = Rows.row(grid, GRID, "调试模式");
        assertTrue(((Switch) debug.findViewById(R.id.switch_item)).isChecked());
        assertTrue(Rows.texts(debug).contains("在屏幕上显示调试信息，当前：开启"));

        // Four LEFT releases in a row on 设备信息; another key in between starts the count again.
        Rows.row(grid, GRID, "设备信息").requestFocus();
        host.press(KeyEvent.KEYCODE_DPAD_LEFT, 3);
        host.press(KeyEvent.KEYCODE_DPAD_UP, 1);
        host.press(KeyEvent.KEYCODE_DPAD_LEFT, 3);
        // Three LEFTs, one UP, three LEFTs: six LEFTs in all but never four in a row, so the grid
        // still has 10 rows.
        assertEquals(10, Rows.all(grid, GRID).size());
        // This LEFT is the fourth in a row: hideAdvanceConfig becomes false and eight rows appear,
        // taking the grid from 10 to 18.
        host.press(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        assertFalse(CacheHelper.getCacheBoolean("hideAdvanceConfig", true));
        assertEquals(18, Rows.all(grid, GRID).size());

        Rows.row(grid, GRID, "系统设置").performClick();
        // 系统设置 sends the platform's Settings.ACTION_SETTINGS intent, so it is checked by its
        // action, as it names no class of the app.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        Rows.row(grid, GRID, "流量使用情况").performClick();
        host.step(0);
        // Only the start of TrafficMonitorActivity is checked here. It is finished, with another
        // step(0), before the grid is used again.
        assertTrue(host.top() instanceof TrafficMonitorActivity);
        host.top().finish();
        host.step(0);

        Rows.row(grid, GRID, "入口地址设置").performClick();
        // The entrance row opens an AlertDialog with one item per platform from
        // PlatformHelper.getAllPlatform, under the menu_title_dialog title.
        ListView choices = ((AlertDialog) host.dialog()).getListView();
        List<String> envs = PlatformHelper.getAllPlatform();
        assertEquals(envs.size(), choices.getCount());
        assertTrue(host.shownTexts().contains(grid.getString(R.string.menu_title_dialog)));
        // Position 1 picks the second platform. Its Triple from getUrlsByKey must land as first →
        // entrance_url, second → message_url and third → preload_url.
        choices.performItemClick(null, 1, 1);
        PlatformHelper.Triple<String, String, String> urls = PlatformHelper.getUrlsByKey(envs.get(1));
        assertEquals(urls.first, CacheHelper.getCacheString("entrance_url", null));
        assertEquals(urls.second, CacheHelper.getCacheString("message_url", null));
        assertEquals(urls.third, CacheHelper.getCacheString("preload_url", null));
        assertEquals(grid.getString(R.string.notice_reload_app_toast), ShadowToast.getTextOfLatestToast());
    }
}
