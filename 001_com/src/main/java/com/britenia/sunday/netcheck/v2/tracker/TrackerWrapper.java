/*
 * Forwards every tracker event to a list of trackers, posting each call to the main looper so that
 * the dialog is always updated on the main thread, whatever thread reports. Posted events run in
 * the order they are sent. The log tracker is always present, and the dialog is added only when
 * the version setting asks for a launch check.
 */
package com.britenia.sunday.netcheck.v2.tracker;

import android.os.Handler;
import android.os.Looper;

import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.version.AppVersion;

import java.util.ArrayList;
import java.util.List;

public class TrackerWrapper implements Tracker {
    private Handler mHandler;
    private List<Tracker> trackers = new ArrayList<>();

    public TrackerWrapper() {
        mHandler = new Handler(Looper.getMainLooper());
        trackers.add(new LogTracker());
        if (AppVersion.checkNetworkOnLaunch()) {
            trackers.add(new NetworkDiagnoseDialog(BaseActivity.getTopActivity()));
        }
    }

    @Override
    public void onStartChecking() {
        // The loop runs inside the posted task, so every tracker handles one event before the next
        // posted event starts.
        mHandler.post(() -> {
            for (Tracker tracker : trackers) {
                tracker.onStartChecking();
            }
        });
    }

    @Override
    public void onCheckItem(String name) {
        mHandler.post(() -> {
            for (Tracker tracker : trackers) {
                tracker.onCheckItem(name);
            }
        });
    }

    @Override
    public void onCheckItemFinished(String name, boolean success, Object data) {
        mHandler.post(() -> {
            for (Tracker tracker : trackers) {
                tracker.onCheckItemFinished(name, success, data);
            }
        });
    }

    @Override
    public void onSuccess() {
        mHandler.post(() -> {
            for (Tracker tracker : trackers) {
                tracker.onSuccess();
            }
        });
    }

    @Override
    public void reset() {
        mHandler.post(() -> {
            for (Tracker tracker : trackers) {
                tracker.reset();
            }
        });
    }
}
