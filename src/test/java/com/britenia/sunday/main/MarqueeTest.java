/*
 * Shows a marquee at the top through showMarqueeText. Cancelling another id leaves it shown, and
 * cancelling its own id hides it. A second marquee without a position lands at the bottom and
 * hides itself after its duration. Last, a shown marquee's view is removed and the running
 * animation count must drop by one. Display frames are paused so animations advance only as the
 * test steps time.
 */
package com.britenia.sunday.main;

import android.animation.AnimationHandler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.britenia.common.MarqueeView;
import com.britenia.sunday.R;
import com.britenia.sunday.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;

/**
 * The page's marquee through the main screen's own bridge handler: showMarqueeText(text, options,
 * id) shows the scrolling text at the asked position, cancelMarqueeText(id) takes it away, and it
 * goes by itself once its time is up; its scrolling ends when it leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MarqueeTest {

    @Test
    public void pageShowsAndCancelsMarquee() throws Exception {
        // Display frames come as the main looper's time passes, as on a device; otherwise the
        // marquee's endless animation would run the clock on by itself forever.
        ShadowChoreographer.setPaused(true);
        try (StandInServer server = new StandInServer()) {
            Page page = new Page(server);
            MarqueeView marquee = page.host.top().findViewById(R.id.mv_test);
            // duration is in ms. position "top" is checked below; mode is passed but not checked.
            String options = "{\"duration\":5000,\"position\":\"top\",\"mode\":\"fast\"}";

            assertEquals("0", page.ext("showMarqueeText", "Notice to all", options, "m1"));
            page.host.step(100);
            assertEquals(View.VISIBLE, marquee.getVisibility());
            // The position is read from the parent LinearLayout's gravity, masked to its vertical
            // part so horizontal bits do not matter.
            assertEquals(Gravity.TOP, ((LinearLayout) marquee.getParent()).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
            // A cancel with a different id still answers "0" but leaves the marquee visible.
            assertEquals("0", page.ext("cancelMarqueeText", "other"));
            page.host.step(100);
            assertEquals(View.VISIBLE, marquee.getVisibility());
            assertEquals("0", page.ext("cancelMarqueeText", "m1"));
            page.host.step(100);
            assertEquals(View.GONE, marquee.getVisibility());

            // No position in these options, and the marquee goes to the bottom.
            page.ext("showMarqueeText", "Again", "{\"duration\":3000}", "m2");
            page.host.step(100);
            assertEquals(Gravity.BOTTOM, ((LinearLayout) marquee.getParent()).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
            assertEquals(View.VISIBLE, marquee.getVisibility());
            // Waits for the 3000 ms duration to run out by itself; the 60 s only bounds the wait.
            page.host.runUntil(() -> marquee.getVisibility() != View.VISIBLE, 60_000);
            assertEquals(View.GONE, marquee.getVisibility());

            // its endless passes end when it leaves the screen
            page.ext("showMarqueeText", "Once more", "{\"duration\":3000}", "m3");
            page.host.step(100);
            // Counted after this marquee started, so its own animation is included in the number.
            int running = AnimationHandler.getAnimationCount();
            ((ViewGroup) marquee.getParent()).removeView(marquee);
            page.host.step(1_000);
            // Exactly one animation fewer after 1 s means the marquee's own animation ended when
            // its view left.
            assertEquals(running - 1, AnimationHandler.getAnimationCount());
        }
    }
}
