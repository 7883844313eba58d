// Stand-in for Crosswalk (org.xwalk:xwalk_core_library, not on Maven Central); not the web engine:
// the list of start URLs the view was told to load, and the current position in it.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {

    public enum Direction {
        BACKWARD
    }

    private final List<String> urls = new ArrayList<>();

    private int current = -1;

    /**
     * A new load drops the entries after the current one, as a browser does.
     */
    void add(String url) {
        while (urls.size() > current + 1) {
            urls.remove(urls.size() - 1);
        }
        urls.add(url);
        current = urls.size() - 1;
    }

    public boolean canGoBack() {
        return current > 0;
    }

    /**
     * Only moves the index, clamped at 0; Crosswalk also loads that entry and offers FORWARD.
     */
    public void navigate(Direction direction, int steps) {
        if (direction == Direction.BACKWARD) {
            current = Math.max(0, current - steps);
        }
    }
}
