package com.alrivel.doweing.fragment.group;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.ImageOverlayOptions;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.media.MediaItemAdapter;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.RealmThread;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.callback.RouteUpdateCallback;
import com.alrivel.doweing.challenge.filter.DrawingQuery;
import com.alrivel.doweing.challenge.query.MediaQuery;
import com.alrivel.doweing.model.query.PinQuery;
import com.alrivel.doweing.model.query.RouteQuery;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.MultiValueMap;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private CacheManager preferenceManager = CacheManager.getInstance();
    private GroupViewManager clusterManager = GroupViewManager.getInstance();
    private AppDataStore dataStore = AppDataStore.getInstance();

    HashMap<Long, GroupMember> membersById = new HashMap<>();
    HashMap<Long, Pin> pinsById = new HashMap<>();
    HashMap<Long, Chat> messagesById = new HashMap<>();
    private HashMap<Long, Chat> bulletinItemsById = new HashMap<>();
    HashMap<Long, Drawing> drawings = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private HashMap<Long, Group> groupById = new HashMap<>();

    private HashMap<Long, MapMarker> pinMarkers = new HashMap<>();
    private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();
    /**
     * Multi-valued because one route can produce several polylines when it is split at break
     * points.
     */
    private MultiValueMap<Long, MapPolyline> routeOverlays = new MultiValueMap<>();

    MapController map;

    DrawerView drawerView;

    private CreateRouteView createRouteView;

    GroupInfo groupInfo;

    private View headerView;
    private TextView titleText;

    private FrameLayout audioGuideLayout;

    GroupMediaSlidingUpPanel mediaPanel;

    GroupBottomChatPanel chatPanel;

    /**
     * Static, so it is shared by every instance of this fragment.
     */
    public static Group currentGroup;
    private ArrayList<MediaItem> drawingItems = new ArrayList<>();

    private MediaItemAdapter mediaItemAdapter;

    private GroupController groupController;

    SelectionTracker clusterTracker;

    private ArrayList<Pin> pinList;

    int actionMode = 1;

    private Route editingRoute;

    private boolean pinsFiltered = false;
    boolean routesFiltered = false;
    boolean showDrawings = false;
    private boolean mediaFiltered = false;

    private boolean animating = false;

    private Long filterRouteId = null;

    private void saveRoute() {
        ThreadChecker.checkMainThread();

        // The color int is ARGB, so its hex form puts alpha in the first two characters, and
        // substring(2, 8) keeps only RRGGBB. Example: 0xFF3366CC gives "ff3366cc", then "#3366cc".
        // This relies on toHexString producing exactly eight digits.
        String routeColor = String.format("#%s", Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8));
        String title = getTitleBar().getEditTitleText();
        // An empty title falls back to the hint text.
        if (title.length() == 0) {
            title = getTitleBar().getEditTitleHintText();
        }
        if (editingRoute == null) {
            // Case 1 - Create New
            createRoute(title, null, routeColor, createRouteView.getRoutePoints());
        } else {
            // Case 2 - Update Editing
            RouteShareApi.updateRoute(editingRoute, title, null, null, routeColor, createRouteView.getRoutePoints(), new RouteUpdateCallback<Route>() {
                @Override
                public void onResult(ApiError error, Route route) {
                    ThreadChecker.checkMainThread();

                    // The result can arrive after the fragment is detached. Returning here keeps
                    // requireContext and getString from being called without a host.
                    if (!isAdded()) {
                        return;
                    }
                    if (error == null) {
                        // The existing lines are changed in place to the returned color and points
                        // instead of being recreated. They are made visible again in both
                        // outcomes.
                        if (editingRoute != null) {
                            ArrayList<MapPolyline> oldLines = routeOverlays.get(editingRoute.getId());
                            if (oldLines != null) {
                                for (MapPolyline oldLine : oldLines) {
                                    oldLine.setColor(Color.parseColor(route.getColor()));
                                    oldLine.setPoints(route.getPoints());
                                    oldLine.setVisible(true);
                                }
                            }
                        }
                        mediaPanel.update(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), routesFiltered ? routeList : routesById.values(), postsById.values(), membersById.values());
                        chatPanel.update(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                        createRouteView.reset();
                        // Create Pin Markers
                        for (Pin pin : pinsById.values()) {
                            // Pins that already have a marker are skipped, so a repeated update
                            // does not duplicate markers.
                            if (pinMarkers.containsKey(pin.getId())) {
                                continue;
                            }
                            GeoPoint point = pin.getLocation();
                            if (point != null) {
                                addPinMarker(pin, point, false);
                            }
                        }
                        refreshDrawingCluster();

                        // Mode 1 is the mode restored after a successful route update.
                        actionMode = 1;
                        refreshPanels();
                        hideProgress();
                        DialogHelper.showMessage(requireContext(), getString(R.string.title_update_route), getString(R.string.msg_update_route_success));
                    } else {
                        ArrayList<MapPolyline> oldLines = routeOverlays.get(editingRoute.getId());
                        if (oldLines != null) {
                            for (MapPolyline oldLine : oldLines) {
                                oldLine.setVisible(true);
                            }
                        }
                        // Only the failure path clears editingRoute.
                        editingRoute = null;
                        hideProgress();
                        DialogHelper.showError(requireContext(), getString(R.string.msg_update_route_failed), error);
                    }
                }
            });
        }
    }

    // Angle in degrees of the vector (deltaLng, deltaLat), normalised to [0, 360)
    private double computeBearing(double deltaLng, double deltaLat) {
        // A zero vector falls into this branch and returns 0. Due north (deltaLat > 0, deltaLng ==
        // 0) returns 270, not 90.
        if (deltaLat == 0) {
            return deltaLng >= 0 ? 0 : 180;
        } else if (deltaLng == 0) {
            return deltaLat >= 0 ? 270 : 90;
        }
        // Angles grow clockwise from east because of the negation below. (1, 1) gives atan = 45,
        // negated to -45, normalised to 315. (-1, 1) gives -45, negated to 45, plus 180 = 225.
        double angle = Math.atan(deltaLat / deltaLng) / Math.PI * 180;
        angle = -angle;
        if (!(deltaLng > 0)) {
            angle += 180;
        }
        angle = (angle + 360) % 360;
        return angle;
    }

    /**
     * Returns the mean of two estimates of the image's rotation. One is the bearing from the
     * vertex to the second point. The other is the bearing to the first point turned by 270. When
     * the two are 180 or more apart, 360 is added before halving, and the result is not reduced
     * again, so it can lie anywhere in [0, 540). Example: for an unrotated image, topRight is due
     * east (0 + 270 = 270) and bottomLeft is due south (90), which gives (90 + 270 + 360) / 2 =
     * 360, the same as 0.
     */
    private float computeAngle(GeoPoint vertex, GeoPoint firstPoint, GeoPoint secondPoint) {
        float firstAngle = (float) computeBearing(secondPoint.longitude - vertex.longitude, secondPoint.latitude - vertex.latitude);
        float secondAngle = ((float) computeBearing(firstPoint.longitude - vertex.longitude, firstPoint.latitude - vertex.latitude) + 270) % 360;
        float deltaAngle = Math.abs(firstAngle - secondAngle);
        float sumAngle = firstAngle + secondAngle;
        return deltaAngle < 180 ? sumAngle / 2 : (sumAngle + 360) / 2;
    }

    private MapOverlay addDrawingOverlay(final Drawing drawing, final boolean animate) {
        ThreadChecker.checkMainThread();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        final MapController map = this.map;
        if (map == null) {
            return null;
        }

        final long drawingId = drawing.getId();
        MapOverlay overlay = drawingOverlays.get(drawingId);
        if (overlay == null) {
            GeoPoint topLeft = drawing.getTopLeft();
            GeoPoint topRight = drawing.getTopRight();
            GeoPoint bottomLeft = drawing.getBottomLeft();

            float[] results = new float[1];

            // Edge lengths in metres, truncated to int. Width runs from topLeft to topRight and
            // height from topLeft to bottomLeft.
            Location.distanceBetween(topLeft.latitude, topLeft.longitude, topRight.latitude, topRight.longitude, results);
            int width = (int) results[0];
            Location.distanceBetween(topLeft.latitude, topLeft.longitude, bottomLeft.latitude, bottomLeft.longitude, results);
            int height = (int) results[0];

            //* 加入新的Overlay
            final ImageOverlayOptions options = new ImageOverlayOptions();
            options.anchor(0.5f, 0.5f);

            // The center comes from the opposite corners topRight and bottomLeft.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(topRight);
            builder.include(bottomLeft);
            options.position(builder.build().getCenter(), height, width);

            float rotation = computeAngle(topLeft, topRight, bottomLeft);
            options.bearing(rotation);

            ImageView pseudoView = new ImageView(requireContext());
            boolean hasImage = imageLoader.load(drawing.getImage(), pseudoView, new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
                @Override
                public void onLoadComplete(Certificate item, ImageView view, Bitmap bitmap, boolean show) {
                    options.image(BitmapDescriptor.fromBitmap(bitmap));

                    // This only replaces an overlay that is already registered for this drawing.
                    // It removes the placeholder overlay and adds a new one built from the same
                    // shared options, which now carry the loaded bitmap. If no entry exists yet,
                    // nothing is added.
                    MapOverlay overlay = drawingOverlays.get(drawingId);
                    if (overlay != null) {
                        overlay.remove();

                        if (GroupMapFragment.this.map != null) {
                            drawingOverlays.put(drawingId, GroupMapFragment.this.map.addOverlay(options));
                        }
                    }
                }

                @Override
                public void onLoadStarted(Certificate item, ImageView view, boolean show) {

                }

                @Override
                public void onLoadFailed(Certificate item, ImageView view, boolean show) {

                }

                @Override
                public void onLoadCancelled(Certificate item, ImageView view, boolean show) {

                }
            }, null);
            // When the loader reports no image, a 1x1 bitmap is used. A bitmap from createBitmap
            // starts fully transparent, so the overlay can exist at once and get its real image
            // later.
            if (!hasImage) {
                options.image(BitmapDescriptor.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            }
            overlay = map.addOverlay(options);

            drawingOverlays.put(drawingId, overlay);
        }

        // Marking as shown runs on a background RealmThread. It happens whenever animate is set,
        // even if the overlay already existed.
        if (animate) {
            new RealmThread(new BackgroundTask() {
                @Override
                public void run() {
                    drawing.setShown(true);
                }
            }).start();
        }

        return overlay;
    }

    /**
     * Create overlays for each route.
     * @param route Route
     * @return An ArrayList of MapPolyline
     */
    private ArrayList<MapPolyline> addRouteLine(final Route route, final boolean animate) {
        ThreadChecker.checkMainThread();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        final MapController map = this.map;
        if (map == null) {
            return null;
        }

        final long routeId = route.getId();
        // Routes that already have lines are not redrawn. Their color is not updated here, even if
        // their selection state changed.
        if (routeOverlays.get(routeId) == null) {
            int color;
            if (clusterTracker.isSelected(routeId)) {
                color = getResources().getColor(R.color.dw_secondary);
            } else {
                color = Color.parseColor(route.getColor());
            }

            ArrayList<GeoPoint> points = route.getPoints();
            PolylineOptions line = new PolylineOptions();
            line.width(9.0f);
            line.color(color);
            line.geodesic(true);
            // A point with a zero latitude or longitude is a break, not a vertex. It closes the
            // current polyline and starts a new one with the same style. Example: [A, B, (0,0), C,
            // D] draws A-B and C-D. Two breaks in a row, or a break at the end, still add a
            // polyline with no points.
            for (GeoPoint point : points) {
                if (point.latitude != 0 && point.longitude != 0) {
                    line.add(point);
                } else {
                    routeOverlays.add(routeId, map.addPolyline(line));

                    line = new PolylineOptions();
                    line.width(9.0f);
                    line.color(color);
                    line.geodesic(true);
                }
            }
            routeOverlays.add(routeId, map.addPolyline(line));
        }

        if (animate) {
            new RealmThread(new BackgroundTask() {
                @Override
                public void run() {
                    route.setShown(true);
                }
            }).start();
        }

        return routeOverlays.get(routeId);
    }

    private void applyDisplayFlags(final int displayScopes, final boolean globalScope, final boolean areaFilterMap, final boolean includeHidden, final boolean todayOnly, final long startTime, final long endTime, final ArrayList<String> tags) {
        // Bit mask: 1 = pins, 2 = routes, 4 = drawings, 8 = media. Example: 5 loads pins and
        // drawings.
        boolean includePins = (displayScopes & 1) == 1;
        boolean includeRoutes = (displayScopes & 2) == 2;
        boolean includeDrawings = (displayScopes & 4) == 4;
        boolean includeMedia = (displayScopes & 8) == 8;

        long startTimeFinal, endTimeFinal;
        // "Today" runs from the start of the current date, parsed back from its formatted string,
        // up to now. Otherwise -1 means unset, and a start with no end is closed at now.
        if (todayOnly) {
            String dateString = TimeUtils.formatNow("yyyy-MM-dd");
            long millis = TimeUtils.parseToMillis(dateString, "yyyy-MM-dd");
            startTimeFinal = millis;
            endTimeFinal = System.currentTimeMillis();
        } else {
            startTimeFinal = startTime;
            endTimeFinal = endTime;
            if (startTimeFinal > -1 && endTimeFinal == -1) {
                endTimeFinal = System.currentTimeMillis();
            }
        }

        // A type counts as filtered only when it is included and some narrowing option applies.
        // Area applies only to pins. includeHidden applies only to routes and drawings. tags must
        // be non-null.
        pinsFiltered = includePins && (globalScope || areaFilterMap || startTimeFinal > -1 || tags.size() > 0);
        routesFiltered = includeRoutes && (globalScope || includeHidden || startTimeFinal > -1 || tags.size() > 0);
        showDrawings = includeDrawings && (globalScope || includeHidden || startTimeFinal > -1 || tags.size() > 0);
        mediaFiltered = includeMedia && (globalScope || startTimeFinal > -1 || tags.size() > 0);
        // Cleared before any load starts, so the listeners refill them from the new results.
        routeList.clear();
        drawingList.clear();

        if (includePins) {
            PinQuery.Builder builder = new PinQuery.Builder();
            builder.setGlobal(globalScope ? true : null);
            builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
            LatLngBounds bounds = null;
            if (areaFilterMap && map != null) {
                bounds = map.getProjection().getVisibleRegion().latLngBounds;
            }
            builder.setBounds(bounds);
            builder.setTags(tags.toArray(new String[0]));
            PinQuery request = builder.build();
            GroupApi.load(currentGroup, request, reloadPinListener);
        }

        if (includeRoutes) {
            RouteQuery.Builder builder = new RouteQuery.Builder();
            builder.setGlobal(globalScope ? true : null);
            builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
            builder.setTags(tags.toArray(new String[0]));
            builder.setIncludeHidden(includeHidden ? true : null);
            RouteQuery request = builder.build();
            GroupApi.load(currentGroup, request, loadRouteListener);
        }

        if (includeDrawings) {
            DrawingQuery.Builder builder = new DrawingQuery.Builder();
            builder.setGlobal(globalScope ? true : null);
            builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
            builder.setIncludeHidden(includeHidden ? true : null);
            DrawingQuery request = builder.build();
            GroupApi.load(currentGroup, request, loadDrawingListener);
        }

        if (includeMedia) {
            MediaQuery.Builder builder = new MediaQuery.Builder();
            builder.setGlobal(globalScope ? true : null);
            builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
            builder.setTags(tags.toArray(new String[0]));
            MediaQuery request = builder.build();
            GroupApi.load(currentGroup, request, reloadPostListener);
        }

        // The same queries are sent for every group linked with currentGroup, and the visible
        // bounds are read again for each one. currentGroup must be non-null here.
        for (Group group : groupById.values()) {
            if (group == null || !currentGroup.isLinkedWith(group)) {
                continue;
            }

            if (includePins) {
                PinQuery.Builder builder = new PinQuery.Builder();
                builder.setGlobal(globalScope ? true : null);
                builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
                LatLngBounds bounds = null;
                if (areaFilterMap && map != null) {
                    bounds = map.getProjection().getVisibleRegion().latLngBounds;
                }
                builder.setBounds(bounds);
                builder.setTags(tags.toArray(new String[0]));
                PinQuery request = builder.build();
                GroupApi.load(group, request, reloadPinListener);
            }
            if (includeRoutes) {
                RouteQuery.Builder builder = new RouteQuery.Builder();
                builder.setGlobal(globalScope ? true : null);
                builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
                builder.setTags(tags.toArray(new String[0]));
                builder.setIncludeHidden(includeHidden ? true : null);
                RouteQuery request = builder.build();
                GroupApi.load(group, request, loadRouteListener);
            }
            if (includeDrawings) {
                DrawingQuery.Builder builder = new DrawingQuery.Builder();
                builder.setGlobal(globalScope ? true : null);
                builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
                builder.setIncludeHidden(includeHidden ? true : null);
                DrawingQuery request = builder.build();
                GroupApi.load(group, request, loadDrawingListener);
            }
            if (includeMedia) {
                MediaQuery.Builder builder = new MediaQuery.Builder();
                builder.setGlobal(globalScope ? true : null);
                builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
                builder.setTags(tags.toArray(new String[0]));
                MediaQuery request = builder.build();
                GroupApi.load(group, request, reloadPostListener);
            }
        }
    }

    private void removeDrawingItem(final long id) {
        MediaItem targetItem = null;
        for (MediaItem item : drawingItems) {
            // The loop keeps the last match, and only that one item is removed.
            if (item.id == id) {
                targetItem = item;
            }
        }
        if (targetItem != null) {
            drawingItems.remove(targetItem);

            // The audio guide is hidden only when the last drawing item goes away while it is
            // showing.
            if (audioGuideLayout.getVisibility() == View.VISIBLE && drawingItems.size() == 0) {
                hideWithAnimation(audioGuideLayout);
            }
        }
    }

    private void openPostDetail(final long postId, final long liveId, final String type) {
        // PinCreationTask takes liveId before postId, which is the reverse of this method's order.
        new RealmThread(new PinCreationTask(this, liveId, postId, type)).start();
    }

    private void hideWithAnimation(final View view) {
        // While an animation runs, further calls are ignored. The flag is set only in
        // onAnimationStart, so two calls made before it fires can both start.
        if (animating || !isAdded()) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_down_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // INVISIBLE keeps the view's layout space.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(animation);
    }

}
