/*
 * Starts the guide with location rationale on, so it first shows the text 定位权限申请. Tapping 去授权 asks
 * again. With rationale off and the request denied, the same button opens the app's details
 * settings. With rationale on again, refresh brings the dialog back, and 拒绝 finishes the guide
 * with RESULT_CANCELED.
 */
package com.britenia.sunday.config;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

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
 * The Wi-Fi step's location permission: the rationale dialog asks the system again, sends the user
 * to the app's details once the system asks no more, and its deny button ends the guide.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRationaleTest {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void rationaleAsksAgainOrOpensAppDetailsAndDenyEndsGuide() throws Exception {
        Host host = new Host();
        // An orientation is stored beforehand, so the first thing shown is the location dialog.
        PlayerRotateHelper.setPlayerRotateDegree(0);
        Networks.disconnect(host);
        // This shadow flag decides what shouldShowRequestPermissionRationale reports for location.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        Activity guide = host.start(new Intent(host.app, AppConfigActivity.class));
        assertTrue(host.shownTexts().contains("定位权限申请"));
        host.click("去授权");
        host.step(0);
        // refused for good: the system asks no more
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, false);
        // The pending request is denied while the rationale flag is off, which the next tap on 去授权
        // turns into the details screen.
        host.answerPermissions(false);
        host.click("去授权");
        // getNextStartedActivity removes the intent it answers from the queue.
        Intent details = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The data is a package: URI for this app.
        assertEquals("package:" + host.app.getPackageName(), details.getDataString());

        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        // Refresh on the Wi-Fi step brings the rationale dialog back, which holds the 拒绝 button.
        guide.findViewById(R.id.btn_refresh).performClick();
        host.click("拒绝");
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(guide).getResultCode());
    }
}
