package com.britenia.libs.qlog.formatter;

/**
 * Formatter class
 *
 * @param <T> the type of data that need to formatted.
 */
public interface Formatter<T> {

    /**
     * the formatted data(json/xml/bundle/intent) default is String.
     *
     * @param data the data that need to formatted.
     * @return the formatted data.
     */
    String format(T data);
}
