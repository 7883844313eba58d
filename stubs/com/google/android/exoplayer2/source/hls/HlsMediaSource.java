// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.hls.HlsMediaSource (2.9-2.11 API, not
// served by Maven Central). Own code: an HLS playlist (.m3u8), which MediaPlayer plays itself.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class HlsMediaSource extends MediaSource {

    private HlsMediaSource(Uri uri, String userAgent) {
        super(uri, userAgent);
    }

    public static final class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            // Only records URI and user agent, unlike ExoPlayer, whose source fetches and parses
            // the playlist.
            return new HlsMediaSource(uri, dataSourceFactory.getUserAgent());
        }
    }
}
