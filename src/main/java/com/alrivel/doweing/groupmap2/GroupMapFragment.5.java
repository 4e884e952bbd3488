package com.alrivel.doweing.groupmap2;

import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.clustering.Cluster;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.Marker;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.listener.MediaUploadListener;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.manager.tracking.MapTrackingListener;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.model.callback.CommentCallback;
import com.alrivel.doweing.challenge.callback.CurrentGroup;
import com.alrivel.doweing.model.callback.DrawingList;
import com.alrivel.doweing.model.callback.PinListListener;
import com.alrivel.doweing.model.callback.PinReloadListener;
import com.alrivel.doweing.challenge.callback.ResultCallback2;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/*
 * Group map screen: field declarations and the callbacks for map, list,
 * chat and data events.
 */
public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager sessionManager2 = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();

    // fields
    GroupBottomChatPanel chatPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupPinSlidingUpPanel pinPanel;
    private GroupClusterSlidingUpPanel clusterPanel;

    FNCropTextView cropTextView;
    private ImageView imageView;
    private ImageView bottomIcon;
    private FrameLayout firstFrame;
    private FrameLayout audioGuideLayout;
    private PieProgressDialog loadingDialog;
    private RelativeLayout bottomLayout;
    private Vibrator vibrator;

    private CheckInListDialog dialog;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;

    // data
    HashMap<Long, Member> members = new HashMap<>();
    private ArrayList<Pin> memberList;
    /**
     * Insertion-ordered so that iteration, including the focus lookups in the callbacks, follows
     * the order pins were added.
     */
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<>();
    HashMap<Long, Chat> chats = new HashMap<>();
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();
    LinkedHashMap<Long, Route> routes = new LinkedHashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private HashMap<Long, MapMarker> chatMarkers = new HashMap<>();
    private GroupPost currentSettings;
    private MarkerLayer cameraMarkerLayer;
    private MarkerLayer commentLayer;

    private boolean mapReady = false;
    private boolean pinsLoaded = false;
    private boolean drawerOpen;
    private boolean drawingFilterOn = false;

    private boolean clusterHideRequested;
    /**
     * A non-null value here, and in the next two fields, is a pending focus request consumed by
     * the matching load callback.
     */
    private Long firstGroupId = null;
    private Long focusRouteId = null;
    private Long drawingIdToFocus = null;
    GroupInfo currentGroup;
    Group3 currentGroup2;
    MapController map;
    /**
     * Bit flags: bit 1 enables tap, long-press and cluster handling, and bit 2 suppresses the
     * first frame during early camera moves. The default 1 enables interaction.
     */
    int mapMode = 1;
    private Group2 selectedItem = null;

    // ui flags
    boolean showRoutes = false;
    boolean showDrawings = false;

    private MediaUploadListener mediaUploadListener = new MediaUploadListener() {
        @Override
        public void onMediaUploaded(String mediaId) {
            ThreadChecker.check();
            // Results that arrive after the fragment has left its activity are dropped before any
            // view is touched.
            if (!isAdded()) {
                return;
            }

            FilterItem filterItem = new FilterItem(mediaId, true, true);
            mediaPanel.addItem(filterItem);

            // 7 reapplies all three filter kinds (1, 2 and 4) so the new media item is filtered
            // with the rest.
            applyFilters(7);
        }
    };

    private CurrentGroup<Group3, Member> memberCallback = new CurrentGroup<Group3, Member>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Member> result) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            if (error == null) {
                refreshMembers(result);
            }
        }
    };

    private PinListListener<Group3> chatListCallback = new PinListListener<Group3>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Chat> result) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            if (error == null) {
                refreshChats(result);
            }
        }
    };

    private PinListListener<Group3> bulletinListCallback = new PinListListener<Group3>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Chat> result) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            if (error == null) {
                refreshBulletins(result);
            }
        }
    };

    private PinReloadListener<Group3> pinReloadCallback = new PinReloadListener<Group3>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Pin> result) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            if (error == null) {
                // keep the current pins that are still in the result, in the current order
                ArrayList<Pin> pinList = collectMembers();
                ArrayList<Pin> pinList2 = new ArrayList<>();
                for (Pin pin1 : pinList) {
                    for (Pin pin2 : result) {
                        if (pin2.getId() == pin1.getId()) {
                            pinList2.add(pin2);
                            break;
                        }
                    }
                }

                refreshPins(pinList2);
            }

            // Runs even when the reload failed, against whatever pins are already held.
            if (drawingFilterOn) {
                applyFilters(1);
            }

            // A pending focus id survives reloads until a matching pin turns up and the map
            // exists. It is matched against pins after the refresh above.
            if (firstGroupId != null && map != null) {
                for (Pin request : pins.values()) {
                    if (request.getId() == firstGroupId.longValue()) {
                        // Cleared before showing, so the focus happens once even if showPinInfo
                        // triggers another reload.
                        firstGroupId = null;
                        showPinInfo(request, true, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
                        break;
                    }
                }
            }
        }
    };


    private DrawingList<Group3> routeListCallback = new DrawingList<Group3>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Route> result) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            if (error == null) {
                // keep the current routes that are still in the result, in the current order
                ArrayList<Route> routeList = collectRoutes();
                ArrayList<Route> made = new ArrayList<>();
                for (Route route1 : routeList) {
                    for (Route route2 : result) {
                        if (route2.getId() == route1.getId()) {
                            made.add(route2);
                            break;
                        }
                    }
                }

                refreshRoutesView(group, made);
            }

            if (showRoutes) {
                applyFilters(2);
            }

            // Same pending-focus rule as for pins: kept until a matching route is held and the map
            // is set.
            if (focusRouteId != null && map != null) {
                for (Route route : routes.values()) {
                    if (route.getId() == focusRouteId.longValue()) {
                        focusRouteId = null;
                        showRoute(route);
                        break;
                    }
                }
            }
        }
    };

    private CommentCallback<Group3> drawingCommentCallback = new CommentCallback<Group3>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Drawing> result) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            if (error == null) {
                // keep the current drawings that are still in the result, in the current order
                ArrayList<Drawing> drawingList = collectDrawings();
                ArrayList<Drawing> made = new ArrayList<>();
                for (Drawing drawing1 : drawingList) {
                    for (Drawing drawing2 : result) {
                        if (drawing2.getId() == drawing1.getId()) {
                            made.add(drawing2);
                            break;
                        }
                    }
                }

                refreshDrawings(group, made);
            }

            if (showDrawings) {
                applyFilters(4);
            }

            // Pending drawing focus is cleared only when a matching drawing exists and the map is
            // set.
            if (drawingIdToFocus != null && map != null) {
                for (Drawing drawing : drawings.values()) {
                    if (drawing.getId() == drawingIdToFocus.longValue()) {
                        drawingIdToFocus = null;
                        zoomToDrawing(drawing);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Same reconciliation as pinReloadCallback, but it applies no filters and serves no pending
     * focus.
     */
    private PinReloadListener<Group3> pinRefreshCallback = new PinReloadListener<Group3>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Pin> result) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            if (error == null) {
                // keep the current pins that are still in the result, in the current order
                ArrayList<Pin> pinList = collectMembers();
                ArrayList<Pin> pinList2 = new ArrayList<>();
                for (Pin pin1 : pinList) {
                    for (Pin pin2 : result) {
                        if (pin2.getId() == pin1.getId()) {
                            pinList2.add(pin2);
                            break;
                        }
                    }
                }

                refreshPins(pinList2);
            }
        }
    };

    private DrawingList<Group3> routeRefreshCallback = new DrawingList<Group3>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Route> result) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            if (error == null) {
                // keep the current routes that are still in the result, in the current order
                ArrayList<Route> routeList = collectRoutes();
                ArrayList<Route> made = new ArrayList<>();
                for (Route route1 : routeList) {
                    for (Route route2 : result) {
                        if (route2.getId() == route1.getId()) {
                            made.add(route2);
                            break;
                        }
                    }
                }

                // Qualified because the local routeList above shadows the field. This appends to
                // the field and never clears it first.
                GroupMapFragment.this.routeList.addAll(made);
                refreshRoutesView(made);
            }
        }
    };

    private CommentCallback<Group3> drawingRefreshCallback = new CommentCallback<Group3>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Drawing> result) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            if (error == null) {
                // keep the current drawings that are still in the result, in the current order
                ArrayList<Drawing> drawingList = collectDrawings();
                ArrayList<Drawing> made = new ArrayList<>();
                for (Drawing drawing1 : drawingList) {
                    for (Drawing drawing2 : result) {
                        if (drawing2.getId() == drawing1.getId()) {
                            made.add(drawing2);
                            break;
                        }
                    }
                }

                // Qualified because the local drawingList above shadows the field; appends to it
                // without clearing.
                GroupMapFragment.this.drawingList.addAll(made);
                refreshDrawingsView(made);
            }
        }
    };

    private ResultCallback2<GroupInfo> groupResultCallback = new ResultCallback2<GroupInfo>() {
        @Override
        public void onResult(ApiError error, GroupInfo groupInfo, ArrayList<Group2> result) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            if (error == null) {
                for (Group2 group : result) {
                    if (group instanceof Group3) {
                        Group3 group2 = (Group3) group;
                        // If several groups report current, the last one wins. selectedItem is
                        // unchanged on error or when none is current.
                        if (group2.isCurrent()) {
                            selectedItem = group2;
                        }
                    }
                }
            }
        }
    };

    private MapTrackingListener trackingListener = new MapTrackingListener() {
        @Override
        public void onDurationUpdated(long duration) {
            // No attachment or null check here, so createTrackingView must exist before tracking
            // updates start.
            createTrackingView.updateDuration(duration);
        }

        @Override
        public void onLocationUpdated(com.alrivel.doweing.challenge.GeoPoint location, float accuracy, long time) {
            // Updates apply only while the tracking view is in state 1. The app GeoPoint is
            // converted to the map kit GeoPoint, and only latitude and longitude are carried over.
            if (location != null && createTrackingView.getTrackingState() == 1) {
                createTrackingView.updateLocation(false, new GeoPoint(location.getLatitude(), location.getLongitude()));
                createTrackingView.updateSpeed(location.getSpeed());
                createTrackingView.updateAccuracy(accuracy);
            }
        }
    };

    // map listeners
    private MapController.OnMapClickListener mapClickListener = new MapController.OnMapClickListener() {
        @Override
        public void onMapClick(GeoPoint geoPoint) {
            ThreadChecker.check();
            Logger.d(TAG, "onMapClick: " + geoPoint);

            // Overlays come back only when neither the drawer nor a cluster-hide request is
            // holding them back.
            if (!drawerOpen && !clusterHideRequested) {
                showMapOverlays();
            }

            if (!drawerOpen) {
                mediaPanel.hidePanel();
            }
            if (!clusterHideRequested) {
                clusterPanel.hidePanel();
            }
            pinPanel.hidePanel();
            // The first tap on an expanded chat only collapses it. Hiding it and refreshing the
            // action bar takes a tap while it is collapsed.
            if (chatPanel.isExpanded()) {
                chatPanel.collapse();
            } else {
                chatPanel.hide();
                refreshActionBar();
            }

            removeRouteOverlay();
        }
    };

    private MapController.OnMapLongClickListener mapLongPressListener = new MapController.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(GeoPoint geoPoint) {
            ThreadChecker.check();
            // Long press is ignored unless bit 1 of mapMode is set.
            if ((mapMode & 1) != 1) {
                return;
            }

            if (cameraMarkerLayer != null) {
                hideMapOverlays();

                refreshMarkers();

                hidePanels();

                showPostMoreMenu();
                // Vibrator.vibrate takes milliseconds, so this is a 30 ms buzz; vibrator must be
                // set by now.
                vibrator.vibrate(30L);
            }
        }
    };

    private MapController.OnCameraMoveStartedListener cameraMoveStartedListener = new MapController.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            ThreadChecker.check();

            // Only reason 1 sets the move flag and turns off follow mode. Other reasons return
            // early while isFlagSet() holds, which also skips the first-frame check below.
            if (reason == 1) {
                refreshMapOverlays();

                // Sets the 16 bit for the length of this move; the idle listener clears it again
                // with a mask of -17.
                orMapFlags(16);

                refreshActionBar();

                if (map != null) {
                    map.setFollowMode(false);
                }
            } else {
                if (isFlagSet()) {
                    return;
                }
            }

            // The first frame is shown only before the map is ready, and only if bit 2 of mapMode
            // is clear.
            if (!mapReady && (mapMode & 2) != 2) {
                firstFrame.setVisibility(View.VISIBLE);
            }
        }
    };

    private MapController.OnCameraIdleListener cameraIdleListener = new MapController.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            ThreadChecker.check();
            refreshMarkers();

            // -17 is ~16 (0xFFFFFFEF), so this clears only the 16 bit set when a reason-1 move
            // started and keeps every other map flag.
            andMapFlags(-17);

            if (!isFlagSet()) {
                refreshActionBar();
            }

            if (pinsLoaded) {
                // 7 is 1|2|4, the three values passed singly after the pin, route and drawing
                // loads, so all three filters are reapplied. Skipped until pins have loaded.
                applyFilters(7);
            }
        }
    };

    private MapController.OnMarkerClickListener markerTapListener = new MapController.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // The camera layer gets the first chance and the comment layer is asked only if it
            // declines. False leaves the click to default marker handling.
            return (cameraMarkerLayer != null && cameraMarkerLayer.handleMarkerClick(marker))
                || (commentLayer != null && commentLayer.handleMarkerClick(marker));
        }
    };

    private ClusterManager.OnClusterClickListener<MapMarker> clusterClickListener = new ClusterManager.OnClusterClickListener<MapMarker>() {
        @Override
        public boolean onClusterClick(Cluster<MapMarker> cluster) {
            Logger.d(TAG, "onClusterClick: " + cluster);

            // Returning true marks the click consumed even when interaction is disabled.
            if ((mapMode & 1) != 1) {
                return true;
            }

            hideMapOverlays();

            ArrayList<Pin> pinList = new ArrayList<>();
            for (MapMarker marker : cluster.getItems()) {
                // Items without a pin are skipped. The cluster panel opens only if at least one
                // pin remains, but the other panels close either way.
                if (marker.getPin() != null) {
                    pinList.add(marker.getPin());
                }
            }

            if (pinList.size() > 0) {
                clusterPanel.setData(currentGroup2, currentGroup, pinList, members.values());
                clusterPanel.showPanel();
            }

            chatPanel.collapse();
            mediaPanel.hidePanel();
            pinPanel.hidePanel();

            return true;
        }
    };

    private ClusterManager.OnClusterItemClickListener<MapMarker> clusterItemClickListener = new ClusterManager.OnClusterItemClickListener<MapMarker>() {
        @Override
        public boolean onClusterItemClick(MapMarker marker) {
            Logger.d(TAG, "onClusterItemClick: " + marker);

            // Same gate as cluster clicks; the item click is always reported as consumed.
            if ((mapMode & 1) != 1) {
                return true;
            }

            switch (marker.type) {
                case TYPE_MEMBER:
                    removeMember(marker.member, false, true);
                    break;
                case TYPE_PIN:
                    showPinInfo(marker.getPin(), false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
                    break;
                default:
                    break;
            }
            return true;
        }
    };
}
