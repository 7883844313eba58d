/*
 * Reads the device's active network from Android's connectivity services into a NetInfo, and
 * offers helpers for IP text and a shell ping. getDeviceNetInfo first classifies the network with
 * getNetworkType and stops there when it is TYPE_NULL. Otherwise it fills in IPv4 DNS, gateway and
 * local addresses: from the active network's LinkProperties on API 23 and up, and on older
 * versions from DhcpInfo for Wi-Fi or from the network interfaces for other types.
 * formatValidatedIpv4 is the filter that drops null, loopback and non-IPv4 addresses along the
 * way. ping runs the system ping command and returns its exit code or a negative error code.
 */
package com.britenia.sunday.netcheck.v2.common;

import static com.britenia.sunday.netcheck.v2.common.NetInfo.TYPE_ETHERNET;
import static com.britenia.sunday.netcheck.v2.common.NetInfo.TYPE_MOBILE;
import static com.britenia.sunday.netcheck.v2.common.NetInfo.TYPE_NULL;
import static com.britenia.sunday.netcheck.v2.common.NetInfo.TYPE_OTHER;
import static com.britenia.sunday.netcheck.v2.common.NetInfo.TYPE_WIFI;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NetworkTool {

    private static final String TAG = "NetworkTool";

    public static NetInfo getDeviceNetInfo(Context context) {
        NetInfo info = new NetInfo();
        ConnectivityManager connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager.class);
        String type = getNetworkType(connectivityManager);
        // Reference comparison works because every no-network path of getNetworkType returns the
        // TYPE_NULL constant itself.
        info.setConnected(type != TYPE_NULL);
        info.setType(type);

        if (!info.isConnected()) {
            // no network
            return info;
        }

        // The active network can vanish between getNetworkType and this call, so a null network or
        // null link properties returns the type and connected flag with empty lists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                Log.w(TAG, "active Network is null");
                return info;
            }
            LinkProperties properties = connectivityManager.getLinkProperties(network);
            if (properties == null) {
                Log.w(TAG, "active network link properties is null");
                return info;
            }
            // Only IPv4, non-loopback DNS servers are kept, because formatValidatedIpv4 returns
            // null for anything else.
            List<InetAddress> dnsServerList = properties.getDnsServers();
            if (dnsServerList != null && !dnsServerList.isEmpty()) {
                for (InetAddress item : dnsServerList) {
                    String ip = formatValidatedIpv4(item);
                    if (TextUtils.isEmpty(ip)) {
                        continue;
                    }
                    info.addDnsIp(ip);
                }
            }

            List<RouteInfo> routeInfoList = properties.getRoutes();
            if (routeInfoList != null && !routeInfoList.isEmpty()) {
                for (RouteInfo routeInfo : routeInfoList) {
                    if (routeInfo == null) {
                        continue;
                    }
                    // Only default routes are read; a gateway that is null, loopback or not IPv4
                    // is skipped.
                    if (!routeInfo.isDefaultRoute()) {
                        continue;
                    }
                    String ip = formatValidatedIpv4(routeInfo.getGateway());
                    if (TextUtils.isEmpty(ip)) {
                        continue;
                    }
                    info.addGatewayIp(ip);
                }
            }

            // Local addresses come from the link addresses, again keeping IPv4 only.
            List<LinkAddress> linkAddressList = properties.getLinkAddresses();
            if (linkAddressList != null && !linkAddressList.isEmpty()) {
                for (LinkAddress item : linkAddressList) {
                    if (item == null) {
                        continue;
                    }
                    String ip = formatValidatedIpv4(item.getAddress());
                    if (TextUtils.isEmpty(ip)) {
                        continue;
                    }
                    info.addLocalIp(ip);
                }
            }
        } else {
            if (type.equals(TYPE_WIFI)) {
                WifiManager wifiManager = ContextCompat.getSystemService(context, WifiManager.class);
                if (wifiManager != null) {
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    if (dhcpInfo != null) {
                        info.addGatewayIp(int2Ip(dhcpInfo.gateway));
                        String dns1 = int2Ip(dhcpInfo.dns1);
                        String dns2 = int2Ip(dhcpInfo.dns2);
                        info.addDnsIp(dns1);
                        info.addDnsIp(dns2);
                        info.addLocalIp(int2Ip(dhcpInfo.ipAddress));
                    } else {
                        // Without DhcpInfo, only the local address from the connection info is
                        // recorded.
                        info.addLocalIp(int2Ip(wifiManager.getConnectionInfo().getIpAddress()));
                    }
                }
            } else {
                // Other network types scan every interface that is up, not virtual and not
                // loopback, and add its IPv4 addresses as local IPs; this path finds no gateway or
                // DNS. Any exception is swallowed, and the addresses added so far are kept.
                try {
                    Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
                    if (interfaceEnumeration != null) {
                        while (interfaceEnumeration.hasMoreElements()) {
                            NetworkInterface netItem = interfaceEnumeration.nextElement();
                            if (netItem == null) {
                                continue;
                            }
                            if (!netItem.isUp() || netItem.isVirtual() || netItem.isLoopback()) {
                                continue;
                            }
                            Enumeration<InetAddress> addressEnumeration = netItem.getInetAddresses();
                            if (addressEnumeration == null) {
                                continue;
                            }
                            while (addressEnumeration.hasMoreElements()) {
                                InetAddress address = addressEnumeration.nextElement();
                                String ip = formatValidatedIpv4(address);
                                if (TextUtils.isEmpty(ip)) {
                                    continue;
                                }
                                info.addLocalIp(ip);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        return info;
    }

    /**
     * Maps the active network to a TYPE_ constant. On API 23+ a network without the internet
     * capability counts as TYPE_NULL, and transports are tested in the order ethernet, Wi-Fi,
     * cellular, so a network reporting both ethernet and Wi-Fi is ethernet. Older APIs use the
     * legacy NetworkInfo type, where any non-null active network counts as connected.
     */
    public static String getNetworkType(ConnectivityManager connectivityManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                Log.i(TAG, "active Network is null");
                return TYPE_NULL;
            }
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            if (nc == null) {
                Log.i(TAG, "network capabilities is null");
                return TYPE_NULL;
            }
            if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                Log.i(TAG, "network capabilities is connected: false");
                return TYPE_NULL;
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return TYPE_ETHERNET;
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return TYPE_WIFI;
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return TYPE_MOBILE;
            }
            return TYPE_OTHER;
        } else {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info == null) {
                Log.i(TAG, "active Network is null");
                return TYPE_NULL;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return TYPE_WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    return TYPE_MOBILE;
                case ConnectivityManager.TYPE_ETHERNET:
                    return TYPE_ETHERNET;
                default:
                    return TYPE_OTHER;
            }
        }
    }

    public static String int2Ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >>>= 8) & 0xFF).append(".");
        sb.append((ipInt >>>= 8) & 0xFF).append(".");
        sb.append((ipInt >>>= 8) & 0xFF);
        return sb.toString();
    }

    /**
     * Returns the textual IPv4 address, or null for null, loopback or any non-IPv4 input, so
     * callers test the result with TextUtils.isEmpty.
     */
    public static String formatValidatedIpv4(InetAddress inetAddress) {
        if (inetAddress == null) {
            return null;
        }
        if (inetAddress.isLoopbackAddress()) {
            return null;
        }
        if (!(inetAddress instanceof Inet4Address)) {
            return null;
        }
        return inetAddress.getHostAddress();
    }

    /**
     * Same filter as formatValidatedIpv4, but keeps only IPv6 addresses.
     */
    public static String formatValidatedIpv6(InetAddress inetAddress) {
        if (inetAddress == null) {
            return null;
        }
        if (inetAddress.isLoopbackAddress()) {
            return null;
        }
        if (!(inetAddress instanceof Inet6Address)) {
            return null;
        }
        return inetAddress.getHostAddress();
    }

    /**
     * Runs "ping -c 4" against the server and returns the process exit code; -101 means the server
     * was empty, and -100 means the command failed or threw.
     */
    public static int ping(String server) {
        if (TextUtils.isEmpty(server)) {
            return -101;
        }
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            String cmd = "ping -c 4 " + server;
            process = runtime.exec(cmd);
            // On API 26+ it waits at most 5 seconds, and if ping is still running then, exitValue
            // throws and the result is -100; older versions block until ping exits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                process.waitFor(5, TimeUnit.SECONDS);
            } else {
                process.waitFor();
            }
            return process.exitValue();
        } catch (Exception e) {
            return -100;
        } finally {
            // destroy stops a ping that is still running; the guard also covers process being null
            // when exec itself threw.
            try {
                process.destroy();
            } catch (Throwable ignored) {
            }
        }
    }
}
