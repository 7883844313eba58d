/*
 * Drives an offline playback instance of the zlzp-Player plugin through JSON commands. The
 * constructor throws NullPointerException when the plugin is not found. play releases any instance
 * it started before, creates a new one with player set to offline, and sends it a play command;
 * stop sends release to the current instance id.
 */
package com.britenia.sunday.activities.component;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.host.ManagerPluginLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地播放
 */
public class OfflinePlayer {
    private static final String TAG = "OfflinePlayer";

    private final IPlugin plugin;
    private String playerId;

    public OfflinePlayer() {
        plugin = ManagerPluginLoader.I.findPlugin("zlzp-Player");
        if (plugin == null) {
            throw new NullPointerException("播放器插件不存在");
        }
    }

    public void play() {
        stop();

        JSONObject object = new JSONObject();
        try {
            object.put("player", "offline");
        } catch (JSONException e) {
        }
        // The returned id addresses this instance in every later invoke call.
        playerId = plugin.runInstance(null, object.toString(), null, null);

        JSONObject o = new JSONObject();
        try {
            o.put("func", "play");
        } catch (JSONException e) {
        }
        plugin.invoke(null, playerId, o.toString());
    }

    public void stop() {
        // Before any play there is no instance, so nothing is sent; the id is still held after
        // release.
        if (playerId != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("func", "release");
            } catch (JSONException e) {
            }
            plugin.invoke(null, playerId, object.toString());
        }
    }
}
