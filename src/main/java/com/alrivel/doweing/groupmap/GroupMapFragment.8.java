package com.alrivel.doweing.groupmap;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.core.AppManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupView;
import com.alrivel.doweing.fragment.group.geofence.GeofenceListener;
import com.alrivel.doweing.fragment.group.geofence.GeofenceTracker;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.AudioGuideItemView;
import com.alrivel.doweing.fragment.group.view.CheckInItemView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.MultiValueMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map screen for one group. The listeners below keep markers, drawing overlays and route polylines
 * in step with the selection tracker and the geofence tracker. The maps below are keyed by the id
 * of each pin, drawing, route, post or challenge.
 */
public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    AppManager appManager = AppManager.getInstance();

    GroupInfo groupInfo;

    private GroupViewManager groupViewManager = GroupViewManager.getInstance();

    private AppDataStore dataStore = AppDataStore.getInstance();

    private FNMapView mapView;

    HashMap<Long, Pin> pinMap = new HashMap<>();
    private HashMap<Long, Pin> groupMarkerMap = new HashMap<>();

    private TextView titleView;

    private ArrayList<Pin> pinList;

    private Pin pendingPin;
    Group currentGroup;

    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;

    SelectionTracker trackingManager;
    private GeofenceTracker geofenceTracker;

    HashMap<Long, Drawing> drawingMap = new HashMap<>();
    HashMap<Long, Route> routeMap = new HashMap<>();

    HashMap<Long, GroupPost> postsById = new HashMap<>();
    HashMap<Long, Challenge> challengeMap = new HashMap<>();

    // markers
    private HashMap<Long, MapMarker> memberMarkers = new HashMap<>();
    private HashMap<Long, MapMarker> activeMarkersById = new HashMap<>();

    private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();
    private MultiValueMap<Long, MapPolyline> routeLayers = new MultiValueMap<>();

    DrawerView drawerView;

    private MarkerLayer markerLayer;
    private MarkerLayer challengeAdapter;

    /**
     * Geofence callbacks for media items. Each one must run on the main thread, and every item
     * must carry a pin. A null pin throws partway through the loop, so items earlier in the batch
     * have already been handled.
     */
    private GeofenceListener<MediaItem> geofenceListener = new GeofenceListener<MediaItem>() {
        @Override
        public void onLeftItemCircle(ArrayList<MediaItem> items) {
            ThreadChecker.checkMainThread();

            for (MediaItem item : items) {
                // Throwing here leaves the rest of the batch unprocessed.
                if (item.pin == null) {
                    throw new IllegalArgumentException("item.pin == null");
                }

                Logger.info(TAG, "onLeftItemCircle: item: " + item);
                if (item.pin.getType() == PinType.CHECK_IN) {
                    removeCheckIn(item.pinId);

                    if (isChatPanelShowing()) {
                        CheckInItemView view = (CheckInItemView) chatPanelView;
                        view.refresh();
                    }

                } else if (item.pin.getType() == PinType.AUDIO_GUIDE) {
                    removeSlidingPanel(item.pinId);

                } else if (item.pin.getType() == PinType.SPEED_CAM) {
                    Pin pin = challengeView != null ? challengeView.getPin() : null;

                    if (isMediaPanelShowing() && pin != null && pin.getId() == item.pinId) {
                        dismissDetailView();
                    }

                    // Clearing the dismissed flag on exit lets the speed cam warn again the next
                    // time its circle is entered.
                    item.setDismissed(false);
                }
            }
        }

        @Override
        public void onMovingInItemCircle(ArrayList<MediaItem> items) {
            ThreadChecker.checkMainThread();

            for (MediaItem item : items) {
                if (item.pin == null) {
                    throw new IllegalArgumentException("item.pin == null");
                }

                float distance = item.getDistance();
                boolean passedCenter = item.hasPassedCenter();

                Logger.info(TAG, "onMovingInItemCircle: item: " + item + ", distance: " + distance +
                    ", passedCenter: " + passedCenter);

                if (item.pin.getType() == PinType.SPEED_CAM) {
                    Pin pin = challengeView != null ? challengeView.getPin() : null;

                    // Once the center has been passed, the detail view for this cam is closed
                    // instead of updated.
                    if (passedCenter) {
                        if (isMediaPanelShowing() && pin != null && pin.getId() == item.pinId) {
                            dismissDetailView();
                        }
                    } else {
                        // While the media panel is open, only the cam it already shows gets live
                        // distance updates. Other cams stay silent until the panel closes.
                        if (isMediaPanelShowing()) {
                            if (pin != null && pin.getId() == item.pinId) {
                                showSpeedCamInfo(item, distance);
                            }
                        } else if (!item.isDismissed()) {
                            warnSpeedCam(item, distance);
                        }
                    }

                }
            }
        }

        @Override
        public void onEnterItemCircle(ArrayList<MediaItem> items) {
            ThreadChecker.checkMainThread();

            ArrayList<MediaItem> alerts = new ArrayList<>();

            ArrayList<MediaItem> audioGuides = new ArrayList<>();
            String msg = null;

            MediaItem speedCam = null;

            // Items are sorted into check-in alerts, audio guides and at most one speed cam. The
            // panels are then updated once, after the loop.
            for (MediaItem item : items) {
                if (item.pin == null) {
                    throw new IllegalArgumentException("item.pin == null");
                }

                float distance = item.getDistance();

                Logger.info(TAG, "onEnterItemCircle: item: " + item + ", distance: " + distance);

                if (item.pin.getType() == PinType.CHECK_IN) {
                    // Check-in pins that are not available for this group are skipped entirely.
                    if (!GroupViewManager.isPinAvailable(item.pin, groupInfo.getId())) {
                        continue;
                    }

                    // my group
                    if (AccountManager.getInstance().getJoinedGroupIds().contains(currentGroup.getId())) {
                        // Members of the current group have the pin passed to registerPinReceiver
                        // instead of getting an alert.
                        registerPinReceiver(item.pin);

                    } else {

                        // Pins already handled are skipped, so re-entering a circle does not alert
                        // twice.
                        if (groupViewManager.isPinHandled(item.pin.getId())) {
                            continue;
                        }

                        alerts.add(item);

                        String template = getString(R.string.msg_enter_check_in_range);
                        String place = item.pin.getPlaceName();
                        // A null place name becomes an empty string in the message. For example,
                        // "Enter ${PLACE}" with no place gives "Enter ".
                        String text = template.replace("${PLACE}", place != null ? place : "");
                        // only the first message is announced
                        if (msg == null) {
                            msg = text;
                        }

                        // Every qualifying check-in posts its own notification while the activity
                        // is in the background. Only the first message is submitted to the data
                        // store.
                        if (!MainActivity.isInForeground()) {
                            showPinNotification(item.pin, place, text);
                        }
                    }

                } else if (item.pin.getType() == PinType.AUDIO_GUIDE) {
                    if (groupViewManager.isPinHandled(item.pin.getId())) {
                        continue;
                    }

                    audioGuides.add(item);

                } else if (item.pin.getType() == PinType.SPEED_CAM && !item.isDismissed()) {
                    // Only the first non-dismissed cam in the batch is kept. Later cams in the
                    // same batch are ignored until a later callback.
                    if (speedCam == null) {
                        speedCam = item;
                    }
                }
            }

            // Both calls run even when the lists are empty.
            addAlertItems(alerts);
            queueMediaItems(audioGuides);

            if (audioGuides.size() > 0) {
                // New guides are appended to the open panel. Otherwise the panel is opened.
                if (isPinPanelShowing()) {
                    for (MediaItem item : audioGuides) {
                        ((AudioGuideItemView) audioGuidePanel).addPin(item.pin);
                    }

                } else {
                    showPinListPanel();
                }
            }

            if (alerts.size() > 0) {
                if (isChatPanelShowing()) {
                    for (MediaItem item : alerts) {
                        ((CheckInItemView) chatPanelView).addPin(item.pin);
                    }

                } else {
                    showMemberListPanel();
                }

                if (msg != null) {
                    // Any active submission is cancelled first, so only the newest check-in
                    // message is pending.
                    if (dataStore.isActive()) {
                        dataStore.cancel();
                    }

                    dataStore.submit(AppDataStore.DownloadType.CHECK_IN, msg);
                }
            }

            // warn about the first speed cam entered
            if (speedCam != null && !isMediaPanelShowing()) {
                warnSpeedCam(speedCam, speedCam.getDistance());
            }
        }
    };

    /**
     * The tracker reports ids added to and removed from each state. Each handler updates only the
     * map objects whose state actually changed.
     */
    private SelectionTracker.Listener markerListener = new SelectionTracker.Listener() {
        @Override
        public void onSelectedChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            // The isShown checks keep setShown from being applied twice to the same marker.
            for (Long id : added) {
                MapMarker marker = memberMarkers.get(id);
                if (marker != null && !marker.isShown()) {
                    markerLayer.setShown(marker, true);
                }
            }

            for (Long id : removed) {
                MapMarker marker = memberMarkers.get(id);
                if (marker != null && marker.isShown()) {
                    markerLayer.setShown(marker, false);
                }
            }

            // North-up is turned off as soon as the group's own id is no longer selected.
            if (!trackingManager.isSelected(groupInfo.getId()) && isNorthUp()) {
                setNorthUp(false);
            }

            // The media panel is refreshed only while it is visible. The same rule applies in each
            // handler below.
            if (!mediaPanel.isHidden()) {
                mediaPanel.refresh();
            }
        }

        @Override
        public void onHighlightedChanged(ArrayList<Long> added, ArrayList<Long> removed) {

        }

        @Override
        public void onHiddenChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            for (Long id : added) {
                // Polylines are created only when none exist for the id, which avoids drawing a
                // route twice.
                if (routeLayers.get(id) == null) {
                    Route route = routeMap.get(id);
                    if (route != null) {
                        addRoutePolylines(route, true);
                    }
                }
            }

            for (Long id : removed) {
                // A route that is still highlighted keeps its polylines even after leaving this
                // set.
                if (routeLayers.get(id) != null && !trackingManager.isRouteHighlighted(id.longValue())) {
                    Route route = routeMap.get(id);
                    if (route != null) {
                        removeRoute(route, true);
                    }
                }
            }

            if (!mediaPanel.isHidden()) {
                mediaPanel.refresh();
            }
        }

        @Override
        public void onPinnedChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            boolean updated = false;

            for (Long id : added) {
                MapMarker marker = activeMarkersById.get(id);

                if (marker != null && !marker.isShown()) {
                    // Selection is cleared before the marker is shown as pinned.
                    marker.setSelected(false);

                    challengeAdapter.setShown(marker, true);
                    updated = true;
                }
            }

            for (Long id : removed) {
                MapMarker marker = activeMarkersById.get(id);

                if (marker != null && marker.isShown()) {
                    // A pin that is still highlighted keeps its marker state. It is only hidden
                    // from the pinned layer.
                    if (!trackingManager.isPinHighlighted(id.longValue())) {
                        marker.reset();
                        updated = true;
                    }

                    challengeAdapter.setShown(marker, false);
                }
            }

            // The state is reset once after both loops, rather than once per marker.
            if (updated) {
                resetState();
            }

            if (!mediaPanel.isHidden()) {
                mediaPanel.refresh();
            }
        }

        @Override
        public void onVisibleChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            for (Long id : added) {
                if (drawingOverlays.get(id) == null) {
                    Drawing drawing = drawingMap.get(id);
                    if (drawing != null) {
                        addDrawingOverlay(drawing, true);
                    }
                }
            }

            for (Long id : removed) {
                // A drawing that is still highlighted keeps its overlay even after leaving this
                // set.
                if (drawingOverlays.get(id) != null && !trackingManager.isDrawingHighlighted(id.longValue())) {
                    Drawing drawing = drawingMap.get(id);
                    if (drawing != null) {
                        removeDrawing(drawing, true);
                    }
                }
            }

            if (!mediaPanel.isHidden()) {
                mediaPanel.refresh();
            }
        }

        // Called when the highlighted features change. Pins, drawings and routes each get their
        // own added and removed lists.
        @Override
        public void onFeaturesChanged(ArrayList<Long> addedMembers, ArrayList<Long> addedPins,
                                      ArrayList<Long> addedDrawings, ArrayList<Long> addedRoutes,
                                      ArrayList<Long> removedMembers, ArrayList<Long> removedPins,
                                      ArrayList<Long> removedDrawings, ArrayList<Long> removedRoutes) {
            if (addedPins.size() > 0) {
                titleView.setVisibility(View.VISIBLE);

                // The check runs before new markers are added. If no group pin has an active
                // marker yet, this is the first highlight, and the regular pins are hidden first.
                boolean everythingHidden = true;
                for (Pin pin : groupMarkerMap.values()) {
                    if (activeMarkersById.containsKey(pin.getId())) {
                        everythingHidden = false;
                    }
                }

                if (everythingHidden) {
                    setPinsVisible(false);
                }

                for (Pin pin : groupMarkerMap.values()) {
                    if (addedPins.contains(pin.getId())) {
                        GeoPoint center = pin.getLocation();
                        addPinMarker(pin, center, true);
                    }
                }

                resetState();
            }

            if (removedPins.size() > 0) {
                for (Pin pin : groupMarkerMap.values()) {
                    if (removedPins.contains(pin.getId())) {
                        removePinMarker(pin, true);
                    }
                }

                // If no group pin still has an active marker after removal, the title is hidden
                // and the regular pins are shown again.
                boolean everythingShowing = true;
                for (Pin pin : groupMarkerMap.values()) {
                    if (activeMarkersById.containsKey(pin.getId())) {
                        everythingShowing = false;
                    }
                }

                if (everythingShowing) {
                    titleView.setVisibility(View.GONE);
                    setPinsVisible(true);
                }

                resetState();
            }

            boolean updated = false;

            for (Long id : addedPins) {
                MapMarker marker = activeMarkersById.get(id);

                // Only markers that are not yet highlighted are changed, so a repeated id has no
                // effect.
                if (marker != null && !marker.isHighlighted()) {
                    marker.setSelected(false);

                    challengeAdapter.setHighlighted(marker, true);
                    updated = true;
                }
            }

            for (Long id : addedDrawings) {
                if (drawingOverlays.get(id) == null) {
                    Drawing drawing = drawingMap.get(id);
                    if (drawing != null) {
                        addDrawingOverlay(drawing, false);
                    }
                }
            }

            // Highlighted routes are drawn in the secondary color. Existing polylines are
            // recolored instead of rebuilt.
            int defaultColor = getResources().getColor(R.color.dw_secondary);
            for (Long id : addedRoutes) {
                ArrayList<MapPolyline> polylines = routeLayers.get(id);
                if (polylines != null) {
                    for (MapPolyline polyline : polylines) {
                        polyline.setColor(defaultColor);
                    }

                } else {
                    Route route = routeMap.get(id);
                    if (route != null) {
                        addRoutePolylines(route, false);
                    }
                }
            }

            for (Long id : removedPins) {
                MapMarker marker = activeMarkersById.get(id);

                if (marker != null && marker.isHighlighted()) {
                    // A pin that is still shown keeps its marker. Its highlight is still removed
                    // below.
                    if (!trackingManager.isPinShown(id.longValue())) {
                        marker.reset();

                        updated = true;
                    }

                    challengeAdapter.setHighlighted(marker, false);
                }
            }

            for (Long id : removedDrawings) {
                // The overlay stays while the drawing is still shown.
                if (drawingOverlays.get(id) != null && !trackingManager.isDrawingShown(id.longValue())) {
                    Drawing drawing = drawingMap.get(id);
                    if (drawing != null) {
                        removeDrawing(drawing, false);
                    }
                }
            }

            for (Long id : removedRoutes) {
                ArrayList<MapPolyline> polylines = routeLayers.get(id);
                if (polylines != null) {
                    Route route = routeMap.get(id);
                    if (route != null) {
                        // a route that is still shown gets its own color back
                        if (trackingManager.isRouteShown(id)) {
                            for (MapPolyline polyline : polylines) {
                                // Color.parseColor throws IllegalArgumentException for strings it
                                // cannot parse, such as anything that is not "#RRGGBB",
                                // "#AARRGGBB" or a known color name.
                                polyline.setColor(Color.parseColor(route.getColor()));
                            }

                        } else {
                            removeRoute(route, false);
                        }
                    }
                }
            }

            if (updated) {
                resetState();
            }

            if (!mediaPanel.isHidden()) {
                mediaPanel.refresh();
            }
        }
    };

    private DrawerView.DrawerListener drawerListener = new DrawerView.DrawerListener() {
        @Override
        public void onDrawerUpdated(DrawerView drawerView) {

        }

        @Override
        public GeoPoint toGeoPoint(int x, int y) {
            return null;
        }

        @Override
        public void onUndoRedoChanged(boolean undoEnabled, boolean redoEnabled) {
            // The toolbar may not exist yet, so undo and redo states are applied only when it
            // does.
            if (drawingToolBar != null) {
                drawingToolBar.setUndoEnabled(undoEnabled);
                drawingToolBar.setRedoEnabled(redoEnabled);
            }
        }
    };

    private FrameLayout challengeContainer;
    private FrameLayout audioGuideLayout;

    private GroupLocationSearchView locationSearchView;

    MapMarker mapOverlayController;

    private GroupView memberAdapter;

    private DrawingToolBar drawingToolBar;

    private ImageView bulletinImage;

    private GroupChallengeSlidingUpPanel challengePanel;

    private DetailDialogView chatPanelView;
    private DetailDialogView audioGuidePanel;
    private DetailDialogView challengeView;

    private DrawingToolBar.DrawingToolCallback drawingListener = new DrawingToolBar.DrawingToolCallback() {
        @Override
        public void onRedo() {
            // canRedo and canUndo guard against stepping past the ends of the history.
            if (drawerView != null && drawerView.canRedo()) {
                drawerView.redo();
            }
        }

        @Override
        public void onUndo() {
            if (drawerView != null && drawerView.canUndo()) {
                drawerView.undo();
            }
        }

        @Override
        public void onColorSelected(int type) {
            // The mapping is 0 to primary, 1 to secondary, 2 to danger, 3 to safe, and 4 to
            // eraser. Any other value leaves both mode and pen color unchanged.
            switch (type) {
                case 0:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                    break;

                case 1:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_secondary));
                    break;

                case 3:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_safe));
                    break;

                case 2:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_danger));
                    break;

                case 4:
                    drawerView.setMode(DrawerView.DrawMode.ERASER);
                    break;
            }
        }
    };

    private GroupLocationSearchView.LocationSearchListener locationSearchListener = new GroupLocationSearchView.LocationSearchListener() {
        @Override
        public void onLocationSelected(String address, GeoPoint location) {
            ThreadChecker.checkMainThread();
            // A selection may arrive after the fragment is detached. In that case getResources and
            // view updates would fail, so nothing is done.
            if (!isAdded()) {
                return;
            }

            // hide the location search view
            pauseOverlay();
            locationSearchView.setVisibility(View.GONE);
            updateActionBar();

            final boolean animate = true;

            animateToPosition(location, animate);

            clearComposeViews();

            // The previous location marker is replaced by one at the chosen point.
            mapOverlayController = new MapMarker(location);
            resetState();
        }

        @Override
        public void onDismiss() {
            updateActionBar();
        }
    };

    private GroupView.GroupCallback memberListener = new GroupView.GroupCallback() {
        @Override
        public void onMembersChanged() {
            // Any member change triggers a full reload of the member list for the current group.
            GroupApi.requestMembers(currentGroup, memberCallback);
        }

        @Override
        public void onChannelsChanged(ArrayList<Group> groups) {

        }

        @Override
        public void onDrawerClosed() {

        }
    };
}
