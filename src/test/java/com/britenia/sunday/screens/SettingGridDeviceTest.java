/*
 * Checks two paths from the grid's 设备信息 row: a click starts AboutActivity, and D-pad UP presses
 * with the row focused start DeviceBindingActivity only after four in a row. Each check takes the
 * next started intent from Robolectric's queue, so the assertions follow the order of the starts.
 */
package com.britenia.sunday.screens;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.britenia.sunday.R;
import com.britenia.sunday.activities.AboutActivity;
import com.britenia.sunday.activities.DeviceBindingActivity;
import com.britenia.sunday.activities.SettingActivityV2;
import com.britenia.sunday.driver.AppDriver.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The grid's device item: a click opens the device facts, four UP releases the device binding page. */
@RunWith(RobolectricTestRunner.class)
public class SettingGridDeviceTest {

    @Test
    public void deviceItemOpensAboutAndFourUpsOpenBinding() throws Exception {
        Host host = new Host();
        Activity grid = host.start(new Intent(host.app, SettingActivityV2.class));

        Rows.row(grid, R.id.rv_settings_grid, "设备信息").performClick();
        // getNextStartedActivity removes the intent it returns, so the later checks see only what
        // was started after this point.
        assertEquals(AboutActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        Rows.row(grid, R.id.rv_settings_grid, "设备信息").requestFocus();
        host.press(KeyEvent.KEYCODE_DPAD_UP, 3);
        host.press(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        // Three UPs and then a LEFT: the LEFT breaks the run, so nothing starts.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // Since the count starts over after the LEFT, the binding page comes only with the fourth
        // of these new UPs.
        host.press(KeyEvent.KEYCODE_DPAD_UP, 4);
        assertEquals(DeviceBindingActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // Only one page was started by the run of four.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
