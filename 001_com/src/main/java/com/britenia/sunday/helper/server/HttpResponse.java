/*
 * Plain holder for an HTTP response: the request it answers, the status code and message, headers
 * mapping each name to multiple values, and the body stream.
 */
package com.britenia.sunday.helper.server;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class HttpResponse {

    public HttpRequest request;
    public int code;

    public String message;
    public Map<String, List<String>> headers;
    public InputStream data;

}
