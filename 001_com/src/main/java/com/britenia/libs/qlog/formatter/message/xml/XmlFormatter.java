package com.britenia.libs.qlog.formatter.message.xml;

import com.britenia.libs.qlog.formatter.Formatter;

/**
 * Format the xml to string
 */
public interface XmlFormatter extends Formatter<String> {
}
