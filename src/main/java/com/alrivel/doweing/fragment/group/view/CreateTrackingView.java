/*
 * Builds a side column of map buttons and a bottom card with time, distance, optional measured
 * values and state buttons. The state field drives bindButtons, which rebuilds the buttons for
 * idle, recording or paused. Each button changes the state first, then tells the listener, then
 * reports onTrackingStateChanged. The recorded positions live in track, and drawTrack redraws them
 * as one polyline after each change, on the map set by attach. The screen pushes time, distance,
 * speed, altitude and accuracy through setters that never change the state.
 */
package com.alrivel.doweing.fragment.group.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The track recorder's controls over the map. Its state is 0 before a recording and after it,
 * 1 while recording and 2 while paused; the buttons move between them (start, pause, resume,
 * finish, discard) and tell the screen, which runs the recording. The screen feeds back the
 * recorded time, the positions (drawn as the track on the map) and the measured values. The
 * buttons at the side go to the user, switch the map type and show or hide the pins.
 */
public class CreateTrackingView extends FrameLayout {

    public static final int STATE_IDLE = 0;
    public static final int STATE_TRACKING = 1;
    public static final int STATE_PAUSED = 2;

    /**
     * The recorder's events under the names the map screens use.
     */
    public interface TrackingViewListener {
        /**
         * The defaults form chains that end at their last name: onStartClick reaches
         * onStartSharing, onPauseClick reaches onPauseRecording, onResumeClick reaches
         * onStopTracking, onFinishClick reaches onCalculateRoute, and onDiscardClick reaches
         * onStopSharing.
         */
        default void onStartClick() {
            onStart();
        }

        default void onStart() {
            onStartSharing();
        }

        default void onStartSharing() {
        }

        default void onPauseClick() {
            onPause();
        }

        default void onPause() {
            onPauseRecording();
        }

        default void onPauseRecording() {
        }

        default void onResumeClick() {
            onResume();
        }

        default void onResume() {
            onStopTracking();
        }

        default void onStopTracking() {
        }

        default void onFinishClick() {
            onSave();
        }

        default void onSave() {
            onCalculateRoute();
        }

        default void onCalculateRoute() {
        }

        default void onDiscardClick() {
            onStop();
        }

        default void onStop() {
            onStopSharing();
        }

        default void onStopSharing() {
        }

        /**
         * Sent after every state button press, once the state and the matching click event have
         * been handled.
         */
        default void onTrackingStateChanged() {
            onRefresh();
        }

        default void onRefresh() {
            onHide();
        }

        default void onHide() {
        }

        /**
         * The position, pins and map type chains end at onHeadingToggle, onPinsVisibilityChanged
         * and onToggleMapType.
         */
        default void onFocusMemberClick(CreateTrackingView view) {
            onToggle(view);
        }

        default void onToggle(CreateTrackingView view) {
            onHeadingToggle(view);
        }

        default void onHeadingToggle(CreateTrackingView view) {
        }

        default void onShowPinsChanged(CreateTrackingView view, boolean visible) {
            onFinish(view, visible);
        }

        default void onFinish(CreateTrackingView view, boolean visible) {
            onPinsVisibilityChanged(view, visible);
        }

        default void onPinsVisibilityChanged(CreateTrackingView view, boolean visible) {
        }

        default void onMapTypeClick(CreateTrackingView view) {
            onMapType(view);
        }

        default void onMapType(CreateTrackingView view) {
            onToggleMapType(view);
        }

        default void onToggleMapType(CreateTrackingView view) {
        }
    }

    /**
     * Positions in recording order, drawn as one line once there are two.
     */
    private final ArrayList<GeoPoint> track = new ArrayList<>();
    private TrackingViewListener listener;
    private MapController map;
    /**
     * The line currently on map; it is removed before every redraw and when attach changes the
     * map.
     */
    private MapPolyline line;
    /**
     * One of the three STATE constants, changed only through changeState, which keeps the buttons
     * in step.
     */
    private int state = STATE_IDLE;
    /**
     * Starts true, which matches the button's initial hide text.
     */
    private boolean pinsShown = true;

    private ImageView positionButton;
    private ImageView mapTypeButton;
    private TextView pinsButton;
    private TextView timeText;
    private TextView distanceText;
    private LinearLayout detailLayout;
    private TextView speedText;
    private TextView altitudeText;
    private TextView accuracyText;
    private LinearLayout buttons;

    public CreateTrackingView(Context context) {
        super(context);
        init();
    }

    public CreateTrackingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LinearLayout side = new LinearLayout(getContext());
        side.setOrientation(LinearLayout.VERTICAL);
        positionButton = sideButton(R.drawable.icon_img_my_position);
        positionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onFocusMemberClick(CreateTrackingView.this);
            }
        });
        side.addView(positionButton, sideParams());
        mapTypeButton = sideButton(R.drawable.icon_img_satellite);
        mapTypeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onMapTypeClick(CreateTrackingView.this);
            }
        });
        side.addView(mapTypeButton, sideParams());
        pinsButton = label(R.string.btn_hide_point, R.color.dw_gray1);
        pinsButton.setBackgroundResource(R.drawable.shape_map_button);
        pinsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pinsShown = !pinsShown;
                pinsButton.setText(pinsShown ? R.string.btn_hide_point : R.string.btn_show_point);
                if (listener != null) listener.onShowPinsChanged(CreateTrackingView.this, pinsShown);
            }
        });
        side.addView(pinsButton);
        LayoutParams sideLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        sideLayout.rightMargin = 30;
        addView(side, sideLayout);

        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(getResources().getColor(R.color.dw_white));
        card.setPadding(40, 30, 40, 30);
        // Clickable, so touches on the card's empty areas stay with the card instead of reaching
        // the views beneath it.
        card.setClickable(true);

        LinearLayout summary = new LinearLayout(getContext());
        summary.setOrientation(LinearLayout.HORIZONTAL);
        timeText = label(0, R.color.dw_gray1);
        summary.addView(timeText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        distanceText = label(0, R.color.dw_gray1);
        summary.addView(distanceText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        card.addView(summary);

        detailLayout = new LinearLayout(getContext());
        detailLayout.setOrientation(LinearLayout.VERTICAL);
        speedText = label(0, R.color.dw_gray3);
        altitudeText = label(0, R.color.dw_gray3);
        accuracyText = label(0, R.color.dw_gray3);
        detailLayout.addView(speedText);
        detailLayout.addView(altitudeText);
        detailLayout.addView(accuracyText);
        // Hidden until showDetail is called; speed, altitude and accuracy are still updated while
        // it is hidden.
        detailLayout.setVisibility(GONE);
        card.addView(detailLayout);

        buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        card.addView(buttons);

        addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Sets the time and distance to zero before the buttons for the idle state are built.
        setElapsedTime(0);
        setDistance(0);
        bindButtons();
        new AutoScaler(getContext(), 1080, 1920, 0).scaleView(this);
    }

    public void setListener(TrackingViewListener listener) {
        this.listener = listener;
    }

    /**
     * The map the track is drawn on.
     */
    public void attach(FNMapView mapView, MapController map) {
        // The line belongs to the previous controller, so it is removed before map is replaced.
        // The map view itself is not kept.
        if (line != null) {
            line.remove();
            line = null;
        }
        this.map = map;
        drawTrack();
    }

    /**
     * The map of the group: a track AccountManager records for the group comes back in its state
     * (recording or paused), with its track, length and time so far.
     */
    public void attach(FNMapView mapView, MapController map, long groupId) {
        AccountManager recorder = AccountManager.getInstance();
        // getTrackingGroupId can be null when nothing is being recorded. It is compared with
        // groupId only after the null check, because the comparison unboxes it.
        if (recorder.getTrackingGroupId() != null && recorder.getTrackingGroupId() == groupId) {
            // The state is restored before the track so the buttons match it. The listener is not
            // told.
            changeState(recorder.isTrackingPaused() ? STATE_PAUSED : STATE_TRACKING);
            track.clear();
            track.addAll(recorder.getRoute());
            setDistance((float) recorder.getRouteDistance());
            setElapsedTime(recorder.getRecordedTime());
        }
        // Draws the restored track on the given map; with no matching recording, only the map is
        // set.
        attach(mapView, map);
    }

    public void attachMap(FNMapView mapView, MapController map) {
        attach(mapView, map);
    }

    public int getTrackingState() {
        return state;
    }

    /**
     * The recording for the group ended elsewhere (finished or discarded): back to state 0.
     */
    public void stopTracking(long groupId) {
        // Already idle means there is nothing to do. Otherwise the buttons go back to Start and
        // the track is erased, without any listener call.
        if (state == STATE_IDLE) return;
        changeState(STATE_IDLE);
        clearTrack();
    }

    /**
     * Recorded time in milliseconds.
     */
    public void setElapsedTime(long elapsed) {
        // Milliseconds are cut down to whole seconds before formatting; for example, 65999 ms
        // gives 65 s.
        timeText.setText(getResources().getString(R.string.label_time) + " " + TimeUtils.formatDuration(elapsed / 1000));
    }

    public void updateDuration(long elapsed) {
        setElapsedTime(elapsed);
    }

    /**
     * Adds a recorded position to the drawn track; with follow the map moves to it.
     */
    public void addLocation(boolean follow, GeoPoint point) {
        // A null position is ignored, and each added position redraws the whole line.
        if (point == null) return;
        track.add(point);
        drawTrack();
        // Following animates the camera to the new point, but only once a map is attached.
        if (follow && map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(point));
        }
    }

    public void updateLocation(boolean follow, GeoPoint point) {
        addLocation(follow, point);
    }

    /**
     * Track length in metres.
     */
    public void setDistance(float distance) {
        // Below 1000 the distance shows in whole metres with the metre label, otherwise in
        // kilometres with two decimals. For example, 640.4 shows as 640, and 1534 shows as 1.53
        // km.
        distanceText.setText(getResources().getString(R.string.label_distance) + " "
                + (distance < 1000 ? String.format(Locale.getDefault(), "%.0f", distance) + getResources().getString(R.string.label_m)
                : String.format(Locale.getDefault(), "%.2f km", distance / 1000)));
    }

    /**
     * Speed in metres per second, shown in km/h.
     */
    public void setSpeed(float speed) {
        // Metres per second times 3.6 gives km/h; for example, 10 m/s shows 36.0 in the ${NUM}
        // place of unit_speed.
        speedText.setText(getResources().getString(R.string.label_speed) + " " + getResources().getString(R.string.unit_speed)
                .replace("${NUM}", String.format(Locale.getDefault(), "%.1f", speed * 3.6f)));
    }

    public void updateSpeed(float speed) {
        setSpeed(speed);
    }

    /**
     * Altitude in metres.
     */
    public void setAltitude(double altitude) {
        altitudeText.setText("\u25B2 " + String.format(Locale.getDefault(), "%.0f", altitude) + getResources().getString(R.string.label_m));
    }

    /**
     * Accuracy of the last position in metres.
     */
    public void updateAccuracy(float accuracy) {
        accuracyText.setText("\u00B1 " + String.format(Locale.getDefault(), "%.0f", accuracy) + getResources().getString(R.string.label_m));
    }

    /**
     * The direction of travel in degrees, shown by turning the position button.
     */
    public void setOrientation(float bearing) {
        // Rotates the whole button view, background included.
        positionButton.setRotation(bearing);
    }

    public void setPositionIcon(int resId) {
        positionButton.setImageResource(resId);
    }

    public void setSwitchMapIcon(int resId) {
        mapTypeButton.setImageResource(resId);
    }

    /**
     * Shows the recorder with its measured values opened.
     */
    public void showDetail() {
        detailLayout.setVisibility(VISIBLE);
        // Also makes the whole view visible, whatever its visibility was before.
        setVisibility(VISIBLE);
    }

    public void openDetail() {
        showDetail();
    }

    private void bindButtons() {
        // The buttons are removed and rebuilt on each state change, so their click listeners
        // always belong to the current state.
        buttons.removeAllViews();
        switch (state) {
            case STATE_IDLE:
                buttons.addView(button(R.string.confirm_start, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Start clears any leftover track before switching to recording.
                        clearTrack();
                        changeState(STATE_TRACKING);
                        if (listener != null) listener.onStartClick();
                        notifyState();
                    }
                }));
                break;
            case STATE_TRACKING:
                buttons.addView(iconButton(R.drawable.btn_com_paulse_black, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pause is offered only while recording; the paused state offers resume,
                        // discard and finish.
                        changeState(STATE_PAUSED);
                        if (listener != null) listener.onPauseClick();
                        notifyState();
                    }
                }));
                buttons.addView(finishButton());
                break;
            case STATE_PAUSED:
                buttons.addView(iconButton(R.drawable.ic_basic_media_play_dk_normal, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeState(STATE_TRACKING);
                        if (listener != null) listener.onResumeClick();
                        notifyState();
                    }
                }));
                buttons.addView(button(R.string.confirm_delete, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Discard erases the track before the listener hears of it.
                        changeState(STATE_IDLE);
                        clearTrack();
                        if (listener != null) listener.onDiscardClick();
                        notifyState();
                    }
                }));
                buttons.addView(finishButton());
                break;
        }
        // The new buttons get raw pixel sizes above, so AutoScaler is applied to them again after
        // each rebuild.
        new AutoScaler(getContext(), 1080, 1920, 0).scaleView(buttons);
    }

    private View finishButton() {
        return button(R.string.confirm_finish, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish goes to idle and reports onFinishClick before the track is erased, so the
                // line is still drawn while the listener runs.
                changeState(STATE_IDLE);
                if (listener != null) listener.onFinishClick();
                clearTrack();
                notifyState();
            }
        });
    }

    /**
     * Every state change passes through here, so the buttons always match state.
     */
    private void changeState(int newState) {
        state = newState;
        bindButtons();
    }

    private void notifyState() {
        if (listener != null) listener.onTrackingStateChanged();
    }

    private void clearTrack() {
        track.clear();
        drawTrack();
    }

    /**
     * With no map, or with fewer than two points, no line is drawn, so a single recorded point
     * shows nothing.
     */
    private void drawTrack() {
        if (line != null) {
            line.remove();
            line = null;
        }
        if (map != null && track.size() > 1) {
            line = map.addPolyline(new PolylineOptions().add(track.toArray(new GeoPoint[0]))
                    .color(getResources().getColor(R.color.dw_danger)).width(10));
        }
    }

    private TextView label(int textRes, int colorRes) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setTextColor(getResources().getColor(colorRes));
        view.setPadding(16, 8, 16, 8);
        // A textRes of 0 means no text; the caller sets the text later, as for the time and
        // distance.
        if (textRes != 0) view.setText(textRes);
        return view;
    }

    private TextView button(int textRes, OnClickListener click) {
        TextView view = label(textRes, R.color.dw_white);
        view.setBackgroundResource(R.drawable.selector_button_primary);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(click);
        // Text buttons share the row's width equally by weight; icon buttons are fixed at 120 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 120, 1);
        params.setMargins(12, 20, 12, 0);
        view.setLayoutParams(params);
        return view;
    }

    private ImageView iconButton(int drawableRes, OnClickListener click) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(drawableRes);
        view.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(120, 120);
        params.setMargins(12, 20, 12, 0);
        view.setLayoutParams(params);
        return view;
    }

    private ImageView sideButton(int drawableRes) {
        ImageView view = new ImageView(getContext());
        view.setBackgroundResource(R.drawable.shape_map_button);
        view.setImageResource(drawableRes);
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    private LinearLayout.LayoutParams sideParams() {
        // 130 px squares with 20 px below each.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(130, 130);
        params.bottomMargin = 20;
        return params;
    }
}
