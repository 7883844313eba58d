/*
 * Closes any number of Closeable objects while ignoring their IOExceptions.
 */
package com.britenia.common.lib;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes each of the given objects (streams, readers, cursors, channels...) without throwing;
     * null entries are skipped.
     */
    public static void closeQuietly(Closeable... closeables) {
        // An explicit null array, as in closeQuietly((Closeable[]) null), is accepted.
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            // Each close is tried on its own, so one that fails does not leave the later ones
            // open.
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
