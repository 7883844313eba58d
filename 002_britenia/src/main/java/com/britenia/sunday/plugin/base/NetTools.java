/*
 * Classifies the device's current connection as wifi, ethernet, mobile or none through
 * ConnectivityManager. The yes/no checks and the connected wifi name are all derived from that one
 * result. getNetState picks a path by API level: from Lollipop it walks every network the system
 * knows and reports the first usable one, and before Lollipop it prefers ethernet and then the
 * active network. A single ConnectivityManager is cached in a static field on first use and reused
 * by both paths, while each helper call queries the connection state afresh.
 */
package com.britenia.sunday.plugin.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class NetTools {

    /**
     * Filled lazily from the first context passed in, which is the application context whenever it
     * is reached through getNetState.
     */
    private static ConnectivityManager connectivityManager = null;

    private static ConnectivityManager obtainConnectivityManager(Context mContext) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    /**
     * Each constant carries the lowercase label returned by getValue; for example, MOBILE gives
     * mobile.
     */
    public enum NetState {
        WIFI("wifi"),
        ETHERNET("ethernet"),
        MOBILE("mobile"),
        NONE("none");

        private final String value;

        public String getValue() {
            return value;
        }

        NetState(String value) {
            this.value = value;
        }
    }

    public static NetState getNetState(Context mContext) {
        if (mContext == null) {
            throw new NullPointerException("Context is null");
        }

        // The application context is used so the cached ConnectivityManager is not tied to any one
        // activity.
        Context appContext = mContext.getApplicationContext();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return getNetWorkConnApiV21(appContext);
        }
        return getNetWorkConnImpl(appContext);
    }

    public static boolean isWiFiConnected(Context mContext){
        NetState state = getNetState(mContext);
        return state==NetState.WIFI;
    }

    public static boolean isEthernetConnected(Context mContext){
        NetState state = getNetState(mContext);
        return state==NetState.ETHERNET;
    }

    public static boolean isMobileConnected(Context mContext){
        NetState state = getNetState(mContext);
        return state==NetState.MOBILE;
    }

    public static boolean isNetworkConnected(Context mContext){
        return getNetState(mContext)!=NetState.NONE;
    }

    public static String getConnectedWifiName(Context mContext){
        NetState state = getNetState(mContext);
        // Returns null when not on wifi, when WifiManager has no connection info, or when the
        // lookup throws.
        if(state!=NetState.WIFI) return null;
        try {
            @SuppressLint("WifiManagerLeak") WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if(wifiInfo!=null){
                return wifiInfo.getSSID();
            }
        }catch (Exception e){
            return null;
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static NetState getNetWorkConnApiV21(Context mContext) {
        ConnectivityManager connectivityManager = obtainConnectivityManager(mContext);
        if(connectivityManager == null){
            return NetState.NONE;
        }
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks == null || networks.length == 0) {
            return NetState.NONE;
        }
        // The order follows getAllNetworks, so with wifi and mobile both usable, whichever the
        // system lists first wins.
        for (int i = 0; i < networks.length; i++) {
            Network network = networks[i];
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (isNetworkAvailable(networkInfo)) {
                return buildNetWorkConnFromNetworkInfo(networkInfo);
            }
        }
        return NetState.NONE;
    }

    private static NetState getNetWorkConnImpl(Context mContext) {

        ConnectivityManager connectivityManager = obtainConnectivityManager(mContext);
        if(connectivityManager == null){
            return NetState.NONE;
        }
        // Ethernet is checked before the active network, so a usable ethernet link is reported
        // even when another network is the active one.
        NetworkInfo ethernetNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if (isNetworkAvailable(ethernetNetInfo)) {
            return NetState.ETHERNET;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (isNetworkAvailable(activeNetworkInfo)){
            return buildNetWorkConnFromNetworkInfo(activeNetworkInfo);
        }
        return NetState.NONE;
    }

    private static boolean isNetworkAvailable(NetworkInfo mNetworkInfo) {
        if (mNetworkInfo == null) {
            return false;
        }
        // A network counts as usable when it is connected or merely available, so a link that is
        // available but not yet connected still counts.
        return mNetworkInfo.isConnected() || mNetworkInfo.isAvailable();
    }

    /**
     * 由NetworkInfo得出NetState
     *
     * @param mNetworkInfo NetworkInfo
     */
    private static NetState buildNetWorkConnFromNetworkInfo(NetworkInfo mNetworkInfo) {

        int networkType = mNetworkInfo.getType();
        switch (networkType) {
            case ConnectivityManager.TYPE_WIFI:
                return NetState.WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetState.ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                return NetState.MOBILE;
            // Any other type, such as bluetooth or VPN, maps to NONE. On the Lollipop path the
            // search stops there even if a later network would match.
            default:
                return NetState.NONE;
        }
    }

}
