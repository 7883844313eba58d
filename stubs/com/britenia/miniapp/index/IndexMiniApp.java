/*
 * Stand-in for the outside mini app "zlzp-Index" (served by the operator's mini-app server, not
 * part of this project). Packed by build/resources.sh from stubs/miniapps/zlzp-Index into
 * target/server/miniapps/zlzp-Index.zip. It answers {"func":"webIndex"} with the URL of the index
 * page inside its own unzipped package, which the host loads in offline mode.
 */
package com.britenia.miniapp.index;

import com.britenia.miniapp.record.RecordMiniApp;
import com.britenia.plugin.core.IPluginEnv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public class IndexMiniApp extends RecordMiniApp {
    private IPluginEnv env;

    @Override
    public void onPluginClassLoad(String pluginPath, IPluginEnv env) {
        super.onPluginClassLoad(pluginPath, env);
        this.env = env;
    }

    /** The request JSON comes as the third argument, as the host and the manager call it. */
    @Override
    public String invoke(String function, String paramString, String callbackId) {
        super.invoke(function, paramString, callbackId);
        try {
            if (!"webIndex".equals(new JSONObject(callbackId).optString("func"))) {
                return "ERROR";
            }
            // The manager knows where it unzipped this package.
            JSONArray list = new JSONArray(env.getPluginManager().invoke(null, null, "{\"func\":\"getPluginList\"}"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                File page = new File(item.optString("pathUrl"), "web/index.html");
                if (id().equals(item.optString("id")) && page.isFile()) {
                    return "file://" + page.getAbsolutePath();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
