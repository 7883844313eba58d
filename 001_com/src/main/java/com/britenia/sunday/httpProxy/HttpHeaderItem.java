/*
 * Plain name-value pair for one HTTP header, filled in by the static create factory.
 */
package com.britenia.sunday.httpProxy;

public class HttpHeaderItem {

    public String key;
    public String value;

    public static HttpHeaderItem create(String key, String value) {
        HttpHeaderItem item = new HttpHeaderItem();
        item.key = key;
        item.value = value;
        return item;
    }
}
