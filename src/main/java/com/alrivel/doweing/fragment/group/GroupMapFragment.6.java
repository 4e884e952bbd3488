package com.alrivel.doweing.fragment.group;

import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.clustering.Cluster;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.Marker;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.challenge.Channel;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Room;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.TrackPoint;
import com.alrivel.doweing.challenge.callback.ChatListCallback;
import com.alrivel.doweing.challenge.callback.DrawingListCallback;
import com.alrivel.doweing.challenge.callback.MemberListCallback;
import com.alrivel.doweing.challenge.callback.PinListCallback;
import com.alrivel.doweing.challenge.callback.PostListCallback;
import com.alrivel.doweing.challenge.callback.RoomListCallback;
import com.alrivel.doweing.challenge.callback.RouteListCallback;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DistanceLabel;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.manager.tracking.MapTrackingListener;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.slidingpanel.SlidingPanel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>在地圖上呈現圖釺路線等內容
 */
public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    /**
     * Static, so the selected channel is shared by every instance and survives this fragment.
     */
    public static Channel currentGroup = null;

    MapController map = null;
    private MapController secondaryMap = null;

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private CacheManager cacheManager = CacheManager.getInstance();

    HashMap<Long, Member> membersById = new HashMap<>();
    HashMap<Long, Pin> pinsById = new HashMap<>();
    private HashMap<Long, Pin> mPendingPins = new HashMap<>();
    private HashMap<Long, Chat> bulletinItemsById = new HashMap<>();
    HashMap<Long, Drawing> drawings = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private HashMap<Long, Channel> groupById = new HashMap<>();
    private boolean cameraAnimating = false;
    int actionMode = 1;
    private boolean filterAllOnIdle = false;
    private boolean filterPinsOnLoad = false;
    boolean filterRoutesOnLoad = false;
    boolean showDrawings = false;
    private boolean filterPostsOnLoad = false;
    private Long pendingPinId = null;
    private Long pendingRouteId = null;
    private Long pendingDrawingId = null;
    private Long pendingPostId = null;

    GroupInfo groupInfo;
    private Room activeTrackingGroup = null;
    private DistanceLabel distanceDialog = null;
    private Event.MediaUploadListener mMediaAddedListener = new Event.MediaUploadListener() {
        @Override
        public void onMediaUploaded(String dataId) {
            ThreadChecker.assertMainThread();
            // Results can arrive after the fragment is detached; the isAdded check stops them from
            // touching panels that are no longer attached.
            if (!isAdded()) return;
            mediaPanel.addSearchItem(new FilterItem(dataId, true, true));
            // 15 is 1 | 2 | 4 | 8, the pin, route, drawing and post bits the load listeners pass
            // one at a time, so every filter is applied at once.
            applyFilters(15);
        }
    };

    private GroupView.GroupCallback mChannelPanelListener = new GroupView.GroupCallback() {
        @Override
        public void onDrawerClosed() {
            presenter.showGuide(1);
        }

        @Override
        public void onChannelsChanged(ArrayList<Channel> channels) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;
            updatePins(channels);
        }

        @Override
        public void onMembersChanged() {
            // No isAdded check here; the member result listener does that check before touching
            // the view.
            GroupApi.loadMembers(currentGroup, mMemberLoadListener);
        }
    };

    private MemberListCallback<Channel, Member> mMemberLoadListener = new MemberListCallback<Channel, Member>() {
        @Override
        public void onResult(ApiError error, Channel channel, ArrayList<Member> users) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                refreshMembersView(users);
            }
        }
    };

    /**
     * 聊天室加載完成之後更新畫面
     */
    private ChatListCallback<Channel> mChatsListener = new ChatListCallback<Channel>() {
        @Override
        public void onResult(ApiError error, Channel channel, ArrayList<Chat> chats) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                refreshChatsView(chats);
            }
        }
    };

    /**
     * 公告佈告資料加載完成之後更新頁面
     */
    private ChatListCallback<Channel> mBulletinsListener = new ChatListCallback<Channel>() {
        @Override
        public void onResult(ApiError error, Channel channel, ArrayList<Chat> collection) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null)
                refreshBulletins(collection);
        }
    };

    /**
     * 標記點資料更新完成之後更新頁面
     */
    private PinListCallback<Channel> mPinsListener = new PinListCallback<Channel>() {
        @Override
        public void onResult(ApiError error, Channel channel, ArrayList<Pin> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                refreshChannelPins(channel, items);
            }

            // The filter runs even when the load failed, so it is applied to whatever pins are
            // already held.
            if (filterPinsOnLoad) applyFilters(1);
            // The pending pin is cleared only when a loaded pin matches it and the map exists, so
            // an id that is not found stays pending for the next load.
            if (pendingPinId != null && map != null) for (Pin item : pinsById.values()) {
                if (item.getId() != pendingPinId) continue;
                pendingPinId = null;
                showPinPanel(item, false, SlidingPanel.PanelState.COLLAPSED, true);
                break;
            }
        }
    };

    /**
     * 路線資料加載完成之後更新頁面
     */
    private RouteListCallback<Channel> mRoutesListener = new RouteListCallback<Channel>() {
        @Override
        public void onResult(ApiError error, Channel channel, ArrayList<Route> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null)
                refreshChannelRoutes(channel, items);

            // Route filters run whenever filterRoutesOnLoad is set, even after a failed load.
            if (filterRoutesOnLoad) applyFilters(2);
            if (pendingRouteId != null && map != null) for (Route item : routesById.values()) {
                if (item.getId() != pendingRouteId) continue;
                pendingRouteId = null;
                focusRoute(item);
                break;
            }
        }
    };

    /**
     * 塗抹資料加載完成之後更新頁面
     */
    private DrawingListCallback<Channel> mDrawingsListener = new DrawingListCallback<Channel>() {
        @Override
        public void onResult(ApiError error, Channel channel, ArrayList<Drawing> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null)
                refreshDrawings(channel, items);

            // The drawing filter runs only while drawings are shown, whether or not this load
            // succeeded.
            if (showDrawings) applyFilters(4);
            if (pendingDrawingId != null && map != null) for (Drawing item : drawings.values()) {
                if (item.getId() != pendingDrawingId) continue;
                pendingDrawingId = null;
                focusDrawing(item);
                break;
            }
        }
    };

    /**
     * 貼文資料加載完成之後更新頁面
     */
    private PostListCallback<Channel> mPostsListener = new PostListCallback<Channel>() {
        @Override
        public void onResult(ApiError error, Channel channel, ArrayList<GroupPost> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                refreshChannelPosts(channel, items);
            }

            // The post filter bit 8 is applied after each post load when filterPostsOnLoad is set,
            // including failed loads.
            if (filterPostsOnLoad) applyFilters(8);
            // Unlike pins, routes and drawings, a pending post is shown without a map check,
            // because showing a post does not focus the map.
            if (pendingPostId != null) for (GroupPost item : postsById.values()) {
                if (item.getId() != pendingPostId) continue;
                pendingPostId = null;
                showPost(item, true);
                break;
            }
        }
    };

    /**
     * 標記資料更新完成之後更新頁面
     */
    private PinListCallback<Channel> mPinsReloadListener = new PinListCallback<Channel>() {
        @Override
        public void onResult(ApiError error, Channel channel, ArrayList<Pin> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                refreshChannelPins(channel, items);
            }
        }
    };

    /**
     * 路線資料更新完成之後更新頁面
     */
    private RouteListCallback<Channel> mRoutesLoadListener = new RouteListCallback<Channel>() {
        @Override
        public void onResult(ApiError error, Channel channel, ArrayList<Route> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                // Results are appended without clearing routeList, so each load adds to what
                // earlier loads returned.
                routeList.addAll(items);
                refreshRoutesView(items);
            }
        }
    };

    /**
     * 塗抹資料更新完成之後更新頁面
     */
    private DrawingListCallback<Channel> mDrawingsLoadListener = new DrawingListCallback<Channel>() {
        @Override
        public void onResult(ApiError error, Channel channel, ArrayList<Drawing> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                // Appends to drawingList without clearing it, as the route loader does.
                drawingList.addAll(items);
                refreshDrawingsView(items);
            }
        }
    };

    /**
     * 貼文資料更新完成之後更新頁面
     */
    private PostListCallback<Channel> mPostsReloadListener = new PostListCallback<Channel>() {
        @Override
        public void onResult(ApiError error, Channel channel, ArrayList<GroupPost> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                refreshChannelPosts(channel, items);
            }
        }
    };

    private RoomListCallback<GroupInfo> mChannelsListener = new RoomListCallback<GroupInfo>() {
        @Override
        public void onResult(ApiError error, GroupInfo info, ArrayList<Room> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                // The map is cleared only on success, so a failed load keeps the previous
                // channels.
                groupById.clear();
                for (Room item : items) {
                    if (!(item instanceof Channel)) continue;
                    // Only rooms of type CHANNEL go into groupById, but the tracking check below
                    // applies to any Channel.
                    if (item.getType().equals(GroupRoles.GroupType.CHANNEL))
                        groupById.put(item.getId(), (Channel) item);
                    // activeTrackingGroup is not reset here, so with no tracking channel it keeps
                    // its earlier value; with several, the last one in the list wins.
                    if (((Channel) item).isTracking())
                        activeTrackingGroup = item;
                }
                presenter.setChannels(groupById.values());
                updatePins(groupById.values());
            }
        }
    };

    private MapTrackingListener mTrackingListener = new MapTrackingListener() {
        @Override
        public void onTrackingTick(long elapsed) {
            trackingView.setElapsedTime(elapsed);
        }

        @Override
        public void onTrackingUpdate(TrackPoint point, float distance, long elapsed) {
            // Updates that carry no point are ignored, so the distance and altitude keep their
            // last values.
            if (point == null) return;
            // Points are drawn only while the tracking view is in state 1; elapsed time is still
            // updated on every tick.
            if (trackingView.getTrackingState() == 1) {
                trackingView.addLocation(false, new GeoPoint(point.getLatitude(), point.getLongitude()));
                trackingView.setAltitude(point.getAltitude());
                trackingView.setDistance(distance);
            }
        }
    };

    private RelativeLayout mapContainer;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    private GroupPostSlidingUpPanel postPanel;
    private GroupPinSlidingUpPanel pinPanel;
    GroupBottomChatPanel chatPanel;
    private CreateTrackingView trackingView;

    private View contentView;
    private FrameLayout mapControlsFrame;
    private ImageView compassIcon;
    private TextView titleText;
    private Vibrator vibrator;
    private Pin selectedPin;
    private GroupPost selectedPost;
    private GroupMedia currentUser;
    private GroupView presenter;
    private GroupMapHelper mapHelper;
    MapMarker mDroppedPinItem;
    private boolean bulletinSkipFlag;
    private boolean bulletinRefreshFlag;

    private MapController.OnCameraIdleListener mCameraIdleListener = new MapController.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            ThreadChecker.assertMainThread();
            // The drawing cluster is redrawn after every camera stop, before the panels are
            // refreshed.
            refreshDrawingCluster();
            // -17 is every bit except 16, so this clears the camera-moving bit that
            // onCameraMoveStarted sets for reason 1; bits 1 and 2 are kept.
            actionMode &= -17;
            if (!isFlagSet()) refreshPanels();
            // When filterAllOnIdle is set, all four filters run again each time the camera stops.
            if (filterAllOnIdle) applyFilters(15);
        }
    };

    private MapController.OnMapClickListener mMapClickListener = new MapController.OnMapClickListener() {
        @Override
        public void onMapClick(GeoPoint geoPoint) {
            ThreadChecker.assertMainThread();
            Logger.log(TAG, "onMapClick: " + geoPoint);
            // Map controller pausing is skipped while either bulletin flag is set; each flag also
            // keeps its own panel open below.
            if (!bulletinSkipFlag && !bulletinRefreshFlag) pauseMapController();
            if (!bulletinSkipFlag) mediaPanel.hidePanel();
            if (!bulletinRefreshFlag) clusterPanel.hidePanel();
            pinPanel.hidePanel();
            // A map tap toggles the chat panel, and only the expanding case refreshes the other
            // panels.
            if (chatPanel.isExpanded()) chatPanel.collapse();
            else {
                chatPanel.expand();
                refreshPanels();
            }
            postPanel.hidePanel();
            clearRouteOverlay();
        }
    };

    private MapController.OnMapLongPressListener mMapLongPressListener = new MapController.OnMapLongPressListener() {
        @Override
        public void onMapLongPress(GeoPoint point) {
            ThreadChecker.assertMainThread();
            // Bit 1 of actionMode must be set for long presses to drop a pin; the cluster click
            // listeners check the same bit.
            if ((actionMode & 1) != 1) return;
            if (mPinOverlay != null) {
                clearRouteOverlay();
                clearSelection();

                // The previous label's route is cleared before it is replaced, so only one
                // distance route stays on the map.
                if(distanceDialog != null) {
                    distanceDialog.clearRoute();
                }

                distanceDialog = new DistanceLabel(map, point, getCurrentLocation(), true);

                mDroppedPinItem = new MapMarker(point);
                // The cluster is refreshed after the dropped marker is assigned so that the new
                // marker is drawn.
                refreshDrawingCluster();

                collapseSlidingPanels();
                removeLocationMarker(point);
                // Gives 30 ms of haptic feedback for the dropped pin.
                vibrator.vibrate(30L);
            }
        }
    };

    private MarkerLayer mPinOverlay;
    private MarkerLayer routeOverlay;

    private MapController.OnCameraMoveStartedListener mCameraMoveListener = new MapController.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            ThreadChecker.assertMainThread();
            if (reason == 1) {
                dismissMapPopups();
                // Bit 16 stays set from a reason 1 camera move until the next camera idle clears
                // it.
                actionMode |= 16;
                refreshPanels();
                if (map != null) map.setFollowEnabled(false);
            } else {
                // For any reason other than 1, a set flag returns before the map controls can be
                // made visible.
                if (isFlagSet()) return;
            }
            // The map controls are shown only when no camera animation is running and bit 2 of
            // actionMode is clear.
            if (!cameraAnimating && (actionMode & 2) != 2) mapControlsFrame.setVisibility(View.VISIBLE);
        }
    };

    private ClusterManager.OnClusterClickListener<MapMarker> mClusterClickListener = new ClusterManager.OnClusterClickListener<MapMarker>() {
        @Override
        public boolean onClusterClick(Cluster<MapMarker> cluster) {
            Logger.log(TAG, "onClusterClick: " + cluster);
            // The click is reported as handled even when the action mode ignores it.
            if ((actionMode & 1) != 1) return true;
            clearSelection();
            ArrayList<Pin> items = new ArrayList<>();
            for (MapMarker item : cluster.getItems()) {
                if (item.getPin() != null)
                    items.add(item.getPin());
            }

            // The cluster panel opens only when the cluster holds pins, but the other panels are
            // closed in either case.
            if (items.size() > 0) {
                clusterPanel.setData(currentGroup, groupInfo, items, membersById.values());
                clusterPanel.showPanel();
            }

            chatPanel.collapse();
            mediaPanel.hidePanel();
            pinPanel.hidePanel();
            postPanel.hidePanel();
            return true;
        }
    };

    private ClusterManager.OnClusterItemClickListener<MapMarker> mClusterItemClickListener = new ClusterManager.OnClusterItemClickListener<MapMarker>() {
        @Override
        public boolean onClusterItemClick(MapMarker markerItem) {
            Logger.log(TAG, "onClusterItemClick: " + markerItem);
            if ((actionMode & 1) != 1) return true;
            // Only member and pin markers react to a tap; other marker types are consumed with no
            // action.
            switch (markerItem.type) {
                case TYPE_MEMBER:
                    showMember(markerItem.member, false, true);
                    break;
                case TYPE_PIN:
                    showPinPanel(markerItem.getPin(), false, SlidingPanel.PanelState.COLLAPSED, true);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private MapController.OnMapTapListener mMarkerClickListener = new MapController.OnMapTapListener() {
        @Override
        public boolean onMarkerTap(Marker mapMarker) {
            // The pin overlay gets the tap first; false is returned only when neither overlay
            // handles the marker.
            if ((mPinOverlay != null) && mPinOverlay.handleTap(mapMarker)) {
                return true;
            }

            return (routeOverlay != null) && routeOverlay.handleTap(mapMarker);
        }
    };

}
