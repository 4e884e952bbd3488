package com.alrivel.doweing.fragment.group;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.User;
import com.alrivel.doweing.fragment.group.geofence.GeofenceListener;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.AudioGuideItemView;
import com.alrivel.doweing.fragment.group.view.CheckInItemView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.MultiValueMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the map's markers, route lines and drawing overlays in step with the selection tracker,
 * and reacts to geofence events for check-in, audio guide and speed camera pins.
 */
public class GroupMapFragment extends BaseFragment  {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; the check-in branch of onEnterItemCircle reads it
     * without a null check, so it must be set before geofence events arrive.
     */
    static public Group currentGroup;

    User currentUser;

    private MediaFile presenter;

    private FrameLayout bottomLayout;

    private RelativeLayout mapContainer;

    private ImageView compassIcon;
    private FrameLayout chatLayout;

    private GroupLocationSearchView locationSearchView;

    private TextView titleText;

    DrawerView drawerView;

    private GroupMember selectedMember;
    private GroupPost selectedPost;
    private MarkerLayer mPinOverlay;
    private MarkerLayer memberOverlay;

    private View anchorView;

    private ArrayList<Pin> pinList;

    MapMarker mDroppedPinItem;

    private DrawingToolBar drawingToolBar;

    private DetailDialogView extraPanel;
    private DetailDialogView audioGuideView;
    private DetailDialogView actionView;

    SelectionTracker selectionTracker;

    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private CacheManager cacheManager = CacheManager.getInstance();
    private GroupViewManager clusterManager = GroupViewManager.getInstance();
    private AppDataStore dataStore = AppDataStore.getInstance();

    private HashMap<Long, Pin> mPendingPins = new HashMap<>();
    private HashMap<Long, Chat> bulletinItemsById = new HashMap<>();
    HashMap<Long, Drawing> drawings = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    private HashMap<Long, MapMarker> memberMarkersById = new HashMap<>();

    private HashMap<Long, MapMarker> pinMarkersById = new HashMap<>();

    private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();
    /**
     * One route can own several polylines; an entry here means the route is drawn, and a null
     * lookup means it is not.
     */
    private MultiValueMap<Long, MapPolyline> routeOverlays = new MultiValueMap<>();

    /**
     * Every callback asserts the main thread because it touches views and the marker maps. A
     * pin-less item throws mid-loop, so items before it in the batch are already handled and the
     * rest are skipped.
     */
    private GeofenceListener<MediaItem> itemCircleListener = new GeofenceListener<MediaItem>() {
        @Override
        public void onLeftItemCircle(ArrayList<MediaItem> items) {
            ThreadChecker.assertMainThread();

            for (MediaItem item : items) {
                if (item.pin == null)
                    throw new IllegalArgumentException("item.pin == null");

                Logger.debug(TAG, "onLeftItemCircle: item: " + item);

                if (item.pin.getType() == GroupRoles.PinType.CHECK_IN) {
                    // remove bulletin
                    removeChatById(item.id);
                    // Only refreshed while the check-in popup is open; actionView is then assumed
                    // to be a CheckInItemView.
                    if(isMemberPopupShowing()) {
                        ((CheckInItemView) actionView).refresh();
                    }
                } else if (item.pin.getType() == GroupRoles.PinType.AUDIO_GUIDE) {
                    // remove audio guide
                    removeDrawingItem(item.id);
                } else if (item.pin.getType() == GroupRoles.PinType.SPEED_CAM) {
                    // hide speed cam dialog
                    Pin pin = null;
                    if (extraPanel != null) {
                        pin = extraPanel.getPin();
                    }
                    // Dismiss only when the open popup shows this same pin, so leaving one speed
                    // camera's circle never closes another camera's dialog.
                    if (isRoutePopupShowing() && pin != null && pin.getId() == item.id) {
                        dismissRoutePopup();
                    }

                    // mark the item inactive
                    item.setActive(false);
                }
            }
        }

        @Override
        public void onMovingInItemCircle(ArrayList<MediaItem> items) {
            ThreadChecker.assertMainThread();

            for (MediaItem item : items) {
                if (item.pin == null)
                    throw new IllegalArgumentException("item.pin == null");

                final float distance = item.getDistance();
                final boolean passedCenter = item.hasPassedCenter();
                Logger.debug(TAG, "onMovingInItemCircle: item: " + item + ", distance: " + distance + ", passedCenter: " + passedCenter);

                if (item.pin.getType() == GroupRoles.PinType.SPEED_CAM) {
                    Pin pin = null;
                    if (extraPanel != null) {
                        pin = extraPanel.getPin();
                    }
                    // Three cases: past the centre, close this pin's dialog; dialog open for this
                    // pin, update its distance; no dialog, open one unless ignored. If the dialog
                    // shows a different pin, this item is left alone.
                    if (passedCenter) {
                        // hide speed cam dialog on passed center
                        if (isRoutePopupShowing() && pin != null && pin.getId() == item.id) {
                            dismissRoutePopup();
                        }
                    } else {
                        if (isRoutePopupShowing()) {
                            // update the open dialog's distance
                            if (pin != null && pin.getId() == item.id) {
                                showSpeedCamera(item, distance);
                            }
                        } else {
                            if (!item.isIgnored()) {
                                // show dialog, if NOT ignored
                                showSpeedCamDialog(item, distance);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onEnterItemCircle(ArrayList<MediaItem> items) {
            ThreadChecker.assertMainThread();

            // Check-ins and audio guides are gathered for the whole batch, but only the first
            // speed camera and the first check-in message are kept.
            ArrayList<MediaItem> bulletinItems = new ArrayList<>();
            ArrayList<MediaItem> audioItems = new ArrayList<>();
            MediaItem speedCamItem = null;
            String bulletinMessage = null;

            for (MediaItem item : items) {
                if (item.pin == null)
                    throw new IllegalArgumentException("item.pin == null");

                final float distance = item.getDistance();
                Logger.debug(TAG, "onEnterItemCircle: item: " + item + ", distance: " + distance);

                if (item.pin.getType() == GroupRoles.PinType.CHECK_IN) {
                    // A check-in pin counts only when the current user is within its range.
                    if (GroupViewManager.isWithinRange(item.pin, currentUser.getId())) {
                        // If the current group is among the account's ids, the pin is queued for
                        // check-in and no bulletin or popup is shown for it.
                        boolean groupsFound = AccountManager.getInstance().getIds().contains(currentGroup.getId());

                        if (groupsFound) {
                            queueCheckInPin(item.pin);
                        } else {
                            if (clusterManager.isDismissed(item.pin.getId())) {
                                // skip dismissed pin
                            } else {
                                bulletinItems.add(item);

                                String name = item.pin.getName();
                                String message = getString(R.string.msg_enter_check_in_range);
                                // A pin with no name gives an empty place, e.g. "Entered ${PLACE}"
                                // becomes "Entered ".
                                message = message.replace("${PLACE}", name != null ? name : "");
                                if (bulletinMessage == null) {
                                    bulletinMessage = message;
                                }
                                // The system notification is posted only while the app is in the
                                // background, once per pin, though only the first message is
                                // stored.
                                if (!MainActivity.isForeground()) {
                                    showPinNotification(item.pin, name, message);
                                }
                            }
                        }
                    }
                } else if (item.pin.getType() == GroupRoles.PinType.AUDIO_GUIDE) {
                    if (clusterManager.isDismissed(item.pin.getId())) {
                        // skip dismissed audio guide
                    } else {
                        audioItems.add(item);
                    }
                } else if (item.pin.getType() == GroupRoles.PinType.SPEED_CAM) {
                    if (!item.isIgnored()) {
                        if (speedCamItem == null) {
                            speedCamItem = item;
                        }
                    }
                }
            }

            // add check-ins and audio guides to map
            addPendingItems(bulletinItems);
            addMapItems(audioItems);

            // Items are added to the map before any dialog opens, so the dialogs can show pins
            // already on the map.
            if (audioItems.size() > 0) {
                // audio guide dialog
                if (isMediaPopupShowing()) {
                    // An open popup gets the new pins appended rather than being reopened.
                    for (MediaItem item : audioItems)
                        ((AudioGuideItemView) audioGuideView).addPin(item.pin);
                } else {
                    showPinSelector();
                }
            }

            // check-in dialog
            if (bulletinItems.size() > 0) {
                if (isMemberPopupShowing()) {
                    for (MediaItem item : bulletinItems)
                        ((CheckInItemView) actionView).addPin(item.pin);
                } else {
                    showMemberSelector();
                }

                if (bulletinMessage != null) {
                    if (dataStore.isEmpty()) {
                        dataStore.clear();
                    }
                    dataStore.put(AppDataStore.DownloadType.CHECK_IN, bulletinMessage);
                }
            }

            // A speed camera dialog already open is kept; the new camera does not replace it.
            if (speedCamItem != null && !isRoutePopupShowing()) {
                // show speed camera dialog
                showSpeedCamDialog(speedCamItem, speedCamItem.getDistance());
            }
        }
    };

    private SelectionTracker.Listener pinVisibilityListener = new SelectionTracker.Listener() {
        @Override
        public void onHiddenChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            // Lines are drawn only for routes not already drawn; ids missing from routesById are
            // ignored.
            for (Long routeId : added) {
                ArrayList<MapPolyline> lines = routeOverlays.get(routeId);
                if (lines == null) {
                    Route route = routesById.get(routeId);
                    if (route != null) {
                        addRouteLine(route, true);
                    }
                }
            }
            for (Long routeId : removed) {
                ArrayList<MapPolyline> lines = routeOverlays.get(routeId);
                if (lines != null) {
                    // Lines stay while the tracker still holds the route by some other selection.
                    if (!selectionTracker.hasRoute(routeId)) {
                        Route route = routesById.get(routeId);
                        if (route != null) removeRouteView(route, true);
                    }
                }
            }
            // The media list is refreshed only while its panel is visible; every tracker callback
            // ends this way.
            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }

        @Override
        public void onFeaturesChanged(ArrayList<Long> routesAdded,
                                      ArrayList<Long> pinsAdded, ArrayList<Long> drawingsAdded,
                                      ArrayList<Long> routesRecolored, ArrayList<Long> pinsChanged,
                                      ArrayList<Long> pinsRemoved, ArrayList<Long> drawingsRemoved,
                                      ArrayList<Long> routesUpdated) {

            if (pinsAdded.size() > 0) {
                titleText.setVisibility(View.VISIBLE);

                // Checked before any marker is added: if no pending pin has a marker yet, this is
                // the first batch and other pins are hidden. Checking after the adds would never
                // hide them.
                boolean toggleFilter = true;
                for (Pin pin : mPendingPins.values()) {
                    if (pinMarkersById.containsKey(pin.getId()))
                        toggleFilter = false;
                }
                if (toggleFilter)
                    togglePinVisibility(false);

                for (Pin pin : mPendingPins.values()) {
                    if (pinsAdded.contains(pin.getId())) {
                        GeoPoint point = pin.getLocation();
                        addPinMarker(pin, point, true);
                    }
                }
                refreshDrawingCluster();
            }

            // Markers are removed first so the following check sees the remaining markers; when
            // none are left, the title is hidden and pin visibility restored.
            if (pinsRemoved.size() > 0) {
                for (Pin pin : mPendingPins.values()) {
                    if (pinsRemoved.contains(pin.getId())) {
                        removePinMarker(pin, true);
                    }
                }
                boolean toggleFilter = true;
                for (Pin pin : mPendingPins.values()) {
                    if (pinMarkersById.containsKey(pin.getId()))
                        toggleFilter = false;
                }
                if (toggleFilter) {
                    titleText.setVisibility(View.GONE);
                    togglePinVisibility(true);
                }
                refreshDrawingCluster();
            }

            // The marker leaves the cluster and is drawn highlighted in the overlay instead.
            // refreshClusters batches every change into one cluster refresh at the end.
            boolean refreshClusters = false;
            for (Long pinId : pinsAdded) {
                MapMarker item = pinMarkersById.get(pinId);
                if (item != null && !item.isExpanded()) {
                    item.setVisible(false);
                    mPinOverlay.setHighlighted(item, true);
                    refreshClusters = true;
                }
            }
            for (Long id : drawingsAdded) {
                MapOverlay overlay = drawingOverlays.get(id);
                if (overlay == null) {
                    Drawing drawing = drawings.get(id);
                    if (drawing != null) addDrawingOverlay(drawing, false);
                }
            }
            // Recolored routes use the secondary color; a route not yet drawn is drawn rather than
            // skipped.
            int secondaryColor = getResources().getColor(R.color.dw_secondary);
            for (Long routeId : routesRecolored) {
                ArrayList<MapPolyline> lines = routeOverlays.get(routeId);
                if (lines != null) {
                    for (MapPolyline mapLine : lines) {
                        mapLine.setColor(secondaryColor);
                    }
                } else {
                    Route route = routesById.get(routeId);
                    if (route != null) {
                        addRouteLine(route, false);
                    }
                }
            }
            for (Long pinId : pinsRemoved) {
                MapMarker item = pinMarkersById.get(pinId);
                if (item != null && item.isExpanded()) {
                    // A pinned pin stays out of the cluster; only its highlight is cleared.
                    if (!selectionTracker.isPinned(pinId)) {
                        item.refreshVisibility();
                        refreshClusters = true;
                    }
                    mPinOverlay.setHighlighted(item, false);
                }
            }
            for (Long drawingId : drawingsRemoved) {
                MapOverlay overlay = drawingOverlays.get(drawingId);
                if (overlay != null && !selectionTracker.hasDrawing(drawingId)) {
                    Drawing drawing = drawings.get(drawingId);
                    if (drawing != null) removeDrawingOverlay(drawing, false);
                }
            }
            // An updated route that is hidden gets its own color back; otherwise its lines are
            // removed. Color.parseColor throws IllegalArgumentException if the route's color
            // string is not a format it accepts.
            for (Long routeId : routesUpdated) {
                ArrayList<MapPolyline> lines = routeOverlays.get(routeId);
                if (lines != null) {
                    Route route = routesById.get(routeId);
                    if (route != null) {
                        if (selectionTracker.isHidden(routeId)) {
                            for (MapPolyline mapLine : lines) {
                                mapLine.setColor(Color.parseColor(route.getColor()));
                            }
                        } else {
                            removeRouteView(route, false);
                        }
                    }
                }
            }
            if (refreshClusters)
                refreshDrawingCluster();

            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }

        @Override
        public void onHighlightedChanged(ArrayList<Long> added, ArrayList<Long> removed) {

        }

        // Same pattern as highlighting, but with the selected state: added pins leave the cluster,
        // and removed ones return to it only if the tracker no longer holds them as a point.
        @Override
        public void onPinnedChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            boolean refreshClusters = false;
            for (Long id : added) {
                MapMarker item = pinMarkersById.get(id);
                if (item != null && !item.isSelected()) {
                    item.setVisible(false);
                    mPinOverlay.setSelected(item, true);
                    refreshClusters = true;
                }
            }
            for (Long pinId : removed) {
                MapMarker item = pinMarkersById.get(pinId);
                if (item != null && item.isSelected()) {
                    if (!selectionTracker.hasPoint(pinId)) {
                        item.refreshVisibility();
                        refreshClusters = true;
                    }
                    mPinOverlay.setSelected(item, false);
                }
            }
            if (refreshClusters)
                refreshDrawingCluster();

            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }

        @Override
        public void onSelectedChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            // Only markers whose state differs are changed, so repeated ids in a list are
            // harmless.
            for (Long memberId : added) {
                MapMarker item = memberMarkersById.get(memberId);
                if (item != null && !item.isSelected()) {
                    memberOverlay.setSelected(item, true);
                }
            }
            for (Long memberId : removed) {
                MapMarker item = memberMarkersById.get(memberId);
                if (item != null && item.isSelected()) {
                    memberOverlay.setSelected(item, false);
                }
            }
            // Compass mode follows the current user; once the user is no longer selected, it is
            // turned off.
            if (!selectionTracker.isSelected(currentUser.getId())) {
                if (isFlagSet()) {
                    updateCompassMode(false);
                }
            }

            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }

        @Override
        public void onFocusedChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            // A focused drawing is added only if it has no overlay yet. On removal, the overlay
            // stays while the tracker still reports the id as focused.
            for (Long id : added) {
                MapOverlay overlay = drawingOverlays.get(id);
                if (overlay == null) {
                    Drawing drawing = drawings.get(id);
                    if (drawing != null) addDrawingOverlay(drawing, true);
                }
            }
            for (Long id : removed) {
                MapOverlay overlay = drawingOverlays.get(id);
                if (overlay != null && !selectionTracker.isFocused(id)) {
                    Drawing drawing = drawings.get(id);
                    if (drawing != null) removeDrawingOverlay(drawing, true);
                }
            }

            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }
    };

    private DrawerView.DrawerListener drawerListener = new DrawerView.DrawerListener() {

        @Override
        public void onDrawerChanged(DrawerView drawerView) {

        }

        @Override
        public void onStateChanged(boolean canRedo, boolean canUndo) {
            // The toolbar may not exist yet; state changes before it is created are not applied.
            if(drawingToolBar != null) {
                drawingToolBar.setRedoEnabled(canRedo);
                drawingToolBar.setUndoEnabled(canUndo);
            }
        }

        @Override
        public GeoPoint getPoint(int x, int y) {
            return null;
        }};

    private DrawingToolBar.DrawingToolCallback drawerModeListener = new DrawingToolBar.DrawingToolCallback() {
        @Override
        public void onRedo() {
            // Each step is checked first, so a press with nothing to redo or undo does nothing.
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
        public void onColorSelected(int position) {
            // Positions 0 to 3 choose a pen color in draw mode, 4 switches to the eraser, and any
            // other position leaves the mode and pen unchanged.
            switch (position) {
                case 0:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                    break;
                case 1:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_secondary));
                    break;
                case 2:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_danger));
                    break;
                case 3:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_safe));
                    break;
                case 4:
                    drawerView.setMode(DrawerView.DrawMode.ERASER);
                    break;
            }
        }
    };

    private GroupLocationSearchView.LocationSearchListener locationSearchListener = new GroupLocationSearchView.LocationSearchListener() {

        @Override
        public void onLocationSelected(String name, final GeoPoint location) {
            ThreadChecker.assertMainThread();

            // The search result can arrive after the fragment is detached; the selection is then
            // ignored.
            if(!isAdded())
                return;

            // The old selection and panels are cleared before the camera moves, and route lines
            // are removed before the dropped pin is placed, so the new marker shows alone after
            // the cluster refresh.
            clearSelection();
            locationSearchView.setVisibility(View.GONE);
            refreshPanels();
            moveCamera(location,true);

            clearRouteOverlay();

            mDroppedPinItem = new MapMarker(location);
            refreshDrawingCluster();
        }

        @Override
        public void onDismiss() {
            refreshPanels();
        }
    };
}
