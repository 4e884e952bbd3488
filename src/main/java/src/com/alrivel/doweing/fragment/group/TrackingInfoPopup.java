/*
 * Shows a full-screen popup whose map replays the route in trackData, together with the controls
 * for that replay. show5 builds the views, loads or reuses the map controller and calls drawRoute.
 * drawRoute draws the static route, frames it, works out a speed, adds points between far-apart
 * ones and starts a PlaybackTask thread. That thread and the steps it posts share this object's
 * package-private fields: zoom, tilt, speed, routePoints, routeOverlay, interpolatedPoints and the
 * paused and finished flags. The buttons steer playback only through those fields. dismiss tears
 * the map down, so the next show5 loads it again.
 */
package com.alrivel.doweing.fragment.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.fragment.group.item.GroupMemberInfo;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.ToastHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TrackingInfoPopup implements OnClickListener {
    
    /**
     * Used to inflate the layout and to build toast text, here and in ShowSaveToast.
     */
    Context context;
    
    private AutoScaler trackingPanel;
    private PopupWindow popup;
    private FNMapView mapView;
    /**
     * Null until the async map load finishes and again after dismiss. show5 uses it to choose
     * between loading and reusing, and drawRoute returns early while it is null.
     */
    MapController map;
    
    private ImageView closeButton;
    
    /**
     * PlaybackTask sets it as a percentage. Its change listener has empty handlers, so dragging it
     * doesn't move playback.
     */
    SeekBar progressBar;
    private ImageView mapSwitchButton;
    private ImageView angleButton;
    ImageView pauseButton;
    /**
     * Its text, 1.0x, 2.0x or 0.5x, is also the speed setting that PlaybackTask's delay table
     * compares against.
     */
    TextView delayText;
    private FrameLayout delayLayout;
    ImageView recordButton;
    /**
     * ResetPlaybackUi hides it when playback ends, and the restart click shows it again.
     */
    FrameLayout recordLayout;
    
    GroupMemberInfo trackData;
    /**
     * Points of the line being grown during playback. A new list replaces it at each route break
     * and each new run.
     */
    List<GeoPoint> routePoints = new ArrayList<GeoPoint>();
    /**
     * The polyline AddRoutePoint is extending. Null means the next point starts a new polyline.
     */
    MapPolyline routeOverlay;
    
    /**
     * Starts at 0. MoveCameraToPoint and UpdateZoom write it; MoveMarker and the delay table read
     * it.
     */
    float zoom;
    /**
     * Camera tilt in degrees, changed by the angle button and applied on each later camera move.
     */
    float tilt = 60;
    /**
     * drawRoute overwrites it with the route's average speed when a duration and a nonzero
     * distance exist; otherwise the earlier value stays. MoveCameraToPoint picks the first zoom
     * from it.
     */
    float speed = 20;
    /**
     * Volatile because the playback thread and the click handlers both read and write these flags.
     */
    volatile boolean paused = false;
    volatile boolean finished = false;
    
    /**
     * The route with extra points added, which PlaybackTask walks. drawRoute clears and refills it
     * before each run.
     */
    ArrayList<GeoPoint> interpolatedPoints = new ArrayList<GeoPoint>();
    
    private Bundle savedState;
    
    /**
     * Only stores references; no view exists until show5. The Bundle argument is not kept.
     */
    public TrackingInfoPopup(Context context, AutoScaler panel, Bundle bundle, GroupMemberInfo trackData) {
        ImageLoaderManager.getInstance();
        this.context = context;
        this.trackingPanel = panel;
        this.trackData = trackData;
        new GroupTrackingSetup(context);
    }
    
    /**
     * Each call inflates a new layout and binds every view field and listener to it again, so
     * handlers always act on the view currently shown.
     */
    @SuppressLint("InflateParams")
    public void show5(View anchor) {
        ThreadChecker.check();
        
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.view_group_tracking_info_map, null);
        
        trackingPanel.show(rootView);
        
        mapView = rootView.findViewById(R.id.map);
        // The first show after creation or a dismiss loads the map asynchronously and draws once
        // it is ready. Otherwise the loaded controller is reused.
        if (map == null) {
            mapView.onCreate(savedState);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(MapController googleMap) {
                    // Once ready, the view is resumed and the controller is kept for later shows.
                    // Gestures are locked and map type 4 is set, the type toggleMapType pairs with
                    // the street-view tag set below, before drawing.
                    mapView.onResume();
                    map = googleMap;
                    
                    MapSettings s = map.getMapSettings();
                    s.setZoomEnabled(false);
                    s.setScrollEnabled(false);
                    s.setRotateEnabled(false);
                    
                    map.setMapType(4);
                    
                    drawRoute(mapView, map, trackData.route);
                }
            });
        } else {
            
            // The kept controller still holds the earlier drawing, so it is cleared before drawing
            // again.
            map.clear();
            drawRoute(mapView, map, trackData.route);
        }
        
        closeButton = (ImageView) rootView.findViewById(R.id.img_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        
        rootView.setSoundEffectsEnabled(false);
        // Full-screen and focusable, shown at the bottom of anchor's window.
        popup = new PopupWindow(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        popup.setAnimationStyle(R.style.popup_animation);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        
        progressBar = (SeekBar) rootView.findViewById(R.id.sb_progress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        
        mapSwitchButton = (ImageView) rootView.findViewById(R.id.img_map_switch);
        mapSwitchButton.setImageResource(R.drawable.icon_img_street_view);
        // The tag tracks the icon so toggleMapType can tell which state is showing. It compares
        // against these same resource ids.
        mapSwitchButton.setTag(R.drawable.icon_img_street_view);
        mapSwitchButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                toggleMapType();
            }
        });
        
        angleButton = (ImageView) rootView.findViewById(R.id.img_angle);
        // 傾斜地圖
        angleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 40度 => 60度 => 80度 => 40度
                if (tilt <= 40) {
                    tilt = 60;
                } else if (tilt <= 60) {
                    tilt = 80;
                } else {
                    tilt = 40;
                }
            }
        });
        
        pauseButton = (ImageView) rootView.findViewById(R.id.img_pause);
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After playback ends, this button restarts it: the map is cleared, drawRoute
                // starts a new PlaybackTask and the record control is shown again. Otherwise it
                // flips paused, which the running loop polls.
                if (finished) {
                    pauseButton.setImageResource(R.drawable.ic_basic_media_pause_dk_normal);
                    finished = false;
                    if (map != null) {
                        map.clear();
                    }
                    drawRoute(mapView, map, trackData.route);
                    recordLayout.setVisibility(View.VISIBLE);
                } else {
                    paused = !paused;
                    if (paused) {
                        pauseButton.setImageResource(R.drawable.ic_basic_media_play_dk_normal);
                    } else {
                        pauseButton.setImageResource(R.drawable.ic_basic_media_pause_dk_normal);
                    }
                }
                
            }
        });
        
        delayText = (TextView) rootView.findViewById(R.id.txt_delay);
        delayLayout = (FrameLayout) rootView.findViewById(R.id.fl_delay);
        delayLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 1.0x to 2.0x to 0.5x. Any other text is left as it is, and PlaybackTask
                // then uses its fallback delay of 20.
                if (delayText.getText().equals("1.0x")) {
                    delayText.setText("2.0x");
                } else if (delayText.getText().equals("2.0x")) {
                    delayText.setText("0.5x");
                } else if (delayText.getText().equals("0.5x")) {
                    delayText.setText("1.0x");
                }
            }
        });
        
        recordLayout = (FrameLayout) rootView.findViewById(R.id.fl_record);
        recordButton = (ImageView) rootView.findViewById(R.id.img_record);
        recordLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // Without a grant, a missing permission is requested one at a time, audio first
                // and then storage, and the popup is dismissed. Once both are held, screen capture
                // is requested and the popup stays open.
                if (!MainActivity.projectionGranted) {
                    MainActivity.resumed = false;
                    
                    if (ContextCompat.checkSelfPermission(MainActivity.instance, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.instance, new String[] {android.Manifest.permission.RECORD_AUDIO}, 200);
                    } else if (ContextCompat.checkSelfPermission(MainActivity.instance, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.instance, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201);
                    } else {
                        startRecording();
                        
                        // Checks the grant flag every 500 ms on a separate thread and posts the
                        // stop icon once the flag is set.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (!MainActivity.projectionGranted) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                
                                MyApplication.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recordButton.setImageResource(R.drawable.btn_square_media_stop_normal);
                                    }
                                });
                            }
                        }).start();
                        
                        return;
                    }
                    dismiss();
                    
                } else {
                    // With a grant and a recorder, this click stops recording, shows the saved
                    // message and resets the grant and icon, as ShowSaveToast does at the end of
                    // playback.
                    if (MainActivity.recorder != null) {
                        MainActivity.recorder.stopRecording();
                        MyApplication.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.makeText(context, context.getString(R.string.alert_save_record_video), 1).show();
                            }
                        });
                        MainActivity.projectionGranted = false;
                        recordButton.setImageResource(R.drawable.ic_tp_record_route_normal);
                    }
                }
            }
        });
        
    }
    
    /**
     * Draws the route as separate polylines split at zero-coordinate points, frames the camera on
     * them, works out speed and the interpolated point list, then starts playback on a new thread.
     * Returns with nothing drawn when the controller is null or the route has no points.
     */
    private void drawRoute(final FNMapView mapView, MapController map, Route route) {
        
        ArrayList<GeoPoint> list = route.getPoints();
        ArrayList<MapPolyline> polylines = new ArrayList<MapPolyline>();
        if (map == null || list.size() == 0) { return; }
        
        // draw polyline
        PolylineOptions routeOptions = new PolylineOptions();
        routeOptions.setWidth(9);
        routeOptions.setColor(Color.parseColor(route.getColorHex()));
        routeOptions.setVisible(true);
        
        GeoPoint previousPoint = null;
        float distance = 0f;
        // A zero latitude or longitude closes the current segment and starts a new options object.
        // Resetting previousPoint keeps the gap out of the distance, so A, B, break, C, D gives
        // two lines and distance AB plus CD.
        for (GeoPoint coordinate : list) {
            if (coordinate.latitude == 0 || coordinate.longitude == 0) {
                polylines.add(map.addPolyline(routeOptions));
                routeOptions = new PolylineOptions();
                routeOptions.setWidth(9);
                routeOptions.setColor(Color.parseColor(route.getColorHex()));
                routeOptions.setVisible(true);
                previousPoint = null;
                continue;
            }
            
            routeOptions.add(coordinate);
            if (previousPoint != null) {
                distance = distance + distanceKm(coordinate, previousPoint);
            }
            previousPoint = coordinate;
        }
        // The last segment is added after the loop. A route that ends in a break adds an empty
        // polyline here, which the bounds loop skips.
        polylines.add(map.addPolyline(routeOptions));
        
        // Alter camera position
        PinFilter bounds = null;
        {
            PinFilter.Builder boundsBuilder = new PinFilter.Builder();
            // Bounds cover every drawn point. With none, bounds stays null and the camera is left
            // where it is.
            boolean emptyMarker = true;
            for (MapPolyline line : polylines) {
                if (line.getPoints().size() > 0) {
                    for (GeoPoint point : line.getPoints()) {
                        boundsBuilder.include(point);
                        emptyMarker = false;
                    }
                }
            }
            if (!emptyMarker) {
                bounds = boundsBuilder.build();
                int mapWidth = mapView.getWidth();
                int mapHeight = mapView.getHeight();
                // Same padding rule as FitRouteBounds: one fifth of the shorter side.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth > mapHeight ? mapHeight / 5 : mapWidth / 5));
            }
        }
        
        // Speed is the distance in kilometers times 3,600,000 over the duration in seconds. For
        // example, 2 km in 600 s gives 12000, which MoveCameraToPoint maps to zoom 13.
        if (route.getDurationSeconds() != null && distance > 0) {
            DecimalFormat df = new DecimalFormat("##0.00");
            
            speed = (distance * 1000 * 3600 / route.getDurationSeconds());
            
        }
        
        // Insert evenly spaced points so that no step is longer than about 10 meters
        interpolatedPoints.clear();
        {
            // For each pair of neighboring nonzero points more than 10 m apart, the meters divided
            // by 10 (rounded down) give the number of points inserted at equal fractions of the
            // latitude and longitude change, just before the later point. Example: 35 m gives 3
            // points, at 1/4, 2/4 and 3/4. Pairs that touch a break get no inserts, and the break
            // points themselves are kept for PlaybackTask to split on.
            int i = 0;
            for (GeoPoint coordinate : list) {
                if (i > 0 && coordinate.latitude != 0 && coordinate.longitude != 0 && list.get(i - 1).latitude != 0 && list.get(i - 1).longitude != 0) {
                    float[] results = new float[1];
                    Location.distanceBetween(list.get(i - 1).latitude, list.get(i - 1).longitude, coordinate.latitude, coordinate.longitude, results);
                    if (results[0] > 10) {
                        int interpolationCount = (int) results[0] / 10;
                        for (int k = 1; k <= interpolationCount; k++) {
                            interpolatedPoints.add(new GeoPoint(list.get(i - 1).latitude + (coordinate.latitude - list.get(i - 1).latitude) / (interpolationCount + 1) * k, list.get(i - 1).longitude + (coordinate.longitude - list.get(i - 1).longitude) / (interpolationCount + 1) * k));
                        }
                    }
                }
                interpolatedPoints.add(coordinate);
                i++;
            }
        }
        
        // The growing line is reset before the thread starts, so the first AddRoutePoint creates a
        // new polyline.
        routePoints = new ArrayList<GeoPoint>();
        routeOverlay = null;
        // The new thread gets the last segment's options, used for styling, and the bounds, which
        // may be null.
        new Thread(new PlaybackTask(this, map, routeOptions, mapView, bounds)).start();
        
    }
    
    /**
     * Switches between map types 4 and 1, using the button's tag to know the current one. Does
     * nothing until a controller is loaded.
     */
    private void toggleMapType() {
        if (map == null) {
            return;
        }
        if (mapSwitchButton.getTag().equals(R.drawable.icon_img_satellite)) {
            mapSwitchButton.setImageResource(R.drawable.icon_img_street_view);
            mapSwitchButton.setTag(R.drawable.icon_img_street_view);
            map.setMapType(4);
        } else if (mapSwitchButton.getTag().equals(R.drawable.icon_img_street_view)) {
            mapSwitchButton.setImageResource(R.drawable.icon_img_satellite);
            mapSwitchButton.setTag(R.drawable.icon_img_satellite);
            map.setMapType(1);
        }
    }
    
    /**
     * Location.distanceBetween reports meters, so the result is divided by 1000 to give
     * kilometers.
     */
    private float distanceKm(GeoPoint point1, GeoPoint point2) {
        float[] results = new float[1];
        Location.distanceBetween(point1.latitude, point1.longitude, point2.latitude, point2.longitude, results);
        return (float) results[0] / 1000;
    }
    
    /**
     * Dismisses the popup and destroys the map view. Clearing map makes the next show5 create and
     * load the map again.
     */
    public void dismiss() {
        ThreadChecker.check();
        if (popup != null) {
            popup.dismiss();
        }
        mapView.onDestroy();
        map = null;
    }
    
    /**
     * Empty; each control gets its own listener in show5.
     */
    @Override
    public void onClick(View v) {
    }
    
    /**
     * The result isn't returned here; the record click's polling thread waits for
     * MainActivity.projectionGranted instead.
     */
    private void startRecording() {
        MainActivity.instance.startActivityForResult(MainActivity.screenCaptureIntent, 777);
    }
}
