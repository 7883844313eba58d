/*
 * Defines the contract a concrete media player fills. init builds the player's view inside a
 * parent, open loads a file path, and play, pause, stop and seekTo drive playback. A
 * MediaPlayerEvents listener is told of frames, buffering, progress, errors and teardown. The PS_
 * constants give subclasses bit flags for tracking state. setScaleMode, sendCommand and
 * refreshSurface are optional hooks whose defaults do nothing and return false where they return a
 * value.
 */
package com.britenia.sunday.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public abstract class MediaPlayerBase {
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    /**
     * Every callback receives the player that raised it, so one listener can serve several
     * players.
     */
    public interface MediaPlayerEvents {
        boolean onFirstFrame(MediaPlayerBase mpb);

        boolean onComplete(MediaPlayerBase mpb);

        boolean onError(MediaPlayerBase mpb, int what, String message);

        boolean onPrepared(MediaPlayerBase mpb);

        boolean onProgress(MediaPlayerBase mpb, long currentMills);

        boolean onBuffering(MediaPlayerBase mpb, boolean isStart, float percent);

        boolean onSeekComplete(MediaPlayerBase mpb, long msec);

        void onDestroy(MediaPlayerBase mpb);

        void onVideoSizeChanged(MediaPlayerBase mpb, int width, int height);
    }

    /**
     * 播放器状态
     */
    protected final static int PS_PLAYING       = 0x1;
    /**
     * Each state is its own bit, so several states combine with OR in one int and can be tested by
     * masking: PS_PLAYING | PS_BUFFERING is 0x5.
     */
    protected final static int PS_PREPARING     = 0x2;
    protected final static int PS_BUFFERING     = 0x4;
    protected final static int PS_SEEKING       = 0x8;
    protected final static int PS_SEEK_AGAIN    = 0x10; // seek结束过程中,又执行seek
    protected final static int PS_STOPPED       = 0x1000;
    protected final static int PS_ERROR         = 0x800;
    protected final static int PS_PREPARED      = 0x2000;
    protected final static int PS_RELEASED      = 0x4000;
    protected final static int PS_UNINITIALIZED = 0x8000;
    protected final static int PS_SURFACE_LOST  = 0x10000;
    protected final static int PS_REBUILD       = 0x20000;

    /**
     * Starts as a fixed prefix that setTag extends.
     */
    protected String PLAYERTAG   = "britenia_player_";
    protected String tag;

    public abstract View init(Context context, ViewGroup parent);

    public abstract void updateProgress();

    /**
     * Returns false unless a subclass overrides it to support the mode.
     */
    public boolean setScaleMode(int mode) {
        return false;
    }

    public abstract void setMuted(boolean muted);

    public abstract boolean open(String filePath);

    public abstract boolean play();

    public abstract boolean pause();

    public abstract boolean stop();

    public abstract boolean seekTo(long progress);

    public abstract boolean isPlaying();

    public abstract Bitmap getBitmap();

    public abstract void destroy();

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract void setEventListener(MediaPlayerEvents event);

    public void setTag(String tag) {
        this.tag = tag;
        // Appends rather than replaces, so a second call yields "britenia_player_" followed by both
        // tags.
        this.PLAYERTAG += tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Returns false for every command unless a subclass overrides it.
     */
    public boolean sendCommand(String name, Bundle param) {
        return false;
    }

    public void refreshSurface(boolean isResizeSurface) {
    }
}
