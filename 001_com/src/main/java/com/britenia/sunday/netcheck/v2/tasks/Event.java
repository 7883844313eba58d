/*
 * Result value returned by netcheck tasks, holding a code, a message and an optional cause;
 * TaskManager compares results by identity, so only the shared SUCCESS instance counts as success.
 */
package com.britenia.sunday.netcheck.v2.tasks;

public class Event {

    public static final Event UNKNOWN_ERROR = new Event(-99, "未知错误");
    public static final Event SUCCESS = new Event(0, "成功");

    private final int code;
    private final String msg;
    private Throwable throwable;

    private Event(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Each call creates a new instance, so buildEvent(0, "成功") is not treated as SUCCESS by
     * TaskManager.
     */
    public static final Event buildEvent(int code, String msg) {
        return new Event(code, msg);
    }

    public static final Event buildEvent(int code, String msg, Throwable tb) {
        Event event = new Event(code, msg);
        event.setThrowable(tb);
        return event;
    }

    private void setThrowable(Throwable tb) {
        this.throwable = tb;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        return String.format("%s[错误码: %s]", msg, code);
    }
}
