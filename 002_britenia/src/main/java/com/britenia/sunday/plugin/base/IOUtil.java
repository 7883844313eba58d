/*
 * Plugin-side stream helpers that forward to the shared FileUtil.readStreamAsText and
 * IOUtils.closeQuietly, so the reading and closing rules are theirs.
 */
package com.britenia.sunday.plugin.base;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

    /**
     * 读取整个流并按 UTF-8 转成字符串，读完后关闭流
     */
    public static String toString(InputStream is) throws IOException {
        return com.britenia.common.FileUtil.readStreamAsText(is);
    }

    /**
     * 依次关闭，忽略 null 和关闭时的异常
     */
    public static void close(Closeable... closeables) {
        com.britenia.common.lib.IOUtils.closeQuietly(closeables);
    }
}
