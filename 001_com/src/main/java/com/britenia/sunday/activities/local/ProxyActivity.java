/*
 * Runs an activity implementation, loaded through another class loader, inside a real activity.
 * onCreate uses the pluginId and activityClass extras to find the owner through
 * ManagerPluginLoader, instantiates the named class and attaches it. Lifecycle callbacks, key and
 * touch events, back presses and results are then forwarded to it, and resources, assets and theme
 * come from it. When nothing loads, pluginActivity stays null and the overrides fall back to
 * ordinary activity behaviour.
 */
package com.britenia.sunday.activities.local;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginActivity;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.BaseActivity;

import java.lang.reflect.Method;

public class ProxyActivity extends BaseActivity {

    /**
     * This is null until onCreate loads a matching class, and it stays null if loading fails.
     */
    private IPluginActivity pluginActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String pluginId = intent.getStringExtra("pluginId");
        String activityClass = intent.getStringExtra("activityClass");

        IPlugin iPlugin = ManagerPluginLoader.I.findPlugin(pluginId);
        if (iPlugin != null) {

            ClassLoader pluginClassLoader = iPlugin.getClass().getClassLoader();
            try {
                // The class is resolved by the loader of the IPlugin object and needs a public
                // no-argument constructor. A missing class or failed instantiation is only
                // printed, and control falls through to the plain super.onCreate below.
                Object object = pluginClassLoader.loadClass(activityClass).newInstance();
                if (object instanceof IPluginActivity) {
                    // This runs before pluginActivity is set, so during it getResources and
                    // getTheme still return the host's own values. Returning right after keeps
                    // super.onCreate to a single call.
                    super.onCreate(savedInstanceState);

                    pluginActivity = (IPluginActivity) object;
                    pluginActivity.attach(this);
                    Bundle bundle = new Bundle();
                    // The plugin receives a new empty Bundle rather than savedInstanceState, so it
                    // gets no restored state.
                    pluginActivity.onCreate(bundle);
                    return;
                }

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The plugin sees key events first, and normal dispatch runs only if it returns false.
        if (null != pluginActivity && pluginActivity.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null != pluginActivity && pluginActivity.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (null != pluginActivity) {
            pluginActivity.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != pluginActivity) {
            pluginActivity.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != pluginActivity) {
            pluginActivity.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != pluginActivity) {
            pluginActivity.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != pluginActivity) {
            pluginActivity.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // With a plugin loaded, back handling is left entirely to it and the default back
        // behaviour is skipped.
        if (null != pluginActivity)
            pluginActivity.onBackPressed();
        else
            super.onBackPressed();
    }


    @Override
    public void startActivity(Intent intent) {
        // Every launch from here is redirected to a new ProxyActivity while keeping the intent's
        // extras. The target must therefore be described by pluginId and activityClass extras.
        intent.setClass(this, ProxyActivity.class);

        super.startActivity(intent);
    }

    @Override
    public Resources getResources() {
        if (null != pluginActivity) {
            return pluginActivity.getResources();
        }
        return super.getResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (null != pluginActivity && pluginActivity.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (null != pluginActivity && pluginActivity.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (null != pluginActivity) {
            pluginActivity.onRestart();
        }
    }

    @Override
    public AssetManager getAssets() {
        // Derived from getResources, so assets follow the plugin's resources whenever one is
        // loaded.
        return getResources().getAssets();
    }

    @Override
    public Resources.Theme getTheme() {
        if (null != pluginActivity) {
            // Builds a fresh Theme from the plugin's resources on each call rather than caching
            // one.
            return getResources().newTheme();
        }
        return super.getTheme();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // From M upward the result goes only to the plugin, cast to Activity, and the host's
        // handler is skipped. Below M only the host's handler runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (null != pluginActivity) ((Activity) pluginActivity).onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // getDeclaredMethod looks only at the plugin's own class, not its superclasses. Any
            // reflection failure is swallowed, so the host handling above still stands.
            Method onActivityResult = pluginActivity.getClass().getDeclaredMethod(
                    "onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(pluginActivity, requestCode, resultCode, data);
        } catch (Exception e) {
        }
    }
}
