/*
 * Receives the outcome of an HTTP request: onResult gets the body text and onError gets an HTTP
 * status or a negative local code. onFinished does nothing by default.
 */
package com.britenia.sunday.net;

public abstract class HttpCallback<T> {

    /** 未定义类型的异常 */
    public static final int ERR_CODE_UNKNOWN = -1000;
    /** 转换异常 */
    public static final int ERR_CODE_CONVERT = -999;
    /** 服务器内部错误(多用于500+) */
    public static final int ERR_CODE_SERVER_INTERNAL_ERROR = -1001;
    /** 无法找到指定的资源地址(多用于404) */
    public static final int ERR_CODE_RESOURCE_NOT_FOUND = -1002;
    /** 服务器超时 */
    @SuppressWarnings("unused")
    public static final int ERR_CODE_SERVER_TIMEOUT = -1003;

    protected abstract void onResult(T result);

    /**
     * ex is null when code is a non-200 HTTP status.
     */
    protected abstract void onError(int code, Exception ex);

    protected void onFinished() {}
}
