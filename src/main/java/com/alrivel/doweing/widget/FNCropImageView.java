/*
 * Draws an AppCompatImageView through a clip held by a CropShape, so the image shows only inside a
 * circle or rounded rectangle set by the caller. The shape setters store their arguments in the
 * CropShape and invalidate. The other setter names only forward to setCircleCrop or
 * setRoundRectCrop. onSizeChanged hands the view size to the shape, and draw wraps all normal
 * drawing in a save, a clip and a restore.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView drawn inside a circle or a rounded rectangle (see CropShape for the units).
 */
public class FNCropImageView extends AppCompatImageView {

    /**
     * One shape per view, written by the setters and onSizeChanged and read on every draw.
     */
    private final CropShape cropShape = new CropShape();

    public FNCropImageView(Context context) {
        super(context);
    }

    public FNCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCircleCrop(float centerX, float centerY, float radius, Path.Direction direction) {
        cropShape.setCircle(centerX, centerY, radius, direction);
        // A new shape only shows on the next draw, so a redraw is requested here.
        invalidate();
    }

    public void setCropCircle(float centerX, float centerY, float radius, Path.Direction direction) {
        setCircleCrop(centerX, centerY, radius, direction);
    }

    public void setCircleClip(float centerX, float centerY, float radius, Path.Direction direction) {
        setCircleCrop(centerX, centerY, radius, direction);
    }

    public void setClipCircle(float centerX, float centerY, float radius, Path.Direction direction) {
        setCircleCrop(centerX, centerY, radius, direction);
    }

    public void setCropShape(float centerX, float centerY, float radius, Path.Direction direction) {
        setCircleCrop(centerX, centerY, radius, direction);
    }

    public void setRoundRectCrop(float left, float top, float right, float bottom, float radiusX, float radiusY,
                                 Path.Direction direction) {
        cropShape.setRoundRect(left, top, right, bottom, radiusX, radiusY, direction);
        invalidate();
    }

    public void setCropRoundRect(float left, float top, float right, float bottom, float radiusX, float radiusY,
                                 Path.Direction direction) {
        setRoundRectCrop(left, top, right, bottom, radiusX, radiusY, direction);
    }

    public void setCropPath(float left, float top, float right, float bottom, float radiusX, float radiusY,
                            Path.Direction direction) {
        setRoundRectCrop(left, top, right, bottom, radiusX, radiusY, direction);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cropShape.setSize(w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving first and restoring to the returned count afterwards keeps this clip from
        // reaching views the parent draws later on the same canvas.
        int count = canvas.save();
        // Clipping before super.draw covers background, content and foreground alike, since
        // View.draw paints all three.
        cropShape.clip(canvas);
        super.draw(canvas);
        canvas.restoreToCount(count);
    }
}
