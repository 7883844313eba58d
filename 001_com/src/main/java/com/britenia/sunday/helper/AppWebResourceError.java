/*
 * Holder for a WebView load error: the raw WebViewClient code and description, plus a user-facing
 * Chinese message and a retry delay. makeFormat is the factory. It stores the code and description
 * unchanged, then chooses the message and delay with a switch on the code.
 */
package com.britenia.sunday.helper;

import static android.webkit.WebViewClient.ERROR_AUTHENTICATION;
import static android.webkit.WebViewClient.ERROR_BAD_URL;
import static android.webkit.WebViewClient.ERROR_CONNECT;
import static android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
import static android.webkit.WebViewClient.ERROR_FILE;
import static android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND;
import static android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
import static android.webkit.WebViewClient.ERROR_IO;
import static android.webkit.WebViewClient.ERROR_PROXY_AUTHENTICATION;
import static android.webkit.WebViewClient.ERROR_REDIRECT_LOOP;
import static android.webkit.WebViewClient.ERROR_TIMEOUT;
import static android.webkit.WebViewClient.ERROR_TOO_MANY_REQUESTS;
import static android.webkit.WebViewClient.ERROR_UNKNOWN;
import static android.webkit.WebViewClient.ERROR_UNSAFE_RESOURCE;
import static android.webkit.WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME;
import static android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME;

public class AppWebResourceError {

    /**
     * Text shown to the user, set only by makeFormat; it stays null for codes the switch does not
     * list.
     */
    private String message;
    /**
     * One of the WebViewClient ERROR_* constants, stored exactly as received.
     */
    private int errorCode;
    /**
     * The platform's own description, kept beside the friendlier message.
     */
    private String description;
    /**
     * Measured in seconds; it stays 0 when makeFormat meets an unlisted code.
     */
    private int retryDelaySeconds;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The accessor names drop the unit, but the value is in seconds, not milliseconds.
     */
    public int getRetryDelay() {
        return retryDelaySeconds;
    }

    public void setRetryDelay(int retryDelaySeconds) {
        this.retryDelaySeconds = retryDelaySeconds;
    }

    public static AppWebResourceError makeFormat(int errorCode, String description) {
        AppWebResourceError error = new AppWebResourceError();

        error.setErrorCode(errorCode);
        error.setDescription(description);

        // No default branch: an unmatched code returns an error with a null message and zero
        // delay, so callers have to handle both.
        switch (errorCode) {
            // Network-side failures (connect, IO, host lookup, timeout, SSL) ask the user to check
            // the network or device settings. Most other cases tell the user to contact the
            // administrator.
            case ERROR_CONNECT:
                error.setMessage("无法连接到服务器，请检查网络是否连通，网络环境是否存在上网限制。");
                error.setRetryDelay(60);
                break;
            case ERROR_FILE:
                error.setMessage("文件错误，请联系系统管理员处理。");
                error.setRetryDelay(60);
                break;
            case ERROR_FAILED_SSL_HANDSHAKE:
                error.setMessage("无法执行SSL握手，请检查设备的时间是否正常，网络配置是否正确。");
                error.setRetryDelay(60);
                break;
            case ERROR_IO:
                error.setMessage("网络连接错误，请检查网络是否连通，网络环境是否存在上网限制。");
                error.setRetryDelay(60);
                break;
            case ERROR_HOST_LOOKUP:
                error.setMessage("服务器或代理主机名解析失败，请检查网络是否连通，设备DNS配置是否正确。");
                error.setRetryDelay(60);
                break;
            // Authentication cases (proxy auth, server auth, unsupported auth scheme) wait 600 s,
            // ten times the 60 s every other listed code uses.
            case ERROR_PROXY_AUTHENTICATION:
                error.setMessage("代理用户身份验证失败，请联系系统管理员处理。");
                error.setRetryDelay(600);
                break;
            case ERROR_BAD_URL:
                error.setMessage("地址错误，请联系系统管理员处理。");
                error.setRetryDelay(60);
                break;
            // An unsupported scheme is reported with the same text as a bad URL.
            case ERROR_UNSUPPORTED_SCHEME:
                error.setMessage("地址错误，请联系系统管理员处理。");
                error.setRetryDelay(60);
                break;
            case ERROR_AUTHENTICATION:
                error.setMessage("服务器用户身份验证失败，请联系系统管理员处理。");
                error.setRetryDelay(600);
                break;
            case ERROR_UNSUPPORTED_AUTH_SCHEME:
                error.setMessage("不支持的身份验证方案，请联系系统管理员处理。");
                error.setRetryDelay(600);
                break;
            case ERROR_FILE_NOT_FOUND:
                error.setMessage("请求文件不存在，请联系系统管理员处理。");
                error.setRetryDelay(60);
                break;
            case ERROR_TIMEOUT:
                error.setMessage("连接超时，请检查网络是否连通，网络限速配置是否正常。");
                error.setRetryDelay(60);
                break;
            case ERROR_TOO_MANY_REQUESTS:
                error.setMessage("加载期间请求过多，请联系系统管理员处理。");
                error.setRetryDelay(60);
                break;
            case ERROR_UNKNOWN:
                error.setMessage("未知错误，请联系系统管理员处理。");
                error.setRetryDelay(60);
                break;
            case ERROR_UNSAFE_RESOURCE:
                error.setMessage("安全浏览取消了资源加载，请联系系统管理员处理。");
                error.setRetryDelay(60);
                break;
            case ERROR_REDIRECT_LOOP:
                error.setMessage("重定向过多，请联系系统管理员处理。");
                error.setRetryDelay(60);
                break;
        }

        return error;
    }
}
