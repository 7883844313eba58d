/*
 * Shows and hides a single scrolling text banner, the mv_test MarqueeView, on request from marquee
 * calls that carry JSON options and an id. showMarquee styles and positions the view, makes it
 * visible, and posts a main-thread runnable that later stops and hides it. A new show cancels the
 * previous runnable, and dismissMarquee cancels it and hides the view only for the id last shown.
 */
package com.britenia.sunday.activities.component;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.britenia.common.MarqueeView;
import com.britenia.common.NumberUtils;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeFeatureDelegate {

    private static final String TAG = "NativeFeatureDelegate";
    private String currMarqueeId;
    private MarqueeView marqueeView;

    public NativeFeatureDelegate(Activity activity) {
        marqueeView = (MarqueeView) activity.findViewById(R.id.mv_test);
    }


    /**
     * Pending hide task, kept so that a newer show or a matching dismiss can cancel it.
     */
    private Runnable marqueeDisplayRun;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Hides without calling stop on the view, and leaves currMarqueeId set, so repeating the same
     * dismiss just hides the view again.
     */
    public void dismissMarquee(String params) {
        // showMarquee stores the id only for a marquee that it goes on to show.
        if (TextUtils.isEmpty(currMarqueeId)) {//当前的id必须存在
            return; //不存在, 结束
        }
        if (currMarqueeId.equals(params)) {//ID等于当前id 则关闭
            if (marqueeDisplayRun != null) {
                mHandler.removeCallbacks(marqueeDisplayRun);
                marqueeDisplayRun = null;
            }
            marqueeView.setVisibility(View.GONE);
        }
    }

    public void showMarquee(String content, String options, String marqueeId) {
        if (marqueeView == null) {
            return;  //view 不存在 直接退出
        }
        JSONObject optionObjs = null;
        try {
            optionObjs = new JSONObject(options);
        } catch (JSONException e) {
            XLog.Log.e(TAG, "options error");
            return; //options 不存在，或者类型不对
        }

        // optLong gives 0 when the value is missing or not a number. The call then stops, leaving
        // any running marquee and its id as they are.
        long duration = optionObjs.optLong("duration");
        if (0 == duration) {
            return;// duration 不存在，或者不正确
        }
        currMarqueeId = marqueeId;//缓存当前的id

        String mode = optionObjs.optString("mode");

        String textColor = optionObjs.optString("textColor");
        // Missing or unparseable colors fall back to black text on a white background.
        int textColorInt = parseColor(textColor, Color.BLACK);

        String backgroundColor = optionObjs.optString("backgroundColor");
        int backgroundColorInt = parseColor(backgroundColor, Color.WHITE);

        // fontSize is a fraction of the full display height, 0.05 by default: on a display 1080
        // pixels high that is 54, and setTextSize then gets 54 × 0.75 = 40.5.
        float textHeight = NumberUtils.tryParseFloat(optionObjs.optString("fontSize"), 0.05f) * getHeight();

        String position = optionObjs.optString("position");
        position = TextUtils.isEmpty(position) ? "bottom" : position;


        // Aligns the view inside its parent, which must be a LinearLayout; any unknown position
        // counts as bottom.
        switch (position) {
            case "top":
                ((LinearLayout) marqueeView.getParent()).setGravity(Gravity.TOP);
                break;
            case "center":
            case "middle":
                ((LinearLayout) marqueeView.getParent()).setGravity(Gravity.CENTER_VERTICAL);
                break;
            default:
                ((LinearLayout) marqueeView.getParent()).setGravity(Gravity.BOTTOM);
                break;
        }


        //支持快慢模式(默认中速),长度自动调整
        float speed = 2;
        // A missing or unknown mode gives the middle speed of 2.
        switch (mode) {
            case "slow":
                speed = 1;
                break;
            case "fast":
                speed = 3;
                break;
            default:
                speed = 2;
                break;

        }

        marqueeView.setBackgroundColor(backgroundColorInt);
        marqueeView.setTextColor(textColorInt);
        // The view stays hidden while it is restyled and is shown only after the hide task is
        // posted.
        marqueeView.setVisibility(View.GONE);
        marqueeView.setSpeed(speed);
        marqueeView.setTextSize(textHeight * 0.75f);
        marqueeView.setContent(content);

        //跑动时间按照速度 跑动时间自动调整
        //广告时长按照 显示时长和跑动一次时长相比,取最大值
        if (marqueeDisplayRun != null) {
            mHandler.removeCallbacks(marqueeDisplayRun);
            marqueeDisplayRun = null;
        }
        long displayLength = marqueeView.calcDisplayLength();
        marqueeDisplayRun = new Runnable() {
            @Override
            public void run() {
                marqueeView.stop();
                marqueeView.setVisibility(View.GONE);
            }
        };
        // The banner stays up for the longer of the requested duration and one full scroll:
        // duration 3000 with a display length of 8000 keeps it up for 8000 before it stops and
        // hides.
        mHandler.postDelayed(marqueeDisplayRun, Math.max(duration, displayLength));
        marqueeView.setVisibility(View.VISIBLE);
    }

    /**
     * Color.parseColor throws for empty or unknown strings, and those land on the backup color.
     */
    private static int parseColor(String value, int backup) {
        try {
            return Color.parseColor(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return backup;
    }

    private static int getHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

}
