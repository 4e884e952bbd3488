/*
 * Stand-in for the vendor VR player's panorama image view (a vendor library, not on any public
 * repository; the class name is this stand-in's own): shows the bitmap it is given stretched over
 * the view, flat, where the vendor view would project it through its VRLibrary's modes. Motion
 * control is supported when the device has a rotation vector sensor. Only the members this app
 * calls.
 */
package com.zenlavik.vr.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.zenlavik.vr.player.VRLibrary;

public class FNVRPanoramaView extends View {

    private final VRLibrary vrLibrary = new VRLibrary();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();
    private Bitmap bitmap;

    public FNVRPanoramaView(Context context) {
        super(context);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public VRLibrary getVRLibrary() {
        return vrLibrary;
    }

    public boolean getMotionSupport() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        bounds.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(bitmap, null, bounds, paint);
    }
}
