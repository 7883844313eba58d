/*
 * Splash activity variant whose getProxyActivity override returns RemoteProxyActivity.
 */
package com.britenia.sunday.activities.remote;

import com.britenia.sunday.activities.SplashActivity;

public class RemoteMainActivity extends SplashActivity {

    @Override
    public Class getProxyActivity() {
        return RemoteProxyActivity.class;
    }
}
