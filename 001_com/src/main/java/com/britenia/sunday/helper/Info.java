/*
 * Collects device and process diagnostics, returned either as display strings or as raw numbers.
 * Most values come from Android APIs called on the App context; others are read as text from /proc
 * and /sys, and a read failure turns into a placeholder such as "-", -1 or 0. The static block
 * runs once when the class loads and probes the cpufreq directories to build cpuFiles, which
 * getCpuFreqs reads again on every call. getProcessCpuUsage blocks the calling thread for about
 * 360 ms.
 */
package com.britenia.sunday.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.britenia.common.NumberUtils;
import com.britenia.common.ObjectUtil;
import com.britenia.common.TimeUtils;
import com.britenia.common.cache.CacheCompat;
import com.britenia.common.lib.CommandLine;
import com.britenia.sunday.App;
import com.britenia.sunday.BuildConfig;
import com.britenia.sunday.version.AppVersion;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.ArrayList;

public class Info {

    /**
     * One entry per probed core, in core order; it is filled only by the static initializer.
     */
    static ArrayList<cpuInfoFiles> cpuFiles;

    /**
     * 屏幕信息
     *
     * @return 屏幕像素
     */
    public static String getScreenSize() {
        int screenWidth = App.i().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = App.i().getResources().getDisplayMetrics().heightPixels;
        // Width comes first, e.g. "1920x1080"; both values follow the current orientation, so they
        // swap after a rotation.
        return String.format("%dx%d", screenWidth, screenHeight);
    }

    /**
     * 帐号信息：登录用户的Id，未登录时为空
     */
    public static String getAccoutInfo() {
        return UserInfoProvider.userId();
    }

    /**
     * 构建时间
     */
    public static String getBuildDateAsString() {
        return BuildConfig.BUILD_DATE_TIME;
    }

    /**
     * 浏览器内核及版本。The XWalk version is the one the XWalk user agent reports.
     */
    public static String getEngine() {
        if (BrowserEngineHelper.isXWalkEnabled()) {
            return "XWalk 53.0.2785.143";
        }
        String version = AppVersion.getSystemWebViewVersion();
        // A null system WebView version is shown as "-".
        return "WebView " + (version == null ? "-" : version);
    }

    /**
     * 支持的ABI，以逗号分隔
     */
    public static String getSupportAbi() {
        // Build.SUPPORTED_ABIS is ordered by preference, so the first listed ABI is the preferred
        // one.
        return TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    /**
     * 获取内存使用信息
     *
     * @return string
     */
    public static String getMemInfo() {
        ActivityManager am = (ActivityManager) App.i().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Available system RAM first, then total RAM, each formatted with a unit by
        // Formatter.formatFileSize.
        return Formatter.formatFileSize(App.i(), mi.availMem) + "/" + Formatter.formatFileSize(App.i(), mi.totalMem);
    }


    /**
     * 获取设备增剩余内存
     *
     * @return long
     */
    public static long getDeviceAvailMemory() {
        ActivityManager am = (ActivityManager) App.i().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // Raw byte count from the same MemoryInfo source as getMemInfo.
        return mi.availMem;
    }

    /**
     * 获取存储空间信息
     *
     * @param path 路径
     * @return string
     */
    public static String getStorageInfo(String path) {
        File base = new File(path);
        // A path that names no partition gives 0 for both values; free space counts all free bytes
        // on the partition holding path.
        long total = base.getTotalSpace();
        long avail = base.getFreeSpace();
        return Formatter.formatFileSize(App.i(), avail) + "/" + Formatter.formatFileSize(App.i(), total);
    }

    /**
     * 获取设备剩余存储空间
     */
    public static long getDeviceAvailStorage() {
        // Measures the partition that contains the storage directory chosen by CacheCompat.
        String path = CacheCompat.getStorageDir(App.i());
        File base = new File(path);
        return base.getFreeSpace();
    }


    public static String getLoadAvg() {
        String ret;
        try {
            // Returns the raw /proc/loadavg text without parsing it, or "-" when it cannot be
            // read.
            ret = ObjectUtil.readFileAsString(new File("/proc/loadavg"));
        } catch (IOException e) {
            ret = "-";
        }
        return ret;
    }

    public static String getUpTime() {
        String ret;
        try {
            // /proc/uptime holds seconds since boot and summed idle seconds; the text is returned
            // unparsed, or "-" on failure.
            ret = ObjectUtil.readFileAsString(new File("/proc/uptime"));
        } catch (IOException e) {
            ret = "-";
        }
        return ret;
    }

    public static String getDeviceUpTime() {
        // elapsedRealtime counts milliseconds since boot, including time spent in deep sleep.
        long ms = SystemClock.elapsedRealtime();

        return TimeUtils.formatDuration(ms);
    }

    /**
     * Samples total CPU jiffies and this process's jiffies, waits, samples again and returns the
     * process share of the elapsed total as a percentage rounded to two places. For example, 9
     * process jiffies over 36 total jiffies gives 25.0. An IOException yields 0, while a parse
     * failure is unchecked and propagates to the caller.
     */
    public static double getProcessCpuUsage() {
        double ret;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");

            // The aggregate line starts with "cpu" and two spaces, so splitting on single spaces
            // leaves an empty field at index 1; summing therefore starts at index 2.
            String[] cpuInfos = reader.readLine().split(" ");
            double totalTime1 = 0;
            for (int i = 2, l = cpuInfos.length; i < l; i++) {
                totalTime1 += Double.parseDouble(cpuInfos[i]);
            }

            RandomAccessFile pidreader = new RandomAccessFile("/proc/" + android.os.Process.myPid() + "/stat", "r");

            String[] pidInfos = pidreader.readLine().split(" ");
            // Zero-based fields 13 to 16 are utime, stime, cutime and cstime; this indexing
            // assumes the process name in field 1 contains no spaces.
            double appTime1 = Double.parseDouble(pidInfos[13]) + Double.parseDouble(pidInfos[14])
                    + Double.parseDouble(pidInfos[15]) + Double.parseDouble(pidInfos[16]);

            try {
                // The pause lets the counters advance between the two samples; an interrupt only
                // shortens it.
                Thread.sleep(360);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The second sample rereads the same open file from its start.
            reader.seek(0);
            String load = reader.readLine();
            reader.close();
            cpuInfos = load.split(" ");
            double totalTime2 = 0;
            for (int i = 2, l = cpuInfos.length; i < l; i++) {
                totalTime2 += Double.parseDouble(cpuInfos[i]);
            }

            pidreader.seek(0);
            load = pidreader.readLine();
            pidreader.close();

            pidInfos = load.split(" ");
            double appTime2 = Double.parseDouble(pidInfos[13]) + Double.parseDouble(pidInfos[14])
                    + Double.parseDouble(pidInfos[15]) + Double.parseDouble(pidInfos[16]);

            ret = (100 * (appTime2 - appTime1)) / (totalTime2 - totalTime1);
            BigDecimal d = new BigDecimal(ret);
            // For example, 12.3456 becomes 12.35.
            d = d.setScale(2, BigDecimal.ROUND_HALF_UP);
            ret = d.doubleValue();

        } catch (IOException ioe) {
            ret = 0;
        }
        return ret;
    }

    /**
     * The four cpufreq files of one core; each reading tries the cpuinfo_* file first and falls
     * back to the scaling_* file.
     */
    static class cpuInfoFiles {
        File infoCurFreq;
        File infoMaxFreq;
        File scalingCurFreq;
        File scalingMaxFreq;

        /**
         * Returns the number in the file, which cpufreq writes in kHz, or -1 when the file cannot
         * be read or does not parse.
         */
        private static long _readFreq(File file) {
            long val = -1;
            if (file.canRead()) {
                try {
                    val = NumberUtils.tryParseLong(ObjectUtil.readFileAsString(file), -1);
                } catch (IOException e) {
                    // Ignore
                }
            }

            return val;
        }

        long readCurFreq() {
            long val = _readFreq(infoCurFreq);
            // cpuinfo_cur_freq may be unreadable to apps, so the scaling value is the usual
            // fallback.
            if (val < 0) {
                val = _readFreq(scalingCurFreq);
            }

            return val;
        }

        long readMaxFreq() {
            long val = _readFreq(infoMaxFreq);
            if (val < 0) {
                val = _readFreq(scalingMaxFreq);
            }

            return val;
        }


    }

    static {
        // Probes cpu0 upward to at most cpu31 and stops at the first core where neither
        // current-frequency file exists, so a gap in the numbering ends the list.
        cpuFiles = new ArrayList<cpuInfoFiles>();

        for (int i = 0; i < 32; i++) {
            File cpuInfoCurFreq = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_cur_freq");
            File cpuScalingCurFreq = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");
            if (!cpuInfoCurFreq.exists() && !cpuScalingCurFreq.exists()) {
                break;
            }
            File cpuInfoMaxFreq = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            File cpuScalingMaxFreq = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_max_freq");
            cpuInfoFiles cf = new cpuInfoFiles();
            cf.infoCurFreq = cpuInfoCurFreq;
            cf.scalingCurFreq = cpuScalingCurFreq;
            cf.infoMaxFreq = cpuInfoMaxFreq;
            cf.scalingMaxFreq = cpuScalingMaxFreq;
            cpuFiles.add(cf);
        }
    }

    public static String getCpuFreqs() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0, it = cpuFiles.size(); i < it; i++) {
            long frequency = cpuFiles.get(i).readCurFreq();
            if (frequency != -1) {
                // Converts kHz to GHz with two decimals and two trailing spaces, e.g. 1800000
                // gives "1.80  "; an unreadable core is shown as "- ".
                sb.append(String.format("%.2f  ", frequency / 1000.0f / 1000));
            } else {
                sb.append("- ");
            }
        }
        return sb.toString();
    }

    public static String getHeapSize() {
        String command = "getprop dalvik.vm.heapsize";
        // Returns whatever CommandLine prints for the getprop call, unparsed.
        return CommandLine.exec(command);
    }

    public static String getAppMemInfo() {
        long maxMem = Runtime.getRuntime().maxMemory();
        long totalMem;
        // On API 19 and above the left value is this process's PSS from getMemory; below that it
        // is the Java heap currently allocated. The right value is always the Java heap limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            totalMem = getMemory();
        } else {
            totalMem = Runtime.getRuntime().totalMemory();
        }

        return Formatter.formatFileSize(App.i(), totalMem) + "/"
                + Formatter.formatFileSize(App.i(), maxMem);
    }

    public static long getMemory() {
        // Debug.getPss reports kilobytes; multiplying by 1000 scales the value to bytes for
        // Formatter.formatFileSize.
        return Debug.getPss() * 1000;
    }
}
