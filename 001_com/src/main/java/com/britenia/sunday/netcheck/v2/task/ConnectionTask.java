/*
 * Checks whether the device reports a network connection; only when it does is the network info
 * saved in the shared diagnose context, where the gateway ping task later reads it.
 */
package com.britenia.sunday.netcheck.v2.task;

import com.britenia.sunday.netcheck.v2.DiagnoseContext;
import com.britenia.sunday.netcheck.v2.common.NetInfo;
import com.britenia.sunday.netcheck.v2.common.NetworkTool;

public class ConnectionTask extends Task {

    public ConnectionTask() {
        super("网络连接");
    }

    @Override
    public boolean exec(DiagnoseContext diagnoseContext) {
        mTracker.onCheckItem(taskName);
        NetInfo netInfo = NetworkTool.getDeviceNetInfo(diagnoseContext.getAppContext());
        // The info object goes to the tracker in both branches, so a row can show details even on
        // failure.
        if (!netInfo.isConnected()) {
            mTracker.onCheckItemFinished(taskName, false, netInfo);
        } else {
            diagnoseContext.setNetInfo(netInfo);
            mTracker.onCheckItemFinished(taskName, true, netInfo);
        }
        return netInfo.isConnected();
    }
}
