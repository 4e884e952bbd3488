package com.alrivel.doweing.fragment.group;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.fnmapkit.CameraUpdate;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.MapUtils;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.Marker;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.challenge.CheckInMethod;
import com.alrivel.doweing.challenge.CheckInPin;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupOption;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MemberLocation;
import com.alrivel.doweing.challenge.Photo;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.TrackingGroup;
import com.alrivel.doweing.challenge.api.ApiCallback;
import com.alrivel.doweing.fragment.group.cluster.MapLayer;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.PinOverlayRenderer;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.view.ClosableDetailView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.notification.NotificationAction;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHost;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.slidingpanel.SlidingPanel;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager cacheManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    private CacheManager preferenceManager = CacheManager.getInstance();
    private NotificationManager notificationHelper = NotificationManager.getInstance();

    private AppDataStore dataStore = AppDataStore.getInstance();

    GroupInfo groupInfo;
    /**
     * This is static, so it is shared by every instance of this fragment.
     */
    public static Group currentGroup;
    private View contentView;

    GroupBottomChatPanel chatPanel;
    private RelativeLayout mapContainer;
    private FrameLayout autoTrackingLayout;
    private TextView titleText;

    /**
     * The main map
     */
    private FNMapView mapView;
    private FNMapView satelliteMapView;
    MapController map;

    private MapController mapView2;

    /**
     * Group members, mapped by user id
     */
    HashMap<Long, Member> membersById = new HashMap<>();

    /**
     * All known pins, mapped by pin id
     */
    HashMap<Long, Pin> pinsById = new HashMap<>();

    /**
     * Photo pins, which are kept off the map
     */
    private HashMap<Long, Pin> mPendingPins = new HashMap<>();

    HashMap<Long, Drawing> drawings = new HashMap<>();

    private DrawingHelper groupController;

    HashMap<Long, Route> routesById = new HashMap<>();

    ArrayList<Route> routeList = new ArrayList<>();

    SelectionTracker selectionTracker;

    /**
     * Check-in pins waiting for a connection
     */
    HashMap<Long, Pin> checkInPinsById = new HashMap<>();

    private HashMap<Long, MapMarker> memberMarkersById = new HashMap<>();

    private HashMap<Long, MapMarker> pinMarkersById = new HashMap<>();

    private CreateRouteView createRouteView;

    private CreateTrackingView createTrackingView;

    /**
     * A cache of member locations
     */
    private HashMap<Long, MemberLocation> locationsById = new HashMap<>();

    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    private GroupPostSlidingUpPanel postPanel;

    private DialogHost dialogHost;

    private GroupOption groupOption;

    private Long filterPinId = null;
    private Long filterRouteId = null;
    private Long filterDrawingId = null;

    private TrackingGroup activeTrackingGroup = null;
    private CameraPosition cameraPosition;
    private boolean cameraAnimating = false;
    private MapLayer routeOverlay;
    private MapLayer mPinOverlay;
    private GroupPost selectedPost;
    private DetailDialogView detailDialogView;
    /**
     * Set when showPinPanel hides these panels, to record that it hid them.
     */
    private boolean mediaPanelHidden, clusterPanelHidden;
    /**
     * Passes marker taps to the pin and route overlays.
     */
    private MapController.OnMapTapListener mMarkerClickListener = new MapController.OnMapTapListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // The pin overlay gets the tap first. Returning false lets the map handle taps that
            // neither overlay consumes.
            if (mPinOverlay != null && mPinOverlay.onMarkerClick(marker)) {
                return true;
            }

            if (routeOverlay != null && routeOverlay.onMarkerClick(marker)) {
                return true;
            }

            return false;
        }
    };

    /**
     * This must run on the main thread. createRouteView, createTrackingView, selectionTracker and
     * currentGroup must already be set.
     */
    private void setupMap(MapController mapController) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();

        MapSettings settings = mapController.getSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setCompassEnabled(false);

        createRouteView.attach(mapView, mapController);
        createTrackingView.attach(mapView, mapController);
        // The auto-tracking layout is shown only when tracking is active, the tracking editor is
        // hidden, and the active tracking group is the current group.
        autoTrackingLayout.setVisibility(createTrackingView.getTrackingState() != 0
                        && createTrackingView.getVisibility() == View.GONE
                        && activeTrackingGroup != null
                        && activeTrackingGroup.getGroupId() == currentGroup.getId() ?
                        View.VISIBLE : View.GONE
        );

        // Restore or get the camera position
        CameraPosition cp;
        // A saved camera position is reused as is. Otherwise the camera starts at zoom 8 on this
        // user's position.
        if (cameraPosition == null) {
            // No saved camera position: start from the current position
            GeoPoint ll = getMyPosition();

            // With no position from GPS, a fixed coordinate is used.
            if (ll == null) {
                // Default position
                ll = new GeoPoint(25.040038, 121.560245);
            }
            CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
            cameraBuilder.target(ll);
            cameraBuilder.zoom(8.0f);
            cp = cameraBuilder.build();
        } else {
            cp = cameraPosition;
        }
        mapController.moveCamera(CameraUpdateFactory.newCameraPosition(cp));

        mapController.setListener(mapClickListener);
        mapController.setListener(mapLongClickListener);
        mapController.setListener(cameraMoveListener);
        mapController.setListener(cameraIdleListener);
        mapController.setListener(mMarkerClickListener);
        mapController.setListener(infoWindowListener);

        // Create overlays and renderers for the pins and routes
        mPinOverlay = new MapLayer(requireContext(), mapController);
        // Both overlays must exist before any markers are added below, since addPinMarker hands
        // selected and focused markers to mPinOverlay.
        mPinOverlay.setRenderer(new PinOverlayRenderer(requireContext(), mapController, mPinOverlay));
        mPinOverlay.setOnClusterClickListener(clusterClickListener);
        mPinOverlay.setOnClusterItemClickListener(clusterItemClickListener);

        routeOverlay = new MapLayer(requireContext(), mapController);
        routeOverlay.setRenderer(new PinOverlayRenderer(requireContext(), mapController, routeOverlay, false));
        routeOverlay.setOnClusterClickListener(clusterClickListener);
        routeOverlay.setOnClusterItemClickListener(clusterItemClickListener);

        // For private groups, only show locations of members visible to this user
        if (currentGroup.getType() == GroupRoles.GroupType.PERSONAL ||
                currentGroup.getType() == GroupRoles.GroupType.SECRET ||
                currentGroup.getType() == GroupRoles.GroupType.CLOSED) {
            // Members outside the visible list get no marker, even when their location is known.
            ArrayList<Long> membersVisible = sessionManager.getVisibleMemberIds(currentGroup);

            for (Member member : membersById.values()) {
                if (membersVisible.contains(member.getUserId())) {
                    MemberLocation pt = member.getLocation();
                    if (pt != null) {
                        addMemberMarker(member, pt, false);
                    }
                }
            }
        } else {
            // Show all member locations
            for (Member member : membersById.values()) {
                MemberLocation pt = member.getLocation();
                if (pt != null) {
                    addMemberMarker(member, pt, false);
                }
            }
        }

        // Markers above are added with refreshCluster false, so clustering runs once for the whole
        // batch rather than once per marker.
        refreshMemberCluster();

        // Add all the pins
        Pin positionToShowPanel = null;
        for (Pin pin : pinsById.values()) {
            // Pin requested to be shown on the map
            if (filterPinId != null && filterPinId == pin.getId()) {
                // Each filter is cleared once it is matched, so the requested panel opens only on
                // the first setup after the request.
                filterPinId = null;
                positionToShowPanel = pin;
            }

            GeoPoint position = pin.getPosition();
            // Photo pins are not shown on the map
            if (position != null && pin.getType() != GroupRoles.PinType.POST_PHOTO) {
                // Photo pins get no marker here, and unlike showPinDetail they are not put into
                // mPendingPins.
                addPinMarker(pin, position, false);
            }

        }

        refreshPinCluster();
        Drawing drawingPositionToShowPanel = null;
        for (Drawing drawing : drawings.values()) {
            // Drawing requested to be shown on the map
            long drawingId = drawing.getId();
            if (filterDrawingId != null && filterDrawingId == drawingId) {
                filterDrawingId = null;
                drawingPositionToShowPanel = drawing;
            }

            // Only selected or focused drawings are drawn.
            if (selectionTracker.isDrawingSelected(drawingId) || selectionTracker.isDrawingFocused(drawingId)) {
                addDrawingOverlay(drawing, false);
            }
        }

        // Routes that are selected are drawn on the map
        Route routePositionToShowPanel = null;
        for (Route route : routesById.values()) {
            long routeId = route.getId();
            if (filterRouteId != null && filterRouteId == routeId) {
                filterRouteId = null;
                routePositionToShowPanel = route;
            }

            if (selectionTracker.isRouteSelected(routeId)
                    || selectionTracker.isRouteFocused(routeId)) {
                addRouteLine(route, false);
            }
        }

        // The my-location layer is enabled only with location permission.
        if (hasLocationPermission()) mapController.setMyLocationEnabled(true);

        // A pending post is shown once and then cleared.
        if (selectedPost != null) {
            showPost(selectedPost, false);
            selectedPost = null;
        }
        if (positionToShowPanel != null) {
            // Show pins and do not reset the panel visibility
            showPinPanel(positionToShowPanel, false, SlidingPanel.PanelState.COLLAPSED, true);
        }

        if (drawingPositionToShowPanel != null) {
            focusDrawing(drawingPositionToShowPanel);
        }

        if (routePositionToShowPanel != null) {
            focusRoute(routePositionToShowPanel);
        }

        logger.log(TAG, "initMapFunction: memberSize(): " + membersById.values().size() + ", pinSize(): " + pinsById.size());
        DistanceIndicator.reset();
        // Reset first so init starts without state from an earlier map. If this user is not in
        // membersById, the member passed here is null.
        DistanceIndicator.init(map, membersById.get(groupInfo.getUserId()), mapContainer, dialogHost);
        if (DistanceIndicator.visible) {
            // The indicator is refreshed with the marker of its route's member, which is null if
            // that member has no marker.
            DistanceIndicator.refresh(memberMarkersById.get(DistanceIndicator.getRoute().member.getUserId())
                    , getMyPosition(), getContext());
        }

    }

    /**
     * Centers the camera on the position if it moved by more than a meter.
     * When forced and the zoom level is outside 11..19, it also zooms to 15.
     * <p/>
     * This should only be called on the ui thread
     *
     * @param position            the target position
     * @param forceCenterInScreen true to also fix the zoom level
     */
    private void moveCamera(GeoPoint position, boolean forceCenterInScreen) {
        ThreadChecker.checkMainThread();

        if (map == null) return;

        CameraPosition currentCameraPosition = map.getCameraPosition();
        CameraUpdate update = null;
        MapController.OnCameraCallback onCameraFinishedListener = null;
        // A forced move outside zoom 11..19 animates to zoom 15 and sets cameraAnimating until the
        // animation finishes or is cancelled. For example, forcing at zoom 8 zooms to 15, while
        // forcing at zoom 14 falls through to a plain recenter.
        if (forceCenterInScreen && (currentCameraPosition.zoom < 11 || currentCameraPosition.zoom > 19)) {
            // Zoom and center
            update = CameraUpdateFactory.newLatLngZoom(position, 15f);

            cameraAnimating = true;
            onCameraFinishedListener = new MapController.OnCameraCallback() {

                @Override
                public void onCancel() {
                    cameraAnimating = false;
                }

                @Override
                public void onFinish() {
                    cameraAnimating = false;
                }

            };
        } else if (!cameraAnimating && MapUtils.distance(currentCameraPosition.target, position) > 1.0D) {
            // Center only
            update = CameraUpdateFactory.newLatLng(position);
        }

        if (update != null) {
            if (onCameraFinishedListener != null) {
                map.animateCamera(update, onCameraFinishedListener);
            } else {
                map.animateCamera(update);
            }
        }
    }

    /**
     * This throws unless the pin is a speed camera, and does nothing while the route popup is
     * hidden. detailDialogView must be a ClosableDetailView.
     */
    private void showSpeedCamera(MediaItem item, float scale) {
        ThreadChecker.checkMainThread();

        Pin pin = item.pin;
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (pin.getType() != GroupRoles.PinType.SPEED_CAM) {
            throw new IllegalArgumentException("pin is not speed cam");
        }

        if (!isRoutePopupShowing()) {
            return;
        }

        GroupViewManager.updateSpeedCamera(requireContext(), item, mapView2, scale);

        ((ClosableDetailView) detailDialogView).showSpeedCamera(pin, satelliteMapView,
                GroupViewManager.getMemberLocation(locationsById, groupInfo.getUserId()), scale);
    }

    /**
     * Only check-in pins are queued, at most once per id, so a repeated pin never registers a
     * second connection listener. Entries are not removed here.
     */
    private synchronized void queueCheckInPin(Pin pin) {
        if (!(pin instanceof CheckInPin)) return;

        if (checkInPinsById.get(pin.getId()) == null) {
            checkInPinsById.put(pin.getId(), pin);
        } else {
            return;
        }

        ConnectionReceiver.register(requireContext(), new ConnectionStatusListener(this, pin));
    }

    /**
     * 繪出 Pin 記號
     */
    private void addPinMarker(Pin pin, GeoPoint p, boolean refreshCluster) {
        ThreadChecker.checkMainThread();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (p == null) {
            throw new IllegalArgumentException("position == null");
        }
        // Before the map loads, no marker is created, and the pin only gets one when setupMap
        // runs.
        if (map == null) {
            return;
        }

        long pinId = pin.getId();

        // Only one marker per pin
        if (pinMarkersById.get(pinId) == null) {
            // Selected or focused markers are made unclusterable and given to the overlay
            // directly. Other markers are only recorded in pinMarkersById. A pin that already has
            // a marker is left unchanged, even if the position differs.
            MapMarker newMarker = new MapMarker(pin, p);

            if (selectionTracker.isPinSelected(pinId)) {
                newMarker.setClusterable(false);
                mPinOverlay.addSelectedItem(newMarker, true);
            }

            if (selectionTracker.isPinFocused(pinId)) {
                newMarker.setClusterable(false);
                mPinOverlay.addFocusedItem(newMarker, true);
            }

            pinMarkersById.put(pinId, newMarker);

            if (refreshCluster) {
                refreshPinCluster();
            }
        }
    }

    private void updatePinMarker(Pin pin, GeoPoint p, boolean moveMarker, boolean refreshCluster) {
        ThreadChecker.checkMainThread();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (p == null) {
            throw new IllegalArgumentException("position == null");
        }
        if (map == null) return;
        if (mPinOverlay == null) return;

        long pinId = pin.getId();

        pinsById.remove(pinId);
        pinsById.put(pinId, pin);

        MapMarker marker = pinMarkersById.get(pinId);
        // An existing marker keeps its position unless moveMarker is true. refreshPinCluster still
        // runs at the end whatever refreshCluster is.
        if (marker != null) {
            // Move marker
            marker.setPin(pin);
            if (moveMarker) marker.setPosition(p);
            if (refreshCluster) mPinOverlay.updateItem(marker);
        } else {
            // 處理照片Pin 不在地圖上顯示
            if (pin.getType() != GroupRoles.PinType.POST_PHOTO) {
                addPinMarker(pin, p, false);
            } else {
                // Photo pins without a marker are held in mPendingPins instead of being drawn.
                mPendingPins.put(pin.getId(), pin);
            }
        }

        refreshPinCluster();
    }

    /**
     * The pin's photo list must be non-null. Both actions share the notification id, so either one
     * refers to the same notification.
     */
    private void showCheckInNotification(Pin pin, String title, String message) {
        ArrayList<Photo> photos = pin.getPhotos();
        Photo photo;
        if (photos.size() > 0) {
            photo = photos.get(0);
        } else {
            photo = null;
        }

        int id = notificationHelper.nextId();
        NotificationAction[] actions = new NotificationAction[2];
        PendingIntent laterIntent = NotificationManager.createDismissIntent(requireContext(), id);
        PendingIntent checkInIntent = NotificationManager.createCheckInIntent(requireContext(), id, pin.getId(),
                groupInfo.getUserId());
        actions[0] = new NotificationAction(getString(R.string.btn_later), laterIntent);
        actions[1] = new NotificationAction(getString(R.string.title_check_in), checkInIntent);

        // If the image load is cancelled, neither callback shows the notification, so nothing is
        // posted.
        if (photo != null) {
            // Show the notification with the pin's first photo, or without it if loading fails
            imageLoader.load(photo, new ImageView(requireContext()),
                    new ImageLoaderManager.LoadCallback<Photo, ImageView>() {
                @Override
                public void onLoaded(Photo item, ImageView view, Bitmap bitmap, boolean fromCache) {
                    notificationHelper.show(id, false, title, message, bitmap, null, actions);
                }

                @Override
                public void onStarted(Photo item, ImageView view, boolean fromCache) {}

                @Override
                public void onFailed(Photo item, ImageView view, boolean fromCache) {
                    notificationHelper.show(id, false, title, message, null, null, actions);
                }

                @Override
                public void onCancelled(Photo item, ImageView view, boolean fromCache) {}
            }, null);
        } else {
            notificationHelper.show(id, false, title, message, null, null, actions);
        }
    }

    private void removePinMarker(Pin pin, boolean refreshCluster) {
        ThreadChecker.checkMainThread();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        // The pin is then left without a marker until the map is set up.
        if (map == null) {
            // The map has not finished loading
            return;
        }

        // If removing a marker for a selected pin, unselect the pin
        long pinId = pin.getId();
        // Removing a marker also deselects its pin. The pin stays in pinsById, and clusters
        // refresh only if a marker existed.
        MapMarker marker = pinMarkersById.remove(pinId);
        if (marker != null) {
            if (selectionTracker.isPinSelected(pinId)) {
                selectionTracker.deselectPin(pinId);
                onPinDeselected();
            }
            if (refreshCluster) refreshPinCluster();
        }
    }

    /**
     * When success is true, the check-in is sent to the server, and the toast and stored message
     * reflect the server result. When it is false, only the failure is reported. A system
     * notification is shown only while the app is not in the foreground.
     */
    private void handleCheckInResult(Pin pin, boolean success, Bitmap bitmap) {

        // A missing pin name substitutes an empty string for the place placeholder.
        String place = pin.getName() != null ? pin.getName() : "";
        final String message = getString(R.string.msg_auto_check_in_success).replace("${PLACE}", place);
        final String errorMessage = getString(R.string.msg_check_in_failed);

        final int id = notificationHelper.nextId();

        PendingIntent pendingIntent = NotificationManager.createPinIntent(requireActivity(), currentGroup.getId(),
                pin.getId());
        if (success) {
            PointShareApi.checkIn(pin, CheckInMethod.create(CheckInMethod.TYPES[1]), new ApiCallback<Pin>() {
                @Override
                public void onResult(ApiError error, Pin result, CommentItem item) {
                    ThreadChecker.checkMainThread();

                    String msg = (error == null) ? message : errorMessage;
                    ToastHelper.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();

                    // The store is trimmed when full so the new entry can always be added.
                    if (dataStore.isFull()) {
                        dataStore.trim();
                    }
                    dataStore.add(AppDataStore.DownloadType.CHECK_IN, msg);

                    if (!MainActivity.isInForeground()) {
                        notificationHelper.show(id, false,
                                result.getName(), msg, bitmap, pendingIntent);
                    }
                    // Refresh the pin panel if it is showing
                    if (!pinPanel.isHidden()) {
                        // The pin panel is refreshed only while it is showing.
                        pinPanel.updateCheckIns(result, membersById.values());
                        pinPanel.updateMembers(result, membersById.values());
                        pinPanel.updatePin(result);
                    }
                    if (error == null) {
                        removeChatById(result.getId());

                        Member member = membersById.get(item.getUserId());
                        String memberName = member != null ? member.getName() : "";
                        String newChildMsg = memberName + " 在「" +
                                result.getName() + "」自動簽到 [" + result.getId() + "]";
                        openPostDetail(currentGroup.getId(), item.getUserId(), newChildMsg);
                    }
                }
            });
        } else {
            ToastHelper.makeText(requireContext(),
                    getString(R.string.msg_check_in_failed), Toast.LENGTH_SHORT).show();

            if (dataStore.isFull()) {
                dataStore.trim();
            }
            dataStore.add(AppDataStore.DownloadType.CHECK_IN, errorMessage);

            if (!MainActivity.isInForeground()) {
                notificationHelper.show(id, false,
                        pin.getName(), errorMessage, bitmap, pendingIntent);
            }
        }
    }

    /**
     * A null pin is ignored. Otherwise the pin is always selected, even when state is null or
     * HIDDEN, in which case only the selection and camera change.
     */
    private void showPinPanel(Pin pin, boolean focusPin, SlidingPanel.PanelState state, boolean stopChatEditing) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            return;
        }

        long pinId = pin.getId();

        selectionTracker.selectPin(pinId);

        GeoPoint p = pin.getPosition();
        if (p != null) {
            // Only move the camera when forced or when the position is off-screen
            if (focusPin || isOffScreen(p)) {
                // The camera moves only if forced or the pin is off-screen, and the zoom fix
                // applies only when forced.
                moveCamera(p, focusPin);
            }
        }

        // Only show the panel for a visible state
        if (state != null && state != SlidingPanel.PanelState.HIDDEN) {
            // The media and cluster panels record that they were hidden here, while the post panel
            // is hidden without a record.
            pinPanel.showPin(pin, membersById.values(), state);

            if (!mediaPanel.isHidden()) {
                mediaPanelHidden = true;
                mediaPanel.hide();
            }
            if (!clusterPanel.isHidden()) {
                clusterPanelHidden = true;
                clusterPanel.hide();
            }

            if (!postPanel.isHidden()) {
                postPanel.hide();
            }

        }

        if (stopChatEditing && chatPanel.isEditing()) {
            chatPanel.stopEditing();
        }
    }

    /**
     * Stores the pin and, if requested, adds its marker and refreshes its overlay.
     * This should be called on the UI thread
     */
    private void showPinDetail(Pin pin, boolean updateMarker,
                               boolean refreshOverlay, boolean refreshCluster) {
        ThreadChecker.checkMainThread();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        pinsById.put(pin.getId(), pin);

        // The pin is always stored. A marker is added only when asked and the pin has a position,
        // and photo pins go to mPendingPins instead.
        if (updateMarker) {
            GeoPoint position = pin.getPosition();
            if (position != null) {
                if (pin.getType() != GroupRoles.PinType.POST_PHOTO) {
                    addPinMarker(pin, position, refreshCluster);
                    groupController.addPin(pin);
                } else {
                    mPendingPins.put(pin.getId(), pin);
                }

            }
        }

        if (refreshOverlay) {
            this.updatePinOverlay(pin);
        }


    }

    /**
     * A null post leaves the selection unchanged.
     */
    private void applyPendingItem(GroupPost post) {
        ThreadChecker.checkMainThread();

        if (post == null) return; // no post to select

        selectionTracker.selectPost(post);
    }

}
