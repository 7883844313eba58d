package com.britenia.sunday.webview;

import android.app.Activity;

import org.xwalk.core.XWalkActivityDelegate;

public class XWalkHelper {
    private static XWalkActivityDelegate mActivityDelegate;

    public static void startInit(Activity activity, Runnable initActions, Runnable resumeActions) {
        // Held in a static field; each call replaces the previous delegate.
        mActivityDelegate = new XWalkActivityDelegate(activity, initActions, resumeActions);
        // onResume is called right away instead of waiting for the activity lifecycle.
        mActivityDelegate.onResume();
    }
}
