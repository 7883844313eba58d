/*
 * Default welcome layout. It inflates welcome_common and sets the version label. AppVersion flags
 * decide a registration text, a channel logo and whether the loading bar and tip show. The
 * WelcomeLayout overrides swap the background image, set the tip text, and host a video view
 * centered and filling the container on a black backdrop.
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
import android.widget.TextView;

import com.britenia.sunday.R;
import com.britenia.sunday.version.AppVersion;

public class Common extends WelcomeLayout {
    private ImageView bkgView;
    private ViewGroup videoContainer;
    private View loadingBar;
    private TextView tipView;
    private ImageView channelLogo;
    private TextView tvAppBeian;
    private TextView appVersion;

    public Common(Context context) {
        this(context, null);
    }

    public Common(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Common(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflated without attaching and then added at MATCH_PARENT width and height, so
        // the content fills this layout.
        View content = LayoutInflater.from(context).inflate(R.layout.welcome_common, this, false);
        addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        bkgView = (ImageView) findViewById(R.id.iv_bkg);
        videoContainer = (ViewGroup) findViewById(R.id.rl_video_container);
        loadingBar = findViewById(R.id.main_loading_bar);
        tipView = (TextView) findViewById(R.id.main_tip_text);
        channelLogo = (ImageView) findViewById(R.id.iv_channel_logo);
        appVersion = (TextView) findViewById(R.id.tv_app_version);
        tvAppBeian = (TextView) findViewById(R.id.tv_app_beian);

        // Each string shows only under its own version flag. Every other build hides the text with
        // GONE, so it takes no space.
        if (AppVersion.isZhiLiao()) {
            tvAppBeian.setText("备案号：蜀ICP备17022263号-3A | 视听备【2024】B5893");
            tvAppBeian.setVisibility(VISIBLE);
        } else if (AppVersion.isLsp()) {
            tvAppBeian.setText("备案号：皖ICP备18020490号-8A");
            tvAppBeian.setVisibility(VISIBLE);
        } else {
            tvAppBeian.setVisibility(GONE);
        }

        appVersion.setText(AppVersion.getVersionName());
        if (AppVersion.isDangBeiVersion()) {
            channelLogo.setImageResource(R.drawable.db_logo);
        }

        // INVISIBLE rather than GONE keeps the space of the bar and tip, so the rest of the layout
        // does not shift.
        if (AppVersion.disableLoadingTip()) {
            loadingBar.setVisibility(INVISIBLE);
            tipView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Releases both image drawables and hides the loading bar.
     */
    @Override
    public void destroy() {
        bkgView.setImageDrawable(null);
        channelLogo.setImageDrawable(null);
        loadingBar.setVisibility(GONE);
    }

    @Override
    public void updateTipText(String text) {
        tipView.setText(text);
    }

    /**
     * The drawable is set even when enable is false; it is just hidden.
     */
    @Override
    public void updateImage(boolean enable, Drawable drawable) {
        bkgView.setVisibility(enable ? VISIBLE : GONE);
        bkgView.setImageDrawable(drawable);
    }

    @Override
    public void updateImage2Default(boolean enable, int id) {
        bkgView.setVisibility(enable ? VISIBLE : GONE);
        bkgView.setImageResource(id);
    }

    /**
     * null removes every child and makes the container transparent. A non-null view is added
     * centered and sized to fill, over a black background.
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
