package com.britenia.sunday.main;

import com.britenia.sunday.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The index page's calls into zlzpPluginMgrBridge: it attaches to the plugin manager, asks it to
 * load the mini app zlzp-Index and hears the result through its callback, runs, invokes and
 * destroys in the mini app, sets the gray list, and detaches again.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginBridgeTest {

    private static final String MGR = "zlzp-pluginManager";

    @Test
    public void pageUsesManagerAndMiniAppThroughPluginBridge() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Page page = new Page(server);
            assertEquals("zlzp-hostApp", page.host.callJs(page.webView, "zlzpPluginMgrBridge", "getCurWorkingPluginId"));

            String ref = page.plugin("attachPlugin", MGR, Page.cb("onMgr"));
            assertFalse(ref.isEmpty());
            String load = "{\"func\":\"loadPluginFromId\",\"args\":{\"appId\":\"zlzp-Index\",\"version\":\"1.0.0\",\"url\":\"-\"}}";
            String task = page.plugin("invoke", MGR, ref, "", load);
            page.host.runUntil(() -> page.lastScript() != null, 5_000);
            String script = page.lastScript();
            assertTrue(script, script.startsWith("zlzpPluginMgrBridge.callbackFromNative(\"onMgr\", [{\"type\":\"string\",\"value\":"));
            JSONObject event = new JSONObject(new JSONArray(script.substring(script.indexOf('['), script.length() - 1))
                    .getJSONObject(0).getString("value"));
            assertEquals("pluginLoadFinished", event.getString("eventName"));
            assertEquals(task, event.getJSONObject("params").getString("taskId"));
            assertEquals("zlzp-Index", event.getJSONObject("params").getString("appId"));

            String index = page.plugin("invoke", "zlzp-Index", "", "", "{\"func\":\"webIndex\"}");
            assertTrue(index, index.startsWith("file://") && index.endsWith("zlzp-Index/1.0.0/extracted_miniapp/web/index.html"));
            assertEquals("", page.plugin("runInstance", "zlzp-Index", "{}", "k1"));
            assertEquals("0", page.plugin("destroyInstance", "zlzp-Index", "k1"));
            assertEquals("SUCCESS", page.plugin("invoke", MGR, ref, "",
                    "{\"func\":\"setGrayPluginList\",\"args\":{\"data\":[\"zlzp-Index\"]}}"));
            assertEquals("0", page.plugin("detachPlugin", MGR, ref));
            page.plugin("invoke", MGR, ref, "", load);
            page.host.runUntil(() -> !script.equals(page.lastScript()), 2_000);
            assertEquals(script, page.lastScript());
            assertNull(page.plugin("invoke", "zlzp-NoSuchApp", "", "", "{}"));
        }
    }
}
