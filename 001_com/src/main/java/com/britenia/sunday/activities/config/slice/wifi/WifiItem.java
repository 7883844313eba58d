/*
 * Wraps one ScanResult with a displayable WifiState. It exposes the SSID and a signal level scaled
 * to a requested number of steps. Through the wifiutils helpers it also reports whether the
 * network is open, already saved or currently connected for a given WifiManager.
 */
package com.britenia.sunday.activities.config.slice.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import com.thanosfisherman.wifiutils.ConfigSecurities;
import com.thanosfisherman.wifiutils.ConnectorUtils;

public class WifiItem {
    private static final int MIN_RSSI = -100;
    /**
     * An RSSI at or above this maps to the top level, and one at or below MIN_RSSI maps to level
     * zero.
     */
    private static final int MAX_RSSI = -55;

    private ScanResult scanResult;
    private WifiState wifiState = WifiState.NONE;

    public WifiItem(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public void updateState(WifiState wifiState) {
        // A null state is ignored, so getWifiState keeps returning a non-null value.
        if (wifiState == null) {
            return;
        }

        this.wifiState = wifiState;
    }

    public String getName() {
        return this.scanResult.SSID;
    }

    public boolean isConnected(WifiManager wifiManager) {
        return ConnectorUtils.isAlreadyConnected2(wifiManager, getName());
    }

    public boolean isConfigured(WifiManager wifiManager) {
        return getConfiguration(wifiManager) != null;
    }

    public boolean isOpenSSID(){
        return ConfigSecurities.isOpenSSID(scanResult);
    }

    public int getSignalLevel(int max){
        return calculateSignalLevel(scanResult.level, max);
    }

    @NonNull
    public WifiState getWifiState() {
        return wifiState;
    }

    public WifiConfiguration getConfiguration(WifiManager wifiManager) {
        return ConfigSecurities.getWifiConfiguration(wifiManager, scanResult);
    }

    public static int calculateSignalLevel(int rssi, int numLevels) {
        if (rssi <= MIN_RSSI) {
            return 0;
        } else if (rssi >= MAX_RSSI) {
            return numLevels - 1;
        } else {
            // This is linear scaling truncated toward zero. With numLevels 5 and rssi -70, (30 *
            // 4) / 45 = 2.67, which gives level 2.
            float inputRange = (MAX_RSSI - MIN_RSSI);
            float outputRange = (numLevels - 1);
            return (int)((float)(rssi - MIN_RSSI) * outputRange / inputRange);
        }
    }
}
