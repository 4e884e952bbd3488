package com.alrivel.doweing.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Follows one touch gesture from its down event: the gesture counts as a drag once a tracked
 * event has moved farther than the touch slop from where it went down.
 */
public class GestureTracker {

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean started;
    private boolean dragging;

    public GestureTracker(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Takes an event of the gesture; the first one (or a down event) marks where it started.
     */
    public void track(MotionEvent event) {
        if (!started || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            started = true;
            dragging = false;
            downX = event.getX();
            downY = event.getY();
            return;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (dx * dx + dy * dy > (float) touchSlop * touchSlop) {
            dragging = true;
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * The distance in pixels a touch may move before it counts as a drag.
     */
    public int getTouchSlop() {
        return touchSlop;
    }
}
