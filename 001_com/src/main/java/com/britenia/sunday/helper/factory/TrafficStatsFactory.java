/*
 * Chooses one TrafficStats implementation from the platform level and forwards every call to it
 * unchanged. Below API 23 it uses FileModeTrafficStats; otherwise it uses the system-API version,
 * which needs usage access. getInstance builds a new object on each call, so callers share no
 * instance.
 */
package com.britenia.sunday.helper.factory;

import android.content.Context;
import android.os.Build;

public class TrafficStatsFactory implements TrafficStats {

    private final TrafficStats trafficStats;

    public static TrafficStatsFactory getInstance(Context context) {
        return new TrafficStatsFactory(context);
    }

    private TrafficStatsFactory(Context context) {
        // The choice is made once here and holds for the object's whole lifetime.
        if (useFileMode()) {
            trafficStats = new FileModeTrafficStats();
        } else {
            trafficStats = new SystemApiModeTrafficStats(context);
        }
    }

    /**
     * Android 6.0 以下系统 Level < 23 使用
     * 通过访问 /proc/net 下的文件获取流量统计
     * Android 6.0 及以上系统 Level >= 23 使用
     * 通过调用系统 Api 获取流量统计
     */
    private static boolean useFileMode() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    @Override
    public long getAllTxBytesByUid(int uid) {
        return trafficStats.getAllTxBytesByUid(uid);
    }

    @Override
    public long getAllRxBytesByUid(int uid) {
        return trafficStats.getAllRxBytesByUid(uid);
    }

    @Override
    public boolean hasPermission() {
        return trafficStats.hasPermission();
    }

}
