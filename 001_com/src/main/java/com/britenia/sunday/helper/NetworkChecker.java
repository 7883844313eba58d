/*
 * Checks connectivity, reports the result to a NetworkCheckCallback and schedules another attempt
 * after each failure. checkNetwork asks NetTools whether any network is up, then sends a GET to
 * the index URL; failures are mapped to an Error, and a countdown run by retryRunnable and
 * updateRetryState decides, about ten seconds later, whether to check again. When
 * AppVersion.checkNetworkOnLaunch() is true, the constructor also creates a NetworkDiagnoseView,
 * uses it as the dialog callback and registers for connectivity broadcasts, and delayed runnables
 * open that view and step through Wi-Fi and mobile checks. Timers go through App.i() and share
 * textTime, so cancel is needed to unregister the receiver, drop pending runnables and close the
 * view.
 */
package com.britenia.sunday.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.britenia.common.NetTools;
import com.britenia.sunday.App;
import com.britenia.sunday.net.HttpCallback;
import com.britenia.sunday.net.HttpUtils;
import com.britenia.sunday.version.AppVersion;
import com.britenia.sunday.views.NetworkDiagnoseView;

public class NetworkChecker {
    private NetworkCheckCallback callback;
    private NetworkDialogCallback dialogCallback;
    private NetworkDiagnoseView networkDiagnoseView;
    private Activity context;
    private boolean canceled;

    /**
     * Shared countdown: it runs from 5 down to 0, one step per second in updateRetryState, and is
     * reset to 5 when the countdown ends.
     */
    private int textTime = 5; //重试倒计时秒数

    public static final int WIFI_OFF  = 0;
    public static final int NET_OFF   = 1;
    public static final int BOTH_OFF  = 2;

    /**
     * Starts a check at once; without the launch flag, networkDiagnoseView stays null and no
     * receiver is registered, so isShowNetworkDiagnoseView is false and only the plain retry path
     * runs.
     */
    public NetworkChecker(Activity context, NetworkCheckCallback callback){
        this.context = context;
        this.callback = callback;
        if(AppVersion.checkNetworkOnLaunch()) {
            this.networkDiagnoseView = new NetworkDiagnoseView(context);
            setNetworkDialogCallback(networkDiagnoseView);
            registerNetworkChangeReceiver();
        }
        checkNetwork();
    }

    /**设置网络诊断界面回调
     * @param callback 回调接口
     */
    public void setNetworkDialogCallback(NetworkDialogCallback callback){
        this.dialogCallback = callback;
    }

    /**
     * 检查网络状态
     */
    private void checkNetwork(){
        //检查wifi or 3G 是否连接
        if(NetTools.isNetworkConnected(context)){
            HttpUtils.newTask()
                    .url(IndexUrlHelper.getIndexUrl())
                    .get()
                    .exec(new HttpCallback<String>() {
                        @Override
                        protected void onError(int errorCode, Exception e) {
                            if (canceled) {
                                return;
                            }
                            // The code is reported right away; the countdown and, if the view is
                            // enabled, the zlzpDisconnect step both start 5 seconds later.
                            sendDisconnectMessage(errorCode);
                            App.i().runOnUiThreadDelay(retryRunnable, 5000);
                            if(isShowNetworkDiagnoseView())
                                App.i().runOnUiThreadDelay(zlzpDisconnectRunnable, 5000);

                        }

                        @Override
                        protected void onResult(String result) {
                            // Success is reported after 1 second, and an open view is told through
                            // zlzpConnect; no retry is scheduled on this path.
                            App.i().runOnUiThreadDelay(new Runnable() {
                                @Override
                                public void run() {
                                    sendConnectMessage();
                                }
                            }, 1000);
                            if (isNetworkDiagnoseViewShowing())
                                App.i().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogCallback.zlzpConnect();
                                    }
                                });
                        }
                    });
        }else{
            //无网络连接,延迟5秒再通知无网络
            if(isShowNetworkDiagnoseView())
                App.i().runOnUiThreadDelay(networkDisconnectRunnable, 5000);
            App.i().runOnUiThreadDelay(retryRunnable, 5000);
            sendDisconnectMessage(Error.ERROR_NETWORK_DISCONNECTED.code);
        }
    }

    /**
     * 更新连接状态
     * @param isConnecting true:连接  false:连接完毕
     */
    public void updateRetryState(boolean isConnecting){
        //诊断网络界面显示动画效果
        if(isNetworkDiagnoseViewShowing())
            dialogCallback.updateConnectState(isConnecting, textTime);

        // Example: after a failure, retryRunnable first runs at 5 s with textTime 5, then at 6, 7,
        // 8 and 9 s it brings the value down to 0, and at 10 s it calls this method with false.
        if(isConnecting){
            textTime--;
            App.i().runOnUiThreadDelay(retryRunnable, 1000);
        }else{
            textTime = 5;
            App.i().removeCallbacks(retryRunnable);

            // A showing view with its network state LOADING gets a Wi-Fi check in 5 seconds; one
            // with its zlzp state LOADING gets an immediate server check; with the view disabled
            // the server is checked again directly; in any other case no further check is started
            // here.
            if(isNetworkDiagnoseViewShowing()&&
                    networkDiagnoseView.mNetworkCurrentState == NetworkDiagnoseView.NetConnectState.LOADING){
                App.i().runOnUiThreadDelay(checkWifiRunnable, 5000);//等待5秒后检查检查wifi连接状态

            }else if(isNetworkDiagnoseViewShowing()&&
                    networkDiagnoseView.mZlzpCurrentState == NetworkDiagnoseView.NetConnectState.LOADING){
                checkNetwork();//重试连接服务器接口

            }else if(!isShowNetworkDiagnoseView()){
                checkNetwork();
            }
        }
    }

    /**是否显示诊断网络弹框
     * @return true:显示
     */
    public boolean isShowNetworkDiagnoseView(){
        if(!AppVersion.checkNetworkOnLaunch())
            return false;

        return networkDiagnoseView != null && dialogCallback != null;
    }

    /**
     * 网络弹窗是否正在显示
     * @return true:正在显示
     */
    public boolean isNetworkDiagnoseViewShowing(){
        return isShowNetworkDiagnoseView() && networkDiagnoseView.isShowing();
    }

    /**
     * Posted 5 seconds after a no-network result when the view is enabled; opens the view if
     * needed and reports BOTH_OFF.
     */
    private final Runnable networkDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isNetworkDiagnoseViewShowing())
                networkDiagnoseView.show();
            dialogCallback.wifiAndNetDisconnect(NetworkChecker.BOTH_OFF);

        }
    };

    private final Runnable zlzpDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isNetworkDiagnoseViewShowing())
                networkDiagnoseView.show();
            dialogCallback.zlzpDisconnect();
        }
    };


    /**
     * Wi-Fi step: online leads to a new server check, offline shows WIFI_OFF and starts the mobile
     * check 5 seconds later, whose outcome always ends in checkNetwork.
     */
    private final Runnable checkWifiRunnable = new Runnable() {
        @Override
        public void run() {
            if(NetTools.isWifiOnline(context)){
                if(isNetworkDiagnoseViewShowing()) {
                    dialogCallback.wifiOrNetConnected();
                }
                checkNetwork();
            }else{
                if(isNetworkDiagnoseViewShowing()) {
                    dialogCallback.wifiAndNetDisconnect(NetworkChecker.WIFI_OFF); //wifi无网络连接
                }
                App.i().runOnUiThreadDelay(checkNetRunnable, 5000); //等待5秒后检查检查移动网络连接状态
            }
        }
    };

    private final Runnable checkNetRunnable = new Runnable() {
        @Override
        public void run() {
            if(NetTools.isNetOnline(context)){
                if(isNetworkDiagnoseViewShowing()) {
                    dialogCallback.wifiOrNetConnected();
                }
                checkNetwork();
            }else{
                if(isNetworkDiagnoseViewShowing()) {
                    dialogCallback.wifiAndNetDisconnect(NetworkChecker.BOTH_OFF); //移动网络无连接
                }
                checkNetwork();
            }
        }
    };

    /**
     * 有网络连接之后，重试在倒计时过程中请求接口
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if(textTime == 0){
                updateRetryState(false);
            }else{
                updateRetryState(true);
            }
        }
    };

    /**
     * Matches an HttpCallback code, or ERROR_NETWORK_DISCONNECTED's code passed from checkNetwork;
     * the first matching branch wins, both unknown and server-timeout codes become
     * ERROR_CONNECT_SERVER_TIMEOUT, and any other code becomes ERROR_SYSTEM_EXCEPTION.
     */
    public void sendDisconnectMessage(int errorCode){
        if(callback == null){
            return;
        }

        if(errorCode == HttpCallback.ERR_CODE_UNKNOWN){
            callback.networkDisconnectInfo(Error.ERROR_CONNECT_SERVER_TIMEOUT);
        }else if(errorCode == HttpCallback.ERR_CODE_RESOURCE_NOT_FOUND || errorCode == HttpCallback.ERR_CODE_SERVER_INTERNAL_ERROR){
            callback.networkDisconnectInfo(Error.ERROR_SERVER_UNREACHABLE);
        }else if(errorCode == HttpCallback.ERR_CODE_SERVER_TIMEOUT){
            callback.networkDisconnectInfo(Error.ERROR_CONNECT_SERVER_TIMEOUT);
        }else if(errorCode == Error.ERROR_NETWORK_DISCONNECTED.code){
            callback.networkDisconnectInfo(Error.ERROR_NETWORK_DISCONNECTED);
        }else{
            callback.networkDisconnectInfo(Error.ERROR_SYSTEM_EXCEPTION);
        }
    }

    public void sendConnectMessage(){
        if(callback == null){
            return;
        }
        callback.networkConnected();
    }

    /**
     * The flag stops onError from reporting, then the receiver and pending runnables are removed
     * before the view is closed.
     */
    public void cancel(){
        canceled = true;
        unregisterNetworkChangeReceiver();
        removeAllCallbacks();
        dismissNetworkDialog();
    }

    /**
     * Also called before each broadcast-driven check, so timers from an earlier check do not run
     * alongside the new one.
     */
    public void removeAllCallbacks(){
        App.i().removeCallbacks(retryRunnable);
        App.i().removeCallbacks(checkWifiRunnable);
        App.i().removeCallbacks(checkNetRunnable);
        App.i().removeCallbacks(networkDisconnectRunnable);
        App.i().removeCallbacks(zlzpDisconnectRunnable);
    }

    /**
     * 关闭网络诊断对话框
     */
    private void dismissNetworkDialog(){
        // A view that is not showing is left in place; once dismissed, or if dismiss throws, the
        // view is nulled, which turns the diagnose path off.
        if(isNetworkDiagnoseViewShowing()){
            try{
                networkDiagnoseView.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
            networkDiagnoseView = null;
        }
    }

    private void registerNetworkChangeReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        try{
            context.registerReceiver(networkChangedReceiver, filter);
        }catch(Exception e){
        }
    }

    private void unregisterNetworkChangeReceiver(){
        // Swallowing the exception lets cancel call this even when the receiver was never
        // registered because the launch flag was off.
        try{
            context.unregisterReceiver(networkChangedReceiver);
        }catch(Exception e){
        }
    }

    private BroadcastReceiver networkChangedReceiver = new BroadcastReceiver() {
        // The first broadcast after registration is skipped; each later one clears pending timers
        // and starts a fresh check.
        int dropFirstEventCount = 1;
        @Override
        public void onReceive(Context context, Intent intent) {
            if(dropFirstEventCount > 0) {//收到的第一个事件直接忽略
                dropFirstEventCount--;
            	return;
            }

            removeAllCallbacks();
            checkNetwork();
        }
    };

    /*********************  网络诊断回调接口 *********************/
    public interface NetworkDialogCallback{
        void wifiAndNetDisconnect(int disconnectCode);

        void zlzpDisconnect();

        void zlzpConnect();

        void wifiOrNetConnected();

        void updateConnectState(boolean isRetry, int textTime);//isRetry false:根据无网状态界面更新   true:根据轮循状态更新

    }
    /*********************  网络检查结果回调接口 *********************/
    public interface NetworkCheckCallback{
        void networkDisconnectInfo(Error error);

        void networkConnected();
    }

    /**
     * toString pairs code and message, so ERROR_URL_ERROR prints as [-5, then its message and a
     * closing bracket.
     */
    public enum Error {

        ERROR_NETWORK_DISCONNECTED(-1, "网络连接断开"),
        ERROR_LOCAL_TIME(-2, "本机时间不正确"),
        ERROR_SERVER_UNREACHABLE(-3, "服务器不可达"),
        ERROR_CONNECT_SERVER_TIMEOUT(-4, "连接服务器超时"),
        ERROR_URL_ERROR(-5,"服务器地址错误"),
        ERROR_SYSTEM_EXCEPTION(-99, "系统错误"), //未捕获到的异常错误码
        ERROR_CANCELED(-100, "取消加载");

        private final int code;
        private final String message;

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return String.format("[%s, %s]", code, message);
        }
    }
}
