package com.britenia.sunday.helper.factory.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes without throwing; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
