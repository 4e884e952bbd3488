package com.zenlavik.fnmapkit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * The map view. It holds one MapController, handed out by getMapAsync, and turns touches into
 * taps, long presses, scrolling and pinch zooming of that map as its MapSettings allow. It draws
 * no map. Call onCreate, onResume, onPause and onDestroy from the owner's lifecycle.
 */
public class FNMapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MapController controller;
    private boolean resumed;
    private boolean gesture;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public FNMapView(Context context) {
        super(context);
        init(context);
    }

    public FNMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FNMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (controller != null) {
                    controller.onTap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (controller != null) {
                    controller.onLongPress(e.getX(), e.getY());
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (controller == null || !controller.getSettings().isScrollEnabled()) {
                    return false;
                }
                startGesture();
                controller.scrollBy(-distanceX, -distanceY);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (controller == null || !controller.getSettings().isZoomEnabled()) {
                    return false;
                }
                startGesture();
                controller.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    private void startGesture() {
        if (!gesture) {
            gesture = true;
            controller.onGestureStarted();
        }
    }

    /**
     * Creates the map. The saved state is not used: the map starts at its default camera.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (controller == null) {
            controller = new MapController(this);
            controller.onSizeChanged(getWidth(), getHeight());
            controller.setActive(resumed);
        }
    }

    /**
     * The map answers touches, and takes location fixes, only while resumed.
     */
    public void onResume() {
        resumed = true;
        if (controller != null) {
            controller.setActive(true);
        }
    }

    public void onPause() {
        resumed = false;
        if (controller != null) {
            controller.setActive(false);
        }
    }

    /**
     * Drops the map with everything on it. Maps asked for and not yet handed out are not handed
     * out.
     */
    public void onDestroy() {
        resumed = false;
        if (controller != null) {
            controller.setActive(false);
            controller.clear();
            controller = null;
        }
    }

    /**
     * Hands the map to the callback on the main thread, posted, once it exists (after onCreate).
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (controller != null) {
                    callback.onMapReady(controller);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (controller != null) {
            controller.onSizeChanged(w, h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (controller == null || !resumed) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gesture) {
            gesture = false;
            controller.onGestureEnded();
        }
        return true;
    }
}
