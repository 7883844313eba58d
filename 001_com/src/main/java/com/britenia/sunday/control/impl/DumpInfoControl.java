/*
 * Writes a one-time diagnostic snapshot to the log and then flags it in the crash reporter.
 * dumpInfos logs, in order: memory, storage of the cache directory, process CPU usage and
 * frequencies, load average, uptime, the index URL, and the debug-tips text. Last it logs the
 * toggle block from getConfig and posts a DumpInfoException to Bugly's CrashReport.
 */
package com.britenia.sunday.control.impl;

import com.britenia.common.cache.CacheCompat;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.activities.component.DebugTipsComponent;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.helper.Info;
import com.britenia.sunday.helper.Preferences;
import com.britenia.sunday.helper.PrefrencesConfigHelper;
import com.tencent.bugly.crashreport.CrashReport;

public class DumpInfoControl {
    public static void dumpInfos() {
        XLog.Log.i("DumpInfoControl", "MEMINFO: " + Info.getMemInfo());
        // Storage is measured for the directory CacheCompat reports for this app, not for the
        // whole device.
        XLog.Log.i("DumpInfoControl", "DISKINFO: " + Info.getStorageInfo(CacheCompat.getStorageDir(App.i())));
        XLog.Log.i("DumpInfoControl", "CPUINFO: " + Info.getProcessCpuUsage() + "%  " + Info.getCpuFreqs());
        XLog.Log.i("DumpInfoControl", "LOAD: " + Info.getLoadAvg());
        XLog.Log.i("DumpInfoControl", "UP: " + Info.getUpTime());

        XLog.Log.i("DumpInfoControl", "入口地址: " + IndexUrlHelper.getIndexUrl());

        XLog.Log.i("DumpInfoControl", "DEBUG\n" + DebugTipsComponent.getDebugInfo());

        XLog.Log.i("DumpInfoControl", "配置\n" + getConfig());

        // The exception is never thrown; it is only handed to CrashReport as a caught exception,
        // so the dump does not interrupt the caller.
        CrashReport.postCatchedException(new DumpInfoException());
    }

    /**
     * Emits one "name: on/off" line per preference item, framed by two star rules; an empty item
     * list yields just the two rules.
     */
    private static String getConfig() {
        StringBuilder sb = new StringBuilder("********************************************\n");
        for (PrefrencesConfigHelper.PrefrencesItem item : PrefrencesConfigHelper.getPrefrences()) {
            String key = item.getKey();
            String name = item.getName();
            // The item's key is what is looked up in Preferences; the name only labels the line.
            boolean config = Preferences.getConfig(key);
            sb.append(name).append(": ").append(config ? "开启" : "关闭").append("\n");
        }

        sb.append("********************************************");

        return sb.toString();
    }

    private static class DumpInfoException extends RuntimeException {
        public DumpInfoException() {
            super("DUMP INFO.");
        }
    }
}
