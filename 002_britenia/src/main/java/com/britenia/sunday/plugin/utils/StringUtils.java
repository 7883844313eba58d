/*
 * Small string helpers: MD5 and random ids delegate to a shared common utility, while the
 * emptiness check and URL-origin extraction use Android's TextUtils and Uri.
 */
package com.britenia.sunday.plugin.utils;

import android.net.Uri;
import android.text.TextUtils;


public class StringUtils {

    /**
     * 字符串的 MD5 值（UTF-8，32位小写十六进制）
     */
    public static String calMD5(String text) {
        return com.britenia.common.Utils.calMD5(text);
    }

    /**
     * 生成唯一 id，用于 refId 和 taskId
     */
    public static String randomId() {
        return com.britenia.common.Utils.randomId();
    }

    /**
     * 任意一个为 null 或空串即返回 true
     */
    public static boolean isAnyEmpty(CharSequence... texts) {
        // A call with no arguments returns false, since no argument is empty.
        for (CharSequence text : texts) {
            if (TextUtils.isEmpty(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取 url 的 scheme://host[:port]，末尾不带 "/"，例如 http://a.com:8080/x?y=1 得到 http://a.com:8080。
     * 解析不出 scheme 或 host 时返回 null
     */
    public static String getUrlDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) {
            return null;
        }
        int port = uri.getPort();
        return scheme + "://" + host + (port == -1 ? "" : ":" + port);
    }
}
