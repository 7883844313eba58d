/*
 * Draws one line of text that scrolls leftward across the view in an endless loop. setContent,
 * setSpeed and setTextSize remeasure the text and call onChanged, which stops any running pass and
 * starts a linear ValueAnimator whose progress from 0 to 100 becomes a negative x offset that
 * onDraw reads. The first pass starts the text at the right edge and moves one view width. Each
 * later pass is started by a short delayed step and moves exactly one copy plus gap, so the loop
 * repeats without a jump. The stopped flag, shared by stop, that step and onDraw, ends the loop
 * and blanks the view.
 */
package com.britenia.common;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.TintTypedArray;

import java.lang.reflect.Field;

/**
 * 水平滚动跑马灯
 */

public class MarqueeView extends View {

    private static final String TAG = "MarqueeView";
    private int textColor = 0xFF000000;
    private float textSize = 12;
    private float speed = 2.0f;
    /**
     * Field initializers run after the View constructor, so resources are available; initAttrs
     * always replaces this, with 120 px when min_space is absent.
     */
    private float minSpaceDistance = dp2px(60);

    /**
     * Rounds to the nearest pixel: at density 2.0, 60 dp gives 120.5, cast to 120.
     */
    public int dp2px(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private TextPaint textPaint;
    private ValueAnimator animator;
    /**
     * Pixels one pass moves: the view width for the first pass, then one copy plus its gap.
     */
    private int scrollDistance;
    private long scrollTime;
    private float contentWidth;
    private float contentHeight;
    private float scrollPxPerSecond;
    private Rect measureRect;
    private float spaceDistance = minSpaceDistance;
    /**
     * Start x of the first copy: the view width on the first pass so text enters from the right,
     * then zero.
     */
    private float defaultXOffset = 0.0f;
    private int typeface = TYPEFACE_NORMAL;
    private String text;
    private float xPos;
    /**
     * While true, onDraw draws nothing and the delayed restart in animationEnd returns early.
     */
    private boolean stopped = false;

    public static final int PAUSE_TIME = 16;

    private static final int TYPEFACE_NORMAL = 0;
    private static final int TYPEFACE_BOLD = 1;
    private static final int TYPEFACE_ITALIC = 0x10;

    /**
     * stop removes this listener before cancelling, so a cancelled pass never schedules another.
     */
    private Animator.AnimatorListener listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animationEnd();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float progress = (float) animation.getAnimatedValue();
            textScroll(progress);
        }
    };

    private void initAttrs(AttributeSet attrs) {
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(getContext(), attrs, R.styleable.MarqueeView);
        textColor = a.getColor(R.styleable.MarqueeView_text_color, textColor);
        speed = a.getFloat(R.styleable.MarqueeView_text_speed, 1.0f);
        textSize = a.getDimensionPixelSize(R.styleable.MarqueeView_text_size, 12);
        minSpaceDistance = a.getDimensionPixelSize(R.styleable.MarqueeView_min_space, 120);
        typeface = a.getInt(R.styleable.MarqueeView_typeface, TYPEFACE_NORMAL);
        a.recycle();
    }

    private void initPaint() {
        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        if ((typeface & TYPEFACE_ITALIC) == TYPEFACE_ITALIC) {
            textPaint.setTextSkewX(-0.25f);
        } else {
            textPaint.setTextSkewX(0.0f);
        }
        textPaint.setFakeBoldText((typeface & TYPEFACE_BOLD) == TYPEFACE_BOLD);
    }

    private float getContentWidth(String content) {
        if (TextUtils.isEmpty(content)) {
            return 0;
        }
        if (null == measureRect) {
            measureRect = new Rect();
        }
        textPaint.getTextBounds(content, 0, content.length(), measureRect);
        return measureRect.width();
    }

    private float getContentHeight() {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        return Math.abs(metrics.bottom - metrics.top);
    }

    /**
     * Puts the middle of the span from font top to descent on bound.centerY(): the baseline sits
     * (descent − top) / 2 − descent below the center.
     */
    private float getTextBaseline(Rect bound, Paint mPaint) {
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        float dy = (metrics.descent - metrics.top) / 2 - metrics.descent;
        return bound.centerY() + dy;
    }

    /**
     * 内容变化后需要重新调用该函数
     */
    private void onChanged() {
        // Stopping first drops the old animator's listeners so two loops never run at once; with
        // empty text the view stays stopped and blank.
        stop();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int viewWidth = getWidth();
        contentWidth = getContentWidth(text);
        contentHeight = getContentHeight();
        // Example: view 1000 px and text 400 px leave 600, above a 120 px minimum, so copies sit a
        // view width apart; a 1200 px text leaves −200 and takes the minimum.
        float space = viewWidth - contentWidth;
        defaultXOffset = viewWidth;
        if (space > minSpaceDistance) {
            spaceDistance = space;
        } else {
            spaceDistance = minSpaceDistance;
        }
        scrollDistance = viewWidth;
        // Speed counts CJK glyph widths per second: speed 1.0 with a 36 px glyph gives 36 px/s,
        // and the cap is 90 px/s.
        scrollPxPerSecond = speed * getContentWidth("中");
        if(scrollPxPerSecond > 90) {
            scrollPxPerSecond = 90;
        }
        scrollTime = (long) (scrollDistance * 1000f / scrollPxPerSecond);
        stopped = false;
        animator = buildAnimator(scrollTime);
        animator.start();
    }

    private ValueAnimator buildAnimator(long duration) {
        // Forces ValueAnimator's static duration scale to 1 so durations are real milliseconds
        // whatever the system animation scale is.
        resetDurationScale();
        ValueAnimator a = ValueAnimator.ofFloat(0f, 100f).setDuration(duration);
        // One pass only; animationEnd builds a fresh animator so later passes can use a different
        // distance.
        a.setRepeatCount(0);
        a.setInterpolator(new LinearInterpolator());
        a.addListener(listener);
        a.addUpdateListener(updateListener);
        return a;
    }

    private void textScroll(float progress) {
        // Example: distance 1000 at progress 25 gives xPos −250.
        float movePx = scrollDistance * progress / 100;
        xPos = -movePx;
        invalidate();
    }

    private void animationEnd() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // A stop during the pause ends the loop.
                if (stopped) {
                    return;
                }
                // From the second pass on, copies start at x = 0 and each pass moves one period,
                // so at its end the next copy stands where the first began.
                defaultXOffset = 0.0f;
                scrollDistance = (int) (contentWidth + spaceDistance);
                scrollTime = (long) (scrollDistance * 1000f / scrollPxPerSecond);
                stop();
                stopped = false;
                animator = buildAnimator(scrollTime);
                animator.start();
            }
        }, PAUSE_TIME);
    }

    private void resetDurationScale() {
        try {
            Field f = ValueAnimator.class.getDeclaredField("sDurationScale");
            f.setAccessible(true);
            if (f.getFloat(null) != 1.0f) {
                f.setFloat(null, 1.0f);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stopped) {
            return;
        }
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        float startXOffset = defaultXOffset;
        float x;
        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        float baseline = getTextBaseline(bounds, textPaint);
        for (; ; ) {
            x = startXOffset + xPos;
            canvas.drawText(text, x, baseline, textPaint);
            startXOffset += contentWidth + spaceDistance;
            // Example: width 1000, text 400, gap 600 draws copies at offsets 0, 1000 and 2000; the
            // next offset, 3000, exceeds 2000 and ends the loop.
            if (startXOffset - defaultXOffset > Math.max(getWidth(), contentWidth) * 2) {
                break;
            }
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        onChanged();
    }

    public void setContent(String content) {
        // Empty or null content is ignored, keeping the current text and scroll.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        text = content;
        onChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The passes restart themselves, so they end with the view's window.
        stop();
        super.onDetachedFromWindow();
    }

    public void stop() {
        // Removing listeners before cancel keeps cancel from reaching animationEnd; repeat calls
        // only set the flag since animator is nulled.
        stopped = true;
        if (null != animator) {
            animator.removeUpdateListener(updateListener);
            animator.removeListener(listener);
            animator.cancel();
            animator = null;
        }
    }


    /**
     * 自适应view高度
     */
    private void calcViewHeight() {
        float height = getContentHeight();
        float screenHeight = getResources().getDisplayMetrics().heightPixels;
        height = (height > screenHeight) ? screenHeight : height;
        // Sets height to the font line height capped at screen height; getLayoutParams must
        // already be non-null.
        getLayoutParams().height = (int) height;
        requestLayout();
    }

    public void setTextSize(float textSize) {
        stop();
        this.textSize = textSize;
        textPaint.setTextSize(textSize);
        calcViewHeight();
        onChanged();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    /**
     * 获得跑马灯完整滚动一遍花费的时间
     *
     * @return 跑马灯完整滚动一遍花费的时间
     */
    public long calcDisplayLength() {
        // Example: 1000 px at 36 px/s gives 27777, so 16 + 27777 + 1000 = 28793 ms.
        long length = (long) (Math.max(contentWidth, scrollDistance) * 1000 / scrollPxPerSecond);
        //后面的1000是增加1000ms的余量
        return PAUSE_TIME + length + 1000;
    }
}
