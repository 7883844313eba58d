// Stand-in for Crosswalk (org.xwalk:xwalk_core_library, not on Maven Central); not the web engine:
// keeps the global switches the app sets.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {

    public static final String REMOTE_DEBUGGING = "remote-debugging";

    public static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE = "allow-universal-access-from-file";

    private static final Map<String, Boolean> values = new HashMap<>();

    public static synchronized void setValue(String key, boolean enabled) {
        // Only stored and never read, unlike Crosswalk, which applies the switch to its engine.
        values.put(key, enabled);
    }
}
