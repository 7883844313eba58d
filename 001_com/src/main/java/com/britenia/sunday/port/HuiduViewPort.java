/*
 * Gets a full-screen viewport from an external hardware service over a bound AIDL connection.
 * Binding is asynchronous: the constructor only requests the bind, and the rectangle is set later
 * in the connection callback. Until the service connects and answers both size queries, test()
 * stays false and the factory skips this port.
 */
package com.britenia.sunday.port;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.IBinder;

import cn.huidu.hwbridge.IHwService;

import com.britenia.libs.qlog.XLog;

public class HuiduViewPort extends ViewPortBase {

    private static final String PKG_NAME = "cn.huidu.hwbridge";
    private static final String SERVICE_NAME = "cn.huidu.hwbridge.MainService";
    private static final String TAG = "HuiduViewPort";

    private IHwService mHwService;
    private final Context mContext;

    public HuiduViewPort(Context context) {
        mContext = context;
        // 连接服务
        try {
            Intent intent = new Intent();
            intent.setClassName(PKG_NAME, SERVICE_NAME);
            // BIND_AUTO_CREATE starts the service if it is not already running. A failure to bind
            // is only logged, and the port then never matches.
            context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            XLog.Log.d(TAG, "bind huidu service error", e);
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                XLog.Log.i(TAG, "onServiceConnected: " + componentName);
                //获取到服务的代理对象
                mHwService = IHwService.Stub.asInterface(iBinder);

                // 获取屏幕大小
                int screenWidth = mHwService.getScreenWidth();
                int screenHeight = mHwService.getScreenHeight();

                XLog.Log.i(TAG, "get screen size: " + screenWidth + "x" + screenHeight);
                // The rectangle always starts at the origin and spans the reported size; for
                // example, 1920 and 1080 give Rect(0, 0, 1920, 1080).
                setRect(new Rect(0, 0, screenWidth, screenHeight));

            } catch (Exception re) {
                mHwService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            XLog.Log.i(TAG, "onServiceDisconnected: " + componentName);
            // Only the proxy is cleared; a rectangle already set stays in effect after the
            // disconnect.
            mHwService = null;
        }
    };
}
