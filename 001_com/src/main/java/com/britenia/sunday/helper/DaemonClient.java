/*
 * A single enum instance, used in the app process, keeps a Messenger binding to DaemonService and
 * forwards exit and restart requests over it. init binds once. startMessenger first kills any
 * running ":daemon" process of this package, waits 300 ms, then binds with BIND_AUTO_CREATE. A
 * dropped connection clears mService, isConn and inited, then schedules a rebind on the UI thread
 * after 10 s, unless the drops look like a burst. The send methods deliver only while isConn is
 * true, and otherwise the message is dropped.
 */
package com.britenia.sunday.helper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import com.britenia.common.Logger;
import com.britenia.sunday.App;
import com.britenia.sunday.service.DaemonService;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * For App Process
 */
public enum DaemonClient {
    I /*singleton*/;
    private static final String TAG = "DaemonClient";
    private Messenger mService;
    /**
     * Holds the uptime plus 10 s set when a rebind was last scheduled, not the exact time of the
     * disconnect.
     */
    private long lastDisconnectTimestamp = 0;
    /**
     * Counts every disconnect since the instance was created. It is never reset.
     */
    private int disconnectCount = 0;

    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            isConn.set(true);
            Logger.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.w(TAG, "onServiceDisconnected");
            mService = null;
            isConn.set(false);
            inited.set(false);
            disconnectCount++;
            long current = SystemClock.uptimeMillis();
            // Because the stored time is 10 s ahead, any disconnect within 15 s of scheduling
            // passes the 5 s test. For example, with a rebind scheduled at 0 ms, a drop at 12000
            // ms gives -8000... actually 2000 ms, which is under 5000, so once more than 10
            // disconnects have occurred the client stops rebinding.
            if (current - lastDisconnectTimestamp < 5000 && disconnectCount > 10) {
                Logger.i(TAG, "短时间内连续的断开连接，可能是系统在杀进程，不再监控了。");
            } else {
                lastDisconnectTimestamp = SystemClock.uptimeMillis() + 10000;
                App.i().runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        startMessenger();
                    }
                }, 10000);
            }
        }
    };

    private AtomicBoolean isConn = new AtomicBoolean(false);
    /**
     * Guards init against a second bind, and is cleared on disconnect so a later init can bind
     * again.
     */
    private AtomicBoolean inited = new AtomicBoolean(false);

    public void init() {
        // getAndSet makes the test and the set one atomic step, so concurrent init calls bind only
        // once.
        if (inited.getAndSet(true))
            return;
        startMessenger();
    }

    public void normalExitApp() {
        Logger.d(TAG, "normalExitApp " + (mService != null));
        if (mService != null) {
            Message message = Message.obtain(null, DaemonService.MSG_APP_EXIT);
            try {
                // A RemoteException here means the service side has gone away. It is only logged,
                // and reconnection is left to onServiceDisconnected.
                if (isConn.get())
                    mService.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void reStartApp() {
        Logger.d(TAG, "reStartApp " + (mService != null));
        if (mService != null) {
            Message message = Message.obtain(null, DaemonService.MSG_APP_RESTART);
            try {
                if (isConn.get())
                    mService.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void startMessenger() {
        int pid = getDaemonProcessPid(":daemon");
        if (pid > 0) {
            // Kills any daemon process left from earlier before binding, so the bind starts a
            // fresh service process. The 300 ms sleep blocks the calling thread, which is the UI
            // thread when the delayed rebind calls this.
            Process.killProcess(pid);
            try {
                TimeUnit.MILLISECONDS.sleep(300);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        Intent intent = new Intent(App.i(), DaemonService.class);
        App.i().bindService(intent, mConn, Context.BIND_AUTO_CREATE);
        Logger.i(TAG, "bindService invoked !");
    }

    private int getDaemonProcessPid(String daemonProcess) {
        ActivityManager am = (ActivityManager) App.i().getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

        if (processInfoList == null) {
            return -1;
        }

        int sizeRPPI = processInfoList.size();
        if (sizeRPPI <= 0)
            return -1;

        String myPackageName = App.i().getApplicationContext().getPackageName();
        // The daemon's process name is this package name followed by the given suffix. The method
        // returns -1 when the process list is null or empty, or when no entry matches.
        String targetProcessName = myPackageName + daemonProcess;

        for (int i = 0; i < sizeRPPI; i++) {
            ActivityManager.RunningAppProcessInfo processInfo = processInfoList.get(i);
            String processName = processInfo.processName;
            if (processName.equals(targetProcessName)) {
                return processInfo.pid;
            }
        }
        return -1;
    }
}
