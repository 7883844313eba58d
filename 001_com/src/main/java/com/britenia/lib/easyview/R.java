package com.britenia.lib.easyview;

/**
 * Resource placeholder, not a resource
 */
public final class R {
    private R() {

    }
}
