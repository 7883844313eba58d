/*
 * Base for plugin activities that run in one of two modes: standalone as an ordinary activity, or
 * attached to a host activity that the plugin drives. Once attach stores a host in that, lifecycle
 * callbacks skip the framework work, and window calls such as setContentView, findViewById, finish
 * and intent access go to the host. In that mode key and touch handlers return false. Resources
 * combine host and plugin resources, and a wrapper context built on that combination lets layouts
 * and class loading resolve against the plugin. attach must be called before the first
 * getResources call, because that result is cached.
 */
package com.britenia.sunday.plugin.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.core.IPluginActivity;
import com.britenia.sunday.DesignResource;

/**
 * 插件 Activity 基类
 */
public abstract class PluginBaseActivity extends Activity implements IPluginActivity {

    /**
     * Holds the host activity when attached; null means this instance runs as its own activity.
     */
    protected Activity that;

    protected abstract Resources getPluginResources();

    protected abstract ClassLoader getPluginClassLoader();

    /**
     * 获取插件的上下文
     */
    protected Context getSelf() {
        // A new wrapper is made on every call, with theme 0. Resources come from this activity's
        // combined set, while assets and classes come from the plugin.
        return new ContextThemeWrapper(getSelfActivity(), 0) {
            @Override
            public Resources getResources() {
                return PluginBaseActivity.this.getResources();
            }

            @Override
            public AssetManager getAssets() {
                return getPluginAssets();
            }

            @Override
            public ClassLoader getClassLoader() {
                return getPluginClassLoader();
            }
        };
    }

    private Resources myResources = null;

    /**
     * 获取插件使用的 AssetManager
     */
    protected AssetManager getPluginAssets() {
        return getPluginResources().getAssets();
    }

    protected Activity getSelfActivity() {
        return that == null ? this : that;
    }

    /************* IPluginActivity Impl BEGIN *************/

    /**
     * 关联代理的 Activity 实例
     */
    public void attach(Activity activity) {
        this.that = activity;
    }

    /**
     * Anything that is not an Activity, including null, throws. The Activity overload instead
     * accepts null, which returns the instance to standalone mode.
     */
    public void attach(Object obj) {
        if (!(obj instanceof Activity)) {
            throw new RuntimeException("activity error");
        }

        this.that = (Activity) obj;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every lifecycle callback below follows this rule: when attached it returns without
        // calling super, so only standalone instances run the framework lifecycle.
        if (that != null) return;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        if (that != null) return;
        super.onStart();
    }

    @Override
    public void onResume() {
        if (that != null) return;
        super.onResume();
    }

    @Override
    public void onPause() {
        if (that != null) return;
        super.onPause();
    }

    @Override
    public void onStop() {
        if (that != null) return;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (that != null) return;
        super.onDestroy();
    }

    @Override
    public void setContentView(View view) {
        if (that == null) {
            super.setContentView(view);
        } else {
            that.setContentView(view);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        if (that == null) {
            super.setContentView(layoutResID);
        } else {
            // Inflates with the plugin wrapper context so layout ids and the classes they name
            // resolve through the plugin resources and class loader, then gives the view to the
            // host. The null root means no parent layout params are applied.
            LayoutInflater mLayoutInflater = (LayoutInflater) getSelf().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LayoutInflater localLayoutInflater = mLayoutInflater.cloneInContext(getSelf());
            View rootView = localLayoutInflater.inflate(layoutResID, null);
            that.setContentView(rootView);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (that == null) {
            super.setContentView(view, params);
        } else {
            that.setContentView(view, params);
        }
    }

    @Override
    public <T extends View> T findViewById(int id) {
        if (that == null) {
            return super.findViewById(id);
        } else {
            return that.findViewById(id);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (that == null) {
            return super.onTouchEvent(event);
        } else {
            // When attached, touch, key down and key up all return false, leaving the event
            // unconsumed for the host.
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (that == null) {
            return super.dispatchKeyEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        if (that == null) {
            super.onBackPressed();
        } else {
            // Back finishes the host activity rather than this instance.
            that.finish();
        }
    }

    @Override
    public Intent getIntent() {
        if (that != null) {
            return that.getIntent();
        } else {
            return super.getIntent();
        }
    }

    @Override
    public void setIntent(Intent newIntent) {

        if (that != null) {
            that.setIntent(newIntent);
        } else {
            super.setIntent(newIntent);
        }
    }

    @Override
    public void onRestart() {
        if (that != null) return;
        super.onRestart();

    }

    @Override
    public void finish() {
        if (that == null) {
            super.finish();
        } else {
            that.finish();
        }
    }

    @Override
    public boolean isFinishing() {

        if (that != null) {
            return that.isFinishing();
        } else {
            return super.isFinishing();
        }
    }

    @Override
    public View getCurrentFocus() {
        if (that != null) {
            return that.getCurrentFocus();
        } else {
            return super.getCurrentFocus();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (that != null) {
            return false;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (that != null) {
            return false;
        }else{
            return super.onKeyUp(keyCode, event);
        }
    }

    /************* IPluginActivity Impl END *************/

    @Override
    public Resources getResources() {
        // Built once and cached, so the host side is fixed by whether that was set on the first
        // call. Attached instances use the host's application resources; otherwise this activity's
        // own resources are used.
        if (null == myResources) {
            Resources hostResources = this.that == null ? super.getResources()
                    : this.that.getApplicationContext().getResources();
            Resources pluginResources = this.getPluginResources();
            Resources combinedResources = new MixedResource(hostResources,
                    pluginResources);
            myResources = new DesignResource(this.getSelf(),
                    combinedResources, getDesignSize());
        }

        return myResources;
    }

    /**
     * Default value passed to DesignResource; subclasses override it to use another size.
     */
    protected float getDesignSize() {
        return 1920f;
    }
}
