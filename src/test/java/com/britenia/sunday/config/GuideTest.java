/*
 * Points the app at a running server, removes the network and makes a scan find one open network,
 * "Cafe". It starts the guide, checks that a 90° rotation is only previewed until confirm stores
 * it, and grants the permission. It then taps the only row, sees connecting, reports a network
 * change and waits for the connected text. Last, it waits for the guide to finish with RESULT_OK
 * and the finished flag.
 */
package com.britenia.sunday.config;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.PlayerRotateHelper;
import com.britenia.sunday.R;
import com.britenia.sunday.StandInServer;
import com.britenia.sunday.activities.config.AppConfigActivity;
import com.britenia.sunday.activities.config.slice.wifi.WifiState;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.CacheHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-run guide (AppConfigActivity, which GuideableActivity asks for on Pxtx builds), with no
 * orientation stored and no network: the orientation step previews and stores the rotation, the Wi-Fi
 * step lists the networks found, an open one connects at once, and once the server answers the guide
 * is marked finished and returns RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Test
    public void guideStoresOrientationConnectsWifiAndEndsWhenServerAnswers() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Host host = new Host();
            host.useServer(server.url());
            Networks.disconnect(host);
            // "[ESS]" names no WPA or WEP, so the row needs no passphrase.
            Networks.scanFinds(host, "Cafe", "[ESS]", -60);

            Activity guide = host.start(new Intent(host.app, AppConfigActivity.class));
            guide.findViewById(R.id.btn_rotate_90).performClick();
            assertEquals(90f, ((BaseActivity) guide).contentRotateView.getRotation(), 0f);
            // Before confirm the rotation is shown but nothing is cached under rotatedegree.
            assertFalse(CacheHelper.containsKey("rotatedegree"));
            guide.findViewById(R.id.btn_confirm).performClick();
            assertEquals(90, PlayerRotateHelper.getPlayerRotateDegree());

            // One step lets the permission request appear; after granting, another step lets the
            // scan fill the list.
            host.step(0);
            host.answerPermissions(true);
            host.step(0);
            RecyclerView list = guide.findViewById(R.id.rv_wifi_list);
            // The open network's row starts connecting on a tap, with no passphrase dialog.
            list.getChildAt(0).performClick();
            host.step(0);
            assertTrue(host.shownTexts().contains(WifiState.CONNECTING.getName()));
            // The change notice comes before the wait of up to 10_000 for the connected text.
            host.networkChanged();
            host.runUntil(() -> host.shownTexts().contains(WifiState.CONNECTED_SUCCESS.getName()), 10_000);
            assertTrue(host.shownTexts().contains("Cafe"));
            // The guide finishes on its own once connected; the test only waits, up to 2_000.
            host.runUntil(guide::isFinishing, 2_000);
            assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
            assertTrue(AppConfigActivity.isGuideFinished());
        }
    }
}

