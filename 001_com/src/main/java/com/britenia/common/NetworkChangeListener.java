/*
 * Single-method callback that receives one boolean on each network change.
 */
package com.britenia.common;

public interface NetworkChangeListener {
    void onNetChanged(boolean on);
}
