/*
 * Draws an AppCompatTextView, background included, through the clip of a CropShape that setCrop
 * sets as a circle. setCrop stores the circle and invalidates, onSizeChanged passes the size
 * along, and draw clips around the normal drawing inside a save and a restore.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView (background included) drawn inside a circle, e.g. a round badge (see CropShape for
 * the units).
 */
public class FNCropTextView extends AppCompatTextView {

    private final CropShape cropShape = new CropShape();

    public FNCropTextView(Context context) {
        super(context);
    }

    public FNCropTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNCropTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCrop(float centerX, float centerY, float radius, Path.Direction direction) {
        cropShape.setCircle(centerX, centerY, radius, direction);
        invalidate();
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
        // Text and background are both painted by super.draw, so both are clipped.
        super.draw(canvas);
        canvas.restoreToCount(count);
    }
}
