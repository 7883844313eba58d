/*
 * Wraps a plugin callback with its reference id and decides per event whether to deliver it,
 * posting each delivery to the UI thread. A wrapper starts limited to events addressed to its own
 * id; markCallbackAllEvent widens it to every event.
 */
package com.britenia.sunday.plugin.entity;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.sunday.plugin.MyPlugin;

import java.util.Set;

public class CallbackWrapper {

    private final static Byte CURR_REF_ID = 0b0;
    private final static Byte ALL_REF_ID = 0b1;

    private final IPluginCallback callback;
    private final String refId;

    private Byte level = CURR_REF_ID;

    public CallbackWrapper(String refId, IPluginCallback callback) {
        this.refId = refId;
        this.callback = callback;
    }

    public void markCallbackAllEvent() {
        level = ALL_REF_ID;
    }


    /**
     * A wrapper marked for all events always posts; otherwise it posts only when refIds contains
     * its own id, e.g. refIds {"a"} reaches only the wrapper with id "a". Null refIds reach only
     * all-event wrappers.
     */
    public void call(Set<String> refIds, final String args) {

        if (callback == null) return;

        if (level == ALL_REF_ID) {
            doPost(args);
            return;
        }

        if (refIds == null || !refIds.contains(refId)) return;
        doPost(args);
    }

    private void doPost(final String args) {

        MyPlugin.i().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    // The callback gets null as its first argument and the JSON string as the
                    // second.
                    callback.call(null, args);
                } catch (Exception e) {
                }
            }
        }, 0);
    }
}
