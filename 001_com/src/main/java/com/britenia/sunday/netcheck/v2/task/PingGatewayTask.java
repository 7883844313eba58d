/*
 * Pings each gateway from the network info the connection task stored in the context, and reports
 * success once any one answers. Missing info, an empty gateway list or no answer all count as a
 * failed item, yet the task always returns true.
 */
package com.britenia.sunday.netcheck.v2.task;

import com.britenia.sunday.netcheck.v2.DiagnoseContext;
import com.britenia.sunday.netcheck.v2.common.NetInfo;
import com.britenia.sunday.netcheck.v2.common.NetworkTool;

import java.util.List;

public class PingGatewayTask extends Task {
    public PingGatewayTask() {
        super("本地网络");
    }

    @Override
    public boolean exec(DiagnoseContext diagnoseContext) {
        mTracker.onCheckItem(taskName);
        NetInfo netInfo = diagnoseContext.getNetInfo();
        // Null when the connection check failed, because that task stores the info only on
        // success.
        if (netInfo == null) {
            mTracker.onCheckItemFinished(taskName, false, null);
            return true;
        }
        List<String> gatewayList = netInfo.getGatewayList();
        if (gatewayList == null || gatewayList.isEmpty()) {
            mTracker.onCheckItemFinished(taskName, false, null);
            return true;
        }
        boolean pingGatewaySuccess = false;
        for (String gateway : gatewayList) {
            int pingResult = NetworkTool.ping(gateway);
            // Zero counts as reachable, and the loop stops at the first such gateway, so later
            // ones are not pinged.
            if (pingResult == 0) {
                pingGatewaySuccess = true;
                break;
            }
        }
        mTracker.onCheckItemFinished(taskName, pingGatewaySuccess, null);
        return true;
    }
}
