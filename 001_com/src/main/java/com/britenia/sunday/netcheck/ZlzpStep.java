/*
 * Last step: requests the index URL and reports either success with the retry count or failure
 * with a mapped error. On failure it restarts the whole chain. On a retry it first tells the
 * diagnose view it is retrying and waits five seconds before sending the request.
 */
package com.britenia.sunday.netcheck;

import com.britenia.sunday.App;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.net.HttpCallback;
import com.britenia.sunday.net.HttpUtils;

public class ZlzpStep extends NetworkHandler {

    public ZlzpStep(NetworkChecker networkChecker) {
        super(networkChecker);
    }

    @Override
    public void doHandler(final NetworkHandler.Info info) {
        if (isRetrying) {
            if (showNetworkRetryDialog()) {
                getNetworkChecker().diagnoseCallback.zlzpRetry();
            }
            // Added to retryInDelay's own five seconds, a failed request leads to the next request
            // about ten seconds later.
            App.i().runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    checkZlzpNetwork(info);
                }
            }, 5000);
        } else {
            checkZlzpNetwork(info);
        }
    }

    private void checkZlzpNetwork(final NetworkHandler.Info info) {
        final String indexUrl = IndexUrlHelper.getIndexUrl();
        HttpUtils.newTask()
                .url(indexUrl)
                .get()
                .exec(new HttpCallback<String>() {

                    @Override
                    protected void onError(int errorCode, Exception e) {
                        // Reported before the dialog update, from the callback's thread rather
                        // than from the posted runnable.
                        getNetworkChecker().sendDisconnectMessage(errorCode);
                        App.i().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (showNetworkRetryDialog()) {
                                    getNetworkChecker().diagnoseCallback.zlzpDisconnect();
                                }
                            }
                        });
                        // NetworkStep overwrites this state when the retry reaches it.
                        info.state = NetworkHandler.Info.STATE_ZLZP_ERROR;
                        retryInDelay(info, 5000);
                    }

                    @Override
                    protected void onResult(String s) {
                        // retryCount counts the restarts scheduled so far, so success on the first
                        // attempt sends 0, and success after two failed requests sends at least 2.
                        // No further step is scheduled, so the chain ends here.
                        getNetworkChecker().sendConnectMessage(retryCount);
                        App.i().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getNetworkChecker().isNetworkDiagnoseViewShowing()) {
                                    getNetworkChecker().diagnoseCallback.zlzpConnect();
                                }
                            }
                        });
                    }
                });
    }
}
