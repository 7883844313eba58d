/*
 * Runs first-launch setup as a series of full-screen fragments inside one FrameLayout. On every
 * resume, next() reads cached flags and connectivity. It then shows the orientation fragment or
 * the Wi-Fi fragment, or closes with RESULT_OK. The fragments call next() or toSetting() back on
 * this activity to advance, so the same decision runs after each step and after the user returns
 * from system settings.
 */
package com.britenia.sunday.activities.config;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.britenia.common.NetTools;
import com.britenia.common.Utils;
import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.R;
import com.britenia.sunday.activities.config.slice.NetworkCheckFragment;
import com.britenia.sunday.activities.config.slice.OrientationFragment;
import com.britenia.sunday.activities.config.slice.WifiConnectorFragment;
import com.britenia.sunday.helper.CacheHelper;

public class AppConfigActivity extends BaseActivity {

    private final static boolean DEBUG_WIFI = false;

    private FrameLayout root;

    private WifiConnectorFragment wifiConnectorFragment;
    private NetworkCheckFragment networkCheckFragment;
    private OrientationFragment orientationFragment;

    /**
     * The three fragments are built once and reused, so switching between them keeps their fields,
     * such as a chosen rotation, for the life of the activity.
     */
    public AppConfigActivity() {
        wifiConnectorFragment = new WifiConnectorFragment();
        networkCheckFragment = new NetworkCheckFragment();
        orientationFragment = new OrientationFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#313943"));
        // Every fragment transaction below targets this id, and the container exists before
        // onResume issues the first replace.
        root.setId(R.id.fragment_root);
        setContentView(root);

        Utils.setNavigationAndStatusBar(getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();

        next();
    }

    public static boolean isOrientationConfigured() {
        return CacheHelper.containsKey("rotatedegree");
    }

    public static boolean isGuideFinished() {
        return CacheHelper.containsKey("app_guide_finished");
    }

    public void next() {

        // Orientation is asked first, then connectivity, and both checks are skipped once
        // app_guide_finished is cached. A finished setup therefore closes at once even when
        // offline, and caching the flag below makes later calls do the same.
        if (!isGuideFinished() && !isOrientationConfigured()) {
            toOrientation();
            return;
        }

        if (!isGuideFinished() && !NetTools.isNetworkConnected(this)) {
            toSetting();
            return;
        }

        // go ahead
        CacheHelper.cache("app_guide_finished", true);
        setResult(RESULT_OK);
        finish();
    }

    public void toSetting() {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_root, wifiConnectorFragment)
                .commit();
    }

    private void toChecker() {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_root, networkCheckFragment)
                .commit();
    }

    private void toOrientation() {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_root, orientationFragment)
                .commit();
    }
}
