/*
 * Picks and caches one writable directory for the plugin's cache files. It falls back from a
 * removable card to the app's external cache, then the internal cache, then a private backup
 * directory, and checks each candidate by writing a probe file. The nested DeviceManager lists
 * storage volume paths and sorts them into card, USB and SATA groups by path text. It rebuilds
 * those lists when media is mounted or removed. Helpers report used, free and low-threshold space
 * for a path.
 */
package com.britenia.sunday.plugin.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.DataUnit;

import com.britenia.sunday.plugin.utils.CollectionUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StorageUtils {
    private static final String TAG = "StorageUtils";
    /**
     * Set by the first getStorageDir call that reaches a result. Every later call returns it
     * without checking the directory again, for the life of the process.
     */
    private static String storageDir = null;
    /**
     * Cap for getLowBytes: the threshold is 6% of the volume but never more than 520 MiB
     * (545,259,520 bytes).
     */
    private final static long DEFAULT_THRESHOLD_MAX_BYTES = DataUnit.MEBIBYTES.toBytes(520); // 520MB
    private final static int DEFAULT_THRESHOLD_PERCENTAGE = 6;  // 6%
    /**
     * Built lazily by getExternalSdCardDir with the first context passed in, then shared. Its
     * constructor registers a media broadcast receiver on that context.
     */
    static DeviceManager manager = null;
    private StorageUtils() {
    }
    public static String getStorageDir(final Context context) {
        if (!TextUtils.isEmpty(storageDir)) {
            return storageDir;
        }
        // A null context can still return the cached path above, but nothing can be resolved
        // without one.
        if (context == null) {
            return null;
        }
        File external = null;

        // The removable card is tried only when the boolean flag stored under sdcard_storage is
        // true. It defaults to false, so the app-specific external cache is the usual first
        // choice.
        boolean isSdcardPath = CacheHelper.getCacheBoolean(context, "sdcard_storage", false);
        if (isSdcardPath) {
            external = getExternalSdCardDir(context);
        }
        // Also reached when the flag is set but no mounted, writable, non-internal volume was
        // found.
        if (external == null) {
            external = context.getExternalCacheDir();
        }

        // The external candidate may be missing. mkdirs is attempted, and the directory is kept
        // only if it exists afterwards and passes the write probe.
        if (external != null) {
            if (!external.exists()) {
                external.mkdirs();
            }
            if (external.exists()) {
                boolean canWrite = testStorageCanWrite(external);
                if (canWrite) {
                    storageDir = external.getAbsolutePath();
                    // A .nomedia marker keeps media scanners from indexing the cached files in the
                    // chosen directory.
                    createNoMediaFile(storageDir);
                    return storageDir;
                }
            }
        }
        // Internal fallback: the app's cache dir, then a private cache_backup dir. If neither
        // passes the probe, the internal cache path is still stored and returned after a warning,
        // so this branch never yields null.
        File cacheDir = context.getCacheDir();
        boolean canWrite = testStorageCanWrite(cacheDir);
        if (!canWrite) {
            File backupDir = context.getDir("cache_backup", Context.MODE_PRIVATE);
            backupDir.mkdirs();
            canWrite = testStorageCanWrite(backupDir);
            if (!canWrite) {
                Log.w(TAG, "this device have no dir to cache.");
            } else {
                cacheDir = backupDir;
                Log.i(TAG, "use cache_backup dir");
            }
        }
        storageDir = cacheDir.getAbsolutePath();
        createNoMediaFile(storageDir);
        return storageDir;
    }

    private static void createNoMediaFile(String storageDir) {
        File noMediaFile = new File(storageDir, ".nomedia");
        // An existing marker needs nothing more. A failed creation is ignored, since the directory
        // is still usable without it.
        if (noMediaFile.exists()) {
            return;
        }
        try {
            noMediaFile.createNewFile();
        } catch (IOException e) {
        }
    }

    /**
     * 检测目录是否可写
     */
    public static boolean testStorageCanWrite(File dir) {
        // A missing directory fails at once; the probe never creates the directory itself.
        if (dir == null || !dir.exists()) {
            return false;
        }
        // The timestamp in the name keeps the probe apart from real files, and any leftover with
        // the same name is removed first.
        File testFile = new File(dir, ".test_" + System.currentTimeMillis());
        if (testFile.exists()) {
            testFile.delete();
        }
        FileOutputStream os = null;
        try {
            testFile.createNewFile();
            os = new FileOutputStream(testFile);
            // Writing and flushing real bytes catches volumes where creating an empty file
            // succeeds but writing data fails.
            os.write(("" + System.currentTimeMillis()).getBytes());
            os.flush();
            // The stream is closed and nulled before the existence check, so the second close in
            // finally does nothing. The probe file is deleted on every path.
            close(os);
            os = null;
            if (testFile.exists()) {
                Log.i(TAG, "test file success: %s", dir.getAbsolutePath());
                return true;
            }
        } catch (IOException e) {
        } finally {
            close(os);
            testFile.delete();
        }
        // Reached when an IOException was thrown or the file did not exist after writing.
        Log.w(TAG, "test file failed: %s", dir.getAbsolutePath());
        return false;
    }

    private static void close(Closeable closeable) {
        // Null is ignored and any close failure is swallowed, so cleanup in a finally block never
        // throws.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
        }
    }

    /**
     * 获取外接sd卡存储路径
     */
    public static File getExternalSdCardDir(Context context) {
        if (manager == null) {
            manager = new DeviceManager(context);
        }
        // Only volumes whose current state reads as mounted are considered.
        ArrayList<String> devicesList = manager.getMountedDevicesList();
        if (CollectionUtils.isEmpty(devicesList)) { 
            return null;
        }
        for (String dev : devicesList) { 
            // Skips the primary external storage path, which DeviceManager records as internal.
            if (manager.isInternalPath(dev)) {
                continue;
            }
            File rootDir = new File(dev);
            // Example: a volume at /mnt/usb1 gives /mnt/usb1/Android/data/<package>/cache, the
            // app-specific directory layout on that volume.
            File file = buildPath(rootDir, "Android", "data", context.getPackageName(), "cache");
            if (!file.exists()) { 
                if (!file.mkdirs()) { 
                    Log.i(TAG, "%s not exists and mkdirs false.", file.getAbsolutePath());
                    continue;
                }
            }
            boolean canWrite = testStorageCanWrite(file);
            if (!canWrite) { 
                Log.i(TAG, "%s cannot write file.", file.getAbsolutePath());
                continue;
            }
            
            // The first volume in list order with a creatable, writable cache dir wins. If none
            // qualifies, null is returned.
            return file;
        }
        return null;
    }

    /**
     * 获取已经使用的存储空间
     */
    public static long getUsage(String dirPath) {
        File dir = new File(dirPath);
        // Used bytes are the volume total minus the space this app may use, so space the app
        // cannot use counts as used.
        return dir.getTotalSpace() - dir.getUsableSpace();
    }

    /**
     * 获取可用的存储空间
     */
    public static long getFree(String dirPath) {
        File dir = new File(dirPath);
        return dir.getUsableSpace();
    }

    /**
     * 获取最小阀值的空间
     */
    public static long getLowBytes(String dirPath) {
        File dir = new File(dirPath);
        // The total is multiplied before dividing so small volumes keep precision. Example: a 4
        // GiB volume (4,294,967,296 bytes) gives 257,698,037 bytes, under the cap. A 16 GiB volume
        // gives 1,030,792,151, so the 545,259,520 cap is returned.
        return Math.min(dir.getTotalSpace() * DEFAULT_THRESHOLD_PERCENTAGE / 100,
                DEFAULT_THRESHOLD_MAX_BYTES);
    }

    /**
     * Appends each segment as a child of the previous result. With a null base, the first segment
     * starts a relative path. No directories are created, and with no segments the base comes back
     * unchanged.
     */
    public static File buildPath(File base, String... segments) {
        File cur = base;
        for (String segment : segments) {
            if (cur == null) {
                cur = new File(segment);
            } else {
                cur = new File(cur, segment);
            }
        }
        return cur;
    }

    /**
     * On the one product named here, hidden APIs are treated as blocked, so the reflective lookups
     * return an empty list or unknown state instead of being called.
     */
    private static boolean hiddenApiForbidden() {
/**
 * 此产品的系统禁用hidden api
 */
 if ("p291_iptv".equalsIgnoreCase(Build.PRODUCT)) {  return true;}
        return false;
    }

    /**
     * Holds the classified volume path lists for one context. Each list is replaced, not edited,
     * on every init, and all queries match exact path strings.
     */
    public static class DeviceManager {
        /**
         * 本地磁盘列表
         */
        private ArrayList<String> localDevicesList;
        /**
         * 内置磁盘列表
         */
        private ArrayList<String> internalDevicesList;
        /**
         * u盘磁盘列表
         */
        private ArrayList<String> usbDevicesList;
        /**
         * sata磁盘列表
         */
        private ArrayList<String> sataDevicesList;
        /**
         * sd磁盘列表
         */
        private ArrayList<String> sdDevicesList;
        private StorageManager manager;
        private static String TAG = "DeviceManager";
        private Context mContext;

        /**
         * init runs before the receiver is registered, so the lists are usable as soon as
         * construction returns.
         */
        public DeviceManager(Context context) {
            mContext = context;
            init(context);
            listenVolumeStateChange(context);
        }

        private BroadcastReceiver listenVolumeStateChange(Context context) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry file URIs; without the file data scheme the filter would
            // match none of them.
            intentFilter.addDataScheme("file");
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Rebuilds every list from scratch with the constructor's context on each
                    // mount, removal or bad-removal event.
                    init(mContext);
                }
            };
            try {
                // A registration failure is swallowed; the lists then stay as first built.
                context.registerReceiver(receiver, intentFilter);
            } catch (Exception e) {
            }
            return receiver;
        }

        private void init(Context context) {
            localDevicesList = new ArrayList<String>();
            manager = (StorageManager) context
                    .getSystemService(Context.STORAGE_SERVICE);

            List<String> pathList = DeviceManager.this.getVolumePaths(context,
                    manager);
            localDevicesList.addAll(pathList);

            String defaultExternal = Environment.getExternalStorageDirectory()
                    .getPath();
            internalDevicesList = new ArrayList<String>();
            // Only the primary external storage path counts as internal. It is also skipped below,
            // so it lands in no other group.
            internalDevicesList.add(defaultExternal);

            sdDevicesList = new ArrayList<String>();
            usbDevicesList = new ArrayList<String>();
            sataDevicesList = new ArrayList<String>();
            for (int i = 0; i < localDevicesList.size(); i++) {
                String path = localDevicesList.get(i);
                if (TextUtils.equals(path, defaultExternal)) {
                    continue;
                }
                // Groups are checked in this order, so a path containing both sd and usb goes to
                // the card list. Paths matching none of the three stay only in localDevicesList.
                if (path.contains("sd")) { 
                    sdDevicesList.add(path);
                } else if (path.contains("usb")) {
                    usbDevicesList.add(path);
                } else if (path.contains("sata")) {
                    sataDevicesList.add(path);
                }
            }
        }

        private List<String> getVolumePaths(Context context, StorageManager manager) {
            List<String> pathList = new ArrayList<String>();
            // From Android 11 the public StorageVolume API is used. The primary volume and volumes
            // without a directory are left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<StorageVolume> vols = manager.getStorageVolumes();
                Iterator<StorageVolume> iterator = vols.iterator();
                while (iterator.hasNext()) {
                    StorageVolume vol = iterator.next();
                    boolean primary = vol.isPrimary();
                    if (primary) {
                        continue;
                    }

                    File dir = vol.getDirectory();
                    // null while the volume is unmounted or being removed
                    if (dir == null) {
                        continue;
                    }
                    String path = dir.getAbsolutePath();
                    pathList.add(path);
                }
            } else {
                // Older releases call the hidden getVolumePaths by reflection, and an error or
                // non-array result leaves the list empty. This list can include the primary
                // volume, which init then classifies as internal.
                if (hiddenApiForbidden()) { 
                    return pathList;
                }
                try {
                    Method getVolumePaths = manager.getClass().getMethod("getVolumePaths");
                    Object invoke = getVolumePaths.invoke(manager);
                    if (invoke instanceof String[]) {
                        String[] pathArray = (String[]) invoke;
                        // Arrays.asList gives a fixed-size view; init only copies from it with
                        // addAll.
                        pathList = Arrays.asList(pathArray);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "getVolumePaths error", e);
                }
            }
            return pathList;
        }

        /**
         * Pre-Lollipop state lookup through the hidden getVolumeState. unknown is returned when
         * blocked, on error, or for a non-string result, and getMountedDevicesList treats that as
         * not mounted.
         */
        private String getVolumeState(StorageManager manager, String path) {
            if (hiddenApiForbidden()) { 
                return "unknown";
            }
            try {
                Method getVolumeState = manager.getClass().getMethod("getVolumeState",
                        String.class);
                Object invoke = getVolumeState.invoke(manager, path);
                if (invoke instanceof String) {
                    return (String) invoke;
                }
            } catch (Exception e) {
                Log.w(TAG, "getVolumeState error", e);
            }
            return "unknown";
        }

        public ArrayList<String> getMountedDevicesList() {
            ArrayList<String> mountedDevicesList = new ArrayList<String>();
            try {
                for (int i = 0; i < localDevicesList.size(); i++) {
                    String state;
                    String path = localDevicesList.get(i);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        /**
                         * getExternalStorageState 此方法在L以上版本才有,L以下通过反射调用
                         */
                        state = Environment.getExternalStorageState(new File(path));
                    } else {
                        state = getVolumeState(manager, localDevicesList.get(i));
                    }
                    // Only the exact mounted state counts, so read-only mounts and any other state
                    // are left out. An exception on any entry ends the loop, and the paths
                    // collected so far are returned.
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        mountedDevicesList.add(localDevicesList.get(i));
                    }
                }
            } catch (Exception e) {
            }
            return mountedDevicesList;
        }

        /**
         * Exact string match against the list built by the last init; the three group checks below
         * work the same way.
         */
        public boolean isInternalPath(String path) {
            if (internalDevicesList.contains(path)) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isSdStoragePath(String path) {
            if (sdDevicesList.contains(path)) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isUsbStoragePath(String path) {
            if (usbDevicesList.contains(path)) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isSataStoragePath(String path) {
            if (sataDevicesList.contains(path)) {
                return true;
            } else {
                return false;
            }
        }
    }
}
