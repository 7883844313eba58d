// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.ExoPlaybackException (2.9-2.11 API, not
// served by Maven Central). Own code: a playback error with its type.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    /** The error came from loading the media. */
    public static final int TYPE_SOURCE = 0;

    public final int type;

    /**
     * Public here; ExoPlayer's constructors are private, behind factories such as createForSource.
     */
    public ExoPlaybackException(int type, String message) {
        super(message);
        this.type = type;
    }
}
