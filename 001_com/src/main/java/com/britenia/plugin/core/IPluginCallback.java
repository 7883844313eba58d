/*
 * Single-method callback carrying an action and a message as strings.
 */
package com.britenia.plugin.core;

public interface IPluginCallback {
    void call(String action, String msg);
}
