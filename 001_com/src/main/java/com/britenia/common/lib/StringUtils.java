/*
 * Null-or-empty checks built on TextUtils.isEmpty, plus writing a string to a file as UTF-8.
 */
package com.britenia.common.lib;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * String helpers.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the text is null or "".
     */
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * True when any of the texts is null or "".
     */
    public static boolean isAnyEmpty(String... texts) {
        // White space counts as content here, so " " is not empty. With no arguments the loop
        // never runs and the result is false.
        for (String text : texts) {
            if (TextUtils.isEmpty(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the text to the file as UTF-8, replacing its content. Returns false when the file
     * can't be written.
     */
    public static boolean string2File(String content, File file) {
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file and creates a missing one, but it does
            // not create parent directories. A missing parent makes it throw, and the method then
            // returns false.
            out = new FileOutputStream(file);
            out.write(content.getBytes("UTF-8"));
            out.flush();
            return true;
        } catch (IOException e) {
            // UnsupportedEncodingException from getBytes is an IOException as well, so it also
            // gives false.
            return false;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
}
