/*
 * Registers every plugin class bundled in the host package as a local mini app, at most once per
 * process. It lists classes implementing IPlugin, drops the host app's class and the manager
 * itself, instantiates the rest and initializes each with MiniAppManager's plugin env. Each is
 * wrapped as a MiniAppPlugin with host resources and cached in MiniAppPluginHolder. It needs
 * MyPlugin.i() constructed and its env stored by onPluginClassLoad first.
 */
package com.britenia.sunday.plugin;

import android.content.Context;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.utils.SystemUtils;
import com.britenia.sunday.plugin.v2.MiniAppManager;
import com.britenia.sunday.plugin.v2.MiniAppPluginHolder;
import com.britenia.sunday.plugin.v2.model.MiniApp;
import com.britenia.sunday.plugin.v2.model.MiniAppPackage;
import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Debug {

	private static final String TAG = "PluginDebug";

	private static AtomicBoolean registeredLocalPlugin = new AtomicBoolean(false);

	private Debug() throws IllegalAccessException {
		throw new IllegalAccessException("不能被实例化");
	}

	public static void registerLocalMiniApps() {
		// getAndSet returns the previous value, so only the first caller continues; the flag stays
		// set even when no plugin class is found, so later calls never retry.
		if (registeredLocalPlugin.getAndSet(true)) {
			return;
		}
		IPluginEnv pluginEnvObj = MyPlugin.i().getPluginEnvObj();
		Context hostContext = pluginEnvObj.getHostContext();
		List<Class> pluginClass = SystemUtils.getAllClassesByInterface(hostContext, IPlugin.class);
		if (pluginClass == null || pluginClass.size() == 0) {
			Log.i(TAG, "package not contains plugin.");
			return;
		}
		IPlugin app = pluginEnvObj.getPluginHostApp();
		// Without these removals the host app and this manager would be instantiated and
		// registered as mini apps too.
		pluginClass.remove(app.getClass());
		pluginClass.remove(MyPlugin.class);
		int size = pluginClass.size();
		for (int i = 0; i < size; i++) {
			Class aClass = pluginClass.get(i);
			// newInstance cannot build interfaces or abstract classes, so they are skipped rather
			// than left to throw.
			if (aClass.isInterface() || Modifier.isAbstract(aClass.getModifiers())) {
				Log.i(TAG, "skip interface or abstract class.");
				continue;
			}
			try {
				try {
					// Needs an accessible no-argument constructor; failures here, and any
					// exception from onPluginClassLoad or runInstance, are caught so one bad class
					// does not stop the loop.
					Object instance = aClass.newInstance();
					if (instance instanceof IPlugin) {
						((IPlugin) instance).onPluginClassLoad("", MiniAppManager.I.getPluginEnv());
						// id, version and name are read after onPluginClassLoad, so a plugin may
						// set them during initialization.
						MiniApp miniApp = new MiniApp();
						miniApp.setAppId(((IPlugin) instance).id());
						miniApp.setVersion(((IPlugin) instance).version());
						miniApp.setName(((IPlugin) instance).name());
						MiniAppPlugin miniAppPlugin = new MiniAppPlugin(new MiniAppPackage(miniApp));
						miniAppPlugin.setPlugin((IPlugin) instance);
						miniAppPlugin.setResources(hostContext.getResources());
						((IPlugin) instance).runInstance("", "", null, "");
						// 将小程序添加到缓存中
						MiniAppPluginHolder.add(miniAppPlugin);
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
