/*
 * Starts the app against a given server, waits up to 60 s for the page to finish, and keeps the
 * first WebView. ext and plugin call a JS object's method through host.callJs, passing a JSON
 * array of typed arguments built by typed. callback builds the script the app is expected to run
 * to answer the page, and lastScript reads the last script the WebView evaluated, so tests compare
 * the two.
 */
package com.britenia.sunday.main;

import android.webkit.WebView;

import com.britenia.sunday.StandInServer;
import com.britenia.sunday.driver.AppDriver.Host;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The index page of the main screen as the tests' page script: starts the app with the stand-in
 * server until the index page finished, then calls briteniaExt.execNativeFunc as the page does.
 * Arguments: String -> "string", Number -> "number", Boolean -> "boolean", cb(name) -> "callback".
 */
public final class Page {
    public final Host host = new Host();
    final WebView webView;

    public Page(StandInServer server) throws Exception {
        host.useServer(server.url());
        host.launch();
        host.runUntil(host::pageFinished, 60_000);
        // Taken only after the page finished. The index page is assumed to be the first WebView.
        webView = host.webViews().get(0);
    }

    String ext(String func, Object... args) throws Exception {
        return host.callJs(webView, "briteniaExt", "execNativeFunc", func, typed(args));
    }

    /** zlzpPluginMgrBridge.invokeNative(method, [pluginId, ...]). */
    String plugin(String method, Object... args) throws Exception {
        return host.callJs(webView, "zlzpPluginMgrBridge", "invokeNative", method, typed(args));
    }

    private static String typed(Object... args) throws Exception {
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            // Anything that is not a Number or Boolean counts as "string", null included.
            // JSONObject.put with a null value drops the key, so a null argument carries no value
            // at all.
            String type = arg instanceof Number ? "number" : arg instanceof Boolean ? "boolean" : "string";
            // A JSONObject, such as one from cb, goes in unchanged, so it keeps its own type.
            array.put(arg instanceof JSONObject ? arg : new JSONObject().put("type", type).put("value", arg));
        }
        return array.toString();
    }

    /** A callback of the page, by name. */
    static JSONObject cb(String name) throws Exception {
        return new JSONObject().put("type", "callback").put("value", name);
    }

    /** The script that calls the page's briteniaExt callback with these strings. */
    static String callback(String name, String... values) throws Exception {
        // All values are strings, so each becomes a typed string entry. For example,
        // callback("onChild", "load", url) gives _invokeCallback("onChild", [...]) with one typed
        // entry each for load and the URL, in that order.
        return "briteniaExt._invokeCallback(\"" + name + "\", " + typed((Object[]) values) + ")";
    }

    /** The last script the app ran in the page (callbacks come back this way). */
    String lastScript() {
        // Null until the app has evaluated a script in this WebView, which is why tests wait for
        // it to be non-null.
        return org.robolectric.Shadows.shadowOf(webView).getLastEvaluatedJavascript();
    }
}
