/*
 * Makes an HTTPS connection use the process-wide default SSL socket factory, set by the host,
 * while plain HTTP connections pass through unchanged; call it before the connection connects.
 */
package com.britenia.sunday.plugin.base.http;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * 兼容老设备的 SSL：https 连接使用宿主设置的默认 SocketFactory（com.britenia.sunday.SSLSocketFactoryCompat，
 * 在老系统上也打开 TLSv1.1/1.2）
 */
public class CompatSSLFactory {

    /**
     * https 连接换用兼容的 SocketFactory，http 连接不处理
     */
    public static void ensureHttps(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        }
    }
}
