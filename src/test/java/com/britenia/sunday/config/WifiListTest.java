/*
 * Grants location and makes a scan find four results with a repeated name and an empty name. It
 * expects only the rows [Cafe, Home], with their icon resources and levels. A refresh must disable
 * its button until the next step and replace the rows. The settings button must start
 * ACTION_SETTINGS.
 */
package com.britenia.sunday.config;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.PlayerRotateHelper;
import com.britenia.sunday.R;
import com.britenia.sunday.activities.config.AppConfigActivity;
import com.britenia.sunday.driver.AppDriver.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Wi-Fi step's list: one row per name, an icon for open or secured networks by signal level;
 * refresh scans again and the settings button opens the system settings.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiListTest {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void wifiListDropsRepeatsAndRefreshRescansAndSettingsOpen() throws Exception {
        Host host = new Host();
        PlayerRotateHelper.setPlayerRotateDegree(0);
        Networks.disconnect(host);
        shadowOf(host.app).grantPermissions(LOCATION);
        // Cafe is found twice, open at -50 and secured at -40; one result has an empty SSID; Home
        // is secured at -78.
        Networks.scanFinds(host, "Cafe", "[ESS]", -50, "", "[ESS]", -60,
                "Cafe", "[WPA2-PSK-CCMP][ESS]", -40, "Home", "[WPA2-PSK-CCMP][ESS]", -78);
        Activity guide = host.start(new Intent(host.app, AppConfigActivity.class));
        host.step(0);
        RecyclerView list = guide.findViewById(R.id.rv_wifi_list);
        // The empty SSID is dropped, and Cafe shows once, as the open result at -50.
        assertEquals("[Cafe, Home]", names(list).toString());
        ImageView open = list.getChildAt(0).findViewById(R.id.iv_wifi_icon);
        ImageView secured = list.getChildAt(1).findViewById(R.id.iv_wifi_icon);
        // getCreatedFromResId tells which drawable resource backs the icon: wifi_bar for open and
        // wifi_bar_lo for secured.
        assertEquals(R.drawable.wifi_bar, shadowOf(open.getDrawable()).getCreatedFromResId());
        // -50 must give level 4 and -78 level 1.
        assertEquals(4, open.getDrawable().getLevel());
        assertEquals(R.drawable.wifi_bar_lo, shadowOf(secured.getDrawable()).getCreatedFromResId());
        assertEquals(1, secured.getDrawable().getLevel());

        Networks.scanFinds(host, "Office", "[ESS]", -70);
        View refresh = guide.findViewById(R.id.btn_refresh);
        refresh.performClick();
        // The button stays disabled while the rescan is pending and is enabled again after one
        // step.
        assertFalse(refresh.isEnabled());
        host.step(0);
        assertTrue(refresh.isEnabled());
        // The new scan replaces the old rows entirely.
        assertEquals("[Office]", names(list).toString());

        host.click(guide.getString(R.string.btn_to_setting));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    /**
     * Reads only the laid-out children, in list order.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_wifi_name)).getText().toString());
        }
        return names;
    }
}
