/*
 * Local entry point that forwards to com.britenia.common.lib.IOUtils.closeQuietly and adds
 * nothing.
 */
package com.britenia.sunday.helper.factory.utils;

import java.io.Closeable;

public class IOUtils {

    /**
     * Closes without throwing; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        com.britenia.common.lib.IOUtils.closeQuietly(closeable);
    }
}
