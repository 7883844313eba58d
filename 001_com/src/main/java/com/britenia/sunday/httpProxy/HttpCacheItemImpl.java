/*
 * Reads back one cache file in the writer's layout: a length prefix, a JSON header object, then
 * the body. create parses the prefix and the headers and leaves the stream at the start of the
 * body, and read() hands out that same stream. The etag and last-modified headers are extracted
 * once at construction. isChanged and isModified compare them against a client's validators.
 */
package com.britenia.sunday.httpProxy;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britenia.common.ObjectUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HttpCacheItemImpl implements TransferServer.HttpCacheItem {

    private final JSONObject _headers;
    private final InputStream _inputStream;
    private final String _etag;
    private long _lastModified;

    // Cache file layout: 4-byte big-endian header length, JSON headers, then the body.
    static HttpCacheItemImpl create(HttpCacheImpl httpCache, String key) {

        InputStream inputStream = httpCache.openForRead(key);
        if (inputStream == null)
            return null;

        byte[] lengthBuffer = new byte[4];
        HttpCacheItemImpl item = null;
        try {
            // A single read must fill all four bytes; a shorter read rejects the entry.
            if (inputStream.read(lengthBuffer) != lengthBuffer.length) {
                return null;
            }

            int length = bytesToInt(lengthBuffer);
            // A zero length rejects the entry, and so does a length whose top bit is set, because
            // it decodes as negative.
            if (length <= 0)
                return null;

            byte[] headerBuffer = new byte[length];
            // The header block follows the same rule: one read must return exactly length bytes.
            if (inputStream.read(headerBuffer) != headerBuffer.length) {
                return null;
            }

            JSONObject headers = JSON.parseObject(new String(headerBuffer));
            item = new HttpCacheItemImpl(headers, inputStream);
            return item;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // A rejected entry closes its stream; an accepted one hands it to the item.
            if (item == null)
                ObjectUtil.close(inputStream);
        }
    }

    private HttpCacheItemImpl(JSONObject header, InputStream inputStream) {
        _headers = header;
        _inputStream = inputStream;
        _etag = header.getString("etag");
        String lastModified = header.getString("last-modified");
        _lastModified = 0;
        try {
            if (!TextUtils.isEmpty(lastModified))
                _lastModified = getGMTDateTimeFormat().parse(lastModified).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private SimpleDateFormat getGMTDateTimeFormat() {
        // Each call builds a new formatter, so no parsing state is shared between callers; the GMT
        // in the pattern is matched as literal text.
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    }

    private static int bytesToInt(byte[] bytes) {
        //noinspection PointlessArithmeticExpression,PointlessBitwiseExpression
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
    }

    @Override
    public List<HttpHeaderItem> getHeaders() {
        List<HttpHeaderItem> headers = new ArrayList<>();
        for (String key : _headers.keySet()) {
            headers.add(HttpHeaderItem.create(key, _headers.getString(key)));
        }
        return headers;
    }

    @Override
    public boolean isChanged(String etag) {
        // True when the client sent no etag or one that differs from the cached etag, including
        // when the cached entry has no etag.
        return etag == null || !etag.equals(_etag);
    }

    @Override
    public boolean isModified(String lastModified) {
        if (lastModified == null)
            return true;
        try {
            // True only if the client's date is earlier than the cached last-modified. With no
            // stored date (0), any client date after 1970 gives false, and an unparseable date
            // falls through to false.
            return getGMTDateTimeFormat().parse(lastModified).getTime() < _lastModified;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public InputStream read() {
        return _inputStream;
    }

    @Override
    public String getHeader(String key) {
        return _headers.getString(key);
    }

}
