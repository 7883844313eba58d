/*
 * Holds the fields of one HTTP response: status, headers, body stream and the request that
 * produced it.
 */
package com.britenia.common.lib.server;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class HttpResponse {
    public int code;
    public String message;
    public Map<String, List<String>> headers;
    public InputStream data;
    public HttpRequest request;
}
