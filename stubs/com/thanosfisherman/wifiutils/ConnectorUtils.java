// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils; the app used a local fork whose names match no
// published release). Own small implementation over android.net.wifi.WifiManager, written from the app's callers:
// connection checks.
package com.thanosfisherman.wifiutils;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class ConnectorUtils {

    /**
     * True when the device has finished joining the network named ssid (quotes around either name
     * are ignored).
     */
    public static boolean isAlreadyConnected2(WifiManager wifiManager, String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || ssid == null) {
            return false;
        }
        return info.getSupplicantState() == SupplicantState.COMPLETED
                && unquote(ssid).equals(unquote(info.getSSID()));
    }

    static String unquote(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
