package com.britenia.libs.qlog.formatter.message.object;

import com.britenia.libs.qlog.formatter.Formatter;

/**
 * object formatter
 */
public interface ObjectFormatter<T> extends Formatter<T> {
}
