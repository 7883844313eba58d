/*
 * Recognises out-of-space storage failures by matching message text anywhere along an exception's
 * cause chain.
 */
package com.britenia.sunday.plugin.utils;

public class ExceptionUtil {

    /**
     * 是否是存储空间不足导致的异常（ENOSPC / "No space left on device"），会沿 cause 链查找
     */
    public static boolean isStorageNoSpaceException(Throwable e) {
        Throwable cur = e;
        while (cur != null) {
            String msg = cur.getMessage();
            if (msg != null && (msg.contains("ENOSPC") || msg.contains("No space left on device"))) {
                return true;
            }
            // A throwable that names itself as its cause would keep the loop on the same object,
            // so the walk stops there.
            if (cur.getCause() == cur) {
                break;
            }
            cur = cur.getCause();
        }
        return false;
    }
}
