/*
 * Runs the mini-app manager plugin as a single enum instance. `invoke` takes JSON commands from
 * mini-app JavaScript, dispatches them on "func", and returns "SUCCESS", "ERROR" or a
 * command-specific string. Settings go into static `ManagerConfig` fields. The "start" command
 * runs a background pipeline: `loadMiniAppsByUrl`, then `taskImpl`, then `startLoad`, then
 * `processLoadMiniApp`. That pipeline falls back from server to offline to fallback config,
 * updates the manager itself, loads force-start apps synchronously and hands the rest to an async
 * task. Progress and results are posted as events to the handler from `initManager`, so
 * `setContext` and `initManager` must run before "start".
 */
package com.britenia.sunday.plugin.v2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.MyPlugin;
import com.britenia.sunday.plugin.PMWorkMode;
import com.britenia.sunday.plugin.ResMonitor;
import com.britenia.sunday.plugin.activity.MainActivity;
import com.britenia.sunday.plugin.utils.CacheUtils;
import com.britenia.sunday.plugin.utils.CollectionUtils;
import com.britenia.sunday.plugin.utils.StringUtils;
import com.britenia.sunday.plugin.v2.download.ConfigLoader;
import com.britenia.sunday.plugin.v2.download.PackageLoader;
import com.britenia.sunday.plugin.v2.load.MiniAppLoader;
import com.britenia.sunday.plugin.v2.log.Logger;
import com.britenia.sunday.plugin.v2.model.CtrlFlags;
import com.britenia.sunday.plugin.v2.model.Event;
import com.britenia.sunday.plugin.v2.model.MiniApp;
import com.britenia.sunday.plugin.v2.model.MiniAppPackage;
import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;
import com.britenia.sunday.plugin.v2.storage.MiniAppFileMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum MiniAppManager {
	/**
	 * The only constant, so every caller shares one manager state.
	 */
	I;

	/**
	 * "start" always passes this fixed id to `startPreload`.
	 */
	private static final String preloadTaskId = "firstPreloadTaskId";
	private static final String INVOKE_ERROR = "ERROR";
	private static final String INVOKE_SUCCESS = "SUCCESS";
	private static final Logger log = Logger.getLogger(MiniAppManager.class);
	/**
	 * Set by `setContext` and used for host resources in `initManager`, for every
	 * `LoadMiniAppContext`, and as the host context given to mini apps.
	 */
	private Context context;
	/**
	 * Null until `initManager`; `startPreload` and the preload callback post to it, so calling
	 * "start" earlier throws a `NullPointerException`.
	 */
	private Handler mHandler;
	/**
	 * Reset to SERVER_MODE by each `startLoad`, then moved along as the config fallback proceeds.
	 * `processLoadMiniApp` reads it to decide whether the config is cached.
	 */
	private PMWorkMode workMode = PMWorkMode.SERVER_MODE;
	/**
	 * Environment handed to every loaded mini app. Most calls forward to the host environment. The
	 * host context comes from this manager, and plugin resources are looked up in
	 * `MiniAppPluginHolder`.
	 */
	private IPluginEnv innerPluginEnv = new IPluginEnv() {
		// Captured once, when the enum instance is built.
		private IPluginEnv hostPluginEnv = MyPlugin.i().getPluginEnvObj();

		@Override
		public IPlugin getPluginHostApp() {
			return hostPluginEnv.getPluginHostApp();
		}

		@Override
		public String appVersionName() {
			return hostPluginEnv.appVersionName();
		}

		@Override
		public long appVersionCode() {
			return hostPluginEnv.appVersionCode();
		}

		@Override
		public Handler getMainHandler() {
			return hostPluginEnv.getMainHandler();
		}

		@Override
		public Handler getAsyncHandler() {
			return hostPluginEnv.getAsyncHandler();
		}

		@Override
		public Context getHostContext() {
			return context;
		}

		@Override
		public Class getProxyActivityClass(String proxyName) {
			// Unlike the other methods, this fetches the host environment again on each call
			// instead of using `hostPluginEnv`.
			IPluginEnv pluginEnvObj = MyPlugin.i().getPluginEnvObj();
			Class proxyActivityClass = pluginEnvObj.getProxyActivityClass(proxyName);
			log.i("proxyActivityClass -> " + proxyActivityClass);
			return proxyActivityClass;
		}

		@Override
		public Resources getPluginResource(String pluginId) {
			// An id with no registered plugin yields null resources.
			MiniAppPlugin miniAppPlugin = MiniAppPluginHolder.get(pluginId);
			if (miniAppPlugin == null) {
				return null;
			}
			return miniAppPlugin.getResources();
		}

		@Override
		public boolean onEvent(String evName, String evArgs) {
			return false;
		}

		public IManager getPluginManager() {
			return MyPlugin.i();
		}

		@Override
		public void trace(String traceInfo) {
			hostPluginEnv.trace(traceInfo);
		}

		@Override
		public void error(String errorInfo) {
			hostPluginEnv.error(errorInfo);
		}

	};

	/**
	 * 设置Application的Context给小程序管理插件
	 */
	public void setContext(Context context) {
		this.context = context;
		ManagerConfig.context = context;
	}

	/**
	 * 获取当前小程序管理插件的模式
	 *
	 * @return 线上模式，离线模式，兜底模式，异常模式
	 */
	public PMWorkMode getWorkMode() {
		return workMode;
	}

	/**
	 * 小程序管理插件提供给小程序JS调用的API
	 *
	 * @return 调用结果
	 */
	public String invoke(String refId, String instanceId, String args) {
		// Null input is rejected before parsing. Malformed JSON is caught below, and an unknown or
		// missing "func" falls out of the switch; both return ERROR.
		if (args == null) {
			return INVOKE_ERROR;
		}

		try {
			// {
			// "func": "config"
			// "args": JSONObject
			// }
			JSONObject argsJson = new JSONObject(args);
			String method = argsJson.optString("func");
			// Null when "args" is absent or not an object; each handler checks for that itself.
			JSONObject argsObj = argsJson.optJSONObject("args");
			// `optString` returns "" rather than null for a missing "func", so the string switch
			// cannot throw; "" matches no case.
			switch (method) {
				case "config":
					// 初始化配置
					return setConfig(argsObj);

				case "preload":
					// 配置预加载地址
					return preload(argsObj);

				case "enableOfflineMode":
					// 启用离线模式
					ManagerConfig.offlineMode = true;
					return INVOKE_SUCCESS;

				case "start":
					// 启动小程序管理插件，开始下载更新小程序
					// 前置条件：已配置config（managerUpdateDir、miniAppPath），已配置preload
					return startPreload(refId, preloadTaskId);

				case "loadPluginFromURL":
					log.e("loadPluginFromURL not support");
					return INVOKE_ERROR;

				case "loadPluginFromId":
					// 从本地AppId加载小程序
					// 返回值：taskId 用于识别插件加载事件的回调
					return loadPluginFromId(refId, instanceId, argsObj);

				case "registerAllEvents":
					// 订阅小程序加载事件
					boolean success = CallbackHolder.I.handleRegisterAllEvents(refId);
					return success ? INVOKE_SUCCESS : INVOKE_ERROR;

				case "queryPluginState":
					// 查询小程序加载状态
					return queryPluginState(refId, argsObj);

				case "getPluginList":
					// 获取所有小程序的信息：id、name、version、pathUrl
					return MiniAppPluginHolder.getPluginList();

				case "removePlugin":
					// Receives the whole request, so "pluginId" is read from the top level beside
					// "func", not from "args".
					return removePlugin(refId, argsJson);

				case "forceSyncPluginsFromURL":
					log.e("forceSyncPluginsFromURL not support");
					return INVOKE_ERROR;

				case "indexUrl":
					// Returns the domain of the preload URL, or null when no preload URL is set.
					return internalGetIndexUrl();

				case "startPluginList":
					MainActivity.start();
					return INVOKE_SUCCESS;

				case "clearMiniAppCache":
					// 清除小程序缓存
					MiniAppFileMgr.cleanAllFile();
					return INVOKE_SUCCESS;

				case "setGrayPluginList":
					// 配置灰度小程序名单
					setGrayPluginList(argsObj);
					return INVOKE_SUCCESS;

				case "setGrayMode":
					// 配置灰度小程序名单生效与否
					setGrayMode(argsObj);
					return INVOKE_SUCCESS;

				case "resMonitorInc":
					// Without "args" nothing changes, yet the call still reports SUCCESS; the same
					// holds for the next two counters.
					if (argsObj != null) {
						ResMonitor.I.inc(argsObj.optString("resName"));
					}
					return INVOKE_SUCCESS;

				case "resMonitorDec":
					if (argsObj != null) {
						ResMonitor.I.dec(argsObj.optString("resName"));
					}
					return INVOKE_SUCCESS;

				case "resMonitorSet":
					if (argsObj != null) {
						ResMonitor.I.set(argsObj.optString("resName"), argsObj
								.optInt("value", 0));
					}
					return INVOKE_SUCCESS;

				case "cleanOldMiniAppFile":
					MiniAppFileMgr.cleanOldFile();
					return INVOKE_SUCCESS;

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return INVOKE_ERROR;
	}

	/**
	 * 查询小程序加载状态
	 *
	 * @param refId
	 * @param argsObj
	 */
	public String queryPluginState(String refId, JSONObject argsObj) {
		// A missing "args" or pluginId becomes "", which answers "not found" unless something is
		// registered under "".
		String pluginId = argsObj == null ? "" : argsObj.optString("pluginId");
		// A missing "args" or "pluginId" looks up "", which normally finds nothing.
		MiniAppPlugin miniapp = MiniAppPluginHolder.get(pluginId);
		if (miniapp == null) {
			return "not found";
		}
		return miniapp.getState();
	}

	/**
	 * 配置灰度小程序名单，每次调用覆盖之前的名单
	 *
	 * @param argsObj
	 */
	private void setGrayPluginList(JSONObject argsObj) {
		JSONArray data = argsObj == null ? null : argsObj.optJSONArray("data");
		// Replaces the previous list; null when "args" or "data" is absent or not an array.
		ManagerConfig.grayPluginList = data;
	}

	/**
	 * 从加载的小程序中移除一个小程序
	 * 删除管理数据
	 *
	 * @param refId
	 * @param argsObj
	 */
	private String removePlugin(String refId, JSONObject argsObj) {
		// A missing key gives "", and an unknown id still answers SUCCESS, so removal is
		// idempotent.
		String pluginId = argsObj.optString("pluginId");
		MiniAppPlugin miniapp = MiniAppPluginHolder.get(pluginId);
		if (miniapp == null) {
			log.i(String.format("%s not found", pluginId));
			return INVOKE_SUCCESS;
		}

		MiniAppPluginHolder.remove(pluginId);
		return INVOKE_SUCCESS;
	}

	/**
	 * 获取预加载地址的域名
	 *
	 * @return
	 */
	private String internalGetIndexUrl() {
		// Covers both null and "" before the domain is extracted.
		if (TextUtils.isEmpty(ManagerConfig.preloadUrl)) {
			return null;
		}

		return StringUtils.getUrlDomain(ManagerConfig.preloadUrl);
	}

	/**
	 * 启动预加载流程
	 *
	 * @param refId
	 * @param taskId
	 * @return
	 */
	private String startPreload(String refId, String taskId) {
		// call start before set config
		if (ManagerConfig.managerUpdatePath == null || ManagerConfig.miniAppPath == null) {
			// "config" must have set both paths; a failed "config" call leaves them null as well.
			log.e("config managerUpdatePath and miniAppPath first.");
			return INVOKE_ERROR;
		}

		if (StringUtils.isAnyEmpty(ManagerConfig.preloadUrl)) {
			// With no preload URL nothing is downloaded; a "success" event is posted at once so
			// listeners still get a result.
			mHandler.post(Event.create("success", "预加载地址为空"));
			return INVOKE_SUCCESS;
		}

		// Returns immediately; the real outcome arrives later as "heartbeat", "success" or
		// "failed" events.
		loadMiniAppsByUrl(ManagerConfig.preloadUrl);
		return INVOKE_SUCCESS;
	}

	/**
	 * 更新小程序管理插件自身，并将其从列表中移除
	 *
	 * @return 更新失败时返回false
	 */
	private boolean processMgrSelf(List<MiniApp> miniAppList, LoadMiniAppContext context) {
		// Looks for the config entry whose app id equals this manager's own id. It is taken out of
		// the list so later steps never load the manager as an ordinary mini app.
		MiniApp mgrMiniApp = null;
		for (MiniApp miniapp : miniAppList) {
			if (miniapp.getAppId().equals(MyPlugin.i().id())) {
				mgrMiniApp = miniapp;
				break;
			}
		}

		// server config cant found mgr
		if (mgrMiniApp == null) {
			return true;
		}

		// find mgr minimapp, remove it from miniAppList, need't process in next step.
		miniAppList.remove(mgrMiniApp);

		// check ver
		String curVer = MyPlugin.i().version();
		String cfgVer = mgrMiniApp.getVersion();
		// Any difference counts, including a lower configured version. For example, "1.2" against
		// "1.2.0" also triggers an update.
		boolean needUpdate = !curVer.equals(cfgVer);
		if (needUpdate) {
			context.onProgress();
			LoadResult<MiniAppPackage> loadResult = PackageLoader.I.getMgrPackage(mgrMiniApp, context);
			// Success only means the manager package was fetched; it is not loaded into this
			// process here.
			if (loadResult.isSuccess()) {
				// download mgr update success.
				log.i("download manager update success.");
				return true;
			} else {
				// download mgr update failed.
				log.e("download manager update failed." + loadResult);
				return false;
			}
		}

		log.i("manager version hit, skip update");
		return true;
	}

	private void processLoadMiniApp(List<MiniApp> miniApps, LoadMiniAppListCallback callback) {
		// One context is shared by the manager update, the synchronous loads and the async task.
		LoadMiniAppContext loadContext = new LoadMiniAppContext(context, callback);

		callback.onProgress();

		// process self
		if (!processMgrSelf(miniApps, loadContext)) {
			// When the manager's own update fails, no mini app is loaded at all.
			callback.onResult(LoadResult.ERROR_UPDATE_PLUGINMGR);
			return;
		}

		// The snapshot is taken after the manager entry is removed but before already-loaded apps
		// are filtered. So `appList` still holds loaded apps, and both the force-start loop and
		// the async task work from it. Only `miniApps` shrinks.
		List<MiniApp> appList = new ArrayList<>(miniApps);

		callback.onProgress();

		// filter loaded miniapp
		Iterator<MiniApp> iterator = miniApps.iterator();
		while (iterator.hasNext()) {
			MiniApp miniApp = iterator.next();
			String appId = miniApp.getAppId();
			// The manager and host entries registered in `initManager` are matched here too.
			if (MiniAppPluginHolder.containsKey(appId)) {
				// already load just remove it, do not need update.
				iterator.remove();
				log.i(String.format("had been loaded, remove %s,", miniApp));
			}
		}

		callback.onProgress();

		// 同步加载标记的小程序
		List<MiniApp> forceStartMiniApps = findAllForceStartMiniApps(appList);
		if (!CollectionUtils.isEmpty(forceStartMiniApps)) {
			log.i("force start app load start.");
			// The list is non-empty, so the loop runs at least once and this is non-null when
			// checked after the loop.
			LoadResult<MiniAppPlugin> loadResult = null;
			for (MiniApp app : forceStartMiniApps) {
				callback.onProgress();

				loadResult = MiniAppLoader.I.load(loadContext, app, getPluginEnv());

				// The first failure stops the loop. Later force-start apps are not tried, and the
				// async stage is skipped by the return below.
				if (!loadResult.isSuccess()) {
					log.e(String.format("%s load error %s, stop task.", app, loadResult));
					// 同步小程序加载失败，不让后续小程序启动
					break;
				}

				log.i(String.format("load %s success", app));
			}

			if (!loadResult.isSuccess()) {
				callback.onResult(loadResult);
				return;
			}

			log.i("force start app load finished.");
		}

		// all force start app load success
		callback.onResult(LoadResult.SUCCESS);

		// Force-start apps are already loaded, so they are dropped before the async task. SUCCESS
		// was reported above, before that task starts, so it covers only the force-start apps.
		appList.removeAll(forceStartMiniApps);

		// then, load the rest asynchronously.
		log.i("summit async load task, size " + miniApps.size());
		MiniAppAsyncLoadTask task = new MiniAppAsyncLoadTask(loadContext, getPluginEnv(), appList);
		task.execute();

		// 仅在线上更新时缓存配置
		if (workMode == PMWorkMode.SERVER_MODE) {
			// Caches `miniApps`, which excludes the manager entry and apps that were already
			// loaded. Offline and fallback runs never overwrite this cache.
			ConfigLoader.I.setOfflineConfigList(miniApps);
		}


	}

	/**
	 * Keeps the config order, which is the order the synchronous loads run in.
	 */
	private List<MiniApp> findAllForceStartMiniApps(List<MiniApp> miniApps) {
		int size = miniApps.size();
		List<MiniApp> forceSyncStartList = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			MiniApp miniApp = miniApps.get(i);
			if (CtrlFlags.needSyncStart(miniApp)) {
				forceSyncStartList.add(miniApp);
			}
		}

		return forceSyncStartList;
	}

	/**
	 * 获取小程序注入需要的Plugin环境对象
	 *
	 * @return Plugin环境对象
	 */
	public IPluginEnv getPluginEnv() {
		return innerPluginEnv;
	}

	private String setConfig(JSONObject args) {
		if (args == null) {
			return INVOKE_ERROR;
		}

		// Missing keys give "", which `isAnyEmpty` rejects. The JSON key for the update path is
		// "managerUpdateDir".
		String miniAppPath = args.optString("miniAppPath");
		String managerUpdatePath = args.optString("managerUpdateDir");
		if (StringUtils.isAnyEmpty(miniAppPath, managerUpdatePath)) {
			return INVOKE_ERROR;
		}

		// Only `File` objects are built; no directory is checked or created here.
		ManagerConfig.miniAppPath = new File(miniAppPath);
		ManagerConfig.managerUpdatePath = new File(managerUpdatePath);

		return INVOKE_SUCCESS;
	}

	private String preload(JSONObject args) {
		if (args == null) {
			return INVOKE_ERROR;
		}

		String preloadUrl = args.optString("preloadUrl");
		// A missing key stores "", and `startPreload` then takes the no-URL path.
		ManagerConfig.preloadUrl = preloadUrl;

		return INVOKE_SUCCESS;
	}

	public void setGrayMode(JSONObject grayMode) {
		if (grayMode != null) {
			// A missing "open" counts as false; a null argument leaves the cached flag unchanged.
			if (grayMode.optBoolean("open", false)) {
				CacheUtils.cacheString("enableGrayPluginConfig", "enabled");
			} else {
				CacheUtils.cacheString("enableGrayPluginConfig", "false");
			}
		}
	}

	/**
	 * 从线上配置的URL加载所有小程序
	 *
	 * @param url 线上配置Url地址
	 */
	private void loadMiniAppsByUrl(final String url) {
		// Each call gets its own single-thread executor. Two "start" calls can therefore run in
		// parallel and both write `workMode`.
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		Runnable task = () -> taskImpl(url);
		executorService.submit(task);
	}

	private void taskImpl(String url) {
		// Maps loader progress to "heartbeat" events and results to "success" or "failed" events
		// carrying "msg[code]". For example, msg "ok" with code 0 posts "ok[0]".
		LoadMiniAppListCallback callback = new LoadMiniAppListCallback() {
			@Override
			public void onProgress() {
				mHandler.post(Event.create("heartbeat", ""));
			}

			@Override
			public void onResult(LoadResult result) {
				if (result.isSuccess()) {
					mHandler.post(Event.create("success", String.format("%s[%s]", result.getMsg(), result.getCode())));
				} else {
					mHandler.post(Event.create("failed", String.format("%s[%s]", result.getMsg(), result.getCode())));
				}
			}
		};

		startLoad(url, callback);
	}

	private void startLoad(String url, LoadMiniAppListCallback callback) {
		try {
			callback.onProgress();
			// 尝试获取在线列表
			log.i("try get server config");
			workMode = PMWorkMode.SERVER_MODE;
			// Each fallback step below runs only if the previous source failed, and `workMode`
			// records which source is in use.
			LoadResult<List<MiniApp>> loadResult = ConfigLoader.I.getServerConfig(url);
			log.i("server config " + loadResult.getResult());
			callback.onProgress();

			// 使用离线列表
			if (!loadResult.isSuccess()) {
				log.i("try get offline config");
				workMode = PMWorkMode.OFFLINE_MODE;
				loadResult = ConfigLoader.I.getOfflineConfigList();
			}

			callback.onProgress();

			// 使用本地打包缓存列表
			if (!loadResult.isSuccess()) {
				log.i("try get fallback config");
				workMode = PMWorkMode.FALLBACK_MODE;
				loadResult = ConfigLoader.I.getFallbackConfig();
			}

			// 未获取到缓存列表
			if (!loadResult.isSuccess()) {
				log.e("get all config error");
				workMode = PMWorkMode.ERROR_MODE;
				callback.onResult(loadResult);
				return;
			}

			callback.onProgress();

			List<MiniApp> miniApps = loadResult.getResult();
			// An empty list is reported as a result with code 0, and loading stops.
			if (miniApps.size() == 0) {
				log.i("config is empty");
				callback.onResult(LoadResult.create(0, "小程序配置为空"));
				return;
			}

			// download all
			processLoadMiniApp(miniApps, callback);
		} catch (Exception e) {
			// Any exception, including from `processLoadMiniApp`, is reported as ERROR_UNKNOWN.
			// `workMode` keeps the last value it reached.
			log.e("load exception ", e);
			callback.onResult(LoadResult.ERROR_UNKNOWN);
		}
	}

	/**
	 * 将小程序管理插件自身和宿主应用登记到插件列表
	 */
	public void initManager(Handler mHandler) {
		// Must run before "start", because the preload pipeline posts every event to this handler.
		this.mHandler = mHandler;
		{
			// Registers the manager under its own id. Config entries for it are then skipped as
			// already loaded, and it shows up in plugin queries and lists.
			MiniApp manager = new MiniApp();
			manager.setAppId(MyPlugin.i().id());
			manager.setName(MyPlugin.i().name());
			manager.setVersion(MyPlugin.i().version());

			MiniAppPlugin plugin = new MiniAppPlugin(new MiniAppPackage(manager));
			plugin.setPlugin(MyPlugin.i());
			plugin.setResources(MyPlugin.i().getResources());

			// need to Hold it for manager init next manager.
			MiniAppPluginHolder.add(plugin);
		}

		{
			// The host is registered only when the host environment reports one. Its resources
			// come from `context`, so `setContext` must be called first.
			IPlugin hostApp = innerPluginEnv.getPluginHostApp();
			if (hostApp != null) {
				// init host app to holder.
				MiniApp host = new MiniApp();
				host.setAppId(hostApp.id());
				host.setName(hostApp.name());
				host.setVersion(hostApp.version());
				MiniAppPlugin appPlugin = new MiniAppPlugin(new MiniAppPackage(host));
				appPlugin.setPlugin(hostApp);
				appPlugin.setResources(context.getResources());
				MiniAppPluginHolder.add(appPlugin);
			}
		}
	}

	/**
	 * 从本地AppId加载小程序
	 *
	 * @return 加载任务的taskId，参数错误时返回ERROR
	 */
	private String loadPluginFromId(String refId, String instanceId, JSONObject args) {
		if (args == null) {
			return INVOKE_ERROR;
		}

		String appId = args.optString("appId");
		String version = args.optString("version");
		String url = args.optString("url");
		String loadFlags = args.optString("loadFlags");

		// App id, URL and version are required; "loadFlags" may be empty.
		if (StringUtils.isAnyEmpty(appId, url, version)) {
			return INVOKE_ERROR;
		}

		return loadPluginFromID(refId, appId, version, url, loadFlags);
	}

	private String loadPluginFromID(String refId, String appId, String version, String url, String loadFlags) {
		// Callers have already rejected an empty URL, so this null return only guards other
		// callers.
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		// 1 check is loaded.
		// 2 if not loaded, load it.
		// notify loaded.
		final String taskId = StringUtils.randomId();
		final MiniApp miniApp = new MiniApp();
		miniApp.setAppId(appId);
		miniApp.setVersion(version);
		miniApp.setLocation(url);
		miniApp.setCtrlFlags(loadFlags);

		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				// An already-registered id is reported as loaded whatever version or URL was
				// requested. The check and the load are separate steps, so two concurrent requests
				// for one id can both load it.
				if (MiniAppPluginHolder.containsKey(appId)) {
					MiniAppPlugin miniAppPlugin = MiniAppPluginHolder.get(appId);
					doCallbackLoaded(miniAppPlugin);
				} else {
					LoadResult<MiniAppPlugin> loadResult = MiniAppLoader.I.load(
							new LoadMiniAppContext(context, null), miniApp, getPluginEnv());
					if (loadResult.isSuccess()) {
						MiniAppPlugin miniAppPlugin = loadResult.getResult();
						log.i(String.format("load %s success", miniAppPlugin.getAppPackage().getMiniApp()));
						doCallbackLoaded(miniAppPlugin);
					} else {
						doCallbackLoadError(loadResult);
					}
				}
			}

			private void doCallbackLoadError(LoadResult result) {
				JSONObject params = new JSONObject();
				try {
					params.put("appId", miniApp.getAppId());
					if (!result.isSuccess()) {
						params.put("errCode", result.getCode());
						params.put("errMsg", result.getMsg());
					}
				} catch (JSONException e) {
				}

				// JavaScript learns of the failure only through this event, tied to the caller's
				// ref id and the task id.
				CallbackHolder.I.onMiniAppEvent(refId, taskId, miniApp, "pluginLoadFailed", params);
			}

			private void doCallbackLoaded(MiniAppPlugin plugin) {
				JSONObject params = new JSONObject();
				try {
					// Values come from the registered plugin, not from the request.
					params.put("appId", plugin.getAppId());
					params.put("localPath", plugin.getAppPackage().getLocalUnzipDir());
					params.put("remotePath", plugin.getAppPackage().getDownloadUrl());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				CallbackHolder.I.onMiniAppEvent(refId, taskId, miniApp, "pluginLoadFinished", params);
			}
		});

		return taskId;
	}

	/**
	 * `onProgress` is a heartbeat that may fire many times. `onResult` carries the outcome and
	 * normally fires once per run, though an exception after SUCCESS adds an ERROR_UNKNOWN result.
	 */
	public interface LoadMiniAppListCallback {
		void onProgress();

		void onResult(LoadResult result);
	}
}
