/*
 * Stores proxied HTTP responses as files in a cache directory, one file per request key. Keys are
 * hashed into uppercase hex MD5 names before being passed to the item and writer factories. Those
 * factories call back into openForRead and openForWrite for the file streams. The abort and finish
 * callbacks do nothing here, and doCache accepts every key.
 */
package com.britenia.sunday.httpProxy;

import com.britenia.common.cache.CacheCompat;
import com.britenia.sunday.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpCacheImpl implements TransferServer.HttpCache {
    /**
     * One digest is shared by every call to md5; the synchronized method keeps concurrent callers
     * from using it at the same time.
     */
    private static MessageDigest md5Digest;

    private static synchronized String md5 (String string) {
        if (md5Digest == null) {
            try {
                md5Digest = MessageDigest.getInstance("md5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // If MD5 is unavailable, the raw key is used as the file name.
                return string;
            }
        }
        byte ba[] = md5Digest.digest(string.getBytes());
        // Each of the 16 digest bytes becomes two uppercase hex digits, giving a 32-character file
        // name.
        return String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X", ba[0], ba[1],ba[2], ba[3], ba[4], ba[5], ba[6], ba[7], ba[8], ba[9], ba[10], ba[11], ba[12], ba[13], ba[14], ba[15]);
    }

    public TransferServer.HttpCacheItem loadCache(String key) {
        return HttpCacheItemImpl.create(this, md5(key));
    }

    public TransferServer.HttpCacheItemWriter newCache(String key) {
        // doCache always returns true, so null comes back only when openForWrite fails.
        if (!doCache(key)) return null;
        return HttpCacheItemWriterImpl.create(this, md5(key));
    }

    public void abort(String key, OutputStream outputStream) {
    }

    public void finish(String key, OutputStream outputStream) {
    }

    public boolean doCache(String key) {
        return true;
    }

    public InputStream openForRead(String key) {
        try {
            return new FileInputStream(new File(CacheCompat.getCacheDir(App.i(), "http_cache"), key));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public OutputStream openForWrite(String key) {
        File f = new File(CacheCompat.getCacheDir(App.i(), "http_cache"), key);
        f.delete();
        try {
            return new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

}
