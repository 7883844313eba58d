/*
 * Launcher entry that forwards to AppLaunchActivity with NEW_TASK when its own intent lacks that
 * flag. It finishes when relaunched from the launcher while not the task root, and otherwise runs
 * the guide flow. After the guide it opens the main activity picked by
 * App.remoteProcessWebViewEnabled(), with no transition animation. Resume handling mirrors
 * AppLaunchActivity: the first resume after creation or after the guide finishes is skipped, and
 * later resumes reopen the main activity or restart the app. Before counting, onResume returns
 * early once the activity is finishing or destroyed.
 */
package com.britenia.sunday.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.activities.local.MainActivity;
import com.britenia.sunday.activities.remote.RemoteMainActivity;

/**
 * 启动图标对应的入口页：非新任务启动时转交给AppLaunchActivity，完成引导后跳转至主页面
 */
public class DummySplashActivity extends GuideableActivity {
    public static final String TAG = "DummySplashActivity";
    public static final String KEY_RESUME_COUNT = "resumeCount";
    private int resumeCount = 0;
    private boolean disableResumeStartPageFirstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isNewTask(getIntent())) {
            XLog.Log.i(TAG, "intent not contains Intent.FLAG_ACTIVITY_NEW_TASK, redirect to AppLaunchActivity");
            Intent intent = new Intent(this, AppLaunchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The forwarded intent carries NEW_TASK, so AppLaunchActivity is started as a new-task
            // launch; this activity finishes right after.
            startActivity(intent);
            finish();
            return;
        }
        if (!isTaskRoot()) {
            XLog.Log.i(TAG, "isTaskRoot = false.");
            Intent intent = getIntent();
            String action = intent.getAction();
            // Only a MAIN action with the LAUNCHER category counts as a relaunch; any other intent
            // reaching a non-root instance still falls through to the guide.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                XLog.Log.i(TAG, "detect relaunch app, finish this action.");
                finish();
                return;
            }
            // fall through
        }
        requestGuide();
    }

    @Override
    protected void onGuideAborted() {
        XLog.Log.w(TAG, "onGuideAborted");
        finish();
    }

    @Override
    protected void onGuideFinished() {
        XLog.Log.i(TAG, "onGuideAborted");
        disableResumeStartPageFirstTime = true;
        startMainActivity();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        XLog.Log.w(TAG, "onNewIntent " + intent);
    }

    private boolean isNewTask(Intent intent) {
        // Masks the intent flags, so other flags set alongside NEW_TASK do not affect the result.
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK)
                == Intent.FLAG_ACTIVITY_NEW_TASK;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops an activity that has already called finish(), for example after the guide was
        // aborted, from counting a resume or triggering a restart.
        if (isFinishing()) {
            return;
        }
        // isDestroyed only exists from API 17 (JELLY_BEAN_MR1), so older devices skip that check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed()) {
                return;
            }
        }
        resumeCount++;
        if (disableResumeStartPageFirstTime) {
            disableResumeStartPageFirstTime = false;
            return;
        }
        // resumeCount > 1 表示本页面不是第一次启动。
        if (resumeCount <= 1 || App.remoteProcessWebViewEnabled()) {
            startMainActivity();
        } else {
            App.restart();
        }
    }

    private void startMainActivity() {
        // 跳转到真正的页面
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(this, getTargetMainActivity());
        intent.putExtra(KEY_RESUME_COUNT, resumeCount);
        startActivity(intent);
        // Passing 0 for both animations removes the transition when switching to the main page.
        overridePendingTransition(0, 0);
    }

    private Class<?> getTargetMainActivity() {
        return App.remoteProcessWebViewEnabled() ? RemoteMainActivity.class : MainActivity.class;
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Always passes true, so the task moves back regardless of the argument.
        return super.moveTaskToBack(true);
    }
}
