package com.alrivel.doweing.groupmap2;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.CameraUpdate;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.GeoUtils;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.LatLng;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupController;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.markers.PinOverlayRenderer;
import com.alrivel.doweing.fragment.group.speedcam.SpeedCamItem;
import com.alrivel.doweing.fragment.group.view.ClosableDetailView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.fragment.group.visibility.MapItemSelection;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CheckInPin;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MemberLocation;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.RealmThread;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.TrackingSession;
import com.alrivel.doweing.challenge.callback.RouteUpdateCallback;
import com.alrivel.doweing.challenge.query.DrawingFetchRequest;
import com.alrivel.doweing.model.query.PinFetchRequest;
import com.alrivel.doweing.challenge.query.RouteFetchRequest;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.panel.BottomPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();
    FNCropTextView cropTextView;
    private ImageView imageView;
    private CameraPosition lastCameraPosition;
    private Route editingRoute;
    private MarkerLayer cameraMarkerLayer;
    private MarkerLayer commentLayer;
    private FrameLayout audioGuideLayout;
    private FrameLayout autoTrackingLayout;
    private GroupController groupController;
    MapItemSelection routeManager;
    PieProgressDialog progressDialog;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private DetailDialogView checkInView;
    private DetailDialogView speedCamView;
    GroupInfo currentGroup;
    Group group;
    private Group queryGroup;
    private GroupPost currentPost;
    private FNMapView mapView;
    private FNMapView backgroundMapView;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    MapController map;
    GroupBottomChatPanel chatPanel;
    private MapController backgroundMap;
    private RelativeLayout rootLayout;
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();
    HashMap<Long, Member> members = new HashMap<>();
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<>();
    HashMap<Long, Chat> chats = new HashMap<>();
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();
    LinkedHashMap<Long, Route> routes = new LinkedHashMap<>();
    HashMap<Long, GroupPost> posts = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    HashMap<Long, Pin> pendingPins = new HashMap<>();
    private HashMap<Long, MapMarker> pinMarkers = new HashMap<>();
    private MultiValueMap<Long, MapPolyline> markerCache = new MultiValueMap<>();
    private HashMap<Long, MemberLocation> locationsById = new HashMap<>();
    private ArrayList<SpeedCamItem> speedCamItems = new ArrayList<>();
    int mapMode = 1;
    private boolean showPoints = false;
    boolean showRoutes = false;
    boolean showDrawings = false;
    private boolean animating = false;
    private Long focusPinId = null;
    private Long focusRouteId = null;
    private Long focusDrawingId = null;
    private TrackingSession trackingSession = null;
    private boolean cameraAnimating = false;

    private void saveRoute() {
        ThreadChecker.checkThread();
        // Drops the alpha byte from the ARGB colour: 0xFF3366CC becomes "ff3366cc" and then
        // "#3366cc". The cut expects toHexString to return all eight digits, meaning an alpha of
        // at least 0x10.
        final String colorHex = "#" + Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8);
        String title = getTitleBar().getEditTitleText();

        // An empty title falls back to the hint text.
        if (title.length() == 0) {
            title = getTitleBar().getEditTitleHintText();
        }

        // With no route under edit, a new route is created.
        if (editingRoute == null) {
            createRoute(title, null, colorHex, createRouteView.getRoutePoints());
        } else {
            RouteShareApi.updateRoute(editingRoute, title, null, null, colorHex, createRouteView.getRoutePoints(), new RouteUpdateCallback<Route>() {
                @Override
                public void onResult(ApiError error, Route route) {
                    ThreadChecker.checkThread();

                    // The callback can arrive after the fragment is detached, and requireContext
                    // below would then throw.
                    if (!isAdded()) {
                        return;
                    }

                    if (error == null) {
                        // editingRoute is checked again because it may have been cleared while the
                        // request ran.
                        if (editingRoute != null) {
                            ArrayList<MapPolyline> list = markerCache.get(editingRoute.getId());

                            if (list != null) {
                                for (MapPolyline polyline : list) {
                                    // Color.parseColor throws IllegalArgumentException on a colour
                                    // string it cannot parse.
                                    polyline.setColor(Color.parseColor(route.getColor()));

                                    polyline.setPoints(route.getPoints());
                                    polyline.setVisible(true);
                                }
                            }
                        }

                        // With a filter active the panel gets the filtered lists; otherwise it
                        // gets every loaded drawing and route.
                        mediaPanel.setData(currentGroup, pins.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routes.values(), posts.values(), members.values());
                        chatPanel.setData(members.values(), chats.values(), pins, drawings, routes, posts);

                        createRouteView.clear();

                        // Adds markers only for pins that lack one; existing markers are left as
                        // they are.
                        for (Pin pin : pins.values()) {
                            if (!pinMarkers.containsKey(pin.getId())) {
                                LatLng location = pin.getLocation();

                                if (location != null) {
                                    addPinMarker(pin, location, false);
                                }
                            }
                        }

                        refreshMarkers();

                        // mapMode returns to 1, its initial value.
                        mapMode = 1;

                        refreshActionBar();
                        dismissBlockingDialog();
                        DialogHelper.showMessage(requireContext(), getString(R.string.title_update_route), getString(R.string.msg_update_route_success));
                    } else {
                        // On failure the cached polylines are shown again unchanged, and the edit
                        // is dropped.
                        ArrayList<MapPolyline> list = markerCache.get(editingRoute.getId());

                        if (list != null) {
                            for (MapPolyline polyline : list) {
                                polyline.setVisible(true);
                            }
                        }

                        editingRoute = null;

                        dismissBlockingDialog();
                        DialogHelper.showError(requireContext(), getString(R.string.msg_update_route_failed), error);
                    }
                }
            });
        }
    }

    // Angle in degrees, in [0, 360), of the vector (x, y).
    private double computeBearing(double x, double y) {
        double angle;
        
        // The axis cases avoid dividing by zero, and (0,0) lands here as 0. They follow the
        // clockwise sense of the general case, so +y maps to 270 and -y to 90.
        if (y == 0) {
            angle = x >= 0 ? 0.0 : 180;
        } else if (x == 0) {
            angle = y >= 0 ? 270.0f : 90.0f;
        } else {
            // Measured clockwise from +x. (1,1) gives -45, which is normalised below to 315;
            // (-1,1) gives 45 + 180 = 225.
            angle = -(Math.atan(y / x) / Math.PI * 180);
            
            if (x <= 0) {
                angle += 180.0;
            }
        }
        
        // Lifts the negative results of the general case, which go down to -90, into [0, 360).
        return (angle + 360) % 360;
    }

    // From latlng1 to latlng2 to latlng3.
    private float computeMidBearing(LatLng latlng1, LatLng latlng2, LatLng latlng3) {
        // Longitude is used as x and latitude as y, so degrees on both axes count as equal plane
        // units.
        float x1 = (float) computeBearing(latlng3.longitude - latlng1.longitude, latlng3.latitude - latlng1.latitude);
        // The bearing towards latlng2 is turned by 270 degrees before it is averaged with the
        // bearing towards latlng3.
        float x2 = ((float) computeBearing(latlng2.longitude - latlng1.longitude, latlng2.latitude - latlng1.latitude) + 270) % 360;

        // Circular mean of the two bearings. When they lie 180 or more apart, 360 is added before
        // halving so the mean falls on the short arc; 10 and 350 give (10+350+360)/2 = 360. The
        // result is not reduced modulo 360.
        return (Math.abs(x1 - x2) < 180 ? (x1 + x2) : (x1 + x2 + 360)) / 2;
    }

    private void loadMapData(int type, boolean isMine, boolean isBounds, boolean drafts, boolean isToday, long startTime, long endTime, ArrayList<String> ids) {
        // type is a bit mask: 1 loads pins, 2 routes, 4 drawings. For example, 5 loads pins and
        // drawings.
        boolean loadPoints = (type & 1) == 1;
        boolean loadRoutes = (type & 2) == 2;
        boolean loadDrawings = (type & 4) == 4;

        // isToday overrides any given range with start of today to now. Otherwise -1 means no
        // bound: a start without an end runs to now, and a start of -1 drops the time filter.
        if (isToday) {
            startTime = TimeUtils.parseToMillis(TimeUtils.formatNow("yyyy-MM-dd"), "yyyy-MM-dd");
            endTime = System.currentTimeMillis();
        } else if (startTime > -1 && endTime == -1) {
            endTime = System.currentTimeMillis();
        }

        // Each show flag is true only when some filter narrows the query, and ids must not be
        // null. Drawings ignore ids in their request but still count them here. Pins are narrowed
        // by bounds instead of drafts.
        showPoints = loadPoints && (isMine || isBounds || startTime > -1 || ids.size() > 0);
        showRoutes = loadRoutes && (isMine || drafts || startTime > -1 || ids.size() > 0);
        showDrawings = loadDrawings && (isMine || drafts || startTime > -1 || ids.size() > 0);
        // The filtered lists are emptied at the start of every load, even for types that are not
        // fetched.
        routeList.clear();
        drawingList.clear();

        if (loadPoints) {
            PinFetchRequest.Builder builder = new PinFetchRequest.Builder();
            // Unset filters are passed as null rather than false.
            builder.setMine(isMine ? true : null);
            builder.setTimeRange(startTime > -1 ? new long[] { startTime, endTime } : null);
            // Bounds are the visible region, and only when a map exists; otherwise null.
            builder.setBounds(isBounds && map != null ? map.getProjection().getVisibleRegion().latLngBounds : null);
            builder.setIds(ids.toArray(new String[0]));

            PinFetchRequest request = builder.build();

            GroupApi.fetch(queryGroup, request, pinFetchCallback);
        }

        if (loadRoutes) {
            RouteFetchRequest.Builder builder = new RouteFetchRequest.Builder();
            builder.setMine(isMine ? true : null);
            builder.setTimeRange(startTime > -1 ? new long[] { startTime, endTime } : null);
            builder.setIds(ids.toArray(new String[0]));
            builder.setDrafts(drafts ? true : null);

            RouteFetchRequest request = builder.build();

            GroupApi.fetch(queryGroup, request, routeFetchCallback);
        }

        if (loadDrawings) {
            DrawingFetchRequest.Builder builder = new DrawingFetchRequest.Builder();
            builder.setMine(isMine ? true : null);
            builder.setTimeRange(startTime > -1 ? new long[] { startTime, endTime } : null);
            builder.setDrafts(drafts ? true : null);

            DrawingFetchRequest request = builder.build();

            GroupApi.fetch(queryGroup, request, drawingFetchCallback);
        }
    }

    private void removeSpeedCamPin(long pinId) {
        SpeedCamItem item = null;

        // There is no break, so the last matching item wins. Only that one is removed, and other
        // items with the same id stay.
        for (SpeedCamItem speedCamItem : speedCamItems) {
            if (speedCamItem.id == pinId) {
                item = speedCamItem;
            }
        }

        if (item != null) {
            speedCamItems.remove(item);

            // Fades the audio guide out once the last speed camera is gone, and only if it is
            // showing.
            if (audioGuideLayout.getVisibility() == View.VISIBLE && this.speedCamItems.size() == 0) {
                fadeOutView(audioGuideLayout);
            }
        }
    }

    private void fetchRouteInBackground(long id, long groupId, final String title) {
        new RealmThread(new SaveRecordTask(this, groupId, id, title)).start();
    }

    private void fadeOutView(final View view) {
        // animating is shared by all views, so a fade requested while another is running is
        // ignored and that view stays visible. isAdded guards requireContext.
        if (!animating && isAdded()) {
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
                public void onAnimationRepeat(Animation animation) {
                }
            });

            view.startAnimation(animation);
        }
    }

    private void initMapFunction(MapController map) {
        ThreadChecker.checkThread();

        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        MapSettings setting = map.getSettings();
        setting.setZoomControlsEnabled(false);
        setting.setCompassEnabled(false);
        setting.setMapToolbarEnabled(false);
        createRouteView.attach(mapView, map);
        createTrackingView.attach(mapView, map);
        // Shown only when tracking is active (state not 0), the tracking editor is gone, and the
        // session belongs to this group.
        autoTrackingLayout.setVisibility(createTrackingView.getTrackingState() != 0 && createTrackingView.getVisibility() == View.GONE
                && trackingSession != null && trackingSession.getGroupId() == group.getId() ? View.VISIBLE : View.GONE);

        // A saved camera position wins. Otherwise the camera fits the post's content, and stays
        // put when no item adds a point.
        if (lastCameraPosition != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));
        } else {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boolean boundsBuilt = false;

            for (ContentItem item : currentPost.getItems()) {
                switch (item.getType()) {
                    case POINT: {
                        Pin pin = (Pin) item.getItem();
                        LatLng location = pin.getLocation();

                        if (location != null) {
                            boundsBuilder.include(location);
                            boundsBuilt = true;
                        }

                        break;
                    }
                    case DRAWING: {
                        Drawing drawing = (Drawing) item.getItem();
                        LatLng point1 = drawing.getPoint1();
                        LatLng point2 = drawing.getPoint2();
                        LatLng point3 = drawing.getPoint3();
                        // Completes the parallelogram opposite point1: point4 = point2 + point3 -
                        // point1 on both axes. For example, point1 (0,0), point2 (0,1) and point3
                        // (1,0) give point4 (1,1), so all four corners fall inside the bounds.
                        LatLng point4 = new LatLng(
                                point2.latitude + (point3.latitude - point1.latitude),
                                point3.longitude - (point1.longitude - point2.longitude));

                        boundsBuilder.include(point1);
                        boundsBuilder.include(point2);
                        boundsBuilder.include(point3);
                        boundsBuilder.include(point4);
                        boundsBuilt = true;

                        break;
                    }
                    case ROUTE: {
                        Route route = (Route) item.getItem();

                        for (LatLng point : route.getPoints()) {
                            // A point with latitude or longitude exactly 0 is treated as unset, so
                            // points on the equator or prime meridian never widen the bounds.
                            if (point.latitude == 0 || point.longitude == 0) {
                                continue;
                            }

                            boundsBuilder.include(point);
                            boundsBuilt = true;
                        }

                        break;
                    }
                    default:
                        break;
                }
            }

            if (boundsBuilt) {
                // Padding is a fifth of the shorter map side, for example 216 px for a 1080 x 1920
                // view.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), Math.min(mapView.getWidth(), mapView.getHeight()) / 5));
            }
        }

        map.setListener(mapClickListener);
        map.setListener(mapLongClickListener);
        map.setListener(cameraChangeListener);
        map.setListener(cameraIdleListener);
        map.setListener(mapLoadedListener);
        map.setListener(infoWindowAdapter);
        cameraMarkerLayer = new MarkerLayer(requireContext(), map);
        cameraMarkerLayer.setRenderer(new PinOverlayRenderer(requireContext(), map, cameraMarkerLayer));
        cameraMarkerLayer.setListener(markerClickListener);
        cameraMarkerLayer.setLongClickListener(markerLongClickListener);
        commentLayer = new MarkerLayer(requireContext(), map);
        commentLayer.setRenderer(new PinOverlayRenderer(requireContext(), map, commentLayer, false));
        commentLayer.setListener(markerClickListener);
        commentLayer.setLongClickListener(markerLongClickListener);

        // Init member locations
        if (group.getType() == GroupType.PERSONAL || group.getType() == GroupType.SECRET || group.getType() == GroupType.CLOSED) {
            ArrayList<Long> list = sessionManager.getMemberIds(group);

            for (Member member : members.values()) {
                if (list.contains(member.getId())) {
                    MemberLocation location = member.getLocation();

                    if (location != null) {
                        addMemberMarker(member, location, false);
                    }
                }
            }
        } else {
            for (Member member : members.values()) {
                MemberLocation location = member.getLocation();

                if (location != null) {
                    addMemberMarker(member, location, false);
                }
            }
        }

        // Restarted after all member markers are in place, so clustering sees the full set.
        restartMemberCluster();

        Pin pinToShow = null;

        // Init pin locations
        for (Pin pin : pins.values()) {
            // Focus ids are cleared once matched, so each focus applies only once. The target is
            // picked even when it has no location or no overlay.
            if (focusPinId != null && focusPinId == pin.getId()) {
                focusPinId = null;
                pinToShow = pin;
            }

            LatLng location = pin.getLocation();

            if (location != null) {
                addPinMarker(pin, location, false);
            }
        }

        refreshMarkers();
        Drawing drawingToShow = null;

        // Init drawings
        for (Drawing drawing : drawings.values()) {
            long id = drawing.getId();

            if (focusDrawingId != null && focusDrawingId == id) {
                focusDrawingId = null;
                drawingToShow = drawing;
            }

            // Overlays are drawn only for drawings shown or selected in routeManager.
            if (routeManager.isDrawingShown(id) || routeManager.isDrawingSelected(id)) {
                addDrawingOverlay(drawing);
            }
        }

        Route routeToShow = null;

        // Init routes
        for (Route route : routes.values()) {
            long id = route.getId();

            if (focusRouteId != null && focusRouteId == id) {
                focusRouteId = null;
                routeToShow = route;
            }

            if (routeManager.isRouteShown(id) || routeManager.isRouteSelected(id)) {
                addRouteOverlays(route);
            }
        }

        // Turn rotation on
        if (shouldEnableRotation()) {
            map.setRotateEnabled(true);
        }

        // Show pin
        if (pinToShow != null) {
            showPinInfo(pinToShow, true, BottomPanelLayout.PanelState.COLLAPSED, true);
        }

        // Show drawing
        if (drawingToShow != null) {
            focusDrawing(drawingToShow);
        }

        // Show route
        if (routeToShow != null) {
            focusRoute(routeToShow);
        }

        logger.debug(TAG, "initMapFunction: memberSize(): " + members.values().size() + ", pinSize(): " + pins.size());
    }

    private void moveCameraTo(LatLng target, boolean animatePin) {
        ThreadChecker.checkThread();

        // Does nothing until the map controller exists.
        if (map == null) {
            return;
        }

        CameraPosition pos = map.getCameraPosition();
        CameraUpdate update = null;
        MapController.AnimationCallback callback = null;

        // Outside zoom 11 to 19 the camera jumps to zoom 15. cameraAnimating stays set until that
        // animation finishes or is cancelled, and meanwhile the plain pan below is skipped so it
        // cannot cut the zoom short.
        if (animatePin && (pos.zoom < 11.0f || pos.zoom > 19.0f)) {
            cameraAnimating = true;
            update = CameraUpdateFactory.newLatLngZoom(target, 15.0f);
            callback = new MapController.AnimationCallback() {
                @Override
                public void onFinish() {
                    cameraAnimating = false;
                }

                @Override
                public void onCancel() {
                    cameraAnimating = false;
                }
            };
        } else if (!cameraAnimating && GeoUtils.distance(pos.target, target) > 1) {
            update = CameraUpdateFactory.newLatLng(target);
        }

        if (update != null) {
            if (callback != null) {
                map.animateCamera(update, callback);
            } else {
                map.animateCamera(update);
            }
        }
    }

    private void showSpeedCamInfo(SpeedCamItem speedCamItem, float rotation) {
        ThreadChecker.checkThread();

        Pin pin = speedCamItem.pin;

        if (pin == null) {
            // Bad input throws even when the view cannot be shown, because these checks come
            // before canShowSpeedCam.
            throw new IllegalArgumentException("pin == null");
        }

        if (pin.getType() != PinType.SPEED_CAM) {
            throw new IllegalArgumentException("pin is not speed cam");
        }

        if (!canShowSpeedCam()) {
            return;
        }

        GroupViewManager.showSpeedCam(requireContext(), speedCamItem, backgroundMap, rotation);
        ((ClosableDetailView) speedCamView).show(pin, backgroundMapView, GroupViewManager.toLocations(locationsById, currentGroup.getMemberIds()), rotation);
    }

    private synchronized void registerPin(Pin pin) {
        // Only check-in pins are queued, once per id; a second call for a pending id does nothing.
        if (pin instanceof CheckInPin && pendingPins.get(pin.getId()) == null) {
            pendingPins.put(pin.getId(), pin);
            ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectivityImageLoader(this, pin));
        }
    }
}
