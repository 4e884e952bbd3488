/*
 * Shows an image whose transform, while scalable, is a fit matrix followed by a user zoom matrix,
 * so a pinch zooms from 1x to 4x around the fingers and one finger pans while zoomed. fitImage
 * builds the fit, the scale listener and touch moves change the zoom, and applyMatrix combines the
 * two, moves the image back over the view and installs the result.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that, once made scalable, can be zoomed with two fingers (1x to 4x of the fitted
 * image) and moved with one finger while zoomed. The image always covers the view where it can.
 */
public class FNImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    private boolean scalable = false;
    private float zoom = 1f;
    private float lastX;
    private float lastY;
    /**
     * baseMatrix fits the drawable into the view, zoomMatrix holds pinch and pan in view pixels,
     * and drawMatrix is their product.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF imageRect = new RectF();
    private ScaleGestureDetector scaleDetector;

    public FNImageView(Context context) {
        super(context);
        init(context);
    }

    public FNImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FNImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is clamped to 1..4 and only the allowed part of the gesture's factor is
                // applied; e.g. at zoom 3.5 a factor of 1.5 gives newZoom 4 and a factor of about
                // 1.14.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                // Scaling around the focus point keeps the spot between the fingers fixed on
                // screen.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * Turning zoom off puts the image back to its fitted size.
     */
    public void setScalable(boolean scalable) {
        this.scalable = scalable;
        zoom = 1f;
        zoomMatrix.reset();
        if (scalable) {
            setScaleType(ScaleType.MATRIX);
            fitImage();
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (scalable) {
            fitImage();
        }
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // With no drawable, or before layout gives a size, there is nothing to fit; onSizeChanged
        // or setImageDrawable calls this again.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF target = new RectF(0, 0, getWidth(), getHeight());
        // CENTER scales evenly so the whole image fits and is centred, which is the 1x state.
        baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // keep the zoomed image over the view: no gap on a side where the image is larger
            imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(imageRect);
            float dx = 0;
            float dy = 0;
            // An image no wider than the view is centred; a wider one is moved only far enough to
            // close an edge gap. E.g. view 1000, image left 50, right 2050: dx = -50.
            if (imageRect.width() <= getWidth()) {
                dx = (getWidth() - imageRect.width()) / 2f - imageRect.left;
            } else if (imageRect.left > 0) {
                dx = -imageRect.left;
            } else if (imageRect.right < getWidth()) {
                dx = getWidth() - imageRect.right;
            }
            if (imageRect.height() <= getHeight()) {
                dy = (getHeight() - imageRect.height()) / 2f - imageRect.top;
            } else if (imageRect.top > 0) {
                dy = -imageRect.top;
            } else if (imageRect.bottom < getHeight()) {
                dy = getHeight() - imageRect.bottom;
            }
            // The correction also goes into zoomMatrix, so the next gesture starts from the
            // corrected place.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scalable) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only with one finger, outside a pinch and above 1x.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && zoom > 1f) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                    if (getParent() != null) {
                        // Stops parents from taking over the drag while the image moves.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The reference point moves to a pointer other than the one going up, so the next
                // move does not jump.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            default:
                break;
        }
        // ImageView still sees the touch, but returning true keeps the rest of the gesture coming
        // here.
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (scalable) {
            zoom = 1f;
            zoomMatrix.reset();
            fitImage();
        }
    }
}
