/*
 * ProxyActivity with all behavior inherited, under a separate class name.
 */
package com.britenia.sunday.activities.remote;

import com.britenia.sunday.activities.local.ProxyActivity;

public class RemoteProxyActivity extends ProxyActivity {
}
