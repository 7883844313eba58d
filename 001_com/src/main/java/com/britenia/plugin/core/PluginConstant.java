/*
 * Shared ids for the host app and plugin manager, plus the manager's type.
 */
package com.britenia.plugin.core;

public class PluginConstant {
    public static final String PluginHostApp = "zlzp-hostApp";
    public static final String PluginManagerID = "zlzp-pluginManager";
    public static final int PluginManagerType = 100;
}
