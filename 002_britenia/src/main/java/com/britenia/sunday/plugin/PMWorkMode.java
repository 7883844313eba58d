/*
 * Lists the four plugin-manager work modes, each pairing a mode key with a display label; toString
 * returns the key, not the label.
 */
package com.britenia.sunday.plugin;

public enum PMWorkMode {
	SERVER_MODE("ServerMode", "服务器模式"),
	OFFLINE_MODE("OfflineMode", "离线模式"),
	FALLBACK_MODE("FallbackMode", "内建模式"),
	ERROR_MODE("ErrorMode", "错误模式");

	private final String mode;
	private final String name;

	private PMWorkMode(String mode, String name) {
		this.mode = mode;
		this.name = name;
	}

	public String getName(){
		return name;
	}

	public String getMode(){
		return mode;
	}


	@Override
	public String toString() {
		return mode;
	}
}
