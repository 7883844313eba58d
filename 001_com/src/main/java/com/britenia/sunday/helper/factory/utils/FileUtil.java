/*
 * Gives whole-file reading a local name by passing straight to
 * com.britenia.common.FileUtil.readContent, so the null, encoding and error behaviour is entirely
 * that method's.
 */
package com.britenia.sunday.helper.factory.utils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * Reads the whole file as UTF-8 text, or returns null when it does not exist. The file is read
     * to its end instead of by its length, because /proc files report length 0. Read errors are
     * thrown.
     */
    public static String readFileAsString(File file) throws IOException {
        return com.britenia.common.FileUtil.readContent(file);
    }
}
