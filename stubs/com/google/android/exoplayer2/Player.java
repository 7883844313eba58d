// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.Player (2.9-2.11 API, not served by Maven
// Central). Own code: the playback states and the listener the app implements.
package com.google.android.exoplayer2;

public interface Player {

    /** Stopped, or failed: no media is prepared. */
    int STATE_IDLE = 1;
    /** Media is loading; playback can't go on yet. */
    int STATE_BUFFERING = 2;
    /** Playback can go on at once (it does when playWhenReady is set). */
    int STATE_READY = 3;
    /** The media played to its end. */
    int STATE_ENDED = 4;

    /**
     * All three methods are abstract here, unlike ExoPlayer's listener, whose methods have empty
     * defaults.
     */
    interface EventListener {
        /** Called when playWhenReady or the playback state changes. */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        /** Called when a seek has been done. */
        void onSeekProcessed();
    }
}
