/*
 * Holds a process-wide offline-mode flag that starts off and can only be switched on;
 * IndexUrlHelper reads it.
 */
package com.britenia.sunday.helper;

public class OfflineModeHelper {

    private static boolean offlineModeEnabled = false;

    /**
     * 将离线模式的标志设置为开启
     */
    public static void setOfflineEnabled(){
        offlineModeEnabled = true;
    }

    /**
     * 是否开启离线模式
     * @return {boolean}是否开启
     */
    public static boolean isOfflineModeEnabled(){
        return offlineModeEnabled;
    }
}
