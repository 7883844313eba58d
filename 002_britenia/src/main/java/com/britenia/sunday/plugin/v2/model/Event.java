/*
 * Holds an event name and message and, when run, passes both to the plugin singleton's onEvent, so
 * an event can be handed to any executor or handler as a Runnable.
 */
package com.britenia.sunday.plugin.v2.model;

import com.britenia.sunday.plugin.MyPlugin;

public class Event implements Runnable {
    public static final String EV_FAILED = "failed";
    public static final String EV_SUCCESS = "success";
    public static final String EV_HEARTBEAT = "heartbeat";
    public static final String EV_RESTART = "restartApp";

    private final String evn;
    private final String msg;

    public Event(String evn, String msg) {
        this.evn = evn;
        this.msg = msg;
    }
    
    public static Event create(String evn, String msg) {
        return new Event(evn, msg);
    }

    @Override
    public void run() {
        MyPlugin.i().onEvent(evn, msg);
    }
}
