/*
 * Plain holder for the parts of a request, filled field by field by its user; only query
 * parameters and the host string have helpers.
 */
package com.britenia.sunday.helper.server;

import java.util.HashMap;

public class HttpRequest {

    public String method;
    public String schema;
    public String fragment;
    public String path;
    public String host;
    public int port;

    public HashMap<String, String> queryStrings = new HashMap<>();

    /**
     * 添加一个请求参数
     */
    public void addQueryString(String key, String value) {
        // A repeated key replaces the earlier value, so only the last one of a repeated parameter
        // is kept.
        queryStrings.put(key, value);
    }

    /**
     * 获得 host[:port]
     */
    public String getHostString() {
        // A port of 0 or less counts as none: host "a" with port 8080 gives "a:8080", and with
        // port 0 gives just "a".
        if (port > 0)
            return host + ":" + port;
        return host;
    }

}
