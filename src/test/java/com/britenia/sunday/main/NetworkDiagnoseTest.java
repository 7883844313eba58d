/*
 * Launches with offline mode off and the network down, then waits up to 120 s for the diagnosis
 * dialog showing its failing check text. Another 30 s must pass without a restart. The network is
 * then brought up, and the test waits for the restart with no dialog left.
 */
package com.britenia.sunday.main;

import com.britenia.sunday.StandInServer;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.netcheck.v2.tracker.NetworkDiagnoseDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Offline mode is off and the network is down from the start: after the network wait the network
 * diagnosis shows its failing connection check and runs it again every 30 s; once the network is
 * up and the server answers, the checks pass and the app restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnoseTest {

    @Test
    public void diagnosisShowsChecksAndRestartsOnceServerAnswers() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Host host = new Host();
            host.useServer(server.url());
            // With offline mode off, the failing start leads to the diagnosis rather than to an
            // offline page.
            CacheHelper.cache("app.offline.mode", false);
            host.network(false);
            host.launch();
            host.runUntil(() -> host.dialog() instanceof NetworkDiagnoseDialog
                    && host.shownTexts().contains("网络连接异常"), 120_000);
            assertTrue(host.dialog() instanceof NetworkDiagnoseDialog);
            // One whole 30 s retry period with the network still down must not restart.
            host.step(30_000);
            assertFalse(host.restarted());

            host.network(true);
            host.runUntil(host::restarted, 60_000);
            assertTrue(host.restarted());
            // No dialog remains after the restart.
            assertFalse(host.dialog() != null);
        }
    }
}
