/*
 * Runs a chain of connectivity checks when constructed and reports the result to a
 * NetworkCheckCallback. The constructor links NetworkStep, WifiStep, EthernetStep and ZlzpStep in
 * that order, and each points back to NetworkStep as its restart point. It then starts the first
 * step with the shared Info. Steps report through sendConnectMessage or sendDisconnectMessage and,
 * when the launch check is on, drive the diagnose view through diagnoseCallback. A network-change
 * event restarts the chain through the listener, and cancel stops pending delayed steps.
 */
package com.britenia.sunday.netcheck;

import android.app.Activity;

import com.britenia.common.NetTools;
import com.britenia.sunday.App;
import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.R;
import com.britenia.sunday.helper.LanguageHelper;
import com.britenia.sunday.ibus.LightEventBus;
import com.britenia.sunday.ibus.annotations.LightEvent;
import com.britenia.sunday.net.HttpCallback;
import com.britenia.sunday.version.AppVersion;
import com.britenia.sunday.views.NetworkDiagnoseView;

/**
 * 网络检测类
 */
public class NetworkChecker {

	//没有接入WIFI，没有开启网络
	public static final int WIFI_OFF = 0;
	//已经接入WIFI，但是不能访问外网
	public static final int NET_OFF = 2;
	//WIFI、网络、使用系统网络
	public static final int BOTH_OFF = 3;

	/**
	 * Every step's constructor replaces this listener, and each installs the same one-second
	 * restart of the chain.
	 */
	private OnNetworkChangeListener mListener;

	public interface OnNetworkChangeListener {

		void onNetworkChange();
	}

	public enum Error {

		/**
		 * Messages are looked up once, when the enum is first loaded, so they keep the language
		 * current at that moment.
		 */
		ERROR_NETWORK_DISCONNECTED(-1, LanguageHelper.getString(R.string.network_disconnected)),
		ERROR_SERVER_UNREACHABLE(-3, LanguageHelper.getString(R.string.server_unreachable)),
		ERROR_CONNECT_SERVER_TIMEOUT(-4, LanguageHelper.getString(R.string.server_timeout)),
		ERROR_SYSTEM_EXCEPTION(-99, LanguageHelper.getString(R.string.system_error));

		private final String message;
		private final int code;

		Error(int code, String message) {
			this.code = code;
			this.message = message;
		}

		@Override
		public String toString() {
			// Formats the code and then the message, for example "[-1, ...]" for
			// ERROR_NETWORK_DISCONNECTED.
			return String.format("[%s, %s]",code, message);
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	public interface NetworkCheckCallback {

		void networkConnected(int time);
		void networkDisconnectInfo(Error error);
	}

	public interface NetworkDiagnoseCallback {

		void wifiAndNetDisconnect(int status);
		void wifiOrNetConnected();
		void zlzpDisconnect();
		void zlzpConnect();
		void zlzpRetry();
		void baiduDisconnect();
		void baiduConnect();
	}

	protected NetworkCheckCallback callback;
	protected Activity context;
	/**
	 * Built with the checker, before the constructor body runs, on the top activity rather than
	 * the context argument.
	 */
	protected NetworkDiagnoseView networkDiagnoseView = new NetworkDiagnoseView(BaseActivity.getTopActivity());
	protected NetworkDiagnoseCallback diagnoseCallback;
	/**
	 * Volatile because delayed runnables read it; once it is true, pending delayed steps return
	 * without running.
	 */
	protected volatile boolean canceled;

	public NetworkChecker(Activity context, NetworkCheckCallback callback) {
		this.callback = callback;
		this.context = context;
		// diagnoseCallback stays null when the launch check is off, and every use of it sits
		// behind a guard that also requires this check.
		if (AppVersion.checkNetworkOnLaunch()) {
			setNetworkDialogCallback(networkDiagnoseView);
		}
		LightEventBus.register(this);
		// 网络检测：1、手机是否链接网络；2、是否能访问外网
		NetworkStep networkStep = new NetworkStep(this);
		WifiStep wifiStep = new WifiStep(this);
		EthernetStep ethernetStep = new EthernetStep(this);
		ZlzpStep zlzpStep = new ZlzpStep(this);
		networkStep.setNextHandler(wifiStep);
		wifiStep.setFirstHandler(networkStep).setNextHandler(ethernetStep);
		ethernetStep.setFirstHandler(networkStep).setNextHandler(zlzpStep);
		zlzpStep.setFirstHandler(networkStep);

		// The first check runs synchronously here; NetworkStep's result decides whether the rest
		// of the chain runs now or after a delay.
		networkStep.doHandler(NetworkHandler.Info.getInfo());
	}


	@LightEvent(eventId = 10008)
	private void onNetworkChanged(Object o) {
		// Only a change to a connected state triggers a restart.
		if (NetTools.isNetworkConnected(App.i())) {
			if (mListener != null) {
				mListener.onNetworkChange();
			}
		}
	}

	public void cancel() {
		canceled = true;
		LightEventBus.unregister(this);
		dismissNetworkDialog();
	}

	//将网络断开原因通过回调发送出去
	public void sendDisconnectMessage(int code) {
		NetworkCheckCallback cb = callback;
		if(cb == null) return;

		// The checks run in this order, so a code matching two branches takes the earlier mapping;
		// anything unmatched becomes ERROR_SYSTEM_EXCEPTION.
		if(code == HttpCallback.ERR_CODE_UNKNOWN) {
			cb.networkDisconnectInfo(NetworkChecker.Error.ERROR_CONNECT_SERVER_TIMEOUT);
		} else if(code == HttpCallback.ERR_CODE_RESOURCE_NOT_FOUND
				|| code == HttpCallback.ERR_CODE_SERVER_INTERNAL_ERROR) {
			cb.networkDisconnectInfo(NetworkChecker.Error.ERROR_SERVER_UNREACHABLE);
		} else if(code == HttpCallback.ERR_CODE_SERVER_TIMEOUT) {
			cb.networkDisconnectInfo(NetworkChecker.Error.ERROR_CONNECT_SERVER_TIMEOUT);
		} else if (code == NetworkChecker.Error.ERROR_NETWORK_DISCONNECTED.getCode()) {
			cb.networkDisconnectInfo(NetworkChecker.Error.ERROR_NETWORK_DISCONNECTED);
		} else {
			cb.networkDisconnectInfo(NetworkChecker.Error.ERROR_SYSTEM_EXCEPTION);
		}
	}

	public void sendConnectMessage(int time) {
		NetworkCheckCallback cb = callback;
		if(cb == null) return;
		cb.networkConnected(time);
	}

	public boolean isNetworkDiagnoseViewShowing() {
		if (AppVersion.checkNetworkOnLaunch()) {
			return networkDiagnoseView != null && networkDiagnoseView.isShowing();
		} else {
			return false;
		}
	}

	protected void dismissNetworkDialog() {
		if (isNetworkDiagnoseViewShowing()) {
			try {
				networkDiagnoseView.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void showNetworkDialog() {
		try {
			networkDiagnoseView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setNetworkDialogCallback(NetworkDiagnoseCallback callback) {
		this.diagnoseCallback = callback;
	}

	public void setOnNetworkChangeListener(OnNetworkChangeListener listener) {
		mListener = listener;
	}
}
