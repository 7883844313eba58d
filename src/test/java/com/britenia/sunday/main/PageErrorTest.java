package com.britenia.sunday.main;

import android.webkit.WebViewClient;

import com.britenia.sunday.R;
import com.britenia.sunday.StandInServer;
import com.britenia.sunday.driver.AppDriver.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The index page fails to load: the error dialog tells what went wrong and when it retries, and
 * the app restarts after the retry delay of that error (60 s for a refused connection).
 */
@RunWith(RobolectricTestRunner.class)
public class PageErrorTest {

    @Test
    public void loadErrorShowsDialogAndRestartsAfterItsDelay() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Host host = new Host();
            host.useServer(server.url());
            host.failPages(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED");
            host.launch();
            host.runUntil(host::pageFinished, 60_000);
            host.step(0);

            assertNotNull(host.dialog());
            List<String> texts = host.shownTexts();
            assertTrue(texts.contains(host.app.getString(R.string.error_tip)));
            assertTrue(texts.toString(), texts.contains("无法连接到服务器，请检查网络是否连通，网络环境是否存在上网限制。\n"
                    + "错误: net::ERR_CONNECTION_REFUSED[-6]\n" + host.app.getString(R.string.retry_with_delay, "60")));

            host.step(59_000);
            assertFalse(host.restarted());
            host.step(1_000);
            assertTrue(host.restarted());
        }
    }
}
