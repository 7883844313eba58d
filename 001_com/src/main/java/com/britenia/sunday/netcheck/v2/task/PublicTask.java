/*
 * Requests a public web address, waits one second and reports success only for an exact 200
 * answer, so a redirect or any other code counts as failure; the task always returns true.
 */
package com.britenia.sunday.netcheck.v2.task;

import com.britenia.sunday.net.NetworkScanner;
import com.britenia.sunday.netcheck.v2.DiagnoseContext;

import java.util.concurrent.TimeUnit;

/**
 * 请求公网地址，检查外网连接
 */
public class PublicTask extends Task {

    public PublicTask() {
        super("外网连接");
    }

    @Override
    public boolean exec(DiagnoseContext diagnoseContext) {
        mTracker.onCheckItem(taskName);
        int connectionCode = NetworkScanner.getConnectionCode("https://www.baidu.com");
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException ignored) {
        }
        mTracker.onCheckItemFinished(taskName, connectionCode == 200, null);
        return true;
    }
}
