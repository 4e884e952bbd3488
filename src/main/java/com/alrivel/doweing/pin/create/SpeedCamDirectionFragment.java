/*
 * A pin-editor screen built entirely in code: a map with SectorView laid over its centre, an angle
 * label, a 0–359 slider and an "All directions" link. These are scaled together by AutoScaler. The
 * fields set in open are the state: angle is null for all directions, and each change goes through
 * setAngle, which updates the label and redraws SectorView from the same field. The map is set up
 * once it is ready, with gestures off and centred on the camera's place, so the fixed overlay
 * stays over the pin. The map view's lifecycle is forwarded from the fragment's callbacks.
 */
package com.alrivel.doweing.pin.create;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.DirectionalPin;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNActionBar;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.model.CameraPosition;

/**
 * Picks the direction a speed camera faces, for the pin editor. The map shows the camera's place
 * (north up) with the watched sector and the speed limit over it; the slider turns the sector in
 * degrees clockwise from north, and "All directions" clears it. "Save" hands the choice to the
 * editor, in CreatePinFragment.speedLimit (the angle as text, or "none"), and leaves the screen.
 */
public class SpeedCamDirectionFragment extends BaseFragment {

    /**
     * The place and zoom the map centres on; it may be null, and then the map is not moved.
     */
    private CameraPosition camera;
    private int speedLimit;
    /**
     * The chosen direction in degrees, 0 to 359 from the slider, or null for all directions;
     * SectorView reads it on each draw.
     */
    private Integer angle;
    private FNMapView mapView;
    private SectorView sectorView;
    private TextView angleText;
    private SeekBar angleBar;

    /**
     * camera is the pin's place, speedLimit the limit shown in the middle, and angle the direction
     * chosen so far (null for every direction).
     */
    public static void open(boolean replaceRoot, CameraPosition camera, int speedLimit, Integer angle) {
        SpeedCamDirectionFragment fragment = new SpeedCamDirectionFragment();
        fragment.camera = camera;
        fragment.speedLimit = speedLimit;
        fragment.angle = angle;
        // The fields are set straight on the instance before it is shown, not passed as arguments.
        FragmentNavigator.getInstance().show(fragment, replaceRoot);
    }

    private void setAngle(Integer angle) {
        this.angle = angle;
        // For example 45 shows as "45°", and null shows the "All directions" text.
        angleText.setText(angle != null ? angle + "\u00b0" : getString(R.string.point_speed_cam_direction_all_directions));
        // The overlay only redraws when invalidated; without this it keeps the old sector.
        sectorView.invalidate();
    }

    private void save() {
        // The editor gets the result through its static field: 90 becomes "90" and null becomes
        // "none". close() only runs after the value is set.
        CreatePinFragment.speedLimit = angle != null ? String.valueOf(angle) : "none";
        close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The drawer stays locked shut while this screen is showing.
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
        actionBar.setTitle(getString(R.string.point_speed_cam_direction_title), Gravity.CENTER, null);
        actionBar.setRightText(getString(R.string.confirm_save),
                ContextCompat.getColor(requireContext(), R.color.dw_primary), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        save();
                    }
                });
        actionBar.show();

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout mapLayout = new FrameLayout(requireContext());
        mapView = new FNMapView(requireContext());
        mapLayout.addView(mapView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        sectorView = new SectorView(requireContext());
        // The overlay is a 600 px square before scaling, centred over the map, which the map
        // centres on the camera's place.
        mapLayout.addView(sectorView, new FrameLayout.LayoutParams(600, 600, Gravity.CENTER));
        // Height 0 with weight 1 gives the map whatever height the label, slider and link leave.
        layout.addView(mapLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        angleText = new TextView(requireContext());
        // Sizes here are raw pixels; the AutoScaler call below is given 1080 by 1920 for the whole
        // layout.
        angleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        angleText.setTextColor(ContextCompat.getColor(requireContext(), R.color.dw_gray1));
        angleText.setGravity(Gravity.CENTER);
        angleText.setPadding(0, 30, 0, 10);
        layout.addView(angleText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        angleBar = new SeekBar(requireContext());
        // The slider runs from 0 to 359, so 360 never appears as a duplicate of 0.
        angleBar.setMax(359);
        // With a null angle the thumb starts at 0, while the label still says all directions.
        angleBar.setProgress(angle != null ? angle : 0);
        angleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's drags change the angle.
                if (fromUser) {
                    setAngle(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the thumb without moving it still picks its value, so after "All
                // directions" a touch restores a direction.
                setAngle(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        barParams.setMargins(48, 10, 48, 10);
        layout.addView(angleBar, barParams);

        TextView allDirections = new TextView(requireContext());
        allDirections.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
        allDirections.setTextColor(ContextCompat.getColor(requireContext(), R.color.dw_primary));
        allDirections.setGravity(Gravity.CENTER);
        allDirections.setPadding(0, 20, 0, 40);
        allDirections.setText(R.string.point_speed_cam_direction_all_directions);
        allDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkMainThread();
                // The thumb is left where it is, and the next touch on the slider takes its value
                // again.
                setAngle(null);
            }
        });
        layout.addView(allDirections, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new AutoScaler(requireContext(), 1080, 1920, 0).scaleView(layout);
        // This has to come after angleText and sectorView exist, since setAngle uses both; it sets
        // the first label.
        setAngle(angle);

        // The saved state goes to the map view, which then gets onResume, onPause and onDestroy
        // from the matching fragment callbacks below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController map) {
                // The map can become ready after the fragment has been removed, and then it is
                // left alone.
                if (!isAdded()) {
                    return;
                }
                MapSettings settings = map.getSettings();
                settings.setZoomControlsEnabled(false);
                settings.setCompassEnabled(false);
                settings.setMyLocationButtonEnabled(false);
                // With gestures off the map cannot be panned away from the pin under the fixed
                // overlay.
                settings.setGesturesEnabled(false);
                if (camera != null && camera.target != null) {
                    // A zoom of 0 or less falls back to 17.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(camera.target, camera.zoom > 0 ? camera.zoom : 17f));
                }
            }
        });
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * The watched sector (the whole circle for every direction) with the speed limit in the middle.
     */
    private class SectorView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();

        SectorView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The drawing is a square of the shorter side, centred; a 600 by 500 view gives size
            // 500 and bounds (50, 0, 550, 500).
            float size = Math.min(getWidth(), getHeight());
            bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.dw_primary));
            // The alpha is set after the colour because setColor also sets alpha; 102 of 255 is
            // about 40% opacity.
            paint.setAlpha(102);
            // The angles count clockwise from north; canvas arcs start at 3 o'clock.
            float[] angles = DirectionalPin.getArcAngles(angle != null ? String.valueOf(angle) : "none");
            // angles[0] is the start and angles[1] the sweep; useCenter true draws a wedge out
            // from the middle rather than a bare arc.
            canvas.drawArc(bounds, angles[0] - 90f, angles[1], true, paint);

            paint.setAlpha(255);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.dw_danger));
            // The red disc's radius is a tenth of the square's side, and the text size below is a
            // twelfth.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), size / 10, paint);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.dw_white));
            paint.setTextSize(size / 12);
            paint.setTextAlign(Paint.Align.CENTER);
            // Since ascent is negative, this centres the text vertically; with ascent -40 and
            // descent 10 the baseline is 15 px below the centre.
            canvas.drawText(String.valueOf(speedLimit), bounds.centerX(),
                    bounds.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
