/*
 * Turns app.debug.mode on in the settings store, then launches and checks that the tips view is
 * visible. The view must collect the page's trace line, a "@debug." value and a normal setting,
 * and only the normal setting may be stored.
 */
package com.britenia.sunday.main;

import android.view.View;
import android.widget.TextView;

import com.britenia.sunday.R;
import com.britenia.sunday.StandInServer;
import com.britenia.sunday.helper.CacheHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * With app.debug.mode on, the main screen shows the debug overlay; the page's trace lines,
 * settings and "@debug." values appear in it, and "@debug." values are not stored as settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugOverlayTest {

    @Test
    public void pageTracesAndDebugValuesShowInOverlay() throws Exception {
        // Cached before the Page launches the app, so the main screen starts with the overlay on.
        CacheHelper.cache("app.debug.mode", true);
        try (StandInServer server = new StandInServer()) {
            Page page = new Page(server);
            TextView tips = page.host.top().findViewById(R.id.tips);
            assertEquals(View.VISIBLE, tips.getVisibility());

            assertEquals("0", page.ext("setTraceInfo", "hello from page"));
            assertEquals("0", page.ext("setEnvironment", "@debug.fps", "60"));
            assertEquals("0", page.ext("setEnvironment", "token", "t1"));
            // The overlay text updates after the calls return, so the test waits up to 5 s for the
            // token line before reading the text.
            page.host.runUntil(() -> tips.getText().toString().contains("token :: t1"), 5_000);
            String text = tips.getText().toString();
            assertTrue(text, text.contains("fps:60") && text.contains("[Web] hello from page")
                    && text.contains("[Web] setEnvironment token :: t1"));
            // The given default comes back, so nothing was stored under the "@debug." key.
            assertEquals("", CacheHelper.getCacheString("@debug.fps", ""));
            assertEquals("t1", CacheHelper.getCacheString("token"));
        }
    }
}
