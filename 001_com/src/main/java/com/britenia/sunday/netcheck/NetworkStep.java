/*
 * First step: checks whether the device has any network connection and records the result in the
 * shared Info for the next step.
 */
package com.britenia.sunday.netcheck;

import com.britenia.common.NetTools;
import com.britenia.sunday.App;

public class NetworkStep extends NetworkHandler {

    public NetworkStep(NetworkChecker networkChecker) {
        super(networkChecker);
    }

    @Override
    public void doHandler(final NetworkHandler.Info info) {
        if (NetTools.isNetworkConnected(App.i())) {
            //网络已经连接,进入下一步
            info.state = NetworkHandler.Info.STATE_NETWORK_CONNECT;
            dealNext(info);
        } else {
            if (showNetworkRetryDialog()) {
                getNetworkChecker().diagnoseCallback.wifiAndNetDisconnect(NetworkChecker.BOTH_OFF);
            }
            //网络未连接
            info.state = NetworkHandler.Info.STATE_NETWORK_ERROR;
            // WifiStep receives the error state after five seconds and looks for the cause.
            dealNextInDelay(info, 5000);
        }
    }
}
