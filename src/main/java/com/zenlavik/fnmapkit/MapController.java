/*
 * Holds one map's state for its FNMapView: the camera, the lists of markers, polylines and
 * overlays, settings, listeners, the single open info window and the location subscription.
 * Changes through moveCamera or animateCamera replace the camera at once and post their listener
 * calls to the main looper, while gesture moves call the move listener directly. Projections are
 * built on demand from the current camera and view size, and taps, scrolls and zooms from
 * FNMapView are resolved through them. A change that needs the view size waits until onSizeChanged
 * reports a non-zero size.
 */
package com.zenlavik.fnmapkit;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.geometry.PointD;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.ImageOverlayOptions;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.Marker;
import com.zenlavik.fnmapkit.model.MarkerOptions;
import com.zenlavik.fnmapkit.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one FNMapView: its camera, the markers, lines and image overlays on it, its settings
 * and listeners. It keeps them as objects and answers taps on the view: a tap on a marker's icon
 * goes to the marker click listener, any other tap to the map click listener. It draws nothing
 * itself. Use it on the main thread; camera listeners and callbacks run there, posted after the
 * camera has changed.
 */
public class MapController {
    /**
     * CameraUpdateFactory.clampZoom enforces these limits for API and pinch zooms; MIN_ZOOM is
     * also the starting zoom.
     */
    public static final float MIN_ZOOM = 2;
    public static final float MAX_ZOOM = 21;

    /**
     * Hit box of a marker without an icon, in dp.
     */
    private static final int DEFAULT_ICON_WIDTH_DP = 24;
    private static final int DEFAULT_ICON_HEIGHT_DP = 40;

    /**
     * Supplies the size, density and context, and is the parent of the info window view.
     */
    private final FNMapView view;
    /**
     * Main-looper handler for every posted listener call, so those calls run after the current
     * method returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapSettings settings = new MapSettings();

    /**
     * Starts at latitude and longitude 0, MIN_ZOOM, untilted and north up; every change stores a
     * new CameraPosition rather than editing this one.
     */
    private volatile CameraPosition camera = new CameraPosition(new GeoPoint(0, 0), MIN_ZOOM, 0, 0);
    /**
     * Insertion order is also stacking order: onTap scans from the end, so a later marker wins a
     * tap over an earlier one it overlaps.
     */
    private final List<MapMarker> markers = new ArrayList<>();
    private final List<MapPolyline> polylines = new ArrayList<>();
    private final List<MapOverlay> overlays = new ArrayList<>();

    /**
     * 1 normal, 2 satellite, 3 terrain, 4 hybrid.
     */
    private int mapType = 1;
    /**
     * Either of these two flags makes location updates wanted; active mirrors FNMapView's resumed
     * state.
     */
    private boolean myLocationEnabled;
    private boolean followMyLocation;
    /**
     * Latest fix, seeded from last-known locations when updates start; it stays null until one is
     * found or reported.
     */
    private Location myLocation;
    private boolean active;
    /**
     * True only while locationListener is registered, and compared with the wanted state so the
     * listener is not registered twice.
     */
    private boolean listening;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onMyLocationChanged(location);
        }
    };

    /**
     * Each listener may be null; every caller checks before invoking.
     */
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapLoadedListener mapLoadedListener;
    private InfoWindowAdapter infoWindowAdapter;

    /**
     * Set and cleared together: a non-null marker here always has its view attached to the map
     * view.
     */
    private Marker infoWindowMarker;
    private View infoWindowView;

    /**
     * A camera change that waits for the view to get a size.
     */
    private CameraUpdate pendingUpdate;
    /**
     * Callback of pendingUpdate; the next camera change posts its onCancel before doing anything
     * else.
     */
    private CancelableCallback pendingCallback;
    /**
     * Whether idleTask is queued, so a later change can drop it and queue it again, giving one
     * idle call after a burst of changes.
     */
    private boolean idlePosted;
    /**
     * Set on the first non-zero size and never reset, so onMapLoaded is posted once, plus once for
     * each listener set later.
     */
    private boolean loaded;

    MapController(FNMapView view) {
        this.view = view;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public CameraPosition getPosition() {
        return getCameraPosition();
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    /**
     * Changes the camera at once, like moveCamera, then reports the move as finished.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCameraWithCallback(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    public void animate(CameraUpdate update) {
        animateCamera(update);
    }

    private void changeCamera(CameraUpdate update, final CancelableCallback callback) {
        // Only a change deferred for the view size leaves pendingCallback set, so only such a
        // waiting change can be cancelled here; onCancel is posted, not called inline.
        if (pendingCallback != null) {
            final CancelableCallback cancelled = pendingCallback;
            pendingCallback = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cancelled.onCancel();
                }
            });
        }
        // An earlier waiting update is dropped: the newest change wins.
        pendingUpdate = null;
        // Only size-dependent updates wait; newLatLngBounds called before layout, when the width
        // is 0, is stored here and replayed from onSizeChanged.
        if (update.needsViewSize() && (view.getWidth() == 0 || view.getHeight() == 0)) {
            pendingUpdate = update;
            pendingCallback = callback;
            return;
        }
        // The field changes immediately, so getCameraPosition right after this call already
        // returns the new camera although no listener has run yet.
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Move-started, move and onFinish run in that order inside one posted task, ahead
                // of the idle task posted next.
                fireCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                fireCameraMove();
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
        postCameraIdle();
    }

    private void fireCameraMoveStarted(int reason) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void fireCameraMove() {
        // The open info window follows the new camera before the move listener runs.
        placeInfoWindow();
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    private void postCameraIdle() {
        if (idlePosted) {
            // Drops the queued idle call so only the last change in a burst reports idle.
            handler.removeCallbacks(idleTask);
        }
        idlePosted = true;
        handler.post(idleTask);
    }

    /**
     * A single shared instance, so removeCallbacks can find and drop it.
     */
    private final Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            idlePosted = false;
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };

    /**
     * Each call builds a fresh CameraProjection from the camera and view size at that moment; it
     * does not track later camera changes, so fetch a new one after moving.
     */
    public FNProjection getProjection() {
        return projection();
    }

    public AbstractProjection getState() {
        return getProjection();
    }

    private CameraProjection projection() {
        return new CameraProjection(camera, view.getWidth(), view.getHeight());
    }

    // ---- gestures, from FNMapView ----

    void onGestureStarted() {
        // FNMapView calls this once per gesture, on its first scroll or scale step.
        fireCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
    }

    /**
     * Moves the map with the finger: the ground under the finger follows it by (dx, dy) pixels.
     */
    void scrollBy(float dx, float dy) {
        CameraProjection projection = projection();
        // The new centre is the ground point at the screen centre shifted against the finger: with
        // dx = 10 the point 10 px left of centre becomes the centre, so the map moves 10 px right.
        GeoPoint target = projection.geoPointAt(view.getWidth() / 2.0 - dx, view.getHeight() / 2.0 - dy);
        camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
        // Gesture moves call the move listener directly; idle is posted only when FNMapView
        // reports the gesture ended.
        fireCameraMove();
    }

    /**
     * Zooms by the factor about the focus point, which keeps its place on the screen.
     */
    void zoomBy(float factor, float focusX, float focusY) {
        CameraPosition before = camera;
        // Ground point under the focus, taken before the zoom changes.
        GeoPoint focus = projection().geoPointAt(focusX, focusY);
        // The scale factor becomes a zoom step through log2: factor 2 adds 1 and factor 0.5
        // subtracts 1, and the sum is clamped to MIN_ZOOM..MAX_ZOOM.
        float zoom = CameraUpdateFactory.clampZoom(before.zoom + (float) (Math.log(factor) / Math.log(2)));
        // Zooms about the old centre first, so the next line can see where the focus point landed.
        camera = new CameraPosition(before.target, zoom, before.tilt, before.bearing);
        PointD moved = projection().pixelOf(focus);
        // Shifts the centre by the focus's drift. Example: 1000 px wide, focus at x 750, zoom +1
        // about centre 500 moves the focus to x 1000, so the new centre is the point at 500 + 1000
        // - 750 = 750, which puts the focus back at 750. At a clamped zoom the drift is about
        // zero.
        GeoPoint target = projection().geoPointAt(view.getWidth() / 2.0 + moved.x - focusX,
                view.getHeight() / 2.0 + moved.y - focusY);
        camera = new CameraPosition(target, zoom, before.tilt, before.bearing);
        fireCameraMove();
    }

    void onGestureEnded() {
        postCameraIdle();
    }

    /**
     * A tap at view pixel (x, y): the top-most visible marker whose icon covers the point gets it,
     * else the map. A marker tap not consumed by the listener centres the camera on the marker and
     * shows its info window; a map tap hides the info window.
     */
    void onTap(float x, float y) {
        CameraProjection projection = projection();
        // Scans from the last added marker down, so the top-most one takes the tap and the scan
        // ends at the first hit.
        for (int i = markers.size() - 1; i >= 0; i--) {
            MapMarker marker = markers.get(i);
            // Hidden markers and markers without a position are skipped and never block a tap.
            if (marker.isVisible() && marker.getPosition() != null && hits(marker, projection, x, y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    // animateCamera applies the camera at once, so it is already centred on the
                    // marker when the next line runs; only its listeners are posted.
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    marker.showInfoWindow();
                }
                return;
            }
        }
        // A tap off every marker closes the open info window before the map click listener runs.
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
        if (mapClickListener != null) {
            // Uses the projection made before the scan; nothing on this path changes the camera in
            // between.
            mapClickListener.onMapClick(projection.geoPointAt(x, y));
        }
    }

    void onLongPress(float x, float y) {
        if (mapLongClickListener != null) {
            // Long presses are not tested against markers; the listener gets the ground point
            // under the finger.
            mapLongClickListener.onMapLongClick(projection().geoPointAt(x, y));
        }
    }

    private boolean hits(Marker marker, CameraProjection projection, float x, float y) {
        // The icon's box in view pixels comes from the anchor, edges included: a 48 px wide icon
        // with anchor u 0.5 spans 24 px either side of the marker's pixel, and anchor v 1 puts the
        // box's bottom on that pixel.
        PointD point = projection.pixelOf(marker.getPosition());
        float width = iconWidth(marker);
        float height = iconHeight(marker);
        double left = point.x - marker.getAnchorU() * width;
        double top = point.y - marker.getAnchorV() * height;
        return left <= x && x <= left + width && top <= y && y <= top + height;
    }

    private float iconWidth(Marker marker) {
        // An icon's bitmap width counts as pixels; without an icon the dp default is scaled by
        // screen density, so 24 dp at density 2 gives 48 px.
        return marker.getIcon() != null ? marker.getIcon().getBitmap().getWidth()
                : DEFAULT_ICON_WIDTH_DP * view.getResources().getDisplayMetrics().density;
    }

    private float iconHeight(Marker marker) {
        return marker.getIcon() != null ? marker.getIcon().getBitmap().getHeight()
                : DEFAULT_ICON_HEIGHT_DP * view.getResources().getDisplayMetrics().density;
    }

    /**
     * The view got its size: applies a camera change that waited for it, and reports the map as
     * loaded the first time.
     */
    void onSizeChanged(int width, int height) {
        // FNMapView.onCreate passes the size before layout, which can be 0 by 0; such calls change
        // nothing and wait for the real size.
        if (width == 0 || height == 0) {
            return;
        }
        if (pendingUpdate != null) {
            // The pending fields are cleared before the replay so changeCamera neither cancels the
            // replayed callback nor defers it again.
            CameraUpdate update = pendingUpdate;
            CancelableCallback callback = pendingCallback;
            pendingUpdate = null;
            pendingCallback = null;
            changeCamera(update, callback);
        }
        // The marker's pixel depends on the view size, so the info window is placed again.
        placeInfoWindow();
        if (!loaded) {
            loaded = true;
            postMapLoaded();
        }
    }

    private void postMapLoaded() {
        // The listener field is read when the task runs, not when it is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mapLoadedListener != null) {
                    mapLoadedListener.onMapLoaded();
                }
            }
        });
    }

    // ---- markers, lines, overlays ----

    public MapMarker addMarker(MarkerOptions options) {
        // The new marker goes on top of earlier ones for tap testing.
        MapMarker marker = new MapMarker(this, options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        // Hiding first takes the info window view out of the map view, which removing the marker
        // from the list would not do.
        if (marker == infoWindowMarker) {
            hideInfoWindow(marker);
        }
        markers.remove(marker);
    }

    public MapPolyline addPolyline(PolylineOptions options) {
        MapPolyline polyline = new MapPolyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public void removePolyline(MapPolyline polyline) {
        polylines.remove(polyline);
    }

    /**
     * Overlays are only stored here; taps are not tested against them.
     */
    public MapOverlay addGroundOverlay(ImageOverlayOptions options) {
        MapOverlay overlay = new MapOverlay(this, options);
        overlays.add(overlay);
        return overlay;
    }

    public MapOverlay addImageOverlay(ImageOverlayOptions options) {
        return addGroundOverlay(options);
    }

    public MapOverlay addOverlay(ImageOverlayOptions options) {
        return addGroundOverlay(options);
    }

    public void removeOverlay(MapOverlay overlay) {
        overlays.remove(overlay);
    }

    /**
     * Removes every marker, line and overlay.
     */
    public void clear() {
        // Closes the info window first so its view leaves the map view; camera, settings and
        // listeners are kept.
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
        markers.clear();
        polylines.clear();
        overlays.clear();
    }

    // ---- info windows ----

    /**
     * Shows the marker's info window (one at a time): the adapter's view, or else the marker's
     * title; a marker with neither gets none. It is placed above the icon.
     */
    public void showInfoWindow(Marker marker) {
        // Closing the old window first keeps at most one info window view attached.
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow((MapMarker) marker) : null;
        // Falls back to a black-on-white TextView of the title when the adapter gives no view.
        if (window == null && marker.getTitle() != null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            title.setTextColor(Color.BLACK);
            title.setBackgroundColor(Color.WHITE);
            window = title;
        }
        // With no view nothing is recorded, and the previous window has already been closed.
        if (window == null) {
            return;
        }
        infoWindowMarker = marker;
        infoWindowView = window;
        // Added at the FrameLayout's top left at its natural size; placeInfoWindow then moves it
        // by translation.
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    public void hideInfoWindow(Marker marker) {
        // Does nothing for a marker whose window is not open, so it can be called for any marker.
        if (marker != infoWindowMarker) {
            return;
        }
        view.removeView(infoWindowView);
        infoWindowMarker = null;
        infoWindowView = null;
    }

    public boolean isInfoWindowShown(Marker marker) {
        return marker == infoWindowMarker;
    }

    public void refreshInfoWindow(Marker marker) {
        // Only re-places the window; the view is not rebuilt from the adapter.
        if (marker == infoWindowMarker) {
            placeInfoWindow();
        }
    }

    private void placeInfoWindow() {
        if (infoWindowMarker == null) {
            return;
        }
        // Measured unconstrained each time, so the translation uses the view's natural size even
        // before a layout pass.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        infoWindowView.measure(spec, spec);
        PointD point = projection().pixelOf(infoWindowMarker.getPosition());
        float iconWidth = iconWidth(infoWindowMarker);
        float iconHeight = iconHeight(infoWindowMarker);
        // The window's horizontal centre goes over the icon's centre and its bottom edge on the
        // icon's top. Example: marker pixel (300, 400), a 48 by 80 px icon anchored at (0.5, 1), a
        // 100 by 30 window: translation (300 - 50, 400 - 80 - 30) = (250, 290).
        infoWindowView.setTranslationX((float) (point.x + (0.5f - infoWindowMarker.getAnchorU()) * iconWidth
                - infoWindowView.getMeasuredWidth() / 2.0));
        infoWindowView.setTranslationY((float) (point.y - infoWindowMarker.getAnchorV() * iconHeight
                - infoWindowView.getMeasuredHeight()));
    }

    // ---- settings ----

    public MapSettings getSettings() {
        return settings;
    }

    public MapSettings getUiSettings() {
        return getSettings();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    /**
     * The my-location layer: while it is on (or the camera follows my location) and the view is
     * resumed, the map takes location fixes from the device's enabled providers. Without location
     * permission it gets none.
     */
    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Turning the layer off keeps updates running while follow mode is on.
        myLocationEnabled = enabled;
        updateLocationUpdates();
    }

    /**
     * Follow mode: the camera centres on each new fix of my location, turned to the fix's bearing
     * when it has one; turning it on centres on the last fix known. Zoom and tilt are kept.
     */
    public void setFollowMyLocation(boolean follow) {
        followMyLocation = follow;
        // Updates start before following, so a last-known fix seeded there can be followed at
        // once.
        updateLocationUpdates();
        if (follow && myLocation != null) {
            follow(myLocation);
        }
    }

    /**
     * Each of these setters only forwards to setFollowMyLocation.
     */
    public void setFollowEnabled(boolean follow) {
        setFollowMyLocation(follow);
    }

    public void setFollowMode(boolean follow) {
        setFollowMyLocation(follow);
    }

    public void setMyLocationFollowing(boolean follow) {
        setFollowMyLocation(follow);
    }

    public void setUserTracking(boolean follow) {
        setFollowMyLocation(follow);
    }

    public void setCompassMode(boolean follow) {
        setFollowMyLocation(follow);
    }

    public void setCompassEnabled(boolean follow) {
        setFollowMyLocation(follow);
    }

    public void setNorthUp(boolean follow) {
        setFollowMyLocation(follow);
    }

    public void setRotateEnabled(boolean enabled) {
        settings.setRotateEnabled(enabled);
    }

    private void onMyLocationChanged(Location location) {
        // Every fix is kept, even with follow mode off, so turning follow on later has a fix to
        // centre on.
        myLocation = location;
        if (followMyLocation) {
            follow(location);
        }
    }

    private void follow(Location location) {
        CameraPosition current = camera;
        // Goes through moveCamera, so each fix posts the usual listener calls with the developer
        // reason and clamps the zoom again.
        moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                new GeoPoint(location.getLatitude(), location.getLongitude()), current.zoom, current.tilt,
                location.hasBearing() ? location.getBearing() : current.bearing)));
    }

    private void updateLocationUpdates() {
        boolean wanted = active && (myLocationEnabled || followMyLocation);
        // Returns when the registration already matches, so repeated setter calls do not register
        // the listener twice.
        if (wanted == listening) {
            return;
        }
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            // Without a location service, listening is left unchanged, so a later call tries
            // again.
            return;
        }
        try {
            if (wanted) {
                // getProviders(true) lists only enabled providers, and providers are read only
                // here, when updates start.
                for (String provider : manager.getProviders(true)) {
                    Location last = manager.getLastKnownLocation(provider);
                    // Keeps the newest last-known fix across providers by fix time and never
                    // replaces a newer one already held.
                    if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
                        myLocation = last;
                    }
                    // A 1000 ms minimum interval and 0 m minimum distance per provider, with fixes
                    // delivered on the main looper.
                    manager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
                }
            } else {
                manager.removeUpdates(locationListener);
            }
            // Recorded only after every call above succeeded; on SecurityException it stays false
            // so a later call tries again.
            listening = wanted;
        } catch (SecurityException e) {
            // No location permission: the map gets no fixes.
            listening = false;
        }
    }

    /**
     * From FNMapView's lifecycle: location fixes are taken only while resumed.
     */
    void setActive(boolean active) {
        this.active = active;
        updateLocationUpdates();
    }

    // ---- listeners ----

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * An OnMapTapListener is a marker click listener, so it replaces any marker click listener set
     * before.
     */
    public void setOnMapTapListener(OnMapTapListener listener) {
        setOnMarkerClickListener(listener);
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    /**
     * This overload takes a move-started listener and sets that one; the plain move listener is
     * left as it was.
     */
    public void setOnCameraMoveListener(OnCameraMoveStartedListener listener) {
        setOnCameraMoveStartedListener(listener);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /**
     * The listener is told once the map has its size; at once (posted) when it already has.
     */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
        // A listener set after loading still hears about the load.
        if (loaded && listener != null) {
            postMapLoaded();
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * The setListener overloads pick the target by the argument's type; a listener implementing
     * several of these types must be cast to choose one.
     */
    public void setListener(OnMapClickListener listener) {
        setOnMapClickListener(listener);
    }

    public void setListener(OnMapLongClickListener listener) {
        setOnMapLongClickListener(listener);
    }

    public void setListener(OnMarkerClickListener listener) {
        setOnMarkerClickListener(listener);
    }

    public void setListener(OnCameraMoveStartedListener listener) {
        setOnCameraMoveStartedListener(listener);
    }

    public void setListener(OnCameraMoveListener listener) {
        setOnCameraMoveListener(listener);
    }

    public void setListener(OnCameraIdleListener listener) {
        setOnCameraIdleListener(listener);
    }

    public void setListener(OnMapLoadedListener listener) {
        setOnMapLoadedListener(listener);
    }

    public void setListener(InfoWindowAdapter adapter) {
        setInfoWindowAdapter(adapter);
    }

    public interface OnMapClickListener {
        void onMapClick(GeoPoint point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(GeoPoint point);
    }

    /**
     * Implement onMapLongPress; the map calls onMapLongClick, which forwards to it.
     */
    public interface OnMapLongPressListener extends OnMapLongClickListener {
        void onMapLongPress(GeoPoint point);

        @Override
        default void onMapLongClick(GeoPoint point) {
            onMapLongPress(point);
        }
    }

    /**
     * Returns true when it consumed the tap; false lets the map centre on the marker and show its
     * info window.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * A marker click listener that implementations write under one of several names.
     */
    public interface OnMapTapListener extends OnMarkerClickListener {
        /**
         * The defaults form a chain, onMarkerClick(Marker), onMarkerTap, onMarkerClick(MapMarker),
         * onMapTap, then onTap, which returns false; overriding any one link makes the earlier
         * links reach it.
         */
        @Override
        default boolean onMarkerClick(Marker marker) {
            return onMarkerTap(marker);
        }

        default boolean onMarkerTap(Marker marker) {
            return onMarkerClick((MapMarker) marker);
        }

        default boolean onMarkerClick(MapMarker marker) {
            return onMapTap(marker);
        }

        default boolean onMapTap(MapMarker marker) {
            return onTap(marker);
        }

        default boolean onTap(MapMarker marker) {
            return false;
        }
    }

    public interface OnCameraMoveStartedListener {
        /**
         * Gestures report REASON_GESTURE and changes through changeCamera report
         * REASON_DEVELOPER_ANIMATION.
         */
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    /**
     * Makes the view of a marker's info window; null gives the default (the title).
     */
    public interface InfoWindowAdapter {
        /**
         * MapController calls this overload; it forwards to the Marker overload, so implementing
         * either one is enough.
         */
        default View getInfoWindow(MapMarker marker) {
            return getInfoWindow((Marker) marker);
        }

        default View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Implement createMarkerView; its view becomes the info window through getInfoWindow.
     */
    public interface MarkerViewFactory extends InfoWindowAdapter {
        View createMarkerView(Marker marker);

        @Override
        default View getInfoWindow(Marker marker) {
            return createMarkerView(marker);
        }
    }

    /**
     * Told when a camera change ends: onFinish when it was made, onCancel when another change
     * replaced it first.
     */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /**
     * These carry the CancelableCallback contract under other names, so animateCamera accepts any
     * of them.
     */
    public interface CameraCallback extends CancelableCallback {
    }

    public interface OnCameraCallback extends CancelableCallback {
    }

    public interface MapAnimationCallback extends CancelableCallback {
    }

    public interface AnimationCallback extends CancelableCallback {
    }

    public interface AnimationListener extends CancelableCallback {
    }
}
