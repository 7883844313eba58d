/*
 * Keeps per-name resource counters in a shared map and logs them every 30 seconds on the main
 * thread. inc, dec and set update the map under its lock; dump copies it under the lock and
 * formats outside it. scheduleDump starts the loop once through MyPlugin.i()'s handler.
 */
package com.britenia.sunday.plugin;

import android.text.TextUtils;

import com.britenia.sunday.plugin.base.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum ResMonitor {
	I;

	private static Map<String, Integer> resTagCounter = new HashMap<String, Integer>();
	private boolean inited = false;

	private Runnable dumpRun = new Runnable() {
		@Override
		public void run() {
			Log.i("ResMonitor", "scheduled dump info.");
			ResMonitor.this.dump();
			MyPlugin.i().removeCallback(dumpRun);
			// Reschedules itself every 30000 ms; removing first keeps a single pending copy.
			MyPlugin.i().runOnUiThread(dumpRun, 1000 * 30);
		}
	};

	public void scheduleDump(){
		if (inited == true) return;
		inited = true;
		MyPlugin.i().removeCallback(dumpRun);
		MyPlugin.i().runOnUiThread(dumpRun, 0);
	}

	public void inc(String resName){
		if (TextUtils.isEmpty(resName)) return;
		synchronized (resTagCounter){
			Integer i = resTagCounter.get(resName);
			// An unseen name counts from 0, so dec on it stores -1.
			if (i == null){
				i = new Integer(0);
			}
			i++;
			resTagCounter.put(resName, i);
		}
	}

	public void dec(String resName){
		if (TextUtils.isEmpty(resName)) return;
		synchronized (resTagCounter){
			Integer i = resTagCounter.get(resName);
			if (i == null){
				i = new Integer(0);
			}
			i--;
			resTagCounter.put(resName, i);
		}
	}

	public void set(String resName, int v){
		synchronized (resTagCounter){
			resTagCounter.put(resName, v);
		}
	}

	/**
	 * 输出现有的资源统计情况
	 */
	public void dump(){
		Map<String, Integer> tempResMap;
		synchronized (resTagCounter){
			tempResMap = new HashMap<>(resTagCounter);
		}
		final Set<String> keySet = tempResMap.keySet();
		List<String> items = new ArrayList<>();
		String line = "";
		int count = 0;
		// HashMap iteration order is unspecified, so entry order in the log can vary between
		// dumps.
		for (final String s : keySet) {
			final Integer i = tempResMap.get(s);
			line += String.format("[%s：%s]", s, i);
			count++;
			// Four entries per log line; 9 keys give lines of 4, 4 and 1, the last added after the
			// loop.
			if (count % 4 == 0){
				items.add(line);
				line = "";
			}
		}
		if (!TextUtils.isEmpty(line)){
			items.add(line);
		}

		for (int i = 0, size = items.size(); i < size; i++) {
			final String s = items.get(i);
			Log.i("ResMonitor", s);
			MyPlugin.trace(s);
		}
	}
}
