package com.britenia.sunday.player;

import android.media.MediaPlayer;
import android.view.SurfaceView;

import com.britenia.sunday.driver.AppDriver;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.player.impl.ExoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The media player's events as the page gets them: the video's size (loadedmetadata, and the
 * surface fitted to it), buffering, looping (the media is opened again instead of ending), and a
 * media that can't be opened (error with its message); then the same through ExoAndroidPlayer (over
 * the ExoPlayer stand-in) with the switch app.feature.exoplayer on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.PageScripts.class)
public class PlayerEventTest {

    @Test
    public void mediaEventsReachPage() throws Exception {
        try (PlayerPage p = new PlayerPage()) {
            MediaInfo info = new MediaInfo(2_000, 100);
            info.scheduleEventAtOffset(200, (mp, shadow) -> {
                // as Android's media framework does once the decoder knows the size
                MediaPlayer.OnVideoSizeChangedListener l = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
                l.onVideoSizeChanged(mp, 640, 480);
            });
            info.scheduleBufferUnderrunAtOffset(500, 300);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p.video), info);
            String broken = p.server.url() + "/media/broken.mp4";
            ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("no such media"));

            String id = p.create(0, 0, 960, 540);
            p.play(id, p.video, ",\"loop\":true");
            p.host.runUntil(() -> p.events().contains("canplay"), 2_000);
            p.call("invokePlayerFunc", id, "resume");
            p.host.runUntil(() -> p.events().contains("loadedmetadata"), 1_000);
            List<SurfaceView> surfaces = new ArrayList<>();
            Host.collect(p.player(), SurfaceView.class, surfaces);
            assertEquals(720, surfaces.get(0).getLayoutParams().width);
            p.host.runUntil(() -> p.events().lastIndexOf("canplay") > 1, 5_000);
            assertEquals(Arrays.asList("ready", "canplay", "resume", "loadedmetadata", "buffering", "waiting", "play",
                    "progress", "progress", "dispose", "ready", "canplay"), p.events());
            assertEquals("{\"target\":{\"children\":[{\"videoWidth\":640,\"videoHeight\":480}]}}",
                    p.argsOf("loadedmetadata").optJSONObject(1).optString("value"));

            p.play(id, broken, ",\"autoplay\":true");
            p.host.step(100);
            assertEquals("no such media", p.argsOf("error").optJSONObject(1).optString("value"));

            // the switch app.feature.exoplayer: ExoAndroidPlayer, its states told as ExoPlayer reports them
            CacheHelper.cache("app.feature.exoplayer", true);
            String live = p.server.url() + "/media/live.m3u8";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new MediaInfo(1_500, 100));
            int from = p.events().size();
            p.play(id, live, ",\"autoplay\":true");
            p.host.runUntil(() -> p.events().contains("ended"), 5_000);
            assertEquals(Arrays.asList("buffering", "waiting", "buffering", "waiting", "play", "ready", "canplay", "ended"),
                    p.events().subList(from, p.events().size()));
            List<ExoPlayerView> exo = new ArrayList<>();
            Host.collect(p.player(), ExoPlayerView.class, exo);
            assertEquals(1, exo.size());
        }
    }
}
