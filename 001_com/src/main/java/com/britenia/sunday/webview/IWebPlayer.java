/*
 * Contract for a video player that a web page drives: play, pause, seek and stop control playback,
 * while position, size, fullscreen and the exposed View let a host place it over the page.
 */
package com.britenia.sunday.webview;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public interface IWebPlayer {

    void initPlayer();

    void setJsDelegate(JSDelegate delegate);

    /**
     * Key under which WebPlayerFactory stores the player.
     */
    String getPlayerId();

    void setWebView(Object browser);

    void play(String influenceId, String playUrl);

    void pause();

    void resume();

    boolean isPaused();

    void stop();

    void dispose();

    void seekTo(long position);

    long duration();

    long getCurrentPosition();

    void enterFullScreen();

    void exitFullScreen();

    void resetPlayer();

    void setPositionAndSize(int x, int y, int width, int height);

    boolean hasStarted();

    void resize(int left, int top, int width, int height);

    View asView();

    ViewGroup.LayoutParams getLayoutParams();

    ViewParent getParentView();
}
