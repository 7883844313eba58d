/*
 * Wraps an ExoPlayer SimpleExoPlayer behind the MediaPlayerBase interface and renders it into an
 * ExoPlayerView. init creates the view and the player, and it must run before open, because open
 * uses the player directly. open picks an HLS or progressive source from the URI and prepares it.
 * Two inner listeners turn ExoPlayer callbacks into MediaPlayerEvents calls on the one listener
 * stored by setEventListener. The prepared flag is cleared by open and set on the first READY
 * state, so onPrepared fires once per URL while onBuffering fires on every BUFFERING or READY
 * change.
 */
package com.britenia.sunday.player.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.britenia.common.Logger;
import com.britenia.sunday.player.MediaPlayerBase;

public class ExoAndroidPlayer extends MediaPlayerBase {

    private MediaPlayerEvents _listener;
    private SimpleExoPlayer player;
    private DefaultDataSourceFactory mediaDataSourceFactory;
    private DefaultDataSourceFactory manifestDataSourceFactory;
    private ExoPlayerView view;
    /**
     * Set on the first STATE_READY after open, so onPrepared is reported once per URL even though
     * READY comes back after each buffering stall or seek.
     */
    private boolean prepared = false;

    public ExoAndroidPlayer(Context ctx) {
    }

    @Override
    public View init(Context ctx, ViewGroup parent) {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>init");

        final ExoPlayerView playerView = new ExoPlayerView(ctx);
        view = playerView;
        initPlayer(ctx);
        parent.addView(playerView);
        // Once the video surface exists, put it on top of the window
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                View surfaceView = playerView.getVideoSurfaceView();
                // Only a SurfaceView gets the z-order calls; any other View type returned here is
                // left as it is.
                if (surfaceView instanceof SurfaceView) {
                    ((SurfaceView) surfaceView).setZOrderOnTop(true);
                    ((SurfaceView) surfaceView).setZOrderMediaOverlay(true);
                }
            }
        }, 100);
        return view;
    }

    @Override
    public void setEventListener(MediaPlayerEvents listener) {
        _listener = listener;
    }

    private void initPlayer(Context ctx) {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>initPlayer");

        // DefaultDataSourceFactory
        // Produces DataSource instances through which media data is loaded.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Media data is loaded through a factory that reports to the bandwidth meter, and the
        // adaptive selection factory lets DefaultTrackSelector switch between video variants.
        mediaDataSourceFactory = new DefaultDataSourceFactory(ctx, Util.getUserAgent(ctx, "ZLZP Sunday/5.1"), bandwidthMeter);
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        manifestDataSourceFactory = new DefaultDataSourceFactory(ctx, Util.getUserAgent(ctx, "ZLZP Sunday/5.1"));
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        player = ExoPlayerFactory.newSimpleInstance(ctx, trackSelector);

        player.addVideoListener(new MyVideoListener());
        player.addListener(new MyEventListener());
        // On the path through init, view is already set, so the player is attached to the view
        // here.
        if (view != null) {
            view.setPlayer(player);
        }
    }

    @Override
    public long getDuration() {
        // Returns 0 before a player exists; otherwise ExoPlayer's own value in milliseconds, which
        // is C.TIME_UNSET while the duration is unknown.
        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public boolean seekTo(long pos) {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>seekTo");
        if (player != null) {
            player.seekTo(pos);
        }
        return true;
    }

    @Override
    public boolean stop() {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>stop");
        if (player != null) {
            // stop(true) also resets the player and drops its media source, so open must be called
            // again before play has anything to play.
            player.stop(true);
        }
        return true;
    }

    @Override
    public boolean pause() {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>pause");
        if (player != null) {
            // Only clears playWhenReady; the player keeps its buffered media, and play resumes it
            // by setting the flag again.
            player.setPlayWhenReady(false);
        }
        return true;
    }

    @Override
    public boolean play() {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>play");
        if (player != null) {
            player.setPlayWhenReady(true);
        }
        return true;
    }

    @Override
    public boolean open(String url) {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>open url=" + url);
        // Cleared before prepare so the next STATE_READY for this new source reports onPrepared
        // again.
        prepared = false;
        Uri uri = Uri.parse(url);
        MediaSource mediaSource = buildMediaSource(uri);
        player.prepare(mediaSource, true, false);// reset position, keep state
        return true;
    }

    private MediaSource buildMediaSource(Uri uri) {
        // The type is inferred from the URI's file extension: ".../index.m3u8" gives TYPE_HLS and
        // ".../clip.mp4" gives TYPE_OTHER, while DASH (.mpd) and SmoothStreaming (.ism) reach the
        // default branch and throw out of open.
        @C.ContentType int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    @Override
    public void updateProgress() {
    }

    @Override
    public void destroy() {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>destroy");
        if (player != null) {
            // stop(true) drops the media source before release frees the player's codecs and
            // threads.
            player.stop(true);
            player.release();
        }
    }

    /**
     * Forwards size changes and the first rendered frame, passing this wrapper rather than the
     * ExoPlayer instance as the player argument.
     */
    private class MyVideoListener implements VideoListener {

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>onVideoSizeChanged " + width + "x" + height);
            if (_listener != null) {
                _listener.onVideoSizeChanged(ExoAndroidPlayer.this, width, height);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>onRenderedFirstFrame");
            if (_listener != null) {
                _listener.onFirstFrame(ExoAndroidPlayer.this);
            }
        }
    }

    private class MyEventListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // STATE_IDLE has no case, so entering idle, for example after stop, sends no event.
            switch (playbackState) {
                case Player.STATE_BUFFERING: {
                    Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>buffering");
                    if (_listener != null) {
                        // The speed argument is always 0, because no download speed is measured
                        // here.
                        _listener.onBuffering(ExoAndroidPlayer.this, true, 0);
                    }
                    break;
                }
                case Player.STATE_ENDED: {
                    Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>complete");
                    if (_listener != null) {
                        _listener.onComplete(ExoAndroidPlayer.this);
                    }
                    break;
                }
                case Player.STATE_READY: {
                    if (_listener != null) {
                        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>buffered");
                        // READY ends buffering, and the first time after open it also announces
                        // preparation, so onBuffering(false) always arrives before onPrepared.
                        _listener.onBuffering(ExoAndroidPlayer.this, false, 0);
                    }
                    if (_listener != null && !prepared) {
                        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>prepared");
                        prepared = true;
                        _listener.onPrepared(ExoAndroidPlayer.this);
                    }
                    break;
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>onPlayerError");
            if (_listener != null) {
                // error.type is ExoPlaybackException's source, renderer or unexpected code, passed
                // on as the numeric error code.
                _listener.onError(ExoAndroidPlayer.this, error.type, error.getLocalizedMessage());
            }
        }

        @Override
        public void onSeekProcessed() {
            Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>onSeekProcessed");
            if (_listener != null) {
                _listener.onSeekComplete(ExoAndroidPlayer.this, player.getCurrentPosition());
            }
        }
    }

    @Override
    public boolean isPlaying() {
        if (player != null) {
            // Counts as playing only when READY and playWhenReady are both true, so buffering with
            // playWhenReady set returns false.
            return player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
        }
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public void setMuted(boolean mute) {
        // Volume 0 mutes and 1 restores full gain; the player must already exist from init.
        player.setVolume(mute ? 0 : 1);
    }
}
