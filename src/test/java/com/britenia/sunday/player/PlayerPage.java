package com.britenia.sunday.player;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.britenia.sunday.StandInServer;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.webview.QsyPlayerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the app started with the stand-in server and its index page loaded, and the page's
 * part of the native player: calls through briteniaExt.execNativeFunc and the events the app sends
 * back to the page's callback (needs {@code @Config(shadows = AppDriver.PageScripts.class)}).
 */
final class PlayerPage implements AutoCloseable {
    final StandInServer server = new StandInServer();
    final Host host = new Host();
    final WebView page;
    final String video = server.url() + "/media/movie.mp4";

    PlayerPage() throws Exception {
        host.useServer(server.url());
        host.launch();
        host.runUntil(host::pageFinished, 60_000);
        page = host.webViews().get(0);
    }

    /** Calls briteniaExt.execNativeFunc as the page's JS does; a String[] is a callback's name. */
    String call(String func, Object... args) throws Exception {
        JSONArray typed = new JSONArray();
        for (Object a : args) {
            String type = a instanceof Number ? "number" : a instanceof String[] ? "callback" : "string";
            Object value = a instanceof String[] ? ((String[]) a)[0] : a;
            typed.put(new JSONObject().put("type", type).put("value", value));
        }
        return host.callJs(page, "briteniaExt", "execNativeFunc", func, typed.toString());
    }

    /** createPlayer with the callback "onPlayer"; answers the player's id. */
    String create(int x, int y, int w, int h) throws Exception {
        return call("createPlayer", x, y, w, h, new String[]{"onPlayer"});
    }

    String play(String id, String url, String options) throws Exception {
        return call("invokePlayerFunc", id, "play", "{\"url\":\"" + url + "\"" + options + "}");
    }

    /** The events the page's callback got (their first argument), in order. */
    List<String> events() {
        List<String> names = new ArrayList<>();
        for (String script : host.scripts(page)) {
            if (script.startsWith("briteniaExt._invokeCallback(\"onPlayer\"")) {
                names.add(args(script).optJSONObject(0).optString("value"));
            }
        }
        return names;
    }

    /** The arguments of the page's last callback with this event. */
    JSONArray argsOf(String event) {
        JSONArray found = null;
        for (String script : host.scripts(page)) {
            if (script.contains("[{\"type\":\"string\",\"value\":\"" + event + "\"}")) {
                found = args(script);
            }
        }
        return found;
    }

    private static JSONArray args(String script) {
        try {
            return new JSONArray(script.substring(script.indexOf('['), script.lastIndexOf(')')));
        } catch (JSONException e) {
            throw new IllegalStateException(script, e);
        }
    }

    QsyPlayerView player() {
        List<QsyPlayerView> players = new ArrayList<>();
        Host.collect(host.top().getWindow().getDecorView(), QsyPlayerView.class, players);
        return players.isEmpty() ? null : players.get(0);
    }

    void press(int keyCode) {
        host.key(keyCode, KeyEvent.ACTION_DOWN, 0);
        host.key(keyCode, KeyEvent.ACTION_UP, 0);
    }

    @Override
    public void close() {
        server.close();
    }
}
