package app.render;

import android.view.MotionEvent;

/**
 * Listener types for the touch input that steers the view.
 */
public class GlController {

    public interface OnTapListener {
        void onTap(MotionEvent event);
    }

    public interface OnGestureListener {
        void onDrag(float dx, float dy);

        void onScale(float scale);
    }
}
