package com.britenia.libs.qlog;

/**
 * 资源类, 自动生成
 */
public final class R {

    private R() {
    }
}
