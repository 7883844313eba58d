/*
 * Drives loadWebPage and closeWebPage from the index page and checks the child WebView placed in
 * webview_container. The checks cover its margins and size, the load and error callbacks it sends
 * back through briteniaExt._invokeCallback, its removal, and its placement when no design size is
 * given. It also covers an error with a null description, a camera request the user refuses, the
 * child's file and mixed-content settings, and destruction by WebViewFactory.disposeAllWebView.
 * The qualifiers fix a 1920x1080 dp screen at mdpi, and the scaling numbers depend on that.
 */
package com.britenia.sunday.main;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.britenia.sunday.R;
import com.britenia.sunday.StandInServer;
import com.britenia.sunday.webview.WebViewFactory;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A child web page over the index page: loadWebPage places it (design coordinates scaled to the
 * screen), its "load" and "error" events reach the page's callback, closeWebPage takes it away. It
 * gets the camera only as the user allows it, file pages stay local, and the screen's teardown
 * destroys it.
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

            // The design screen is 1280x720 and the device is 1920x1080 px, a factor of 1.5 both
            // ways. So 100,50 640x360 becomes 150,75 960x540.
            String id = page.ext("loadWebPage", 100, 50, 640, 360, url,
                    "{\"screenRect\":{\"width\":1280,\"height\":720}}", Page.cb("onChild"));
            // The returned id is what closeWebPage takes later.
            assertFalse(id.isEmpty());
            WebView child = (WebView) container.getChildAt(0);
            assertEquals(url, shadowOf(child).getLastLoadedUrl());
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            assertEquals("150,75 960x540", lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height);

            // The load callback arrives asynchronously, so the test waits up to 1 s for any script
            // at all.
            page.host.runUntil(() -> page.lastScript() != null, 1_000);
            assertEquals(Page.callback("onChild", "load", url), page.lastScript());
            // Calls the child's client directly with an error code, description and URL, as the
            // engine would.
            shadowOf(child).getWebViewClient().onReceivedError(child, -2, "net::ERR_NAME_NOT_RESOLVED", url);
            page.host.step(100);
            assertEquals(Page.callback("onChild", "error", "-2", "net::ERR_NAME_NOT_RESOLVED", url), page.lastScript());

            // The first close answers "0" and the view leaves the container after a step. A second
            // close of the same id answers "-1".
            assertEquals("0", page.ext("closeWebPage", id));
            page.host.step(100);
            assertEquals(0, container.getChildCount());
            assertEquals("-1", page.ext("closeWebPage", id));

            // without a design size the page's coordinates are used as they are
            page.ext("loadWebPage", 10, 20, 300, 200, url, "", Page.cb("onChild"));
            lp = (FrameLayout.LayoutParams) container.getChildAt(0).getLayoutParams();
            assertEquals("10,20 300x200", lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height);

            // an error without description keeps the URL in its place
            WebView second = (WebView) container.getChildAt(0);
            // With a null description, the callback's fourth typed argument (index 3) must carry
            // the URL instead.
            shadowOf(second).getWebViewClient().onReceivedError(second, -6, null, url);
            page.host.step(100);
            String script = page.lastScript();
            // Cuts the JSON array of typed arguments out of the callback script, from the first
            // '[' up to the last ')'.
            JSONArray args = new JSONArray(script.substring(script.indexOf('['), script.lastIndexOf(')')));
            assertEquals(url, args.getJSONObject(3).getString("value"));

            // no camera for the page once the user refused it to the app
            String[] answer = new String[1];
            shadowOf(second).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(url); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answer[0] = "grant"; }
                public void deny() { answer[0] = "deny"; }
            });
            // answerPermissions(false) refuses the app-level camera request. The page's own
            // request has been answered by the end of the 2 100 ms step.
            page.host.answerPermissions(false);
            page.host.step(2_100);
            assertEquals("deny", answer[0]);

            // file pages reach no other file or origin, secure pages load no insecure content
            WebSettings settings = second.getSettings();
            assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

            // the screen's teardown destroys its child pages
            WebViewFactory.disposeAllWebView();
            assertTrue(shadowOf(second).wasDestroyCalled());
        }
    }
}
