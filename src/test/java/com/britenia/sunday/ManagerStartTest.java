/*
 * Page starts the app against a StandInServer and answers a Host whose WebView already holds the
 * index URL. The test then runs until the cover is hidden and queries the loaded manager. It
 * checks the version, the unpacked plugin.apk in its working directory, and the plugin list and
 * plugin state that invoke answers for JSON commands. It also checks the extracted app.json of the
 * index mini app.
 */
package com.britenia.sunday;

import android.app.Activity;
import android.view.View;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.main.Page;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start with the operator's server (a stand-in on 127.0.0.1): the plugin manager is unpacked
 * from assets/plugins/manager.zip, reads the mini-app configuration, downloads and loads the mini
 * app, reports success, and the index page is loaded in the WebView; the cover goes once it finished.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerStartTest {

    @Test
    public void startLoadsManagerAndMiniAppThenIndexPage() throws Exception {
        // try-with-resources stops the server even when an assertion fails, so no listener stays
        // open for later tests.
        try (StandInServer server = new StandInServer()) {
            Host host = new Page(server).host;

            // The first WebView's last loaded URL must be the server's /ott/main entrance.
            assertEquals(server.url() + "/ott/main", shadowOf(host.webViews().get(0)).getLastLoadedUrl());
            Activity main = host.top();
            // Waits for any non-VISIBLE state, then asserts GONE, so an INVISIBLE cover fails.
            host.runUntil(() -> main.findViewById(R.id.loading_cover).getVisibility() != View.VISIBLE, 10_000);
            assertEquals(View.GONE, main.findViewById(R.id.loading_cover).getVisibility());

            IManager manager = ManagerPluginLoader.I.getPluginManager();
            assertEquals("1.7.5", manager.version());
            File working = new File(main.getDir("manager-working-dir", 0), "android/plugin.apk");
            assertTrue(working.isFile());

            // invoke takes a JSON string with "func" and optional "args"; getPluginList answers a
            // JSON array, checked only as text for the three ids.
            JSONArray list = new JSONArray(manager.invoke(null, null, "{\"func\":\"getPluginList\"}"));
            String ids = list.toString();
            assertTrue(ids, ids.contains("zlzp-pluginManager") && ids.contains("zlzp-hostApp") && ids.contains("zlzp-Index"));
            File unzipped = new File(main.getDir("zlzp-miniapp-dir", 0), "zlzp-Index/1.0.0/extracted_miniapp/app.json");
            assertTrue(unzipped.isFile());
            // queryPluginState answers a bare state string; "codeloaded" is what the index mini
            // app must reach.
            assertEquals("codeloaded", manager.invoke(null, null,
                    "{\"func\":\"queryPluginState\",\"args\":{\"pluginId\":\"zlzp-Index\"}}"));
        }
    }
}
