/*
 * Starts the guide in the default state, turns the rotation four times and confirms. It expects
 * 0°, RESULT_OK and the finished flag with the default network in place. After the network is
 * removed, a new guide still finishes at once with RESULT_OK.
 */
package com.britenia.sunday.config;

import android.app.Activity;
import android.content.Intent;

import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.PlayerRotateHelper;
import com.britenia.sunday.R;
import com.britenia.sunday.activities.config.AppConfigActivity;
import com.britenia.sunday.driver.AppDriver.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The orientation step: the rotation wraps at 360; with a network the guide ends without the Wi-Fi
 * step, and once it is finished it ends at once even without one.
 */
@RunWith(RobolectricTestRunner.class)
public class RotationStepTest {

    @Test
    public void rotationWrapsAndNetworkOrFinishedGuideSkipsWifiStep() throws Exception {
        Host host = new Host();
        Activity guide = host.start(new Intent(host.app, AppConfigActivity.class));
        // Four 90° turns go 90, 180, 270 and then 360, which must read back as 0.
        for (int i = 0; i < 4; i++) {
            guide.findViewById(R.id.btn_rotate_90).performClick();
        }
        assertEquals(0f, ((BaseActivity) guide).contentRotateView.getRotation(), 0f);
        guide.findViewById(R.id.btn_confirm).performClick();
        assertEquals(0, PlayerRotateHelper.getPlayerRotateDegree());
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        assertTrue(AppConfigActivity.isGuideFinished());

        // Only the network changes here; the finished flag from the first run is what lets the new
        // guide end at once.
        Networks.disconnect(host);
        Activity again = host.start(new Intent(host.app, AppConfigActivity.class));
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }
}
