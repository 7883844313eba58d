// Stand-in for Crosswalk (org.xwalk:xwalk_core_library, not on Maven Central); not the web engine:
// a sub-resource request as seen by XWalkResourceClient.shouldInterceptLoadRequest.
package org.xwalk.core;

import android.net.Uri;

import java.util.Map;

public interface XWalkWebResourceRequest {

    Uri getUrl();

    Map<String, String> getRequestHeaders();
}
