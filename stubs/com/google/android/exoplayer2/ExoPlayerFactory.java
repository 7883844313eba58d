// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.ExoPlayerFactory (2.9-2.11 API, not served
// by Maven Central). Own code: builds the stand-in SimpleExoPlayer, which plays through Android's
// own android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /** The track selector is not used: MediaPlayer selects the tracks itself. */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer(context);
    }
}
