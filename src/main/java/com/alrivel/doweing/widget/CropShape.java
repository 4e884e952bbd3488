package com.alrivel.doweing.widget;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * The clip shape of the FNCrop views, given in fractions of the view's size: a circle (centre x
 * and y as fractions of width and height, radius as a fraction of the shorter side) or a rounded
 * rectangle (edges as fractions of width and height, corner radii as fractions of width and
 * height). The path follows the view's size.
 */
final class CropShape {

    private static final int NONE = 0;
    private static final int CIRCLE = 1;
    private static final int ROUND_RECT = 2;

    private int kind = NONE;
    private final float[] values = new float[6];
    private Path.Direction direction = Path.Direction.CW;
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private int width;
    private int height;

    void setCircle(float centerX, float centerY, float radius, Path.Direction direction) {
        kind = CIRCLE;
        values[0] = centerX;
        values[1] = centerY;
        values[2] = radius;
        this.direction = direction;
        rebuild();
    }

    void setRoundRect(float left, float top, float right, float bottom, float radiusX, float radiusY,
                      Path.Direction direction) {
        kind = ROUND_RECT;
        values[0] = left;
        values[1] = top;
        values[2] = right;
        values[3] = bottom;
        values[4] = radiusX;
        values[5] = radiusY;
        this.direction = direction;
        rebuild();
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        rebuild();
    }

    private void rebuild() {
        path.reset();
        if (kind == CIRCLE) {
            path.addCircle(values[0] * width, values[1] * height,
                    values[2] * Math.min(width, height), direction);
        } else if (kind == ROUND_RECT) {
            rect.set(values[0] * width, values[1] * height, values[2] * width, values[3] * height);
            path.addRoundRect(rect, values[4] * width, values[5] * height, direction);
        }
    }

    /**
     * Clips the canvas to the shape; without a shape the canvas is left as it is.
     */
    void clip(Canvas canvas) {
        if (kind != NONE) {
            canvas.clipPath(path);
        }
    }
}
