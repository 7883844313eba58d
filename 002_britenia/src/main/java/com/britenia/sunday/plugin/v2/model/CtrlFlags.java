/*
 * Reads a mini app's control flag string and reports whether it asks for a forced synchronous
 * start or a run.
 */
package com.britenia.sunday.plugin.v2.model;

public class CtrlFlags {
    public static final String FLAG_RUN = "run";
    public static final String FLAG_DOWNLOAD = "download";
    public static final String FLAG_FORCE_SYNC_START = "forceSyncStart";

    public static boolean needSyncStart(MiniApp miniApp) {
        String flags = miniApp.getCtrlFlags();
        return flags != null && flags.contains(FLAG_FORCE_SYNC_START);
    }

    public static boolean needRun(MiniApp miniApp) {
        String flags = miniApp.getCtrlFlags();
        // This is a substring match, and a null flag string gives false.
        return flags != null && flags.contains(FLAG_RUN);
    }
}
