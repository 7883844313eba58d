// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.ExtractorMediaSource (2.9-2.11 API,
// not served by Maven Central). Own code: a progressive file (mp4, ts, ...) that MediaPlayer loads.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class ExtractorMediaSource extends MediaSource {

    private ExtractorMediaSource(Uri uri, String userAgent) {
        super(uri, userAgent);
    }

    public static final class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            // Only records URI and user agent, unlike ExoPlayer, whose source reads the stream
            // through the data source factory.
            return new ExtractorMediaSource(uri, dataSourceFactory.getUserAgent());
        }
    }
}
