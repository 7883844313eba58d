// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.trackselection.TrackSelection (2.9-2.11 API,
// not served by Maven Central). Own code, a type only.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
