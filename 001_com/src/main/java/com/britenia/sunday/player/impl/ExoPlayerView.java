/*
 * Wraps a full-size SurfaceView in a frame so the player's video has a view to render into.
 * setPlayer binds a SimpleExoPlayer's video output to that surface, and getVideoSurfaceView
 * exposes it.
 */
package com.britenia.sunday.player.impl;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The view of ExoAndroidPlayer: a SurfaceView filling this frame, on which the bound player shows
 * its video.
 */
public class ExoPlayerView extends FrameLayout {

    private final SurfaceView surfaceView;

    public ExoPlayerView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    /**
     * Only attaches the surface; the player is not kept here, so detaching is left to the player.
     */
    public void setPlayer(SimpleExoPlayer player) {
        player.setVideoSurfaceView(surfaceView);
    }
}
