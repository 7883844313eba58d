/*
 * Keeps a process-wide map from app id to loaded mini-app plugin, shared by the manager's loading
 * code and its queries. Every map access holds one static lock. `add` replaces any plugin already
 * stored under the same id. `getPluginList` copies the values under the lock and builds its JSON
 * after releasing it.
 */
package com.britenia.sunday.plugin.v2;

import com.britenia.sunday.plugin.v2.log.Logger;
import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniAppPluginHolder {
	private static final Logger log = Logger.getLogger(MiniAppPluginHolder.class);
	private static Object lock = new Object();
	/**
	 * `HashMap` order is unspecified, so `getAll` and `getPluginList` return plugins in no fixed
	 * order.
	 */
	private static Map<String, MiniAppPlugin> pluginMap = new HashMap<>();

	public static MiniAppPlugin get(String pluginId) {
		synchronized (lock) {
			return pluginMap.get(pluginId);
		}
	}

	public static List<MiniAppPlugin> getAll() {
		synchronized (lock) {
			return new ArrayList<>(pluginMap.values());
		}
	}

	public static String getPluginList() {
		List<MiniAppPlugin> values;
		synchronized (lock) {
			values = new ArrayList<>(pluginMap.values());
		}

		log.i("getPluginList " + values.size());

		JSONArray list = new JSONArray();
		for (MiniAppPlugin miniAppPlugin : values) {
			JSONObject item = new JSONObject();
			try {
				item.put("id", miniAppPlugin.getAppId());
				item.put("name", miniAppPlugin.getName());
				item.put("version", miniAppPlugin.getVersion());
				// If a `put` fails, the partly filled item is still appended below.
				item.put("pathUrl", miniAppPlugin.getAppPackage().getLocalUnzipDir());
			} catch (JSONException e) {
			}
			list.put(item);
		}

		return list.toString();
	}

	public static boolean containsKey(String appId) {
		synchronized (lock) {
			return pluginMap.containsKey(appId);
		}
	}

	public static void add(MiniAppPlugin plugin) {
		synchronized (lock) {
			// The key comes from the plugin itself, so a second plugin with the same id replaces
			// the first.
			pluginMap.put(plugin.getAppId(), plugin);
		}
	}

	public static void remove(String pluginId) {
		synchronized (lock) {
			pluginMap.remove(pluginId);
		}
	}
}
