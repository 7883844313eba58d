/*
 * Extracts every entry of a zip archive into a target directory, emptying that directory first.
 * Each entry's destination is resolved to a canonical path and checked to lie inside the target,
 * so a name such as "../x" stops the extraction with an IOException. The archive is closed in the
 * finally block whether extraction succeeds or throws.
 */
package com.britenia.sunday.plugin.utils;

import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    private static final String TAG = "FileUtils";

    public static void unzip(File srcFile, File unzipFile) throws IOException {

        ZipFile zipFile = null;
        try {
            String storePath = srcFile.getAbsolutePath();
            String unzipPath = unzipFile.getAbsolutePath();

            // Cleaning first means files from an earlier extraction do not survive alongside the
            // new ones.
            FileUtil.cleanDir(new File(unzipPath));

            String canonicalRoot = new File(unzipPath).getCanonicalPath();

            zipFile = new ZipFile(storePath);
            Enumeration e = zipFile.entries();

            ZipEntry zipEntry = null;

            while (e.hasMoreElements()) {
                zipEntry = (ZipEntry) e.nextElement();
                File dstFile = new File(unzipPath + "/" + zipEntry.getName());
                // 拒绝解压到目标目录之外的条目
                String canonicalDst = dstFile.getCanonicalPath();
                // The separator suffix matters: with root "/data/app", the path "/data/app2/x"
                // starts with the root string but not with "/data/app/", so it is rejected.
                if (!canonicalDst.equals(canonicalRoot)
                        && !canonicalDst.startsWith(canonicalRoot + File.separator)) {
                    throw new IOException("Illegal zip entry: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    dstFile.mkdirs();
                } else {

                    // Parent directories are created here too because an archive need not list
                    // directory entries before the files inside them.
                    File parent = dstFile.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }

                    // Any existing file at the destination is deleted and recreated empty before
                    // copying.
                    FileUtil.delete(dstFile);
                    dstFile.createNewFile();

                    InputStream is = zipFile.getInputStream(zipEntry);

                    FileOutputStream fos = new FileOutputStream(dstFile);

                    int count = 0;
                    byte[] buffer = new byte[1024 * 8];
                    // Copies in 8 KB chunks until read returns -1 at the end of the entry.
                    while ((count = is.read(buffer, 0, buffer.length)) != -1) {
                        fos.write(buffer, 0, count);
                    }

                    IOUtil.close(fos, is);
                }
            }

        } finally {
            IOUtil.close(zipFile);
        }
    }
}
