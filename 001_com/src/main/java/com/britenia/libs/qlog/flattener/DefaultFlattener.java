package com.britenia.libs.qlog.flattener;

import com.britenia.libs.qlog.LogLevel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * DefaultFlattener implement class
 */
public class DefaultFlattener implements Flattener{
    /* date formatter, one per thread since SimpleDateFormat is not thread-safe */
    private static final ThreadLocal<SimpleDateFormat> formatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        }
    };

    /**
     * 实现添加日志头信息
     * {@inheritDoc}
     *
     * @param timeMillis 毫秒数
     * @param level   {@link LogLevel}
     * @param tag     tag
     * @param message message
     * @return the log line with header
     */
    @Override
    public CharSequence flatten(long timeMillis, int level, String tag, String message) {
        // Layout is time, pid-threadId, short level name, then "tag: message". A null tag or
        // message is appended as "null".
        return new StringBuffer()
                .append(formatter.get().format(new Date(timeMillis)))
                .append(' ')
                .append(getPid()).append('-').append(getThreadId())
                .append(' ')
                .append(LogLevel.getShortLevelName(level))
                .append(' ')
                .append(tag)
                .append(": ")
                .append(message)
                .toString();
    }

    /**
     * get process id
     * @return  pid
     */
    private int getPid() {
        return android.os.Process.myPid();
    }

    /**
     * get thread id
     * @return  id
     */
    private long getThreadId() {
        // This is the Java thread id, which can differ from the thread id shown by logcat.
        return Thread.currentThread().getId();
    }
}
