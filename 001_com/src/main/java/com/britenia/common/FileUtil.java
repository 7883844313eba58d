/*
 * Deletes files and directory trees and reads files as text. delete and clearDir call each other
 * to walk a tree depth first, emptying each directory before removing it. The read methods open a
 * FileInputStream and hand it to ObjectUtil.stream2String, which decodes it and closes it.
 */
package com.britenia.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers: recursive delete and reading whole files as text (UTF-8).
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * Deletes a file, or a directory with everything in it. A missing or null file counts as
     * deleted. Returns false if anything could not be removed.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean ok = true;
        if (file.isDirectory()) {
            // A directory has to be emptied first, because File.delete fails on a directory that
            // still has entries.
            ok = clearDir(file);
        }
        // file.delete() is evaluated first, so removal is tried even when emptying failed; both
        // steps must succeed for the result to be true.
        return file.delete() && ok;
    }

    /**
     * Deletes everything inside the directory and keeps the directory itself. A missing directory
     * or a plain file is left alone.
     */
    public static boolean clearDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return true;
        }
        File[] children = dir.listFiles();
        // listFiles gives null on an I/O error, so the directory's content is unknown and the
        // result is false.
        if (children == null) {
            return false;
        }
        boolean ok = true;
        for (File child : children) {
            // Using &= instead of returning early keeps deleting the other children after one of
            // them fails.
            ok &= delete(child);
        }
        return ok;
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static String readStreamAsText(InputStream is) throws IOException {
        return ObjectUtil.stream2String(is);
    }

    /**
     * Returns null when the file does not exist; read errors are thrown.
     */
    public static String readContent(File file) throws IOException {
        if (file == null || !file.exists()) {
            return null;
        }
        // A file that exists but can't be opened makes FileInputStream throw, and that reaches the
        // caller as an IOException.
        return readStreamAsText(new FileInputStream(file));
    }

    /**
     * Like readContent but never throws: a missing or unreadable file gives null.
     */
    public static String readUTFContent(File file) {
        try {
            return readContent(file);
        } catch (IOException e) {
            Logger.w("FileUtil", "read " + file + " failed: " + e.getMessage());
            return null;
        }
    }
}
