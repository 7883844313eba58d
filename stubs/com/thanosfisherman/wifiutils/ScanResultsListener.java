// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils; the app used a local fork whose names match no
// published release). Own small implementation over android.net.wifi.WifiManager, written from the app's callers:
// receives the results of WifiUtils.scanWifi(...).start() on the main thread.
package com.thanosfisherman.wifiutils;

import android.net.wifi.ScanResult;

import java.util.List;

public interface ScanResultsListener {

    void onScanResults(List<ScanResult> scanResults);
}
