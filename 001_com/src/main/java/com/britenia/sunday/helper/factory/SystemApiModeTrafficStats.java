/*
 * Reports how many bytes a uid has sent or received since about boot time, using the platform
 * network-usage service. Each public total first checks the usage-stats app-op and returns -1 if
 * it is not granted. Otherwise it runs one query for Wi-Fi and one for mobile and adds the
 * results. Each query covers the span from approximate boot time to now and adds up every bucket
 * in the returned cursor. A failed or null query counts as 0, so a total of 0 can also mean the
 * queries failed.
 */
package com.britenia.sunday.helper.factory;

import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

class SystemApiModeTrafficStats implements TrafficStats {

    private final Context context;
    /**
     * Fetched once and reused for every query; the factory builds this class only on API 23 and
     * above.
     */
    private final NetworkStatsManager systemService;

    SystemApiModeTrafficStats(Context context) {
        this.context = context;
        this.systemService = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
    }

    /**
     * 此方法需要 Android 6.0 或以上的系统支持 且需要 PACKAGE_USAGE_STATS 权限。
     */
    @Override
    public long getAllTxBytesByUid(int uid) {
        // -1 marks "no usage access" so callers can tell it apart from real zero traffic.
        if (!hasPermissionToReadNetworkHistory()) {
            return -1L;
        }
        long wifiTxBytes = getAllTxBytesByUidAndType(uid, ConnectivityManager.TYPE_WIFI);
        long mobileTxBytes = getAllTxBytesByUidAndType(uid, ConnectivityManager.TYPE_MOBILE);
        // Example: 5,000 bytes over Wi-Fi plus 2,000 over mobile gives 7,000.
        return wifiTxBytes + mobileTxBytes;
    }

    private long getAllTxBytesByUidAndType(int uid, int type) {
        NetworkStats networkStats;
        try {
            // Any exception from the query, such as a security failure, makes this network type
            // count as zero bytes.
            networkStats = systemService.queryDetailsForUid(
                    type, getSubscriberId(), getStartTime(), System.currentTimeMillis(), uid);
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }

        if (networkStats == null) {
            return 0L;
        }

        long txBytes = 0L;
        // One Bucket is reused for the whole loop; getNextBucket overwrites its fields, so only
        // the running sum keeps earlier values.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            txBytes += bucket.getTxBytes();
        }
        // The cursor is closed only on the path where the query succeeded.
        networkStats.close();

        return txBytes;
    }

    /**
     * Mirrors the sent-bytes version but sums received bytes, and it drops the exception without
     * printing it.
     */
    private long getAllRxBytesByUidAndType(int uid, int type) {
        NetworkStats networkStats;
        try {
            networkStats = systemService.queryDetailsForUid(
                    type, getSubscriberId(), getStartTime(), System.currentTimeMillis(), uid);
        } catch (Exception e) {
            return 0L;
        }

        if (networkStats == null) {
            return 0L;
        }

        long rxBytes = 0L;
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            rxBytes += bucket.getRxBytes();
        }
        networkStats.close();

        return rxBytes;
    }

    @Override
    public long getAllRxBytesByUid(int uid) {
        if (!hasPermissionToReadNetworkHistory()) {
            return -1L;
        }
        long wifiRxBytes = getAllRxBytesByUidAndType(uid, ConnectivityManager.TYPE_WIFI);
        long mobileRxBytes = getAllRxBytesByUidAndType(uid, ConnectivityManager.TYPE_MOBILE);
        return wifiRxBytes + mobileRxBytes;
    }

    @SuppressWarnings("deprecation")
    private boolean hasPermissionToReadNetworkHistory() {
        // Below API 23 there is no usage-access app-op, so access is reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        final AppOpsManager appOps =
                (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        // checkOpNoThrow returns the mode instead of throwing. Only MODE_ALLOWED counts as
        // granted, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all read as denied.
        int mode = appOps.checkOpNoThrow("android:get_usage_stats",
                android.os.Process.myUid(), context.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    @Override
    public boolean hasPermission() {
        return hasPermissionToReadNetworkHistory();
    }

    private String getSubscriberId() {
        TelephonyManager tm = (TelephonyManager) this.
                context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getSubscriberId();
        } catch (SecurityException e) {
            // Android 10 and later refuse it to ordinary apps; null asks for all mobile networks.
            return null;
        }
    }

    /**
     * This is the approximate boot time in wall-clock millis, e.g. now 1,000,000 minus the time
     * since boot 200,000 gives 800,000. elapsedRealtime includes deep sleep.
     */
    private long getStartTime() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

}
