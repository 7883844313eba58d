/*
 * Welcome layout variant with only a background image and a video container: no loading tip, logo
 * or version text. Default images go onto the inflated content's background rather than into the
 * image view. destroy also removes any video.
 */
package com.britenia.sunday.activities.component.welcome;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.britenia.sunday.R;

public class Pswl extends WelcomeLayout {
    private ImageView bkgView;
    private ViewGroup videoContainer;
    private View content;

    public Pswl(Context context) {
        this(context, null);
    }

    public Pswl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Pswl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        content = LayoutInflater.from(context).inflate(R.layout.welcome_pswl, this, false);
        addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        bkgView = (ImageView) findViewById(R.id.iv_bkg);
        videoContainer = (ViewGroup) findViewById(R.id.rl_video_container);
    }

    /**
     * Besides clearing the image, removes any video view through setVideoView(null).
     */
    @Override
    public void destroy() {
        bkgView.setImageDrawable(null);
        setVideoView(null);
    }

    @Override
    public void updateTipText(String text) {
        // 不显示加载提示文案
    }

    @Override
    public void updateImage(boolean enable, Drawable drawable) {
        bkgView.setVisibility(enable ? VISIBLE : GONE);
        bkgView.setImageDrawable(drawable);
    }

    /**
     * enable is not consulted. The resource always becomes the content background, and bkgView is
     * hidden with its drawable cleared so it cannot cover it.
     */
    @Override
    public void updateImage2Default(boolean enable, int id) {
        content.setBackgroundResource(id);
        updateImage(false, null);
    }

    /**
     * null empties the container and restores a transparent background. Otherwise the video is
     * centered and fills it over black.
     */
    @Override
    public void setVideoView(VideoView videoView) {
        if (videoView == null) {
            videoContainer.removeAllViews();
            videoContainer.setBackgroundColor(Color.TRANSPARENT);
        } else {
            videoContainer.setBackgroundColor(Color.BLACK);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoContainer.addView(videoView, lp);
        }
    }

}
