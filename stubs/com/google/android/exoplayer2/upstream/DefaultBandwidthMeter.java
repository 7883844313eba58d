// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.upstream.DefaultBandwidthMeter (2.9-2.11 API,
// not served by Maven Central). Own code, a type only: MediaPlayer measures its downloads itself.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
