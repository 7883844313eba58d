/*
 * Static helpers that set Robolectric shadow state for the guide tests. They clear the active
 * network and report the change, broadcast a supplicant disconnect with an authentication error,
 * and set scan results from flat triples.
 */
package com.britenia.sunday.config;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.britenia.sunday.driver.AppDriver.Host;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's network side for the guide tests: no network at start, the networks a Wi-Fi scan finds,
 * and a refused passphrase.
 */
final class Networks {

    private Networks() {
    }

    static void disconnect(Host host) {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The app learns of the cleared network only through this notice.
        host.networkChanged();
    }

    /** The access point refuses the passphrase: no network, and the supplicant reports the error. */
    static void refusePassphrase(Host host) {
        // Unlike disconnect, no change notice is sent here; only the broadcast below.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The cast selects putExtra(String, Parcelable); EXTRA_SUPPLICANT_ERROR carries
        // ERROR_AUTHENTICATING.
        host.app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
    }

    /** Each network as ssid, capabilities, rssi. */
    @SuppressWarnings("deprecation")
    static void scanFinds(Host host, Object... networks) {
        // The count is length / 3 with integer division, e.g. 12 arguments give 4 results and 13
        // also 4; each group must be String, String, Integer or the casts throw
        // ClassCastException.
        ScanResult[] results = new ScanResult[networks.length / 3];
        for (int i = 0; i < results.length; i++) {
            results[i] = new ScanResult();
            results[i].SSID = (String) networks[i * 3];
            results[i].capabilities = (String) networks[i * 3 + 1];
            results[i].level = (Integer) networks[i * 3 + 2];
        }
        // Each call replaces the whole list, so it defines what the next scan finds.
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
    }
}
