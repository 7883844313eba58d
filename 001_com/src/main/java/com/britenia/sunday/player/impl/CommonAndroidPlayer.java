/*
 * Drives one MediaPlayer through a state kept as PS_* bit flags. init creates the surface and
 * player and leaves them stopped. open resets the player and starts asynchronous preparation.
 * play, pause and seekTo act only once the media is prepared. Calls made while preparing are
 * remembered in pendingSeek and playWhenPrepared and replayed by the prepared callback. A
 * main-looper Handler runs the progress tick, which reposts itself only while playing; every path
 * that leaves playing removes it.
 */
package com.britenia.sunday.player.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.common.Logger;
import com.britenia.sunday.player.MediaPlayerBase;

import java.io.IOException;

/**
 * The default player: adapts android.media.MediaPlayer to MediaPlayerBase, shows the video on a
 * SurfaceView added to the given parent, and turns MediaPlayer callbacks into MediaPlayerEvents
 * calls on the registered listener. While playing, the position is reported every second.
 */
public class CommonAndroidPlayer extends MediaPlayerBase {

    private static final long PROGRESS_INTERVAL = 1000;

    private final boolean zOrderOnTop;
    private final boolean zOrderMediaOverlay;
    private MediaPlayerEvents _listener;
    private MediaPlayer player;
    private SurfaceView view;
    /**
     * Bound to the main looper, so the progress tick, and the onProgress calls it makes, run on
     * the UI thread whichever thread started playback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Combined with | and cleared with &~, so buffering and seeking can sit on top of prepared or
     * playing; PS_PREPARING is compared with == and is only ever assigned alone.
     */
    private int state = PS_UNINITIALIZED;
    /**
     * A seek or a play asked for while the media is still being prepared; done once it is.
     */
    private long pendingSeek = -1;
    /**
     * Set by play and cleared by pause while preparing; open clears it for new media.
     */
    private boolean playWhenPrepared = false;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // The loop ends by not reposting once playback has ended or paused.
            if (isPlaying()) {
                updateProgress();
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    /**
     * @param zOrderOnTop        the surface is put above the window (SurfaceView.setZOrderOnTop)
     * @param zOrderMediaOverlay the surface is put above other media surfaces but below the window
     *                           (SurfaceView.setZOrderMediaOverlay)
     */
    public CommonAndroidPlayer(boolean zOrderOnTop, boolean zOrderMediaOverlay) {
        this.zOrderOnTop = zOrderOnTop;
        this.zOrderMediaOverlay = zOrderMediaOverlay;
    }

    @Override
    public View init(Context context, ViewGroup parent) {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>init");
        view = new SurfaceView(context);
        if (zOrderOnTop) {
            view.setZOrderOnTop(true);
        }
        if (zOrderMediaOverlay) {
            view.setZOrderMediaOverlay(true);
        }
        // The surface may appear after open or be destroyed during playback, so the display is
        // attached and detached here each time rather than once.
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
        // The surface is created asynchronously after the view is attached, so surfaceCreated may
        // run after initPlayer and attach the display then.
        parent.addView(view);
        initPlayer();
        return view;
    }

    private void initPlayer() {
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>prepared");
                // Assigned alone, which drops the preparing value and any buffering bit.
                state = PS_PREPARED;
                if (_listener != null) {
                    _listener.onPrepared(CommonAndroidPlayer.this);
                }
                // The listener may have stopped or destroyed the player.
                if (state != PS_PREPARED) {
                    return;
                }
                // Runs before the queued play so playback starts at the requested position; seekTo
                // clears pendingSeek.
                if (pendingSeek >= 0) {
                    seekTo(pendingSeek);
                }
                if (playWhenPrepared) {
                    play();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>complete");
                // Back to prepared rather than stopped, so play can start the finished media again
                // without reopening it.
                state = PS_PREPARED;
                // Playback has ended, so the tick is cancelled here instead of waiting for it to
                // see isPlaying false.
                handler.removeCallbacks(progressTick);
                if (_listener != null) {
                    _listener.onComplete(CommonAndroidPlayer.this);
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>seek complete");
                // Clears only the seeking bit and keeps playing or prepared as they were.
                state &= ~PS_SEEKING;
                if (_listener != null) {
                    // getCurrentPosition gives 0 if the state is no longer prepared or playing
                    // when the seek finishes.
                    _listener.onSeekComplete(CommonAndroidPlayer.this, getCurrentPosition());
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Handled here, so MediaPlayer does not call the completion listener as well.
                fail(what, "MediaPlayer error " + what + ", " + extra);
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // With no listener, info events are left unhandled and the buffering bit is not
                // tracked.
                if (_listener == null) {
                    return false;
                }
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        // The listener's return value goes back to MediaPlayer as whether the
                        // event was handled.
                        state |= PS_BUFFERING;
                        return _listener.onBuffering(CommonAndroidPlayer.this, true, 0);
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        state &= ~PS_BUFFERING;
                        return _listener.onBuffering(CommonAndroidPlayer.this, false, 0);
                    case MEDIA_INFO_VIDEO_RENDERING_START:
                        return _listener.onFirstFrame(CommonAndroidPlayer.this);
                }
                return false;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (_listener != null) {
                    _listener.onVideoSizeChanged(CommonAndroidPlayer.this, width, height);
                }
            }
        });
        // No data source yet; play, pause and seekTo return false until open succeeds.
        state = PS_STOPPED;
    }

    @Override
    public void setEventListener(MediaPlayerEvents listener) {
        _listener = listener;
    }

    private boolean isPrepared() {
        // Buffering or seeking bits may also be set; only prepared or playing count, so the error,
        // stopped, preparing and released states fail.
        return player != null && (state & (PS_PREPARED | PS_PLAYING)) != 0;
    }

    private void fail(int what, String message) {
        Logger.e(PLAYERTAG, ">>>>>>>>>>>>>>>error " + message);
        // Replaces every other bit, so the player is usable again only after open resets it.
        state = PS_ERROR;
        handler.removeCallbacks(progressTick);
        if (_listener != null) {
            _listener.onError(this, what, message);
        }
    }

    @Override
    public boolean open(String filePath) {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>open url=" + filePath);
        if (player == null) {
            return false;
        }
        // Cancels the tick and any actions queued for the previous media before the player is
        // reset.
        handler.removeCallbacks(progressTick);
        pendingSeek = -1;
        playWhenPrepared = false;
        try {
            // reset returns the MediaPlayer to idle from any state, which setDataSource requires.
            player.reset();
            player.setDataSource(filePath);
            SurfaceHolder holder = view.getHolder();
            // Attaches the display only to a valid surface; otherwise surfaceCreated attaches it
            // later.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                player.setDisplay(holder);
            }
            // Set before prepareAsync so that play, pause or seekTo called right after open are
            // queued rather than rejected.
            state = PS_PREPARING;
            player.prepareAsync();
            return true;
        } catch (IOException | RuntimeException e) {
            // Covers setDataSource I/O failures and state or argument exceptions; a null message
            // becomes the text "null" through String.valueOf.
            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, String.valueOf(e.getMessage()));
            return false;
        }
    }

    @Override
    public boolean play() {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>play");
        if (state == PS_PREPARING) {
            // Reports success because playback will start once prepared; a pause before then
            // cancels it.
            playWhenPrepared = true;
            return true;
        }
        if (!isPrepared()) {
            return false;
        }
        player.start();
        // Swaps prepared for playing and keeps any buffering or seeking bits.
        state = (state & ~PS_PREPARED) | PS_PLAYING;
        handler.removeCallbacks(progressTick);
        // The first report comes one interval after start; removing the tick first keeps a second
        // play call from running two loops.
        handler.postDelayed(progressTick, PROGRESS_INTERVAL);
        return true;
    }

    @Override
    public boolean pause() {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>pause");
        if (state == PS_PREPARING) {
            // Cancels a play queued while preparing; a queued seek is kept.
            playWhenPrepared = false;
            return true;
        }
        if (!isPrepared()) {
            return false;
        }
        // Pausing while already paused does nothing and still returns true.
        if ((state & PS_PLAYING) != 0) {
            player.pause();
            state = (state & ~PS_PLAYING) | PS_PREPARED;
        }
        handler.removeCallbacks(progressTick);
        return true;
    }

    @Override
    public boolean stop() {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>stop");
        handler.removeCallbacks(progressTick);
        if (player == null) {
            return false;
        }
        // MediaPlayer accepts stop from preparing, prepared, started or paused, so stopped and
        // error states skip the call.
        if (isPrepared() || state == PS_PREPARING) {
            player.stop();
        }
        state = PS_STOPPED;
        return true;
    }

    @Override
    public boolean seekTo(long progress) {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>seekTo " + progress);
        if (state == PS_PREPARING) {
            // Only the last seek asked for during preparation is kept.
            pendingSeek = progress;
            return true;
        }
        if (!isPrepared()) {
            return false;
        }
        pendingSeek = -1;
        state |= PS_SEEKING;
        // MediaPlayer.seekTo takes int milliseconds, so the value is narrowed.
        player.seekTo((int) progress);
        return true;
    }

    @Override
    public boolean isPlaying() {
        // isPrepared is checked first so a released or unprepared player is never queried.
        return isPrepared() && player.isPlaying();
    }

    @Override
    public long getDuration() {
        // 0 before preparation; after that the value is MediaPlayer's own, which can be -1 when no
        // duration is known.
        return isPrepared() ? player.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    @Override
    public void updateProgress() {
        // The tick calls this each interval; nothing is reported without a listener or before
        // preparation.
        if (_listener != null && isPrepared()) {
            _listener.onProgress(this, getCurrentPosition());
        }
    }

    /**
     * A SurfaceView's pixels can't be read back, so there is no picture.
     */
    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public void setMuted(boolean muted) {
        if (player != null) {
            // Both channels are set to 0 or full volume 1, so unmuting restores full volume rather
            // than any earlier level.
            player.setVolume(muted ? 0 : 1, muted ? 0 : 1);
        }
    }

    @Override
    public void destroy() {
        Logger.i(PLAYERTAG, ">>>>>>>>>>>>>>>destroy");
        handler.removeCallbacks(progressTick);
        if (player == null) {
            return;
        }
        // A released MediaPlayer cannot be reused. With player null, open returns false and the
        // queries return false or 0 until init runs again.
        player.release();
        player = null;
        state = PS_RELEASED;
        if (_listener != null) {
            // Called after release, so the listener sees the player already gone.
            _listener.onDestroy(this);
        }
    }
}
