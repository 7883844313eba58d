package com.britenia.sunday.webview;

import android.app.Activity;

import org.xwalk.core.XWalkActivityDelegate;

public class XWalkHelper {
    public static void startInit(Activity activity, Runnable initActions, Runnable resumeActions) {
        // Kept in no field, so the activity it holds is released with it.
        XWalkActivityDelegate delegate = new XWalkActivityDelegate(activity, initActions, resumeActions);
        // onResume is called right away instead of waiting for the activity lifecycle.
        delegate.onResume();
    }
}
