// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.MediaSource (2.9-2.11 API, not served
// by Maven Central). Own code: the stand-in's sources are handed to android.media.MediaPlayer, so a
// source only tells where the media is and what user agent loads it (members of the stand-in's own).
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {

    Uri getUri();

    String getUserAgent();
}
