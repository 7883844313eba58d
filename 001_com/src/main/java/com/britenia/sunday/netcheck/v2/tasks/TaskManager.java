/*
 * Runs added tasks one at a time, in order, on a single worker thread and reports results on the
 * main thread. execute locks the task list and starts at index 0; each SUCCESS advances the index
 * and submits the next task. Any other result or an exception stops the chain and posts onEvent,
 * and passing the last task posts onFinished.
 */
package com.britenia.sunday.netcheck.v2.tasks;

import android.os.Handler;
import android.os.Looper;

import com.britenia.libs.qlog.XLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务管理器：添加任务，指导任务执行器执行异步任务并回调任何结果信息
 */
public abstract class TaskManager {

    public interface TaskEventCallback {

        void onEvent(Task task, Event event);

        void onFinished();
    }

    private static final String TAG = TaskManager.class.getSimpleName();

    private TaskEventCallback mCB;

    /**
     * True while tasks may be added; execute flips it to false and reset sets it back.
     */
    private AtomicBoolean changable = new AtomicBoolean(true);
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private AtomicInteger index = new AtomicInteger(0);
    private List<Task> taskList = new ArrayList<>();
    private Object lock = new Object();
    private ExecutorService executor;

    public TaskManager() {
        this.executor = createExecutor();
    }

    private ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor(r -> new Thread(r, "TaskManager"));
    }

    public void setCallback(TaskEventCallback callback) {
        this.mCB = callback;
    }

    public void execute() {
        // getAndSet makes the check and the lock one atomic step, so of concurrent callers only
        // one starts a run.
        if (!changable.getAndSet(false)) {
            XLog.e(TAG, "task manager is already running.");
            return;
        }
        index.set(0);
        doNext();
    }

    private void doNext() {
        // Local copy, so the lambda later checks the executor that ran this task even if reset
        // replaces the field.
        ExecutorService executor = this.executor;
        if (executor == null || executor.isShutdown()) {
            XLog.w(TAG, "executor is shutdown");
            return;
        }
        final Task task = getNextTask();
        if (task == null) {
            // 结束时回调
            onFinished();
            return;
        }
        // A finished task submits the next one from the worker thread itself, so the single thread
        // keeps the tasks strictly sequential.
        executor.submit(() -> {
            try {
                final Event event = task.call();
                // reset() or shutdown() during the call drops this run's result
                if (executor.isShutdown()) {
                    return;
                }
                if (event == Event.SUCCESS) {
                    onTaskFinished(task);
                } else {
                    onTaskError(task, event);
                }
            } catch (Exception e) {
                // 未预期异常时回调，不会再继续执行
                onTaskError(task, Event.UNKNOWN_ERROR);
            }
        });
    }

    /**
     * Does not clear taskList, so a later execute reruns the same tasks from index 0; queued
     * callbacks not yet delivered are dropped.
     */
    public void reset() {
        changable.set(true);
        ExecutorService executor = this.executor;
        if (executor != null) {
            executor.shutdown();
        }
        this.executor = createExecutor();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Leaves the executor shut down without creating a new one, so a later execute only logs and
     * returns.
     */
    public void shutdown() {
        synchronized (lock) {
            taskList.clear();
        }
        ExecutorService executor = this.executor;
        if (executor != null) {
            executor.shutdown();
        }
        mCB = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    private Task getNextTask() {
        // A negative index also ends the run; with three tasks, index 3 reaches size 3, returns
        // null and triggers onFinished.
        final int i = index.get();
        if (i < 0) {
            return null;
        }
        synchronized (lock) {
            if (i >= taskList.size()) {
                return null;
            }
            return taskList.get(i);
        }
    }

    // TaskManager 创建Task时调用，进行添加
    protected void addTask(Task task) {
        // Tasks added after execute are ignored until reset.
        if (!changable.get()) {
            XLog.e(TAG, "task list locked.");
            return;
        }
        synchronized (lock) {
            taskList.add(task);
        }
    }


    void onTaskError(Task task, Event event) {
        XLog.e(TAG, task.getClass().getSimpleName() + String.format(" error: %s ", event));
        mHandler.post(() -> {
            // The callback is read when the post runs, so one cleared by shutdown in between
            // receives nothing.
            TaskEventCallback mCB = this.mCB;
            if (mCB == null) {
                return;
            }
            mCB.onEvent(task, event);
        });
    }

    void onTaskFinished(Task task) {
        XLog.i(TAG, task.getClass().getSimpleName() + " finished.");
        index.incrementAndGet();
        doNext();
    }

    void onFinished() {
        XLog.i(TAG, "all task finished.");
        mHandler.post(() -> {
            TaskEventCallback mCB = this.mCB;
            if (mCB == null) {
                return;
            }
            mCB.onFinished();
        });
    }
}
