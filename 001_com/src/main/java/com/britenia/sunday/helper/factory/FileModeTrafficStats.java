/*
 * Gives per-uid network byte counts from kernel counters. Sent bytes try three sources in order:
 * the stats file, then android.net.TrafficStats, then the uid's tcp_snd file. They yield -1 if
 * every source fails. Received bytes read only the stats file and yield 0 on failure.
 */
package com.britenia.sunday.helper.factory;

import android.os.Build;

import com.britenia.common.Logger;
import com.britenia.sunday.helper.factory.utils.FileUtil;
import com.britenia.sunday.helper.factory.utils.IOUtils;
import com.britenia.sunday.helper.factory.utils.Numbers;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * 基于文件查询流量
 */
public class FileModeTrafficStats implements TrafficStats {
    public static final String TAG = "FileModeTrafficStats";

    static final File STATS_FILE = new File("/proc/net/xt_qtaguid/stats");

    @Override
    public long getAllTxBytesByUid(int uid) {
        // -1 marks that no row matched, so a uid whose rows sum to zero still returns 0 here
        // instead of falling through to mode 2.
        long rtn = -1;

        // mode 1: from /proc/net/xt_qtaguid/stats
        try {
            String rawStats = FileUtil.readFileAsString(STATS_FILE);

            if (rawStats != null) {
                String[] lines = rawStats.trim().split("\n");
                // Row 0 is the header. Fields split on single spaces are 1 interface, 3 uid, 5 rx
                // bytes and 7 tx bytes. Example for uid 10123: rows wlan0 tx 1200, rmnet0 tx 300
                // and lo tx 50 sum to 1500.
                for (int i = 1; i < lines.length; i++) {
                    String[] segs = lines[i].split(" ");

                    // A short row throws an index exception, and the catch drops the partial sum
                    // and moves on to mode 2.
                    String _uId = segs[3];
                    if (!String.valueOf(uid).equals(_uId)) continue;

                    String iface = segs[1];
                    if (iface != null && iface.contains("lo")) continue;

                    long txBytes = Numbers.tryParseLong(segs[7], 0);
                    if (rtn == -1) {
                        rtn = 0;
                    }
                    rtn += txBytes;
                }
            }

            if (rtn >= 0) {
                Logger.i(TAG, "mode 1： " + rtn);
                return rtn;
            }
        } catch (Exception e) {
            Logger.e(TAG, "parse /proc/net/xt_qtaguid/stats Exception.", e);
        }

        // mode 2：use android.net.TrafficStats
        rtn = android.net.TrafficStats.getUidTxBytes(uid);
        // getUidTxBytes returns -1 (UNSUPPORTED) when the platform has no count for this uid.
        if (rtn != -1) {
            Logger.i(TAG,"mode 2： " + rtn);
            return rtn;
        }

        // mode 3：read from file.
        RandomAccessFile rafSnd = null;
        String path = "/proc/uid_stat/" + uid;
        try {
            rafSnd = new RandomAccessFile(path + "/tcp_snd", "r");
            // Only the first line of tcp_snd is read. A failure to open or read it sets the result
            // to -1.
            rtn = Numbers.tryParseLong(rafSnd.readLine(), 0);
        } catch (Exception e) {
            Logger.e(TAG, "Exception: "  + e.getMessage());
            rtn = -1;
        } finally {
            IOUtils.closeQuietly(rafSnd);
        }

        Logger.i(TAG,"mode 3： " + rtn);

        return rtn;
    }

    @Override
    public long getAllRxBytesByUid(int uid) {
        // Starting at 0 means a missing file or no matching rows both give 0. An exception partway
        // through keeps the rows summed before it.
        long rtn = 0;
        try {
            String rawStats = FileUtil.readFileAsString(STATS_FILE);

            if (rawStats != null) {
                String[] lines = rawStats.trim().split("\n");
                for (int i = 1; i < lines.length; i++) {
                    String[] segs = lines[i].split(" ");

                    String _uId = segs[3];
                    if (!String.valueOf(uid).equals(_uId)) continue;

                    String iface = segs[1];
                    if (iface != null && iface.contains("lo")) continue;

                    long rxBytes = Numbers.tryParseLong(segs[5], 0);
                    rtn += rxBytes;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rtn;
    }

    @Override
    public boolean hasPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

}
