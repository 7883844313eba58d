package com.britenia.sunday.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.britenia.sunday.R;
import com.britenia.sunday.activities.AboutActivity;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.Info;
import com.britenia.sunday.version.AppVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The device facts page, started by intent; the version shows only after its row is clicked. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void deviceFactsAndHiddenVersion() throws Exception {
        Host host = new Host();
        CacheHelper.cache("UserId", "u-42");
        Activity about = host.start(new Intent(host.app, AboutActivity.class));

        List<List<String>> rows = Rows.all(about, R.id.rv_about);
        assertTrue(rows.contains(Arrays.asList("帐号信息（ID）:", "u-42")));
        assertTrue(rows.contains(Arrays.asList("构建时间:", Info.getBuildDateAsString())));
        assertTrue(rows.contains(Arrays.asList("内核版本:", Info.getEngine())));
        assertTrue(rows.contains(Arrays.asList("支持ABI:", String.join(",", Build.SUPPORTED_ABIS))));
        assertTrue(rows.contains(Arrays.asList("型号: ", Build.MODEL)));

        View version = Rows.row(about, R.id.rv_about, "版本号:");
        View value = version.findViewById(R.id.tv_value);
        assertEquals(AppVersion.getAppVersion(), Rows.texts(version).get(1));
        assertEquals(View.INVISIBLE, value.getVisibility());
        version.performClick();
        assertEquals(View.VISIBLE, value.getVisibility());
    }
}
