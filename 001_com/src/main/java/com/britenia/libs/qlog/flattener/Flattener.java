package com.britenia.libs.qlog.flattener;

/**
 * Add log header, append time, level, tag and message.
 */
public interface Flattener {
    /**
     * 增加日志头信息
     *
     * @param timeMillis 毫秒数
     * @param level   {@link com.britenia.libs.qlog.LogLevel}
     * @param tag     tag
     * @param message message
     * @return the log line with header
     */
    CharSequence flatten(long timeMillis, int level, String tag, String message);
}
