/*
 * Requests the index URL and passes on any 2xx code. On failure it reports that code to the
 * tracker, then, in builds where the version check creates them, runs the log server and public
 * address probes through the same tracker, and returns false.
 */
package com.britenia.sunday.netcheck.v2.task;

import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.net.NetworkScanner;
import com.britenia.sunday.netcheck.v2.DiagnoseContext;
import com.britenia.sunday.version.AppVersion;

public class ServerTask extends Task {

    private LogTask logTask;
    private PublicTask publicTask;

    public ServerTask() {
        super("服务器连接");
        if (AppVersion.isZhiLiao()) {
            this.logTask = new LogTask();
            this.publicTask = new PublicTask();
        }
    }

    @Override
    public boolean exec(DiagnoseContext diagnoseContext) {
        mTracker.onCheckItem(taskName);
        int connectionCode = NetworkScanner.getConnectionCode(IndexUrlHelper.getIndexUrl());
        // For example, 204 passes while 300 or 500 fail.
        boolean result = connectionCode >= 200 && connectionCode < 300;
        if (result) {
            mTracker.onCheckItemFinished(taskName, true, connectionCode);
            return true;
        }

        mTracker.onCheckItemFinished(taskName, false, connectionCode);

        if (logTask != null) {
            // The sub-tasks get no tracker of their own, so it must be set here before exec uses
            // it.
            logTask.setTracker(this.mTracker);
            logTask.exec(diagnoseContext);
        }

        if (publicTask != null) {
            publicTask.setTracker(this.mTracker);
            publicTask.exec(diagnoseContext);
        }
        return false;
    }

}
