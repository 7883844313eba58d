/*
 * Framework VideoView with only a Context constructor, so it is created in code.
 */
package com.britenia.sunday.activities.component.welcome;

import android.content.Context;

/**
 * 启动页视频播放控件，用于播放本地启动视频
 */
public class VideoView extends android.widget.VideoView {

    public VideoView(Context context) {
        super(context);
    }
}
