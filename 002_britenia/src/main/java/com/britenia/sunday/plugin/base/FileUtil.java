/*
 * Plugin-side names for the shared com.britenia.common.FileUtil delete and clearDir, adding no
 * checks of their own.
 */
package com.britenia.sunday.plugin.base;

import java.io.File;

/**
 * 文件删除工具。null 和不存在的文件直接忽略，删除失败不抛异常。
 */
public class FileUtil {

    /**
     * 删除文件；目录会连同其中内容一起删除
     */
    public static void delete(File file) {
        com.britenia.common.FileUtil.delete(file);
    }

    /**
     * 清空目录中的内容，目录本身保留
     */
    public static void cleanDir(File dir) {
        com.britenia.common.FileUtil.clearDir(dir);
    }
}
