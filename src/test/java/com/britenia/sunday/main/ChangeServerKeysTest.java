/*
 * Starts the app against a port where nothing listens, keys UP, DOWN, LEFT, RIGHT on the splash
 * screen, and expects the change-server activity on top. It then goes back and opens a server on
 * that same port so loading can finish. Once the page is up, the same sequence must start no
 * activity.
 */
package com.britenia.sunday.main;

import android.app.Activity;
import android.view.KeyEvent;

import com.britenia.sunday.R;
import com.britenia.sunday.StandInServer;
import com.britenia.sunday.activities.ChangeIndexUrlActivity;
import com.britenia.sunday.activities.SplashActivity;
import com.britenia.sunday.driver.AppDriver.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hidden key sequence UP, DOWN, LEFT, RIGHT opens the change-server screen from the main
 * screen while it is still loading (here: waiting for a server that does not answer yet); once the
 * web engine is up, the D-pad keys belong to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeServerKeysTest {

    private static final int[] SEQUENCE = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT};

    @Test
    public void sequenceOpensChangeServerScreenWhileLoading() throws Exception {
        int port;
        // The server is closed at once and only its port is kept, so the app points at a port with
        // no listener.
        try (StandInServer down = new StandInServer()) {
            port = down.port();
        }
        Host host = new Host();
        host.useServer("http://127.0.0.1:" + port);
        host.launch();
        // Two zero-length steps let the launch reach the splash screen before it is checked.
        host.step(0);
        host.step(0);
        Activity main = host.top();
        assertTrue(String.valueOf(main), main instanceof SplashActivity);

        for (int key : SEQUENCE) {
            host.key(key);
        }
        host.step(0);
        Activity change = host.top();
        assertTrue(String.valueOf(change), change instanceof ChangeIndexUrlActivity);
        change.findViewById(R.id.btn_back).performClick();

        // Reopening on the saved port lets the still waiting main screen reach its page without
        // any change of server.
        try (StandInServer server = new StandInServer(port)) {
            host.runUntil(host::pageFinished, 60_000);
            // The very same instance is on top, so the change-server screen did not replace the
            // main screen.
            assertSame(main, host.top());
            for (int key : SEQUENCE) {
                host.key(key);
            }
            // Nothing was started by the second sequence: the page owns the D-pad now.
            assertNull(shadowOf(host.app).peekNextStartedActivity());
        }
    }
}
