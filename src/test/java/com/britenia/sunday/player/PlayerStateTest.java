package com.britenia.sunday.player;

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
import static org.junit.Assert.assertNull;

/**
 * invokePlayerFunc as the player's state allows: unknown player, bad or missing arguments answer
 * "-1"; play without autoplay stops at the start position; pause tells the page only while playing;
 * seekTo, resize (reading the view's layout asks no new layout), full screen and dispose.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.PageScripts.class)
public class PlayerStateTest {

    @Test
    public void bridgeCallsFollowPlayerState() throws Exception {
        try (PlayerPage p = new PlayerPage()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p.video), new MediaInfo(10_000, 100));
            String id = p.create(100, 50, 640, 360);
            assertEquals("-1", p.call("invokePlayerFunc", "no-such-player", "pause"));
            assertEquals("-1", p.call("invokePlayerFunc", id, "play", "{\"autoplay\":true}"));
            assertEquals("-1", p.call("invokePlayerFunc", id, "play"));

            p.play(id, p.video, ",\"seekTo\":4000");
            p.host.runUntil(() -> p.events().contains("play"), 2_000);
            assertEquals("4000", p.call("invokePlayerFunc", id, "progress"));
            assertEquals("false", p.call("invokePlayerFunc", id, "hasStarted"));
            assertEquals("true", p.call("invokePlayerFunc", id, "isPaused"));
            assertEquals(640, p.player().getWidth());

            p.call("invokePlayerFunc", id, "resume");
            assertEquals("true", p.call("invokePlayerFunc", id, "hasStarted"));
            p.call("invokePlayerFunc", id, "pause");
            p.call("invokePlayerFunc", id, "pause");
            assertEquals("-1", p.call("invokePlayerFunc", id, "seekTo", "later"));
            assertEquals("0", p.call("invokePlayerFunc", id, "seekTo", "8000"));
            p.host.step(100);
            assertEquals("8000", p.call("invokePlayerFunc", id, "progress"));
            assertEquals(Arrays.asList("ready", "canplay", "play", "resume", "pause", "seeking", "play"), p.events());

            assertEquals("-1", p.call("invokePlayerFunc", id, "resize", "{x:"));
            assertEquals("-1", p.call("invokePlayerFunc", id, "resize"));
            p.call("invokePlayerFunc", id, "resize", "{\"x\":0,\"y\":0,\"width\":480,\"height\":270}");
            p.host.step(100);
            assertEquals(480, p.player().getWidth());
            p.player().getLayoutParams(); // as the parent's layout pass reads them
            assertFalse(p.player().isLayoutRequested());
            p.call("invokePlayerFunc", id, "enterFullScreen");
            p.host.step(100);
            assertEquals(960, p.player().getWidth());
            p.call("invokePlayerFunc", id, "exitFullScreen");
            p.host.step(100);
            assertEquals(480, p.player().getWidth());

            assertEquals("0", p.call("invokePlayerFunc", id, "dispose"));
            p.host.step(100);
            assertEquals("dispose", p.events().get(p.events().size() - 1));
            assertNull(p.player());
            assertEquals("-1", p.call("invokePlayerFunc", id, "progress"));
        }
    }
}
