/*
 * Converts a response for HttpCallback by reading the whole body into one String.
 */
package com.britenia.sunday.net;

import java.io.IOException;

import okhttp3.Response;

public abstract class StringCallback extends HttpCallback<String> {
    @Override
    protected String convert(Response response) throws IOException {
        return response.body().string();
    }
}
