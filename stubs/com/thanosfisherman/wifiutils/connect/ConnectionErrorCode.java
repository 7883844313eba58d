// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils; the app used a local fork whose names match no
// published release). Own small implementation over android.net.wifi.WifiManager, written from the app's callers:
// why a connection attempt failed.
package com.thanosfisherman.wifiutils.connect;

public enum ConnectionErrorCode {
    /** The user gave up the attempt. */
    USER_CANCELLED,
    /** The network was not seen connected in time. */
    TIMEOUT_OCCURRED,
    /** The access point refused the passphrase. */
    AUTHENTICATION_ERROR_OCCURRED,
    /** The network could not be added or started. */
    COULD_NOT_CONNECT
}
