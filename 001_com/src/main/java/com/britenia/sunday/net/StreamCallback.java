/*
 * Converts a response for HttpCallback into the body's unread byte stream instead of a buffered
 * value.
 */
package com.britenia.sunday.net;

import java.io.InputStream;

import okhttp3.Response;

public abstract class StreamCallback extends HttpCallback<InputStream> {
    @Override
    protected InputStream convert(Response response) throws Exception {
        return response.body().byteStream();
    }
}
