// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils; the app used a local fork whose names match no
// published release). Own small implementation over android.net.wifi.WifiManager, written from the app's callers:
// outcome of WifiUtils.connectWith(...).start(), called once on the main thread.
package com.thanosfisherman.wifiutils.connect;

public interface ConnectionSuccessListener {

    void success();

    void failed(ConnectionErrorCode errorCode);
}
