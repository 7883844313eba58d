/*
 * Adds nothing: this activity behaves exactly as SplashActivity.
 */
package com.britenia.sunday.activities.local;

import com.britenia.sunday.activities.SplashActivity;

public class MainActivity extends SplashActivity {

}
