package com.britenia.libs.permission;

/**
 * 资源类, 自动生成
 */
public final class R {

    private R() {
    }
}
