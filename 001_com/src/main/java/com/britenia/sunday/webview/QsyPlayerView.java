/*
 * Hosts a native video player inside a web page's layout and relays its events to page script
 * through the JSDelegate. initPlayer must run first: it builds the view tree (player surface,
 * bottom control bar, exit hint and back button) and the player, and before that play does nothing
 * because there is no player. play then parses a JSON options string, opens the url and may seek
 * and start, while each MediaPlayerBase callback is forwarded by callback as an event name such as
 * "ready", "play" or "ended". Placement arrives through setPositionAndSize and resize into
 * positionInfo, which getLayoutParams turns into margins, and enterFullScreen and exitFullScreen
 * swap between full-parent params and those. The first placement, kept in initState, combines with
 * the "controls" option in onStateChanged to decide whether keys are handled and the back button
 * may show. Remote keys drive play/pause, a previewed seek in 5-second steps and a double-press
 * back exit, all timed by Runnables posted on this view.
 */
package com.britenia.sunday.webview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britenia.common.Logger;
import com.britenia.common.Utils;
import com.britenia.sunday.activities.component.DebugTipsComponent;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.JavaException;
import com.britenia.sunday.player.MediaPlayerBase;
import com.britenia.sunday.player.impl.CommonAndroidPlayer;
import com.britenia.sunday.player.impl.ExoAndroidPlayer;
import com.britenia.sunday.player.impl.ProxyPlayer;
import com.britenia.sunday.views.PlayerBackView;
import com.britenia.sunday.views.PlayerControlsView;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生播放器
 */
public class QsyPlayerView extends FrameLayout
        implements MediaPlayerBase.MediaPlayerEvents, IWebPlayer {
    private static final String TAG = "QsyPlayerView";
    /**
     * Direction multipliers for virtualSeek and stopSeek: -1 rewinds and 1 fast-forwards, each
     * scaling the 5000 ms step.
     */
    private static final int DIR_RW = -1;
    private static final int DIR_FF = 1;

    /**
     * Page-requested placement in pixels, stored as left/top plus right = x + width and bottom = y
     * + height; written by setPositionAndSize, read by getLayoutParams and isFullScreen, and
     * compared by resize to skip repeats.
     */
    private Rect positionInfo = new Rect();
    /**
     * Set only by handleDisplayControls from the "controls" option; it gates touch toggling of the
     * bar, key handling and, through onStateChanged, the back button.
     */
    private boolean enableControlBar = false;       // 是否提供媒体控制工具条
    /**
     * Stays null until the first setPositionAndSize; onStateChanged returns early while it is
     * null.
     */
    private Boolean initState = null;       // 记录初始化时的全屏状态, 为了能在第一次resize时取得对应的全屏状态

    /**
     * Receives every event sent through callback; while it is null, events are dropped.
     */
    private JSDelegate jsDelegate;
    /**
     * url and options are kept so onComplete can replay the same source when loop is on.
     */
    private String url;
    private String options;
    private boolean autoplay;
    private boolean loop;   // 是否循环播放
    private String playerId;

    /**
     * The view returned by mPlayer.init; setPlayerRatio centres and sizes it, and
     * innerCreateMediaPlayer removes it before building a new player.
     */
    private View playerView;
    /**
     * "Press back again" hint shown by handleBackPressed and hidden again by dismissToast.
     */
    private TextView mToast;
    private PlayerControlsView controlsView;
    private PlayerBackView backView;
    private IWebView webView;
    private ProxyPlayer mPlayer;
    private RelativeLayout rootLayout;
    /**
     * Last size reported by onVideoSizeChanged, reused by resize to refit the surface; 0 means no
     * size is known yet.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Armed by keyDown on a first, non-repeated centre/enter press and consumed by keyUp, so only
     * a fresh press-and-release toggles playback.
     */
    boolean hasKeyEnterDown = false;

    /**
     * Progress loop: while the control bar is visible it redraws the position every 500 ms, and it
     * stops rescheduling itself once the bar is hidden; onPrepared, controlTriggerShow and
     * virtualSeek restart it. It skips the redraw while seeking so it does not overwrite the seek
     * preview.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (mPlayer == null) {
                return;
            }
            if (controlsView.getVisibility() == View.VISIBLE) {
                long pos = mPlayer.getCurrentPosition();
                if (controlsView != null && !seeking) {
                    controlsView.updateProgress(pos);
                }
                // Removing before re-posting keeps at most one pending copy, even when the loop is
                // also posted from elsewhere.
                removeCallbacks(this);
                postDelayed(this, 500);
            }
        }
    };

    /**
     * Seek preview: each 16 ms tick adds one 5000 ms step in the current direction. For example,
     * starting at 60000 going forward, three ticks show 75000. Only the bar changes; the real seek
     * happens in stopSeek, which also removes this loop.
     */
    private Runnable seekingProgress = new Runnable() {
        @Override
        public void run() {
            if (mPlayer == null) {
                return;
            }
            seekCount++;
            if (controlsView != null) {
                controlsView.updateProgress(seekBegin + seekCount * direction * 5000);
            }
            removeCallbacks(this);
            postDelayed(this, 16);
        }
    };

    /**
     * True between enterFullScreen and exitFullScreen; getLayoutParams uses it to choose between
     * the stored params and params rebuilt from positionInfo.
     */
    private boolean mFullScreen;  // 是否全屏
    /**
     * Virtual-seek state: seeking blocks a second start, seekBegin is the position when the seek
     * began, seekCount is the number of ticks, and direction is DIR_RW, DIR_FF or 0 when idle.
     */
    private boolean seeking;
    private long seekBegin;
    private long seekCount;
    private int direction;
    /**
     * Build.PRODUCT values for which the "app.feature.exoplayer" lookup in innerCreateMediaPlayer
     * is passed true as its second argument.
     */
    private static List<String> products = new ArrayList<>();

    static {
        products.clear();
        products.add("LiuLink_V310");
    }

    /**
     * dismissToast clears this after 3 s, so the second press must come within that window.
     */
    private AtomicBoolean exiting = new AtomicBoolean(false);       // 重复标记：如果为true, 下次按返回要退出播放

    private Runnable dismissToast = new Runnable() {
        @Override
        public void run() {
            mToast.setVisibility(INVISIBLE);
            exiting.set(false);
        }
    };

    public QsyPlayerView(Context context) {
        this(context, null);
    }

    public QsyPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QsyPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Only assigns the id; the views and the player are built later by initPlayer.
     */
    private void initView(Context context) {
        playerId = Utils.randomId();
    }

    /**
     * Returns 0 when there is no player or when the backend throws.
     */
    @Override
    public long getCurrentPosition() {
        long pos = 0;
        try {
            if(mPlayer != null) {
                pos = mPlayer.getCurrentPosition();
            }
        } catch (Exception ex) {
            pos = 0;
        }
        return pos;
    }

    /**
     * 创建原生播放器
     */
    private void innerCreateMediaPlayer() {
        // Any previous player is destroyed before a new one is built; this needs rootLayout, so it
        // can only run after initPlayer has created it.
        if (mPlayer != null) {
            mPlayer.destroy();
            mPlayer = null;
        }

        // The old surface is removed so repeated rebuilds, as in looping, do not stack views in
        // rootLayout.
        if (playerView != null && playerView.getParent() != null) {
            rootLayout.removeView(playerView);
        }

        // Chooses the ExoPlayer-backed implementation or the common Android one, each wrapped in a
        // ProxyPlayer.
        boolean enableExoPlayer = CacheHelper.getCacheBoolean("app.feature.exoplayer", products.contains(Build.PRODUCT));
        if (enableExoPlayer) {
            mPlayer = new ProxyPlayer(new ExoAndroidPlayer(getContext()));
        } else {
            mPlayer = new ProxyPlayer(new CommonAndroidPlayer(false, true));
        }
        playerView = mPlayer.init(getContext(), rootLayout);
        // Registering this view as the listener routes player events into onPrepared, onError,
        // onComplete and the other callbacks below.
        mPlayer.setEventListener(this);
    }

    /**
     * Builds the view tree in order: black background, a RelativeLayout filling this view, the
     * player, the bottom control bar, the hidden exit hint, and the hidden back button at bottom
     * right. The player is created before the overlays so they are added after its view.
     */
    @Override
    public void initPlayer() {
        setBackgroundColor(Color.BLACK);
        rootLayout = new RelativeLayout(getContext());
        addView(rootLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Must follow the creation of rootLayout, which innerCreateMediaPlayer passes to the
        // player and removes old views from.
        innerCreateMediaPlayer();

        controlsView = new PlayerControlsView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(controlsView, lp);

        mToast = new TextView(getContext());
        mToast.setText("再按一次返回键退出");
        mToast.setTextSize(20);
        mToast.setBackgroundColor(Color.parseColor("#000000"));
        // Padding of 15 dp by 8 dp, converted to pixels for the current screen density.
        mToast.setPadding(dp2px(15), dp2px(8), dp2px(15), dp2px(8));
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.bottomMargin = dp2px(100);
        rootLayout.addView(mToast, lp);
        mToast.setVisibility(View.INVISIBLE);

        backView = new PlayerBackView(getContext());
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When controls are on and the first placement was full screen, the button ends
                // playback locally; otherwise it forwards a "back" keydown to the page bridge's
                // onKeydown and only logs the boolean result.
                if (enableControlBar && initState) {
                    stop();
                    callback("ended");
                } else {
                    webView.callJs(webView.getQsyBridge().getName() +
                                    String.format(".onKeydown('%s')", "back"),
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    // Boolean.parseBoolean yields true only for the text "true",
                                    // ignoring case; any other reply logs false.
                                    Boolean ret = Boolean.parseBoolean(value);
                                    Logger.d(TAG, "dispatchKey2Js " + ret);
                                }
                            });
                }
            }
        });
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.bottomMargin = dp2px(80);
        rootLayout.addView(backView, layoutParams);
        backView.setVisibility(INVISIBLE);

        controlsView.setListener(new PlayerControlsView.IListener() {
            @Override
            public void onPlayBtnPressed() {
                pauseOrPlay();
            }

            @Override
            public void onProgressChanged(float percentage) {
                // percentage runs from 0 to 100; for example, a duration of 200000 ms at 25 seeks
                // to 50000 ms.
                long duration = duration();
                float seekPos = duration * percentage / 100f;
                seekTo((long) seekPos);
            }
        });
        // Keeps the bar drawn above the player surface within rootLayout.
        controlsView.bringToFront();
        controlsView.setVisibility(View.VISIBLE);   // 显示控制条

        DebugTipsComponent.setTraceInfoForJava("创建原生视频播放器");
        // A touch toggles the bar and back button only when their flags allow it, and returning
        // false lets the touch continue to other handlers.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (controlsView != null && enableControlBar) {
                    controlsView.switchShow();
                }
                if (backView != null && enableTouchBackView) {
                    backView.switchShow();
                }
                return false;
            }
        });
    }

    /**
     * Rounds to the nearest pixel: for example, 15 dp at density 1.5 gives 22.5 + 0.5 = 23.
     */
    public int dp2px(float dpVal) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        return (int) (dpVal * density + 0.5f);
    }

    /**
     * Reports "error" with the detail text to the page, posts the error to the Bugly crash report,
     * then stops the player; returning true marks the error as handled.
     */
    @Override
    public boolean onError(MediaPlayerBase mp, int what, String extra) {
        callback("error", extra);
        CrashReport.postCatchedException(new JavaException(what,extra));
        mp.stop();
        DebugTipsComponent.setErrorInfoForJava("播放出错：" + what + "  " + extra);
        return true;
    }

    @Override
    public boolean onPrepared(MediaPlayerBase mp) {
        // "ready" is sent before "canplay"; the duration goes to the bar, and the progress loop is
        // restarted.
        callback("ready");
        callback("canplay");
        if (controlsView != null) {
            controlsView.updateDuration(mp.getDuration());
        }
        removeCallbacks(updateProgress);
        post(updateProgress);

        DebugTipsComponent.setTraceInfoForJava("player ready.");
        return true;
    }

    @Override
    public boolean onSeekComplete(MediaPlayerBase mp, long position) {
        // A finished seek is reported as "play", pairing with the "seeking" sent by seekTo.
        callback("play");
        DebugTipsComponent.setTraceInfoForJava("seek complete " + position);
        return true;
    }

    @Override
    public boolean onComplete(MediaPlayerBase mp) {
        // Looping builds a fresh player and reopens the stored url and options instead of seeking
        // back to the start.
        if (loop) {
            DebugTipsComponent.setTraceInfoForJava("循环播放");
            innerCreateMediaPlayer();
            play(url, options);
        } else {
            DebugTipsComponent.setTraceInfoForJava("播放结束");
            callback("ended");
        }
        return true;
    }

    /**
     * Clears the event listener before stopping and destroying the player, then removes every
     * child view, including rootLayout.
     */
    @Override
    public void resetPlayer() {
        if (mPlayer != null) {
            mPlayer.setEventListener(null);
            mPlayer.stop();
            mPlayer.destroy();
        }
        removeAllViews();
    }

    @Override
    public boolean onBuffering(MediaPlayerBase mp, boolean start, float percent) {
        // Buffering start sends both "buffering" and "waiting"; buffering end is reported as
        // "play".
        if (start) {
            callback("buffering");
            callback("waiting");
            DebugTipsComponent.setTraceInfoForJava("player buffering. " + percent);
        } else {
            callback("play");
            DebugTipsComponent.setTraceInfoForJava("player buffering end. ");
        }
        return true;
    }

    @Override
    public boolean onProgress(MediaPlayerBase mediaPlayerBase, long position) {
        callback("progress", position);
        return true;
    }

    @Override
    public void onDestroy(MediaPlayerBase mp) {
        callback("dispose");
    }

    /**
     * 当视频的大小改变时，会被调用
     */
    @Override
    public void onVideoSizeChanged(MediaPlayerBase mp, int width, int height) {
        Logger.w(TAG, "player onVideoSizeChanged  " + width + " x " + height);
        mVideoWidth = width;
        mVideoHeight = height;
        // The size is stored even when it is zero, so resize will not refit until a real size
        // arrives.
        if (width == 0 || height == 0) {
            return;
        }
        // 调整Surface大小
        float ratio = width * 1.0f / height;

        int parentWidth = getWidth();
        int parentHeight = getHeight();
        // Fits the video inside this view, keeping its aspect. For example, a 1600x800 video
        // (ratio 2.0) in a 1000x800 view is wider, so the height becomes 1000 / 2 = 500; an
        // 800x800 video there gives a width of 800 * 1 = 800.
        if (ratio > parentWidth * 1.0f / parentHeight) {
            parentHeight = (int) (parentWidth / ratio);
        } else {
            parentWidth = (int) (parentHeight * ratio);
        }

        // 抛出视频源分辨率
        JSONObject meta;
        try {
            meta = new JSONObject();
            JSONObject target = new JSONObject();
            meta.put("target", target);

            JSONArray children = new JSONArray();
            target.put("children", children);

            JSONObject track = new JSONObject();
            track.put("videoWidth", width);
            track.put("videoHeight", height);
            children.put(track);
        } catch (JSONException ex) {
            return;
        }
        callback("loadedmetadata", meta.toString());
        setPlayerRatio(parentWidth, parentHeight);
    }

    /**
     * Centres playerView in rootLayout at the given pixel size; it needs the view created by
     * innerCreateMediaPlayer.
     */
    private void setPlayerRatio(int parentWidth, int parentHeight) {
        Logger.w(TAG, "player setPlayerRatio  " + parentWidth + " x " + parentHeight);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(parentWidth, parentHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playerView.setLayoutParams(layoutParams);
        playerView.requestLayout();
    }

    @Override
    public boolean onFirstFrame(MediaPlayerBase mp) {
        // 首帧显示时, 若为自动播放则通知前端开始播放
        if (autoplay) {
            callback("play");
        }
        return true;
    }

    /**
     * The extra values pass to the delegate as an array, which is empty when none are given.
     */
    private void callback(String event, Object... extra) {
        if (jsDelegate != null) {
            jsDelegate.call(event, extra);
        }
    }

    /**
     * url and options are stored before parsing, so a loop replay reuses them; invalid JSON
     * returns without opening anything.
     */
    @Override
    public void play(String url, String options) {
        DebugTipsComponent.setTraceInfoForJava("设置播放地址: " + url);
        this.url = url;
        this.options = options;

        if (mPlayer != null) {
            JSONObject jsonOptions;
            try {
                jsonOptions = new JSONObject(options);
            } catch (JSONException ex) {
                return;
            }
            DebugTipsComponent.setTraceInfoForJava("play option : " + jsonOptions.toString());
            // optBoolean yields false and optLong yields 0 for missing keys, so an absent
            // "autoplay" or "loop" overwrites the field with false, an absent "controls" hides the
            // bar, and an absent "seekTo" skips the seek.
            Boolean autoPlay = jsonOptions.optBoolean("autoplay");
            Boolean muted = jsonOptions.optBoolean("muted");
            Long seekTo = jsonOptions.optLong("seekTo");
            Boolean loop = jsonOptions.optBoolean("loop");
            Boolean displayControls = jsonOptions.optBoolean("controls");

            // Only switches muting on; a false value leaves the player's current mute state.
            if (muted != null && muted) {
                mPlayer.setMuted(true);
            }

            if (autoPlay != null) {
                this.autoplay = autoPlay;
            }

            // The local loop shadows the field, hence this.loop.
            if (loop != null) {
                this.loop = loop;
            }

            if (displayControls != null) {
                handleDisplayControls(displayControls);
            } else {
                handleDisplayControls(false);
            }

            // The order is open, then seek only when seekTo is above 0, then play only when
            // autoplay is on.
            mPlayer.open(url);
            if (seekTo != null && seekTo > 0) {
                mPlayer.seekTo(seekTo);
            }
            if (this.autoplay) {
                mPlayer.play();
            }
        }
    }

    /**
     * Sets focus and the bar's visibility, then recomputes the key and back-button flags through
     * onStateChanged from the first placement, not the current one.
     */
    private void handleDisplayControls(boolean displayControls) {
        if (displayControls) {
            setFocusable(true);
            enableControlBar = true;
            // 控制条立即显示
            controlsView.triggerShow();
        } else {
            setFocusable(false);
            enableControlBar = false;
            // 立即隐藏控制条并不再允许点击。
            controlsView.setVisibility(View.INVISIBLE);
        }
        onStateChanged(initState != null && initState);
    }

    @Override
    public void pause() {
        // Only acts while playing, so "pause" is not sent for a player that is already paused.
        if (mPlayer != null && mPlayer.isPlaying()) {
            callback("pause");
            mPlayer.pause();
            DebugTipsComponent.setTraceInfoForJava("暂停播放");
        }
    }

    @Override
    public void resume() {
        // "resume" is sent even when there is no player.
        callback("resume");
        if (mPlayer != null) {
            mPlayer.play();
            DebugTipsComponent.setTraceInfoForJava("恢复播放");
        }
    }

    @Override
    public long duration() {
        // Returns -1 when there is no player.
        long duration = -1;
        if (mPlayer != null) {
            duration = mPlayer.getDuration();
        }
        return duration;
    }

    @Override
    public View asView() {
        return this;
    }

    @Override
    public void setJsDelegate(JSDelegate delegate) {
        jsDelegate = delegate;
    }

    @Override
    public void seekTo(long msec) {
        // "seeking" goes to the page before the seek; onSeekComplete later sends "play".
        callback("seeking");
        if (mPlayer != null) {
            mPlayer.seekTo(msec);
            DebugTipsComponent.setTraceInfoForJava("player seekTo: " + msec);
        }
    }

    @Override
    public void stop() {
        // Clearing mPlayer makes later play, pause and seek calls do nothing; only
        // innerCreateMediaPlayer builds a new player.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.destroy();
            mPlayer = null;
            DebugTipsComponent.setTraceInfoForJava("player stop.");
        }
    }

    @Override
    public void setWebView(Object webView) {
        // The argument is cast to IWebView, so it must be one.
        this.webView = (IWebView) webView;
    }

    @Override
    public void dispose() {
        // Stops the player, hides this view, asks the web view to remove it, then cancels the
        // progress loop.
        stop();
        setVisibility(GONE);
        if (webView != null) {
            webView.removePlayerView(this);
        }
        removeCallbacks(updateProgress);
        DebugTipsComponent.setTraceInfoForJava("释放视频播放器");
    }

    @Override
    public void setPositionAndSize(int x, int y, int width, int height) {
        positionInfo.set(x, y, x + width, y + height);
        // initState is captured once, from the first placement, and is never changed afterwards.
        if (initState == null) {
            initState = new Boolean(isFullScreen());
        }
    }

    @Override
    public String getPlayerId() {
        return playerId;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        // In full screen the parent's own calls must keep enterFullScreen's params.
        if (mFullScreen) {
            return super.getLayoutParams();
        }
        // Each call rebuilds the layout from positionInfo; exitFullScreen and resize apply it to
        // this view. For example x 100, y 50, 640 × 360 gives margins 100 and 50 with that size.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                positionInfo.width(), positionInfo.height());
        lp.leftMargin = positionInfo.left;
        lp.topMargin = positionInfo.top;
        return lp;
    }

    @Override
    public ViewParent getParentView() {
        return getParent();
    }

    @Override
    public boolean isPaused() {
        // Reports false with no player; otherwise it is the inverse of isPlaying.
        boolean paused = false;
        if (mPlayer != null) {
            paused = !mPlayer.isPlaying();
        }
        return paused;
    }

    @Override
    public boolean hasStarted() {
        boolean start = false;
        if (mPlayer != null) {
            start = mPlayer.isPlaying();
        }
        return start;
    }

    @Override
    public void enterFullScreen() {
        // Repeated calls are ignored; positionInfo is left untouched so exitFullScreen can restore
        // the page placement.
        if (mFullScreen) {
            return;
        }
        mFullScreen = true;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        setLayoutParams(layoutParams);
        requestLayout();
    }

    @Override
    public void exitFullScreen() {
        // The flag is cleared first so that getLayoutParams rebuilds the params from positionInfo
        // rather than returning the full-screen params.
        mFullScreen = false;
        setLayoutParams(getLayoutParams());
        requestLayout();
    }

    @Override
    public void resize(int x, int y, int w, int h) {
        Logger.d(TAG, String.format("resize: x: %s, y: %s -- w: %s, h: %s", x, y, w, h));
        // 位置并无变化时, 忽略本次调用
        Rect nowRect = new Rect(x, y, x + w, y + h);
        // An identical rectangle returns early, skipping the layout pass and the state
        // recomputation.
        if (nowRect.equals(positionInfo)) {
            return;
        }
        setPositionAndSize(x, y, w, h);
        // Unlike handleDisplayControls, this passes the current full-screen test, so the new
        // placement decides the key and back-button flags.
        onStateChanged(isFullScreen());
        setLayoutParams(getLayoutParams());
        requestLayout();

        // The surface is refitted only once a video size is known, with the same fitting rule as
        // onVideoSizeChanged applied to the new w and h.
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            // 调整Surface大小
            float ratio = mVideoWidth * 1.0f / mVideoHeight;
            if (ratio > w * 1.0f / h) {
                h = (int) (w / ratio);
            } else {
                w = (int) (h * ratio);
            }
            setPlayerRatio(w, h);
            DebugTipsComponent.setTraceInfoForJava("调整视频播放器大小");
        }
    }

    /**
     * 兼容前端的按键处理：返回键可用
     */
    public boolean keyDown(int keyCode, KeyEvent event) {
        // Each key press disarms the enter flag first. Up and down return false so they pass on;
        // centre/enter show the bar and arm a toggle; left/right start a virtual seek; back/escape
        // handle only the first, non-repeated press.
        hasKeyEnterDown = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return false;
            case KeyEvent.KEYCODE_DPAD_UP:
                return false;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (event.getRepeatCount() == 0) {
                    hasKeyEnterDown = true;
                }
                controlTriggerShow();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                virtualSeek(DIR_RW);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                virtualSeek(DIR_FF);
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                if (event.getRepeatCount() > 0) {
                    // 忽略连续按键
                    return true;
                }
                handleBackPressed();
                Logger.i(TAG, "KeyEvent.KEYCODE_BACK keyDown");
                return true;
        }
        return false;
    }

    public boolean keyUp(int keyCode, KeyEvent event) {
        // The flag is read and cleared together, so one press can toggle playback at most once.
        boolean hadKeyEnterDown = hasKeyEnterDown;
        hasKeyEnterDown = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return false;
            case KeyEvent.KEYCODE_DPAD_UP:
                return false;
            // Only DPAD_CENTER toggles on release; KEYCODE_ENTER has no case here and falls
            // through to false.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (hadKeyEnterDown) {
                    pauseOrPlay();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            // Releasing either direction commits the previewed position through stopSeek.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                stopSeek();
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                Logger.i(TAG, "KeyEvent.KEYCODE_BACK keyUp");
                return true;
        }
        return false;
    }

    /**
     * Restarts the progress loop, which stops rescheduling itself while the bar is hidden.
     */
    private void controlTriggerShow() {
        // 立即显示控制条
        controlsView.triggerShow();
        // 立即触发更新
        removeCallbacks(updateProgress);
        post(updateProgress);
    }

    private void pauseOrPlay() {
        if (mPlayer == null) {
            return;
        }
        controlTriggerShow();
        // The choice follows isPlaying, and the bar's play/pause state is updated to match.
        if (mPlayer.isPlaying()) {
            pause();
            controlsView.onPause();
        } else {
            resume();
            controlsView.onStart();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With keys disabled this returns false without calling super, so the view handles no
        // keys; they are enabled only when controls are on and onStateChanged has set
        // respKeyEvent.
        if (!canResponseKeyEvent()) {
            return false;
        }

        boolean ret = false;
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            ret = keyDown(event.getKeyCode(), event);
        } else if(event.getAction() == KeyEvent.ACTION_UP) {
            ret = keyUp(event.getKeyCode(), event);
        }
        return ret;
    }

    /**
     * The bar shows even without a player. While a seek is running, further presses, including key
     * repeats from a held key, are ignored, so the preview keeps counting from the original
     * seekBegin.
     */
    private void virtualSeek(int direction) {
        if (controlsView != null) {
            controlsView.triggerShow();
        }

        if (mPlayer == null) {
            return;
        }

        if (seeking) {
            return;
        }

        // 立即触发更新
        removeCallbacks(updateProgress);
        post(updateProgress);

        seeking = true;
        this.direction = direction;
        seekBegin = mPlayer.getCurrentPosition();
        seekCount = 0;
        post(seekingProgress);
    }

    private void stopSeek() {
        removeCallbacks(seekingProgress);
        // Clamps the target to the media: for example, starting at 8000 and rewinding 3 ticks
        // gives -7000, which becomes 10; going past the end gives duration - 10. The state then
        // resets to idle.
        long pos = seekBegin + seekCount * direction * 5000;
        if (pos <= 0) {
            pos = 10;
        } else if (pos >= duration()) {
            pos = duration() - 10;
        }
        seekTo(pos);
        seekBegin = 0;
        seekCount = 0;
        direction = 0;
        seeking = false;
    }

    private void handleBackPressed() {
        DebugTipsComponent.setTraceInfoForJava("KeyEvent -> BACK.");
        // The first press arms exiting and shows the hint for 3000 ms; a second press inside that
        // window stops playback and sends "ended".
        if (exiting.get()) {
            stop();
            callback("ended");
        } else {
            exiting.set(true);
            mToast.setVisibility(VISIBLE);
            // Removing the pending dismiss first ensures only one 3000 ms timer is pending at a
            // time.
            removeCallbacks(dismissToast);
            postDelayed(dismissToast, 3000);
        }
    }

    private boolean isFullScreen() {
        // Full screen means the placement starts at 0,0 and exactly matches the display size. For
        // example, on a 1920x1080 display the rect 0,0,1920,1080 is full screen, and any x of 1 is
        // not.
        if (positionInfo.left != 0 || positionInfo.top != 0) {
            return false;
        }
        Context context = getContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics.setTo(context.getResources().getDisplayMetrics());
        // From API 17 the real metrics include the system bars; on earlier versions the resource
        // metrics copied above are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        }
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        return positionInfo.width() == screenWidth && positionInfo.height() == screenHeight;
    }

    /**
     * Both flags are written only by onStateChanged: enableTouchBackView gates touch toggling of
     * the back button, and respKeyEvent gates dispatchKeyEvent.
     */
    private boolean enableTouchBackView = false;
    private boolean respKeyEvent = false;

    private boolean canResponseKeyEvent() {
        return enableControlBar && respKeyEvent;
    }

    /**
     * With controls on, full screen enables keys and the back button, and windowed disables both
     * and hides the button. With controls off, keys are off, the bar goes GONE, and the back
     * button is allowed only when now full screen after a windowed first placement. Nothing
     * changes before initState is set, and exceptions are swallowed.
     */
    private void onStateChanged(boolean fullScreen) {
        try {
            if (initState == null) {
                return;
            }
            if(enableControlBar) {
                if(fullScreen) {
                    enableTouchBackView = true;
                    respKeyEvent = true;
                } else {
                    // 键盘返回 与 开启控制条 互斥。
                    enableTouchBackView = false;
                    if (backView != null) {
                        backView.setVisibility(GONE);
                    }
                    respKeyEvent = false;
                }
            } else {  // 不开启控制条

                // 控制条不可见且不再允许点击
                respKeyEvent = false;
                if(controlsView != null) {
                    controlsView.setVisibility(GONE);
                }

                // 全屏且初始化非全屏, 显示关闭视频按钮
                if(!initState && fullScreen) {
                    enableTouchBackView = true;
                } else {
                    enableTouchBackView = false;
                    if (backView != null) {
                        backView.setVisibility(GONE);
                    }
                }
            }
        } catch (Exception ex) {
            return;
        }

    }
}
