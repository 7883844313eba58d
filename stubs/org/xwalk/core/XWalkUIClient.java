// Stand-in for Crosswalk (org.xwalk:xwalk_core_library, not on Maven Central); not the web engine:
// UI callbacks of a view; the defaults do nothing.
package org.xwalk.core;

public class XWalkUIClient {

    private final XWalkView view;

    public XWalkUIClient(XWalkView view) {
        this.view = view;
    }

    public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
    }
}
