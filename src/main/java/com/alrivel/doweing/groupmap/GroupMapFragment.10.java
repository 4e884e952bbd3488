package com.alrivel.doweing.groupmap;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.GeoBounds;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.ImageOverlayOptions;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Event;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.RealmThread;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.callback.RouteCreateCallback;
import com.alrivel.doweing.challenge.callback.RouteUpdateCallback;
import com.alrivel.doweing.challenge.query.DrawingFetchRequest;
import com.alrivel.doweing.challenge.filter.DrawingQuery;
import com.alrivel.doweing.challenge.query.MediaQuery;
import com.alrivel.doweing.challenge.query.NoteQuery;
import com.alrivel.doweing.challenge.query.RouteFetchRequest;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPanelHelper;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.MultiValueMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Group map screen: keeps local tables of the current group's members, pins, chats, drawings,
 * routes, posts and challenges, and mirrors drawings and routes onto the map as ground overlays
 * and polylines. Methods that touch the map or these tables check for the main thread.
 */
public class GroupMapFragment extends BaseFragment {

    Group currentGroup;

    private CreateRouteView createRouteView;

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GroupViewManager groupViewManager = GroupViewManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();

    //Local tables
    GroupInfo groupInfo;
    HashMap<Long, Member> memberMap = new HashMap<>();
    HashMap<Long, Event> pinMap = new HashMap<>();
    HashMap<Long, Chat> chatMap = new HashMap<>();
    HashMap<Long, Drawing> drawingMap = new HashMap<>();
    HashMap<Long, Route> routeMap = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    HashMap<Long, Challenge> challengeMap = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private ArrayList<GroupMedia> attachments = new ArrayList<>();

    private HashMap<Long, MapMarker> activeMarkersById = new HashMap<>();
    /**
     * Keyed by drawing id despite the name; addDrawingOverlay reads and writes it.
     */
    private HashMap<Long, MapOverlay> routeOverlays = new HashMap<>();
    /**
     * One route id maps to several polylines, because a route is split at zero-coordinate points.
     */
    private MultiValueMap<Long, MapPolyline> routeLayers = new MultiValueMap<>();
    private DrawingHelper dataStore;
    private ArrayList<MediaItem> pendingMediaItems = new ArrayList<>();

    /**
     * Reset to 1 after a route is saved successfully.
     */
    int modeFlags = 1;
    private boolean isSearching = false;
    boolean filterRoutes = false;
    boolean challengeSorted = false;
    private boolean isUpdating = false;
    private boolean animatingOut = false;

    MapController map;
    private GroupMemberPopup actionController;
    private GroupPanelHelper panelHelper;

    private GroupChallengeSlidingUpPanel challengePanel;
    private GroupLocationSearchView locationSearchView;
    private View activeOverlay;
    private FrameLayout audioGuideLayout;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;

    SelectionTracker trackingManager;
    private Route editingRoute;

    private void saveRoute() {
        ThreadChecker.checkMainThread();
        // Drops the alpha byte of the ARGB colour, e.g. 0xFF3366CC gives "ff3366cc" and then
        // "#3366cc". This needs an alpha of at least 0x10 so that toHexString yields eight digits;
        // otherwise substring throws.
        String color = "#" + Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8);
        String text = getActionBarView().getEditTitleText();
        // An empty title falls back to the hint text, so a route is never sent without a name.
        if (text.length() == 0) text = getActionBarView().getEditTitleHintText();
        ArrayList<GeoPoint> points = createRouteView.getRoutePoints();
        // No route being edited means create; otherwise the edited route is updated.
        Route route = editingRoute;
        if (route == null) {
            GroupApi.createRoute(currentGroup, text, null, null, color, points, new RouteCreateCallback<Group>() {

                @Override
                public void onComplete(ApiError error, Group group, Route newRoute) {
                    ThreadChecker.checkMainThread();
                    // The reply can arrive after the fragment is detached, and requireContext and
                    // getString would then throw.
                    if (!isAdded()) return;
                    if (error == null) {
                        addRoute(newRoute, true, true);
                        mediaPanel.setData(groupInfo, pinMap.values(), challengeSorted ? drawingList : drawingMap.values(),
                                filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());
                        chatPanel.setData(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                        createRouteView.reset();

                        // Only pins that have no marker yet and have a position get one; existing
                        // markers are left alone.
                        for (Event e : pinMap.values()) {
                            if (!activeMarkersById.containsKey(e.getId())) {
                                GeoPoint position = e.getPosition();
                                if (position != null) addPinMarker(e, position, false);
                            }
                        }

                        resetState();
                        modeFlags = 1;
                        updateActionBar();
                        hideProgressDialog();
                        DialogHelper.showMessage(requireContext(),
                                GroupMapFragment.this.getString(R.string.title_create_route),
                                GroupMapFragment.this.getString(R.string.msg_create_route_success));
                    } else {
                        hideProgressDialog();
                        DialogHelper.showError(GroupMapFragment.this.requireContext(),
                                GroupMapFragment.this.getString(R.string.msg_create_route_failed), error);
                    }
                }

            });
        } else {
            RouteShareApi.updateRoute(route, text, null, null, color, points, new RouteUpdateCallback<Route>() {

                @Override
                public void onComplete(ApiError error, Route updatedRoute) {
                    ThreadChecker.checkMainThread();
                    if (!isAdded()) return;
                    if (error == null) {
                        if (editingRoute != null) {
                            ArrayList<MapPolyline> polylines = routeLayers.get(editingRoute.getId());
                            if (polylines != null) {
                                for (MapPolyline polyline : polylines) {
                                    // The returned colour must be a string Color.parseColor
                                    // accepts, or it throws. The "#rrggbb" form built in saveRoute
                                    // qualifies.
                                    polyline.setColor(Color.parseColor(updatedRoute.getColor()));
                                    polyline.setPoints(updatedRoute.getPoints());
                                    // The polylines are made visible again whether the update
                                    // succeeds or fails.
                                    polyline.setVisible(true);
                                }
                            }
                        }

                        mediaPanel.setData(groupInfo, pinMap.values(), challengeSorted ? drawingList : drawingMap.values(),
                                filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());
                        chatPanel.setData(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                        createRouteView.reset();

                        for (Event event : pinMap.values()) {
                            if (!activeMarkersById.containsKey(event.getId())) {
                                GeoPoint position = event.getPosition();
                                if (position != null) addPinMarker(event, position, false);
                            }
                        }

                        resetState();
                        modeFlags = 1;
                        updateActionBar();
                        hideProgressDialog();
                        DialogHelper.showMessage(requireContext(),
                                GroupMapFragment.this.getString(R.string.title_update_route),
                                GroupMapFragment.this.getString(R.string.msg_update_route_success));
                    } else {
                        ArrayList<MapPolyline> polylines = routeLayers.get(editingRoute.getId());
                        if (polylines != null) {
                            for (MapPolyline polyline : polylines) {
                                polyline.setVisible(true);
                            }
                        }

                        editingRoute = null;
                        hideProgressDialog();
                        DialogHelper.showError(GroupMapFragment.this.requireContext(),
                                GroupMapFragment.this.getString(R.string.msg_update_route_failed), error);
                    }
                }

            });
        }
    }

    /**
     * x is the longitude delta and y the latitude delta. Returns degrees in [0, 360) measured
     * clockwise from east, with north at 270. For example, (1, 1) gives 315 and (-1, 1) gives 225.
     * A zero vector returns 0.
     */
    private double calculateBearing(double x, double y) {
        if (y == 0) return x >= 0.0D ? 0.0D : 180.0D;
        else if (x == 0) return y >= 0.0D ? 270.0D : 90.0D;
        else {
            double bearing = -(Math.atan(y / x) / Math.PI * 180.0D);
            // atan only covers -90..90, so a vector pointing west is moved to the opposite
            // half-circle.
            if (!(x > 0)) bearing += 180.0D;
            return (bearing + 360.0D) % 360.0D;
        }
    }

    /**
     * src is the top-left corner, dst1 the bottom-left and dst2 the top-right. The left edge is
     * turned by 270 so that, for an unrotated box, both edges read 0 before they are averaged.
     */
    private float averageBearing(GeoPoint src, GeoPoint dst1, GeoPoint dst2) {
        float avg = (float) calculateBearing(dst2.longitude - src.longitude, dst2.latitude - src.latitude);
        float value = (float) calculateBearing(dst1.longitude - src.longitude, dst1.latitude - src.latitude);
        value = ((value + 270) % 360);
        float b1 = (avg + value);
        float b2 = (Math.abs(avg - value));
        // When the two bearings are 180 or more apart, the mean is taken across 0/360. For
        // example, 350 and 10 give 360, and 200 and 10 give 285. The result is not reduced mod
        // 360.
        return (b2 < 180.0f ? b1 : (b1 + 360.0f)) / 2.0f;
    }

    private MapOverlay addDrawingOverlay(final Drawing drawing, final boolean cache) {
        ThreadChecker.checkMainThread();
        if (drawing == null) throw new IllegalArgumentException("drawing == null");
        if (map == null) return null;
        else {
            final long drawingId = drawing.getId();
            // An existing overlay is reused as is; size, bearing and image are only computed on
            // first add.
            MapOverlay overlay = routeOverlays.get(drawingId);
            if (overlay == null) {
                final GeoPoint v1 = drawing.getTopLeft();
                final GeoPoint v2 = drawing.getBottomLeft();
                final GeoPoint v3 = drawing.getTopRight();

                float[] result = new float[1];
                Location.distanceBetween(v1.latitude, v1.longitude, v2.latitude, v2.longitude, result);
                // Edge lengths in metres, truncated to whole metres: the left edge gives the
                // height and the top edge the width.
                int height = (int) result[0];
                Location.distanceBetween(v1.latitude, v1.longitude, v3.latitude, v3.longitude, result);
                int width = (int) result[0];

                final ImageOverlayOptions options = new ImageOverlayOptions();
                options.anchor(0.5F, 0.5F);
                GeoBounds.Builder builder = new GeoBounds.Builder();
                // The centre of the bottom-left/top-right diagonal is the centre of the box.
                builder.include(v2);
                builder.include(v3);
                options.position(builder.build().getCenter(), width, height);
                options.bearing(averageBearing(v1, v2, v3));
                if (!utilHelper.displayImage(drawing.getImage(), new ImageView(requireContext()), new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {

                    @Override
                    public void onLoadingStarted(Certificate uri, ImageView view, boolean overwrite) {
                        /* Ignore */
                    }

                    @Override
                    public void onLoadingFailed(Certificate uri, ImageView view, boolean overwrite) {
                        /* Ignore */
                    }

                    @Override
                    public void onLoadingCancelled(Certificate uri, ImageView view, boolean overwrite) {
                        /* Ignore */
                    }

                    @Override
                    public void onLoadingComplete(Certificate uri, ImageView view, Bitmap bitmap, boolean overwrite) {
                        // If this runs before the overlay is registered below, it only sets the
                        // image, and the add below uses it. Afterwards it swaps the overlay for
                        // one with the real bitmap, but only if the drawing is still registered.
                        options.image(BitmapDescriptor.fromBitmap(bitmap));
                        MapOverlay overlay = routeOverlays.get(drawingId);
                        if (overlay != null) {
                            overlay.remove();
                            if (map != null)
                                routeOverlays.put(drawingId, map.addGroundOverlay(options));
                        }
                    }

                }, null))
                    options.image(BitmapDescriptor.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
                // When displayImage returned false, the overlay starts with a blank 1x1 bitmap so
                // it can be placed at once.
                overlay = map.addGroundOverlay(options);
                routeOverlays.put(drawingId, overlay);
            }

            // The shown flag is written on a RealmThread, even when the overlay already existed.
            if (cache) {
                new RealmThread(new BackgroundTask() {

                    @Override
                    public void run() {
                        drawing.setShown(true);
                    }

                }).start();
            }

            return overlay;
        }
    }

    private ArrayList<MapPolyline> addRoutePolylines(final Route route, final boolean cache) {
        ThreadChecker.checkMainThread();
        if (route == null) throw new IllegalArgumentException("route == null");
        if (map == null) return null;
        else {
            final long routeId = route.getId();
            // A route is drawn only once; later calls return the stored polylines.
            if (routeLayers.get(routeId) == null) {
                int color;
                // Routes known to trackingManager use the secondary colour instead of their own.
                if (trackingManager.hasRoute(routeId))
                    color = getResources().getColor(R.color.dw_secondary);
                else color = Color.parseColor(route.getColor());

                ArrayList<GeoPoint> points = route.getPoints();
                PolylineOptions options = new PolylineOptions();
                options.width(9.0f);
                options.color(color);
                options.clickable(true);

                // A point with a zero coordinate splits the route into separate polylines
                for (GeoPoint point : points) {
                    // A real point on the equator or the prime meridian also counts as a split. A
                    // leading zero or two zeros in a row add an empty polyline.
                    if (point.latitude == 0.0D || point.longitude == 0.0D) {
                        routeLayers.put(routeId, map.addPolyline(options));
                        options = new PolylineOptions();
                        options.width(9.0f);
                        options.color(color);
                        options.clickable(true);
                    } else options.add(point);
                }

                // The last segment is always added, even if it is empty.
                routeLayers.put(routeId, map.addPolyline(options));
            }

            if (cache) {
                new RealmThread(new BackgroundTask() {

                    @Override
                    public void run() {
                        route.setShown(true);
                    }

                }).start();
            }

            return routeLayers.get(routeId);
        }
    }

    private void requestData(int requestType, boolean overwrite, boolean inBounds, boolean isMine, long startTime, long endTime, boolean today, ArrayList<String> ids) {
        // Bit flags: 1 routes, 2 drawings, 4 notes, 8 media and drawing queries. For example, 5
        // fetches routes and notes.
        boolean route = (requestType & 1) == 1;
        boolean cert = (requestType & 2) == 2;
        boolean note = (requestType & 4) == 4;
        boolean stream = (requestType & 8) == 8;

        if (today) {
            // "today" spans from local midnight to now, and it overrides any passed range.
            startTime = TimeUtils.parse(TimeUtils.formatNow("yyyy-MM-dd"), "yyyy-MM-dd");
            endTime = System.currentTimeMillis();
        } else if (startTime > -1 && endTime == -1) endTime = System.currentTimeMillis();

        // Each flag is set only when its type is requested and some filter applies. ids must not
        // be null. These flags choose the filtered lists over the full maps when panels are
        // filled.
        isSearching = route && (overwrite || inBounds || startTime > -1 || ids.size() > 0);
        filterRoutes = cert && (overwrite || isMine || startTime > -1 || ids.size() > 0);
        challengeSorted = note && (overwrite || isMine || startTime > -1 || ids.size() > 0);
        isUpdating = stream && (overwrite || startTime > -1 || ids.size() > 0);
        // The filtered lists start empty for every new request.
        drawingList.clear();
        routeList.clear();

        if (route) {
            RouteFetchRequest.RouteFetchRequestBuilder builder = new RouteFetchRequest.RouteFetchRequestBuilder();
            builder.overwrite(overwrite ? true : null);
            builder.timeRange(startTime > -1 ? new long[] {startTime, endTime} : null);
            // The visible-region filter applies to routes only and is dropped while the map is
            // absent.
            builder.bounds(inBounds && map != null ? map.getProjection().getVisibleRegion().latLngBounds : null);
            builder.ids(ids.toArray(new String[0]));
            RouteFetchRequest request = builder.build();
            GroupApi.fetchRoutes(currentGroup, request, pinListCallback);
        }

        if (cert) {
            DrawingFetchRequest.DrawingFetchRequestBuilder builder = new DrawingFetchRequest.DrawingFetchRequestBuilder();
            builder.overwrite(overwrite ? true : null);
            builder.timeRange(startTime > -1 ? new long[] {startTime, endTime} : null);
            builder.ids(ids.toArray(new String[0]));
            builder.mine(isMine ? true : null);
            DrawingFetchRequest request = builder.build();
            GroupApi.fetchDrawings(currentGroup, request, mediaListCallback);
        }

        if (note) {
            NoteQuery.NoteQueryBuilder builder = new NoteQuery.NoteQueryBuilder();
            builder.overwrite(overwrite ? true : null);
            builder.timeRange(startTime > -1 ? new long[] {startTime, endTime} : null);
            builder.mine(isMine ? true : null);
            NoteQuery query = builder.build();
            GroupApi.fetchNotes(currentGroup, query, eventListCallback);
        }

        if (stream) {
            MediaQuery.MediaQueryBuilder builder = new MediaQuery.MediaQueryBuilder();
            builder.overwrite(overwrite ? true : null);
            builder.timeRange(startTime > -1 ? new long[] {startTime, endTime} : null);
            builder.ids(ids.toArray(new String[0]));
            MediaQuery query = builder.build();
            GroupApi.fetchMedia(currentGroup, query, clusterListCallback);

            DrawingQuery.DrawingQueryBuilder builder1 = new DrawingQuery.DrawingQueryBuilder();
            builder1.overwrite(overwrite ? true : null);
            builder1.timeRange(startTime > -1 ? new long[] {startTime, endTime} : null);
            builder1.ids(ids.toArray(new String[0]));
            DrawingQuery query1 = builder1.build();
            GroupApi.queryDrawings(currentGroup, query1, trackingListCallback);
        }
    }

    private void removeSlidingPanel(long id) {
        MediaItem item = null;
        // If several items share the id, the last match is removed; only one is removed.
        for (MediaItem mediaItem : pendingMediaItems) {
            if (mediaItem.id == id) item = mediaItem;
        }

        if (item != null) {
            pendingMediaItems.remove(item);
            // The audio guide is hidden only once no pending media remains.
            if (audioGuideLayout.getVisibility() == View.VISIBLE && pendingMediaItems.size() == 0)
                hideWithAnimation(audioGuideLayout);
        }
    }

    private void startBackgroundTask(final long groupId, final long timestamp, final String name) {
        // PinCreateTask takes the timestamp before the group id.
        new RealmThread(new PinCreateTask(this, timestamp, groupId, name)).start();
    }

    private void hideWithAnimation(final View view) {
        // Skipped while a hide animation is running or when the fragment is detached, since
        // requireContext would throw.
        if (!animatingOut && isAdded()) {
            Animation hideAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_down_out);
            hideAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    animatingOut = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    /* Ignore */
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animatingOut = false;
                    // INVISIBLE keeps the view's space in the layout.
                    view.setVisibility(View.INVISIBLE);
                }

            });

            view.startAnimation(hideAnim);
        }
    }

}
