/*
 * Checks that views added to the main container through ContainerViewImpl's shared instance land
 * in ascending zIndex order, even when a bottom container is set as well.
 */
package com.britenia.sunday.container;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertSame;

/**
 * The plugins' view container: a view goes into the main container in zIndex order, whatever the
 * bottom container holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerZOrderTest {

    @Test
    public void mainViewsKeepZOrderBesideBottomViews() {
        FrameLayout main = new FrameLayout(RuntimeEnvironment.getApplication());
        ContainerViewImpl.I().setContainer(main);
        ContainerViewImpl.I().setBottomContainer(new FrameLayout(RuntimeEnvironment.getApplication()));
        Rect pos = new Rect(0, 0, 100, 100);
        // This view with zIndex -2000 is never checked itself. The two views that follow come in
        // the order 10 then 5, so the later, lower one must be inserted before the higher one
        // rather than appended.
        ContainerViewImpl.I().addView(new View(main.getContext()), pos, -2000);
        View upper = new View(main.getContext());
        ContainerViewImpl.I().addView(upper, pos, 10);
        View lower = new View(main.getContext());
        ContainerViewImpl.I().addView(lower, pos, 5);
        // Index 0 is drawn first, so 5 at 0 and 10 at 1 is ascending order. These asserts hold
        // only if the -2000 view is not main's first child, so the test relies on a zIndex that
        // low not taking a place ahead of them in main.
        assertSame(lower, main.getChildAt(0));
        assertSame(upper, main.getChildAt(1));
    }
}
