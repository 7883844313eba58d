/*
 * Extends the plugin contract with two lookups of plugins by id.
 */
package com.britenia.plugin.core;

public interface IManager extends IPlugin {
    IPlugin findPluginAndLoad(String pluginId);
    IPlugin findPluginById(String pluginId);
}
