/*
 * Gives each screen a fixed numeric code read through getCode; the explicit codes, not ordinals,
 * are what get reported, so reordering the constants changes nothing.
 */
package com.britenia.sunday.scene;

/**
 * 场景定义，用作 Bugly 的场景标签（CrashReport.setUserSceneTag）
 */
public enum SceneDef {
    SPLASH(1),
    MAIN(2),
    SETTINGS(3),
    ABOUT(4);

    private final int code;

    SceneDef(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
