/*
 * Points the entrance URL at a closed port while the useServer address answers, so the app starts
 * in offline mode and still finishes a page. The network then drops for 1 s and comes back with a
 * server now listening on the entrance port. The restart must not come within 9 s, but must come
 * within the next 10.
 */
package com.britenia.sunday.main;

import com.britenia.sunday.StandInServer;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.helper.OfflineModeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * In offline mode (the index server did not answer at start) the network drops and comes back with
 * the index server answering: the app restarts 10 s later to leave offline mode.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineReconnectTest {

    @Test
    public void networkBackInOfflineModeRestarts() throws Exception {
        int indexPort;
        // Only the port is kept. The server closes at once, so the entrance URL has no listener at
        // start.
        try (StandInServer gone = new StandInServer()) {
            indexPort = gone.port();
        }
        try (StandInServer server = new StandInServer()) {
            Host host = new Host();
            host.useServer(server.url());
            // The entrance URL differs from the useServer address, and it is this closed entrance
            // that sends the app into offline mode.
            CacheHelper.cache(IndexUrlHelper.KEY_ENTRANCE_URL, "http://127.0.0.1:" + indexPort + "/ott/main");
            host.launch();
            host.runUntil(host::pageFinished, 120_000);
            assertTrue(OfflineModeHelper.isOfflineModeEnabled());

            host.network(false);
            host.step(1_000);
            try (StandInServer index = new StandInServer(indexPort)) {
                host.network(true);
                // A condition that is never true just runs the clock on for 9 s.
                host.runUntil(() -> false, 9_000);
                assertFalse(host.restarted());
                host.runUntil(host::restarted, 10_000);
                assertTrue(host.restarted());
            }
        }
    }
}
