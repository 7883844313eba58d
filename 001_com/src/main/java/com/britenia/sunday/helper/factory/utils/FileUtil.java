package com.britenia.sunday.helper.factory.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Reads the whole file as UTF-8 text, or returns null when it does not exist. The file is read
     * to its end instead of by its length, because /proc files report length 0. Read errors are
     * thrown.
     */
    public static String readFileAsString(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
