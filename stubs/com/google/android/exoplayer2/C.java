// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.C (the 2.9-2.11 API that Maven Central no
// longer serves). Only the constants the app uses; own code, written from the app's callers.
package com.google.android.exoplayer2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class C {

    /** A duration that is not known yet. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** Content types, as Util.inferContentType answers them. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ContentType {
    }

    /**
     * Unlike ExoPlayer's ContentType, this one lists no IntDef, so lint checks no values.
     */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private C() {
    }
}
