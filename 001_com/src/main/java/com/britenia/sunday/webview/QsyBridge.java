/*
 * Named bridge whose name JSCallback uses as the page-side object.
 */
package com.britenia.sunday.webview;

public interface QsyBridge {
    String getName();

    String execNativeFunc(String functionName, String args);
}
