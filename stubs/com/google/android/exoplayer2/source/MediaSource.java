// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.MediaSource (2.9-2.11 API, not served
// by Maven Central). Own code: the stand-in's sources are handed to android.media.MediaPlayer, so a
// source only tells where the media is and what user agent loads it (members of the stand-in's own).
package com.google.android.exoplayer2.source;

import android.net.Uri;

/**
 * An abstract class here, unlike ExoPlayer, where MediaSource is an interface.
 */
public abstract class MediaSource {
    private final Uri uri;
    private final String userAgent;

    protected MediaSource(Uri uri, String userAgent) {
        this.uri = uri;
        this.userAgent = userAgent;
    }

    public Uri getUri() {
        return uri;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
