/*
 * Presses back three times on a loaded index page, one for each stage. The page's onKeydown script
 * answering true consumes the key. Answering false with history present makes the WebView go back.
 * Answering false with no history left opens the exit menu. The exit button is then clicked under
 * a temporary SecurityManager, so that System.exit throws instead of stopping the JVM that runs
 * the tests. The test checks the exit status, that the process was marked killed, and that no
 * restart was scheduled.
 */
package com.britenia.sunday.main;

import android.app.Dialog;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.britenia.sunday.R;
import com.britenia.sunday.StandInServer;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.views.FullscreenExitDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Back on the index page goes to the page first (onKeydown('back')), then to the WebView's history,
 * and only then opens the exit menu, whose exit button ends the process. App.exitApp() ends in
 * System.exit: on JDK 17 a SecurityManager set for that click turns it into an exception.
 */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

    @Test
    public void backGoesToPageThenHistoryThenMenu() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Page index = new Page(server);
            Host host = index.host;
            WebView page = index.webView;

            host.key(KeyEvent.KEYCODE_BACK);
            // answerScript returns the script the key sent and feeds it the given result. "true"
            // means the page handled back itself, so no dialog may appear.
            assertEquals("briteniaExt && briteniaExt.onKeydown && briteniaExt.onKeydown('back')",
                    host.answerScript(page, "true"));
            assertNull(host.dialog());

            // the page went on to a second entry of its own
            shadowOf(page).pushEntryToHistory(server.url() + "/ott/main");
            // Two entries give the WebView something to go back to. History is used only after the
            // page answers false.
            shadowOf(page).pushEntryToHistory(server.url() + "/ott/main#detail");
            host.key(KeyEvent.KEYCODE_BACK);
            host.answerScript(page, "false");
            assertEquals(1, shadowOf(page).getGoBackInvocations());
            assertNull(host.dialog());

            // After the one goBack the shadow history sits at its first entry. This third false
            // answer therefore finds nothing to go back to, and the menu opens.
            host.key(KeyEvent.KEYCODE_BACK);
            host.answerScript(page, "false");
            Dialog menu = host.dialog();
            assertTrue(String.valueOf(menu), menu instanceof FullscreenExitDialog);

            SecurityManager before = System.getSecurityManager();
            // Every other permission is allowed so the test runner keeps working. Only exit
            // becomes an exception, and it carries the status.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(java.security.Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }
            });
            try {
                menu.findViewById(R.id.btn_fs_exit).performClick();
                // Reached only if the click never got as far as System.exit.
                fail("no exit");
            } catch (SecurityException e) {
                assertEquals("exit 0", e.getMessage());
            } finally {
                // Restored in finally so that later tests run without this manager even when an
                // assertion above fails.
                System.setSecurityManager(before);
            }
            // Besides the exit, the kill of the app's own pid must have been requested, and ending
            // the app here must not count as a restart.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertFalse(host.restarted());
        }
    }
}
