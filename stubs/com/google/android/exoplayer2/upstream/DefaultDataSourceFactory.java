// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.upstream.DefaultDataSourceFactory (2.9-2.11
// API, not served by Maven Central). Own code: keeps the user agent that MediaPlayer sends when it
// loads the media (getUserAgent is the stand-in's own).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {

    private final String userAgent;

    /**
     * Ignores the context, unlike ExoPlayer, which uses it to open local and content URIs.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this(context, userAgent);
    }

    public String getUserAgent() {
        return userAgent;
    }
}
