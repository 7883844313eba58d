/*
 * Places caller-supplied views into two FrameLayouts: a zIndex below -1000 goes to the bottom
 * container, and any other zIndex goes to the main one. Each add records a ViewInfo and re-sorts
 * the shared list, and the child index comes from that list. Hierarchy listeners on both
 * containers keep the list in step. A removal deletes the matching entry, and an addition purges
 * entries whose weakly held views were collected. Each container must be set before views are
 * added to it, or the add returns false and the entry is dropped.
 */
package com.britenia.sunday.container;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.britenia.libs.qlog.XLog;
import com.britenia.plugin.core.IViewContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide singleton that must be used from the main thread. viewInfoList holds the views of
 * both containers, sorted by zIndex and then addTime. A view's position among its own container's
 * entries in that list is used as its child index when it is added.
 */
public class ContainerViewImpl implements IViewContainer, ViewGroup.OnHierarchyChangeListener {
    private static final String TAG = "HostContainerViewImpl";
    /**
     * Stays null until setContainer is called; until then, main-container adds and removeView
     * return false, and getPosition returns null.
     */
    private FrameLayout mContainer;
    private FrameLayout bottomContainer;
    private List<ViewInfo> viewInfoList = new ArrayList<>();

    private ContainerViewImpl() {

    }

    /**
     * This also fires for views that this class adds itself, so every add doubles as a purge of
     * collected entries.
     */
    @Override
    public void onChildViewAdded(View parent, View child) {
        XLog.Log.d(TAG, String.format("onChildViewAdded [%s]", child.getClass().getName()));
        checkLeakedViewInfo();
    }

    /**
     * 检查泄露的viewInfoList
     */
    private void checkLeakedViewInfo() {
        // Iterator.remove is used because removing inside a for-each loop would throw
        // ConcurrentModificationException.
        Iterator<ViewInfo> viewInfoIterator = viewInfoList.iterator();
        while (viewInfoIterator.hasNext()) {
            ViewInfo viewInfo = viewInfoIterator.next();
            if (viewInfo.getView() == null) {
                viewInfoIterator.remove();
                XLog.Log.w(TAG, "remove leaked view");
            }
        }
    }

    /**
     * Keeps the list in step when a child leaves either container by any route. After this class's
     * own removeView, the entry is already gone and the lookup finds nothing.
     */
    @Override
    public void onChildViewRemoved(View parent, View child) {
        XLog.Log.d(TAG, String.format("onChildViewRemoved [%s]", child.getClass().getName()));
        ViewInfo viewInfo = findViewInfoByView(child);
        if (viewInfo != null) {
            viewInfoList.remove(viewInfo);
        }
    }

    /**
     * Holder idiom: the instance is created when HOLDER is first loaded, which the JVM does once,
     * on the first call.
     */
    public static ContainerViewImpl I() {
        return HOLDER.INSTANCE;
    }

    public void setContainer(FrameLayout container) {
        if (container == null) {
            throw new NullPointerException("container is null.");
        }
        this.mContainer = container;
        mContainer.post(new Runnable() {
            @Override
            public void run() {
                XLog.Log.d(TAG, "setContainer position: " + getPosition());
            }
        });

        // A FrameLayout holds a single hierarchy listener, so this replaces any listener set
        // before.
        mContainer.setOnHierarchyChangeListener(this);
    }

    /**
     * Unlike setContainer, there is no null check here; a null argument fails at the listener call
     * with a NullPointerException.
     */
    public void setBottomContainer(FrameLayout bottomContainer) {
        this.bottomContainer = bottomContainer;
        bottomContainer.setOnHierarchyChangeListener(this);
    }

    /**
     * The entry is inserted before a container is chosen so that calcActualIndex can find its
     * sorted position. Example: zIndex -1000 goes to the main container, while -1001 goes to the
     * bottom one.
     */
    @Override
    public boolean addView(View view, Rect initPos, int zIndex) {
        assertMainThread();
        ViewInfo viewInfo = new ViewInfo(SystemClock.uptimeMillis(), view, initPos, zIndex);
        insertAndSort(viewInfo);
        if (zIndex < -1000) {
            // 底层
            return innerAddBottomView(viewInfo);
        } else {
            return innerAddView(viewInfo);
        }
    }

    /**
     * Returns screen coordinates. Example: a top-left corner at (100, 50) and a size of 800x600
     * give Rect(100, 50, 900, 650).
     */
    @Override
    public Rect getPosition() {
        assertMainThread();
        if (mContainer != null) {
            final int[] location = new int[2];
            mContainer.getLocationOnScreen(location);
            int width = mContainer.getWidth();
            int height = mContainer.getHeight();
            return new Rect(location[0], location[1], location[0] + width, location[1] + height);
        }
        return null;
    }

    /**
     * The main container must be set, even to remove a bottom view. The entry does not record
     * which container holds the view, so both are asked to remove it.
     */
    @Override
    public boolean removeView(View view) {
        assertMainThread();
        if (mContainer != null) {
            ViewInfo viewInfo = findViewInfoByView(view);
            if (viewInfo == null) {
                return false;
            }
            viewInfoList.remove(viewInfo);
            mContainer.removeView(view);
            if (bottomContainer != null) {
                bottomContainer.removeView(view);
            }
            return true;
        }
        return false;
    }

    /**
     * Null arguments return false before the thread check. pos is stored as curPos without
     * copying, even when the params are not FrameLayout params and false follows. Example:
     * Rect(10, 20, 110, 70) gives a 100x50 view at left margin 10 and top margin 20.
     */
    @Override
    public boolean resize(View view, Rect pos) {
        if (view == null || pos == null) {
            return false;
        }
        assertMainThread();
        ViewInfo viewInfo = findViewInfoByView(view);
        if (viewInfo != null) {
            viewInfo.setCurPos(pos);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                layoutParams.height = pos.height();
                layoutParams.width = pos.width();
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) layoutParams;
                frameParams.leftMargin = pos.left;
                frameParams.topMargin = pos.top;
                view.setLayoutParams(layoutParams);
                view.requestLayout();
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean innerAddView(ViewInfo viewInfo) {
        if (mContainer == null) {
            XLog.Log.w(TAG, "innerAddView::mContainer is null");
            // Dropping the entry keeps the list from holding a view that no container has.
            viewInfoList.remove(viewInfo);
            return false;
        }
        Rect pos = viewInfo.getCurPos();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pos.width(), pos.height());
        layoutParams.leftMargin = pos.left;
        layoutParams.topMargin = pos.top;
        // Bottom container entries sort first (zIndex below -1000), so they are not counted here.
        // Anything at or past the child count becomes -1, which FrameLayout treats as append.
        // Example: index 3 with 2 children appends at the end.
        int index = calcActualIndex(viewInfo) - countBottomViews();
        if (index >= mContainer.getChildCount()) {
            index = -1;
        }
        mContainer.addView(viewInfo.getView(), index, layoutParams);
        XLog.Log.d(TAG, String.format("addView [%s] OK", viewInfo.getView().getClass().getName()));
        return true;
    }

    private boolean innerAddBottomView(ViewInfo info) {
        if (bottomContainer == null) {
            XLog.Log.w(TAG, "innerAddView::bottomContainer is null");
            viewInfoList.remove(info);
            return false;
        }
        Rect pos = info.getCurPos();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pos.width(), pos.height());
        layoutParams.leftMargin = pos.left;
        layoutParams.topMargin = pos.top;
        // Bottom entries all sort before the rest, so the list index equals the index among bottom
        // children. Example: with two bottom views, a new highest-zIndex one gets index 2, which
        // equals the child count and becomes -1, an append.
        int index = calcActualIndex(info);
        if (index >= bottomContainer.getChildCount()) {
            index = -1;
        }
        bottomContainer.addView(info.getView(), index, layoutParams);
        XLog.Log.d(TAG, String.format("addView [%s] OK", info.getView().getClass().getName()));
        return true;
    }

    /**
     * 计算实际添加的index
     *
     * @param viewInfo 待添加的数据
     * @return 对应的index
     */
    private int calcActualIndex(ViewInfo viewInfo) {
        // ViewInfo does not override equals, so indexOf finds this exact entry.
        return viewInfoList.indexOf(viewInfo);
    }

    /**
     * This uses the same threshold as addView; the two must change together, or main-container
     * indices shift.
     */
    private int countBottomViews() {
        int count = 0;
        for (ViewInfo viewInfo : viewInfoList) {
            if (viewInfo.getZIndex() < -1000) {
                count++;
            }
        }
        return count;
    }

    /**
     * This also throws on a thread with no Looper, because myLooper then returns null.
     */
    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("not the ui thread.");
        }
    }


    /**
     * 排序:<br>
     * 1. 按zIndex升序<br>
     * 2. zIndex相同时按addTime升序<br>
     *
     * @param viewInfo 将要展示的view信息
     */
    private void insertAndSort(ViewInfo viewInfo) {
        // The whole list is re-sorted on each add. Comparisons are used instead of subtraction to
        // avoid overflow: Integer.MIN_VALUE minus 1 would wrap to a positive value. The sort is
        // stable, so adds within the same millisecond keep their insertion order.
        viewInfoList.add(viewInfo);
        Collections.sort(viewInfoList, new Comparator<ViewInfo>() {
            @Override
            public int compare(ViewInfo o1, ViewInfo o2) {
                if (o1.getZIndex() > o2.getZIndex()) {
                    return 1; // z 越大越靠后
                } else if (o1.getZIndex() < o2.getZIndex()) {
                    return -1;
                } else {
                    if (o1.getAddTime() > o2.getAddTime()) {
                        return 1; // 越晚添加的越靠后
                    } else if (o1.getAddTime() < o2.getAddTime()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }

    private ViewInfo findViewInfoByView(View view) {
        // Matching is by identity. Entries whose view was collected return null and so never match
        // a live view.
        for (ViewInfo viewInfo : viewInfoList) {
            if (viewInfo.getView() == view) {
                return viewInfo;
            }
        }
        return null;
    }

    private static class HOLDER {
        private static ContainerViewImpl INSTANCE = new ContainerViewImpl();
    }

}
