/*
 * Base for the app's dialogs. Both constructors strip the title bar and make the window background
 * transparent. Subclasses get two helpers that read the screen size point from DesignResource to
 * size or orient their layouts.
 */
package com.britenia.sunday;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * 弹窗基类：无标题、透明背景，内容和大小由子类的布局决定
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
        initWindow();
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        initWindow();
    }

    /**
     * The layouts bring their own title and background, so the window shows neither.
     */
    private void initWindow() {
        // requestWindowFeature must run before any content is set. Doing it in the constructor
        // puts it ahead of a subclass's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * 屏幕水平方向的像素数。Uses the matched viewport when there is one, otherwise the real
     * display size.
     */
    protected int getHorizontalPixels(Context context) {
        Point point = DesignResource.getScreenSizePoint(context);
        return point.x;
    }

    /**
     * 是否竖屏. Portrait means strictly taller than wide, like App.isVerticalScreen().
     */
    protected boolean isVerticalScreen(Context context) {
        Point point = DesignResource.getScreenSizePoint(context);
        // A square screen, e.g. 1080x1080, counts as not vertical.
        return point.y > point.x;
    }
}
