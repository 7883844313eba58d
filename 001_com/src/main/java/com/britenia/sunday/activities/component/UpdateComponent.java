/*
 * Periodically checks for an app update and reports the result through the CheckUpdateCallback
 * methods that subclasses implement. Construction posts checkRun at once. Each run hops to the UI
 * thread and checks unless the subclass reports an update dialog showing, then re-posts itself two
 * hours later. The static checkUpdate asks UpdateHelper and routes its answer to noUpdate or
 * onUpdate on the UI thread. Calling destroy drops the pending run.
 */
package com.britenia.sunday.activities.component;

import com.britenia.sunday.App;
import com.britenia.sunday.helper.AsyncHandler;
import com.britenia.sunday.version.UpdateHelper;

import java.util.concurrent.TimeUnit;

public abstract class UpdateComponent implements CheckUpdateCallback {
    final long delayMillis = TimeUnit.HOURS.toMillis(2);
    // Checks for an update on the UI thread and reschedules itself
    Runnable checkRun = new Runnable() {
        @Override
        public void run() {
            App.i().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isUpdateDialogShowing()) {
                        return;
                    }

                    UpdateComponent.checkUpdate(UpdateComponent.this);
                }
            });
            // Re-posted even when the dialog check skips, so polling keeps its two-hour cycle.
            AsyncHandler.postDelay(this, delayMillis);
        }
    };

    public UpdateComponent() {
        schedule2CheckUpdate();
    }

    public static void checkUpdate(final CheckUpdateCallback callback) {
        UpdateHelper.I.checkUpdate(new UpdateHelper.UpdateListener() {
            @Override
            public void onUpdate(boolean needForced, final UpdateHelper.UpdateInfo updateInfo) {
                // Only a forced update that carries info reaches onUpdate; an optional update is
                // reported as noUpdate.
                if (!needForced || updateInfo == null) {
                    App.i().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.noUpdate();
                        }
                    });
                    return;
                }

                App.i().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUpdate(updateInfo);
                    }
                });
            }

            @Override
            public void onDownloading() {
                // Forwarded on the listener's own thread, not posted to the UI thread.
                callback.onDownloading();
            }
        });
    }

    abstract protected boolean isUpdateDialogShowing();

    private void schedule2CheckUpdate() {
        // Clearing any queued copy first keeps repeated scheduling from stacking duplicate runs.
        AsyncHandler.removeCallbacks(checkRun);
        AsyncHandler.post(checkRun);
    }

    public void destroy() {
        AsyncHandler.removeCallbacks(checkRun);
    }
}
