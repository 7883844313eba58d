/*
 * Keeps a static registry of players by player id: create asks the given Creator for a player and
 * stores it, getPlayer looks it up, and the dispose methods drop entries.
 */
package com.britenia.sunday.webview;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class WebPlayerFactory {
    private static final Map<String, IWebPlayer> repos = new HashMap();

    private WebPlayerFactory() {
    }

    public static IWebPlayer create(Context context, WebPlayerFactory.Creator creator) {
        IWebPlayer webPlayer = creator.create(context);
        // A player whose id is already present replaces the earlier entry.
        repos.put(webPlayer.getPlayerId(), webPlayer);
        return webPlayer;
    }

    public static IWebPlayer getPlayer(String playerId) {
        return repos.get(playerId);
    }

    public static void disposePlayer(String playerId) {
        // Only removes the entry; the player itself is not stopped here.
        repos.remove(playerId);
    }

    public static void disposeAllPlayer() {

        for (Map.Entry<String, IWebPlayer> entry : repos.entrySet()) {
            IWebPlayer player = entry.getValue();
            if (player != null) {
                player.stop();
            }
        }
        repos.clear();
    }

    public interface Creator {
        IWebPlayer create(Context context);
    }
}
