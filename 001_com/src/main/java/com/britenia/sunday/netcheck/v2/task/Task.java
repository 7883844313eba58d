/*
 * Base class for each diagnostic check: its fixed name keys the item in trackers, and setTracker
 * must come before exec, because subclasses call the tracker without a null check.
 */
package com.britenia.sunday.netcheck.v2.task;

import com.britenia.sunday.netcheck.v2.DiagnoseContext;
import com.britenia.sunday.netcheck.v2.tracker.Tracker;

public abstract class Task {

    protected final String taskName;
    protected Tracker mTracker;

    public Task(String taskName) {
        this.taskName = taskName;
    }

    public void setTracker(Tracker tracker) {
        this.mTracker = tracker;
    }

    public abstract boolean exec(DiagnoseContext diagnoseContext);
}
