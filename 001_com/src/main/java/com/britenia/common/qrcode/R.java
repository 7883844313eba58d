package com.britenia.common.qrcode;

public final class R {
    private R() {

    }
}
