/*
 * Singleton registry mapping random reference ids to callback wrappers, used to fan out mini app
 * events. addRef registers a callback and returns its id, releaseRef drops it, and
 * handleRegisterAllEvents marks a registered wrapper to receive every event. onMiniAppEvent wraps
 * an event as JSON and offers it to all registered wrappers, each of which decides by id whether
 * to deliver. All map access is synchronized on the map itself.
 */
package com.britenia.sunday.plugin.v2;

import com.britenia.plugin.core.IPluginCallback;
import com.britenia.sunday.plugin.entity.CallbackWrapper;
import com.britenia.sunday.plugin.utils.StringUtils;
import com.britenia.sunday.plugin.v2.model.MiniApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public enum CallbackHolder {

    I;

    private Map<String, CallbackWrapper> callbackWrapperMaps = new HashMap<>();


    public String addRef(IPluginCallback callback) {

        String refId = StringUtils.randomId();
        // A null callback still gets a fresh id but nothing is registered, so later events and
        // releases for that id do nothing.
        if (callback == null) return refId;
        CallbackWrapper callbackWrapper = new CallbackWrapper(refId, callback);
        synchronized (callbackWrapperMaps) {
            callbackWrapperMaps.put(refId, callbackWrapper);
        }
        return refId;
    }

    public void releaseRef(String refId) {
        synchronized (callbackWrapperMaps) {
            callbackWrapperMaps.remove(refId);
        }
    }

    public boolean handleRegisterAllEvents(String refId) {
        // An id that StringUtils.isAnyEmpty rejects returns true without marking anything; false
        // means the id is not registered.
        if (StringUtils.isAnyEmpty(refId)) return true;

        synchronized (callbackWrapperMaps) {
            CallbackWrapper callbackWrapper = callbackWrapperMaps.get(refId);
            if (callbackWrapper != null) {
                callbackWrapper.markCallbackAllEvent();
                return true;
            }
        }
        return false;
    }

    private void onMiniAppEvent(Set<String> refIds, String args) {

        Collection<CallbackWrapper> values;
        // A copy taken under the lock, so adds and releases during delivery touch only the map.
        synchronized (callbackWrapperMaps) {
            values = new ArrayList<>(callbackWrapperMaps.values());
        }

        for (CallbackWrapper item : values) {
            item.call(refIds, args);
        }
    }

    public void onMiniAppEvent(String refId, String taskId, MiniApp miniApp, String eventName, JSONObject params) {

        if (StringUtils.isAnyEmpty(eventName)) {
            return;
        }

        JSONObject result = new JSONObject();

        try {
            // params is modified in place and must be non-null, as must miniApp; a JSONException
            // is printed and the partly built result is still sent.
            params.put("taskId", taskId);
            params.put("appName", miniApp.getName());

            result.put("eventName", eventName);
            // Resulting shape:
            // {"eventName":name,"params":{...,"taskId":taskId,"appName":appName}}.
            result.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Set<String> refIds = new HashSet<>();
        // Only this one id is targeted, though wrappers marked for all events receive the event
        // anyway.
        refIds.add(refId);

        onMiniAppEvent(refIds, result.toString());
    }


}
