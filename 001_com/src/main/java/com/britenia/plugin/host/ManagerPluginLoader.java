/*
 * Installs, loads and supervises a manager plugin packaged as a zip that holds app.json and
 * android/plugin.apk. load() first wipes cached packages if the host version changed, applies a
 * pending update zip, falls back to the zip bundled in assets, then loads the apk through a
 * DexClassLoader and sends config commands to the resulting IManager as JSON strings. start()
 * launches the manager and runs a watchdog that treats 30 seconds without a heartbeat as a
 * failure. Manager events arrive through hostPluginEnv and end monitoring as success or failure.
 * Failures are counted in SharedPreferences, and the third one wipes the working copy so the next
 * launch uses the bundled package. The required call order is init, then load (or
 * loadPackageInManager), optionally enableDebug, then start.
 */
package com.britenia.plugin.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.host.utils.AppVersion;
import com.britenia.plugin.host.utils.FileUtil;
import com.britenia.plugin.host.utils.StringUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宿主 App 必须用该类去初始化才能完成运行
 */
public enum ManagerPluginLoader {
    I;
    /**
     * Asset path of the bundled package, extracted by prepareWorkingDir whenever the working
     * directory has no ready package.
     */
    private static final String ASSETS_PLUGIN_MANAGER_NAME = "plugins/manager.zip";
    /**
     * These names go through Context.getDir, so each resolves to a private app directory; the
     * update directory path is also passed to the manager in the "config" command, and tryUpdate
     * looks there for manager_update.zip.
     */
    private static final String WORKING_DIR = "manager-working-dir";
    private static final String UPDATE_DIR = "manager-update-dir";
    private static final String MINIAPP_DIR = "zlzp-miniapp-dir";

    /**
     * Describes one unpacked package: its plugin.apk file plus the fields read from app.json.
     */
    private class Plugin {
        private File pluginFile;
        private File appInfoFile;
        private String appId;
        private String pluginClass;
        private String caps;
        private String version;
        private String name;
        /**
         * pluginClass is not checked here, so a ready package with no class name only fails later,
         * inside tryLoadPlugin.
         */
        public boolean isReady(){
            return pluginFile != null && appInfoFile != null && !TextUtils.isEmpty(appId) && pluginFile.exists() && appInfoFile.exists();
        }

        public void setAppInfoFile(File appInfoFile){
            this.appInfoFile = appInfoFile;
            // The fields are read in order and the exception is only printed, so a missing key
            // leaves a partial result; e.g. without "version", appId and name are set but version,
            // pluginClass and caps stay null, and isReady still passes because appId is set.
            String str = FileUtil.readFileAsString(appInfoFile);
            //try解析
            try {
                JSONObject mainAppJsonObject=new JSONObject(str);
                this.appId = mainAppJsonObject.getString("appId");
                this.name=mainAppJsonObject.getString("name");
                this.version=mainAppJsonObject.getString("version");
                this.pluginClass=mainAppJsonObject.getString("pluginClass");
                this.caps=mainAppJsonObject.getString("caps");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        public String getAppId(){
            return appId;
        }
        public String getPluginClass(){
            return pluginClass;
        }
        public String getVersion(){
            return version;
        }
        public String getName(){
            return name;
        }
    }

    /**
     * Records where the working directory contents came from: VERSION_UPDATE after tryUpdate
     * applies an update zip, VERSION_BUILTIN after prepareWorkingDir copies the bundled asset.
     */
    private int workingVersion = 300;
    private static final int VERSION_BUILTIN = 100;
    private static final int VERSION_UPDATE = 200;
    private static final int VERSION_LAST_WORKING = 300;
    public static final String TAG = "MgrPluginLoader";
    /**
     * Uptime in milliseconds of the last heartbeat or of the successful start; checkPluginMgrAlive
     * measures the timeout from it.
     */
    private long pluginMgrAlive = 0;
    private ScheduledFuture<?> scheduledFuture;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * True from a successful "start" until success or failure is reported; heartbeats and watchdog
     * checks are ignored while it is false.
     */
    private AtomicBoolean pluginMgrInMonitor = new AtomicBoolean(false);
    /**
     * Set by load and never cleared in this class, so load runs at most once per process, even
     * when the first run failed.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private Context mContext = null;
    private IManager manager;
    private Resources managerResource;
    private ILoadEvent eventNotifier;
    private IPlugin hostApp = null;
    private Class proxyActivityClass;
    /**
     * Stays null until startPlugin has sent "start"; enableDebug reads null as "not started yet",
     * and onPluginMgrFailed sets it to false.
     */
    private Boolean managerPluginRunning = null;
    private JSONObject grayListConfig = null;
    private boolean offlineMode;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler asyncHandler = null;

    /**
     * Must run before load or loadPackageInManager, because getDir and the preference helpers all
     * dereference mContext; the four values are exposed to plugins through hostPluginEnv.
     */
    public void init(Context context, Class proxyActivityClass, ILoadEvent eventNotifier, IPlugin hostApp){
        this.mContext = context;
        this.proxyActivityClass = proxyActivityClass;
        this.eventNotifier = eventNotifier;
        this.hostApp = hostApp;
    }

    private String initPreloadUrl ;
    /**
     * Read by getInitUrl when load builds the "preload" command, so it must be set before load to
     * take effect.
     */
    public void setPreloadUrl(String initPreloadUrl){
        this.initPreloadUrl = initPreloadUrl;
    }

    /**
     * Sent as the args of "setGrayPluginList" only if non-null when load runs.
     */
    public void setGrayListConfig(JSONObject config){
        grayListConfig = config;
    }
    /**
     * Read once by load; setting it afterwards sends nothing.
     */
    public void setOfflineMode(boolean offlineMode){
        this.offlineMode = offlineMode;
    }

    /**
     * Exposed through hostPluginEnv.getAsyncHandler; it stays null unless this is called.
     */
    public void setAsyncHandler(Handler asyncHandler){
        this.asyncHandler = asyncHandler;
    }

    /**
     * Returns null before a manager is loaded or after onAppExit has dropped it.
     */
    public IPlugin findPlugin(String appId){
        IManager mgr = getPluginManager();
        if(mgr != null){
            return mgr.findPluginById(appId);
        }
        return null;
    }

    public IManager getPluginManager(){
        if(this.manager != null){
            return manager;
        }
        return null;
    }

    public void load() throws JSONException {
        trace("start");
        // getAndSet makes any second call return at once, whether or not the first call succeeded.
        if(running.getAndSet(true)){
            Log.w(TAG, "running.");
            return;
        }

        File working = getDir(WORKING_DIR);
        File update = getDir(UPDATE_DIR);

        // A new host versionCode wipes both directories so no package extracted under the previous
        // build is reused; prepareWorkingDir then restores the bundled zip.
        if(hasChangedAppVersion()){
            trace("app version changed");
            FileUtil.clearDir(working);
            FileUtil.clearDir(update);
        }
        // An update is applied before prepareWorkingDir runs, and prepareWorkingDir only extracts
        // when the directory is not ready, so a pending update takes priority over the bundled
        // copy.
        tryUpdate();
        prepareWorkingDir();
        manager = tryLoadPlugin();
        // Second attempt: wiping the working directory forces prepareWorkingDir to extract the
        // bundled asset, so a broken update or stale copy falls back to the package inside the
        // APK; if that also fails, the failure is counted and a restart is requested.
        if(manager == null){
            FileUtil.clearDir(working);
            prepareWorkingDir();
            manager = tryLoadPlugin();
            if(manager == null){
                Log.e(TAG, "---------manager load failed----------");
                onPluginMgrFailed("plugin manager not found.");
                return;
            }
        }
        if(manager != null){
            // The token returned by addRef is not kept; every message on this callback is
            // forwarded to the host as a "loadTracker" event.
            manager.addRef(new IPluginCallback() {
                @Override
                public void call(String reason, String message) {
                    onManagerCallback(message);
                }
            });
            // Commands are JSON strings of the form {"func":..., "args":...} sent with a null
            // token; "config" tells the manager where mini apps live and where to drop update
            // zips.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("func", "config");
            JSONObject args1 = new JSONObject();
            jsonObject.put("args", args1);
            args1.put("miniAppPath", getDir(MINIAPP_DIR).getAbsolutePath());
            args1.put("managerUpdateDir", getDir(UPDATE_DIR).getAbsolutePath());
            this.manager.invoke(null, null, jsonObject.toString());

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("func", "preload");
            JSONObject args2 = new JSONObject();
            jsonObject2.put("args", args2);
            args2.put("preloadUrl", getInitUrl());
            this.manager.invoke(null, null, jsonObject2.toString());

            if(grayListConfig != null){
                JSONObject jsonObject3 = new JSONObject();
                jsonObject3.put("func", "setGrayPluginList");
                jsonObject3.put("args", grayListConfig);
                this.manager.invoke(null, null, jsonObject3.toString());
            }
            if(offlineMode){
                JSONObject jsonObject4 = new JSONObject();
                jsonObject4.put("func", "enableOfflineMode");
                // org.json removes a key when put is given null, so this command carries only
                // "func".
                jsonObject4.put("args", null);
                this.manager.invoke(null, null, jsonObject4.toString());
            }

        }
    }

    /**
     * Returns false without counting a failure when no manager is loaded, but counts one and
     * requests a restart when starting fails.
     */
    public boolean start(IPluginCallback callback){
        IManager plugin = this.manager;
        if(plugin == null){
            Log.w(TAG, "plugin is null");
            return false;
        }
        if(!startPlugin(plugin, callback)) {
            onPluginMgrFailed("start plugin manager error.");
            return false;
        }
        return true;
    }

    /**
     * Calls onPluginDestroy and clears the reference, so findPlugin and getPluginManager return
     * null afterwards.
     */
    public void onAppExit(){
        IManager plugin = this.manager;
        if(plugin == null){
            return;
        }
        plugin.onPluginDestroy();
        this.manager = null;
    }

    private boolean startPlugin(IManager plugin, IPluginCallback callback) {
        try {
            trace("mgr plugin start");
            String token = null;
            // When a callback is given, the token from addRef is used for both "registerAllEvents"
            // and "start"; without one, both invokes get a null token.
            if(callback != null){
                token = plugin.addRef(callback);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("func", "registerAllEvents");
                jsonObject.put("args", null);
                plugin.invoke(token, null, jsonObject.toString());
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("func", "start");
            jsonObject.put("args", null);

            String result = plugin.invoke(token, null, jsonObject.toString());
            // Set before the result is checked, so enableDebug refuses to run after any start
            // attempt that reached this point.
            managerPluginRunning = true;
            // Only the exact string "SUCCESS" counts; any other result, including null, is a
            // failure.
            if("SUCCESS".equals(result)){
                trace("mgr plugin invoke start");
                pluginMgrAlive = SystemClock.uptimeMillis();
                pluginMgrInMonitor.set(true);
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                // The watchdog runs on its own thread, first after 5 seconds and then every 10; a
                // manager that never sends a heartbeat passes the checks at 5, 15 and 25 seconds
                // and fails at the 35 second check.
                scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        trace("mgr plugin monitor start");
                        checkPluginMgrAlive();
                    }
                }, 5, 10, TimeUnit.SECONDS);
            }else{
                error("mgr plugin invoke start failed");
                return false;
            }
        } catch (Exception e) {
            error("start mgr plugin");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void checkPluginMgrAlive(){
        // A run already in progress can still get here after monitoring was stopped, so the flag
        // is rechecked before judging the timeout.
        if(!pluginMgrInMonitor.get()){
            return;
        }
        long mTimeout = TimeUnit.SECONDS.toMillis(30);
        // E.g. a last heartbeat at uptime 100000 ms and a check at 131000 ms gives 31000 > 30000,
        // which fails; a heartbeat every 10 seconds never reaches this.
        if((SystemClock.uptimeMillis() - this.pluginMgrAlive) > mTimeout){
            trace("checkPluginMgrAlive timeout");
            onPluginMgrFailed("plugin manager load timeout.");
            return;
        }
    }

    /**
     * Failures in the host's listener are printed and swallowed so the manager's callback thread
     * is not disturbed.
     */
    private void onManagerCallback(String message){
        if(this.eventNotifier != null){
            try{
                this.eventNotifier.onEvent("loadTracker", message);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void onPluginMgrFailed(String message){
        trace("onPluginMgrFailed, " + message);
        managerPluginRunning = false;
        pluginMgrInMonitor.set(false);
        // cancel(true) may interrupt the watchdog thread itself when the timeout path calls this
        // from inside the scheduled run.
        if(this.scheduledFuture != null){
            this.scheduledFuture.cancel(true);
            this.scheduledFuture = null;
            this.scheduledExecutorService.shutdown();
        }

        // The count lives in SharedPreferences, so it accumulates across app restarts until
        // onPluginMgrSuccess resets it.
        incPluginMgrFailedCount();
        int error = this.getPluginMgrFailedCount();

        // Counts 1 and 2 only ask for a restart; at 3 the working directory is wiped and the count
        // set back to 0, so the next load extracts the bundled package, while the update directory
        // is left as is.
        if(error >= 3){
            trace("onPluginMgrFailed clear");
            //清空本地所有包的缓存，回退到安装包带的版本
            FileUtil.clearDir(getDir(WORKING_DIR));
            this.setPluginMgrFailedCount(0);
        }
        trace("restart");
        // A restart is requested on every failure; acting on it is up to the host's event
        // listener.
        notifyEvent("restartApp", message);
    }

    /**
     * Heartbeats before start succeeded or after the outcome is known do not move the timer.
     */
    private void onPluginAlive(){
        if(pluginMgrInMonitor.get()){
            trace("onPluginAlive");
            pluginMgrAlive = SystemClock.uptimeMillis();
        }
    }

    /**
     * Ends monitoring, resets the persistent failure count and tells the host the load finished
     * with "finalComplete".
     */
    private void onPluginMgrSuccess(){
        trace("onPluginMgrSuccess");
        pluginMgrInMonitor.set(false);
        if(this.scheduledFuture != null){
            this.scheduledFuture.cancel(true);
            this.scheduledFuture = null;
            this.scheduledExecutorService.shutdown();
        }
        this.setPluginMgrFailedCount(0);
        notifyEvent("finalComplete", "");
    }

    private String getInitUrl(){
        return initPreloadUrl;
    }

    private IManager tryLoadPlugin(){
        trace("tryLoadPlugin");
        // Reads only the working directory, so tryUpdate and prepareWorkingDir must already have
        // filled it.
        Plugin lasted = getPluginInfo(getDir(WORKING_DIR));
        if (lasted != null && lasted.isReady()) {
            //准备开始加载dex
            File pluginFile = lasted.pluginFile;
            File dexOutputDir = mContext.getDir("dex", Context.MODE_PRIVATE);
            // The host class loader is the parent, so the plugin sees the same IManager and
            // IPlugin classes as the host and the instanceof check below can pass; optimized dex
            // goes to the private "dex" directory and native libraries are looked up in a "libs"
            // directory beside it.
            DexClassLoader dexClassLoader = new DexClassLoader(pluginFile.getAbsolutePath(),
                    dexOutputDir.getAbsolutePath(),
                    new File(dexOutputDir.getParentFile(), "libs").getAbsolutePath(),
                    mContext.getClassLoader());
            Resources resources = null;
            try {
                trace("load mgr resources");
                // AssetManager.addAssetPath is called through reflection to make the apk's own
                // resources loadable; any failure here aborts the whole load with null.
                AssetManager assetManager = AssetManager.class.newInstance();
                Method addAssetPathMethod = AssetManager.class.getMethod("addAssetPath", String.class);
                addAssetPathMethod.invoke(assetManager, pluginFile.getAbsolutePath());
                resources = new Resources(assetManager, mContext.getResources().getDisplayMetrics(),
                        mContext.getResources().getConfiguration());
            } catch (Exception e) {
                error("load mgr resources");
                e.printStackTrace();
                return null;
            }
            try{
                trace("load mgr dex");
                // The class named by app.json's pluginClass must implement IManager; any other
                // class yields null, and a load or instantiation error falls through to the final
                // return null.
                Class clazz = dexClassLoader.loadClass(lasted.getPluginClass());
                Object instance = clazz.newInstance();
                if(instance instanceof IManager){
                    IManager manager = (IManager) instance;
                    // Stored only once the instance is confirmed; hostPluginEnv hands it out for
                    // the fixed appId "zlzp-pluginManager".
                    managerResource = resources;
                    manager.onPluginClassLoad(lasted.getAppId(), hostPluginEnv);
                    return manager;
                }else{
                    return null;
                }
            } catch (Exception e) {
                error("load mgr dex");
                e.printStackTrace();
            }
        }else{
            error("mgr plugin not ready");
            return null;
        }
        return null;
    }

    private void prepareWorkingDir(){
        trace("prepareWorkingDir");
        File working = getDir(WORKING_DIR);
        Plugin plugin = getPluginInfo(working);
        // A present and ready package is left untouched; otherwise the directory is wiped and
        // refilled from the bundled asset.
        if(plugin == null || !plugin.isReady()){
            trace("mgr prepared from local");
            FileUtil.clearDir(working);
            try {
                InputStream is = mContext.getAssets().open(ASSETS_PLUGIN_MANAGER_NAME);
                ZipInputStream zipInputStream = new ZipInputStream(is);
                // The streaming unzip reports errors through its result and its own log, so a bad
                // asset leaves the directory not ready and tryLoadPlugin reports "mgr plugin not
                // ready".
                unzip(zipInputStream, working);
            } catch (IOException e) {
                e.printStackTrace();
                error("mgr prepared from local");
            }
            workingVersion = VERSION_BUILTIN;
        }
    }

    private void tryUpdate(){
        trace("tryUpdate");
        File update = getDir(UPDATE_DIR);
        File working = getDir(WORKING_DIR);
        File updateFile = getUpdateFile(update);
        // A found update replaces the working copy completely, and the update directory is then
        // wiped so the same zip is applied only once.
        if (updateFile != null && updateFile.exists()) {
            //存在更新包
            trace("new mgr version install");
            FileUtil.clearDir(working);
            unzip(updateFile, working);
            FileUtil.clearDir(update);
            workingVersion = VERSION_UPDATE;
        }
    }

    private File getDir(String name){
        // Context.getDir creates the directory as needed; the extra mkdirs covers a directory
        // removed after that call.
        File file = mContext.getDir(name, Context.MODE_PRIVATE);
        if(!file.exists()){
            file.mkdirs();
        }
        return file;
    }

    private File getUpdateFile(File updateDir){
        if(updateDir.exists()){
            // Only this fixed file name is treated as an update; other files in the directory are
            // ignored.
            File updateFile = new File(updateDir, "manager_update.zip");
            if(updateFile.exists()){
                return updateFile;
            }
        }
        return null;
    }

    /**
     * Returns null when either app.json or android/plugin.apk is missing, and also when the
     * directory itself does not exist.
     */
    private Plugin getPluginInfo(File dir){
        Plugin plugin = null;
        if(dir.exists()){
            File appJson = new File(dir, "app.json");
            if (!appJson.exists()) {
                return null;
            }
            // java.io.File resolves a child path with a leading slash against the parent, so this
            // is dir/android/plugin.apk.
            File androidApk = new File(dir, "/android/plugin.apk");
            if (!androidApk.exists()) {
                return null;
            }

            plugin = new Plugin();
            plugin.pluginFile = androidApk;
            plugin.setAppInfoFile(appJson);
        }
        return plugin;
    }

    /**
     * Extracts every entry of a zip file into the target directory and returns false on the first
     * error, leaving entries already written in place.
     */
    private boolean unzip(File from, File to){
        long timestart = SystemClock.uptimeMillis();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(from);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            if (!to.exists()) {
                to.mkdirs(); // 创建输出目标存在
            }
            while (entries.hasMoreElements()) {// 循环对每一项进行操作
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                File file = new File(to, name);
                // 拒绝解压到目标目录之外的条目
                if (!file.getCanonicalPath().startsWith(to.getCanonicalPath() + File.separator)) {
                    throw new IOException("illegal zip entry: " + name);
                }
                if (entry.isDirectory()) {
                    file.mkdirs(); // 创建空的目录
                } else {
                    // Existing files are not deleted; the FileOutputStream below truncates and
                    // overwrites them.
                    if (!file.exists()) {
                        File parent = file.getParentFile();
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                        if (file.exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                    }
                    InputStream is = zipFile.getInputStream(entry);
                    FileOutputStream fos = new FileOutputStream(file);
                    // Copies the entry in 8 KB chunks until read returns -1.
                    byte[] buf = new byte[8 * 1024];
                    int len = 0;
                    while ((len = is.read(buf, 0, buf.length)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    FileUtil.closeQuietly(fos);
                    FileUtil.closeQuietly(is);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
            long timeDone = SystemClock.uptimeMillis();
            Log.i(TAG, "unzip cost " + (timeDone - timestart) + "ms");
        }
        return true;
    }

    /**
     * Same extraction as above, but reading entries one after another from a stream, as used for
     * the asset zip.
     */
    private boolean unzip(ZipInputStream zipInputStream, File to){
        final long timestart = SystemClock.uptimeMillis();
        boolean result = true;
        try {
            if (!to.exists()) {
                to.mkdirs(); // 创建输出目标存在
            }
            // getNextEntry closes the previous entry and positions the stream at the next one,
            // returning null after the last.
            for (ZipEntry entry = null; (entry = zipInputStream.getNextEntry()) != null; ) {
                String name = entry.getName();
                File file = new File(to, name);
                // 拒绝解压到目标目录之外的条目
                if (!file.getCanonicalPath().startsWith(to.getCanonicalPath() + File.separator)) {
                    throw new IOException("illegal zip entry: " + name);
                }
                if (entry.isDirectory()) {
                    file.mkdirs(); // 创建空的目录
                } else {
                    if (!file.exists()) {
                        File parent = file.getParentFile();
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                        if (file.exists()) {
                            file.mkdirs();
                        }
                        file.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buf = new byte[8 * 1024];
                    int len = 0;
                    // On a ZipInputStream, read returns -1 at the end of the current entry, so
                    // this loop copies exactly one entry.
                    while ((len = zipInputStream.read(buf, 0, buf.length)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    FileUtil.closeQuietly(fos);
                }
            }
        } catch (Exception e) {
            result = false;
            Log.e(TAG, e.getMessage());
        } finally {
            // The stream is always closed here, so callers must not reuse it after this method.
            FileUtil.closeQuietly(zipInputStream);
            final long timeDone = SystemClock.uptimeMillis();
            Log.i(TAG, "unzip cost " + (timeDone - timestart) + "ms");
        }
        return result;
    }
    /**
     * Compares the versionCode stored in "app_common" with the current one and stores the new
     * value, so a change is reported only on the first load after it; on first install the stored
     * default "" differs and the result is true.
     */
    private boolean hasChangedAppVersion(){
        SharedPreferences sp = mContext.getSharedPreferences("app_common", Context.MODE_PRIVATE);
        boolean result = false;
        String pre_version = sp.getString("app_versionCode", "");
        String new_version = String.valueOf(AppVersion.getVersionCode(mContext));
        if(!StringUtils.equals(pre_version, new_version)){
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("app_versionCode", new_version);
            // commit writes synchronously, so the new version is stored before load goes on to
            // wipe the directories.
            editor.commit(); // Commit the edits!
            result = true;
        }
        return result;
    }

    /**
     * Read, increment and write happen as separate steps through SharedPreferences and return the
     * new count.
     */
    private int incPluginMgrFailedCount(){
        int cnt = this.getPluginMgrFailedCount();
        cnt++;
        this.setPluginMgrFailedCount(cnt);
        return cnt;
    }

    private int getPluginMgrFailedCount(){
        SharedPreferences sp = mContext.getSharedPreferences("mgr_plugin_loader", Context.MODE_PRIVATE);
        return sp.getInt("plugin_mgr_failed_count", 0);
    }

    private void setPluginMgrFailedCount(int value){
        SharedPreferences sp = mContext.getSharedPreferences("mgr_plugin_loader", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("plugin_mgr_failed_count", value);
        editor.commit(); // Commit the edits!
    }

    /**
     * Empty messages are dropped; others reach the host as "traceInfo", with error() below using
     * "traceError".
     */
    private void trace(String s){
        if(TextUtils.isEmpty(s)){
            return;
        }
        notifyEvent("traceInfo", s);
    }

    private void error(String s){
        if(TextUtils.isEmpty(s)){
            return;
        }
        notifyEvent("traceError", s);
    }

    /**
     * Any exception from the host's listener is printed and swallowed so the loading flow
     * continues.
     */
    private void notifyEvent(String type, String extra){
        if(this.eventNotifier != null){
            try{
                this.eventNotifier.onEvent(type, extra);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Alternative to load for a manager compiled into the host: the class comes from the host
     * class loader and the manager uses the host's resources; the update handling, failure
     * counting, gray list and offline commands of load are all skipped.
     */
    public void loadPackageInManager() throws ClassNotFoundException {
        if(this.manager != null){
            Log.w(TAG, "loadPackageInManager must be invoke once and DON'T invoke load()");
            return;
        }
        ClassLoader classLoader = this.getClass().getClassLoader();
        Class clazz = null;
        try {
            // A missing class is rethrown to the caller; only instantiation and JSON errors below
            // are swallowed.
            clazz = classLoader.loadClass("com.britenia.sunday.plugin.MyPlugin");
        } catch (ClassNotFoundException e) {
            throw e;
        }

        try {
            Object instance = clazz.newInstance();
            if(instance instanceof IManager){
                IManager manager = (IManager) instance;
                this.manager = manager;
                managerResource = mContext.getResources();
                // This fixed id matches the one getPluginResource checks, so the manager receives
                // the host resources stored just above.
                manager.onPluginClassLoad("zlzp-pluginManager", hostPluginEnv);
            }
            if(this.manager != null){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("func", "config");
                JSONObject args1 = new JSONObject();
                jsonObject.put("args", args1);
                args1.put("miniAppPath", getDir(MINIAPP_DIR).getAbsolutePath());
                args1.put("managerUpdateDir", getDir(UPDATE_DIR).getAbsolutePath());
                this.manager.invoke(null, null, jsonObject.toString());

                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("func", "preload");
                JSONObject args2 = new JSONObject();
                jsonObject2.put("args", args2);
                args2.put("preloadUrl", getInitUrl());
                this.manager.invoke(null, null, jsonObject2.toString());
            }
            
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only works between load and start: the Debug class is loaded through the manager's own class
     * loader and its static registerLocalMiniApps is called with no arguments.
     */
    public void enableDebug(){
        if(manager == null){
            Log.w(TAG, "Host App must be invoke ManagerPluginLoader.load() first");
            return;
        }
        if(managerPluginRunning != null){
            Log.w(TAG, "Host App must be invoke ManagerPluginLoader.enableDebug() before start.");
        }else{
            Class clazz = manager.getClass();
            ClassLoader classLoader = clazz.getClassLoader();
            try {
                Class debugClazz = classLoader.loadClass("com.britenia.sunday.plugin.Debug");
                Method method = debugClazz.getMethod("registerLocalMiniApps");
                // A null receiver suits a static method, and a null argument array means no
                // arguments.
                method.invoke(null, null);
                Log.w(TAG, "enableDebug OK, you must be disable it in RELEASE VERSION.");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Environment passed to the manager in onPluginClassLoad; its getters read the loader's fields
     * at call time, so values set later, such as the async handler, are still seen.
     */
    private IPluginEnv hostPluginEnv = new IPluginEnv() {
        private String versionName = null;
        private Long versionCode = null;
        @Override
        public IPlugin getPluginHostApp() {
            return hostApp;
        }

        @Override
        public String appVersionName() {
            // The result is cached only after a successful lookup; on failure "" is returned and
            // the next call tries again.
            if(versionName == null){
                PackageInfo packageInfo = getPackageInfo(mContext);
                if(packageInfo == null){
                    return "";
                }else{
                    versionName = packageInfo.versionName;
                }
            }
            return versionName;
        }

        @Override
        public long appVersionCode() {
            if(versionCode == null){
                PackageInfo packageInfo = getPackageInfo(mContext);
                if(packageInfo == null){
                    return 0;
                }else{
                    // getLongVersionCode exists from API 28 on; older releases fall back to the
                    // int versionCode field.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                        versionCode = packageInfo.getLongVersionCode();
                    }else{
                        versionCode = Long.valueOf(packageInfo.versionCode);
                    }
                }
            }
            return versionCode;
        }

        @Override
        public Handler getMainHandler() {
            return mainHandler;
        }

        @Override
        public Handler getAsyncHandler() {
            return asyncHandler;
        }

        @Override
        public Context getHostContext() {
            return mContext;
        }

        @Override
        public Class getProxyActivityClass(String name) {
            return proxyActivityClass;
        }

        @Override
        public Resources getPluginResource(String appId) {
            // Only the manager's fixed id gets resources; any other appId gets null.
            if("zlzp-pluginManager".equals(appId)){
                return managerResource;
            }else{
                return null;
            }
        }

        @Override
        public IManager getPluginManager() {
            return manager;
        }

        @Override
        public void trace(String message) {
            I.trace(message);
        }

        @Override
        public void error(String message) {
            I.error(message);
        }

        // Routes manager events: "heartbeat" refreshes the watchdog, "success" and "failed" end
        // monitoring, "restartApp" is forwarded to the host and "miniappLoadFailed" is traced;
        // empty or unknown names return false.
        @Override
        public boolean onEvent(String name, String args) {
            if(TextUtils.isEmpty(name)){
                return false;
            }
            switch (name){
                case "restartApp":{
                    notifyEvent("restartApp", args);
                    break;
                }
                case "heartbeat":{
                    onPluginAlive();
                    break;
                }
                case "success":{
                    onPluginMgrSuccess();
                    break;
                }
                case "failed":{
                    onPluginMgrFailed(args);
                    break;
                }
                case "miniappLoadFailed":{
                    trace("小程序加载失败：" + args);
                    break;
                }
                default:{
                    return false;
                }
            }
            return true;
        }
    };
    /**
     * Returns null when the host's own package cannot be found; the callers above then fall back
     * to "" or 0.
     */
    private static PackageInfo getPackageInfo(Context context){
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return packageInfo;
    }


}
