// Stand-in for Crosswalk (org.xwalk:xwalk_core_library, not on Maven Central); not the web engine:
// there is no runtime to find or download, so the runtime counts as ready at the first onResume, which
// runs the "complete" command once. The "cancel" command (runtime could not be set up) never runs.
package org.xwalk.core;

import android.app.Activity;

public class XWalkActivityDelegate {

    private final Activity activity;
    private final Runnable cancelCommand;
    private final Runnable completeCommand;
    private boolean ready;

    public XWalkActivityDelegate(Activity activity, Runnable cancelCommand, Runnable completeCommand) {
        this.activity = activity;
        this.cancelCommand = cancelCommand;
        this.completeCommand = completeCommand;
    }

    public void onResume() {
        if (ready) {
            return;
        }
        ready = true;
        if (completeCommand != null) {
            completeCommand.run();
        }
    }
}
