// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils; the app used a local fork whose names match no
// published release). Own small implementation over android.net.wifi.WifiManager, written from the app's callers:
// builder for one Wi-Fi scan or one connection attempt.
//   withContext(c).scanWifi(listener).start()            one scan, results to the listener
//   withContext(c).connectWith(ssid, pass).onConnectionResult(listener).start()
package com.thanosfisherman.wifiutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.thanosfisherman.wifiutils.connect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.connect.ConnectionSuccessListener;

import java.util.List;

public class WifiUtils {

    private static final String TAG = "WifiUtils";

    /** How long a connection attempt may take before it fails with TIMEOUT_OCCURRED. */
    private static final long CONNECT_TIMEOUT_MS = 30000;

    private final Context context;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ScanResultsListener scanResultsListener;
    private String ssid;
    private String password;
    private ConnectionSuccessListener connectionListener;

    private WifiUtils(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    public WifiUtils scanWifi(ScanResultsListener listener) {
        this.scanResultsListener = listener;
        return this;
    }

    /**
     * An empty password means an open network.
     */
    public WifiUtils connectWith(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener listener) {
        this.connectionListener = listener;
        return this;
    }

    public void start() {
        if (ssid != null) {
            connect();
        } else if (scanResultsListener != null) {
            scan();
        }
    }

    /**
     * Hands getScanResults() to the listener when the scan finishes. If the scan cannot be started
     * the last known results are handed over at once.
     */
    private void scan() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                context.unregisterReceiver(this);
                deliverScanResults();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (!wifiManager.startScan()) {
            Log.w(TAG, "startScan refused, using last results");
            context.unregisterReceiver(receiver);
            deliverScanResults();
        }
    }

    private void deliverScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        scanResultsListener.onScanResults(results);
    }

    /**
     * Adds and enables a configuration for the SSID, then waits for the device to be connected to
     * it (success), for the supplicant to report a wrong passphrase, or for the timeout.
     */
    private void connect() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + password + "\"";
        }

        int netId = wifiManager.addNetwork(config);
        if (netId == -1 || !wifiManager.enableNetwork(netId, true)) {
            Log.w(TAG, "could not add/enable network " + ssid);
            reportFailure(ConnectionErrorCode.COULD_NOT_CONNECT);
            return;
        }

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            private boolean done;

            @Override
            public void onReceive(Context c, Intent intent) {
                if (done) {
                    return;
                }
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info != null && info.isConnected() && ConnectorUtils.isAlreadyConnected2(wifiManager, ssid)) {
                        done = true;
                        finish(this);
                        connectionListener.success();
                    }
                } else if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
                    done = true;
                    finish(this);
                    reportFailure(ConnectionErrorCode.AUTHENTICATION_ERROR_OCCURRED);
                }
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                context.unregisterReceiver(receiver);
                reportFailure(ConnectionErrorCode.TIMEOUT_OCCURRED);
            }
        }, CONNECT_TIMEOUT_MS);
        context.registerReceiver(receiver, filter);
        wifiManager.reconnect();
    }

    private void finish(BroadcastReceiver receiver) {
        handler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(receiver);
    }

    private void reportFailure(ConnectionErrorCode code) {
        if (connectionListener != null) {
            connectionListener.failed(code);
        }
    }
}
