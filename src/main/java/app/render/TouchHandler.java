/*
 * Turns raw touch events into drag, tap and pinch-zoom callbacks. onTouchEvent first tracks
 * whether a second finger is down, switching to zoom mode and feeding finger distances to
 * ZoomState. It then passes every event to a GestureDetector, whose scroll and tap callbacks are
 * ignored while zooming. Drags are divided by the current scale, so motion slows as the view is
 * magnified. setZoomEnabled switches ZoomState's lowest allowed scale between 1 and 3.5.
 */
package app.render;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TouchHandler {

    private GestureDetector detector;

    private GlController.OnTapListener tapListener;

    private GlController.OnGestureListener scrollListener;

    private boolean scaleEnabled;

    /**
     * NONE while at most one finger is down; ZOOM from the second finger going down until the last
     * finger lifts or the gesture is cancelled.
     */
    private int pointerMode = POINTER_MODE_NONE;

    /**
     * Last scale reported to the scroll listener; drag distances are divided by it.
     */
    private float scale = 1.f;

    private ZoomState zoom = new ZoomState();

    private static final int POINTER_MODE_NONE = 0;

    private static final int POINTER_MODE_ZOOM = 1;

    public TouchHandler(Context context) {
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (pointerMode == POINTER_MODE_ZOOM)
                    return false;

                if (scrollListener != null) {
                    // GestureDetector reports distance as previous minus current position, so it
                    // is negated. The factor 0.8 damps it and scale shrinks it further: a
                    // 100-pixel move at scale 2 reports 40.
                    scrollListener.onDrag(-distanceX * 0.8f / scale, -distanceY * 0.8f / scale);

                }

                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (pointerMode == POINTER_MODE_ZOOM)
                    return false;

                if (tapListener != null)
                    tapListener.onTap(event);
                return true;
            }
        });
    }

    /**
     * Does nothing unless scaling was enabled; otherwise the new clamped scale goes to the
     * listener and is kept for drag damping.
     */
    private void applyScale(float distance) {
        if (scaleEnabled) {
            float scale = zoom.computeScale(distance);
            if (scrollListener != null) {
                scrollListener.onScale(scale);
            }
            this.scale = scale;
        }
    }

    private static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
    }

    private void setZoomPoints(float x0, float y0, float x1, float y1) {
        zoom.setPoints(x0, y0, x1, y1);
    }

    /**
     * Drops any pinch result and returns to the base scale for the current zoom setting, 1 or 3.5,
     * then tells the listener.
     */
    public void resetScale() {
        float scale = zoom.currentScale();
        this.scale = scale;
        if (scrollListener != null) {
            scrollListener.onScale(scale);
        }
    }

    public void setScrollListener(GlController.OnGestureListener scrollmListener) {
        this.scrollListener = scrollmListener;
    }

    public void setTapListener(GlController.OnTapListener tapListener) {
        this.tapListener = tapListener;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // dispatch pointer mode
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;
            // A second finger starts zoom mode, and the distance between the first two pointers
            // becomes the reference that later moves are compared with.
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerMode = POINTER_MODE_ZOOM;
                setZoomPoints(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerMode = POINTER_MODE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pinch moves are applied only while two or more pointers remain.
                if (pointerMode == POINTER_MODE_ZOOM && event.getPointerCount() > 1) {
                    applyScale(distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1)));
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // When one of three or more fingers lifts, the reference pair is rebuilt from the
                // remaining fingers: pointers 1 and 2 if pointer 0 lifted, pointers 0 and 2 if
                // pointer 1 lifted. Lifting any other pointer keeps the old pair.
                if (pointerMode == POINTER_MODE_ZOOM && event.getPointerCount() > 2) {
                    if ((event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT) == 0) {
                        setZoomPoints(event.getX(1), event.getY(1), event.getX(2), event.getY(2));
                    } else if ((event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT) == 1) {
                        setZoomPoints(event.getX(0), event.getY(0), event.getX(2), event.getY(2));
                    }
                }
                break;
        }
        // Every event, zoom events included, also reaches the detector, whose callbacks return
        // false while in zoom mode.
        return detector.onTouchEvent(event);
    }

    public void setZoomEnabled(boolean enable) {
        zoom.setZoomedIn(enable);
    }

    /**
     * Pinch scale model. The scale moves three times as fast as the finger spread, starting from
     * the scale at the last reference reset, and is clamped to 1 to 10, or to 3.5 to 10 when
     * zoomed in.
     */
    private static class ZoomState {
        private float startDistance;

        // zoom
        private float baseScale = 1f;

        private float scale = 1f;

        private boolean zoomedIn = false;

        public float currentScale() {
            baseScale = zoomedIn ? 3.5f : 1f;
            scale = zoomedIn ? 3.5f : 1f;
            return scale;
        }

        public float computeScale(float distance) {
            // A zero reference, as before any setPoints call, is replaced by the current distance,
            // so that first step gives a pinch ratio of 1.
            if (startDistance == 0) {
                startDistance = distance;
            }
            float pinchScale = distance / startDistance;
            // Example: with base 1 and fingers spreading from 200 to 300 pixels, the ratio is 1.5
            // and the scale is 1 + 0.5 * 3 = 2.5.
            scale = baseScale + (pinchScale - 1) * 3f;
            if (zoomedIn) {
                if (scale < 3.5f) {
                    scale = 3.5f;
                } else if (scale > 10) {
                    scale = 10;
                }
            } else {
                if (scale < 1f) {
                    scale = 1f;
                } else if (scale > 10) {
                    scale = 10;
                }
            }
            return scale;
        }

        public void setPoints(float x0, float y0, float x1, float y1) {
            startDistance = TouchHandler.distance(x0, y0, x1, y1);
            // A new pinch continues from the last computed scale rather than restarting at the
            // floor.
            baseScale = scale;
        }

        public void setZoomedIn(boolean zoomedIn) {
            this.zoomedIn = zoomedIn;
            // Switching mode resets both scales to the new floor and discards any pinch result.
            scale = baseScale = zoomedIn ? 3.5f : 1f;
        }
    }
}
