// Stand-in for Crosswalk (org.xwalk:xwalk_core_library, not on Maven Central); not the web engine:
// the answer a resource client gives instead of a network load.
package org.xwalk.core;

import java.io.InputStream;

public class XWalkWebResourceResponse {

    /**
     * Crosswalk's class offers getters for these values, while this stub keeps them with no way to
     * read them back.
     */
    private final String mimeType;
    private final String encoding;
    private final InputStream data;

    XWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.data = data;
    }
}
