/*
 * Probes a public site and reports the outcome to the diagnose view through baiduConnect or
 * baiduDisconnect. It changes nothing in the Info and reports nothing to NetworkCheckCallback.
 */
package com.britenia.sunday.netcheck;

import com.britenia.sunday.App;
import com.britenia.sunday.net.HttpCallback;
import com.britenia.sunday.net.HttpUtils;

public class PublicNetStep extends NetworkHandler {

    public PublicNetStep(NetworkChecker networkChecker) {
        super(networkChecker);
    }

    @Override
    public void doHandler(NetworkHandler.Info info) {
        final String url = "https://www.baidu.com";
        HttpUtils.newTask()
                .url(url)
                .get()
                .exec(new HttpCallback<String>() {

                    @Override
                    protected void onError(int errorCode, Exception e) {
                        // Posted to the UI thread and run only while the diagnose view is showing.
                        // That check also requires the launch check, so diagnoseCallback has been
                        // set.
                        App.i().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getNetworkChecker().isNetworkDiagnoseViewShowing()) {
                                    getNetworkChecker().diagnoseCallback.baiduDisconnect();
                                }
                            }
                        });
                    }

                    @Override
                    protected void onResult(String s) {
                        App.i().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getNetworkChecker().isNetworkDiagnoseViewShowing()) {
                                    getNetworkChecker().diagnoseCallback.baiduConnect();
                                }
                            }
                        });
                    }
                });
        // Runs right after the request is sent, without waiting for the reply, so the next step
        // and the probe go on side by side.
        dealNext(info);
    }
}
