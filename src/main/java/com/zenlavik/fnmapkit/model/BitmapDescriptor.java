package com.zenlavik.fnmapkit.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * An image for a marker or an overlay.
 */
public class BitmapDescriptor {
    private final Bitmap bitmap;

    private BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    /**
     * Measures and lays out the view at its wanted size and draws it into a new bitmap.
     */
    public static BitmapDescriptor fromView(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
