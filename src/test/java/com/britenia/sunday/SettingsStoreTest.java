/*
 * Writes a string, an int and a boolean through CacheHelper. It reads the string back straight
 * from the provider URI, then tries the typed getters, the defaults and removal. It then checks
 * Preferences' defaults and toggling, and that an XLog line reaches ShadowLog.
 */
package com.britenia.sunday;

import android.database.Cursor;
import android.net.Uri;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The settings store every job uses (CacheHelper through the app's ConfigDataProvider, so every
 * process reads the same values), the feature switches over assets/prefrences.json, and XLog
 * printing through android.util.Log once App.onCreate has set it up.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void storeSwitchesAndLog() {
        CacheHelper.cache("entrance_url", "http://127.0.0.1:1/ott/main");
        CacheHelper.cache("plugin_load_error_cnt", 2);
        CacheHelper.cache("app.offline.mode", false);
        // The URI holds the table app_cache_global and then the key; the value is the first column
        // of the first row, read as a string.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.britenia.sunday.zlzpconfig/app_cache_global/entrance_url"),
                null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("http://127.0.0.1:1/ott/main", cursor.getString(0));
        cursor.close();
        assertEquals(2, CacheHelper.getCacheInt("plugin_load_error_cnt", 0));
        assertFalse(CacheHelper.getCacheBoolean("app.offline.mode", true));
        // A key that was never cached answers the given default.
        assertEquals("none", CacheHelper.getCacheString("no.such.key", "none"));
        CacheHelper.removeCache("entrance_url");
        assertFalse(CacheHelper.containsKey("entrance_url"));

        // defaults come from prefrences.json; a key it lacks is never switched
        assertTrue(Preferences.getConfig("app.feature.bootstart"));
        assertFalse(Preferences.getConfig("app.debug.mode"));
        // switchConfig answers true for a known key and flips it, so bootstart then reads false;
        // for an unknown key it answers false and stores nothing, so getConfig falls back to the
        // given default.
        assertTrue(Preferences.switchConfig("app.feature.bootstart"));
        assertFalse(Preferences.getConfig("app.feature.bootstart"));
        assertFalse(Preferences.switchConfig("app.no.such.switch"));
        assertTrue(Preferences.getConfig("app.no.such.switch", true));

        XLog.Log.i("StoreTest", "store checked");
        // get(0) holds only if nothing else logged under this tag before.
        assertEquals("store checked", ShadowLog.getLogsForTag("StoreTest").get(0).msg);
    }
}
