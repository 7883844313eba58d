/*
 * Provides null-safe equality and reads text from streams and files. readFileAsString opens the
 * file and passes it to stream2String. stream2String reads to the end, decodes the bytes as UTF-8
 * and closes the stream through close and IOUtils.closeQuietly.
 */
package com.britenia.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small null-safe object and stream helpers.
 */
public class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Closes without throwing; null is ignored.
     */
    public static void close(Closeable closeable) {
        com.britenia.common.lib.IOUtils.closeQuietly(closeable);
    }

    /**
     * Two nulls are equal, one null is not.
     */
    public static boolean equals(Object a, Object b) {
        // The a == b test handles two nulls, and also the same instance, without calling equals.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Reads the whole file as UTF-8 text, kept as is (a trailing newline stays). The file is read
     * to its end instead of by its length, because /proc files report length 0.
     */
    public static String readFileAsString(File file) throws IOException {
        // If the file can't be opened, the constructor throws before stream2String runs, so no
        // stream is left to close.
        return stream2String(new FileInputStream(file));
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String stream2String(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The bytes are decoded only once all of them are collected, so a multi-byte UTF-8
            // character split across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            // Closing in finally releases the stream also when a read throws.
            close(in);
        }
    }
}
