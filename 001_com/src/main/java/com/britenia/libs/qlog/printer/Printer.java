package com.britenia.libs.qlog.printer;

/**
 * 日志打印接口
 * 
 *
 */
public interface Printer {
     /**
     * print log
     */
    void println(int level, String tag, String message);
}
