package com.alrivel.doweing.cache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alrivel.doweing.AppPreferences;
import com.alrivel.doweing.guide.event.EventListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The first-use guides. A guide is a numbered series of steps; each step points at one view with
 * a dimmed overlay that leaves the view clear, and a tap closes it. How many steps of each guide
 * the user has seen is stored, so a step shows once. Closing a step tells the EventListeners
 * (guide, step), so a screen can go on to its next step.
 */
public class CacheManager {

    private static final String KEY_GUIDE_STEP = "guide_step_";

    private static CacheManager instance;

    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private GuideOverlay showing;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * The number of steps of the guide already seen, 0 for none.
     */
    public int getGuideStep(int guide) {
        return AppPreferences.getInt(KEY_GUIDE_STEP + guide, 0);
    }

    /**
     * Shows step (counted from 1) of the guide over target, unless that step was already seen or
     * another step is showing.
     */
    public void showGuide(Activity activity, View target, int guide, int step) {
        if (activity == null || target == null || activity.isFinishing()) return;
        if (getGuideStep(guide) >= step || showing != null) return;
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        showing = new GuideOverlay(activity, target, guide, step);
        root.addView(showing, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showTip(Activity activity, View target, int guide, int step) {
        showGuide(activity, target, guide, step);
    }

    public void addListener(EventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Takes away a step still showing, without counting it as seen, and drops the listeners.
     */
    public void clear() {
        if (showing != null) {
            showing.remove();
            showing = null;
        }
        listeners.clear();
    }

    private void onStepClosed(GuideOverlay overlay) {
        if (showing != overlay) return;
        showing = null;
        overlay.remove();
        if (getGuideStep(overlay.guide) < overlay.step) {
            AppPreferences.putInt(KEY_GUIDE_STEP + overlay.guide, overlay.step);
        }
        for (EventListener listener : listeners) {
            listener.onEvent(overlay.guide, overlay.step);
        }
    }

    /**
     * Dims the whole window except a rounded box around the target, outlined in white.
     */
    private class GuideOverlay extends View {
        final int guide;
        final int step;
        private final View target;
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF hole = new RectF();
        private final int[] overlayOnScreen = new int[2];
        private final int[] targetOnScreen = new int[2];

        GuideOverlay(Context context, View target, int guide, int step) {
            super(context);
            this.target = target;
            this.guide = guide;
            this.step = step;
            dimPaint.setColor(Color.argb(0xB0, 0, 0, 0));
            outlinePaint.setColor(Color.WHITE);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            getLocationOnScreen(overlayOnScreen);
            target.getLocationOnScreen(targetOnScreen);
            float margin = 8 * getResources().getDisplayMetrics().density;
            float left = targetOnScreen[0] - overlayOnScreen[0];
            float top = targetOnScreen[1] - overlayOnScreen[1];
            hole.set(left - margin, top - margin,
                    left + target.getWidth() + margin, top + target.getHeight() + margin);

            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addRoundRect(hole, margin, margin, Path.Direction.CW);
            canvas.drawPath(path, dimPaint);
            canvas.drawRoundRect(hole, margin, margin, outlinePaint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onStepClosed(this);
            }
            return true;
        }

        void remove() {
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        }
    }
}
