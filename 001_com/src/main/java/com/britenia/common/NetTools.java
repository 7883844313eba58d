/*
 * Answers questions about the device's network through the ConnectivityManager and WifiManager of
 * the application context, and reads addresses from NetworkInterface. The checks differ in scope:
 * isNetworkConnected and getNetState look only at the active default network, while isWifiOnline
 * and isNetOnline scan every network the system knows. getConnectedWifiName builds on
 * isWifiOnline, getMacAddr falls back from getLanMac to getWifiMac, and both MAC readers share
 * getMac. Nothing is cached, so every call queries the system again. A missing service or
 * interface gives false, NONE, null or "" instead of an exception.
 */
package com.britenia.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.britenia.sunday.App;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network state of the device (connected, Wi-Fi or other network), its IPv4 address and MAC
 * addresses.
 */
public class NetTools {

    private static final String TAG = "NetTools";

    /* interface names of the wired and the Wi-Fi adapter */
    private static final String LAN_INTERFACE = "eth0";
    private static final String WIFI_INTERFACE = "wlan0";

    private NetTools() {
    }

    /**
     * Type of the active network. getValue is the text given to web pages as
     * "device.networktype".
     */
    public enum NetState {
        WIFI("wifi"),
        ETHERNET("ethernet"),
        MOBILE("mobile"),
        /* connected through some other network type (e.g. bluetooth tether, VPN) */
        NET("net"),
        /**
         * NONE is also what getNetState returns when the ConnectivityManager itself is
         * unavailable.
         */
        NONE("none");

        private final String value;

        NetState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        // The service is taken from the application context, so any context, an activity included,
        // may be passed.
        return (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when the default (active) network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = getConnectivityManager(context);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, and that counts as not
        // connected.
        return info != null && info.isConnected();
    }

    /**
     * True when a Wi-Fi network is connected.
     */
    public static boolean isWifiOnline(Context context) {
        return isConnected(context, true);
    }

    /**
     * True when a network other than Wi-Fi (ethernet, then mobile data or others) is connected.
     */
    public static boolean isNetOnline(Context context) {
        return isConnected(context, false);
    }

    /**
     * Looks through all networks for a connected one that is (wifi true) or is not (wifi false)
     * a Wi-Fi network.
     */
    private static boolean isConnected(Context context, boolean wifi) {
        ConnectivityManager manager = getConnectivityManager(context);
        if (manager == null) {
            return false;
        }
        for (Network network : manager.getAllNetworks()) {
            NetworkInfo info = manager.getNetworkInfo(network);
            // The Wi-Fi type test is compared with the flag, which selects either side. A
            // connected Wi-Fi network makes isConnected(context, true) true. A connected ethernet
            // network gives false on the type test, so it matches only isConnected(context,
            // false).
            if (info != null && info.isConnected()
                    && (info.getType() == ConnectivityManager.TYPE_WIFI) == wifi) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type of the active network; NONE when nothing is connected.
     */
    public static NetState getNetState(Context context) {
        ConnectivityManager manager = getConnectivityManager(context);
        if (manager == null) {
            return NetState.NONE;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetState.NONE;
        }
        // Only the active network's type is reported, so with Wi-Fi and ethernet both connected
        // the result is whichever one the system chose as the default.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetState.WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetState.ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                return NetState.MOBILE;
            default:
                // Any other connected type, such as bluetooth or VPN, falls under NET.
                return NetState.NET;
        }
    }

    /**
     * Name (SSID) of the connected Wi-Fi, null when no Wi-Fi is connected. The quotes
     * WifiInfo.getSSID puts around the name are removed, so it equals ScanResult.SSID.
     */
    public static String getConnectedWifiName(Context context) {
        if (!isWifiOnline(context)) {
            return null;
        }
        WifiManager manager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            return null;
        }
        WifiInfo info = manager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        String ssid = info.getSSID();
        // The length guard matters for a name made of a single quote character, which both starts
        // and ends with a quote; substring(1, 0) would throw for it. A reported value of Office in
        // quotes becomes Office.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * IPv4 address of the active network as Android reports it, e.g. "192.168.1.20"; before
     * Android 6 that of the first interface that is up and not loopback; "" when there is none.
     */
    public static String getLocalIp() {
        try {
            // From Android 6 the active network's link properties give its addresses directly.
            // Older versions have no getActiveNetwork, so there the interfaces are scanned
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager manager = getConnectivityManager(App.i());
                LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
                if (properties != null) {
                    for (LinkAddress address : properties.getLinkAddresses()) {
                        // The first IPv4 address in the list wins; IPv6 addresses of the same
                        // network are skipped.
                        if (address.getAddress() instanceof Inet4Address) {
                            return address.getAddress().getHostAddress();
                        }
                    }
                }
                // On Android 6 and later the interface scan is never used, even when the active
                // network has no IPv4 address.
                return "";
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, a null manager or a socket error among them, is logged and gives "".
            Logger.w(TAG, "getLocalIp failed: " + e.getMessage());
        }
        return "";
    }

    /**
     * MAC address used as the device id: the wired (LAN) one, or the Wi-Fi one when the device
     * has no wired adapter; null when neither can be read.
     */
    public static String getMacAddr() {
        String mac = getLanMac();
        // The wired address is preferred, so on a device with both adapters the id stays the eth0
        // one whichever network is in use.
        if (mac == null) {
            mac = getWifiMac();
        }
        return mac;
    }

    /**
     * MAC of the wired adapter (eth0), e.g. "00:11:22:aa:bb:cc"; null when missing.
     */
    public static String getLanMac() {
        return getMac(LAN_INTERFACE);
    }

    /**
     * MAC of the Wi-Fi adapter (wlan0); null when missing.
     */
    public static String getWifiMac() {
        return getMac(WIFI_INTERFACE);
    }

    /**
     * Hardware address of the named interface as lower-case hex pairs joined by ':'.
     */
    private static String getMac(String interfaceName) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(interfaceName);
            if (ni == null) {
                return null;
            }
            byte[] address = ni.getHardwareAddress();
            // A null or empty hardware address is treated the same as a missing interface.
            if (address == null || address.length == 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : address) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // b & 0xff gives the unsigned value 0 to 255, e.g. 170 for the byte 0xAA, which
                // prints as aa; %02x pads 5 to 05.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.w(TAG, "read mac of " + interfaceName + " failed: " + e.getMessage());
            return null;
        }
    }
}
