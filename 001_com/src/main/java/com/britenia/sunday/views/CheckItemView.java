/*
 * Shows one row of a check list, made of a status icon and a line of text. The icon spins while a
 * check runs, then switches to a success or error image. The constructors inflate the layout given
 * by getLayout into this frame, and subclasses replace only that layout, so every layout returned
 * must contain iv_state_icon and tv_info.
 */
package com.britenia.sunday.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenia.sunday.R;

public class CheckItemView extends FrameLayout {

    private ImageView ivStateIcon;
    private TextView tvInfo;

    public CheckItemView(Context context) {
        this(context, null);
    }

    public CheckItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true the returned view is this frame itself, so the lookups below
        // search the new children. getLayout runs during construction, before subclass fields are
        // set, so overrides must return a constant.
        View view = inflater.inflate(getLayout(), this, true);
        ivStateIcon = view.findViewById(R.id.iv_state_icon);
        tvInfo = view.findViewById(R.id.tv_info);
    }

    /**
     * 显示圆圈进度
     */
    public void setLoading() {
        ivStateIcon.setImageResource(R.drawable.loop_circle);
        // Turning from 360 to 0 degrees about the icon's centre spins it counterclockwise, one
        // turn per 1000 ms, repeated until the animation is detached.
        Animation anim = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setFillAfter(false);
        ivStateIcon.startAnimation(anim);
    }

    /**
     * 设置右侧图标
     *
     * @param isSuccess 成功或失败
     */
    public void setStateSuccess(boolean isSuccess) {
        // Detaching the animation first stops the rotation left by setLoading, so the final icon
        // stands still.
        ivStateIcon.setAnimation(null);
        if (isSuccess) {
            ivStateIcon.setImageResource(R.drawable.check_circle);
        } else {
            ivStateIcon.setImageResource(R.drawable.error_circle);
        }
    }

    public void setInfo(String info) {
        tvInfo.setText(info);
    }

    /**
     * 复用时，清空状态
     */
    public void clear() {
        // Clearing the image, animation and text lets a reused row start blank before setLoading
        // or setStateSuccess is called again.
        ivStateIcon.setImageBitmap(null);
        ivStateIcon.setAnimation(null);
        tvInfo.setText(null);
    }

    protected int getLayout() {
        return R.layout.check_item;
    }

}
