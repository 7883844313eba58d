package com.britenia.sunday.main;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.britenia.sunday.R;
import com.britenia.sunday.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A child web page over the index page: loadWebPage places it (design coordinates scaled to the
 * screen), its "load" and "error" events reach the page's callback, closeWebPage takes it away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class ChildWebPageTest {

    @Test
    public void pageOpensChildPageGetsEventsAndClosesIt() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Page page = new Page(server);
            ViewGroup container = page.host.top().findViewById(R.id.webview_container);
            String url = server.url() + "/ott/main?child";

            String id = page.ext("loadWebPage", 100, 50, 640, 360, url,
                    "{\"screenRect\":{\"width\":1280,\"height\":720}}", Page.cb("onChild"));
            assertFalse(id.isEmpty());
            WebView child = (WebView) container.getChildAt(0);
            assertEquals(url, shadowOf(child).getLastLoadedUrl());
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            assertEquals("150,75 960x540", lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height);

            page.host.runUntil(() -> page.lastScript() != null, 1_000);
            assertEquals(Page.callback("onChild", "load", url), page.lastScript());
            shadowOf(child).getWebViewClient().onReceivedError(child, -2, "net::ERR_NAME_NOT_RESOLVED", url);
            page.host.step(100);
            assertEquals(Page.callback("onChild", "error", "-2", "net::ERR_NAME_NOT_RESOLVED", url), page.lastScript());

            assertEquals("0", page.ext("closeWebPage", id));
            page.host.step(100);
            assertEquals(0, container.getChildCount());
            assertEquals("-1", page.ext("closeWebPage", id));

            // without a design size the page's coordinates are used as they are
            page.ext("loadWebPage", 10, 20, 300, 200, url, "", Page.cb("onChild"));
            lp = (FrameLayout.LayoutParams) container.getChildAt(0).getLayoutParams();
            assertEquals("10,20 300x200", lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height);
        }
    }
}
