package com.alrivel.doweing.groupmap;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zenlavik.fnmapkit.FnMap;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.Marker;
import com.alrivel.doweing.R;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupPanelController;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupView;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.GroupItemView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.model.BaseGroup;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.RealmThread;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.ItemCategory;
import com.alrivel.doweing.tracking.TrackRecorder;
import com.alrivel.doweing.tracking.listener.RouteCalcCallback;
import com.alrivel.doweing.tracking.listener.SharingChangeListener;
import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.ui.bulletin.view.BulletinPanel;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.slidingpanel.SlidingPanel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupMapFragment extends BaseFragment {
    private SessionManager sessionManager = SessionManager.getInstance();
    private TrackRecorder trackRecorder = TrackRecorder.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GroupViewManager groupViewManager = GroupViewManager.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();

    private GroupLocationSearchView locationSearchView;

    // dynamic object store
    HashMap<Long, Member> memberMap = new HashMap<>();
    HashMap<Long, Pin> pinMap = new HashMap<>();
    HashMap<Long, Chat> chatMap = new HashMap<>();
    private HashMap<Long, Chat> bulletinMap = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    HashMap<Long, Challenge> challengeMap = new HashMap<>();

    private HashMap<Long, MapMarker> memberMarkers = new HashMap<>();
    /**
     * Keyed by pin id; used to skip pins that already have a marker when markers are restored.
     */
    private HashMap<Long, MapMarker> activeMarkersById = new HashMap<>();

    SelectionTracker trackingManager;

    // member adapter
    private GroupView memberAdapter;

    private GroupPanelController groupPanelController;

    private MarkerLayer challengeAdapter;
    private AutoScaler actionSheetHost;
    private TextView titleView;

    // marker layer
    private MarkerLayer markerLayer;

    Group currentGroup;

    private GroupChallengeSlidingUpPanel challengePanel;
    private GroupPostSlidingUpPanel postPanel;

    private CreateRouteView createRouteView;
    private CreateTrackingView trackingView;
    private BulletinAdapter bulletinAdapter;
    private BulletinPanel minimizableView;

    /**
     * Set to true so the first layout pass positions the bulletin container even when the bottom
     * edge has not changed.
     */
    private boolean isFirstLayout = true;

    private FrameLayout autoTrackingLayout;

    private ArrayList<Pin> pinList;

    /**
     * Null when no recording is running; set to currentGroup when recording starts and cleared on
     * stop or save.
     */
    private BaseGroup activeTrackingSession = null;

    /**
     * Builds the info window from the first member-type marker at the tapped position whose data
     * is a Chat, Pin, Drawing, Route or CommentItem. It returns null when none matches or when
     * either marker layer is not yet set.
     */
    private FnMap.InfoWindowAdapter infoWindowAdapter = new FnMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            // Builds views and reads the marker layers, so it must run on the main thread.
            ThreadChecker.checkMainThread();

            if (challengeAdapter == null || markerLayer == null) return null;

            // The markerLayer entries are added into the map returned for challengeAdapter. Keys
            // already there keep their place but take the markerLayer value, and new keys go after
            // them, so challengeAdapter markers are tried first.
            LinkedHashMap<MapMarker, Object> markerAt = challengeAdapter.getMarkersAt(marker);
            markerAt.putAll(markerLayer.getMarkersAt(marker));

            for (Map.Entry<MapMarker, Object> entry : markerAt.entrySet()) {
                MapMarker mapMarker = entry.getKey();
                Object data = entry.getValue();

                // Only member markers with attached data can produce a view; every other entry is
                // passed over.
                if (mapMarker.type == MapMarker.MarkerType.TYPE_MEMBER && data != null) {
                    GroupItemView itemView;
                    if (data instanceof Chat) {
                        Chat chat = (Chat) data;
                        itemView = new GroupItemView(requireContext(), chat, new GroupItemView.ItemViewListener<Chat>() {
                            @Override
                            public void onClick(GroupItemView itemView, Chat item) {
                                if (item.getSendType() == ChatSendType.PICTURE_SEND) {
                                    refreshChatBubbles(item);
                                }
                            }

                            @Override
                            public void onLongClick(GroupItemView itemView, Chat item) {
                                showChatMarker(item);
                            }

                            @Override
                            public void onActionClick(GroupItemView itemView, Chat item) {
                                showChatMarker(item);
                            }
                        });
                    } else if (data instanceof Pin) {
                        Pin pin = (Pin) data;
                        itemView = new GroupItemView(requireContext(), pin, new GroupItemView.ItemViewListener<Pin>() {
                            @Override
                            public void onClick(GroupItemView itemView, Pin item) {
                                focusPin(item, false, SlidingPanel.PanelState.COLLAPSED, true);
                            }

                            @Override
                            public void onLongClick(GroupItemView itemView, Pin item) {
                                showPin(item);
                            }

                            @Override
                            public void onActionClick(GroupItemView itemView, Pin item) {
                                showPin(item);
                            }
                        });
                    } else if (data instanceof Drawing) {
                        Drawing drawing = (Drawing) data;
                        itemView = new GroupItemView(requireContext(), drawing, new GroupItemView.ItemViewListener<Drawing>() {
                            @Override
                            public void onClick(GroupItemView itemView, Drawing item) {
                                removeDrawingLayer(drawing);
                            }

                            @Override
                            public void onLongClick(GroupItemView itemView, Drawing item) {
                                showDrawing(item);
                            }

                            @Override
                            public void onActionClick(GroupItemView itemView, Drawing item) {
                                showDrawing(item);
                            }
                        });
                    } else if (data instanceof Route) {
                        Route route = (Route) data;
                        itemView = new GroupItemView(requireContext(), route, new GroupItemView.ItemViewListener<Route>() {
                            @Override
                            public void onClick(GroupItemView itemView, Route item) {
                                focusRoute(route);
                            }

                            @Override
                            public void onLongClick(GroupItemView itemView, Route item) {
                                refreshRoute(item);
                            }

                            @Override
                            public void onActionClick(GroupItemView itemView, Route item) {
                                refreshRoute(item);
                            }
                        });
                    } else if (data instanceof CommentItem) {
                        CommentItem commentItem = (CommentItem) data;
                        itemView = new GroupItemView(requireContext(), commentItem, new GroupItemView.ItemViewListener<CommentItem>() {
                            @Override
                            public void onClick(GroupItemView itemView, CommentItem item) {
                                // The target id is looked up in pinMap for POINT and in postsById
                                // for POST; any other category does nothing on click.
                                if (item.getCategory() == ItemCategory.POINT) {
                                    Pin pin = pinMap.get(item.getTargetId());
                                    focusPin(pin, false, SlidingPanel.PanelState.COLLAPSED, true);
                                } else if (item.getCategory() == ItemCategory.POST) {
                                    GroupPost post = postsById.get(item.getTargetId());
                                    showGroupRoute(post, true);
                                }
                            }

                            @Override
                            public void onLongClick(GroupItemView itemView, CommentItem item) {
                                showComment(item);
                            }

                            @Override
                            public void onActionClick(GroupItemView itemView, CommentItem item) {
                                showComment(item);
                            }
                        });
                    } else {
                        // Data of any other type does not end the search; the loop moves on to the
                        // next marker.
                        continue;
                    }
                    // Scaled before it is handed to the map, so every info window variant is sized
                    // the same way.
                    actionSheetHost.scaleView(itemView);
                    return itemView;
                }
            }
            return null;
        }
    };
    GroupInfo groupInfo;

    private SharingChangeListener sharingChangeListener = new SharingChangeListener() {
        @Override
        public void onSharingStopped(ArrayList<Long> groupIdList) {
            updateActionBar();
            memberAdapter.setMembers(memberMap.values());
            // The toast appears only when the group on screen is among the groups whose sharing
            // stopped.
            if (groupIdList.contains(currentGroup.getId())) {
                ToastHelper.makeText(requireContext(), getString(R.string.toast_sharing_stop), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStatusUpdated(HashMap<Long, StatusInfo> statusMap) {
            memberAdapter.setMembers(memberMap.values());
        }

        @Override
        public void onSharingAdded(ArrayList<Long> groupIdList) {
            updateActionBar();
            memberAdapter.setMembers(memberMap.values());

            if (groupIdList.contains(currentGroup.getId())) {
                // The ${GROUP_NAME} placeholder in the string resource is replaced with the
                // current group's name.
                ToastHelper.makeText(requireContext(), getString(R.string.toast_sharing_add_8h).replace("${GROUP_NAME}", currentGroup.getName()), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private CreateRouteView.RouteViewListener routeListener = new CreateRouteView.RouteViewListener() {
        @Override
        public void onStart(CreateRouteView view) {
            locationSearchView.setVisibility(View.VISIBLE);
            updateActionBar();
        }

        @Override
        public void onFinish(CreateRouteView view, boolean dismiss) {
            // On dismiss, pins with a position that have no active marker get their markers back.
            // Otherwise every pin marker is removed. Either way the fragment state is reset
            // afterwards.
            for (Pin p : pinMap.values()) {
                if (dismiss) {
                    if (!activeMarkersById.containsKey(p.getId())) {
                        GeoPoint pos = p.getPosition();
                        if (pos != null) addPinMarker(p, pos, false);
                    }
                } else {
                    removePinMarker(p, false);
                }
            }
            resetState();
        }

        @Override
        public void onCenter(CreateRouteView view) {
            GeoPoint pos = getCurrentCenter();
            if (pos != null) animateToPosition(pos, true);
        }

        @Override
        public void onStateChanged(CreateRouteView view, boolean active) {
            updateActionBar();
        }
    };

    private CreateTrackingView.TrackingViewListener trackingListener = new CreateTrackingView.TrackingViewListener() {
        @Override
        public void onPause() {
            trackRecorder.pause();
        }

        @Override
        public void onToggle(CreateTrackingView slidingUpLayout) {
            // Only acts when the user's own member and member marker are both present. If that
            // member is selected, north-up is flipped; if not, the member is removed.
            long mid = groupInfo.getUserId();

            Member member = memberMap.get(mid);
            if (member != null) {
                MapMarker marker = memberMarkers.get(mid);
                if (marker != null) {
                    if (trackingManager.isSelected(mid)) {
                        setNorthUp(!isNorthUp());
                    } else {
                        removeMember(member, true, false);
                    }
                }
            }
        }

        @Override
        public void onFinish(CreateTrackingView view, boolean dismiss) {
            // Same pin restore or removal as the route view's finish, followed by a state reset.
            for (Pin p : pinMap.values()) {
                if (dismiss) {
                    if (!activeMarkersById.containsKey(p.getId())) {
                        GeoPoint pos = p.getPosition();
                        if (pos != null) addPinMarker(p, pos, false);
                    }
                } else {
                    removePinMarker(p, false);
                }
            }
            resetState();
        }

        @Override
        public void onStop() {
            trackRecorder.stop();

            // The session is cleared at once, while the saved flag is reset on a RealmThread. For
            // a short time the two can disagree.
            activeTrackingSession = null;

            new RealmThread(new BackgroundTask() {
                @Override
                public void run() {
                    currentGroup.setTracking(false);
                }
            }).start();
        }

        @Override
        public void onMapType(CreateTrackingView view) {
            toggleMapType();
        }

        @Override
        public void onSave() {
            trackRecorder.finish(new RouteCalcCallback() {
                @Override
                public void onRouteCalculated(ArrayList<GeoPoint> origin, double distance, float ascent, long elapsed) {
                    // The route callback touches views and fragment state, so it must arrive on
                    // the main thread.
                    ThreadChecker.checkMainThread();

                    // Integer.toHexString of an ARGB colour gives eight digits, and substring(2,
                    // 8) drops the alpha byte. For example 0xFF3366CC gives "ff3366cc", then
                    // "#3366cc". This needs an alpha of at least 0x10 so the string has eight
                    // digits.
                    String color = "#" + Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8);

                    String name = getTitleEditor().getEditTitleText();
                    // An empty title falls back to the editor's hint text, so a saved route always
                    // gets the displayed name.
                    if (name.length() == 0) name = getTitleEditor().getEditTitleHintText();

                    // The elapsed value is narrowed to int for createRoute.
                    createRoute(name, (int) elapsed, color, origin.toArray(new GeoPoint[0]));

                    // The session is cleared on the main thread, and the tracking flag is written
                    // to the group on a RealmThread.
                    activeTrackingSession = null;

                    new RealmThread(new BackgroundTask() {
                        @Override
                        public void run() {
                            currentGroup.setTracking(false);
                        }
                    }).start();
                }
            });
        }

        @Override
        public void onResume() {
            trackRecorder.resume();
        }

        @Override
        public void onRefresh() {
            refreshTrackingState();

            // The auto-tracking layout shows only when the tracking state is non-zero, the
            // tracking view is hidden, and the active session belongs to the group on screen.
            autoTrackingLayout.setVisibility(trackingView.getTrackingState() != 0 && trackingView.getVisibility() == View.GONE
                    && activeTrackingSession != null && activeTrackingSession.getId() == currentGroup.getId() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onStart() {
            // The recorder is started for this group before the group becomes the active session,
            // and the tracking flag is then saved in the background.
            trackRecorder.start(currentGroup.getId());

            activeTrackingSession = currentGroup;

            new RealmThread(new BackgroundTask() {
                @Override
                public void run() {
                    currentGroup.setTracking(true);
                }
            }).start();
        }
    };

    private BulletinAdapter.MinimizeListener minimizeListener = new BulletinAdapter.MinimizeListener() {
        @Override
        public void onMinimize() {
            minimizableView.setMinimize(true);
            // Minimising the bulletin panel makes the container visible, so the minimised view
            // stays reachable.
            bulletinContainer.setVisibility(View.VISIBLE);
        }
    };

    private BulletinPanel.BottomSheetClickListener bottomSheetClickListener = new BulletinPanel.BottomSheetClickListener() {
        @Override
        public void onClick(View view) {
            // Both flags are cleared and all panels collapsed before the bulletin list is filled
            // from bulletinMap.
            clusterPanelPending = false;
            chatExpanded = false;
            collapseAllPanels();
            bulletinAdapter.showBulletins(bulletinMap.values());
        }
    };

    private boolean clusterPanelPending;
    private boolean chatExpanded;
    private RelativeLayout bulletinContainer;

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The container is moved only when the observed view's bottom edge changes, or on the
            // first layout pass.
            if (bottom != oldBottom || isFirstLayout) {
                // After the first pass, only a change of the bottom edge triggers a move.
                isFirstLayout = false;

                // The container sits 28 px below the observed view; a height of 120 px gives a top
                // margin of 148 px.
                int margin = v.getHeight() + 28;
                // The container's layout params must be MarginLayoutParams, or this cast throws.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bulletinContainer.getLayoutParams();
                params.topMargin = margin;
                bulletinContainer.setLayoutParams(params);
            }
        }
    };
}
