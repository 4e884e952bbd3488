/*
 * Shows a photo either as a flat ImageView that can be panned and zoomed, or inside a panorama
 * view, and hosts the settings and scale buttons inflated from a control layout. setImage stores
 * the bitmap, works out a display mode from the picture's proportions, saves it under
 * "vr_display_mode" and calls refreshDisplay. refreshDisplay reads the stored modes back from
 * AppPreferences. It then either swaps in the panorama view and sends it numeric projection,
 * display and interaction codes, or falls back to showPlainImage, and in both cases finishes by
 * starting user control. In flat mode, onMeasure computes a fit-to-view scale and onTouchEvent
 * drags and pinches a shared Matrix, which layoutImage keeps centred or pinned to the edges and
 * whose bounds the getters report.
 */
package com.alrivel.doweing.vrimageview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.alrivel.doweing.AppPreferences;
import com.alrivel.doweing.AppPreferences.VRControlMode;
import com.alrivel.doweing.AppPreferences.VRDisplayMode;
import com.alrivel.doweing.AppPreferences.VRFisheyesMode;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.R;
import com.alrivel.doweing.util.GestureTracker;
import com.alrivel.doweing.util.Logger;

public class FNVRImageView extends FrameLayout {

    /**
     * These ordinals are compared with the int stored under "vr_display_mode", which detectVRMode2
     * produces and refreshDisplay reads back.
     */
    public static final int MODE_NORMAL_VALUE = VRDisplayMode.MODE_NORMAL.ordinal();
    public static final int MODE_SINGLE_FISHEYES_VALUE = VRDisplayMode.MODE_SINGLE_FISHEYES.ordinal();
    /**
     * Static, so one value is shared by every instance; setImage overwrites it from preferences on
     * each call.
     */
    private static int fisheyesMode;
    public static final int MODE_HALF_DEWARP_VALUE = VRDisplayMode.MODE_HALF_DEWARP.ordinal();
    public static final int MODE_FULL_DEWARP_VALUE = VRDisplayMode.MODE_FULL_DEWARP.ordinal();

    private Context context;
    private ImageView settingsButton;
    private ImageView scaleButton;
    private View.OnClickListener scaleListener;
    private View seekLayout;
    private ImageSettingLayout settingLayout;
    private OnVRImageListener vrImageListener;
    private ImageView imageView;
    private com.zenlavik.vr.player.view.FNVRPanoramaView vrView;
    private Bitmap bitmap;
    /**
     * Current transform of the flat image; touch handling, resetMatrix and layoutImage all write
     * it before pushing it to imageView.
     */
    private Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken when a finger goes down, so each move is rebuilt from the gesture's
     * start rather than added on top of the previous move.
     */
    private Matrix savedMatrix = new Matrix();

    /**
     * minScale is the fit-to-view scale set in onMeasure; clampImage resets to it when a pinch
     * ends below it.
     */
    private float intrinsicWidth, intrinsicHeight, minScale = 1f;

    /**
     * 0 means no gesture, 1 a one-finger drag, 2 a pinch.
     */
    private int touchMode = 0;
    private PointF downPoint = new PointF();
    private PointF midPoint = new PointF();

    private float oldDistance = 1f;
    /**
     * Size from the last onMeasure, so the matrix is reset only when the view size actually
     * changes.
     */
    private int lastWidth, lastHeight;
    /**
     * Bounds of the displayed image after the last layoutImage, exposed through the getters below.
     */
    private float imgWidth, imgHeight, imgTop, imgBottom, imgLeft, imgRight;

    private GestureTracker gestureTracker;
    /**
     * Set by a second finger and cleared only on the next ACTION_DOWN, so isGestureActive stays
     * true for the rest of a multi-finger gesture.
     */
    private boolean multiTouch;

    /**
     * Distance between the first two pointers; for example, pointers at (0,0) and (30,40) give 50.
     * The event must have at least two pointers.
     */
    private float spacing(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the halfway point between the first two pointers into the given PointF, which is
     * reused for every event.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        point.set(x, y);
    }

    /**
     * The scale button is removed from layout, and the settings button and seek bar start
     * invisible until setControllerShown reveals them.
     */
    private void bindViews(View layout) {
        settingLayout = (ImageSettingLayout) layout.findViewById(R.id.vr_image_setting);
        seekLayout = layout.findViewById(R.id.ll_seek);
        settingsButton = (ImageView) layout.findViewById(R.id.img_settings);
        scaleButton = (ImageView) layout.findViewById(R.id.img_scale);
        scaleButton.setVisibility(View.GONE);
        settingsButton.setOnClickListener(clickListener);
        scaleButton.setOnClickListener(clickListener);
        settingsButton.setVisibility(View.INVISIBLE);
        seekLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Shared by the settings and scale buttons and tells them apart by view id.
     */
    private View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.img_settings) {
                // The settings panel opens only when this view is at least half the screen height;
                // a shorter view gets a toast instead. The context must be an Activity for the
                // cast below.
                DisplayMetrics outMetrics = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                if (getHeight() < (outMetrics.heightPixels)/2) {
                    MyApplication.showToast(R.string.msg_switch_to_full_screen, Toast.LENGTH_SHORT);
                } else if (settingLayout.isShown()) {
                    settingLayout.hide();
                } else {
                    settingLayout.show(FNVRImageView.this);
                }
            } else if (id == R.id.img_scale && scaleListener != null) {
                scaleListener.onClick(v);
            }

        }
    };

    /**
     * Off by default, so touches go to FrameLayout's own handling and the flat image cannot be
     * panned or zoomed.
     */
    private boolean scalable = false;

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public FNVRImageView(Context context) {
        super(context);
        this.context = context;
        // Inflating with this view as root attaches the control layout's children directly to this
        // FrameLayout.
        View view = LayoutInflater.from(this.context).inflate(R.layout.ui_vr_image_ctrl, this, true);
        imageView = new ImageView(this.context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        bindViews(view);

        // Index 0 puts the image below the inflated controls in drawing order.
        addView(imageView, 0);
    }

    public FNVRImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        View view = LayoutInflater.from(this.context).inflate(R.layout.ui_vr_image_ctrl, this, true);
        imageView = new ImageView(this.context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        bindViews(view);

        addView(imageView, 0);
    }

    /**
     * Maps angle values 0, 1 and 2 to a projection code; any other value sends nothing and returns
     * false. setImageModeC, D, E and F follow the same pattern with other codes.
     */
    private boolean setImageMode(int mode) {
        boolean isSuccessful = false;
        switch (mode) {
            case 0:
                isSuccessful = runVRLibraryC((Activity) context, 203);
                break;
            case 1:
                isSuccessful = runVRLibraryC((Activity) context, 206);
                break;
            case 2:
                isSuccessful = runVRLibraryC((Activity) context, 209);
        }
        return isSuccessful;
    }

    /**
     * Sends a display-mode code to the panorama view's library and returns false when the panorama
     * view or its library does not exist yet.
     */
    private boolean runVRLibraryB(Activity activity, int type) {
        boolean isSuccessful = false;
        if (vrView != null) {
            if (vrView.getVRLibrary() != null) {
                vrView.getVRLibrary().switchDisplayMode(activity, type);
                isSuccessful = true;
            }
        }
        return isSuccessful;
    }

    /**
     * Same as runVRLibraryB but for projection-mode codes.
     */
    private boolean runVRLibraryC(Activity activity, int type) {
        boolean isSuccessful = false;
        if (vrView != null) {
            if (vrView.getVRLibrary() != null) {
                vrView.getVRLibrary().switchProjectionMode(activity, type);
                isSuccessful = true;
            }
        }
        return isSuccessful;
    }

    private boolean setImageModeC(int mode) {
        boolean isSuccessful = false;
        switch (mode) {
            case 0:
                isSuccessful = runVRLibraryC((Activity) context, 202);
                break;
            case 1:
                isSuccessful = runVRLibraryC((Activity) context, 205);
                break;
            case 2:
                isSuccessful = runVRLibraryC((Activity) context, 208);
        }
        return isSuccessful;
    }

    private boolean setImageModeD(int mode) {
        boolean b = false;
        switch (mode) {
            case 0:
                b = runVRLibraryC((Activity) context, 201);
                break;
            case 1:
                b = runVRLibraryC((Activity) context, 204);
                break;
            case 2:
                b = runVRLibraryC((Activity) context, 207);
        }
        return b;
    }

    private boolean setImageModeE(int mode) {
        boolean b = false;
        switch (mode) {
            case 0:
                b = runVRLibraryC((Activity) context, 223);
                break;
            case 1:
                b = runVRLibraryC((Activity) context, 216);
                break;
            case 2:
                b = runVRLibraryC((Activity) context, 227);
        }
        return b;
    }

    private boolean setImageModeF(int mode) {
        boolean b = false;
        switch (mode) {
            case 0:
                b = runVRLibraryC((Activity) context, 214);
                break;
            case 1:
                b = runVRLibraryC((Activity) context, 220);
                break;
            case 2:
                b = runVRLibraryC((Activity) context, 225);
        }
        return b;
    }

    public void setImage(Bitmap bitmap, String size) {
        this.bitmap = bitmap;
        // The angle and vrSettings read below are read again by refreshDisplay, which makes the
        // actual mode decisions.
        fisheyesMode = AppPreferences.getInt("vr_fisheyes_mode", VRFisheyesMode.MODE_360_VR.ordinal());
        int vrSettings = AppPreferences.getInt("vr_settings", 0);
        int angle = AppPreferences.getInt("vr_direction", 0);

        //Set display mode
        if (fisheyesMode == 0) {
            // Value 0 puts the bitmap straight into the flat ImageView; any other value attaches
            // the panorama view instead.
            imageView.setImageBitmap(bitmap);

        } else {
            applyBitmap(bitmap);
        }

        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // A size string in "WxH" form, such as "3840x1920", replaces the bitmap's own size for
            // detection. A string without an "x" or with non-numeric parts leaves the bitmap's
            // size in place.
            if (size != null && size.length() > 0) {
                String[] s = size.split("x");
                try {
                    if (s.length > 1) {
                        int pw = Integer.parseInt(s[0]);
                        int ph = Integer.parseInt(s[1]);
                        w = pw;
                        h = ph;
                    }
                } catch (NumberFormatException nfe) {
                }
            }
            // The detected mode is saved only when a bitmap is present; with a null bitmap the
            // previously stored mode is reused by refreshDisplay.
            int vrMode = detectVRMode2(w, h);
            AppPreferences.putInt("vr_display_mode", vrMode);
        }
        refreshDisplay();
    }

    /**
     * Square pictures count as a single fisheye, and pictures exactly twice as wide as high count
     * as dewarp. For example, 1920x960 gives half dewarp, 3840x1920 gives full dewarp, and
     * 1600x900 or any non-positive size stays normal.
     */
    private int detectVRMode2(int picWidth, int picHeight) {
        int vrMode = MODE_NORMAL_VALUE;
        if (picWidth > 0 && picHeight > 0) {
            if (picWidth == picHeight) {
                vrMode = MODE_SINGLE_FISHEYES_VALUE;
            } else if (picWidth == picHeight * 2) {
                if (picWidth <= 1920 && picHeight <= 1080) {
                    vrMode = MODE_HALF_DEWARP_VALUE;
                } else {
                    vrMode = MODE_FULL_DEWARP_VALUE;
                }
            }
        }
        Logger.info("FNVRImageView", "detectVRMode(): VR Mode = " + vrMode + ", width = " + picWidth + ", height = " + picHeight);
        return vrMode;
    }

    public void refreshDisplay() {
        // This local fisheyesMode is read fresh from preferences, separately from the static field
        // of the same name.
        int displayMode = AppPreferences.getInt("vr_display_mode", 0);
        int fisheyesMode = AppPreferences.getInt("vr_fisheyes_mode", VRFisheyesMode.MODE_360_VR.ordinal());
        int vrSettings = AppPreferences.getInt("vr_settings", 0);
        int angle = AppPreferences.getInt("vr_direction", 0);

        // Only the three panoramic display modes can switch the panorama view on; normal mode
        // always falls through to the flat image.
        if (displayMode == VRDisplayMode.MODE_SINGLE_FISHEYES.ordinal()
                || displayMode == VRDisplayMode.MODE_HALF_DEWARP.ordinal()
                || displayMode == VRDisplayMode.MODE_FULL_DEWARP.ordinal()) {
            if (fisheyesMode != VRFisheyesMode.MODE_NORMAL.ordinal()) {
                //VR mode on
                if (fisheyesMode == VRFisheyesMode.MODE_360_VR.ordinal()) {
                    // The display mode chooses the projection codes in setDisplayModeB, and the
                    // stored vr_settings value chooses the display code in setControlMode.
                    setDisplayModeB(angle, displayMode);
                    setControlMode(vrSettings);
                } else if (fisheyesMode == VRFisheyesMode.MODE_SEGMENTATION_4IN1.ordinal()) {
                    setDisplayModeB(angle, displayMode);
                    setControlMode(vrSettings);
                    // The segmentation mode also reattaches the panorama view and sends its extra
                    // reload codes.
                    reloadImage();
                } else if (fisheyesMode == VRFisheyesMode.MODE_BALL.ordinal()) {
                    // The ball branch uses the other projection table and forces control value 0.
                    setDisplayMode(angle, displayMode);
                    setControlMode(0);
                } else if (fisheyesMode == VRFisheyesMode.MODE_ASTEROID.ordinal()) {
                    // The asteroid branch sends only its single projection code and no angle-based
                    // code.
                    enableFullVR();
                    setControlMode(0);
                } else if (fisheyesMode == VRDisplayMode.MODE_HALF_DEWARP.ordinal() || fisheyesMode == VRDisplayMode.MODE_FULL_DEWARP.ordinal()) {
                    setDisplayModeB(angle, displayMode);
                    setControlMode(vrSettings);
                }

            } else {
                //VR Mode off
                showPlainImage();
            }
        } else {
            //VR Mode off
            showPlainImage();
        }
        //default start user control
        startVRControl((Activity) getContext());
    }

    /**
     * Only value 1 selects code 102; every other value, including out-of-range ones, selects 101.
     * The listener is notified even when the panorama view is missing.
     */
    public boolean setControlMode(int controlMode) {
        boolean isSuccessful = false;
        if (controlMode == 1) {
            isSuccessful = runVRLibraryB((Activity) context, 102);
        } else {
            isSuccessful = runVRLibraryB((Activity) context, 101);
        }
        if (vrImageListener != null) {
            vrImageListener.onChanged();
        }
        return isSuccessful;
    }

    /**
     * Attaches the panorama view first so the library exists, then picks setImageMode for the two
     * dewarp modes and setImageModeE for anything else.
     */
    public boolean setDisplayMode(int angle, int mode) {
        boolean isSuccessful = false;
        applyBitmap(bitmap);
        if (mode == MODE_HALF_DEWARP_VALUE
                || mode == MODE_FULL_DEWARP_VALUE) {
            isSuccessful = setImageMode(angle);
        } else {
            isSuccessful = setImageModeE(angle);
        }
        if (vrImageListener != null) {
            vrImageListener.onChanged();
        }
        return isSuccessful;
    }

    /**
     * Like setDisplayMode, but with separate tables for half dewarp, full dewarp and everything
     * else.
     */
    public boolean setDisplayModeB(int angle, int mode) {
        boolean isSuccessful = false;
        applyBitmap(bitmap);
        if (mode == MODE_HALF_DEWARP_VALUE) {
            isSuccessful = setImageModeD(angle);
        } else if (mode == MODE_FULL_DEWARP_VALUE) {
            isSuccessful = setImageModeC(angle);
        } else {
            isSuccessful = setImageModeF(angle);
        }
        if (vrImageListener != null) {
            vrImageListener.onChanged();
        }
        return isSuccessful;
    }

    /**
     * Only angles 1 and 3 send a code; other angles return false but still notify the listener.
     */
    public boolean setMotionMode(int angle, boolean on) {
        boolean isSuccessful = false;
        if (on) {
            switch (angle) {
                case 1:
                    isSuccessful = runVRLibraryC((Activity) context, 204);
                    break;
                case 3:
                    isSuccessful = runVRLibraryC((Activity) context, 206);
            }
        } else {
            switch (angle) {
                case 1:
                    isSuccessful = runVRLibraryC((Activity) context, 220);
                    break;
                case 3:
                    isSuccessful = runVRLibraryC((Activity) context, 216);
            }
        }
        if (vrImageListener != null) {
            vrImageListener.onChanged();
        }
        return isSuccessful;
    }

    /**
     * Same shape as setMotionMode with a different set of codes; angles other than 1 and 3 send
     * nothing.
     */
    public boolean setTouchModeC(int angle, boolean on) {
        boolean isSuccessful = false;
        if (on) {
            switch (angle) {
                case 1:
                    isSuccessful = runVRLibraryC((Activity) context, 201);
                    break;
                case 3:
                    isSuccessful = runVRLibraryC((Activity) context, 203);
            }
        } else {
            switch (angle) {
                case 1:
                    isSuccessful = runVRLibraryC((Activity) context, 214);
                    break;
                case 3:
                    isSuccessful = runVRLibraryC((Activity) context, 223);
            }
        }
        if (vrImageListener != null) {
            vrImageListener.onChanged();
        }
        return isSuccessful;
    }

    public boolean setTouchModeB(int angle, boolean on) {
        boolean isSuccessful = false;
        if (on) {
            switch (angle) {
                case 1:
                    isSuccessful = runVRLibraryC((Activity) context, 207);
                    break;
                case 3:
                    isSuccessful = runVRLibraryC((Activity) context, 209);
            }
        } else {
            switch (angle) {
                case 1:
                    isSuccessful = runVRLibraryC((Activity) context, 225);
                    break;
                case 3:
                    isSuccessful = runVRLibraryC((Activity) context, 227);
            }
        }
        if (vrImageListener != null) {
            vrImageListener.onChanged();
        }
        return isSuccessful;
    }

    /**
     * The result reflects only the display-mode call, not the projection call made just before it.
     */
    public boolean reloadImage() {
        boolean isSuccessful = false;
        applyBitmap(bitmap);
        if (vrImageListener != null) {
            vrImageListener.onChanged();
        }
        runVRLibraryC((Activity) context, 229);
        isSuccessful = runVRLibraryB((Activity) context, 104);
        return isSuccessful;
    }

    /**
     * Unlike the other mode setters, this does not notify the listener.
     */
    public boolean enableFullVR() {
        boolean isSuccessful = false;
        isSuccessful = runVRLibraryC((Activity) context, 236);
        return isSuccessful;
    }

    /**
     * Does nothing and returns false when no bitmap is set. The panorama view is only detached and
     * keeps its reference, so applyBitmap can re-add it later.
     */
    public boolean showPlainImage() {
        boolean isSuccessful = false;
        if (bitmap != null) {
            if (vrView != null) {
                removeView(vrView);
            }
            // Removing and re-adding imageView at index 0 keeps it below the controls and avoids
            // adding it twice.
            removeView(imageView);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(VISIBLE);
            addView(imageView, 0);
            isSuccessful = true;

            if (vrImageListener != null) {
                vrImageListener.onChanged();
            }
        }
        return isSuccessful;
    }

    public boolean startVRControl(Activity activity) {
        boolean isSuccessful = false;
        // When the panorama view reports no motion support, the stored control mode is overridden
        // with value 1.
        int vrControlMode = AppPreferences.getInt("vr_control", 0);
        if (vrView != null) {
            if (!vrView.getMotionSupport()) {
                vrControlMode = 1;
            }
        }
        // Maps the three control-mode ordinals to interaction codes 3, 2 and 1; any other stored
        // value sends nothing and returns false.
        if (vrControlMode == VRControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()) {
            isSuccessful = startVRMotion(activity, 3);
        } else if (vrControlMode == VRControlMode.CONTROL_MOTION.ordinal()) {
            isSuccessful = startVRMotion(activity, 2);
        } else if (vrControlMode == VRControlMode.CONTROL_TOUCH.ordinal()) {
            isSuccessful = startVRMotion(activity, 1);
        }
        if (vrImageListener != null) {
            vrImageListener.onChanged();
        }
        return isSuccessful;
    }

    /**
     * Without motion support the requested code is replaced by 1, so an unsupported device never
     * receives another interaction code.
     */
    public boolean startVRMotion(Activity activity, int vrControlMode) {
        boolean isSuccessful = false;
        if (vrView != null) {
            if (vrView.getVRLibrary() != null) {
                if (vrView.getMotionSupport()) {
                    vrView.getVRLibrary().switchInteractiveMode(activity, vrControlMode);
                } else {
                    vrView.getVRLibrary().switchInteractiveMode(activity, 1);
                }
                isSuccessful = true;
            }
        }
        return isSuccessful;
    }

    /**
     * Always takes the flat ImageView out. The panorama view is created only on the first call
     * with a non-null bitmap, and only then is a bitmap handed to it; later calls just move the
     * existing view back to index 0.
     */
    private void applyBitmap(Bitmap bitmap) {
        if (imageView != null) {
            removeView(imageView);
        }
        if (bitmap != null && vrView == null) {
            vrView = new com.zenlavik.vr.player.view.FNVRPanoramaView(context);
            vrView.setBitmap(bitmap);
            // Index 0 with MATCH_PARENT places the panorama view beneath the controls, filling the
            // frame.
            addView(vrView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (vrView != null) {
            removeView(vrView);
            addView(vrView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public float getImgHeight() {
        return imgHeight;
    }

    public float getImgTop() {
        return imgTop;
    }

    public float getImgWidth() {
        return imgWidth;
    }

    public float getImgBottom() {
        return imgBottom;
    }

    public float getImgLeft() {
        return imgLeft;
    }

    public float getImgRight() {
        return imgRight;
    }

    /**
     * Maps the image's natural bounds through matrix, then shifts it: an axis smaller than the
     * view is centred, and an axis larger than the view is pulled so no gap shows at either edge.
     * For example, in a 1000-wide view, an 800-wide image at left 50 moves by 500 - (50 + 400) =
     * 50 to sit centred at left 100.
     */
    private void layoutImage() {
        float offsetX = 0, offsetY = 0;
        Matrix m = new Matrix();
        m.set(matrix);
        RectF r = new RectF(0, 0, intrinsicWidth, intrinsicHeight);
        m.mapRect(r);

        // getMeasuredWidth() / 2 is integer division, so odd widths centre half a pixel to the
        // left.
        if (r.width() < getMeasuredWidth()) {
            offsetX = getMeasuredWidth() / 2 - (r.left + r.width() / 2);
        } else {
            if (r.left > 0) {
                offsetX = -r.left;
            } else if (r.right < getMeasuredWidth()) {
                offsetX = getMeasuredWidth() - r.right;
            }
        }

        if (r.height() < getMeasuredHeight()) {
            offsetY = getMeasuredHeight() / 2 - (r.top + r.height() / 2);
        } else {
            if (r.top > 0) {
                offsetY = -r.top;
            } else if (r.bottom < getMeasuredHeight()) {
                offsetY = getMeasuredHeight() - r.bottom;
            }
        }

        matrix.postTranslate(offsetX, offsetY);
        imageView.setImageMatrix(matrix);

        // Bounds are stored after the offset so the getters match what is drawn.
        imgWidth = r.width();
        imgHeight = r.height();
        imgTop = r.top + offsetY;
        imgBottom = r.bottom + offsetY;
        imgLeft = r.left + offsetX;
        imgRight = r.right + offsetX;
    }

    /**
     * Limits apply only when a pinch is ending: below minScale the image snaps back to the fit
     * scale, and above 15x it returns to the matrix from the start of the gesture.
     */
    private void clampImage() {
        float[] value = new float[9];
        matrix.getValues(value);

        if (touchMode == 2) {
            if (value[Matrix.MSCALE_X] < minScale) {
                resetMatrix();
            } else if (value[Matrix.MSCALE_X] > 15) {
                matrix.set(savedMatrix);
                imageView.setImageMatrix(matrix);
            }
        }

        // Runs for drags too, so a dragged image always settles centred or pinned to the edges.
        layoutImage();
    }

    /**
     * True while two fingers have been used in this gesture or the tracker reports a drag.
     */
    public boolean isGestureActive() {
        boolean b = multiTouch;
        if (gestureTracker != null) {
            b = b || gestureTracker.isDragging();
        }
        return b;
    }

    /**
     * Recomputes the fit scale from the drawable on every measure; for example, a 1080x1920 view
     * and a 2000x1000 image give min(0.54, 1.92) = 0.54. The matrix is reset only when the size
     * changes, so a user's zoom survives a same-size re-measure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (imageView != null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            Drawable d = imageView.getDrawable();
            if (d != null) {
                intrinsicWidth = d.getIntrinsicWidth();
                intrinsicHeight = d.getIntrinsicHeight();
                float scaleX = width / intrinsicWidth;
                float scaleY = height / intrinsicHeight;
                minScale = Math.min(scaleX, scaleY);
                if (lastWidth != width || lastHeight != height) {
                    lastWidth = width;
                    lastHeight = height;
                    resetMatrix();
                }
            }
        }
    }

    /**
     * setScale replaces the whole matrix, so any earlier pan or zoom is dropped, and layoutImage
     * then centres the fitted image.
     */
    public void resetMatrix() {
        matrix.set(imageView.getImageMatrix());
        matrix.setScale(minScale, minScale);
        imageView.setImageMatrix(matrix);
        layoutImage();
    }

    /**
     * Returning true while a gesture is active keeps the rest of the touch stream coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e == null) {
            return false;
        }

        if (!scalable) {
            return super.onTouchEvent(e);
        }
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A fresh tracker per gesture; the other cases rely on this ACTION_DOWN having
                // created it.
                gestureTracker = new GestureTracker(getContext());
                gestureTracker.track(e);
                multiTouch = false;
                savedMatrix.set(matrix);
                downPoint.set(e.getX(), e.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                oldDistance = spacing(e);
                // A pinch starts only when the fingers are farther apart than the touch slop;
                // otherwise touchMode stays 1 and the drag continues.
                if (spacing(e) > gestureTracker.getTouchSlop()) {
                    savedMatrix.set(matrix);
                    midPoint(midPoint, e);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture by setting touchMode to 0, so after a pinch the
            // remaining finger does not drag until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                clampImage();
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                gestureTracker.track(e);
                if (touchMode == 1) {
                    matrix.set(savedMatrix);
                    // The offset is the total movement since ACTION_DOWN, applied to the saved
                    // matrix, so moves do not add up.
                    matrix.postTranslate(e.getX() - downPoint.x, e.getY() - downPoint.y);
                    layoutImage();
                } else if (touchMode == 2) {
                    float newDistance = spacing(e);
                    if (newDistance > gestureTracker.getTouchSlop()) {
                        matrix.set(savedMatrix);
                        // The scale is relative to the distance when the pinch began; for example,
                        // 200 growing to 300 gives 1.5 around the first midpoint.
                        float scale = newDistance / oldDistance;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                imageView.setImageMatrix(matrix);
                break;
        }
        if (isGestureActive() || super.onTouchEvent(e)) {
            return true;
        }
        return false;
    }

    /**
     * Shows or hides the settings button and seek bar together; the scale button is not affected.
     */
    public void setControllerShown(boolean visible) {
        settingsButton.setVisibility(visible ? VISIBLE : INVISIBLE);
        seekLayout.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setOnVRImageListener(OnVRImageListener listener) {
        vrImageListener = listener;
    }

    public interface OnVRImageListener {
        void onChanged();
    }

    /**
     * Only changes the scale button's icon; the button itself stays hidden by bindViews.
     */
    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            scaleButton.setImageResource(R.drawable.file_btn_scale_down);
        } else {
            scaleButton.setImageResource(R.drawable.file_btn_scale_up);
        }
    }

    public void setOnScaleClickListener(View.OnClickListener listener) {
        scaleListener = listener;
    }

    /**
     * Returns false until the panorama view has been created.
     */
    public boolean getMotionSupport(){
        if (vrView != null) {
            return vrView.getMotionSupport();
        }
        return false;
    }
}
