/*
 * Declares the callback for plugin load events: onEvent receives one of the string constants below
 * as the event name, plus a data string.
 */
package com.britenia.plugin.host;

/**
 * 插件加载事件
 */

public interface ILoadEvent {
    /**
     * 跟踪加载事件
     */
    static final String loadTracker = "loadTracker";
    static final String finalComplete = "finalComplete";
    static final String finalFailed = "finalFailed";
    static final String restartApp = "restartApp";
    static final String traceInfo = "traceInfo";
    static final String traceError = "traceError";

    void onEvent(String evt, String data);
}
