/*
 * Puts a 500 × 1000 px SlidingUpPanelLayout around a content view and a panel, moves the panel by
 * setPanelState, show, hide and synthetic drags, and checks where the panel's top lands, the
 * content's visibility and what the listener heard. setUp fills two lists that each test reads:
 * states gets "previous>new" strings and slides gets slide offsets. With a 100 px collapsed
 * height, the panel top runs from 1000 when hidden, through 900 when collapsed and 450 when
 * anchored at 0.5, to 0 when expanded.
 */
package com.alrivel.doweing.widget.slidinguppanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A 1000 px high layout with a content view and a panel that shows 100 px when collapsed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlidingUpPanelLayoutTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SlidingUpPanelLayout layout;
    private View content;
    private View panel;
    /**
     * JUnit makes a new instance for each test, so these lists start empty every time.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Float> slides = new ArrayList<>();

    @Before
    public void setUp() {
        layout = new SlidingUpPanelLayout(context);
        // A view saves its state in saveHierarchyState only when it has an id, which the save and
        // restore test needs.
        layout.setId(View.generateViewId());
        content = new FrameLayout(context);
        panel = new FrameLayout(context);
        // The tests treat the first child as the content and the second as the panel, so the order
        // of these two calls matters.
        layout.addView(content);
        layout.addView(panel);
        layout.setPanelHeight(100);
        layout.setAnchorPoint(0.5f);
        layout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View p, float slideOffset) {
                slides.add(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View p, PanelState previousState, PanelState newState) {
                // Every state change must name the panel view itself, not the layout or the
                // content.
                assertSame(panel, p);
                states.add(previousState + ">" + newState);
            }
        });
        layout.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // The laid-out height of 1000 gives the tops checked below: the panel slides over 1000 −
        // 100 = 900 px.
        layout.layout(0, 0, 500, 1000);
    }

    @Test
    public void aPanelStartsHiddenBelowTheLayout() {
        assertEquals(PanelState.HIDDEN, layout.getPanelState());
        assertEquals(1000, panel.getTop(), 1);
        // While the panel sits at the bottom, the content is INVISIBLE; it becomes visible once
        // the panel reaches the anchor.
        assertEquals(View.INVISIBLE, content.getVisibility());
    }

    @Test
    public void eachStateMovesThePanelAndTellsTheListeners() {
        layout.setPanelState(PanelState.COLLAPSED);
        assertEquals(900, panel.getTop());
        assertEquals(View.INVISIBLE, content.getVisibility());

        layout.setPanelState(PanelState.ANCHORED);
        assertEquals(0.5f, layout.getSlideOffset(), 0.001f);
        // Anchored at offset 0.5: 900 − 0.5 × 900 = 450.
        assertEquals(450, panel.getTop());
        assertEquals(View.VISIBLE, content.getVisibility());

        layout.setPanelState(PanelState.EXPANDED);
        assertEquals(0, panel.getTop());
        layout.hide();

        assertEquals("[HIDDEN>COLLAPSED, COLLAPSED>ANCHORED, ANCHORED>EXPANDED, EXPANDED>HIDDEN]", states.toString());
        // The third offset recorded is expected to be 1, the expanded position.
        assertEquals(1f, slides.get(2), 0.001f);
        assertEquals(1000, panel.getTop(), 1);
    }

    @Test
    public void showOpensAHiddenPanelAtTheAnchorOnly() {
        // show opens a HIDDEN panel to the anchor, but from EXPANDED it leaves the state alone.
        layout.show();
        assertEquals(PanelState.ANCHORED, layout.getPanelState());
        layout.setPanelState(PanelState.EXPANDED);
        layout.show();
        assertEquals(PanelState.EXPANDED, layout.getPanelState());
    }

    @Test
    public void aRemovedListenerHearsNothing() {
        SlidingUpPanelLayout.PanelSlideListener counter = new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View p, float slideOffset) {
                throw new AssertionError();
            }

            @Override
            public void onPanelStateChanged(View p, PanelState previousState, PanelState newState) {
                throw new AssertionError();
            }
        };
        layout.addPanelSlideListener(counter);
        layout.removePanelSlideListener(counter);
        layout.setPanelState(PanelState.EXPANDED);
        // Only the listener from setUp hears HIDDEN>EXPANDED; the removed listener would have
        // thrown.
        assertEquals(1, states.size());
    }

    @Test
    public void draggingTheCollapsedPanelUpSettlesAtTheNearestState() {
        layout.setPanelState(PanelState.COLLAPSED);
        states.clear();
        long time = SystemClock.uptimeMillis();
        // y 950 lies inside the collapsed panel, whose top is at 900.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 250, 950, 0));
        // slowly, so no fling decides: 950 -> 480 is near the anchor (panel top 430)
        for (int i = 1; i <= 47; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, MotionEvent.ACTION_MOVE, 250, 950 - i * 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 4800, MotionEvent.ACTION_UP, 250, 480, 0));

        // The drag passes through DRAGGING, and on release the panel settles at the anchor (450),
        // the stop nearest its top of 430: 20 px away, against 430 px to expanded and 470 px to
        // collapsed.
        assertEquals("[COLLAPSED>DRAGGING, DRAGGING>ANCHORED]", states.toString());
        assertEquals(450, panel.getTop());
    }

    @Test
    public void aQuickFlickUpWhoseReleaseRepeatsTheLastMoveOpensTheNextStop() {
        layout.setPanelState(PanelState.COLLAPSED);
        states.clear();
        long time = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 250, 950, 0));
        // 20 px every 10 ms; 950 -> 850 alone is nearer the collapsed state
        for (int i = 1; i <= 5; i++) {
            // Five moves reach y 850 in 50 ms, an upward speed of about 2000 px/s.
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 250, 950 - i * 20, 0));
        }
        // The up comes 8 ms later at the same y as the last move, so the release adds no movement
        // of its own; the speed built up over the moves must still count as a fling.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 58, MotionEvent.ACTION_UP, 250, 850, 0));

        // A fling up from COLLAPSED stops at ANCHORED, the next stop, not at EXPANDED.
        assertEquals("[COLLAPSED>DRAGGING, DRAGGING>ANCHORED]", states.toString());
    }

    @Test
    public void touchesBesideAHiddenPanelAreNotTaken() {
        long time = SystemClock.uptimeMillis();
        // y 500 lies above the hidden panel's top of 1000, and then above the collapsed panel's
        // top of 900, so neither down is consumed.
        assertEquals(false, layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 250, 500, 0)));
        layout.setPanelState(PanelState.COLLAPSED);
        assertEquals(false, layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 250, 500, 0)));
    }

    @Test
    public void theStateIsSavedAndRestored() {
        layout.setPanelState(PanelState.EXPANDED);
        SparseArray<Parcelable> saved = new SparseArray<>();
        layout.saveHierarchyState(saved);

        layout.setPanelState(PanelState.HIDDEN);
        // HIDDEN is set first so the restore has a state to change back.
        layout.restoreHierarchyState(saved);
        assertEquals(PanelState.EXPANDED, layout.getPanelState());
    }
}
