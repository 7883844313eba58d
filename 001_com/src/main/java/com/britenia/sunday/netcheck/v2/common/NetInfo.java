/*
 * Holds a snapshot of the device's network: a type string taken from the TYPE_ constants, a
 * connected flag, and lists of local IPs, gateways and DNS servers filled by repeated add calls.
 * prettyDump renders everything as a boxed text block, while toString shows only the type and the
 * connected flag.
 */
package com.britenia.sunday.netcheck.v2.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class NetInfo {

    public static final String TYPE_NULL = "Null";
    public static final String TYPE_WIFI = "WiFi";
    public static final String TYPE_MOBILE = "Mobile";
    public static final String TYPE_ETHERNET = "Ethernet";
    public static final String TYPE_OTHER = "Other";

    /**
     * SOURCE retention keeps this memberless annotation out of the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Types {
    }

    private String type;
    private boolean connected;

    private List<String> ipList = new ArrayList<>();

    private List<String> gatewayList = new ArrayList<>();

    private List<String> dnsList = new ArrayList<>();

    public void setType(String type) {
        this.type = type;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void addGatewayIp(String ip) {
        gatewayList.add(ip);
    }

    public void addDnsIp(String ip) {
        dnsList.add(ip);
    }

    public void addLocalIp(String ip) {
        ipList.add(ip);
    }

    public String getType() {
        return type;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes alter this NetInfo; the list
     * keeps insertion order and keeps duplicates.
     */
    public List<String> getIpList() {
        return ipList;
    }

    public List<String> getGatewayList() {
        return gatewayList;
    }

    public List<String> getDnsList() {
        return dnsList;
    }

    @Override
    public String toString() {
        // The address lists are left out here; prettyDump prints them.
        return String.format("{type: %s, connected: %s}", type, connected);
    }

    public StringBuilder prettyDump() {
        StringBuilder builder = new StringBuilder("+-------------------------------------\n");

        builder.append("|        type: " + type);
        builder.append("\n");

        builder.append("|   connected: " + connected);
        builder.append("\n");

        builder.append("|          IP: ");
        builder.append("\n");

        for (int i = 0; i < ipList.size(); i++) {
            builder.append("|            ").append(i + 1).append(". ").append(ipList.get(i)).append("\n");
        }

        builder.append("|     GATEWAY: ");
        builder.append("\n");
        for (int i = 0; i < gatewayList.size(); i++) {
            builder.append("|            ").append(i + 1).append(". ").append(gatewayList.get(i)).append("\n");
        }

        builder.append("|         DNS: ");
        builder.append("\n");
        for (int i = 0; i < dnsList.size(); i++) {
            builder.append("|            ").append(i + 1).append(". ").append(dnsList.get(i)).append("\n");
        }
        builder.append("+-------------------------------------\n");
        return builder;
    }
}
