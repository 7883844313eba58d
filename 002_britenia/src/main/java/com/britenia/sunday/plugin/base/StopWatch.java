/*
 * Measures elapsed milliseconds for a named task between start and stop using the boot-relative
 * clock, and reports the result as text.
 */
package com.britenia.sunday.plugin.base;

import android.os.SystemClock;
import android.text.TextUtils;

/**
 * 任务耗时统计（毫秒级）
 */
public class StopWatch {
    private final String taskName;
    private long startTime;
    private long stopTime;

    public StopWatch(String taskName) {
        if (TextUtils.isEmpty(taskName)) {
            throw new IllegalArgumentException("task name must be not empty.");
        }
        this.taskName = taskName;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        stopTime = SystemClock.elapsedRealtime();
    }

    @Override
    public String toString() {
        // Both times must be set: starting at 5000 and stopping at 5230 gives 230 ms. Otherwise a
        // not-started-or-finished message is returned.
        if (stopTime != 0 && startTime != 0)
            return String.format("%s耗时: %d ms", taskName, stopTime - startTime);

        return String.format("%s未开始或结束", taskName);
    }
}
