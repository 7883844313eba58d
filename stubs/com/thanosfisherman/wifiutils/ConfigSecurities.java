// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils; the app used a local fork whose names match no
// published release). Own small implementation over android.net.wifi.WifiManager, written from the app's callers:
// security of a scanned network and its saved configuration.
package com.thanosfisherman.wifiutils;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class ConfigSecurities {

    /**
     * Open when the advertised capabilities name no WEP, PSK, SAE or EAP security.
     */
    public static boolean isOpenSSID(ScanResult scanResult) {
        String caps = scanResult.capabilities == null ? "" : scanResult.capabilities;
        return !(caps.contains("WEP") || caps.contains("PSK") || caps.contains("SAE") || caps.contains("EAP"));
    }

    /**
     * The saved configuration with the scanned network's SSID, or null when none is saved.
     */
    public static WifiConfiguration getWifiConfiguration(WifiManager wifiManager, ScanResult scanResult) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null || scanResult.SSID == null) {
            return null;
        }
        for (WifiConfiguration config : configs) {
            if (scanResult.SSID.equals(ConnectorUtils.unquote(config.SSID))) {
                return config;
            }
        }
        return null;
    }
}
