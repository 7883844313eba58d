/*
 * Drives three items of the settings grid on an app that Page boots against StandInServer. It
 * first plants files in each cache location and stores login keys. It then clicks the plugin list,
 * log out and clear cache rows, each found by its label through Rows. After each click it checks
 * the activity opened, the keys and files removed, and the toast shown. All three items act on the
 * same planted state, so each check after clear cache may also reflect what log out removed
 * earlier.
 */
package com.britenia.sunday.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.britenia.common.cache.CacheCompat;
import com.britenia.sunday.R;
import com.britenia.sunday.StandInServer;
import com.britenia.sunday.activities.SettingActivityV2;
import com.britenia.sunday.activities.local.ProxyActivity;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.main.Page;
import com.britenia.sunday.helper.CacheHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The settings grid over a running app (manager and mini app zlzp-Index loaded): plugin list,
 * log out and clear cache. Both last ones restart the app 1 s after their toast; the test ends
 * before that second passes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingGridCleanTest {

    private static final int GRID = R.id.rv_settings_grid;

    @Test
    public void pluginListLogoutAndClearCache() throws Exception {
        // try-with-resources closes the server when the test ends, including when an assertion
        // fails.
        try (StandInServer server = new StandInServer()) {
            Host host = new Page(server).host;
            File miniApps = host.app.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE);
            // Proves that Page's boot unpacked mini apps into this folder, so the later deletion
            // check covers a filled folder and not an empty one.
            assertTrue(miniApps.list().length > 0);
            // Mounted external storage lets getExternalCacheDir return a folder, which Android can
            // return as null otherwise; the file below needs that folder.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // One file in each place that log out or clear cache must remove: the external cache,
            // CacheCompat's http_cache folder and the WebView's Local Storage.
            File external = touch(new File(host.app.getExternalCacheDir(), "a"));
            File http = touch(new File(CacheCompat.getCacheDir(host.app, "http_cache"), "b"));
            File storage = touch(new File(host.app.getDir("webview", Context.MODE_PRIVATE), "Local Storage"));
            // Login keys that log out must clear. hideAdvanceConfig false is the state that four
            // LEFT presses reach in SettingGridTest, where the grid grows from 10 rows to 18.
            CacheHelper.cache("UserId", "u1");
            CacheHelper.cache("token", "t1");
            CacheHelper.cache("hideAdvanceConfig", false);

            Activity grid = host.start(new Intent(host.app, SettingActivityV2.class));
            Rows.row(grid, GRID, "插件列表").performClick();
            // runUntil gets a condition and a 2,000 bound, and the assertion follows it because
            // the wait may end without the condition having become true.
            host.runUntil(() -> host.top() instanceof ProxyActivity, 2_000);
            assertTrue(host.top() instanceof ProxyActivity);
            host.top().finish();

            Rows.row(grid, GRID, "退出登录").performClick();
            // A null default gives null only when the key is absent, so these checks prove removal
            // rather than an emptied value.
            assertNull(CacheHelper.getCacheString("UserId", null));
            assertNull(CacheHelper.getCacheString("token", null));
            assertFalse(storage.exists());
            assertEquals(grid.getString(R.string.notice_reload_app_toast), ShadowToast.getTextOfLatestToast());

            Rows.row(grid, GRID, "清空缓存").performClick();
            // Clear cache removes the whole mini-app folder, not just its contents, along with the
            // http and external cache files; the Local Storage file had already gone with log out.
            assertFalse(miniApps.exists());
            assertFalse(http.exists());
            assertFalse(external.exists());
            assertEquals(grid.getString(R.string.notice_reload_app_toast), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Creates the file and its parent folders. createNewFile gives false when the file already
     * exists, which the exists check accepts; any other outcome fails the assertion.
     */
    private static File touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile() || file.exists());
        return file;
    }
}
