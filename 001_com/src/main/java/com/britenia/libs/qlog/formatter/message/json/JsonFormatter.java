package com.britenia.libs.qlog.formatter.message.json;

import com.britenia.libs.qlog.formatter.Formatter;

/**
 * Format the json to string
 */
public interface JsonFormatter extends Formatter<String> {
}
