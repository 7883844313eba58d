/*
 * Makes the pages hang and waits until the first WebView has been asked to load a URL. It then
 * steps the clock to just before and just after the 60 s and 65 s marks, checking that the toast
 * shows at 60 s and the restart happens at 65 s, not earlier.
 */
package com.britenia.sunday.main;

import com.britenia.sunday.StandInServer;
import com.britenia.sunday.driver.AppDriver.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The index page never finishes loading: after 60 s a toast tells that the app reloads, and it
 * restarts 5 s later.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadTimeoutTest {

    @Test
    public void pageNotFinishedIn60sToastsThenRestarts() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Host host = new Host();
            host.useServer(server.url());
            host.hangPages();
            host.launch();
            // The timed steps begin only once a URL was loaded, so they are measured from the
            // start of the load.
            host.runUntil(() -> !host.webViews().isEmpty()
                    && shadowOf(host.webViews().get(0)).getLastLoadedUrl() != null, 60_000);

            // 300 ms short of 60 s, so there is no toast yet.
            host.step(59_700);
            assertNull(ShadowToast.getLatestToast());
            host.step(300);
            assertEquals("页面加载超时，应用将在5秒后重新加载。", ShadowToast.getTextOfLatestToast());
            // 300 ms short of 5 s after the toast, so there is still no restart.
            host.step(4_700);
            assertFalse(host.restarted());
            host.step(300);
            assertTrue(host.restarted());
        }
    }
}
