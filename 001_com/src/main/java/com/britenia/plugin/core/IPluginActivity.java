/*
 * Declares an activity-like contract: attach receives a proxy Activity, and the other methods
 * mirror Activity lifecycle, back-press, key and touch callbacks plus intent, resource and focus
 * accessors.
 */
package com.britenia.plugin.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public interface IPluginActivity {
    /**
     * Intent extra keys; writers and readers of the extras must share these constants so the key
     * strings match.
     */
    String INTENT_EXTRAS_PLUGIN_ID = "pluginId";
    String INTENT_EXTRAS_ACTIVITY_CLASS = "activityClass";

    void attach(Activity proxyActivity);

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onRestart();

    void onBackPressed();

    boolean dispatchKeyEvent(KeyEvent event);

    boolean onTouchEvent(MotionEvent event);

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    void finish();

    boolean isFinishing();

    void setIntent(Intent intent);

    Intent getIntent();

    Resources getResources();

    View getCurrentFocus();
}
