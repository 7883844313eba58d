package com.britenia.sunday.player;

import android.media.MediaPlayer;

import com.britenia.sunday.driver.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The page's native video player: the index page creates a player over itself through the bridge
 * briteniaExt and plays a video to its end; the player's events come back to the page's callback.
 * The device's media player is Robolectric's, which plays the media registered with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.PageScripts.class)
public class PlayerTest {

    @Test
    public void pagePlaysVideoToItsEnd() throws Exception {
        try (PlayerPage p = new PlayerPage()) {
            MediaInfo info = new MediaInfo(3_500, 100);
            info.scheduleInfoAtOffset(40, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p.video), info);

            String id = p.create(100, 50, 640, 360);
            assertEquals("0", p.play(id, p.video, ",\"autoplay\":true"));
            assertTrue(p.player().isShown());
            p.host.runUntil(() -> p.events().contains("ended"), 10_000);

            // (Robolectric's media player runs a scheduled event twice when started in onPrepared)
            assertEquals(Arrays.asList("ready", "canplay", "play", "progress", "ended"),
                    p.events().stream().distinct().collect(Collectors.toList()));
            assertEquals("3500", p.call("invokePlayerFunc", id, "duration"));
        }
    }
}
