/*
 * Lets the user pick a square part of a picture file and saves it as a new JPEG. start creates the
 * fragment, sets its target and source path, and shows it. onCreateView decodes the file once into
 * bitmap and builds a CropView, which fits the picture into the view and keeps a draggable square
 * frame inside it. On save, the frame is mapped back to bitmap pixels, that region is written to a
 * new file, and the path goes to the target fragment before the screen closes. The fragment and
 * its view share bitmap, which onDestroy recycles.
 */
package com.alrivel.doweing.fragment.cropping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.FNActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops a picture to a square: the picture is shown whole with a square frame over it, which the
 * user drags to the part to keep. "Save" writes that part as a JPEG under the app's gallery
 * folder and hands its path to the target fragment under "EXTRA_MEDIA_PATH".
 */
public class CropFragment extends BaseFragment {

    /**
     * The longer side of the picture is decoded down to about this many pixels.
     */
    private static final int MAX_SIDE = 2048;

    /**
     * start sets this before the fragment is shown; onCreateView reads it to decode the picture.
     */
    private String srcPath;
    /**
     * Decoded in onCreateView and kept until onDestroy, so a recreated view reuses it instead of
     * decoding again. It is null if decoding failed, and then saving, layout and drawing all
     * return early.
     */
    private Bitmap bitmap;
    private CropView cropView;

    public static void start(String srcPath, BaseFragment target, int requestCode) {
        CropFragment fragment = new CropFragment();
        fragment.setTargetFragment(target, requestCode);
        fragment.srcPath = srcPath;
        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * The first pass reads only the size; the sample size then doubles until the longer side fits.
     * Example: a 5000x3000 file gives 5000, then 2500, then 1250 at sample size 4, so about
     * 1250x750 is decoded.
     */
    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    private void save() {
        if (bitmap == null) {
            return;
        }
        Rect crop = cropView.getCropRect();
        // createBitmap can return bitmap itself when the rectangle covers the whole picture. That
        // is why the finally block recycles only a distinct copy.
        Bitmap cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
        // The time in milliseconds makes each save a new file rather than overwriting an earlier
        // crop.
        File file = new File(MyApplication.storageDir, "gallery/crop_" + System.currentTimeMillis() + ".jpg");
        File parent = file.getParentFile();
        // If the folder cannot be made, save stops without a message and the screen stays open.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), "Could not save the picture", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            if (cropped != bitmap) {
                cropped.recycle();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("EXTRA_MEDIA_PATH", file.getAbsolutePath());
        if (getTargetFragment() instanceof BaseFragment) {
            ((BaseFragment) getTargetFragment()).deliverResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        // The target may already have left with this screen on top; then this does nothing.
        close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locking the drawer closed keeps edge swipes from opening it over this screen.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkMainThread();
                onBackPressed();
            }
        });
        actionBar.setTitle(getString(R.string.title_edit_content), Gravity.CENTER, null);
        actionBar.setRightText(getString(R.string.confirm_save),
                ContextCompat.getColor(requireContext(), R.color.dw_primary), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        save();
                    }
                });
        actionBar.show();

        if (bitmap == null) {
            bitmap = decode(srcPath);
        }
        // Each call makes a new CropView. Its rectangles are set in onSizeChanged, so the frame
        // exists only after the first layout.
        cropView = new CropView(requireContext());
        cropView.setBackgroundColor(Color.BLACK);
        return cropView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycled here, after the view is gone, because CropView draws from this same bitmap.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * The picture fitted into the view, dimmed outside a square frame that follows the finger.
     */
    private class CropView extends View {

        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF imageRect = new RectF();
        private final RectF frame = new RectF();
        private float lastX;
        private float lastY;

        CropView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (bitmap == null) {
                return;
            }
            // Fits the whole picture in the view and centres it. Example: a 1080x1920 view and a
            // 1250x750 bitmap give scale 0.864, a 1080x648 image whose top is at 636, and a
            // 648-pixel frame from x 216 to 864.
            float scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
            float width = bitmap.getWidth() * scale;
            float height = bitmap.getHeight() * scale;
            imageRect.set((w - width) / 2, (h - height) / 2, (w + width) / 2, (h + height) / 2);
            // The frame starts as large as the shorter side allows, so it already touches two
            // opposite edges of the picture.
            float side = Math.min(width, height);
            frame.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
                    imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    // Returning true on down is what makes the view receive the move events that
                    // follow.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Each move shifts the frame by the finger's change since the last event, then
                    // clamps it. Example: with frame.left at 216 and imageRect.left at 0, a dx of
                    // -300 becomes -216, stopping the frame at the left edge.
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    // The frame stays inside the picture.
                    dx = Math.max(imageRect.left - frame.left, Math.min(imageRect.right - frame.right, dx));
                    dy = Math.max(imageRect.top - frame.top, Math.min(imageRect.bottom - frame.bottom, dy));
                    frame.offset(dx, dy);
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        /**
         * The frame in the picture's pixels.
         */
        Rect getCropRect() {
            // Needs imageRect from onSizeChanged; scale converts view pixels to bitmap pixels.
            // Example: 1250 / 1080 ≈ 1.157, so a 648-pixel frame becomes a 750-pixel square.
            float scale = bitmap.getWidth() / imageRect.width();
            int left = Math.round((frame.left - imageRect.left) * scale);
            int top = Math.round((frame.top - imageRect.top) * scale);
            // Rounding can make the side or offset one pixel too large. Clamping the side to the
            // bitmap's shorter side, and then the corner to the room left, keeps the rectangle
            // inside the bitmap, as createBitmap requires, and at least one pixel wide.
            int side = Math.max(1, Math.min(Math.round(frame.width() * scale),
                    Math.min(bitmap.getWidth(), bitmap.getHeight())));
            left = Math.max(0, Math.min(left, bitmap.getWidth() - side));
            top = Math.max(0, Math.min(top, bitmap.getHeight() - side));
            return new Rect(left, top, left + side, top + side);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap == null) {
                return;
            }
            // Alpha is reset because the dimming below left this same paint at 128 on the previous
            // draw.
            paint.setAlpha(255);
            canvas.drawBitmap(bitmap, null, imageRect, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setAlpha(128);
            // The top and bottom strips span the full width and the side strips only the frame's
            // height, so no area is dimmed twice and the frame stays clear.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, paint);
            canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, paint);
            canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, paint);
            canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, paint);

            paint.setStyle(Paint.Style.STROKE);
            // Drawn last so the white outline sits on top of both the picture and the dimmed
            // strips.
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
            canvas.drawRect(frame, paint);
        }
    }
}
