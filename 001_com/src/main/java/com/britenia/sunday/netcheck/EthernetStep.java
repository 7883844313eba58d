/*
 * Third step of the check chain: when no network was found, it asks NetTools whether the network
 * is online. If it is, the step marks the shared Info connected and passes it on. Otherwise it
 * reports a disconnect and restarts the chain from the first step after five seconds.
 */
package com.britenia.sunday.netcheck;

import com.britenia.common.NetTools;
import com.britenia.sunday.App;

public class EthernetStep extends NetworkHandler {

    public EthernetStep(NetworkChecker networkChecker) {
        super(networkChecker);
    }

    @Override
    public void doHandler(final NetworkHandler.Info info) {
        // Connected info is passed straight through to ZlzpStep.
        if (info.state == NetworkHandler.Info.STATE_NETWORK_CONNECT) {
            dealNext(info);
        } else if (info.state == NetworkHandler.Info.STATE_NETWORK_ERROR) {
            if (NetTools.isNetOnline(App.i())) {
                if (showNetworkRetryDialog()) {
                    getNetworkChecker().diagnoseCallback.wifiOrNetConnected();
                }
                info.state = NetworkHandler.Info.STATE_NETWORK_CONNECT;
                dealNext(info);
            } else {
                // The -1 code maps to ERROR_NETWORK_DISCONNECTED in sendDisconnectMessage.
                getNetworkChecker().sendDisconnectMessage(NetworkChecker.Error.ERROR_NETWORK_DISCONNECTED.getCode());
                if (showNetworkRetryDialog()) {
                    getNetworkChecker().diagnoseCallback.wifiAndNetDisconnect(NetworkChecker.NET_OFF);
                }
                retryInDelay(info, 5000);
            }
        }
    }
}
