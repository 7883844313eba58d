/*
 * Bundles the Context for a mini app load with an optional list-load callback, so loaders can
 * report progress without checking the callback for null.
 */
package com.britenia.sunday.plugin.v2;

import android.content.Context;

public class LoadMiniAppContext {

    private final Context context;
    private final MiniAppManager.LoadMiniAppListCallback callback;

    public LoadMiniAppContext(Context context, MiniAppManager.LoadMiniAppListCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void onProgress() {

        if (callback == null) return;
        callback.onProgress();
    }

    public Context getContext() {
        return context;
    }
}
