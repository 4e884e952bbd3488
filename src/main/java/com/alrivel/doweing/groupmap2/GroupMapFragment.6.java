package com.alrivel.doweing.groupmap2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.GroupDetail;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.ItemCategory;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupController;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.geofence.GeofenceHelper;
import com.alrivel.doweing.fragment.group.geofence.GeofenceListener;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.markers.MarkerItem;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.AudioGuideItemView;
import com.alrivel.doweing.fragment.group.view.CheckInItemView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupItemView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.sharing.listener.GroupChangeListener;
import com.alrivel.doweing.tracking.listener.RouteCalcCallback;
import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    private SessionManager sessionManager = SessionManager.getInstance();

    private AccountManager sessionManager2 = AccountManager.getInstance();

    private GpsManager gpsManager = GpsManager.getInstance();

    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    private GroupViewManager viewManager = GroupViewManager.getInstance();

    private AppDataStore dataManager = AppDataStore.getInstance();

    CacheManager cacheManager = CacheManager.getInstance();

    MapController map;

    private RelativeLayout rootLayout;

    private GroupClusterSlidingUpPanel clusterPanel;

    GroupBottomChatPanel chatPanel;

    private GroupController groupController;

    private CreateRouteView createRouteView;

    private CreateTrackingView createTrackingView;

    private RelativeLayout bottomLayout;

    private DetailDialogView speedCamView;
    private DetailDialogView checkInView;
    private DetailDialogView audioGuideView;

    private FrameLayout autoTrackingLayout;

    private FrameLayout mapSwitchLayout;

    private FrameLayout chatLayout;

    private ImageView imageView;

    HashMap<Long, Member> members = new HashMap<>();

    /**
     * Insertion order is kept, so the pin loops below visit pins in the order they were added.
     */
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<>();

    HashMap<Long, Chat> chats = new HashMap<>();

    private MarkerLayer cameraMarkerLayer;

    private MarkerLayer commentLayer;

    /**
     * Insertion order is kept, as with pins.
     */
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();

    ArrayList<Route> routeList = new ArrayList<>();

    ArrayList<Drawing> drawingList = new ArrayList<>();

    private HashMap<Long, MarkerItem> clusterItems = new HashMap<>();

    private HashMap<Long, MarkerItem> pinMarkers = new HashMap<>();

    private GroupLocationSearchView locationSearchView;

    /**
     * Forces the first layout pass to set the margin even if the bottom edge did not change.
     */
    private boolean firstLayout = true;

    private AutoScaler contentHost;

    private GeofenceHelper circleController;

    GroupInfo currentGroup;

    GroupDetail currentGroup2;

    private ArrayList<Pin> memberList;

    private Group2 selectedItem = null;

    SelectionTracker routeManager;

    FNCropTextView cropTextView;

    private MapController.InfoWindowAdapter infoWindowAdapter = new MapController.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(MapMarker mapMarker) {
            // Builds views and reads the marker layers, so it must run on the main thread.
            ThreadChecker.assertMainThread();
            // No info window is built until both marker layers exist.
            if (cameraMarkerLayer == null || commentLayer == null)
                return null;

            // Camera markers come first, then comment markers at the same spot are merged in. If a
            // marker appears in both layers, the comment layer's object wins.
            LinkedHashMap<MarkerItem, Object> returnMap = cameraMarkerLayer.getMarkersAt(mapMarker);

            Map<MarkerItem, Object> commentMap = commentLayer.getMarkersAt(mapMarker);
            returnMap.putAll(commentMap);

            Set<MarkerItem> iconKey = returnMap.keySet();
            // Only the first TYPE_MEMBER marker whose object is a Chat, Pin, Drawing, Route or
            // CommentItem produces a window. Null objects and other types are skipped, and if none
            // match, the result is null.
            for (MarkerItem marker : iconKey) {
                Object currentObject = returnMap.get(marker);

                if (marker.type == MarkerItem.MarkerType.TYPE_MEMBER) {
                    if (currentObject == null) {
                        continue;
                    }

                    GroupItemView itemView;

                    if (currentObject instanceof Chat) {
                        Chat chat = (Chat) currentObject;

                        itemView = new GroupItemView(requireContext(), chat, new GroupItemView.ItemViewListener<Chat>() {
                            @Override
                            public void onClick(GroupItemView itemView, Chat item) {
                                // Only picture chats are taken off the map when clicked. Other
                                // chat types ignore the click.
                                if (item.getSendType() == ChatSendType.PICTURE_SEND) {
                                    removeChatFromMap(item);
                                }
                            }

                            @Override
                            public void onSelect(GroupItemView itemView, Chat item) {
                                addChatMarker(item);
                            }

                            @Override
                            public void onAction(GroupItemView itemView, Chat item) {
                                addChatMarker(item);
                            }
                        });
                    } else if (currentObject instanceof Pin) {
                        Pin pin = (Pin) currentObject;
                        itemView = new GroupItemView(requireContext(), pin, new GroupItemView.ItemViewListener<Pin>() {
                            @Override
                            public void onClick(GroupItemView itemView, Pin item) {
                                showPinInfo(item, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
                            }

                            @Override
                            public void onSelect(GroupItemView itemView, Pin item) {
                                addPinMarker(item);
                            }

                            @Override
                            public void onAction(GroupItemView itemView, Pin item) {
                                addPinMarker(item);
                            }
                        });
                    } else if (currentObject instanceof Drawing) {
                        Drawing drawing = (Drawing) currentObject;
                        itemView = new GroupItemView(requireContext(), drawing, new GroupItemView.ItemViewListener<Drawing>() {
                            @Override
                            public void onClick(GroupItemView itemView, Drawing item) {
                                zoomToDrawing(drawing);
                            }

                            @Override
                            public void onSelect(GroupItemView itemView, Drawing item) {
                                addDrawingMarker(item);
                            }

                            @Override
                            public void onAction(GroupItemView itemView, Drawing item) {
                                addDrawingMarker(item);
                            }
                        });
                    } else if (currentObject instanceof Route) {
                        Route route = (Route) currentObject;
                        itemView = new GroupItemView(requireContext(), route, new GroupItemView.ItemViewListener<Route>() {
                            @Override
                            public void onClick(GroupItemView itemView, Route item) {
                                showRoute(route);
                            }

                            @Override
                            public void onSelect(GroupItemView itemView, Route item) {
                                updateRouteOverlay(item);
                            }

                            @Override
                            public void onAction(GroupItemView itemView, Route item) {
                                updateRouteOverlay(item);
                            }
                        });

                    } else if (currentObject instanceof CommentItem) {
                        CommentItem commentItem = (CommentItem) currentObject;
                        itemView = new GroupItemView(requireContext(), commentItem, new GroupItemView.ItemViewListener<CommentItem>() {
                            @Override
                            public void onClick(GroupItemView itemView, CommentItem item) {
                                if (item.getItemCategory() == ItemCategory.POINT) {
                                    // The comment's id is used directly as a key into pins. If no
                                    // pin has that id, showPinInfo receives null.
                                    Pin pin = pins.get(item.getId());
                                    showPinInfo(pin, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
                                } else if (item.getItemCategory() == ItemCategory.POST) {

                                }
                            }

                            @Override
                            public void onSelect(GroupItemView itemView, CommentItem item) {
                                addCommentMarker(item);
                            }

                            @Override
                            public void onAction(GroupItemView itemView, CommentItem item) {
                                addCommentMarker(item);
                            }
                        });
                    } else {
                        continue;
                    }

                    // scale
                    contentHost.scaleView(itemView);

                    return itemView;
                }
            }
            return null;
        }
    };

    // region    GroupChangeListener

    private GroupChangeListener sharingListener = new GroupChangeListener() {
        @Override
        public void onSharingStopped(ArrayList<Long> groups) {
            refreshActionBar();
            // Assumes currentGroup2 is set whenever sharing callbacks arrive. The toast appears
            // only if the current group is among the changed ones.
            if (groups.contains(currentGroup2.getId())) {
                String hint = getString(R.string.toast_sharing_stop);
                ToastHelper.makeText(requireContext(), hint, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onSharingStarted(ArrayList<Long> groups) {
            refreshActionBar();
            if (groups.contains(currentGroup2.getId())) {
                // String.replace substitutes the placeholder literally, with no regex handling of
                // the braces.
                String hint = getString(R.string.toast_sharing_add_8h)
                        .replace("${GROUP_NAME}", currentGroup2.getName());
                ToastHelper.makeText(requireContext(), hint, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStatusUpdate(HashMap<Long, StatusInfo> states) {
        }
    };

    // endregion GroupChangeListener

    // region    RouteViewListener

    private CreateRouteView.RouteViewListener routeListener = new CreateRouteView.RouteViewListener() {
        @Override
        public void onStart(CreateRouteView view) {
            locationSearchView.setVisibility(View.VISIBLE);

            refreshActionBar();
        }

        @Override
        public void onPinsVisibilityChanged(CreateRouteView view, boolean show) {

            // Showing adds markers only for pins that have no marker yet and have a position.
            // Hiding removes every pin's marker. Either way, refreshMarkers runs once after the
            // loop rather than per pin.
            for (Pin pin : pins.values()) {

                if (show) {
                    if (!pinMarkers.containsKey(pin.getId())) {

                        GeoPoint point = pin.getPosition();

                        if (point != null) {
                            addPinMarker(pin, point, false);
                        }
                    }
                } else {
                    removePinMarker(pin, false);
                }

            }

            refreshMarkers();
        }

        @Override
        public void onRecenter(CreateRouteView view) {
            GeoPoint point = resolveCurrentPoint();
            if (point != null) {
                moveCameraTo(point, true);
            }
        }

        @Override
        public void onCancel(CreateRouteView view, boolean cancelAll) {
            refreshActionBar();
        }
    };

    // endregion RouteViewListener

    // region    TrackingViewListener

    private CreateTrackingView.TrackingViewListener trackingListener = new CreateTrackingView.TrackingViewListener() {

        @Override
        public void onStartSharing() {
            sessionManager2.startSharingFor(currentGroup2.getId());
            // selectedItem records the group being shared. onHide compares it with currentGroup2
            // to decide whether the auto-tracking layout is shown.
            selectedItem = currentGroup2;

            // The sharing flag is set on a background task, so it can lag behind startSharingFor.
            new BackgroundTask2(new BackgroundTask() {
                @Override
                public void run() {
                    currentGroup2.setSharing(true);
                }
            }).start();
        }

        @Override
        public void onStopSharing() {
            sessionManager2.stopSharing();
            selectedItem = null;

            new BackgroundTask2(new BackgroundTask() {
                @Override
                public void run() {
                    currentGroup2.setSharing(false);
                }
            }).start();
        }

        @Override
        public void onHeadingToggle(CreateTrackingView view) {

            // members and clusterItems are both looked up with this id. Nothing happens unless
            // both an entry and its marker exist.
            long myId = currentGroup.getId();

            Member myLocation = members.get(myId);

            if (myLocation != null) {
                MarkerItem myMarker = clusterItems.get(myId);

                if (myMarker != null) {
                    // For a selected member, the toggle flips north-up. Otherwise it removes that
                    // member.
                    if (routeManager.isSelected(myId)) {
                        setNorthUp(!isFlagSet());
                    } else {
                        removeMember(myLocation, true, false);
                    }
                }
            }
        }

        @Override
        public void onPauseRecording() {
            sessionManager2.pauseRecording();
        }

        @Override
        public void onStopTracking() {
            sessionManager2.stopTracking();
        }

        @Override
        public void onToggleMapType(CreateTrackingView view) {
            toggleMapType();
        }

        @Override
        public void onCalculateRoute() {

            sessionManager2.calculateRoute(new RouteCalcCallback() {
                @Override
                public void onRouteCalculated(ArrayList<GeoPoint> points, double distance, float speed, long interval) {
                    // The callback touches views, so it must arrive on the main thread.
                    ThreadChecker.assertMainThread();
                    // get color
                    int color = createRouteView.getRouteColor();
                    // Drops the alpha byte to get an RGB hex string. For example, 0xFF3366CC gives
                    // "ff3366cc", which becomes "#3366cc". This relies on the alpha byte being at
                    // least 0x10, so that toHexString returns all eight digits.
                    String hex = "#" + Integer.toHexString(color).substring(2, 8);

                    // first logic, create the route
                    String detailTitle = getDetailDialog().getEditTitleText();
                    // An empty title falls back to the dialog's hint text, so the route never gets
                    // an empty name.
                    if (detailTitle.length() == 0)
                        detailTitle = getDetailDialog().getEditTitleHintText();

                    // interval is narrowed from long to int here.
                    createRoute(detailTitle, (int) interval, hex, points.toArray(new GeoPoint[0]));

                    // A calculated route ends the sharing selection, so selectedItem is cleared
                    // and the group's sharing flag is reset.
                    selectedItem = null;

                    new BackgroundTask2(new BackgroundTask() {
                        @Override
                        public void run() {
                            currentGroup2.setSharing(false);
                        }
                    }).start();
                }
            });
        }

        @Override
        public void onHide() {

            // back action

            navigateBack();

            // Evaluated after navigateBack, so it sees the state left by the back action. The
            // layout is visible only while tracking state is non-zero, the tracking view is gone,
            // and the selected item is the current group.
            autoTrackingLayout.setVisibility(createTrackingView.getTrackingState() != 0
                    && createTrackingView.getVisibility() == View.GONE
                    && selectedItem != null && selectedItem.getId() == currentGroup2.getId()
                    ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onPinsVisibilityChanged(CreateTrackingView view, boolean show) {

            // Same rules as the route view's pin toggle: add only missing pins that have a
            // position, remove all on hide, refresh once at the end.
            for (Pin pin : pins.values()) {

                if (show) {
                    if (!pinMarkers.containsKey(pin.getId())) {

                        GeoPoint point = pin.getPosition();

                        if (point != null) {
                            addPinMarker(pin, point, false);
                        }
                    }
                } else {
                    removePinMarker(pin, false);
                }

            }

            refreshMarkers();
        }
    };

    // endregion TrackingViewListener

    // Keeps the root layout's top margin just below the observed view whenever its bottom edge moves.
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The margin is recomputed only when the bottom edge moves, or on the first pass. The
            // value is the view height plus 28 px, so a 120 px view gives a top margin of 148.
            if (bottom != oldBottom || firstLayout) {
                firstLayout = false;
                int rightSpace = v.getHeight() + 28;

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
                params.topMargin = rightSpace;
                rootLayout.setLayoutParams(params);
            }

        }
    };

    // region    CircleListener

    private GeofenceListener<MediaItem> circleListener = new GeofenceListener<MediaItem>() {


        @Override
        public void onEnterItemCircle(ArrayList<MediaItem> items) {
            ThreadChecker.assertMainThread();
            ArrayList<MediaItem> visibleItems = new ArrayList<>();
            ArrayList<MediaItem> ttsItems = new ArrayList<>();
            MediaItem speedCamItem = null;
            String checkInTipMessage = null;

            for (MediaItem item : items) {
                // Every geofence item must carry a pin. A missing pin is a programming error and
                // throws.
                if (item.pin == null)
                    throw new IllegalArgumentException("item.pin == null");

                Logger.debug(TAG, "onEnterItemCircle: item: " + item + ", distance: " + item.getDistance());

                // Check-in pins from other groups are ignored. While the current group is sharing,
                // the pin is only registered and gets no UI. Dismissed pins are skipped.
                if (item.pin.getPinType() == PinType.CHECK_IN) {
                    if (!GroupViewManager.isPinOfGroup(item.pin, currentGroup.getId()))
                        continue;

                    if (AccountManager.getInstance().getSharingGroupIds().contains(currentGroup2.getId())) {
                        registerPin(item.pin);
                        continue;
                    }

                    if (viewManager.isDismissed(item.pin.getId()))
                        continue;

                    visibleItems.add(item);

                    String tplMessage = getString(R.string.msg_enter_check_in_range);
                    String placeName = item.pin.getPlaceName();
                    String message = tplMessage.replace("${PLACE}", (placeName != null ? placeName : ""));

                    // Only the first check-in message in a batch is kept for the spoken tip. Later
                    // ones still get notifications.
                    if (checkInTipMessage == null)
                        checkInTipMessage = message;

                    // A notification is raised only when the activity is not in the foreground, so
                    // the in-app dialog is not duplicated.
                    if (!MainActivity.isForeground()) {
                        showCheckInNotification(item.pin, placeName, message);
                    }

                } else if (item.pin.getPinType() == PinType.AUDIO_GUIDE) {

                    if (viewManager.isDismissed(item.pin.getId()))
                        continue;

                    ttsItems.add(item);

                } else if (item.pin.getPinType() == PinType.SPEED_CAM) {

                    // At most one speed camera per batch is popped up: the first one not yet
                    // handled.
                    if (!item.isHandled() && speedCamItem == null) {
                        speedCamItem = item;
                    }
                }
            }

            addMediaItems(visibleItems);
            enqueueSegments(ttsItems);

            // If the audio-guide dialog is already showing, its pins are appended to it. Otherwise
            // a new picker is opened.
            if (ttsItems.size() > 0) {
                if (isLoadingDialogShowing()) {
                    for (MediaItem item : ttsItems) {
                        ((AudioGuideItemView) (audioGuideView)).addPin(item.pin);
                    }
                } else {
                    showPostPicker();
                }
            }

            if (visibleItems.size() > 0) {
                // If the check-in dialog is already showing, pins are appended to it instead of
                // opening another.
                if (isProgressDialogShowing()) {
                    for (MediaItem item : visibleItems) {
                        ((CheckInItemView) (checkInView)).addPin(item.pin);
                    }
                } else {
                    showMemberList();
                }

                if (checkInTipMessage != null) {

                    // A running job is cancelled so the check-in tip replaces it instead of
                    // waiting behind it.
                    if (dataManager.isBusy())
                        dataManager.cancel();

                    dataManager.enqueue(AppDataStore.DownloadType.CHECK_IN, checkInTipMessage);
                }
            }


            // The speed-camera popup is never stacked over a confirm dialog that is already
            // showing.
            if (speedCamItem != null && !isConfirmDialogShowing()) {
                showSpeedCamPopup(speedCamItem, speedCamItem.getDistance());
            }

        }

        @Override
        public void onMovingInItemCircle(ArrayList<MediaItem> items) {
            ThreadChecker.assertMainThread();

            for (MediaItem item : items) {

                if (item.pin == null)
                    throw new IllegalArgumentException("item.pin == null");

                float distance = item.getDistance();
                boolean passedCenter = item.isPassedCenter();
                Logger.debug(TAG, "onMovingInItemCircle: item: " + item + ", distance: " + distance + ", passedCenter: " + passedCenter);

                if (item.pin.getPinType() == PinType.SPEED_CAM) {

                    Pin pin = null;

                    if (speedCamView != null)
                        pin = speedCamView.getPin();

                    // Once the item's centre has been passed, the confirm dialog is dismissed, but
                    // only if it shows this camera's pin. Before the centre, an open dialog for
                    // this pin gets the new distance, and an unhandled camera with no dialog gets
                    // a popup.
                    if (passedCenter) {

                        if (isConfirmDialogShowing() && pin != null && pin.getId() == item.id) {
                            dismissConfirmDialog();
                        }

                    } else {

                        if (isConfirmDialogShowing()) {

                            if (pin != null && pin.getId() == item.id) {
                                showSpeedCamInfo(item, distance);
                            }

                        } else if (!item.isHandled()) {
                            showSpeedCamPopup(item, distance);
                        }

                    }
                }
            }
        }

        @Override
        public void onLeftItemCircle(ArrayList<MediaItem> items) {
            ThreadChecker.assertMainThread();

            for (MediaItem item : items) {
                if (item.pin == null)
                    throw new IllegalArgumentException("item.pin == null");

                Logger.debug(TAG, "onLeftItemCircle: item: " + item);

                if (item.pin.getPinType() == PinType.CHECK_IN) {
                    // Leaving a check-in range drops its segment, and an open check-in dialog is
                    // refreshed to reflect the removal.
                    removeSegmentById(item.id);

                    if (isProgressDialogShowing()) {
                        ((CheckInItemView) (checkInView)).refresh();
                    }

                } else if (item.pin.getPinType() == PinType.AUDIO_GUIDE) {
                    // Audio-guide items are removed through removeSpeedCamPin by item id.
                    removeSpeedCamPin(item.id);

                } else if (item.pin.getPinType() == PinType.SPEED_CAM) {

                    Pin pin = null;

                    if (speedCamView != null)
                        pin = speedCamView.getPin();


                    // The confirm dialog is dismissed only when it shows this camera's pin, so a
                    // dialog for another camera stays open.
                    if (isConfirmDialogShowing()) {

                        if (pin != null && pin.getId() == item.id) {
                            dismissConfirmDialog();
                        }
                    }

                    // Clearing handled lets the same camera pop up again on the next entry, since
                    // both popup paths check isHandled.
                    item.setHandled(false);
                }
            }
        }
    };

    // endregion CircleListener


}
