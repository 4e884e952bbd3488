/*
 * Drives the guide singleton against a real Robolectric activity and tells whether an overlay is
 * up by counting the window decor's children. The listener records each closed step as
 * "guide/step". A tap on the overlay closes it, and after that getGuideStep reports the closed
 * step and showing that step again adds nothing. clear takes down a tip without recording a step
 * or telling listeners.
 */
package com.alrivel.doweing.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.guide.event.EventListener;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A guide step shows once; closing it is stored and told to the listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class CacheManagerTest {

    @Test
    public void aStepShowsOnceAndClosingItMovesTheGuideOn() {
        // setup() takes the activity through its start so its window and decor view exist before
        // anything is counted.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        View target = new View(activity);
        content.addView(target, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(content);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();

        final ArrayList<String> events = new ArrayList<>();
        CacheManager guides = CacheManager.getInstance();
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(int guide, int step) {
                events.add(guide + "/" + step);
            }
        };
        guides.addListener(listener);
        // Guide 1 starts with no step closed, so 0 is the baseline for the later 1.
        assertEquals(0, guides.getGuideStep(1));

        // The overlay is found as the decor child added after this count, not by id, so the count
        // must be taken right before showGuide.
        int before = decor.getChildCount();
        guides.showGuide(activity, target, 1, 1);
        assertEquals(before + 1, decor.getChildCount());
        // Index before is the first new child; assertNotSame rules out having picked up the
        // content view instead.
        View overlay = decor.getChildAt(before);
        assertNotSame(content, overlay);

        // a second step waits until the first is closed
        guides.showGuide(activity, target, 1, 2);
        assertEquals(before + 1, decor.getChildCount());

        long now = SystemClock.uptimeMillis();
        // A down and then an up at (10,10), inside the overlay, form the tap that closes the step.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // Closing removes the overlay, stores step 1 for guide 1 and tells the listener once; the
        // held-back step 2 has not appeared in its place.
        assertEquals(before, decor.getChildCount());
        assertEquals(1, guides.getGuideStep(1));
        assertEquals(1, events.size());
        assertEquals("1/1", events.get(0));

        // a step already seen does not show again
        guides.showGuide(activity, target, 1, 1);
        assertEquals(before, decor.getChildCount());

        // A tip for step 2 still shows, although showGuide held step 2 back earlier.
        guides.showTip(activity, target, 1, 2);
        assertEquals(before + 1, decor.getChildCount());
        // clear removes the tip but leaves the stored step and the listener untouched, as the next
        // two asserts check.
        guides.clear();
        assertEquals(before, decor.getChildCount());
        assertEquals(1, guides.getGuideStep(1));
        assertEquals(1, events.size());
    }
}
