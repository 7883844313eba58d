/*
 * Probes a fixed log server address, waits one second, then reports the item as reachable only for
 * an answer code of 405; the task always returns true, whatever the outcome.
 */
package com.britenia.sunday.netcheck.v2.task;

import com.britenia.sunday.net.NetworkScanner;
import com.britenia.sunday.netcheck.v2.DiagnoseContext;

import java.util.concurrent.TimeUnit;

public class LogTask extends Task {

    public LogTask() {
        super("日志服务器");
    }

    @Override
    public boolean exec(DiagnoseContext diagnoseContext) {
        mTracker.onCheckItem(taskName);
        int connectionCode = NetworkScanner.getConnectionCode("https://log-server.example");
        try {
            // An interrupt during the pause is swallowed, so the report still follows.
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException ignored) {
        }
        // the log server answers a plain request with 405 when it is reachable
        mTracker.onCheckItemFinished(taskName, connectionCode == 405, null);
        return true;
    }
}
