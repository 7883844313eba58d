package com.britenia.sunday.player;

import android.view.KeyEvent;
import android.widget.TextView;

import com.britenia.sunday.R;
import com.britenia.sunday.driver.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The remote's keys reach a full-screen player with controls only: centre pauses and plays, left or
 * right held moves a preview 5 s a tick and seeks on release (kept 10 ms inside the media), back
 * stops and ends only when pressed again within 3 s. Controls shown again tell the duration that
 * came while they were hidden.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.PageScripts.class)
public class PlayerKeyTest {

    @Test
    public void remoteKeysControlFullScreenPlayerWithControls() throws Exception {
        try (PlayerPage p = new PlayerPage()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p.video), new MediaInfo(60_000, 100));
            String id = p.create(0, 0, 960, 540);
            // controls shown again tell the duration that came while they were hidden
            String slow = p.server.url() + "/media/slow.mp4";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow), new MediaInfo(60_000, 6_000));
            p.play(id, slow, ",\"autoplay\":true,\"controls\":true");
            p.host.step(6_500); // the controls hide after 5 s, the media is ready after 6 s
            p.host.key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN, 0);
            assertEquals("00:01:00", ((TextView) p.player().findViewById(R.id.tv_duration)).getText().toString());
            p.host.key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP, 0);

            p.play(id, p.video, ",\"autoplay\":true");
            p.host.step(500);
            p.press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("true", p.call("invokePlayerFunc", id, "hasStarted"));

            p.play(id, p.video, ",\"autoplay\":true,\"controls\":true");
            p.host.step(500);
            int from = p.events().size();
            p.press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("true", p.call("invokePlayerFunc", id, "isPaused"));
            p.press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("true", p.call("invokePlayerFunc", id, "hasStarted"));
            p.press(KeyEvent.KEYCODE_DPAD_CENTER);
            long begin = Long.parseLong(p.call("invokePlayerFunc", id, "progress"));

            p.host.key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN, 0);
            p.host.step(50);
            p.host.key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN, 1);
            assertEquals(begin, Long.parseLong(p.call("invokePlayerFunc", id, "progress")));
            p.host.key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP, 0);
            p.host.step(100);
            long moved = Long.parseLong(p.call("invokePlayerFunc", id, "progress")) - begin;
            assertTrue(moved + "", moved > 0 && moved % 5000 == 0);
            hold(p, KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("10", p.call("invokePlayerFunc", id, "progress"));
            hold(p, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals("59990", p.call("invokePlayerFunc", id, "progress"));

            p.press(KeyEvent.KEYCODE_BACK);
            assertTrue(p.host.shownTexts().contains("再按一次返回键退出"));
            p.host.step(3_100);
            assertFalse(p.host.shownTexts().contains("再按一次返回键退出"));
            p.press(KeyEvent.KEYCODE_BACK);
            p.press(KeyEvent.KEYCODE_BACK);
            p.host.step(100);
            assertEquals(Arrays.asList("pause", "resume", "pause", "seeking", "play", "seeking", "play", "seeking",
                    "play", "dispose", "ended"), p.events().subList(from, p.events().size()));
        }
    }

    private static void hold(PlayerPage p, int keyCode) throws Exception {
        p.host.key(keyCode, KeyEvent.ACTION_DOWN, 0);
        p.host.step(500);
        p.host.key(keyCode, KeyEvent.ACTION_UP, 0);
        p.host.step(100);
    }
}
