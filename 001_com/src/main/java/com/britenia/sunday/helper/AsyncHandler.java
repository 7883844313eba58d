/*
 * Process-wide background Handler. A static initializer starts one HandlerThread and binds a
 * Handler to its Looper when the class first loads. Every post and remove method then goes to that
 * single serial queue, so one slow task delays all the others. Callers that use attach get no work
 * from it beyond the class load, which runs the setup.
 */
package com.britenia.sunday.helper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.britenia.libs.qlog.XLog;

/**
 * 辅助异步操作的Handler类。方便使用。
 */
public class AsyncHandler {
    private static final String TAG = "AsyncHandler";

    private static HandlerThread currentThread;
    private static Handler mHandler;

    static {
        currentThread = new HandlerThread(TAG) {
            @Override
            protected void onLooperPrepared() {
                XLog.Log.i(TAG, "AsyncHandler.onLooperPrepared");
            }
        };
        currentThread.start();
        // getLooper blocks until the new thread has prepared its Looper, so mHandler is bound
        // before the static block finishes.
        Looper looper = currentThread.getLooper();
        mHandler = new Handler(looper);
    }

    /**
     * 获取当前Handler
     */
    public static Handler get() {
        if (mHandler == null) {
            throw new RuntimeException("未初始化");
        }

        return mHandler;
    }

    public static void post(Runnable r) {
        if (mHandler != null) {
            mHandler.post(r);
        }
    }

    public static void postDelay(Runnable r, long delayMillis) {
        if (mHandler != null) {
            mHandler.postDelayed(r, delayMillis);
        }
    }

    /**
     * uptimeMillis is on the SystemClock.uptimeMillis time base, not wall-clock time.
     */
    public static void postAtTime(Runnable r, long uptimeMillis) {
        if (mHandler != null) {
            mHandler.postAtTime(r, uptimeMillis);
        }
    }

    /**
     * The token lets removeCallbacks(r, token) or removeCallbacksAndMessages(token) cancel this
     * post later.
     */
    public static void postAtTime(Runnable r, Object token, long uptimeMillis) {
        if (mHandler != null) {
            mHandler.postAtTime(r, token, uptimeMillis);
        }
    }

    public static void postAtFrontOfQueue(Runnable r) {
        if (mHandler != null) {
            mHandler.postAtFrontOfQueue(r);
        }
    }

    public static void removeCallbacks(Runnable r) {
        if (mHandler != null) {
            mHandler.removeCallbacks(r);
        }
    }

    public static void removeCallbacks(Runnable r, Object token) {
        if (mHandler != null) {
            mHandler.removeCallbacks(r, token);
        }
    }

    /**
     * On an Android Handler a null token removes every pending callback and message, which here
     * means the queue shared by all users of this class.
     */
    public static void removeCallbacksAndMessages(Object token) {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(token);
        }
    }

    /**
     * Calling any static method first runs the static initializer, so this call is enough to start
     * the thread early.
     */
    public static void attach() {
        // do nothing
    }
}
