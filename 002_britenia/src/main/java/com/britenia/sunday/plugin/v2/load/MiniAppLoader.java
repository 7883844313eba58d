/*
 * Loads a mini app as a plugin. It fetches the app's package synchronously through PackageLoader,
 * builds a Resources object over the plugin APK, loads the package's main class with a
 * DexClassLoader and wraps the instance in a MiniAppPlugin. After a successful load, the plugin is
 * registered in MiniAppPluginHolder and told its classes are loaded. It is then started when
 * CtrlFlags asks for it, and sibling version directories are pruned. Failures to fetch or load
 * spend the app's retry counter and restart from scratch, while callback failures return an error
 * at once.
 */
package com.britenia.sunday.plugin.v2.load;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.v2.LoadMiniAppContext;
import com.britenia.sunday.plugin.v2.LoadResult;
import com.britenia.sunday.plugin.v2.MiniAppPluginHolder;
import com.britenia.sunday.plugin.v2.download.PackageLoader;
import com.britenia.sunday.plugin.v2.log.Logger;
import com.britenia.sunday.plugin.v2.model.CtrlFlags;
import com.britenia.sunday.plugin.v2.model.MiniApp;
import com.britenia.sunday.plugin.v2.model.MiniAppPackage;
import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;
import com.britenia.sunday.plugin.v2.storage.MiniAppFileMgr;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;

public enum MiniAppLoader {
	/**
	 * Single enum constant used as the singleton; the only other state is the static logger.
	 */
	I;
	
	private static final Logger log = Logger.getLogger(MiniAppLoader.class);
	
	/**
	 * Deletes the stored archive and the extracted plugin file, and empties the unzip directory,
	 * before each retry in load.
	 */
	private void cleanPackage(MiniApp app) {
		File storeFile = MiniAppFileMgr.getStoreFile(app);
		File unzipDir = MiniAppFileMgr.getUnzipDir(app);
		File pluginFile = MiniAppFileMgr.getPluginFile(app);
		FileUtil.cleanDir(unzipDir);
		FileUtil.delete(storeFile);
		FileUtil.delete(pluginFile);
	}
	
	public LoadResult<MiniAppPlugin> load(LoadMiniAppContext context, MiniApp app, IPluginEnv env) {
		//get package
		log.i(String.format("start load %s", app));
		LoadResult<MiniAppPackage> result = PackageLoader.I.getPackageSync(app, context);
		if (!result.isSuccess()) {
			// Retries continue only while the returned count is positive. Each retry recurses into
			// load with the same arguments, so the counter bounds the recursion depth.
			int retry = app.getAndDecrementRetryCnt();
			if (retry > 0) {
				log.e(String.format("get plugin package %s error: %s", app, result));
				cleanPackage(app);
				return load(context, app, env);
			} else {
				return LoadResult.create(result);
			}
			
		}

		//start load
		Context parent = context.getContext();
		// A "libs" directory next to the host's cache directory, created if missing, serves as the
		// native library search path for the plugin's class loader.
		String libSearchPath = ensureLibrarySearchPath(parent);
		MiniAppPackage pack = result.getResult();
		LoadResult<MiniAppPlugin> rs = loadPlugin(context, pack, parent.getClassLoader(), libSearchPath, env);
		if (!rs.isSuccess()) {
			int retry = app.getAndDecrementRetryCnt();
			if (retry > 0) {
				log.e(String.format("load plugin %s error: %s", app, rs));
				cleanPackage(app);
				return load(context, app, env);
			} else {
				return rs;
			}
		}
		
		//do load
		context.onProgress();
		MiniAppPlugin plugin = rs.getResult();
		// The plugin is registered before the callbacks, so it stays in the holder even when a
		// callback fails and an error is returned.
		MiniAppPluginHolder.add(plugin);
		//do callback
		if (!doCBPluginLoaded(plugin)) {
			return LoadResult.ERROR_CALLBACK_LOADED;
		}
		//do run
		context.onProgress();
		if (CtrlFlags.needRun(app)) {
			if (!doCBPluginRun(plugin)) {
				return LoadResult.ERROR_CALLBACK_RUN;
			}
		}
		// Disk trimming happens only on full success; every early return above skips it.
		trimDiskSize(app);
		return LoadResult.success(plugin);
	}
	
	private void trimDiskSize(MiniApp app) {
		log.i("trim disk size, current: " + app);
		File storeFile = MiniAppFileMgr.getStoreFile(app);
		FileUtil.delete(storeFile);
		
		String workDir = MiniAppFileMgr.getWorkDir(app);
		File file = new File(workDir);
		// The parent of the work directory holds one entry per version. The filter deletes every
		// entry whose name differs from the current version and ignores the returned array. For
		// example, with version "1.2" and entries "1.1" and "1.2", only "1.1" is removed.
		File parent = file.getParentFile();
		final String version = app.getVersion();
		// keep only the entry matching the current version, delete the others
		parent.listFiles(f -> {
			String ver = f.getName();
			if (version.equals(ver)) {
				return true;
			} else {
				FileUtil.delete(f);
				return false;
			}
		});
	}
	
	private String ensureLibrarySearchPath(Context parent) {
		String path = parent.getCacheDir().getParent();
		File file = new File(path, "libs");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	private LoadResult<MiniAppPlugin> loadPlugin(LoadMiniAppContext context,
			MiniAppPackage pack,
			ClassLoader parent,
			String librarySearchPath,
			IPluginEnv env) {
		context.onProgress();
		Resources pluginRes = null;
		Context parentCtx = context.getContext();
		File pluginApkFile = pack.getPluginFile();
		String pluginApk = pluginApkFile.getAbsolutePath();
		try {
			// addAssetPath is not part of the public SDK, so it is reached through reflection; any
			// failure while building the resources yields ERROR_PLUGIN_RES.
			AssetManager pluginAM = AssetManager.class.newInstance();
			Method m = AssetManager.class.getMethod("addAssetPath", String.class);
			m.invoke(pluginAM, pluginApkFile.getAbsolutePath());
			DisplayMetrics metrics = parentCtx.getResources().getDisplayMetrics();
			pluginRes = new Resources(pluginAM, metrics, parentCtx.getResources().getConfiguration());
			// Copies the host's density values into the plugin's own metrics so plugin resources
			// scale like the host's.
			DisplayMetrics metric = pluginRes.getDisplayMetrics();
			metric.density = metrics.density;
			metric.scaledDensity = metrics.scaledDensity;
			metric.densityDpi = metrics.densityDpi;
		} catch (Exception e) {
			log.e(String.format("load %s resource error", pack.getAppId()), e);
			return LoadResult.ERROR_PLUGIN_RES;
		}
		
		context.onProgress();
		File dexOptimizedDirectory = pack.getLocalUnzipDir();
		// The host class loader is the parent, so IPlugin resolves to the host's copy through
		// parent delegation, which the instanceof check below depends on.
		DexClassLoader classLoader = new DexClassLoader(pluginApk, dexOptimizedDirectory.getAbsolutePath(), librarySearchPath, parent);
		String className = pack.getMainClass();
		try {
			Class<?> clazz = classLoader.loadClass(className);
			context.onProgress();
			Object instance = clazz.newInstance();
			// An instance that does not implement IPlugin is rejected with ERROR_PLUGIN_INSTANCE.
			if (instance instanceof IPlugin) {
				MiniAppPlugin plugin = new MiniAppPlugin(pack);
				plugin.setPlugin((IPlugin)instance);
				plugin.setResources(pluginRes);
				plugin.setPluginEnv(env);
				return LoadResult.success(plugin);
			} else {
				context.onProgress();
				return LoadResult.ERROR_PLUGIN_INSTANCE;
			}
		} catch (ClassNotFoundException e) {
			log.e(String.format("%s class not found '%s'", pack.getAppId(), className), e);
			return LoadResult.ERROR_PLUGIN_CLASSNAME;
		} catch (IllegalAccessException e) {
			log.e(String.format("%s access error", pack.getAppId()), e);
			return LoadResult.ERROR_PLUGIN_ACCESS;
		} catch (InstantiationException e) {
			log.e(String.format("%s instantiation error", pack.getAppId()), e);
			return LoadResult.ERROR_PLUGIN_INSTANTIATION;
		} catch (Exception e) {
			log.e("unknown error", e);
			return LoadResult.ERROR_UNKNOWN;
		}
	}
	
	private boolean doCBPluginRun(MiniAppPlugin plugin) {
		if (plugin != null) {
			IPlugin instance = plugin.getPlugin();
			// The plugin's raw data is passed as the run configuration; the returned instance id
			// is stored and the state becomes "running".
			String config = plugin.getRawData();
			String appId = "";
			try {
				String instanceId = instance.runInstance(config, appId, null, appId);
				plugin.setRunInstanceId(instanceId);
				plugin.setState("running");
				return true;
			} catch (Exception e) {
				log.e("do callback runInstance error", e);
			}
		}
		return false;
	}
	
	/**
	 * Notifies the plugin with its app id and environment and marks it "codeloaded". A null plugin
	 * or any exception from the callback returns false.
	 */
	private boolean doCBPluginLoaded(MiniAppPlugin plugin) {
		if (plugin != null) {
			IPlugin instance = plugin.getPlugin();
			MiniAppPackage pack = plugin.getAppPackage();
			try {
				instance.onPluginClassLoad(pack.getAppId(), plugin.getPluginEnv());
				plugin.setState("codeloaded");
				return true;
			} catch (Exception e) {
				log.e("do callback class loaded error", e);
			}
		}
		return false;
	}
}
