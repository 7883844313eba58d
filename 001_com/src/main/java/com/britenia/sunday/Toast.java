/*
 * Wraps the platform toast with an inflated custom layout, sizes its padding and text from the
 * display width, and rotates the content to match the player rotation degree. The static makeText
 * overloads go through showInternal, which requires the main thread, takes the text from a string
 * or a resource, builds the wrapper and stores it in currentToast. When showInternal yields null
 * they return an empty instance, and its methods do nothing. The rotation is applied from a
 * layout-change listener, so it takes effect only after the view has been measured; gravity moves
 * the window to the left or right edge for 90 or 270 degrees.
 */
package com.britenia.sunday;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britenia.libs.qlog.XLog;

/**
 * 自定义的 Toast，替代系统的 Toast 以实现调整宽高、调整角度、调整位置等功能
 */
public class Toast {
    /**
     * Replaced by every successful showInternal call, so it always refers to the most recently
     * built wrapper.
     */
    private static Toast currentToast;

    private TextView tvMsg;
    private final Context mContext;
    private final android.widget.Toast toast;

    /**
     * Show the view or text notification for a short period of time.  This time
     * could be user-definable.  This is the default.
     *
     * @see #setDuration
     */
    public static final int LENGTH_SHORT = 0;

    /**
     * Show the view or text notification for a long period of time.  This time
     * could be user-definable.
     *
     * @see #setDuration
     */
    public static final int LENGTH_LONG = 1;

    /**
     * Returned by makeText when nothing can be shown; because toast and tvMsg are null,
     * setMessage, setDuration, show and cancel all skip their work.
     */
    private Toast() {
        mContext = null;
        toast = null;
    }

    private Toast(Context context, String message) {
        mContext = context;
        toast = android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT);

        // 使用自定义布局覆盖原布局
        View customView = LayoutInflater.from(context).inflate(R.layout.layout_toasts, null);
        toast.setView(customView);

        tvMsg = customView.findViewById(R.id.tv_toast_msg);
        // These sizes come from dp2px, which scales by screen width rather than density; for
        // example, on a 1080-pixel-wide portrait screen, 20 gives 20 px and 24 gives 24 px.
        int hpaddingpx = dp2px(20);
        int vpaddingpx = dp2px(15);
        tvMsg.setPadding(hpaddingpx, vpaddingpx, hpaddingpx, vpaddingpx);
        tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(24));

        tvMsg.setText(message);

        //由于Toast是以dp为单位指定宽高的，在不同手机上可能会有偏差，此处Toast的宽高取实际值
        int rotation = PlayerRotateHelper.getPlayerRotateDegree();
        // Runs after every layout pass, so the real measured size (right-left by bottom-top) is
        // used instead of the dp sizes; rotation was read once at construction, so a later
        // rotation change does not affect this toast.
        customView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            View rotateView = customView.findViewById(R.id.rl_rotate_view);
            rotateView.setPadding(0,0,0, dp2px(60));
            doRotate(rotateView, new Point(right - left, bottom-top), rotation);
        });

        // 旋转角度不为0时，需要同时动态设置 toast 的位置，否则旋转角度时，toast的内容会跟着旋转
        // 由于渲染角度是根据Toast窗口中心旋转的，所以只需将位置调整至屏幕对应边即可，个别手机由于状态栏遮挡等问题可能会有小幅度偏差。
        if (rotation == 90) {
            toast.setGravity(Gravity.LEFT, 0, 0);
        } else if (rotation == 270) {
            toast.setGravity(Gravity.RIGHT, 0, 0);
        }
    }

    /**
     * Swaps width and height for 90 and 270 so the rotated view covers the same area; for example,
     * a measured 400x120 becomes layout params 120x400 before setRotation(90), while 0 or 180
     * keeps 400x120.
     */
    private void doRotate(View view, Point point, int rotation) {
        int w = point.x;
        int h = point.y;
        if (rotation == 90 || rotation == 270) {
            w = point.y;
            h = point.x;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;

        view.setLayoutParams(layoutParams);
        view.setRotation(rotation);
    }

    public void setMessage(String message) {
        if (tvMsg != null) {
            tvMsg.setText(message);
        }
    }

    public void setDuration(int duration) {
        if (toast != null) {
            toast.setDuration(duration);
        }
    }

    public void show() {
        if (toast != null) {
            toast.show();
        }
    }

    public void cancel() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Make a standard toast that just contains a text view.
     * Returns null when not called on the main thread or when there is no text to show.
     *
     * @param context     The context to use.  Usually your {@link android.app.Application}
     *                    or {@link android.app.Activity} object.
     * @param string      The text to show.  If empty, the text of stringResId is used.
     * @param stringResId The resource id of the string resource to use when string is empty.
     * @param duration    How long to display the message.  Either {@link #LENGTH_SHORT} or
     *                    {@link #LENGTH_LONG}
     */
    private static Toast showInternal(Context context, String string, int stringResId, int duration) {
        // Returns null off the main thread, so makeText hands back the inert instance and a
        // chained show() displays nothing.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            XLog.Log.w("Toast", "main thread needed");
            return null;
        }
        // The resource is used only when the string is empty and the id is positive; the String
        // overload passes 0, so empty text ends in null.
        if (TextUtils.isEmpty(string) && stringResId > 0) {
            string = context.getString(stringResId);
        }
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        currentToast = new Toast(context, string);

        currentToast.setMessage(string);
        // Replaces the LENGTH_SHORT given to the platform makeText; LENGTH_SHORT and LENGTH_LONG
        // here have the same values, 0 and 1, as the platform constants.
        currentToast.setDuration(duration);

        return currentToast;
    }


    /**
     * Make a standard toast that just contains a text view.
     *
     * @param context The context to use.  Usually your {@link android.app.Application}
     *                or {@link android.app.Activity} object.
     * @param resId   The resource id of the string resource to use.  Can be formatted text.
     * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or
     *                {@link #LENGTH_LONG}
     *
     * @throws android.content.res.Resources.NotFoundException if the resource can't be found.
     */
    public static Toast makeText(Context context, int resId, int duration) {
        Toast result = showInternal(context, null, resId, duration);
        // Never returns null, so callers can always chain show(); on failure the result is the
        // do-nothing instance.
        return result == null ? new Toast() : result;
    }

    /**
     * Make a standard toast that just contains a text view.
     *
     * @param context  The context to use.  Usually your {@link android.app.Application}
     *                 or {@link android.app.Activity} object.
     * @param text     The text to show.  Can be formatted text.
     * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or
     *                 {@link #LENGTH_LONG}
     */
    public static Toast makeText(Context context, String text, int duration) {
        Toast result = showInternal(context, text, 0, duration);
        return result == null ? new Toast() : result;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)，横屏时宽度基于1920，竖屏时宽度基于1080
     */
    private static int dp2px(int dp) {
        // Uses the system display metrics: the base is 1920 when width exceeds height (landscape)
        // and 1080 otherwise, ratio = base / width, and the result is dp / ratio truncated; for
        // example, a landscape screen 1280 px wide gives a ratio of 1.5, so 24 becomes 16 px.
        int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        int heightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
        int baseLineH = 1920;
        int baseLineW = 1080;
        baseLineW = widthPixels > heightPixels ? baseLineH : baseLineW;
        float ratio = baseLineW / (float)widthPixels;
        return (int) (dp / ratio);
    }
}
