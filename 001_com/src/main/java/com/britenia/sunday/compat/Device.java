/*
 * Device contract: open a settings screen and build app detail intents.
 */
package com.britenia.sunday.compat;

import com.britenia.libs.AppDetailIntentFactory;

public interface Device extends AppDetailIntentFactory {
    boolean openSettings();
}
