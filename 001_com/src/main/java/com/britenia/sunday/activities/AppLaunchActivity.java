/*
 * Entry activity that runs the guide flow from GuideableActivity and then opens the main activity
 * picked by App.remoteProcessWebViewEnabled(), passing the resume count as an extra. It finishes
 * at once unless it is the task root. The first resume after creation, or after the guide
 * finishes, is skipped through disableResumeStartPageFirstTime. Later resumes reopen the main
 * activity only when the remote-process flag is on; otherwise they call App.restart().
 */
package com.britenia.sunday.activities;

import android.content.Intent;
import android.os.Bundle;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.activities.local.MainActivity;
import com.britenia.sunday.activities.remote.RemoteMainActivity;

/**
 * 启动入口页：完成引导流程后跳转至真正的主页面，再次回到本页时按需重启App
 */
public class AppLaunchActivity extends GuideableActivity {
    public static final String TAG = "AppLaunchActivity";
    public static final String KEY_RESUME_COUNT = "resumeCount";
    private int resumeCount = 0;
    private boolean disableResumeStartPageFirstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isTaskRoot()) {
            XLog.Log.wtf(TAG, "isTaskRoot = false. ");
            finish();
            return;
        }
        requestGuide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Trace with no guide: requestGuide calls onGuideFinished synchronously, which sets the
        // flag and starts the main activity; the first resume then makes the count 1 and only
        // clears the flag, and returning here later makes the count 2 and leads to a restart.
        resumeCount++;
        if (disableResumeStartPageFirstTime) {
            disableResumeStartPageFirstTime = false;
            return;
        }
        // resumeCount > 1 表示AppLaunchActivity不是第一次启动。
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
    }

    private Class<?> getTargetMainActivity() {
        return App.remoteProcessWebViewEnabled() ? RemoteMainActivity.class : MainActivity.class;
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Always passes true, so the task moves back even when callers pass false, because this
        // activity is the task root.
        return super.moveTaskToBack(true);
    }

    @Override
    protected void onGuideAborted() {
        XLog.Log.w(TAG, "onGuideAborted");
        finish();
    }

    @Override
    protected void onGuideFinished() {
        XLog.Log.w(TAG, "onGuideAborted");
        disableResumeStartPageFirstTime = true;
        startMainActivity();
    }
}
