/*
 * Base of the check chain: each step handles the shared Info and either passes it to its next step
 * or restarts from the first step. Steps move forward with dealNext, wait with dealNextInDelay,
 * and restart with retryInDelay. A restart marks the check as retrying, so later steps show the
 * diagnose dialog.
 */
package com.britenia.sunday.netcheck;

import com.britenia.sunday.App;
import com.britenia.sunday.version.AppVersion;

/**
 * 网络检测
 */

public abstract class NetworkHandler {

	protected NetworkHandler nextHandler;
	protected NetworkHandler firstHandler;
	protected NetworkChecker checker;
	/**
	 * Static, so every step and every checker shares them; only retryInDelay sets and increments
	 * them.
	 */
	protected static boolean isRetrying = false;
	protected static int retryCount;

	public NetworkHandler(NetworkChecker networkChecker) {
		checker = networkChecker;
		// Each step replaces the checker's single listener with the same one-second restart.
		networkChecker.setOnNetworkChangeListener(new NetworkChecker.OnNetworkChangeListener() {
			@Override
			public void onNetworkChange() {
				retryInDelay(NetworkHandler.Info.getInfo(), 1000);
			}
		});
	}

	public static class Info {

		public static final int STATE_NETWORK_CONNECT = 2;
		public static final int STATE_ZLZP_CONNECT = 1;
		public static final int STATE_DEFAULT = 0;
		public static final int STATE_ZLZP_ERROR = -1;
		public static final int STATE_NETWORK_ERROR = -2;

		private static Info INSTANCE;
		public int state = STATE_DEFAULT;
		public String message = "";

		/**
		 * Lazily creates one Info shared by every check, so the state one step writes is what the
		 * next step reads.
		 */
		public static Info getInfo() {
			if (INSTANCE == null) {
				INSTANCE = new Info();
			}
			return INSTANCE;
		}
	}

	public abstract void doHandler(NetworkHandler.Info info);

	public NetworkHandler getFirstHandler() {
		return firstHandler;
	}

	protected NetworkChecker getNetworkChecker() {
		return checker;
	}

	public NetworkHandler getNextHandler() {
		return nextHandler;
	}

	public NetworkHandler setFirstHandler(NetworkHandler firstHandler) {
		this.firstHandler = firstHandler;
		return this;
	}

	public void setNextHandler(NetworkHandler nextHandler) {
		this.nextHandler = nextHandler;
	}

	public void dealFirst(NetworkHandler.Info info) {
		NetworkHandler firstHandler = getFirstHandler();
		if (firstHandler != null) {
			firstHandler.doHandler(info);
		} else {
			// NetworkStep has no first handler, so a restart from it runs it directly.
			doHandler(info);
		}
	}

	public void dealNext(NetworkHandler.Info info) {
		NetworkHandler nextHandler = getNextHandler();
		if (nextHandler != null) {
			nextHandler.doHandler(info);
		}
	}

	/**
	 * Returns true only after a retry and with the launch check on, and shows the dialog if it is
	 * not already showing; the first pass never shows it.
	 */
	protected boolean showNetworkRetryDialog() {
		if (!AppVersion.checkNetworkOnLaunch())
			return false;
		if (!isRetrying)
			return false;
		if (!getNetworkChecker().isNetworkDiagnoseViewShowing()) {
			getNetworkChecker().showNetworkDialog();
		}
		return true;
	}

	protected void dealNextInDelay(final NetworkHandler.Info info, long delay) {
		App.i().runOnUiThreadDelay(new Runnable() {
			@Override
			public void run() {
				// Skips the step if the checker was cancelled while this one was waiting.
				if (checker.canceled) return;
				dealNext(info);
			}
		}, delay);
	}

	protected void retryInDelay(final NetworkHandler.Info info, long delay) {
		App.i().runOnUiThreadDelay(new Runnable() {
			@Override
			public void run() {
				if (checker.canceled) return;
				isRetrying = true;
				retryCount++;

				dealFirst(info);
			}
		}, delay);
	}
}
