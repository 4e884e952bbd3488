/*
 * Shows a full-screen popup that replays one or more recorded routes on a map, stopping at nearby
 * pins to show their items, with controls for pause, speed label, tilt, map type and screen
 * recording. show() inflates the layout, waits for the map, adds pin markers and calls drawRoute,
 * which draws all routes and starts a thread that plays each route in turn by running a
 * TrackPlaybackTask thread and polling routeReady. The tasks in this package read and write the
 * package-private fields directly, mostly on the main thread through
 * MyApplication.runOnMainThread. close() dismisses the popup and destroys the map view.
 */
package com.alrivel.doweing.fragment.group;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.MarkerOptions;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.fragment.group.item.PostItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.ToastHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrackingMapPlayer implements View.OnClickListener, TextureView.SurfaceTextureListener {

    private static final String TAG = TrackingMapPlayer.class.getSimpleName();
    Context context;
    FNMapView mapView;
    /**
     * The full-screen popup; isShowing() and close() use it.
     */
    private PopupWindow popup;
    AutoScaler popupContainer;
    /**
     * Passed to mapView.onCreate on the first show.
     */
    private Bundle mapState;
    /**
     * Controller set in onMapReady and cleared by close(); code that touches settings or markers
     * checks it for null.
     */
    MapController map;
    /**
     * Routes collected from groupItems once the map is ready; a restart from the pause button
     * replays this list.
     */
    private ArrayList<Route> trackList = new ArrayList<>();
    /**
     * Posts given at construction; TYPE_PIN items supply pins, and items with a route supply
     * routes.
     */
    private ArrayList<PostItem> groupItems;
    /**
     * Polyline options being filled; drawRoute replaces them for each segment and each played
     * route.
     */
    private PolylineOptions routeLine;
    /**
     * Points added to routeOverlay so far; replaced with a new list at each route start and at
     * each gap.
     */
    List<GeoPoint> routePoints = new ArrayList<>();
    /**
     * Null until a segment's first played point, when AddRoutePointTask creates it.
     */
    MapPolyline routeOverlay;
    /**
     * Bounds of all drawn points; set only when some point exists.
     */
    private PinFilter routeBounds;
    /**
     * Zoom used by every camera task; it is read from the camera or set from the speed by
     * ZoomAndMoveTask.
     */
    float zoomLevel;
    /**
     * Camera tilt used by the camera tasks; the angle button cycles it.
     */
    float viewAngle = 60;
    /**
     * Speed value computed in drawRoute; ZoomAndMoveTask turns it into a zoom. It starts at 20.
     */
    float speedKmh = 20;
    /**
     * Markers created by refreshMarkers, in pin order.
     */
    private List<MapMarker> markers = new ArrayList<>();
    /**
     * Maps each pin marker to the 1-based index of the route point that reaches it, or 0 until
     * CountPinsTask tags it. The playback thread iterates it while main-thread tasks clear and
     * refill it, which a concurrent map allows without iteration errors.
     */
    Map<MapMarker, Integer> markerIndex = new ConcurrentHashMap<>();
    /**
     * Maps each pin marker to its Pin, used for the popup of a focused or tapped marker.
     */
    Map<MapMarker, Pin> markerData = new ConcurrentHashMap<>();
    /**
     * Avatar image in the popup layout, visible only during playback.
     */
    ImageView avatarView;
    private FrameLayout recordLayout;
    private ImageView recordButton;
    private List<Pin> pinList = new ArrayList<>();
    /**
     * Playback progress from 0 to 100, set by the playback thread.
     */
    SeekBar progressBar;
    /**
     * User whose avatar loadAvatarBitmap draws; may be null.
     */
    Certificate userInfo;
    /**
     * Checked by the playback walk, before fitting the bounds, and before stopping the recorder at
     * the end.
     */
    boolean stopped = false;
    private ImageView closeButton;
    /**
     * Interpolated points of the route being played, cleared and refilled for each route; this
     * same list is handed to TrackPlaybackTask.
     */
    private ArrayList<GeoPoint> smoothPoints = new ArrayList<>();
    /**
     * 1 for a replay's first route and incremented after each route; TrackPlaybackTask waits 4
     * seconds at step 1.
     */
    int playbackStep;
    /**
     * Set by TrackPlaybackTask when a route ends and polled by the route loop on another thread;
     * volatile makes the write visible there.
     */
    volatile boolean routeReady = false;
    private ImageView mapSwitchButton;
    private ImageView angleButton;
    private ImageView pauseButton;
    /**
     * Toggled by the pause button; the playback walk waits while it is true.
     */
    boolean paused = false;
    /**
     * Set when every route has played; the pause button then restarts the replay instead of
     * toggling pause.
     */
    private boolean finished = false;
    private FrameLayout delayLayout;
    /**
     * Speed label whose exact text (1.0x, 2.0x or 0.5x) picks the per-point delay in
     * TrackPlaybackTask.
     */
    TextView delayText;
    /**
     * View the popup was shown on; also the anchor for pin popups.
     */
    View anchorView;
    /**
     * Single pin view drawn into every pin icon, normal or focused.
     */
    TrackPinView pinView;
    /**
     * Off-screen view drawn into the avatar bitmap.
     */
    AvatarMarkerView avatarMarkerView;
    /**
     * Pin item popup; playback waits while it is showing.
     */
    TrackInfoPopup infoPopup;

    /**
     * Stores the posts, user and containers and builds the pin and avatar views once; nothing is
     * shown until show().
     */
    public TrackingMapPlayer(Context context, AutoScaler popupContainer, ArrayList<PostItem> groupItems, Certificate userInfo) {
        ImageLoaderManager.getInstance();
        new ArrayList<>();
        new ConcurrentHashMap<>();
        this.context = context;
        this.popupContainer = popupContainer;
        this.groupItems = groupItems;
        this.userInfo = userInfo;

        pinView = new TrackPinView(context);
        avatarMarkerView = new AvatarMarkerView(context);
    }

    /**
     * Plays one route, e.g. a member's tracked route.
     */
    public TrackingMapPlayer(Context context, AutoScaler popupContainer, Route route, Certificate userInfo) {
        // Wraps the route as a one-item post list, so show() collects it like any group route.
        this(context, popupContainer, new ArrayList<>(java.util.Collections.singletonList(PostItem.route(route))), userInfo);
    }

    /**
     * Distance in kilometers: Location.distanceBetween gives meters, which are divided by 1000.
     */
    private float distanceKm(GeoPoint loc1, GeoPoint loc2) {
        float[] result = new float[1];
        Location.distanceBetween(loc1.lat, loc1.lng, loc2.lat, loc2.lng, result);
        return result[0] / 1000f;
    }

    /**
     * Renders the shared pin view with the normal background into a transparent ARGB bitmap of its
     * measured size. The background and label are set on each call, so a focused background never
     * carries over.
     */
    Bitmap captureMarker(TrackPinView markerView) {
        markerView.pinBackground.setBackgroundResource(R.drawable.icon_pin_30_unread_s);
        markerView.pinLabel.setText("\uD83D\uDCCD");
        markerView.pinLabel.setVisibility(View.VISIBLE);
        Bitmap bitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(), markerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(bitmap);
        markerView.draw(canvas);
        return bitmap;
    }

    /**
     * Same render as captureMarker, but with the focused background.
     */
    final Bitmap captureFocusedMarker(TrackPinView markerView) {
        markerView.pinBackground.setBackgroundResource(R.drawable.icon_pin_30_focus_45);
        markerView.pinLabel.setText("\uD83D\uDCCD");
        markerView.pinLabel.setVisibility(View.VISIBLE);
        Bitmap bitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(), markerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(bitmap);
        markerView.draw(canvas);
        return bitmap;
    }

    /**
     * Fills the image view from the certificate through ImageLoaderManager, or with the default
     * icon when there is no certificate or the loader returns false, then draws avatarMarkerView
     * into a transparent bitmap. The parameter avatarView shadows the field. An image delivered
     * later through onLoadingComplete updates the view but not the bitmap already returned.
     */
    Bitmap loadAvatarBitmap(Certificate certificate, final ImageView avatarView) {
        if (certificate != null) {
            ImageLoaderManager imageLoaderManager = ImageLoaderManager.getInstance();

            if (certificate == null || !imageLoaderManager.displayObjectWithListener(certificate, avatarView, new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
                @Override
                public void onLoadingStarted(Certificate object, ImageView view, boolean isThumbnail) {

                }

                @Override
                public void onLoadingFailed(Certificate object, ImageView view, boolean isThumbnail) {

                }

                @Override
                public void onLoadingComplete(Certificate object, ImageView view, Bitmap loadedImage, boolean isThumbnail) {
                    view.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(Certificate object, ImageView view, boolean isThumbnail) {

                }
            }, null)) {
                avatarView.setImageResource(R.drawable.icon_tabbar_percenter);
            }
        } else {
            avatarView.setImageResource(R.drawable.icon_tabbar_percenter);
        }

        avatarView.setVisibility(View.VISIBLE);
        Bitmap bitmap = Bitmap.createBitmap(avatarMarkerView.getMeasuredWidth(), avatarMarkerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(bitmap);
        avatarMarkerView.draw(canvas);
        return bitmap;
    }

    /**
     * Draws every route at once as polylines split at gaps and fits the camera, then starts a
     * thread that replays each route in turn, unlocks the map and finishes any recording.
     */
    private void drawRoute(final FNMapView mapView, final MapController controller, final ArrayList<Route> routes) {
        // Routes are joined with a (0,0) point between them, which the loop below treats as a gap.
        ArrayList<GeoPoint> points = new ArrayList<>();

        for (Route route : routes) {
            if (points.size() == 0) {
                points = route.getPoints();
            } else {
                points.add(new GeoPoint(0.0, 0.0));
                points.addAll(route.getPoints());
            }
        }

        final ArrayList<MapPolyline> polylines = new ArrayList<>();

        // Without a map or any point, nothing is drawn and no replay thread starts.
        if (controller == null || points.size() == 0) {
            return;
        }

        final int dpToPx = 9;

        PolylineOptions line = new PolylineOptions();
        line.setWidth(dpToPx);
        line.setColor(Color.parseColor(routes.get(0).getColor()));
        line.setVisible(true);
        routeLine = line;

        for (GeoPoint point : points) {
            // A zero latitude or longitude closes the current polyline; e.g. A, B, (0,0), C, D
            // draws A-B and C-D as two lines.
            if (point.lat == 0 || point.lng == 0) {
                // Add previous route to map and start a new route
                polylines.add(controller.addPolyline(routeLine));

                PolylineOptions newLine = new PolylineOptions();
                newLine.setWidth(dpToPx);
                newLine.setColor(Color.parseColor(routes.get(0).getColor()));
                newLine.setVisible(true);
                routeLine = newLine;
            } else {
                routeLine.add(point);
            }
        }

        polylines.add(controller.addPolyline(routeLine));

        // The bounds cover every point the added polylines hold; empty stays true only when all of
        // them are empty.
        PinFilter.LatLngBoundsBuilder builder = new PinFilter.LatLngBoundsBuilder();
        boolean empty = true;

        for (MapPolyline polyline : polylines) {
            if (polyline.getPoints().size() > 0) {
                for (GeoPoint point : polyline.getPoints()) {
                    builder.include(point);
                    empty = false;
                }
            }
        }

        if (!empty) {
            routeBounds = builder.build();
            // Padding is a fifth of the shorter map side, as in FitBoundsTask; this move is
            // instant.
            int padding = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
            controller.moveCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, padding));
        }

        // The replay blocks on sleeps and on routeReady, so it runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset to 1 on each replay, so the first route gets the long start delay.
                playbackStep = 1;

                // Each route plays from its own points rather than from the joined list.
                for (Route route : routes) {
                    ArrayList<GeoPoint> routePoints = route.getPoints();

                    // Route length in km, summed only between consecutive non-gap points.
                    float distance = 0;
                    GeoPoint prevPoint = null;

                    for (GeoPoint point : routePoints) {
                        if (point.lat != 0 && point.lng != 0) {
                            if (prevPoint != null) {
                                float pointDistance = distanceKm(point, prevPoint);
                                distance += pointDistance;
                            }

                            prevPoint = point;
                        } else {
                            // A gap starts a new segment
                            prevPoint = null;
                        }
                    }

                    // speedKmh becomes the length in km times 3,600,000, divided by the speed
                    // limit; e.g. 2 km with a limit of 7200 gives 1000, which ZoomAndMoveTask maps
                    // to zoom 13. Routes without a limit or with zero length keep the previous
                    // value.
                    if (route.getSpeedLimit() != null && distance > 0) {
                        new DecimalFormat("##0.00");
                        float kmPerSec = distance * 1000 * 3600 / route.getSpeedLimit();
                        speedKmh = kmPerSec;
                    }

                    // Interpolates: between consecutive non-gap points more than 10 m apart, (int)
                    // d / 10 evenly spaced points are added before the later one; e.g. 35 m gives
                    // 3 points at 1/4, 2/4 and 3/4 of the way.
                    smoothPoints.clear();
                    int i = 0;

                    for (GeoPoint point : routePoints) {
                        if (i > 0 && point.lat != 0 && point.lng != 0 && routePoints.get(i - 1).lat != 0 && routePoints.get(i - 1).lng != 0) {
                            float[] results = new float[1];
                            GeoPoint prev = routePoints.get(i - 1);

                            Location.distanceBetween(prev.lat, prev.lng, point.lat, point.lng, results);

                            if (results[0] > 10) { // more than 10 meters apart
                                int step = (int) results[0] / 10;

                                for (int m = 1; m <= step; m++) {
                                    double midLat = prev.lat + (point.lat - prev.lat) / (step + 1) * m;
                                    double midLng = prev.lng + (point.lng - prev.lng) / (step + 1) * m;

                                    smoothPoints.add(new GeoPoint(midLat, midLng));
                                }
                            }
                        }

                        // Every original point, gap points included, follows its inserted points.
                        smoothPoints.add(point);
                        i++;
                    }

                    // A new line in this route's color, with an empty point list and a null
                    // overlay, so the first played point starts a fresh polyline.
                    PolylineOptions line = new PolylineOptions();
                    line.setWidth(dpToPx);
                    line.setColor(Color.parseColor(route.getColor()));
                    line.setVisible(true);
                    routeLine = line;
                    TrackingMapPlayer.this.routePoints = new ArrayList<>();
                    routeOverlay = null;

                    final PolylineOptions options = routeLine;
                    final PinFilter bounds = routeBounds;
                    // Cleared before starting, so the wait below cannot pass on the previous
                    // route's value.
                    routeReady = false;
                    startPlayback(smoothPoints, options, bounds, mapView, controller);

                    // Polls each second until this route's TrackPlaybackTask sets routeReady, so
                    // routes play one after another.
                    while (!routeReady) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    playbackStep++;
                }

                // After the last route, gestures are unlocked, and tapping a marker focuses it and
                // opens its pin's popup, the same steps as PinClickListener and TappedPinInfoTask.
                MyApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (map != null) {
                            map.getSettings().setScrollEnabled(true);
                            map.getSettings().setZoomEnabled(true);
                            map.getSettings().setRotateEnabled(true);
                        }

                        controller.setOnMapTapListener(new MapController.OnMapTapListener() {
                            @Override
                            public boolean onMarkerClick(MapMarker marker) {
                                final Pin pin = markerData.get(marker);
                                for (Map.Entry<MapMarker, Integer> m : markerIndex.entrySet()) {
                                    MapMarker mk = m.getKey();
                                    mk.setIcon(BitmapDescriptor.fromBitmap(captureMarker(pinView)));
                                    mk.refresh();
                                }
                                marker.setIcon(BitmapDescriptor.fromBitmap(captureFocusedMarker(pinView)));

                                MyApplication.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pin != null && pin.getItems().size() > 0) {
                                            infoPopup = new TrackInfoPopup(context, popupContainer, pin.getItems());
                                            infoPopup.show(anchorView);
                                        }
                                    }
                                });

                                return false;
                            }
                        });
                    }
                });

                // After 2.5 seconds, a recording still running is stopped and the user is told it
                // was saved.
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (MainActivity.recorder != null && !stopped && MainActivity.projectionGranted) {
                    MainActivity.recorder.stop();
                    MyApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.makeText(context, context.getString(R.string.alert_save_record_video), Toast.LENGTH_LONG).show();
                            MainActivity.projectionGranted = false;
                            recordButton.setImageResource(R.drawable.ic_tp_record_route_normal);
                        }
                    });
                }

                // Hides the record control and shows the play icon, whose press now restarts the
                // replay.
                MyApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        recordLayout.setVisibility(View.GONE);
                        pauseButton.setImageResource(R.drawable.ic_basic_media_play_dk_normal);
                    }
                });

                // Written last, after the main-thread tasks are posted; the next pause-button
                // press sees finished and calls drawRoute.
                finished = true;
                paused = false;
            }
        }).start();
    }

    /**
     * Starts one route's TrackPlaybackTask on a new thread; the caller waits on routeReady instead
     * of joining the thread.
     */
    private void startPlayback(final ArrayList<GeoPoint> routePoints, final PolylineOptions options, final PinFilter bounds, final FNMapView mapView, final MapController controller) {
        Thread newThread = new Thread(new TrackPlaybackTask(this, controller, routePoints, options, mapView, bounds));
        newThread.start();
    }

    /**
     * Flips the map type between the two values paired with the button's icons, using the button's
     * tag as the current state; a tag matching neither leaves everything unchanged.
     */
    private void toggleMapType() {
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
     * Requests screen capture through MainActivity's activity with request code 777; the result
     * goes back to that activity.
     */
    private void startRecording() {
        MainActivity.instance.startActivityForResult(MainActivity.screenCaptureIntent, 777);
    }

    /**
     * Main thread only. Dismisses the popup and destroys the map view; the nulled mapView and map
     * are what the playback walk and refreshMarkers check in order to stop.
     */
    public void close() {
        ThreadChecker.checkMainThread();

        if (popup != null) {
            popup.dismiss();
        }

        mapView.onDestroy();
        mapView = null;
        map = null;
    }

    /**
     * False after close() or before the first show; the playback walk stops when it turns false.
     */
    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * Main thread only. Inflates and scales the layout, collects pins, starts or reuses the map
     * and draws the routes, shows the popup at the anchor's bottom, then looks up and wires each
     * control.
     */
    public void show(final View anchor) {
        ThreadChecker.checkMainThread();
        anchorView = anchor;

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.view_group_tracking_info_map, null);
        popupContainer.scaleView(view);
        mapView = view.findViewById(R.id.map);

        closeButton = view.findViewById(R.id.img_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Pins are collected first, since refreshMarkers reads pinList once the map is ready.
        pinList.clear();
        trackList = new ArrayList<>();
        for (PostItem item : groupItems) {
            if (item.type == PostItem.PostItemType.TYPE_PIN) {
                pinList.add(item.pin);
            }
        }

        // On the first show, or after close(), the map loads asynchronously, so routes are
        // collected and drawn in onMapReady. Otherwise the existing controller is cleared and
        // reused at once.
        if (map == null) {
            mapView.onCreate(mapState);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(MapController controller) {
                    mapView.onResume();
                    map = controller;

                    // Gestures and marker taps stay locked until playback pauses or finishes.
                    MapSettings settings = controller.getSettings();
                    settings.setScrollEnabled(false);
                    settings.setZoomEnabled(false);
                    settings.setRotateEnabled(false);

                    controller.setOnMapTapListener(new MapController.OnMapTapListener() {
                        @Override
                        public boolean onMarkerClick(MapMarker marker) {
                            return true;
                        }
                    });

                    // Same map type value that toggleMapType pairs with the street-view icon,
                    // which the button shows below.
                    controller.setMapType(4);
                    refreshMarkers();

                    for (PostItem item : groupItems) {
                        if (item.route != null) {
                            trackList.add(item.route);
                        }
                    }

                    drawRoute(mapView, map, trackList);
                }
            });
        } else {
            // Pin markers removed here come back when the playback thread posts ClearRouteTask.
            map.clear();

            for (PostItem item : groupItems) {
                if (item.route != null) {
                    trackList.add(item.route);
                }
            }

            drawRoute(mapView, map, trackList);
        }

        view.setSoundEffectsEnabled(false);

        // Focusable full-screen popup; keeping it in popup is what isShowing() reports on.
        popup = new PopupWindow(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true);
        popup.setAnimationStyle(R.style.popup_animation);
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.setBackgroundDrawable(null);

        // Focusable content so the back key reaches the key listener
        popup.getContentView().setFocusable( true );
        popup.getContentView().setFocusableInTouchMode(true);
        // The back key closes the player, like the close button.
        popup.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    close();
                    return true;
                }

                return false;
            }
        });


        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Down events are tested against the anchor's width and height; e.g. with a
                // 1920-pixel-tall anchor, a down event at y 1900 falls in the bottom 30 pixels and
                // is consumed.
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Consume touches outside the anchor's bounds
                if (event.getAction() == MotionEvent.ACTION_DOWN && (x < 0 || x >= anchor.getWidth() || y < 0 || y >= anchor.getHeight() - 30))
                {
                    return true;
                }
                // Handle outside touch
                else if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    Log.e(TAG, "out side ...");
                    return true;
                }

                return false;
            }
        });

        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);

        // Set only by the playback thread; the listener is empty, so dragging does not seek.
        progressBar = view.findViewById(R.id.sb_progress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        avatarView = view.findViewById(R.id.img_avatar);
        // Hidden until AvatarImageTask shows it on the first played point.
        avatarView.setVisibility(View.GONE);

        mapSwitchButton = view.findViewById(R.id.img_map_switch);
        mapSwitchButton.setImageResource(R.drawable.icon_img_street_view);
        // The tag holds the current state for toggleMapType and starts on street view.
        mapSwitchButton.setTag(R.drawable.icon_img_street_view);

        mapSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapType();
            }
        });

        angleButton = view.findViewById(R.id.img_angle);
        angleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tilt cycles 60, 80, 40 and back; any value at or below 40 becomes 60. The change
                // applies at the next camera task.
                if (viewAngle <= 40) {
                    viewAngle = 60;
                } else if (viewAngle <= 60) {
                    viewAngle = 80;
                } else {
                    viewAngle = 40;
                }
            }
        });

        pauseButton = view.findViewById(R.id.img_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the replay has finished, a press restarts it from the first route and
                // shows the record control again; otherwise a press toggles pause.
                if (finished) {
                    pauseButton.setImageResource(R.drawable.ic_basic_media_pause_dk_normal);
                    finished = false;
                    drawRoute(mapView, map, trackList);
                    recordLayout.setVisibility(View.VISIBLE);
                } else {
                    paused = !paused;

                    if (paused) {
                        pauseButton.setImageResource(R.drawable.ic_basic_media_play_dk_normal);
                    } else {
                        pauseButton.setImageResource(R.drawable.ic_basic_media_pause_dk_normal);

                        // On resume, icons focused by taps during the pause are reset to normal.
                        for (Map.Entry<MapMarker, Integer> m : markerIndex.entrySet()) {
                            MapMarker mk = m.getKey();
                            mk.setIcon(BitmapDescriptor.fromBitmap(captureMarker(pinView)));
                            mk.refresh();
                        }
                    }
                }
            }
        });

        delayText = view.findViewById(R.id.txt_delay);
        delayLayout = view.findViewById(R.id.fl_delay);

        delayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 1.0x, 2.0x, 0.5x and back; any other text is left alone.
                // TrackPlaybackTask compares these exact strings.
                if (delayText.getText().equals("1.0x")) {
                    delayText.setText("2.0x");
                } else if (delayText.getText().equals("2.0x")) {
                    delayText.setText("0.5x");
                } else if (delayText.getText().equals("0.5x")) {
                    delayText.setText("1.0x");
                }
            }
        });

        recordLayout = view.findViewById(R.id.fl_record);
        recordButton = view.findViewById(R.id.img_record);

        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not recording: one tap asks for audio permission, the next for storage, and only
                // with both granted does capture start.
                if (!MainActivity.projectionGranted) {

                    if (ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        //點擊錄音建立一個權限詢問視窗要求使用者授權
                        ActivityCompat.requestPermissions(MainActivity.instance, new String[]{Manifest.permission.RECORD_AUDIO}, 200);
                    } else if (ContextCompat.checkSelfPermission(MainActivity.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.instance, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201);
                    } else {
                        // Clearing resumed makes the playback thread hold until it is set again.
                        MainActivity.resumed = false;
                        startRecording();

                        // Waits off the main thread for projectionGranted, then switches the
                        // button to the stop icon.
                        Thread recordingThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (!MainActivity.projectionGranted) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                MyApplication.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recordButton.setImageResource(R.drawable.btn_square_media_stop_normal);
                                    }
                                });
                            }
                        });

                        recordingThread.start();
                        return;
                    }

                    // Reached only after a permission request, which also closes the player.
                    close();
                } else {
                    // Recording: stop it, tell the user it was saved and reset the record icon.
                    if (MainActivity.recorder != null) {
                        MainActivity.recorder.stop();
                        MyApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.makeText(context, context.getString(R.string.alert_save_record_video), Toast.LENGTH_LONG).show();
                            }
                        });
                        MainActivity.projectionGranted = false;
                        recordButton.setImageResource(R.drawable.ic_tp_record_route_normal);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Rebuilds the three marker collections with one marker per pin, each with the normal icon,
     * index 0 and its Pin. Old markers are not removed from the map here; callers run it after
     * map.clear() or on a new map.
     */
    final void refreshMarkers() {
        // close() drops the map while a playback thread may still post this.
        if (map == null) {
            return;
        }

        markers.clear();
        markerIndex.clear();
        markerData.clear();

        for (Pin pin : pinList) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.setPosition(pin.getLocation());
            markerOptions.setIcon(BitmapDescriptor.fromBitmap(captureMarker(pinView)));
            markerOptions.setTitle(pin.getTitle());
            MapMarker mk = map.addMarker(markerOptions);
            markers.add(mk);
            markerIndex.put(mk, 0);
            markerData.put(mk, pin);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        new Surface(texture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {

    }
}
