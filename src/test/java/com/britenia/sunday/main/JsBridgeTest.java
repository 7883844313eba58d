/*
 * Calls briteniaExt functions on a loaded index page through Page.ext and checks the strings they
 * return. The calls cover system properties and setting, getting and removing a setting. They also
 * cover two crash reports, counted as log lines, plus fixed answers for missing info, a native
 * player flag that follows the settings store, and unknown or unmarked functions.
 */
package com.britenia.sunday.main;

import com.britenia.sunday.StandInServer;
import com.britenia.sunday.helper.CacheHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The index page's calls into briteniaExt: device facts, the settings store, user info and error
 * reports for the crash reporter, and the fixed answers of a box without Migu info or bind info.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    @Test
    public void pageReadsPropsKeepsSettingsAndReports() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Page page = new Page(server);
            assertEquals("STB", page.ext("readSystemProp", "client.type"));
            assertEquals("true", page.ext("readSystemProp", "app.features.nativeplayer"));
            // An unknown key answers an empty string, not null.
            assertEquals("", page.ext("readSystemProp", "no.such.key"));

            assertEquals("0", page.ext("setEnvironment", "EnterpriseName", "Acme"));
            assertEquals("Acme", CacheHelper.getCacheString("EnterpriseName"));
            assertEquals("Acme", page.ext("getEnvironment", "EnterpriseName", "-"));
            // removeEnvironment answers an empty string. Afterwards getEnvironment falls back to
            // its second argument.
            assertEquals("", page.ext("removeEnvironment", "EnterpriseName"));
            assertEquals("-", page.ext("getEnvironment", "EnterpriseName", "-"));

            // The user and the page's error go to Bugly, which is set up only in the main business
            // process (":webview"): here it answers each call with its not-initialised notice.
            int notices = reports();
            assertEquals("0", page.ext("syncUserInfo", "e42", "ignored"));
            assertEquals("0", page.ext("reportError", "http://page/x.js", "boom"));
            // Reports are logged asynchronously, so the wait ends once there are two more lines.
            page.host.runUntil(() -> reports() == notices + 2, 2_000);
            assertEquals(notices + 2, reports());

            assertEquals("false", page.ext("isMiguSysInfoValid"));
            assertNull(page.ext("getMiguSysInfo", "getMac"));
            assertEquals("true", page.ext("nativePlayerValid"));
            // nativePlayerValid follows the cached app.features.nativeplayer flag, which
            // readSystemProp showed as true before this.
            CacheHelper.cache("app.features.nativeplayer", false);
            assertEquals("false", page.ext("nativePlayerValid"));
            assertEquals("", page.ext("readBindInfo"));
            // Unknown names answer null, and so does the public method on the next line that lacks
            // the marking.
            assertNull(page.ext("noSuchFunction"));
            assertNull(page.ext("toString")); // public, but not marked @JSCall
        }
    }

    /**
     * Counts the log lines tagged CrashReport, which is one per call in this process.
     */
    private static int reports() {
        return ShadowLog.getLogsForTag("CrashReport").size();
    }
}
