/*
 * Base class for the app's activities. In onCreate, each instance sets up a translucent fullscreen
 * window that keeps the screen on, and adds itself to a static list of weak references. It also
 * wraps its content in nested frames sized to the matched viewport. The static list drives
 * app-wide actions: finishing every screen, killing the process, handling the FORCE_FRONT and
 * FORCE_BACKGROUND broadcasts, and choosing which activity runs a screen capture. A capture flows
 * from startTaskScreenshot to takeScreenshot, the system consent dialog, onActivityResult,
 * onGetProjectionResponse and finally onGetBitMap. A static lock refuses a new request while one
 * is pending. Resources are wrapped in DesignResource, and key events can be swallowed while the
 * window is forced to the front.
 */
package com.britenia.sunday;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.britenia.common.Utils;
import com.britenia.libs.qlog.XLog;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.activities.WebViewBaseActivity;
import com.britenia.sunday.port.ViewPortFactory;
import com.britenia.sunday.version.AppVersion;
import com.britenia.sunday.version.DeviceInfo;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity {

    /**
     * Request code that links the consent dialog started in takeScreenshot to its result in
     * onActivityResult.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 10010;

    /**
     * Signature permission (see the manifest) that a sender of FORCE_FRONT or FORCE_BACKGROUND must
     * hold, so only this app and apps signed with its key can finish or hide its screens.
     */
    private static final String BROADCAST_PERMISSION = "com.britenia.sunday.permission.WINDOW_CONTROL";

    /**
     * Failure codes passed to OnImageAvailableListener.onFailed. onGetBitMap treats code 0 with a
     * bitmap as success, so any new code must stay non-zero.
     */
    public static final int LOW_API = -1;
    public static final int NO_PERMISSION_ERROR = -2;
    public static final int READ_IMAGE_ERROR = -3;
    public static final int LAST_CAPTURE_NOT_FINISHED = -4;

    /**
     * Listener of the current capture. startTaskScreenshot sets it and onGetBitMap reads it; when
     * it is null, onGetBitMap recycles the captured bitmap instead of delivering it.
     */
    private static OnImageAvailableListener listener;

    private static float density = 0;

    private static float scaledDensity = 0;

    private static int densityDpi = 0;

    /**
     * Live activities in creation order, with index 0 the oldest. Each activity appends itself in
     * onCreate and removes its own entry in onDestroy. Weak references keep the list from holding
     * a screen in memory.
     */
    private static List<WeakReference<BaseActivity>> activities = new ArrayList<>();

    /**
     * True from takeScreenshot until onGetBitMap runs with lockRemove true. While it is set,
     * startTaskScreenshot answers LAST_CAPTURE_NOT_FINISHED instead of starting another capture.
     */
    private static AtomicBoolean mediaProjectionLock = new AtomicBoolean(false);

    /**
     * Fallback for isDestroyed() below API 17. It is set in onDestroy.
     */
    public boolean isDestroyed = false;

    private String TAG = this.getClass().getSimpleName();

    /**
     * Main-looper handler behind delayRunOnUiThread and cancelRun, so posted work runs on the UI
     * thread whichever thread posts it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Mirror display of the running capture. It is kept in a field so the image callback can
     * release it after the first frame.
     */
    private VirtualDisplay virtualDisplay;

    /**
     * Handles FORCE_FRONT by finishing every live activity that is not a WebViewBaseActivity, so
     * web screens stay in place. listenBring2Front registers it on the application context.
     */
    private static BroadcastReceiver frontReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            XLog.Log.i("BaseActivity", "onReceive " + intent.getAction());
            try {
                // size is read once. finish() only schedules destruction, so onDestroy cannot
                // shrink the list while this loop runs on the main thread.
                int size = activities.size();
                for (int i = 0; i < size; i++) {
                    WeakReference<BaseActivity> baseActivityWeakReference = activities.get(i);
                    if (baseActivityWeakReference != null) {
                        BaseActivity activity = baseActivityWeakReference.get();
                        if (activity != null && !(activity instanceof WebViewBaseActivity)) {
                            activity.finish();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles FORCE_BACKGROUND, but only when autoHideWindow allows it. Starting from the oldest
     * entry, it finishes each activity until it reaches a WebViewBaseActivity, whose task is then
     * sent to the back. Entries after that one are left as they are.
     */
    private static BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AppVersion.autoHideWindow()) {
                return;
            }
            XLog.Log.i("BaseActivity", "onReceive " + intent.getAction());
            try {
                int size = activities.size();
                for (int i = 0; i < size; i++) {
                    WeakReference<BaseActivity> baseActivityWeakReference = activities.get(i);
                    if (baseActivityWeakReference != null) {
                        BaseActivity activity = baseActivityWeakReference.get();
                        if (activity != null) {
                            if (activity instanceof WebViewBaseActivity) {
                                // The web screen is hidden rather than finished, and the return
                                // ends the walk here.
                                activity.moveTaskToBack(true);
                                return;
                            }
                            activity.finish();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XLog.Log.d(TAG, "---> onCreate()");
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT); //设置窗口格式为透明

        Window window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  //设置窗口为全屏
        // Keeps the display awake while any of these screens is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Utils.setNavigationAndStatusBar(getWindow()); //隐藏导航条

        // Appended last, so list order is creation order.
        activities.add(new WeakReference<>(this));
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, so the root view's own layout attributes are dropped; the next
        // overload applies MATCH_PARENT instead.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public FrameLayout contentRotateView;

    /**
     * Builds the tree window, contentTopView (full window), contentView (placed on the matched
     * viewport), then contentRotateView, which holds the caller's view and is rotated by
     * PlayerRotateHelper. Each call rebuilds the tree and reassigns contentRotateView.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        FrameLayout contentTopView = new FrameLayout(this);
        super.setContentView(contentTopView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout contentView = new FrameLayout(this);
        contentTopView.addView(contentView);
        contentRotateView = new FrameLayout(this);
        contentRotateView.addView(view, params);
        contentView.addView(contentRotateView);

        // A rect gives contentView its size and offset. For example, Rect(100, 50, 1380, 770)
        // yields a 1280x720 frame placed 100 px from the left and 50 px from the top. With no
        // rect, contentView keeps FrameLayout's default MATCH_PARENT size and one retry is
        // scheduled.
        Rect rect = ViewPortFactory.findMatchViewPort();
        if (rect == null) {
            scheduleRelayout(contentView, contentRotateView);
        } else {
            FrameLayout.LayoutParams paramsNow = new FrameLayout.LayoutParams(rect.width(), rect.height());
            paramsNow.leftMargin = rect.left;
            paramsNow.topMargin = rect.top;
            contentView.setLayoutParams(paramsNow);
        }

        // Applied at once even without a viewport; scheduleRelayout applies it again once a rect
        // is found.
        PlayerRotateHelper.doPlayerRotate(contentRotateView);
    }

    /**
     * One retry, 200 ms later, on the view's message queue. If findMatchViewPort still returns
     * null, the layout stays full size and no further attempt is made.
     */
    private void scheduleRelayout(FrameLayout contentView, FrameLayout contentRotateView) {
        contentRotateView.postDelayed(() -> {
            Rect rect = ViewPortFactory.findMatchViewPort();
            if (rect == null) {
                return;
            }
            FrameLayout.LayoutParams paramsNow = new FrameLayout.LayoutParams(rect.width(), rect.height());
            paramsNow.leftMargin = rect.left;
            paramsNow.topMargin = rect.top;
            contentView.setLayoutParams(paramsNow);
            PlayerRotateHelper.doPlayerRotate(contentRotateView);
        }, 200);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied on every focus change, so the bars are hidden again whenever the window gains
        // or loses focus.
        Utils.setNavigationAndStatusBar(getWindow()); //隐藏导航条
    }

    @Override
    protected void onStart() {
        XLog.Log.d(TAG, "---> onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        XLog.Log.d(TAG, "---> onStop()");
        super.onStop();
        // Pairs with the registrations in onResume. The helpers catch the error raised when a
        // receiver was never registered.
        unregisterHomeKeyReceiver();
        unregisterScreenOffReceiver();
    }

    @Override
    protected void onDestroy() {
        XLog.Log.d(TAG, "---> onDestroy()");
        // Set before super, so on old APIs isDestroyed() already reports true during teardown.
        isDestroyed = true;

        super.onDestroy();

        // Removes only this activity's entry. Entries whose referent was already collected stay in
        // the list.
        Iterator<WeakReference<BaseActivity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == this) {
                iterator.remove();
                break;
            }
        }

        // If any BaseActivity is destroyed while a capture is pending, the listener gets
        // onFailed(0), since code 0 comes without a bitmap. The lock is then cleared so later
        // captures are not blocked.
        if (mediaProjectionLock.get()) {
            onGetBitMap(0, null, true);
        }
    }

    @Override
    protected void onPause() {
        XLog.Log.d(TAG, "---> onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        XLog.Log.d(TAG, "---> onResume()");
        super.onResume();
        registerHomeKeyReceiver();
        registerScreenOffReceiver();
    }

    /**
     * Runs action on the main thread after delayMillis. cancelRun needs the same Runnable instance
     * to remove it.
     */
    protected void delayRunOnUiThread(Runnable action, long delayMillis) {
        mHandler.postDelayed(action, delayMillis);
    }

    protected void cancelRun(Runnable action) {
        mHandler.removeCallbacks(action);
    }

    /**
     * finish() only schedules teardown, so the process can end before these activities' onDestroy
     * runs.
     */
    public static void exitApp() {
        //退出所有的activity
        finishActivities();
        //杀掉整个进程
        Process.killProcess(Process.myPid());
    }

    /**
     * Empties the list while finishing each live entry, so their later onDestroy calls find
     * nothing to remove. Collected entries are simply dropped.
     */
    public static void finishActivities() {
        for (Iterator<WeakReference<BaseActivity>> iterator = activities.iterator(); iterator.hasNext(); ) {
            WeakReference<BaseActivity> next = iterator.next();
            iterator.remove();
            BaseActivity activity = next.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Works on the oldest entry. finishAffinity closes it and the activities below it in its task
     * that share its affinity. Nothing happens when that entry is missing or collected.
     */
    public static void finishActivityAffinity() {
        if (activities != null && !activities.isEmpty() && activities.get(0) != null
                && activities.get(0).get() != null) {
            activities.get(0).get().finishAffinity();
        }
    }

    @Override
    public void finish() {
        // hashCode tells apart instances of the same class in the log.
        XLog.Log.d(TAG, hashCode() + "---> finish()");
        super.finish();
    }

    @Override
    public void finishActivity(int requestCode) {
        XLog.Log.d(TAG, hashCode() + "---> finishActivity()");
        super.finishActivity(requestCode);
    }

    @Override
    protected void finalize() throws Throwable {
        XLog.Log.d(TAG, hashCode() + "---> finalize()");
        super.finalize();
    }

    @Override
    public boolean isDestroyed() {
        // The platform method exists from API 17; older systems use the field set in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return super.isDestroyed();
        }
        return isDestroyed;
    }

    /**
     * Callback for startTaskScreenshot. onImageAvailable receives the captured bitmap. onFailed
     * receives a negative code, or 0 when a screen was destroyed mid-capture.
     */
    public interface OnImageAvailableListener {
        void onImageAvailable(Bitmap bitmap);

        void onFailed(int error);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the consent result started by takeScreenshot. The API check keeps
        // MediaProjection classes off systems older than Lollipop.
        if (requestCode == REQUEST_MEDIA_PROJECTION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            onGetProjectionResponse(resultCode, data);
        }
    }

    /**
     * Turns the consent result into one screenshot. An ImageReader sized to the default display
     * backs a mirroring VirtualDisplay, and the first frame it delivers is copied into a Bitmap
     * and handed to onGetBitMap.
     */
    private void onGetProjectionResponse(int resultCode, Intent data) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int windowWidth = metrics.widthPixels;
        final int windowHeight = metrics.heightPixels;

        // RGBA_8888 uses four bytes per pixel, the same as ARGB_8888, so copyPixelsFromBuffer can
        // copy the bytes directly. maxImages is 1 because only one frame is read.
        final ImageReader mImageReader = ImageReader.newInstance(windowWidth, windowHeight, PixelFormat.RGBA_8888, 1);
        int mScreenDensity = metrics.densityDpi;

        MediaProjectionManager manager = (MediaProjectionManager) this.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        // Null when this result grants no projection, for example when the user declined. The
        // reader is then closed and the listener gets NO_PERMISSION_ERROR.
        final MediaProjection mProjection = manager.getMediaProjection(resultCode, data);

        if (mProjection == null) {
            mImageReader.close();
            onGetBitMap(NO_PERMISSION_ERROR, null, true);
            return;
        }

        virtualDisplay = mProjection.createVirtualDisplay("screen-mirror",
                windowWidth, windowHeight, mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mImageReader.getSurface(), null, null);
        // With a null handler the callback arrives on the current thread's looper, here the main
        // thread that ran onActivityResult.
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Single shot: the projection stops on the first frame, and the display, listener
                // and reader are released below. One permission grant yields one bitmap.
                mProjection.stop();
                Image image = mImageReader.acquireLatestImage();
                if (image == null) {
                    mImageReader.close();
                    onGetBitMap(READ_IMAGE_ERROR, null, true);
                    return;
                }
                //这个buffer包含未压缩的RGBA格式的图像数据
                int width = image.getWidth();
                int height = image.getHeight();
                final Image.Plane[] planes = image.getPlanes();
                final ByteBuffer buffer = planes[0].getBuffer();
                //根据填充数据生成位图
                int pixelStride = planes[0].getPixelStride();  //每个像素的间距
                int rowStride = planes[0].getRowStride();

                // Rows can be padded, so rowStride may exceed width * pixelStride; the padding
                // becomes extra pixel columns so the bitmap matches the buffer byte for byte.
                // Example: width 1080, pixelStride 4, rowStride 4352 gives (4352 - 4320) / 4 = 8,
                // a 1088-pixel-wide bitmap. Its right 8 columns hold padding and are not cropped.
                int rowPadding = (rowStride - pixelStride * width) / pixelStride;
                Bitmap bitmap = Bitmap.createBitmap(width + rowPadding, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                image.close();

                if (virtualDisplay != null) {
                    virtualDisplay.release();
                    virtualDisplay = null;
                }

                // The listener is cleared before closing, so no further frame reaches this
                // callback.
                mImageReader.setOnImageAvailableListener(null, null);
                mImageReader.close();

                onGetBitMap(0, bitmap, true);
            }
        }, null);
    }

    /**
     * Sets the lock, then either opens the system consent dialog (Lollipop through Pie) or fails
     * at once. Android 10 and later get NO_PERMISSION_ERROR, and versions before Lollipop get
     * LOW_API. Every immediate failure passes lockRemove true, which clears the lock again.
     */
    private void takeScreenshot() {
        mediaProjectionLock.set(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            onGetBitMap(NO_PERMISSION_ERROR, null, true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager mMediaProjectionManager = (MediaProjectionManager) getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE);
            try {
                // The result comes back through onActivityResult with REQUEST_MEDIA_PROJECTION. A
                // failure to launch the dialog is reported as READ_IMAGE_ERROR.
                startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
            } catch (Exception e) {
                onGetBitMap(READ_IMAGE_ERROR, null, true);
            }
        } else {
            onGetBitMap(LOW_API, null, true);
        }
    }

    /**
     * Single exit for every capture outcome. Code 0 with a non-null bitmap goes to
     * onImageAvailable, and anything else goes to onFailed(code). Listener exceptions are
     * swallowed so the lock is still cleared. With no listener, the bitmap is recycled. lockRemove
     * false leaves the lock to the capture that set it.
     */
    private static void onGetBitMap(int code, Bitmap bitmap, boolean lockRemove) {
        // Copied to a local so one listener serves the whole call even if the static field is
        // replaced meanwhile.
        OnImageAvailableListener listener = BaseActivity.listener;
        if (listener == null) {
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            if (lockRemove) {
                mediaProjectionLock.set(false); //解锁
            }
            return;
        }
        if (code == 0 && bitmap != null) {
            try {
                listener.onImageAvailable(bitmap);
            } catch (Exception e) {
                //ignore
            }
            if (lockRemove) {
                mediaProjectionLock.set(false); //解锁
            }
        } else {
            try {
                listener.onFailed(code);
            } catch (Exception e) {
                //ignore
            }
            if (lockRemove) {
                mediaProjectionLock.set(false); //解锁
            }
        }
    }

    /**
     * Starts a capture on the newest list entry. Returns false when the listener is null, capture
     * is disabled by AppVersion, the list is empty, or that entry is gone or destroyed. Returns
     * true when a capture starts or one is already pending. The disabled and busy cases use
     * lockRemove false, so a pending capture keeps its lock.
     */
    public static boolean startTaskScreenshot(OnImageAvailableListener listener) {
        if (listener == null) {
            return false;
        }
        if (AppVersion.screenShotDisabled()) {
            onGetBitMap(NO_PERMISSION_ERROR, null, false);
            return false;
        }
        if (mediaProjectionLock.get()) {
            //已经在截屏了，只能等后续结果
            onGetBitMap(LAST_CAPTURE_NOT_FINISHED, null, false);
            return true;
        }
        BaseActivity.listener = listener;
        int size = activities.size();
        // Only the last entry is used; older entries are not tried when it is missing.
        int idx = size - 1;
        if (idx < 0) {
            return false;
        }
        WeakReference<BaseActivity> baseActivityWeakReference = activities.get(idx);
        if (baseActivityWeakReference != null) {
            BaseActivity activity = baseActivityWeakReference.get();
            if (activity != null) {
                if (activity.isDestroyed()) {
                    return false;
                }
                activity.takeScreenshot();
                return true;
            }
        }
        return false;
    }

    private DesignResource mResource;

    /**
     * Wraps the platform resources once per activity, so every lookup through this activity sees
     * the density DesignResource computes.
     */
    @Override
    public Resources getResources() {
        if (mResource == null) {
            mResource = new DesignResource(this, super.getResources());
        }
        return mResource;
    }

    /**
     * On the device models DeviceInfo selects, ACTION_CLOSE_SYSTEM_DIALOGS is taken as the Home
     * key signal, and receiving it calls App.exitApp().
     */
    private BroadcastReceiver homeKeyEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            XLog.Log.w(TAG, "received 'HOME' KeyEvent.");
            App.exitApp();
        }
    };

    /**
     * Registered in onResume and removed in onStop, so it listens only while the screen is
     * visible.
     */
    private void registerHomeKeyReceiver() {
        if (DeviceInfo.isJmGODevice() || DeviceInfo.isHisenseDevice()) {
            try {
                registerReceiver(homeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } catch (Exception e) {
                XLog.Log.e(TAG, "registerHomeKeyReceiver " + e.getMessage());
            }
        }
    }

    private void unregisterHomeKeyReceiver() {
        if (DeviceInfo.isJmGODevice() || DeviceInfo.isHisenseDevice()) {
            try {
                unregisterReceiver(homeKeyEventReceiver);
            } catch (Exception e) {
                XLog.Log.e(TAG, "unregisterHomeKeyReceiver " + e.getMessage());
            }
        }
    }

    /**
     * Registered only in the isJydpVersion build while this app is the home app. On receipt it
     * calls App.exitApp() only if the app is no longer the home app at that moment.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            XLog.Log.w(TAG, "received 'SCREEN_OFF' KeyEvent.");
            if (!Utils.isHomeApp(BaseActivity.this)) {
                App.exitApp();
            }
        }
    };

    private void registerScreenOffReceiver() {
        if (AppVersion.isJydpVersion()) {
            if (Utils.isHomeApp(this)) {
                try {
                    registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                } catch (Exception e) {
                    XLog.Log.e(TAG, "registerScreenOffReceiver " + e.getMessage());
                }
            }
        }
    }

    /**
     * Repeats the registration checks, so unregistering is only attempted where registering was.
     */
    private void unregisterScreenOffReceiver() {
        if (AppVersion.isJydpVersion()) {
            if (Utils.isHomeApp(this)) {
                try {
                    unregisterReceiver(screenOffReceiver);
                } catch (Exception e) {
                    XLog.Log.e(TAG, "unregisterScreenOffReceiver " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the oldest registered activity (index 0), not the newest. Returns null when the list
     * is empty or that entry was collected.
     */
    public static Activity getTopActivity() {
        if (activities != null && !activities.isEmpty() && activities.get(0) != null) {
            return activities.get(0).get();
        }
        return null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A true result from forceFront swallows every key. Otherwise, Home is consumed while this
        // app is the home app, and all other keys pass on.
        if (forceFront()) {
            XLog.Log.i(TAG, "force front.");
            return true;
        }
        int keyCode = event.getKeyCode();
        if (Utils.isHomeApp(this) && keyCode == KeyEvent.KEYCODE_HOME) { //重写HOME
            XLog.w(TAG, "intercept home key");
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 强制将窗口前置
     */
    protected boolean forceFront() {
        // Looked up on each key event; with no such plugin, keys are never blocked here.
        IPlugin plugin = ManagerPluginLoader.I.findPlugin("zlzp-DeviceInfo");
        if (plugin == null) {
            return false;
        }
        String ret = plugin.invoke("", "", buildInvokeArgs("forceFront"));
        // Only the exact reply "true" counts; null or any other text means the window is not
        // forced.
        return TextUtils.equals(ret, "true");
    }

    /**
     * JSONObject.put with a null value removes the key, so buildInvokeArgs("forceFront") yields
     * {"func":"forceFront"} with no args entry. An empty string is returned only if put throws.
     */
    private static String buildInvokeArgs(String func) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", func);
            jsonObject.put("args", null);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void listenBring2Front() {
        // Unregistering first means repeated calls leave a single registration. The receiver lives
        // on the application context, so it outlives any single screen.
        unregisterFrontReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.britenia.sunday.FORCE_FRONT");
        try {
            App.i().registerReceiver(frontReceiver, intentFilter, BROADCAST_PERMISSION, null);
        } catch (Exception e) {
            //ignore
        }
    }

    public static void unregisterFrontReceiver() {
        try {
            // Errors such as unregistering a receiver that was never registered are ignored.
            App.i().unregisterReceiver(frontReceiver);
        } catch (Exception e) {
            //ignore
        }
    }

    public static void listenBring2Background() {
        // Does nothing unless autoHideWindow is on, the same check the receiver and
        // unregisterBackgroundReceiver make.
        if (!AppVersion.autoHideWindow()) {
            return;
        }
        unregisterBackgroundReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.britenia.sunday.FORCE_BACKGROUND");
        try {
            App.i().registerReceiver(backgroundReceiver, intentFilter, BROADCAST_PERMISSION, null);
        } catch (Exception e) {
            //ignore
        }
    }

    public static void unregisterBackgroundReceiver() {
        if (!AppVersion.autoHideWindow()) {
            return;
        }
        try {
            App.i().unregisterReceiver(backgroundReceiver);
        } catch (Exception e) {
            //ignore
        }
    }
}
