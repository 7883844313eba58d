// Stand-in for Crosswalk (org.xwalk:xwalk_core_library, not on Maven Central); not the web engine:
// there is no engine cookie store, so no URL has cookies.
package org.xwalk.core;

public class XWalkCookieManager {

    public XWalkCookieManager() {
    }

    /**
     * No page is ever loaded by the stand-in, so no cookie was set: always null.
     */
    public String getCookie(String url) {
        return null;
    }
}
