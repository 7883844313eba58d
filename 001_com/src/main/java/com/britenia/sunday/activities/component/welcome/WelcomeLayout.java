/*
 * Abstract FrameLayout that sets the calls a welcome screen supports: teardown, tip text,
 * background image and video hosting. Common and Pswl implement it.
 */
package com.britenia.sunday.activities.component.welcome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class WelcomeLayout extends FrameLayout {

    public WelcomeLayout(Context context) {
        super(context);
    }

    public WelcomeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WelcomeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void destroy();

    public abstract void updateTipText(String text);

    public abstract void updateImage(boolean enable, Drawable drawable);

    public abstract void updateImage2Default(boolean enable, int resId);

    /**
     * The implementations shown treat null as removing the current video view.
     */
    public abstract void setVideoView(VideoView videoView);

}
