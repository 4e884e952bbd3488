package com.alrivel.doweing.fragment.group;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.Marker;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.ui.bulletin.view.BulletinPanel;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundThread;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupDetail;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.ItemCategory;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MapMarker.MarkerType;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.tracking.TrackingCluster;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.GroupItemView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.guide.event.EventListener;
import com.alrivel.doweing.sharing.listener.GroupChangeListener;
import com.alrivel.doweing.tracking.listener.RouteCalcCallback;
import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout.PanelState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map screen for one group. It keeps per-id maps of the group's items and turns map markers into
 * item views. currentGroup is static, so every instance and listener reads whichever group was set
 * last.
 */
public class GroupMapFragment extends BaseFragment {

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager cacheManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private CacheManager preferenceManager = CacheManager.getInstance();
    private AppDataStore dataStore = AppDataStore.getInstance();

    private View rootView;
    private TextView titleText;
    private MarkerLayer mPinOverlay;
    private MarkerLayer routeOverlay;
    private FrameLayout autoTrackingLayout;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private GroupLocationSearchView locationSearchView;
    private RelativeLayout bulletinContainer;
    private BulletinAdapter bulletinAdapter;
    private BulletinPanel minimizeView;
    GroupBottomChatPanel chatPanel;

    private AutoScaler dialogHost;

    private GroupPost selectedPost;
    private GroupView presenter;
    /**
     * Static and shared, and read when each callback runs. Background tasks below may therefore
     * act on a group set after the task was queued.
     */
    public static GroupDetail currentGroup;
    TrackingCluster clusterTracker;
    private GroupMedia currentUser;
    private Group activeTrackingGroup = null;

    HashMap<Long, Member> membersById = new HashMap<>();
    HashMap<Long, Pin> pinsById = new HashMap<>();
    private HashMap<Long, Chat> bulletinItemsById = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    private HashMap<Long, MapMarker> pinMarkersById = new HashMap<>();
    /**
     * Pin ids in this map are skipped when pins are shown again, so hidden pins stay hidden across
     * show/hide toggles.
     */
    private HashMap<Long, MapMarker> hiddenItems = new HashMap<>();

    private ArrayList<Pin> pinList;
    GroupInfo groupInfo;

    /**
     * Makes the first layout pass position the bulletin even when its bottom edge has not moved.
     */
    private boolean firstLayout = true;
    private boolean bulletinSkipFlag = false;
    private boolean bulletinRefreshFlag = false;

    private MapController.MarkerViewFactory markerFactory = new MapController.MarkerViewFactory() {
        @Override
        public View createMarkerView(Marker mapMarker) {
            ThreadChecker.check();

            // Returns null until both overlays exist, and also when no member-type entry at this
            // marker has a supported value.
            if (mPinOverlay != null && routeOverlay != null) {
                LinkedHashMap<MapMarker, Object> szList = mPinOverlay.getMarkersAt(mapMarker);
                // Pin entries go in first and route entries are merged on top. For an equal
                // MapMarker key the route value replaces the pin value, but the key keeps its
                // original position in the LinkedHashMap order.
                szList.putAll(routeOverlay.getMarkersAt(mapMarker));

                // Only the first TYPE_MEMBER entry with a non-null value of a handled class
                // produces a view. Other classes fall through to the next entry.
                for (Map.Entry<MapMarker, Object> entry : szList.entrySet()){
                    MapMarker key = entry.getKey();
                    Object value = entry.getValue();

                    if(key.type == MarkerType.TYPE_MEMBER && value != null) {
                        GroupItemView itemView;
                        if(value instanceof Chat) {
                            itemView = new GroupItemView(requireContext(),
                                    (Chat) value, new GroupItemView.ItemViewListener<Chat>(){
                                @Override
                                public void onSecondaryAction(GroupItemView itemView, Chat item) {
                                    updateChatMarker(item);
                                }
                                @Override
                                public void onPrimaryAction(GroupItemView itemView, Chat item) {
                                    if(item.getSendType() == ChatSendType.PICTURE_SEND) {
                                        refreshChatOverlay(item);
                                    }
                                }
                                @Override
                                public void onTertiaryAction(GroupItemView itemView, Chat item) {
                                    updateChatMarker(item);
                                }

                            });
                        } else if(value instanceof Pin) {
                            itemView  = new GroupItemView(requireContext(),
                                    (Pin) value, new GroupItemView.ItemViewListener<Pin>(){
                                @Override
                                public void onSecondaryAction(GroupItemView itemView, Pin item) {
                                    updatePin(item);
                                }
                                @Override
                                public void onPrimaryAction(GroupItemView itemView, Pin item) {
                                    showPinPanel(item, false, PanelState.COLLAPSED, true);
                                }
                                @Override
                                public void onTertiaryAction(GroupItemView itemView, Pin item) {
                                    updatePin(item);
                                }

                            });
                        } else if(value instanceof Drawing) {
                            itemView   = new GroupItemView(requireContext(),
                                    (Drawing) value, new GroupItemView.ItemViewListener<Drawing>(){
                                @Override
                                public void onSecondaryAction(GroupItemView itemView, Drawing item) {
                                    updateDrawingMarker(item);
                                }
                                @Override
                                public void onPrimaryAction(GroupItemView itemView, Drawing item) {
                                    clearDrawing((Drawing) value);
                                }
                                @Override
                                public void onTertiaryAction(GroupItemView itemView, Drawing item) {
                                    updateDrawingMarker(item);
                                }

                            });
                        } else if(value instanceof Route) {
                            itemView   = new GroupItemView(requireContext(),
                                    (Route) value, new GroupItemView.ItemViewListener<Route>(){
                                @Override
                                public void onSecondaryAction(GroupItemView itemView, Route item) {
                                    addRoute(item);
                                }
                                @Override
                                public void onPrimaryAction(GroupItemView itemView, Route item) {
                                    removeRoute((Route) value);
                                }
                                @Override
                                public void onTertiaryAction(GroupItemView itemView, Route item) {
                                    addRoute(item);
                                }

                            });
                        } else if(value instanceof CommentItem) {
                            itemView = new GroupItemView(requireContext(),
                                    (CommentItem) value, new GroupItemView.ItemViewListener<CommentItem>(){
                                @Override
                                public void onSecondaryAction(GroupItemView itemView, CommentItem item) {
                                    showComment(item);
                                }
                                @Override
                                public void onPrimaryAction(GroupItemView itemView, CommentItem item) {
                                    if(item.getCategory() == ItemCategory.POINT) {
                                        Pin pin = pinsById.get(item.getTargetId());
                                        showPinPanel(pin, false, PanelState.COLLAPSED, true);
                                    } else if(item.getCategory() == ItemCategory.POST) {
                                        GroupPost post = postsById.get(item.getTargetId());
                                        showRoute(post, true);
                                    }
                                }
                                @Override
                                public void onTertiaryAction(GroupItemView itemView, CommentItem item) {
                                    showComment(item);
                                }

                            });
                        } else continue;

                        // Each view is scaled before the map receives it.
                        dialogHost.scaleView(itemView);
                        return itemView;
                    }
                }
            }
            return null;
        }
    };

    private GroupChangeListener groupChangeListener = new GroupChangeListener() {
        @Override
        public void onStatusChanged(HashMap<Long, StatusInfo> mapList) {
            presenter.setMembers(membersById.values());
        }

        @Override
        public void onMembersRemoved(ArrayList<Long> removeList) {
            // Panels are refreshed before the presenter gets the member list, so both reflect the
            // same membersById contents.
            refreshPanels();
            presenter.setMembers(membersById.values());

            // The toast fires only when the removed ids include the current group's id.
            if (removeList.contains(currentGroup.getId())) {
                ToastHelper.makeText(requireContext(), getString(R.string.toast_sharing_stop), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onMembersAdded(ArrayList<Long> addList) {
            refreshPanels();
            presenter.setMembers(membersById.values());

            if (addList.contains(GroupMapFragment.currentGroup.getId())) {
                // String.replace is literal, not a regex, so "${GROUP_NAME}" is substituted as
                // written. Every occurrence is replaced.
                ToastHelper.makeText(requireContext(), getString(R.string.toast_sharing_add_8h).replace("${GROUP_NAME}", GroupMapFragment.currentGroup.getName()), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private CreateRouteView.RouteViewListener routeViewListener = new CreateRouteView.RouteViewListener() {

        @Override
        public void onClose(CreateRouteView view) {
            locationSearchView.setVisibility(View.VISIBLE);
            refreshPanels();
        }

        @Override
        public void onShowPinsChanged(CreateRouteView view, boolean state) {
            // When state is true, pins with a location are re-added unless their id is in
            // hiddenItems. When state is false, every pin marker is removed. The cluster is
            // refreshed once after the whole batch, not per pin.
            for(Pin item : pinsById.values()) {
                if(state) {
                    if(hiddenItems.containsKey(item.getId())) continue;
                    GeoPoint position = item.getLocation();
                    if(position != null) addPinMarker(item, position, false);
                } else {
                    removePinMarker(item, false);
                }
            }
            refreshDrawingCluster();
        }

        @Override
        public void onMyLocationClick(CreateRouteView view) {
            GeoPoint location = getCurrentLocation();
            if(location != null) {
                moveCamera(location, true);
            }
        }

        @Override
        public void onPanelChanged(CreateRouteView view, boolean state) {
            refreshPanels();
        }
    };

    private CreateTrackingView.TrackingViewListener trackingViewListener = new CreateTrackingView.TrackingViewListener() {
        @Override
        public void onFocusMemberClick(CreateTrackingView view) {
            // The member's marker is looked up in pinMarkersById by member id. If the member or
            // its marker is absent, the click does nothing.
            long focusedMemberId = groupInfo.getFocusedMemberId();
            Member member = membersById.get(focusedMemberId);

            if(member != null) {
                MapMarker memberMarker = pinMarkersById.get(focusedMemberId);

                if(memberMarker != null) {
                    // Clicking a member who is already tracked flips compass mode. Otherwise the
                    // click shows that member.
                    if (clusterTracker.isTracking(focusedMemberId)) {
                        updateCompassMode(!isFlagSet());
                    } else {
                        showMember(member, true, false);
                    }
                }
            }
        }

        @Override
        public void onShowPinsChanged(CreateTrackingView view, boolean state) {
            // Same rules as the route view's pin toggle: hidden ids are skipped, pins without a
            // location are skipped, and the cluster is refreshed once at the end.
            for(Pin item : pinsById.values()) {
                if(state) {
                    if(hiddenItems.containsKey(item.getId())) continue;
                    GeoPoint position = item.getLocation();
                    if(position != null) addPinMarker(item, position, false);
                } else {
                    removePinMarker(item, false);
                }
            }
            refreshDrawingCluster();
        }

        @Override
        public void onMapTypeClick(CreateTrackingView view) {
            toggleMapType();
        }

        @Override
        public void onDiscardClick() {
            cacheManager.cancelTracking();
            // The local reference is cleared immediately. The group flag is written on a
            // background thread, so it may lag behind the UI.
            activeTrackingGroup = null;
            new BackgroundThread(new BackgroundTask() {
                @Override
                public void run() {
                    currentGroup.setTracking(false);
                }
            }).start();
        }

        @Override
        public void onPauseClick() {
            cacheManager.pauseTracking();
        }

        @Override
        public void onResumeClick() {
            cacheManager.resumeTracking();
        }

        @Override
        public void onFinishClick() {
            cacheManager.finishTracking(new RouteCalcCallback() {
                @Override
                public void onRouteCalculated(ArrayList<GeoPoint> point_list, double distance, float duration, long step) {
                     // For the colour below, Integer.toHexString drops leading zeros. For example,
                     // 0xFF3366CC gives "ff3366cc", and characters 2 to 8 give "#3366cc". An alpha
                     // below 0x10 gives fewer than 8 digits, and substring then throws
                     // StringIndexOutOfBoundsException.
                     ThreadChecker.check();

                    // Drop the alpha byte of the ARGB colour
                    String color = "#" + Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8);
                    String title = getTitleBar().getEditTitleText();
                    // An empty edited title falls back to the title bar's hint text.
                    if(title.length() == 0) title = getTitleBar().getEditTitleHintText();

                    GeoPoint[] routePoints = point_list.toArray(new GeoPoint[0]);
                    // step is narrowed from long to int. Values above Integer.MAX_VALUE wrap.
                    createRoute(title, (int) step, color, routePoints);
                    // Cleared only after the route has been created from the calculated points.
                    activeTrackingGroup = null;
                    new BackgroundThread(new BackgroundTask() {
                        @Override
                        public void run() {
                            currentGroup.setTracking(false);
                        }
                    }).start();
                }
            });
        }

        @Override
        public void onTrackingStateChanged() {
            refreshTrackingView();
            // The floating layout shows only when all of these hold: the tracking state is
            // non-zero, the tracking view is GONE (INVISIBLE does not count), and the active
            // tracking group has the same id as the group on screen.
            autoTrackingLayout.setVisibility(createTrackingView.getTrackingState() != 0 &&
                    (createTrackingView.getVisibility() == View.GONE) && activeTrackingGroup != null &&
                    activeTrackingGroup.getId() == currentGroup.getId() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onStartClick() {
            cacheManager.startTracking(currentGroup.getId());
            // Holds the same object as currentGroup at start time. Later changes to currentGroup
            // do not change which group is being tracked.
            activeTrackingGroup = currentGroup;
            new BackgroundThread(new BackgroundTask() {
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
            // The panel is marked minimized before the container becomes visible.
            minimizeView.setMinimize(true);
            bulletinContainer.setVisibility(View.VISIBLE);
        }
    };

    private BulletinPanel.BottomSheetClickListener closeClickListener = new BulletinPanel.BottomSheetClickListener() {
        @Override
        public void onClick(View view) {
            // Both bulletin flags are reset before collapsing, so the reload that follows starts
            // from a cleared state. The adapter then gets every bulletin item again.
            bulletinRefreshFlag = bulletinSkipFlag = false;
            collapseSlidingPanels();
            bulletinAdapter.setItems(bulletinItemsById.values());
        }
    };

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Runs only on the first callback or when the bottom edge moved. Other layout passes
            // leave the margin unchanged.
            if (bottom != oldBottom || firstLayout) {
                firstLayout = false;
                // The value is in raw pixels, with no density scaling. For example, a view 120 px
                // high gives a top margin of 148 px.
                int boundHighest = v.getHeight() + 28;
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bulletinContainer.getLayoutParams();
                layoutParams.topMargin = boundHighest;
                bulletinContainer.setLayoutParams(layoutParams);
            }
        }
    };

    private EventListener pageStateListener = new EventListener() {
        @Override
        public void onEvent(int eventType, int eventValue) {
            // Only the (4, 2) event pair is handled. It moves the presenter to state 2, and only
            // while the presenter is active. All other events are ignored.
            if(eventType == 4 && eventValue == 2) {
                if(presenter.isActive()) {
                    presenter.setState(2);
                }
            }
        }
    };
}
