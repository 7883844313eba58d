/*
 * Writes one cache entry in the layout HttpCacheItemImpl reads back. Headers are collected in
 * insertion order and held until the first body write or finish. At that point they are serialized
 * once as a length-prefixed JSON object, and the body bytes follow. An I/O failure at either stage
 * calls abort, which clears the stream so later writes and finish return at once, and passes the
 * stream to the owning cache.
 */
package com.britenia.sunday.httpProxy;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;

public class HttpCacheItemWriterImpl implements TransferServer.HttpCacheItemWriter {

    /**
     * Set to null after the single flush, so later addHeader calls are ignored and the header
     * block is never written twice.
     */
    private LinkedHashMap<String , String> _headers = new LinkedHashMap<>();
    private OutputStream _outputStream;
    private final HttpCacheImpl _httpCache;
    private String _key;

    public HttpCacheItemWriterImpl(HttpCacheImpl httpCache, String key, OutputStream outputStream) {
        _httpCache = httpCache;
        _key = key;
        _outputStream = outputStream;
    }

    static HttpCacheItemWriterImpl create(HttpCacheImpl httpCache, String key) {
        OutputStream outputStream = httpCache.openForWrite(key);
        if (outputStream == null)
            return null;
        return new HttpCacheItemWriterImpl(httpCache, key, outputStream);
    }

    @Override
    public String getKey() {
        return _key;
    }

    @Override
    public void addHeader(String key, String value) {
        if (_headers == null)
            return;
        _headers.put(key, value);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) {
        if (_outputStream == null)
            return;

        _flushHeaders();
        // writing the headers may have aborted the cache
        if (_outputStream == null)
            return;
        try {
            _outputStream.write(buffer, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
            _makeCacheInvalid();
        }
    }

    private void _flushHeaders() {
        if (_headers == null)
            return;

        LinkedHashMap<String, String> headers = _headers;
        // Cleared before writing, so a failure below cannot lead to a second attempt.
        _headers = null;

        JSONObject object = new JSONObject();
        object.putAll(headers);

        byte[] headerBuffer = object.toJSONString().getBytes();

        try {
            // The prefix counts encoded bytes, not characters, to match the byte read in
            // HttpCacheItemImpl; e.g. {"etag":"x"} is 12 bytes and gets the prefix 00 00 00 0C.
            _outputStream.write(intToBytes(headerBuffer.length));
            _outputStream.write(headerBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            _makeCacheInvalid();
        }

    }

    private void _makeCacheInvalid() {
        if (_outputStream == null)
            return;
        abort();
    }

    @Override
    public void write(byte[] buffer, int length) {
        write(buffer, 0, length);
    }

    @Override
    public void write(byte[] buffer) {
        write(buffer, buffer.length);
    }

    @Override
    public void finish() {
        if (_outputStream == null)
            return;
        _flushHeaders();
        // writing the headers may have aborted the cache
        if (_outputStream == null)
            return;
        try {
            _outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The cache receives the stream after it has been closed.
        _httpCache.finish(_key, _outputStream);
    }

    @Override
    public void abort() {
        OutputStream outputStream = _outputStream;
        if (outputStream == null)
            return;
        // Cleared before the callback, so a repeated abort, or a write or finish afterwards, does
        // nothing.
        _outputStream = null;
        _httpCache.abort(_key, outputStream);
    }

    private static byte[] intToBytes(int n) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((n >> 24) & 0xFF);
        bytes[1] = (byte) ((n >> 16) & 0xFF);
        bytes[2] = (byte) ((n >> 8) & 0xFF);
        bytes[3] = (byte) (n & 0xFF);
        return bytes;
    }

}
