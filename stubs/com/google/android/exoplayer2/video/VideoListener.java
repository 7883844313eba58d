// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.video.VideoListener (2.9-2.11 API, not
// served by Maven Central). Own code.
package com.google.android.exoplayer2.video;

public interface VideoListener {

    /**
     * Abstract here, unlike ExoPlayer, where this and onRenderedFirstFrame are default no-op
     * methods.
     */
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    /** Called when the first frame of the video has been shown. */
    void onRenderedFirstFrame();
}
