/*
 * Makes the cached entrance URL point at a port that no longer listens while another server
 * answers, then launches and runs until the page finished. It checks that offline mode is on and
 * that the WebView loaded index.html of the extracted zlzp-Index mini app from a file on disk.
 */
package com.britenia.sunday;

import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.helper.OfflineModeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The index server does not answer while the mini-app server does: after the network wait the app
 * starts in offline mode, and the index page comes from the mini app zlzp-Index ("webIndex").
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    @Test
    public void offlineStartLoadsIndexPageOfMiniApp() throws Exception {
        String deadServer;
        // The server is closed at once; its port then refuses connections, and the URL string kept
        // in deadServer stays usable.
        try (StandInServer gone = new StandInServer()) {
            deadServer = gone.url();
        }
        try (StandInServer server = new StandInServer()) {
            Host host = new Host();
            host.useServer(server.url());
            // Cached before launch() so the start reads the closed port's entrance URL and not the
            // running server's.
            CacheHelper.cache(IndexUrlHelper.KEY_ENTRANCE_URL, deadServer + "/ott/main");
            host.launch();
            host.runUntil(host::pageFinished, 120_000);

            assertTrue(OfflineModeHelper.isOfflineModeEnabled());
            String url = shadowOf(host.webViews().get(0)).getLastLoadedUrl();
            assertEquals(IndexUrlHelper.getIndexUrlTryOfflineServer(), url);
            assertTrue(url, url.startsWith("file://") && url.endsWith("zlzp-Index/1.0.0/extracted_miniapp/web/index.html"));
            assertTrue(new File(url.substring("file://".length())).isFile());
        }
    }
}
