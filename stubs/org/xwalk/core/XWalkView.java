// Stand-in for Crosswalk (org.xwalk:xwalk_core_library, not on Maven Central); not the web engine:
// a FrameLayout that draws nothing and runs no page or script. It records what it is told: the
// manifest it must load (and its start_url, which goes into the navigation history), the JS
// interfaces, scripts, settings, clients and the timer/visibility state.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XWalkView extends FrameLayout {

    private static final String TAG = "XWalkView";

    public static final int RELOAD_IGNORE_CACHE = 1;

    private final XWalkSettings settings = new XWalkSettings();
    private final XWalkNavigationHistory navigationHistory = new XWalkNavigationHistory();
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private final List<String> scripts = new ArrayList<>();
    private XWalkResourceClient resourceClient;
    private XWalkUIClient uiClient;
    private String manifestPath;
    private String manifest;
    private String url;
    private boolean zOrderOnTop;
    private boolean timersPaused;
    private boolean hidden;
    private boolean destroyed;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addJavascriptInterface(Object object, String name) {
        // Crosswalk exposes the object to page scripts, while here it is only stored in a map, so
        // a later call with the same name replaces the earlier object.
        javascriptInterfaces.put(name, object);
    }

    /**
     * Keeps the manifest; its start_url becomes the current entry of the navigation history.
     */
    public void loadAppFromManifest(String path, String manifest) {
        this.manifestPath = path;
        this.manifest = manifest;
        try {
            url = new JSONObject(manifest).optString("start_url", null);
        } catch (JSONException e) {
            url = null;
        }
        navigationHistory.add(url);
        Log.i(TAG, "load (stand-in, not rendered): " + url);
    }

    /**
     * There is no script engine: the script is only kept and the callback is not called.
     */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
    }

    public void reload(int mode) {
        // Crosswalk reloads the page here, while this stub only logs the current url and ignores
        // the mode.
        Log.i(TAG, "reload (stand-in, not rendered): " + url);
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return navigationHistory;
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void setResourceClient(XWalkResourceClient client) {
        this.resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        this.uiClient = client;
    }

    public void setZOrderOnTop(boolean onTop) {
        this.zOrderOnTop = onTop;
    }

    public void pauseTimers() {
        timersPaused = true;
    }

    public void resumeTimers() {
        timersPaused = false;
    }

    public void onHide() {
        hidden = true;
    }

    public void onShow() {
        hidden = false;
    }

    public void onDestroy() {
        // Crosswalk tears down the web engine here, while this stub only sets a flag and drops the
        // stored interfaces.
        destroyed = true;
        javascriptInterfaces.clear();
    }

    /**
     * Nothing in the stand-in waits for activity results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The stand-in does not handle intents, so false.
     */
    public boolean onNewIntent(Intent intent) {
        return false;
    }
}
