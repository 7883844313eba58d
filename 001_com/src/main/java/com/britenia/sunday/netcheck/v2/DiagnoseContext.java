/*
 * Runs one network diagnosis as a fixed chain of checks on a single background thread and reports
 * progress through a DiagnoseCallback. start() builds the task list and submits run(), which
 * executes the tasks in order and passes each one this context, which also carries the app context
 * and a NetInfo slot. A failing task ends the pass and schedules the whole chain to run again 30
 * seconds later; once five minutes have passed since start, run asks for a restart instead.
 * cancel() sets a flag that is checked before and during each pass, and shuts the executor down.
 */
package com.britenia.sunday.netcheck.v2;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.britenia.sunday.helper.AsyncHandler;
import com.britenia.sunday.netcheck.v2.common.NetInfo;
import com.britenia.sunday.netcheck.v2.task.ConnectionTask;
import com.britenia.sunday.netcheck.v2.task.PingGatewayTask;
import com.britenia.sunday.netcheck.v2.task.ServerTask;
import com.britenia.sunday.netcheck.v2.task.Task;
import com.britenia.sunday.netcheck.v2.tracker.Tracker;
import com.britenia.sunday.netcheck.v2.tracker.TrackerWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiagnoseContext implements Runnable {

    /**
     * Measured from start(): a pass that begins more than 300,000 ms later calls doRestart instead
     * of running the checks.
     */
    private static final long TIMEOUT_FOR_RESTART = TimeUnit.MINUTES.toMillis(5);

    private DiagnoseCallback mCallback;

    private final Context appContext;
    private NetInfo netInfo;

    /**
     * One worker thread, so passes never overlap and a retry waits behind any pass still running.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    private AtomicBoolean canceled = new AtomicBoolean(false);
    private AtomicBoolean started = new AtomicBoolean(false);
    private List<Task> checkList = new ArrayList<>();

    private Tracker tracker = new TrackerWrapper();
    /**
     * Stays -1 until start() records the uptime that the restart timeout is measured from.
     */
    private long startTime = -1;

    public DiagnoseContext(Context context, DiagnoseCallback callback) {
        this.appContext = context.getApplicationContext();
        mCallback = callback;
    }

    /**
     * Fills the list in the order the checks run and gives every task the same tracker.
     */
    private void init() {
        checkList.clear();
        checkList.add(new ConnectionTask());
        checkList.add(new PingGatewayTask());
        checkList.add(new ServerTask());
        for (Task task : checkList) {
            task.setTracker(tracker);
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setNetInfo(NetInfo netInfo) {
        this.netInfo = netInfo;
    }

    public NetInfo getNetInfo() {
        return netInfo;
    }

    /**
     * Only the first call resets the tracker and shuts the executor down; a pass already running
     * sees the flag before its next task and stops.
     */
    public void cancel() {
        if (canceled.getAndSet(true)) {
            return;
        }

        tracker.reset();

        service.shutdown();
    }

    public boolean isCanceled() {
        return canceled.get();
    }

    @Override
    public void run() {
        if (isCanceled()) {
            return;
        }
        // 超时后，请求重启
        if (SystemClock.uptimeMillis() - startTime > TIMEOUT_FOR_RESTART) {
            // Example: started at uptime 1,000,000 ms, a retry running at 1,300,001 ms gives
            // 300,001 > 300,000, so doRestart is called.
            mCallback.doRestart();
            return;
        }

        mCallback.onStart();
        tracker.onStartChecking();

        for (Task task : checkList) {
            if (isCanceled()) {
                Log.i("DiagnoseContext", "canceled");
                return;
            }
            // The first failing task ends this pass without onSuccess, and the retry reruns the
            // list from its first task; each passing task is followed by a one-second pause.
            if (!task.exec(this)) {
                schedule2Retry();
                return;
            } else {
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException ignored) {
                }
            }
        }
        tracker.onSuccess();
        mCallback.onSuccess();
    }

    /**
     * Waits 30 seconds on AsyncHandler, then resubmits this; the two checks keep it from
     * submitting to an executor that cancel() has already shut down.
     */
    private void schedule2Retry() {
        AsyncHandler.get().postDelayed(() -> {
            if (isCanceled()) {
                return;
            }
            if (service.isShutdown()) {
                return;
            }
            service.submit(this);
        }, 30000);
    }

    /**
     * Records startTime before submitting, so the first run measures the timeout from this call.
     */
    public void start() {
        if (started.getAndSet(true)) {
            return;
        }
        init();

        startTime = SystemClock.uptimeMillis();
        service.submit(this);
    }
}
