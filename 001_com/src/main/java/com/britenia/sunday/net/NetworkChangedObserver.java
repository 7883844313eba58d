/*
 * Watches connectivity broadcasts and posts event 10008 with the new connected flag, but only when
 * the flag differs from the last known state. Registration happens once per
 * setNetworkChangeReceiver/unregister pair. The initial state is read at registration so that an
 * unchanged first broadcast is not reported.
 */
package com.britenia.sunday.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.britenia.common.NetTools;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.ibus.LightEventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网络改变监测
 */
public class NetworkChangedObserver {

    /**
     * getAndSet makes a second register a no-op, and likewise an unregister without a prior
     * register.
     */
    private static AtomicBoolean inited = new AtomicBoolean(false);
    private static AtomicBoolean connectedState = new AtomicBoolean(false);

    static final BroadcastReceiver networkChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean connected = NetTools.isNetworkConnected(context);
            XLog.Log.i("NetworkChangedObserver", "Network Changed: '" + action + "', network is connected?: " + connected);
            // Succeeds only if the stored value is the opposite of the new one. With stored false
            // and connected true, the value becomes true and an event is posted; a repeated true
            // broadcast posts nothing.
            if (connectedState.compareAndSet(!connected, connected)) {
                notifyNetConnectionChanged(connected);
            }
        }
    };

    private static void notifyNetConnectionChanged(boolean connected) {
        XLog.Log.i("NetworkChangedObserver", "notifyNetConnectionChanged " + connected);
        // The boolean is autoboxed, so subscribers receive a Boolean as the event data.
        LightEventBus.post(10008, connected);
    }

    public static void setNetworkChangeReceiver(Context context) {
        boolean val = inited.getAndSet(true);
        if (val) {
            return;
        }
        connectedState.set(NetTools.isNetworkConnected(context));
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkChangedReceiver, filter);
    }

    public static void unregister(Context context) {
        boolean val = inited.getAndSet(false);
        if (!val) {
            return;
        }
        context.unregisterReceiver(networkChangedReceiver);
    }
}
