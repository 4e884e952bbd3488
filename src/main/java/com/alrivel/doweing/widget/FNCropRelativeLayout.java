/*
 * Clips the whole drawing of a RelativeLayout, its background and its children, to a circle or
 * rounded rectangle held in a CropShape. Setting a shape stores it, clears the will-not-draw flag
 * so draw() is reached, and invalidates. The other rounded-rectangle setter names only forward to
 * setCropRoundRect. onSizeChanged passes the view size to the shape, and draw wraps super.draw in
 * a save, a clip and a restore.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose background and children are drawn inside a circle or a rounded
 * rectangle (see CropShape for the units).
 */
public class FNCropRelativeLayout extends RelativeLayout {

    private final CropShape cropShape = new CropShape();

    public FNCropRelativeLayout(Context context) {
        super(context);
    }

    public FNCropRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNCropRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCircleCrop(float centerX, float centerY, float radius, Path.Direction direction) {
        cropShape.setCircle(centerX, centerY, radius, direction);
        // Without a background a layout skips draw(), where the clip is made.
        setWillNotDraw(false);
        invalidate();
    }

    public void setCropRoundRect(float left, float top, float right, float bottom, float radiusX, float radiusY,
                                 Path.Direction direction) {
        cropShape.setRoundRect(left, top, right, bottom, radiusX, radiusY, direction);
        // Same reason as in setCircleCrop: the clip is made in draw(), which would otherwise be
        // skipped.
        setWillNotDraw(false);
        invalidate();
    }

    public void setRoundRectCrop(float left, float top, float right, float bottom, float radiusX, float radiusY,
                                 Path.Direction direction) {
        setCropRoundRect(left, top, right, bottom, radiusX, radiusY, direction);
    }

    public void setCropPath(float left, float top, float right, float bottom, float radiusX, float radiusY,
                            Path.Direction direction) {
        setCropRoundRect(left, top, right, bottom, radiusX, radiusY, direction);
    }

    public void setCropArea(float left, float top, float right, float bottom, float radiusX, float radiusY,
                            Path.Direction direction) {
        setCropRoundRect(left, top, right, bottom, radiusX, radiusY, direction);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cropShape.setSize(w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        int count = canvas.save();
        cropShape.clip(canvas);
        // super.draw paints the background and then dispatches to the children, so both fall
        // inside the clip.
        super.draw(canvas);
        canvas.restoreToCount(count);
    }
}
