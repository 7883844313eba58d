/*
 * Second step: when no network was found, it checks whether WiFi is online. If it is, the step
 * marks the Info connected and continues; otherwise it reports WiFi off and moves on to
 * EthernetStep after five seconds.
 */
package com.britenia.sunday.netcheck;

import com.britenia.common.NetTools;
import com.britenia.sunday.App;

public class WifiStep extends NetworkHandler {

    public WifiStep(NetworkChecker networkChecker) {
        super(networkChecker);
    }

    @Override
    public void doHandler(final NetworkHandler.Info info) {
        if (info.state == NetworkHandler.Info.STATE_NETWORK_CONNECT) {
            //网络已经连接,进入下一步
            dealNext(info);
        } else if (info.state == NetworkHandler.Info.STATE_NETWORK_ERROR) {
            if (NetTools.isWifiOnline(App.i())) {
                if (showNetworkRetryDialog()) {
                    getNetworkChecker().diagnoseCallback.wifiOrNetConnected();
                }
                info.state = NetworkHandler.Info.STATE_NETWORK_CONNECT;
                dealNext(info);
            } else {
                if (showNetworkRetryDialog()) {
                    getNetworkChecker().diagnoseCallback.wifiAndNetDisconnect(NetworkChecker.WIFI_OFF);
                }
                // The state stays STATE_NETWORK_ERROR, so EthernetStep runs its own check.
                dealNextInDelay(info, 5000);
            }
        }
    }
}
