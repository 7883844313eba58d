/*
 * Base for a listener bound to one event id and one thread mode; on each dispatch the bus compares
 * the id and uses the mode to pick the main thread or the async handler.
 */
package com.britenia.sunday.ibus;

/**
 * <pre>
 * 事件监听器:
 *    用于监听事件的触发
 * </pre>
 */
public abstract class EventListener {

    /** 事件Id */
    private final int eventId;
    /** 线程模式 */
    private final int threadMode;

    public EventListener(int eventId, int threadMode) {
        this.eventId = eventId;
        this.threadMode = threadMode;
    }

    /**
     * Without a mode, the listener is delivered on the main thread.
     */
    public EventListener(int eventId) {
        this.eventId = eventId;
        this.threadMode = LightEventBus.MODE_MAIN_THREAD;
    }

    public int getEventId() {
        return eventId;
    }

    public int getThreadMode() {
        return threadMode;
    }

    protected abstract void onEvent(Object data);
}
