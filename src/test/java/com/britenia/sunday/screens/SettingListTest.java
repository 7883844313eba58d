/*
 * Drives the older SettingActivity list through the same kinds of steps as the grid. It runs
 * hidden key sequences on the focused 设备信息 row, then clicks the device and debug rows and the 传输代理
 * switch. It counts the rows first and measures the advanced rows by the difference. It reads
 * started pages from Robolectric's queue of started intents.
 */
package com.britenia.sunday.screens;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.R;
import com.britenia.sunday.activities.AboutActivity;
import com.britenia.sunday.activities.DeviceBindingActivity;
import com.britenia.sunday.activities.SettingActivity;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.CacheHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older settings list (SettingActivity), started by intent: the hidden keys on 设备信息, the
 * device page and a switch. The reload switch restarts 1 s after its toast; the test ends before.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingListTest {

    private static final int LIST = R.id.rv_settings;

    @Test
    public void hiddenKeysOpenBindingAndAdvancedItems() throws Exception {
        Host host = new Host();
        Activity list = host.start(new Intent(host.app, SettingActivity.class));
        // Counted before any key run, so the advanced rows show up as rows + 3.
        int rows = Rows.all(list, LIST).size();

        Rows.row(list, LIST, "设备信息").requestFocus();
        // On this list, four RIGHTs open the device binding page and four LEFTs show the advanced
        // rows: two separate runs on the same focused row.
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT, 4);
        assertEquals(DeviceBindingActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        host.press(KeyEvent.KEYCODE_DPAD_LEFT, 4);
        assertFalse(CacheHelper.getCacheBoolean("hideAdvanceConfig", true));
        // This list gains three rows, where the grid gains eight. Rows.row fails the test unless
        // 入口地址设置 is now among them.
        assertEquals(rows + 3, Rows.all(list, LIST).size());
        Rows.row(list, LIST, "入口地址设置");

        // A click, rather than a key run, on the same row opens AboutActivity.
        Rows.row(list, LIST, "设备信息").performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        Rows.row(list, LIST, "调试模式").performClick();
        ((RecyclerView) list.findViewById(LIST)).getAdapter().notifyDataSetChanged();
        // The subtitle is read after notifyDataSetChanged and a fresh lookup, so it comes from the
        // rebound row, not from the view that was clicked.
        assertTrue(Rows.texts(Rows.row(list, LIST, "调试模式")).contains("在屏幕上显示调试信息，当前：开启"));

        View proxy = Rows.row(list, LIST, "传输代理");
        proxy.performClick();
        assertTrue(CacheHelper.getCacheBoolean("app.features.transferserver", false));
        // Unlike the debug row, this subtitle is read from the clicked view itself with no rebind,
        // so the click updates that view at once. The click also stores
        // app.features.transferserver and shows the reload toast.
        assertTrue(Rows.texts(proxy).contains("通过本地代理传输和缓存网络资源，当前：开启"));
        assertEquals(list.getString(R.string.notice_reload_app_toast), ShadowToast.getTextOfLatestToast());
    }
}
