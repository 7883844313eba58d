package com.britenia.sunday;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.plugin.PMWorkMode;
import com.britenia.sunday.plugin.utils.CacheUtils;
import com.britenia.sunday.plugin.v2.MiniAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The mini-app configuration's fallbacks: after a start with the server, the manager kept the
 * server's list as its offline copy; with the server gone it loads that copy, and without the copy
 * it tries the packaged list (assets/plugins/cache/manifest.json, not shipped) and ends in error.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFallbackTest {

    @Test
    public void serverGoneUsesOfflineCopyThenPackagedList() throws Exception {
        // Opened and closed at once, so its URL is an address that refuses connections.
        String deadServer;
        try (StandInServer gone = new StandInServer()) {
            deadServer = gone.url();
        }
        Host host = new Host();
        // The first launch runs against a live server until the page finishes, so the manager
        // keeps a copy of the list; the server closes when the block ends.
        try (StandInServer server = new StandInServer()) {
            host.useServer(server.url());
            host.launch();
            host.runUntil(host::pageFinished, 60_000);
        }
        IManager manager = ManagerPluginLoader.I.getPluginManager();
        // The preload URL keeps the real configs path but points to the dead server.
        String dead = deadServer + "/terminal/miniapp/v2/preload/configs/terminal";
        assertEquals("SUCCESS", manager.invoke(null, null,
                "{\"func\":\"preload\",\"args\":{\"preloadUrl\":\"" + dead + "\"}}"));

        assertEquals("SUCCESS", manager.invoke(null, null, "{\"func\":\"start\"}"));
        // the mode is set before each source is tried: give the run time to settle on one
        host.runUntil(() -> false, 4_000);
        assertEquals(PMWorkMode.OFFLINE_MODE, MiniAppManager.I.getWorkMode());

        // Blanks the kept copy under lastLoadedSuccessConfig, so the next start has no usable
        // offline copy.
        CacheUtils.cacheString("lastLoadedSuccessConfig", "");
        assertEquals("SUCCESS", manager.invoke(null, null, "{\"func\":\"start\"}"));
        // Falling back through the packaged list takes a while; the test waits up to 10 s for
        // error mode.
        host.runUntil(() -> MiniAppManager.I.getWorkMode() == PMWorkMode.ERROR_MODE, 10_000);
        assertEquals(PMWorkMode.ERROR_MODE, MiniAppManager.I.getWorkMode());
    }
}
