/*
 * Receives named events with arguments; WebViewProxy forwards page events through it.
 */
package com.britenia.sunday.webview;

public interface JSDelegate {
    Object call(String functionName, Object... args);
}
