/*
 * Base class for the entry activities. requestGuide reports completion at once when no guide is
 * needed or AppConfigActivity says the guide is done; otherwise it opens AppConfigActivity for a
 * result. The result for GUIDE_REQUEST_CODE becomes onGuideFinished on RESULT_OK and
 * onGuideAborted for any other code, including a cancelled result from a back press. Subclasses
 * must expect onGuideFinished to run synchronously inside requestGuide, even from onCreate.
 */
package com.britenia.sunday.activities;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.britenia.sunday.activities.config.AppConfigActivity;
import com.britenia.sunday.version.AppVersion;

public abstract class GuideableActivity extends Activity {
    public static boolean DEBUG_WIFI = false;

    private static final int GUIDE_REQUEST_CODE = 100100;

    protected void requestGuide() {
        // The guide opens only when the version check requires it and it has not been finished
        // before.
        if (!isNeedGuide() || AppConfigActivity.isGuideFinished()) {
            onGuideFinished();
            return;
        }
        startGuide();
    }

    private boolean isNeedGuide() {
        return AppVersion.isPxtxVersion();
    }

    protected void startGuide() {
        Intent intent = new Intent(this, AppConfigActivity.class);
        startActivityForResult(intent, GUIDE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(getClass().getSimpleName(), "onActivityResult");
        // Results for other request codes are passed to the superclass only and trigger neither
        // callback.
        if (requestCode == GUIDE_REQUEST_CODE) {
            // 只处理 requestCode == GUIDE_REQUEST_CODE的情况
            if (resultCode == RESULT_OK) {
                onGuideFinished();
            } else {
                onGuideAborted();
            }
        }
    }

    protected abstract void onGuideAborted();

    protected abstract void onGuideFinished();

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(getClass().getSimpleName(), "onResume");
    }
}
