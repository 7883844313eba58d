/*
 * Per-view record: the add time and zIndex used for sorting, a weak reference so the container
 * list does not keep the view alive, and the view's current rectangle.
 */
package com.britenia.sunday.container;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;

public class ViewInfo {
    /**
     * 添加时间
     */
    private long addTime;
    private WeakReference<View> view;
    /**
     * 当前位置
     */
    private Rect curPos;
    /**
     * 进入时的初始位置
     */
    private Rect initPos;

    private int zIndex;

    public ViewInfo(long addTime, View view, Rect initPos, int zIndex) {
        this.addTime = addTime;
        this.view = new WeakReference<>(view);
        this.zIndex = zIndex;
        // initPos is a copy of the caller's Rect, and curPos starts as that same object until
        // setCurPos replaces it without copying.
        this.initPos = new Rect(initPos);
        curPos = this.initPos;
    }

    public void setCurPos(Rect curPos) {
        this.curPos = curPos;
    }

    public View getView() {
        return view.get();
    }

    public int getZIndex() {
        return zIndex;
    }

    public long getAddTime() {
        return addTime;
    }

    public Rect getCurPos() {
        return curPos;
    }

}
