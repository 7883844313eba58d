/*
 * Thin static wrappers that forward file reading, directory clearing and quiet closing to the
 * com.britenia.common helpers without adding any logic.
 */
package com.britenia.plugin.host.utils;

import java.io.Closeable;
import java.io.File;

public class FileUtil {

    /**
     * Reads the whole file as UTF-8 text. Returns null when it cannot be read.
     */
    public static String readFileAsString(File file) {
        return com.britenia.common.FileUtil.readUTFContent(file);
    }

    /**
     * Deletes everything inside dir and keeps dir itself. A null or missing dir is ignored.
     */
    public static void clearDir(File dir) {
        com.britenia.common.FileUtil.clearDir(dir);
    }

    public static void closeQuietly(Closeable closeable) {
        com.britenia.common.lib.IOUtils.closeQuietly(closeable);
    }
}
