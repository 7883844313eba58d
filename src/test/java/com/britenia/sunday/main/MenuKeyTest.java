/*
 * Presses MENU on a loaded index page, checks that the exit menu shows the exit, restart, reset
 * and cancel texts, and cancels it. A second MENU gives a new dialog. Reset then removes the
 * mini-app directory and the http cache at once, and the restart comes 1 s after the click.
 */
package com.britenia.sunday.main;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

import com.britenia.common.cache.CacheCompat;
import com.britenia.sunday.R;
import com.britenia.sunday.StandInServer;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.views.FullscreenExitDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * MENU on the index page opens the exit menu: cancel closes it, reset clears the caches and
 * restarts the app (the launcher activity is scheduled again and the process ends).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuKeyTest {

    @Test
    public void menuCancelThenResetClearsCacheAndRestarts() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Host host = new Page(server).host;

            host.key(KeyEvent.KEYCODE_MENU);
            Dialog menu = host.dialog();
            assertTrue(String.valueOf(menu), menu instanceof FullscreenExitDialog);
            // Compared against the app's string resources, not literals, so the check does not
            // depend on the wording.
            assertTrue(host.shownTexts().containsAll(Arrays.asList(
                    host.app.getString(R.string.exit_app), host.app.getString(R.string.fs_restart),
                    host.app.getString(R.string.fs_reset), host.app.getString(R.string.btn_cancel))));
            menu.findViewById(R.id.btn_fs_cancel).performClick();
            host.step(0);
            assertNull(host.dialog());

            host.key(KeyEvent.KEYCODE_MENU);
            Dialog again = host.dialog();
            assertNotSame(menu, again);
            // Must be non-empty before reset, or its removal would prove nothing.
            File miniApps = host.app.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE);
            File httpCache = CacheCompat.getCacheDir(host.app, "http_cache");
            assertTrue(miniApps.list().length > 0);
            again.findViewById(R.id.btn_fs_reset).performClick();
            // The dialog is gone and both directories are deleted right after the click, before
            // any step.
            assertNull(host.dialog());
            assertFalse(miniApps.exists() || httpCache.exists());

            // 900 ms and then 100 ms more: the restart is due exactly 1 s after reset.
            host.step(900);
            assertFalse(host.restarted());
            host.step(100);
            assertTrue(host.restarted());
        }
    }
}
