package com.alrivel.doweing.fragment.group;

import static android.view.View.GONE;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.location.Location;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Toast;
import android.graphics.Point;
import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.app.PendingIntent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View.OnClickListener;
import androidx.drawerlayout.widget.DrawerLayout;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Path;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.ui.bulletin.view.BulletinPanel;
import com.alrivel.doweing.page.pin.create.MapPinFactory;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.mapkit.MapKitHelper;
import com.alrivel.doweing.notification.AudioGuideNotificationService;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.notification.SpeedCamNotificationService;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.DistanceLabel;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.listener.GroupListener;
import com.alrivel.doweing.challenge.query.GroupQuery;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.fragment.group.view.CheckInItemView;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.R;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.callback.PinCommentCallback;
import com.alrivel.doweing.challenge.callback.PairResultCallback;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.PostRepository;
import com.alrivel.doweing.challenge.callback.ChallengeCallback;
import com.alrivel.doweing.model.callback.CommentCallback2;
import com.alrivel.doweing.challenge.callback.GroupObserver;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.alrivel.doweing.groupmap2.CreatePostContentFragment;
import com.alrivel.doweing.challenge.DrawingShareApi;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.callback.ChangeCallback;
import com.alrivel.doweing.challenge.callback.ChatItem;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.item.GroupMemberInfo;
import com.zenlavik.fnmapkit.clustering.Cluster;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.model.Marker;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.TrackPoint;
import com.alrivel.doweing.challenge.callback.ChatListCallback;
import com.alrivel.doweing.challenge.callback.DrawingListCallback;
import com.alrivel.doweing.challenge.callback.MemberListCallback;
import com.alrivel.doweing.challenge.callback.PinListCallback;
import com.alrivel.doweing.challenge.callback.PostListCallback;
import com.alrivel.doweing.challenge.callback.ResultCallback2;
import com.alrivel.doweing.challenge.callback.RouteListCallback;
import com.alrivel.doweing.manager.tracking.MapTrackingListener;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.ItemCategory;
import com.alrivel.doweing.fragment.group.markers.MapMarker.MarkerType;
import com.alrivel.doweing.fragment.group.view.GroupItemView;
import com.alrivel.doweing.guide.event.EventListener;
import com.alrivel.doweing.sharing.listener.GroupChangeListener;
import com.alrivel.doweing.tracking.listener.RouteCalcCallback;
import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.fragment.group.geofence.GeofenceListener;
import com.alrivel.doweing.fragment.group.view.AudioGuideItemView;
import com.zenlavik.fnmapkit.AbstractProjection;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.audio.AudioPlayListener;
import com.alrivel.doweing.audio.AudioRecorder;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.challenge.RealmThread;
import com.alrivel.doweing.challenge.callback.GroupCallback;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.ImageOverlayOptions;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.fragment.group.media.MediaItemAdapter;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.callback.RouteUpdateCallback;
import com.alrivel.doweing.challenge.filter.DrawingQuery;
import com.alrivel.doweing.challenge.query.MediaQuery;
import com.alrivel.doweing.model.query.PinQuery;
import com.alrivel.doweing.model.query.RouteQuery;
import com.zenlavik.fnmapkit.CameraUpdate;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.MapUtils;
import com.alrivel.doweing.challenge.CheckInComment;
import com.alrivel.doweing.challenge.CheckInPin;
import com.alrivel.doweing.challenge.GroupOption;
import com.alrivel.doweing.challenge.api.ApiCallback;
import com.alrivel.doweing.fragment.group.markers.PinOverlayRenderer;
import com.alrivel.doweing.fragment.group.view.ClosableDetailView;
import com.alrivel.doweing.notification.NotificationAction;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.challenge.callback.RouteCreateCallback;
import com.alrivel.doweing.challenge.AudioCache;
import com.alrivel.doweing.challenge.callback.MediaCallback;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.pin.create.CreatePinFragment;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.challenge.ChatSendResult;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.manager.callback.ConfirmCallback;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.challenge.callback.PostCallback;
import com.alrivel.doweing.fragment.group.media.MediaController;
import com.alrivel.doweing.manager.callback.StopSharingCallback;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.data.GroupQueries;
import com.alrivel.doweing.challenge.Challenge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;

/**
 * Map screen for one group. It keeps id-keyed maps of members, pins, chats, drawings, routes and
 * posts, which eventListener updates, and it hands those maps to the panels after each change.
 *
 * Map screen for one group. The id-keyed maps hold the group's members, pins, chats, drawings,
 * routes and posts, and are handed to the panels whenever they refresh.
 *
 * Group map screen: the map plus the media, pin, post and chat panels, kept in step with the
 * per-id maps of members, pins, messages, drawings, routes and posts.
 *
 * <p>在地圖上呈現圖釺路線等內容
 *
 * Map screen for one group. It keeps per-id maps of the group's items and turns map markers into
 * item views. currentGroup is static, so every instance and listener reads whichever group was set
 * last.
 *
 * Keeps the map's markers, route lines and drawing overlays in step with the selection tracker,
 * and reacts to geofence events for check-in, audio guide and speed camera pins.
 *
 * This fragment keeps id-keyed maps of members, pins, chats, drawings, routes and posts, and
 * mirrors them on the map and in the panels. Most methods call ThreadChecker.check first, and
 * those touching markers return early while map is null.
 *
 * Keeps the group's members, pins, chats, posts, routes and drawings in id-keyed maps, mirrors
 * them as map markers and overlays, and pushes the same collections to the media panel and the
 * chat panel after each bulk change.
 */
public class GroupMapFragment extends BaseFragment {

    /**
     * Static, so one value is shared by every instance of this fragment and outlives any single
     * view. Whichever instance writes it last replaces it for all the others.
     *
     * Static and shared by every instance. It must be set before eventListener reports its group
     * ids or fetches anything, because those calls read it without a null check.
     *
     * Static, so it is shared by every instance. The listeners dereference it without a null
     * check.
     *
     * Being static, this one group is shared by every instance of the fragment and stays set
     * beyond any single view.
     *
     * Static, so the selected channel is shared by every instance and survives this fragment.
     *
     * Static and shared, and read when each callback runs. Background tasks below may therefore
     * act on a group set after the task was queued.
     *
     * Static, so it is shared by every instance; the check-in branch of onEnterItemCircle reads it
     * without a null check, so it must be set before geofence events arrive.
     *
     * Shared by all instances and read without a null check in several methods, so it must be set
     * before they run.
     *
     * Static, so it is shared by every instance of this fragment.
     *
     * This is static, so it is shared by every instance of this fragment.
     *
     * This field is static, so it is shared by every instance of this fragment. Each call to
     * show() replaces it.
     *
     * Static, so one value is shared by every instance of this fragment; sendChatMessage sends to
     * whatever group is stored here at call time.
     *
     * Static, so it is shared by every instance, and it must be set before onCreateView, which
     * dereferences it without a null check.
     */
    public static Group currentGroup;

    /**
     * getSimpleName() gives "GroupMapFragment", which is 16 characters and within Android's
     * 23-character limit for log tags on older API levels.
     */
    static final String TAG = GroupMapFragment.class.getSimpleName();
    FNCropTextView cropTextView;
    private ImageView compassIcon;
    private ImageView mapSwitchImage;
    private FrameLayout containerFrame1;
    private FrameLayout containerFrame2;
    private FrameLayout containerFrame3;
    private CameraPosition cameraPosition;
    private FrameLayout containerFrame9;
    MapMarker mDroppedPinItem;
    private FrameLayout containerFrame10;
    private FrameLayout bottomLayout;
    private Route editingRoute;
    private FrameLayout chatLayout;
    private MarkerLayer markerLayer;
    private FrameLayout audioGuideLayout;
    private MarkerLayer routeOverlay;
    private FrameLayout audioGuideLayout2;
    private Vibrator vibrator;
    private FrameLayout autoTrackingLayout;
    private FNUnreadImageView unreadImage;
    private GroupMemberPopup headerHelper;
    private DrawingToolBar clusterListener;
    private GroupActionHandler actionHandler;
    MapPinFactory dataLoader;
    private View rootView;
    private MapOverlay mapLayerRef;
    DrawerView drawerView;
    private Bundle savedState;
    PieProgressDialog progressDialog;
    SelectionTracker clusterTracker;
    private CreateRouteView createRouteView;
    private boolean isOwnerView;
    private CreateTrackingView createTrackingView;
    private boolean isReadOnly;
    private BulletinAdapter bulletinAdapter;
    private BulletinPanel minimizeView;
    private PieProgressDialog overlayWidget;

    /**
     * One-shot flags read when a panel reaches HIDDEN. Refresh reopens the cluster panel and skip
     * reopens the media panel. The listener that acts on a flag resets it.
     */
    private boolean bulletinSkipFlag;
    private DetailDialogView extraPanel;
    private boolean bulletinRefreshFlag;
    private DetailDialogView actionView;
    private DetailDialogView audioGuideView;
    private String pendingText;
    private GroupLocationSearchView locationSearchView;
    private CheckInListDialog chatView;
    private TextView titleText;
    GroupInfo groupInfo;
    private DrawingHelper groupController;
    private Pin selectedPin;
    private AutoScaler scaler;
    private GroupPost pendingPost;
    private RelativeLayout mapContainer;
    private GroupPost selectedPost;

    /**
     * The main map
     */
    private FNMapView mapView;
    private ArrayList<Pin> pinList;
    private FNMapView satelliteMapView;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    GroupBottomChatPanel chatPanel;
    private GroupMedia currentUser;
    private GroupPostSlidingUpPanel postPanel;
    private RelativeLayout bulletinContainer;
    MapController mapView2;
    private RelativeLayout bottomLayout2;
    private MapController mapView3;

    // Utility
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager cacheManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    com.alrivel.doweing.util.ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private CacheManager preferenceManager = CacheManager.getInstance();
    private GroupViewManager clusterManager = GroupViewManager.getInstance();
    private NotificationManager notificationHelper = NotificationManager.getInstance();
    private AppDataStore dataStore = AppDataStore.getInstance();
    MapKitHelper mapKitHelper = MapKitHelper.getInstance();

    // cached map data for use
    /**
     * These package-private fields can also be read and replaced by other classes in
     * com.alrivel.doweing.fragment.group. Any rule about their contents has to hold for
     * those classes too.
     *
     * The maps below hold the group's items keyed by id. The panels are always refilled from these
     * maps, or from the two lists when a flag selects them.
     *
     * Keyed by user id; pinMarkersById uses the same ids, as the member lookups show.
     *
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
    HashMap<Long, Chat> messagesById = new HashMap<>();
    private HashMap<Long, Chat> bulletinItemsById = new HashMap<>();
    HashMap<Long, Drawing> drawingsById = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();

    /**
     * Ordered copies of routes and drawings. The panels get these instead of the HashMap values
     * only while showRoutes or showDrawings is set, because HashMap iteration order is
     * undefined.
     *
     * This list and drawingList replace the routesById and drawings maps in the media panel only
     * while useRouteList or showDrawings is set.
     */
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private ArrayList<GroupMedia> mediaList = new ArrayList<>();
    private HashMap<Long, Group> groupById = new HashMap<>();

    /**
     * Check-in pins waiting for a connection
     */
    HashMap<Long, Pin> checkInPinsById = new HashMap<>();

    //Overlay related
    /**
     * Keyed by member id. The blink timer looks up markers here for each id in locationsById.
     */
    private HashMap<Long, MapMarker> pinMarkersById = new HashMap<>();
    private HashMap<Long, MapMarker> mediaAdapterMap = new HashMap<>();

    /**
     * The pin markers, keyed by pin id (addPinMarker fills it, refreshDrawingCluster clusters it).
     * A pin present here already has a marker, so it is not added again when pins are shown.
     */
    private HashMap<Long, MapMarker> hiddenItems = new HashMap<>();
    private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();

    /**
     * Unlike the HashMaps around it, this one uses MultiValueMap and is keyed by Long with
     * MapPolyline values.
     *
     * One route can own several polylines; an entry here means the route is drawn, and a null
     * lookup means it is not.
     *
     * Multi-valued because one route can produce several polylines when it is split at break
     * points.
     *
     * Route id to that route's polylines. These are toggled visible as a group.
     */
    private MultiValueMap<Long, MapPolyline> routeOverlays = new MultiValueMap<>();

    /**
     * A cache of member locations
     */
    private HashMap<Long, com.alrivel.doweing.challenge.GeoPoint> locationsById = new HashMap<>();

    /**
     * These start as unstarted Thread objects with no task rather than null. Calls such as
     * isAlive() or interrupt() therefore work before any real worker is assigned.
     */
    private Thread memberThread = new Thread();
    private Thread pinThread = new Thread();
    private ArrayList<MediaItem> clusterItems = new ArrayList<>();
    private ArrayList<MediaItem> drawingItems = new ArrayList<>();

    //State flags
    private boolean cameraAnimating = false;

    // current edit mode
    // Bit flags: 0x01 group, 0x02 place selection, 0x04 drawing, 0x08 route,
    // 0x10 cover mode, 0x40 tracking details.
    // Bit flags of the currently active map mode
    /**
     * Starts at 1 instead of the int default of 0.
     *
     * Starts at 1, which clears every bit of the 0x1e mask in onChatAdded, so an incoming bulletin
     * pops up until the mode changes.
     *
     * Starts at 1 and is set to MODE_ROUTE when a route edit begins.
     *
     * This is a bit set that starts at 1. Bit 0x20 is the compass flag set by updateCompassMode.
     */
    int actionMode = 1;

    /**
     * This is the only state flag that starts true. All the others start false.
     *
     * Makes the first layout pass position the bulletin even when its bottom edge has not moved.
     */
    private boolean firstLayout = true;
    private boolean dataLoaded = false;

    /**
     * mapReady and dataLoaded record whether the map and the group data are each ready.
     */
    private boolean mapReady = false;
    boolean showAllPinsView = false;
    boolean showDrawings = false;
    private boolean animating = false;
    private boolean cameraMoving = false;

    /**
     * These are boxed Long rather than long, so null can be stored separately from every possible
     * id, including 0.
     *
     * A null filter means that filter was not requested when show() was called.
     */
    private Long filterUserId = null;

    /**
     * Explicit nulls here match the Java default for object fields and change nothing at
     * construction.
     */
    private Group2 activeTrackingGroup = null;
    private int pendingCount = 0;
    private boolean cameraAnimating2 = false;
    private boolean allPinsVisible = false;
    private DistanceLabel distanceDialog = null;
    private GroupView presenter;
    MapController map;
    HashMap<Long,Drawing> drawings = new HashMap<>();

    /**
     * Each change handler checks the main thread first and returns if the fragment is no longer
     * added. Otherwise the views and panels used below could be touched while detached. onReady
     * skips both checks.
     */
    private GroupListener eventListener = new GroupListener() {

        @Override
        public void onUserOffline(long sessionId, long userId) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            // Only the cached location and the marker go away. The member stays in membersById, so
            // the header and presenter still list them.
            locationsById.remove(userId);
            if (headerHelper.isShowing()) {
                headerHelper.updateItems(currentGroup, membersById.values());
            }
            presenter.setMembers(membersById.values());
            Member member = membersById.get(userId);
            if (member != null) {
                removeMemberMarker(member, true);
            }
            refreshPanels();
        }

        @Override
        public void onUserLocationChanged(long sessionId, long userId, com.alrivel.doweing.challenge.GeoPoint location) {
            ThreadChecker.checkMainThread();
            // A location without a valid speed only replaces a stored one that has a valid speed
            if (location.getSpeed() >= 0) {
                locationsById.put(userId, location);
            } else {
                // A speedless report is dropped when nothing is stored yet, and also when the
                // stored point is itself speedless. So after one speedless point, only a report
                // with speed >= 0 replaces it.
                com.alrivel.doweing.challenge.GeoPoint prevPoint = locationsById.get(userId);
                if (prevPoint != null && prevPoint.getSpeed() >= 0) {
                    locationsById.put(userId, location);
                }
            }

            // The cache update above runs before this guard, so locations stay current while the
            // fragment is detached.
            if (!isAdded()) {
                return;
            }
            final Member member = membersById.get(userId);
            if (member == null) {
                return;
            }
            if (distanceDialog != null) {
                distanceDialog.updateRoute(mDroppedPinItem, getCurrentLocation());
            }
            updateMemberLocation(member, location);

            // Only the user's own position drives the pin panel's distance, countdown and check-in
            // state, the drawing helper and the media and cluster refreshes.
            if (userId == groupInfo.getUserId()) {
                if (!pinPanel.isHidden()) {
                    pinPanel.updateDistance(pinPanel.getCurrentPin(), pinPanel.getMembers());
                    pinPanel.updateCountdown(pinPanel.getCurrentPin());
                    pinPanel.updateCheckInState(pinPanel.getCurrentPin());
                }

                // Only longitude, latitude and speed are copied into the platform Location. The
                // provider name is empty.
                Location loc = new Location("");
                loc.setLongitude(location.getLongitude());
                loc.setLatitude(location.getLatitude());
                loc.setSpeed(location.getSpeed()); //m/s

                groupController.updateLocation(loc);
                if (!mediaPanel.isHidden()) {
                    mediaPanel.refreshMediaIfNotPost();
                }
                if(!clusterPanel.isHidden()) {
                    clusterPanel.refreshAdapter();
                }
            }
        }

        @Override
        public void onPinAdded(long sessionId, Pin pin) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            ThreadChecker.checkMainThread();
            // A newly added pin is stored with all three flags true. onPinUpdated instead passes
            // pin.isShown() as the first flag.
            showPinDetail(pin, true, true, true);
            // Every change ends by re-sending the full data set to both panels. Pins, drawings,
            // routes, posts and chats edited here show up in the panels only through these calls.
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onPostAdded(long sessionId, GroupPost post) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            addPost(post);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onCommentAdded(long sessionId, CommentItem comment) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            // Comment counts change only on the local object, and only when the target is already
            // in pinsById or postsById. Comments on unknown targets are ignored.
            if (comment.getCategory() == ItemCategory.POINT) {
                Pin pin = pinsById.get(comment.getTargetId());
                if (pin != null) {
                    pin.increaseCommentCount();
                    ThreadChecker.checkMainThread();
                    mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
                    chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                    if (!pinPanel.isHidden()) {
                        pinPanel.updatePinDetails(pin, membersById.values());
                        pinPanel.updateCheckInState(pin);
                        pinPanel.updateMembers(pin, membersById.values());
                    }
                    // The check-in list is refreshed only for CHECK_IN pins, and only while the
                    // member popup is showing.
                    if (pin.getType() == PinType.CHECK_IN && isMemberPopupShowing()) {
                        ((CheckInItemView) actionView).refreshCheckIns();
                    }
                    // The detail dialog refreshes only when it shows this same pin, matched by id
                    // rather than by reference.
                    if (actionView != null && actionView.isShowing() && actionView.getPin() != null
                            && actionView.getPin().getId() == pin.getId()) {
                        actionView.refresh();
                    }
                    // Returns so that a pin comment does not fall into the post branch below.
                    return;
                }
            }
            if (comment.getCategory() == ItemCategory.POST) {
                GroupPost post = postsById.get(comment.getTargetId());
                if (post != null) {
                    post.increaseCommentCount();
                    mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
                    chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                    if (!postPanel.isHidden()) {
                        postPanel.updatePostDetails(post, membersById.values());
                        postPanel.updateMembers(post, membersById.values());
                    }
                }
            }
        }

        @Override
        public void onRouteAdded(long sessionId, Route route) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            // The second and third arguments stay (false, true) here and in onRouteUpdated, so an
            // update adds the route the same way a new route does.
            addRoute(route, false, true);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onDrawingAdded(long sessionId, Drawing drawing) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            addDrawing(drawing, false, true);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onChatAdded(long sessionId, Chat chat) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            if (chat.isBulletin()) {
                // The bulletin pops up only while none of the mode bits 0x1e are set
                boolean shouldShowBulletin = (actionMode & 0x1e) == 0;

                // The bulletin is stored and the title recomputed even when the pop-up is
                // suppressed.
                bulletinItemsById.put(chat.getId(), chat);
                updateTitleFromLatestPost();
                // With actionMode 1, 1 & 0x1e is 0, so the bulletin shows. With actionMode 3, 3 &
                // 0x1e is 2, so it stays hidden.
                if (shouldShowBulletin) {
                    minimizeView.setMinimize(false);
                    minimizeView.setVisibility(View.VISIBLE);
                    bulletinContainer.setVisibility(View.GONE);
                }
            } else {
                // The user's own chats are skipped so they don't raise the new-message indicator.
                // Every non-bulletin chat must carry a sender id, because it is unboxed here.
                if (chat.getSenderId().longValue() != groupInfo.getUserId()) {
                    final ChatSendType sendType = chat.getSendType();
                    // Only text, picture, audio and video sends count as send events. Any other
                    // type is still added, just with the flag false.
                    boolean isSendEvent = sendType == ChatSendType.TEXT ||
                            sendType == ChatSendType.PICTURE_SEND ||
                            sendType == ChatSendType.AUDIO_SEND ||
                            sendType == ChatSendType.VIDEO_SEND;
                    addChat(chat, isSendEvent);

                    chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                    chatPanel.setNewMsgIndicator(true);
                    cropTextView.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        public void onUsersOnlineInit(long sessionId, long[] userSet) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }

            ThreadChecker.Logger logger = ThreadChecker.newLogger();

            if (headerHelper.isShowing()) {
                headerHelper.updateItems(currentGroup, membersById.values());
            }

            presenter.setMembers(membersById.values());
            boolean newUserFound = false;
            // Markers are added with the flag false, unlike onUserOnline, and the cluster is
            // refreshed once after the loop rather than per member.
            for (long id : userSet) {
                Member member = membersById.get(id);
                if (member != null) {
                    com.alrivel.doweing.challenge.GeoPoint position = member.getLocation();
                    if (position != null) {
                        addMemberMarker(member, position, false);
                    }
                } else {
                    newUserFound = true;
                }
            }
            refreshMemberCluster();
            // One refetch covers any number of unknown ids. While membersById is empty, no fetch
            // is made here, so ids reported before any member has loaded do not trigger one.
            if (newUserFound && membersById.size() > 0) {
                GroupApi.fetchMembers(currentGroup, mMemberLoadListener);
            }
            refreshPanels();

            logger.log(TAG, "onUsersOnlineInit: userSize: " + userSet.length);
        }

        @Override
        protected Long[] getGroupIds() {
            // Subscribes to the current group only. It reads the static field each time it is
            // called.
            return new Long[] {currentGroup.getId()};
        }

        @Override
        public void onUserOnline(long sessionId, long userId) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            if (headerHelper.isShowing()) {
                headerHelper.updateItems(currentGroup, membersById.values());
            }
            presenter.setMembers(membersById.values());
            Member member = membersById.get(userId);
            if (member != null) {
                com.alrivel.doweing.challenge.GeoPoint position = member.getLocation();
                if (position != null) {
                    addMemberMarker(member, position, true);
                }
            } else if (membersById.size() > 0) {
                GroupApi.fetchMembers(currentGroup, mMemberLoadListener);
            }
            refreshPanels();
        }

        @Override
        public void onPinRemoved(long sessionId, Pin pin) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            addPinToMap(pin, true);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onPostRemoved(long sessionId, GroupPost post) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            removePostView(post);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onRouteRemoved(long sessionId, Route route) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            removeRoute(route);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onDrawingRemoved(long sessionId, Drawing drawing) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            addDrawing(drawing);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onChatRemoved(long sessionId, Chat chat) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            // Removing a non-bulletin chat leaves messagesById and the chat panel unchanged.
            if (chat.isBulletin()) {
                bulletinItemsById.remove(chat.getId());
                updateTitleFromLatestPost();
                // After the last bulletin is removed, both bulletin views are hidden and the
                // adapter is cleared, so no stale entry remains.
                if (bulletinItemsById.size() == 0) {
                    minimizeView.setVisibility(View.GONE);
                    bulletinContainer.setVisibility(View.GONE);
                    bulletinAdapter.clear();
                }
            }
        }

        @Override
        protected Long[] getUserIds() {
            return null;
        }

        @Override
        public void onReady() {
            // All initial loads start together, and each result goes to its own listener. Pins are
            // fetched twice with the collection flag false and true, then four more loads run
            // without a query.
            GroupApi.fetchMembers(currentGroup, mMemberLoadListener);

            GroupQuery.GroupQueryBuilder builder = new GroupQuery.GroupQueryBuilder();
            builder.setCollection(false);
            GroupQuery query = builder.build();
            GroupApi.fetch(currentGroup, query, mChatsListener);

            builder = new GroupQuery.GroupQueryBuilder();
            builder.setCollection(true);
            query = builder.build();
            GroupApi.fetch(currentGroup, query, mBulletinsListener);

            GroupApi.fetch(currentGroup, null, mPinsListener);
            GroupApi.fetch(currentGroup, null, mRoutesListener);
            GroupApi.fetch(currentGroup, null, mDrawingsListener);
            GroupApi.fetch(currentGroup, null, mPostsListener);
        }

        @Override
        public void onPinUpdated(long sessionId, Pin pin) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            ThreadChecker.checkMainThread();
            showPinDetail(pin, pin.isShown(), true, true);
            if (pin.isShown() && pin.getPosition() != null) updatePinMarker(pin, pin.getPosition(), true, true);

            updatePinOverlay(pin);

            groupController.updatePin(pin);

            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);

            if (!pinPanel.isHidden()) {
                pinPanel.updatePinDetails(pin, membersById.values());
                pinPanel.updateMembers(pin, membersById.values());
            }
        }

        @Override
        public void onPostUpdated(long sessionId, GroupPost post) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            updatePostView(post);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
            if (!postPanel.isHidden()) {
                postPanel.updatePostDetails(post, membersById.values());
                postPanel.updateMembers(post, membersById.values());
            }
        }

        @Override
        public void onRouteUpdated(long sessionId, Route route) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }

            // An update is a remove followed by an add. Adding first would let the remove take out
            // the route that was just added.
            removeRoute(route);

            addRoute(route, false, true);

            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onDrawingUpdated(long sessionId, Drawing drawing) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            // Same replacement order as for routes: remove the old drawing before adding the new
            // one.
            addDrawing(drawing);
            addDrawing(drawing, false, true);

            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onChatUpdated(long sessionId, Chat chat) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            // Only bulletins react to updates. The entry is replaced under the same id and the
            // title is recomputed from the new content.
            if (chat.isBulletin()) {
                bulletinItemsById.remove(chat.getId());
                bulletinItemsById.put(chat.getId(), chat);
                updateTitleFromLatestPost();
            }
        }
    };
    private AccountManager accountManager = AccountManager.getInstance();
    private AutoScaler dialogHost;

    /**
     * Self-rescheduling blink timer on the main looper, so it reads and changes the location and
     * marker maps on the same thread as the UI code. It keeps rescheduling even while routeOverlay
     * is null.
     */
    Handler blinkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                blinkOn = !blinkOn;
                if (routeOverlay != null) {
                    // Copied before iterating because entries with a negative bearing are removed
                    // from locationsById inside the loop. Iterating the live map while removing
                    // from it would throw ConcurrentModificationException.
                    HashMap<Long, com.alrivel.doweing.challenge.GeoPoint> list = new HashMap<>(locationsById);
                    for (Map.Entry<Long, com.alrivel.doweing.challenge.GeoPoint> entry : list.entrySet()) {
                        long memberId = entry.getKey();
                        MapMarker marker = pinMarkersById.get(memberId);
                        float bearing = entry.getValue().getBearing();
                        if (marker != null) {
                            boolean increase = blinkOn;
                            // A negative bearing forces the marker to stop blinking and drops the
                            // member's location. Later ticks then skip that member until a new
                            // location is stored.
                            if (bearing < 0) {
                                increase = false;
                                locationsById.remove(memberId);
                            }

                            boolean stateChanged = false;
                            // The overlay is only redrawn when the bearing or the blink state
                            // actually differs. Unchanged markers still get update() but cost no
                            // overlay refresh.
                            if (marker.getBearing() != bearing || marker.isBlinking() != increase) {
                                stateChanged = true;
                            }

                            marker.update(bearing, increase);
                            if (stateChanged) {
                                routeOverlay.updateMarker(marker);
                            }
                        }
                    }
                }

                // Schedule the next toggle
                this.removeMessages(1);
                this.sendEmptyMessageDelayed(1, 2500); // 2.5s
            }
        }
    };

    /**
     * What the pin, post and media panels report to when they open over the map or close, and what
     * the chat panel collapses while it is expanded: the action bar is hidden while one is open, and
     * on closing refreshPanels applies its rule again (the bar stays hidden while another panel is
     * still open, and in cover mode). While the chat is expanded the media panel is out of its way.
     */
    final class PanelHost {
        void onPanelOpened() {
            getActionBar().hideBar();
        }

        void onPanelClosed() {
            refreshPanels();
        }

        void collapse() {
            onPanelOpened();
            mediaPanel.setVisibility(View.GONE);
        }

        void expand() {
            mediaPanel.setVisibility(View.VISIBLE);
            onPanelClosed();
        }
    }

    private final PanelHost panelHost = new PanelHost();

    PanelHost getPanelHost() {
        return panelHost;
    }

    PanelHost getMainPanel() {
        return panelHost;
    }

    /**
     * Panel Listener to layout group views
     */
    private SlidingUpPanelLayout.PanelSlideListener postSheetListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    getPanelHost().onPanelClosed();
                    // Reacts only once the post, media and cluster panels are all hidden. The
                    // refresh flag wins over the skip flag. Each flag is cleared before its panel
                    // is shown, so it fires once. With neither flag set, the selection is cleared.
                    if (postPanel.isHidden() && mediaPanel.isHidden() && clusterPanel.isHidden()) {
                        if (bulletinRefreshFlag) {
                            bulletinRefreshFlag = false;
                            clusterPanel.showPanel();
                        } else if (bulletinSkipFlag) {
                            bulletinSkipFlag = false;
                            mediaPanel.showPanel();
                        } else {
                            clearSelection();
                        }
                    }
                    break;

                // DRAGGING is ignored, so the host is not told opened or closed mid-drag.
                case DRAGGING:
                    break;

                // ANCHORED and EXPANDED both count as open.
                case ANCHORED:
                case EXPANDED:
                    getPanelHost().onPanelOpened();
                    break;

                default:
                    getPanelHost().onPanelClosed();
                    break;
            }
        }
    };
    private SlidingUpPanelLayout.PanelSlideListener mediaSheetListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    getPanelHost().onPanelClosed();
                    // The skip flag is left set here, so the listener that reopens the media panel
                    // can still consume it. The selection is kept while it is set.
                    if (!bulletinSkipFlag) {
                        clearSelection();
                    }
                    break;

                case DRAGGING:
                    break;

                // Only EXPANDED counts as open for this panel. ANCHORED falls through to the
                // default and reports closed.
                case EXPANDED:
                    getPanelHost().onPanelOpened();
                    break;

                default:
                    getPanelHost().onPanelClosed();
                    break;
            }
        }
    };
    private SlidingUpPanelLayout.PanelSlideListener clusterSheetListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            // Only HIDDEN is handled, and the panel host is never notified from this panel.
            switch (newState) {
                case HIDDEN:
                    // The skip flag is consumed here. A set refresh flag keeps the selection and
                    // stays set.
                    if (bulletinSkipFlag) {
                        bulletinSkipFlag = false;
                        // Show media panel
                        mediaPanel.showPanel();
                    }
                    else if (!bulletinRefreshFlag) {
                        clearSelection();
                    }
                    break;
            }
        }
    };
    private SlidingUpPanelLayout.PanelSlideListener pinSheetListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    getPanelHost().onPanelClosed();
                    // Same hand-off as the post panel, but with neither flag set the selection is
                    // kept rather than cleared.
                    if (pinPanel.isHidden() && mediaPanel.isHidden() && clusterPanel.isHidden()) {
                        if (bulletinRefreshFlag) {
                            bulletinRefreshFlag = false;
                            clusterPanel.showPanel();
                        } else if (bulletinSkipFlag) {
                            bulletinSkipFlag = false;
                            mediaPanel.showPanel();
                        }
                    }
                    break;

                case DRAGGING:
                    break;

                case EXPANDED:
                case ANCHORED:
                    getPanelHost().onPanelOpened();
                    break;

                default:
                    getPanelHost().onPanelClosed();
                    break;
            }
        }
    };
    private GroupPinSlidingUpPanel.PinListener pinPanelListener = new GroupPinSlidingUpPanel.PinListener() {
        @Override
        public float getSpeed(long pointId) {
            return GroupViewManager.speedOf(locationsById, pointId);
        }

        @Override
        public void onCommentDelete(GroupPinSlidingUpPanel panel, Pin pin, CommentItem comment) {
            PointShareApi.deleteComment(pin, comment, new PairResultCallback<Pin, CommentItem>() {
                @Override
                public void onResult(ApiError error, Pin pin, CommentItem comment) {
                    // The request may finish after the fragment is detached, where
                    // requireContext() and getString() would throw.
                    if (!isAdded()) return;

                    if (error == null) {
                        // Refresh comment list
                        pinPanel.updateComments(pin, membersById.values());

                        // generic success message
                        DialogHelper.showSuccess(requireContext(), getString(R.string.delete_comment_title), getString(R.string.msg_delete_comment_successfully));
                    }
                    else {
                        DialogHelper.showError(requireContext(),
                                getString(R.string.msg_delete_comment_failed), error);
                    }
                }
            });
        }

        @Override
        public void onPinCheckIn(Pin pin, CommentItem comment) {
            Member sender = membersById.get(comment.getUserId());
            // An unknown sender leaves the name part empty instead of failing.
            String title = (sender != null ? sender.getName() : "") + " 在「"+ pin.getName() + "」手動簽到 [" + pin.getId() + "]";
            openPostDetail(currentGroup.getId(), comment.getUserId(), title);
        }

        @Override
        public void onMediaMore(GroupPinSlidingUpPanel sheet, Pin pin, GroupMedia[] medias, GroupMedia firstMedia) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;

            // Stays -1 when firstMedia is not among medias.
            int position = -1;
            ArrayList<PreviewItem> previewList = new ArrayList<>();
            for (int i = 0; i < medias.length; i++) {
                GroupMedia media = medias[i];
                GroupInfo group = GroupInfo.find(pin.getCreatorId());
                String locationName = group != null ? group.getName() : null;
                // The counter is 1-based: with 3 medias, index 0 is labelled "(1/3)".
                String time = TimeUtils.formatDate(media.getCreatedAt(), "yyyy-MM-dd HH:mm") + " (" + (i+1) + "/" + medias.length + ")";
                previewList.add(new PreviewItem(i, locationName, time, pin.getCaption(), pin.getLocation(), media, false));
                if (media.equals(firstMedia)) {
                    position = i;
                }
            }
            // Ownership compares the pin's owner id with the current group id.
            boolean isOwn = pin.getOwnerId() == currentGroup.getId();
            PreviewFragment.show(position, currentGroup, isOwn, previewList.toArray(new PreviewItem[]{}));
        }

        @Override
        public void onCheckInMembersClick(Pin pin) {
            ThreadChecker.checkMainThread();
            showPinDialog(pin);
        }

        @Override
        public boolean onPinReport(GroupPinSlidingUpPanel sheet, Pin pin, String message, boolean isReportingRadar) {
            ThreadChecker.checkMainThread();
            // An empty message sends nothing and returns false. Otherwise true is returned as soon
            // as a request is started, before its outcome is known.
            if (!isAdded() || message.length() == 0) return false; // nothing to do

            // Radar reports go through GroupViewManager. Other messages are added as ordinary pin
            // comments.
            if (isReportingRadar) {
                GroupViewManager.postRadarReport(requireContext(), pin, message, new GroupViewManager.PinCommentListener() {
                    @Override
                    public void onCommentPosted(Pin pin, CommentItem item) {
                        ThreadChecker.checkMainThread();
                        // Refresh comment list
                        pinPanel.updateComments(pin, membersById.values());

                        Member sender = membersById.get(item.getUserId());
                        String title = (sender != null ? sender.getName() : "") + " 在測速照相快速報錯 ["+ pin.getId() +"]";
                        openPostDetail(currentGroup.getId(), item.getUserId(), title);
                    }
                });
            } else {
                PointShareApi.addComment(pin, message, new PinCommentCallback<Pin>() {
                    @Override
                    public void onResult(ApiError error, Pin pin, CommentItem comment) {
                        ThreadChecker.checkMainThread();
                        if (!isAdded()) return;

                        if (error == null) {
                            // Refresh comment list
                            pinPanel.updateComments(pin, membersById.values());

                            Member sender = membersById.get(comment.getUserId());
                            String title = (sender != null ? sender.getName() : "") + " 在\uD83D\uDCCD創建一個新的評論 ["+ pin.getId() +"]";
                            openPostDetail(currentGroup.getId(), comment.getUserId(), title);
                        }
                        else {
                            DialogHelper.showError(requireContext(),
                                    getString(R.string.msg_add_group_pin_comment_failed), error);
                        }
                    }
                });
            }
            return true;
        }

        @Override
        public void onPinShare(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            // The share URL is only sent through the system chooser as plain text when the
            // "others" option is picked.
            new GroupSharePopup(requireContext(), dialogHost, currentGroup, groupInfo, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, pin.getShareUrl());
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.point_share_link_title)));
                }
            }).showAt(getView());
        }

        @Override
        public void onPinEdit(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            openPinDetail(pin);
        }

        @Override
        public void onPinMore(GroupPinSlidingUpPanel sheet, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            // Deletion only starts after the user confirms in the dialog.
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog dialog) {
                            dialog.dismissWithAnimation();
                            PointShareApi.deletePin(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError error, Pin data) {
                                    if (!isAdded()) return;
                                    if (error == null) {
                                        // The map is updated from the returned pin first, so the
                                        // panels below are rebuilt from maps that already reflect
                                        // the deletion.
                                        addPinToMap(data, true);

                                        // With showDrawings or showRoutes set, the filtered lists
                                        // are shown instead of every cached drawing or route.
                                        mediaPanel.setData(groupInfo, pinsById.values(),
                                                (showDrawings ? drawingList : drawings.values()),
                                                (showRoutes ? routeList : routesById.values()),
                                                postsById.values(),
                                                membersById.values());
                                        chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);

                                        // close pin panel if not yet closed
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(data)) {
                                            pinPanel.hidePanel();
                                        }
                                    } else {
                                        DialogHelper.showError(requireContext(),
                                                getString(R.string.msg_delete_group_pin_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }
    };
    private GroupClusterSlidingUpPanel.ClusterListener clusterPanelListener = new GroupClusterSlidingUpPanel.ClusterListener() {
        @Override
        public void onPinClick(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            // Pins held by clusterTracker open anchored. Other pins pass no state.
            boolean isReport = clusterTracker.contains(pin.getId());
            showPinPanel(pin, false, isReport ? PanelState.ANCHORED : null, true);
        }

        @Override
        public boolean hasPin(long postId) {
            // Checks clusterTracker membership for the given id.
            return clusterTracker.contains(postId);
        }

        @Override
        public void onPinShare(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            new GroupSharePopup(requireContext(), dialogHost, currentGroup, groupInfo, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, pin.getShareUrl());
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.point_share_link_title)));
                }
            }).showAt(getView());
        }

        @Override
        public void onPinEdit(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            // The detail screen opens first, then the cluster panel is hidden.
            openPinDetail(pin);
            clusterPanel.hidePanel();
        }

        @Override
        public void onPinDelete(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog dialog) {
                            dialog.dismissWithAnimation();
                            PointShareApi.deletePin(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError error, Pin data) {
                                    if (!isAdded()) return;
                                    if (error == null) {
                                        addPinToMap(data, true);
                                        // Unlike the pin panel's delete, the deleted pin is also
                                        // removed from the cluster panel's list.
                                        clusterPanel.removePoint(data);

                                        mediaPanel.setData(groupInfo, pinsById.values(),
                                                (showDrawings ? drawingList : drawings.values()),
                                                (showRoutes ? routeList : routesById.values()),
                                                postsById.values(),
                                                membersById.values());
                                        chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);

                                        // close pin panel if not yet closed
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(data)) {
                                            pinPanel.hidePanel();
                                        }
                                    } else {
                                        DialogHelper.showError(requireContext(),
                                                getString(R.string.msg_delete_group_pin_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }
    };
    private GroupBottomChatPanel.ChatPanelListener chatPanelListener = new GroupChatPanelListener(this); // Panel listener to layout group views
    private ImageView bulletinBoardImage;
    private FrameLayout containerFrame;
    private GroupPinPopup pinPopup;
    private View contentView;
    private MapController mapController;

    /**
     * Callbacks from the post panel; each one that touches views or resources first checks that it
     * runs on the main thread and that the fragment is still added.
     */
    private GroupPostSlidingUpPanel.Listener postPanelListener = new GroupPostSlidingUpPanel.Listener() {
        @Override
        public void onClusterClicked(GroupPostSlidingUpPanel panel, long groupId, long userId,
                                         GroupMedia[] items, GroupMedia selectedItem) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;
            ArrayList<PreviewItem> previewItems = new ArrayList<>();
            // Stays -1 when selectedItem is not among items, and is passed to the preview as is.
            int selectedPosition = -1;
            for (int i = 0; i < items.length; i++) {
                GroupMedia item = items[i];
                GroupInfo group = GroupInfo.findById(userId);
                String title = null;
                if (group != null)
                    title = group.getName();
                String timeStr = TimeUtils.formatTimestamp(item.getCreatedTime(), "yyyy-MM-dd HH:mm");
                // The subtitle adds the 1-based position to the timestamp, e.g. the third of five
                // items gets " (3/5)".
                previewItems.add(new PreviewItem(i, title, timeStr + " (" + (i + 1) + "/" + (items.length) + ")", null, null, item, false));
                if (item.equals(selectedItem))
                    selectedPosition = i;
            }
            // isMyopic is true only when the requested group is currentGroup; currentGroup is
            // static and must be set before this runs.
            boolean isMyopic = groupId == currentGroup.getId();
            PreviewFragment.show(selectedPosition, currentGroup, isMyopic,
                    previewItems.toArray(new PreviewItem[0]));
        }

        @Override
        public void onPinPhotoClicked(GroupPostSlidingUpPanel panel, Pin pin, GroupMedia[] items,
                                        GroupMedia selectedItem) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;
            ArrayList<PreviewItem> previewItems = new ArrayList<>();
            int selectedPosition = -1;
            for (int i = 0; i < items.length; i++) {
                GroupMedia item = items[i];
                GroupInfo group = GroupInfo.findById(pin.getGroupId());
                String title = null;
                if (group != null)
                    title = group.getName();
                String timeStr = TimeUtils.formatTimestamp(item.getCreatedTime(), "yyyy-MM-dd HH:mm");
                // Unlike group media, each pin preview carries the pin's title and location.
                previewItems.add(new PreviewItem(i, title, timeStr + " (" + (i + 1) + "/" + (items.length) + ")", pin.getTitle(), pin.getLocation(), item, false));
                if (item.equals(selectedItem))
                    selectedPosition = i;
            }
            boolean isMyopic = pin.getOwnerId() == currentGroup.getId();
            PreviewFragment.show(selectedPosition, currentGroup, isMyopic,
                    previewItems.toArray(new PreviewItem[0]));
        }

        @Override
        public void onDeleteClicked(GroupPostSlidingUpPanel panel, final GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_post_delete_title))
                    .setContentText(getString(R.string.alert_post_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            // The confirm dialog is dismissed before the delete request starts, so
                            // a failure shows its own dialog.
                            sweetAlertDialog.dismissWithAnimation();
                            PostRepository.deletePost(post, new ChallengeCallback<GroupPost>() {
                                @Override
                                public void onResult(ApiError error, GroupPost mutated) {
                                    // The delete result can arrive after the fragment is detached;
                                    // requireContext() and getString() would throw then, so stop
                                    // early.
                                    if (!isAdded()) return;
                                    if (error == null) {
                                        removePostView(mutated);
                                        // The media panel is rebuilt from every map after the
                                        // removal; showDrawings and showRoutes choose the list
                                        // over the map's values, so the panel matches the map's
                                        // current mode.
                                        mediaPanel.setData(groupInfo, pinsById.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                showRoutes ? routeList : routesById.values(),
                                                postsById.values(),
                                                membersById.values());
                                        chatPanel.updateData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                                        // The panel is hidden only when it is collapsed and still
                                        // showing the post that was just deleted; an expanded
                                        // panel stays open.
                                        if (!postPanel.isExpanded() && postPanel.getCurrentPost() != null && postPanel.getCurrentPost().equals(mutated)) {
                                            postPanel.hidePanel();
                                        }
                                    } else
                                        DialogHelper.showResolvedDialog(requireContext(),
                                                getString(R.string.msg_delete_post_failed), error);
                                }
                            });
                        }
                    }).show();
        }

        @Override
        public void onCommentDeleteClicked(GroupPostSlidingUpPanel panel, final GroupPost post, final CommentItem comment) {
            PostRepository.deleteComment(post, comment, new GroupObserver<GroupPost, CommentItem>() {
                @Override
                public void onResult(ApiError error, GroupPost mutated, CommentItem subject) {
                    // The request starts without an isAdded() check, so the result checks it
                    // before touching views or resources.
                    if (!isAdded()) return;
                    if (error == null) {
                        // On success the panel is refreshed with the returned post before the
                        // confirmation dialog is shown.
                        postPanel.setPost(mutated, membersById.values());
                        DialogHelper.showErrorDialog(requireContext(),
                                getString(R.string.delete_comment_title),
                                getString(R.string.msg_delete_comment_successfully));
                        return;
                    }
                    // Error.
                    DialogHelper.showResolvedDialog(requireContext(),
                            getString(R.string.msg_delete_comment_failed), error);
                }
            });
        }

        @Override
        public void onMapClicked(GroupPost post) {
            // The owning group is currentGroup itself when the ids match, otherwise it is looked
            // up in groupById; with no known owner the click does nothing.
            Long postId = post.getGroupId();
            Group3 owner = null;
            if (postId == currentGroup.getId())
                owner = currentGroup;
            else
                owner = groupById.get(postId);
            if (owner == null)
                return;
            com.alrivel.doweing.groupmap2.GroupMapFragment.newInstance(groupInfo, currentGroup, post, owner);
        }

        @Override
        public void onPinClicked(GroupPost post, Pin pin) {
            Long postId = post.getGroupId();
            Group3 owner = null;
            if (postId == currentGroup.getId())
                owner = currentGroup;
            else
                owner = groupById.get(postId);
            if (owner == null)
                return;
            com.alrivel.doweing.groupmap2.GroupMapFragment.newInstance(groupInfo, currentGroup, post, owner, pin);
        }

        @Override
        public void onRouteClicked(GroupPost post, Route route) {
            Long postId = post.getGroupId();
            Group3 owner = null;
            if (postId == currentGroup.getId())
                owner = currentGroup;
            else
                owner = groupById.get(postId);
            if (owner == null)
                return;
            com.alrivel.doweing.groupmap2.GroupMapFragment.newInstance(groupInfo, currentGroup, post, owner, route);
        }

        @Override
        public void onDrawingClicked(GroupPost post, Drawing drawing) {
            Long postId = post.getGroupId();
            Group3 owner = null;
            if (postId == currentGroup.getId())
                owner = currentGroup;
            else
                owner = groupById.get(postId);
            if (owner == null)
                return;
            com.alrivel.doweing.groupmap2.GroupMapFragment.newInstance(groupInfo, currentGroup, post, owner, drawing);
        }

        @Override
        public boolean onCommentSubmitted(GroupPostSlidingUpPanel panel, final GroupPost post,
                                          String message) {
            ThreadChecker.assertMainThread();
            // An empty message is rejected with false; true only means the request was sent, and
            // the result is handled in the callback.
            if (!isAdded() || message.length() == 0)
                return false;
            PostRepository.addComment(post, message, new CommentCallback2<GroupPost>() {
                @Override
                public void onResult(ApiError error, GroupPost mutated, CommentItem comment) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) return;
                    if (error == null) {
                        // Refresh the post with the new comment.
                        postPanel.setPost(mutated, membersById.values());
                        Member member = membersById.get(comment.getMemberId());
                        String memberName = (member != null ? member.getName() : "");
                        // The member name is empty when the commenter is not in membersById, so
                        // the text then starts with a space.
                        String content = memberName + " 在貼文創建一個新的評論 [" + mutated.getTitle() + "]";
                        openPostDetail(currentGroup.getId(), comment.getMemberId(), content);
                        return;
                    }
                    // Error.
                    DialogHelper.showResolvedDialog(requireContext(),
                            getString(R.string.msg_add_group_pin_comment_failed), error);
                }
            });
            return true;
        }

        @Override
        public void onEditClicked(GroupPostSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;
            CreatePostContentFragment.startEditPost(GroupMapFragment.this, groupInfo,
                    currentGroup, post);
        }
    };

    /**
     * One click listener for all map controls, dispatched by view id on the main thread.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ThreadChecker.assertMainThread();
            int id = v.getId();
            if (id == R.id.txt_pin_visible_group) {
                togglePinVisibility(!allPinsVisible);
            } else if (id == R.id.fl_audio_guide) {
                showPinSelector();
            } else if (id == R.id.fl_create) {
                // The create button resets the map: route overlay, selection, open panels, then
                // the location marker.
                clearRouteOverlay2();
                clearSelection();
                collapseSlidingPanels();
                removeLocationMarker((GeoPoint) null);
            } else if (id == R.id.fl_auto_tracking) {
                startTracking();
                // The auto-tracking button is hidden once tracking starts.
                autoTrackingLayout.setVisibility(View.GONE);
            } else if (id == R.id.fl_chat) {
                // Collapsing chat also clears the new-message indicator and hides the cropped text
                // preview; expanding refreshes the other panels instead.
                if (chatPanel.isExpanded()) {
                    chatPanel.collapse();
                    chatPanel.setNewMsgIndicator(false);
                    cropTextView.setVisibility(View.GONE);
                } else {
                    chatPanel.expand();
                    refreshPanels();
                }
            } else if (id == R.id.fl_check_in) {
                showMemberSelector();
            } else if (id == R.id.img_bulletin_board) {
                // The bulletin board opens only when there is at least one bulletin item; an empty
                // board ignores the tap.
                if (bulletinItemsById.size() > 0) {
                    minimizeView.setMinimize(false);
                    bulletinContainer.setVisibility(View.GONE);
                    // Deferred with post() so the adapter is filled after the visibility changes
                    // above are applied; both bulletin flags are cleared before the items are set.
                    minimizeView.post(new Runnable() {
                        @Override
                        public void run() {
                            bulletinRefreshFlag = false;
                            bulletinSkipFlag = false;
                            collapseSlidingPanels();
                            bulletinAdapter.setItems(bulletinItemsById.values());
                        }
                    });
                }
            } else if (id == R.id.fl_show_all_member) {
                fitMembersInView();
            } else if (id == R.id.fl_map_switch) {
                toggleMapType();
            } else if (id == R.id.fl_more) {
                // The chat panel is hidden before the media panel is shown anchored, so the two
                // are not open together.
                chatPanel.hide();
                mediaPanel.showAnchored();
            } else if (id == R.id.fl_search_loc) {
                locationSearchView.setVisibility(View.VISIBLE);
                refreshPanels();
            } else if (id == R.id.fl_position) {
                long memberId = groupInfo.getId();
                final Member member = membersById.get(memberId);
                // Does nothing unless the member is known and has a marker on the map.
                if (member == null || pinMarkersById.get(memberId) == null) return;
                // A second tap on an already selected member toggles compass mode instead of
                // centring again.
                if (clusterTracker.isSelected(memberId))
                    updateCompassMode(!isFlagSet());
                else
                    showMember(member, true, false);
            }
        }
    };

    /**
     * A member without a map marker is ignored and the popup stays open.
     */
    private GroupMemberPopup.OnMemberSelectListener memberSelectListener = new GroupMemberPopup.OnMemberSelectListener() {
        @Override
        public void onMemberSelected(GroupMemberPopup helper, Member member) {
            ThreadChecker.assertMainThread();
            if (pinMarkersById.get(member.getId()) != null) {
                // Update the UI.
                helper.dismiss();
                showMember(member, true, false);
            }
        }
    };

    /**
     * 1 << 3 is 8. onRouteEdit assigns it to actionMode, replacing the starting value of 1.
     */
    private static final int MODE_ROUTE = 1 << 3;

    /**
     * Choose between the filtered route and drawing lists and the full caches when panel data is
     * built.
     *
     * When set, routeList is used instead of routesById.values(); showDrawings does the same for
     * drawingList and drawings.
     */
    boolean blinkOn = false, showRoutes = false, pendingUpdate = false;

    /**
     * Receives the media panel's actions. Every handler that touches the view first checks the
     * main thread and that the fragment is still added.
     */
    private GroupMediaSlidingUpPanel.GroupMediaListener mediaPanelListener = new GroupMediaSlidingUpPanel.GroupMediaListener() {

        @Override
        public void onItemClick(
                GroupMediaSlidingUpPanel panel, GroupMemberInfo member) {
            new TrackingInfoPopup2(requireContext(), dialogHost,
                    savedState, member).showPopup(getView());
        }

        @Override
        public void onFilterChanged(boolean showPin, boolean showRoute,
                      boolean showDrawing, boolean showShoutout, long startTime, long endTime,
                      ArrayList<String> filters) {
            // The field is stored before applyDisplayFlags() so it already holds the new route
            // flag when that call runs. The field, not the parameter, is passed on.
            showRoutes = showRoute;
            // The same value 15 is passed to applyFilters() by the date and keyword paths.
            applyDisplayFlags(15,
                    showPin,
                    showRoutes,
                    showDrawing,
                    showShoutout,
                    startTime,
                    endTime,
                    filters);
        }

        @Override
        public void onSearchClick() {
            new Event(requireContext(), dialogHost, mMediaAddedListener)
                    .show(getView());
        }

        @Override
        public void onFilterClick() {
            DateFilterPanel filterPanel = new DateFilterPanel(
                requireContext(),
                dialogHost,
                (startTime, endTime) -> {
                    ThreadChecker.checkMainThread();

                    // The picker may report after the fragment is detached. In that case
                    // requireContext() and getString() would throw, so the callback returns first.
                    if (!isAdded()) return;

                    // only one date range filter is kept at a time
                    FilterItem filter = null;
                    // Only the first date filter found is removed, relying on at most one being
                    // present at any time.
                    for (FilterItem f : mediaPanel.getSearchItems()) {
                        if (f.getType().equals(FilterItem.FilterType.TYPE_DATE)) {
                            filter = f;
                            break;
                        }
                    }

                    if (filter != null) mediaPanel.removeSearchItem(filter);

                    // Both ends are formatted as "MM.dd", so a range from March 5 to March 12
                    // shows as the chip "03.05-03.12".
                    String startString = TimeUtils.formatTimestamp(startTime, "MM.dd");
                    String endString = TimeUtils.formatTimestamp(endTime, "MM.dd");

                    // The date chip replaces any earlier one before the filters are applied again.
                    FilterItem item = new FilterItem(startString + "-" + endString, startTime, endTime, true, true);
                    mediaPanel.addSearchItem(item);

                    applyFilters(15);
                }
            );

            filterPanel.show(getView());
        }

        @Override
        public void onPinMediaClick(GroupMediaSlidingUpPanel panel, Pin pin,
                      GroupMedia media) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            showPinPanel(pin, false, null, true);
        }

        @Override
        public void onPinMediaListClick(GroupMediaSlidingUpPanel panel, Pin pin,
                      GroupMedia media, MediaItemInfo[] imageList) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            ArrayList<PreviewItem> previewList = new ArrayList<>();
            // Stays -1 when the tapped media is not found in imageList, and PreviewFragment.show
            // then receives -1 as the start index.
            int index = -1;

            for (int i = 0; i < imageList.length; i++) {
                GroupMedia mediaIndex = imageList[i].getMedia();
                String date = TimeUtils.formatTimestamp(mediaIndex.getTime(), "yyyy-MM-dd HH:mm");
                // The counter is 1-based: the second of five images gets the suffix " (2/5)" after
                // its "yyyy-MM-dd HH:mm" timestamp.
                date += " (" + (i + 1) + "/" + imageList.length + ")";
                Member member = membersById.get(imageList[i].getMemberId());
                // A member missing from membersById gives a null name, and the preview item is
                // still added.
                String memberName = member != null ? member.getName() : null;
                previewList.add(new PreviewItem(i, memberName, date, imageList[i].getPath(),
                        imageList[i].getThumbnailPath(), mediaIndex, false));

                if (mediaIndex.equals(media)) {
                    index = i;
                }
            }

            // getCreatorId() is unboxed with longValue(), so a pin without a creator id throws a
            // NullPointerException here. isSystem is true only when the pin's creator is the group
            // owner.
            boolean isSystem = pin.getCreatorId().longValue() == currentGroup.getOwnerId();

            PreviewFragment.show(
                index,
                currentGroup,
                isSystem,
                previewList.toArray(new PreviewItem[0])
            );
        }

        @Override
        public void onPostEdit(GroupMediaSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            CreatePostContentFragment.startEditPost(GroupMapFragment.this, groupInfo, currentGroup, post);
        }

        @Override
        public void onPinEdit(
                GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            openPinDetail(pin);
            mediaPanel.hidePanel();
        }

        @Override
        public void onPinDelete(
                GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            FNAlertDialog alertDialog = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog fnAlertDialog) {
                            fnAlertDialog.dismissWithAnimation();
                            PointShareApi.delete(pin, new PinCallback<Pin>() {
                                @Override
                                public void onComplete(ApiError apiError, Pin pin) {
                                    // The delete result arrives asynchronously, after the dialog
                                    // is gone. When the fragment is detached by then, the result
                                    // is dropped and the maps are left unchanged.
                                    if (!isAdded()) return;

                                    if (apiError == null) {
                                        // The pin is removed before the panels are refilled.
                                        // setItems and updateItems read the maps, so reversing the
                                        // order would list the deleted pin again.
                                        addPinToMap(pin, true);
                                        // Drawings come from drawingList when showDrawings is set
                                        // and from the drawings map otherwise. Routes come from
                                        // routeList only when showRoutes is set. Every delete
                                        // path uses this same choice.
                                        mediaPanel.setItems(groupInfo,
                                                pinsById.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                showRoutes ? routeList : routesById.values(),
                                                postsById.values(),
                                                membersById.values());
                                        chatPanel.updateItems(
                                                membersById.values(),
                                                messagesById.values(),
                                                pinsById,
                                                drawings,
                                                routesById,
                                                postsById);

                                        // The detail panel is closed only when it is open on the
                                        // deleted pin. The null check comes before equals()
                                        // because the panel may have no pin.
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(pin)) {
                                            pinPanel.hidePin();
                                        }
                                    } else {
                                        DialogHelper.show(requireContext(),
                                                getString(R.string.msg_delete_group_pin_failed),
                                                apiError);
                                    }
                                }
                            });
                        }
                    });

            alertDialog.show();
        }

        @Override
        public boolean isChallengeSelected(long id) {
            // Members are never reported as shown in the media panel.
            return false;
        }

        @Override
        public boolean isPinSelected(long id) {
            return clusterTracker.isPinShown(id);
        }

        @Override
        public boolean isRouteSelected(long id) {
            return clusterTracker.isRouteShown(id);
        }

        @Override
        public boolean isPostSelected(long id) {
            return clusterTracker.isPostShown(id);
        }

        @Override
        public boolean isDrawingSelected(long id) {
            return clusterTracker.isDrawingShown(id);
        }

        @Override
        public Long getPinCursor() {
            return clusterTracker.getFocusedPinId();
        }

        @Override
        public Long getRouteCursor() {
            return clusterTracker.getFocusedRouteId();
        }

        @Override
        public Long getChallengeCursor() {
            // No member ever counts as focused from this listener.
            return null;
        }

        @Override
        public Long getDrawingCursor() {
            return clusterTracker.getFocusedDrawingId();
        }

        @Override
        public Long getPostCursor() {
            return clusterTracker.getFocusedPostId();
        }

        @Override
        public void onPinOpen(GroupMediaSlidingUpPanel panel, Pin point) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            boolean showOnMap = clusterTracker.isPinShown(point.getId());
            // The detail opens ANCHORED only when the pin is drawn on the map. Otherwise the state
            // passed is null.
            SlidingUpPanelLayout.PanelState state = showOnMap ? SlidingUpPanelLayout.PanelState.ANCHORED : null;
            showPinPanel(point, false, state, true);
        }

        @Override
        public void onDrawingDelete(GroupMediaSlidingUpPanel panel, Drawing drawing) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            // Deletion works on the stored drawing found by id, and unknown ids do nothing. The
            // map is updated from the instance returned by the server callback.
            Drawing existing = drawings.get(drawing.getId());
            if (existing == null) return;

            //Showing delete alert for confirm to delete drawing
            FNAlertDialog alert = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_drawing_delete_title))
                    .setContentText(getString(R.string.alert_drawing_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog fnAlertDialog) {
                            fnAlertDialog.dismissWithAnimation();

                            DrawingShareApi.delete(existing, new ChatItem<Drawing>() {
                                @Override
                                public void onComplete(ApiError error, Drawing groupItem) {
                                    if (!isAdded()) return;

                                    if (error == null) {
                                        // The panels are refilled only after the drawing has left
                                        // the maps, for the same reason as in the pin delete.
                                        addDrawing(groupItem);
                                        mediaPanel.setItems(groupInfo,
                                                pinsById.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                showRoutes ? routeList : routesById.values(),
                                                postsById.values(),
                                                membersById.values());
                                        chatPanel.updateItems(
                                                membersById.values(),
                                                messagesById.values(),
                                                pinsById,
                                                drawings,
                                                routesById,
                                                postsById);
                                    } else {
                                        DialogHelper.show(requireContext(),
                                                getString(R.string
                                                        .msg_delete_group_drawing_failed),
                                                error);
                                    }
                                }
                            });
                        }
                    });

            alert.show();
        }

        @Override
        public void onPostShare(GroupMediaSlidingUpPanel panel, GroupPost groupPost) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            GroupSharePopup popup = new GroupSharePopup(requireContext(), dialogHost, currentGroup, groupInfo,groupPost,
                    () -> {
                        // A plain-text share through the system chooser carries only the item's
                        // share link. The subject and the chooser title use the same string.
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_link_title));
                        share.putExtra(Intent.EXTRA_TEXT, groupPost.getShareLink());
                        startActivity(Intent.createChooser(share, getString(R.string.route_share_link_title)));
                    }
            );

            popup.show(getView());
        }

        @Override
        public void onRouteShare(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            // The share link is read from the stored route, not from the panel's copy. A route no
            // longer stored shows no popup.
            Route route2 = routesById.get(route.getId());
            if (route2 == null) return;

            GroupSharePopup popup =
                    new GroupSharePopup(requireContext(), dialogHost, currentGroup, groupInfo, route2,
                            () -> {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_link_title));
                                share.putExtra(Intent.EXTRA_TEXT, route2.getShareLink());
                                startActivity(Intent.createChooser(share, getString(R.string.route_share_link_title)));
                            }
                    );

            popup.show(getView());
        }

        @Override
        public void onPinShare(GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            GroupSharePopup popup =
                    new GroupSharePopup(requireContext(), dialogHost, currentGroup, groupInfo, pin,
                            () -> {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                                share.putExtra(Intent.EXTRA_TEXT, pin.getShareLink());
                                startActivity(Intent.createChooser(share, getString(R.string.point_share_link_title)));
                            }
                    );

            popup.show(getView());
        }

        @Override
        public void onRouteOpen(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            Route route2 = routesById.get(route.getId());
            if (route2 == null) return;

            long id = route2.getId();
            // This toggles visibility: a route already drawn is hidden, any other route is shown.
            if (clusterTracker.isRouteShown(id)) {
                hideRoute(route2);
            } else {
                focusRoute(route2);
            }
        }

        @Override
        public void onRouteDelete(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            Route route2 = routesById.get(route.getId());
            if (route2 == null) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_route_delete_title))
                    .setContentText(getString(R.string.alert_route_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(fnAlertDialog -> {
                        fnAlertDialog.dismissWithAnimation();

                        // The cast gives the lambda its target type, ChangeCallback<Route>.
                        RouteShareApi.delete(route2, (ChangeCallback<Route>) (error, result) -> {
                            if (!isAdded()) return;

                            if (error == null) {
                                removeRoute(result);
                                mediaPanel.setItems(
                                        groupInfo,
                                        pinsById.values(),
                                        showDrawings ? drawingList : drawings.values(),
                                        showRoutes ? routeList : routesById.values(),
                                        postsById.values(),
                                        membersById.values()
                                );

                                chatPanel.updateItems(
                                        membersById.values(),
                                        messagesById.values(),
                                        pinsById,
                                        drawings,
                                        routesById,
                                        postsById
                                );
                            } else {
                                DialogHelper.show(requireContext(),
                                        getString(R.string.msg_delete_group_route_failed), error);
                            }
                        });
                    }).show();
        }

        @Override
        public void onRouteEdit(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            // Edits act on the stored instance looked up by id, not on the object the panel passed
            // in. An id no longer in routesById is ignored.
            Route route2 = routesById.get(route.getId());
            if (route2 == null) return;

            editingRoute = route2;
            clearSelection();
            // hide the route's own overlays while it is being edited
            ArrayList<MapPolyline> overlayList = routeOverlays.getAll(route2.getId());
            // getAll can return null for a route with no overlays, so nothing is hidden in that
            // case.
            if (overlayList != null) {
                for (MapPolyline overlay : overlayList) {
                    overlay.setVisible(false);
                }
            }

            createRouteView.reset();
            try {
                int color = Color.parseColor(route2.getColor());
                createRouteView.setRouteColor(color);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            ArrayList<GeoPoint> points = route2.getPoints();
            // The points are copied into an array for setRoutePoints(). The same loop feeds every
            // point into the bounds builder used for the camera move below.
            GeoPoint[] originPoints = new GeoPoint[points.size()];
            for (int i = 0; i < points.size(); i++) {
                originPoints[i] = points.get(i);
                builder.include(originPoints[i]);
            }
            createRouteView.setRoutePoints(originPoints);
            // The route's name is held here while it is being edited.
            pendingText = route2.getName();
            // The mode is switched before refreshPanels() so the panels are rebuilt for route
            // editing rather than for the previous mode.
            actionMode = MODE_ROUTE;
            refreshPanels();
            mediaPanel.hidePanel();

            // The bounds are collected whether or not the map is ready. When map is still null the
            // edit view is set up but the camera stays where it is.
            if (map != null) {
                LatLngBounds bounds = builder.build();
                // Camera padding is one fifth of the map's shorter side. On a 1080 x 1920 view
                // that is 1080 / 5 = 216 pixels on every edge around the route's bounds.
                int size = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, size));
            }
        }

        @Override
        public void onDrawingOpen(GroupMediaSlidingUpPanel panel, Drawing drawing) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            Drawing existing = drawings.get(drawing.getId());
            if (existing == null) return;

            long id = existing.getId();
            // Works like the route toggle, on drawings stored by id.
            if (clusterTracker.isDrawingShown(id)) {
                clearDrawing(existing);
            } else {
                focusDrawing(existing);
            }
        }

        @Override
        public void onDrawingShare(GroupMediaSlidingUpPanel panel, Drawing drawing) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            Drawing existing = drawings.get(drawing.getId());
            if (existing == null) return;

            GroupSharePopup popup =
                    new GroupSharePopup(requireContext(), dialogHost, currentGroup, groupInfo,existing,
                    () -> {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.drawing_share_link_title));
                        share.putExtra(Intent.EXTRA_TEXT, existing.getShareLink());
                        startActivity(Intent.createChooser(share, getString(R.string.drawing_share_link_title)));
                    }
            );

            popup.show(getView());
        }

        @Override
        public void onPostLongPress(GroupMediaSlidingUpPanel panel, GroupPost groupPost) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            long id = groupPost.getId();
            // A post already shown goes to applyPendingItem(). Any other post opens its detail
            // with false.
            if (clusterTracker.isPostShown(id)) {
                applyPendingItem(groupPost);
            } else {
                showRoute(groupPost, false);
            }
        }

        @Override
        public void onPostOpen(GroupMediaSlidingUpPanel panel, GroupPost groupPost) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            showRoute(groupPost, true);
        }

        @Override
        public void onPostDelete(GroupMediaSlidingUpPanel panel, GroupPost groupPost) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            FNAlertDialog alertDialog = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_post_delete_title))
                    .setContentText(getString(R.string.alert_post_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog fnAlertDialog) {
                            fnAlertDialog.dismissWithAnimation();
                            PostRepository.delete(groupPost, new ChallengeCallback<GroupPost>() {

                                @Override
                                public void onComplete(ApiError error, GroupPost groupItem) {
                                    if (!isAdded()) return;

                                    if (error == null) {
                                        // The post leaves the maps before setItems and updateItems
                                        // read them again.
                                        removePostView(groupItem);
                                        mediaPanel.setItems(groupInfo,
                                                pinsById.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                showRoutes ? routeList : routesById.values(),
                                                postsById.values(),
                                                membersById.values());
                                        chatPanel.updateItems(
                                                membersById.values(),
                                                messagesById.values(),
                                                pinsById,
                                                drawings,
                                                routesById,
                                                postsById);

                                        // The post panel is hidden only when it is showing the
                                        // deleted post.
                                        if (!postPanel.isHidden() && postPanel.getCurrentPost() != null && postPanel.getCurrentPost().equals(groupItem)) {
                                            postPanel.hidePanel();
                                        }
                                    } else
                                        DialogHelper.show(requireContext(),
                                                getString(R.string
                                                        .msg_delete_post_failed),
                                                error);
                                }
                            });
                        }
                    });

            alertDialog.show();
        }

        // The event actions are accepted and ignored on this screen.
        @Override
        public void onChallengeEdit(GroupMediaSlidingUpPanel panel, Challenge event) {}

        @Override
        public void onChallengeShare(GroupMediaSlidingUpPanel panel, Challenge event) {}

        @Override
        public void onChallengeLongPress(GroupMediaSlidingUpPanel panel, Challenge event) {}

        @Override
        public void onChallengeOpen(GroupMediaSlidingUpPanel panel, Challenge event) {}

        @Override
        public void onChallengeDelete(GroupMediaSlidingUpPanel panel, Challenge event) {}
    };
    private MapController secondaryMap = null;
    private boolean filterAllOnIdle = false;
    private boolean filterPinsOnLoad = false;
    boolean filterRoutesOnLoad = false;
    private boolean filterPostsOnLoad = false;
    private Long pendingPinId = null;
    private Long pendingRouteId = null;
    private Long pendingDrawingId = null;
    private Long pendingPostId = null;

    /**
     * A keyword entered in the search popup becomes a text filter chip, and the filters are
     * applied again with the same value 15.
     */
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
        public void onDrawerOpened() {
            presenter.showGuide(1);
        }

        @Override
        public void onChannelsChanged(ArrayList<Group> channels) {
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

        @Override
        public void onFunctionSelected(GroupView.FunctionType type) {
            // The dashcam tile has nothing to start; the other two do what the create menu's
            // route and the search button do.
            if (type == GroupView.FunctionType.FUNCTION_DRAW_LINE) {
                presenter.closeDrawer();
                clearRouteOverlay2();
                startCreatingRoute();
            } else if (type == GroupView.FunctionType.FUNCTION_SEARCH_LOCATION) {
                presenter.closeDrawer();
                clickListener.onClick(containerFrame3);
            }
        }
    };
    private MemberListCallback<Group, Member> mMemberLoadListener = new MemberListCallback<Group, Member>() {
        @Override
        public void onResult(ApiError error, Group channel, ArrayList<Member> users) {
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
    private ChatListCallback<Group> mChatsListener = new ChatListCallback<Group>() {
        @Override
        public void onResult(ApiError error, Group channel, ArrayList<Chat> chats) {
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
    private ChatListCallback<Group> mBulletinsListener = new ChatListCallback<Group>() {
        @Override
        public void onResult(ApiError error, Group channel, ArrayList<Chat> collection) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null)
                refreshBulletins(collection);
        }
    };

    /**
     * 標記點資料更新完成之後更新頁面
     */
    private PinListCallback<Group> mPinsListener = new PinListCallback<Group>() {
        @Override
        public void onResult(ApiError error, Group channel, ArrayList<Pin> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                refreshChannelPinsView(channel, items);
            }

            // The filter runs even when the load failed, so it is applied to whatever pins are
            // already held.
            if (filterPinsOnLoad) applyFilters(1);
            // The pending pin is cleared only when a loaded pin matches it and the map exists, so
            // an id that is not found stays pending for the next load.
            if (pendingPinId != null && map != null) for (Pin item : pinsById.values()) {
                if (item.getId() != pendingPinId) continue;
                pendingPinId = null;
                showPinPanel(item, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
                break;
            }
        }
    };

    /**
     * 路線資料加載完成之後更新頁面
     */
    private RouteListCallback<Group> mRoutesListener = new RouteListCallback<Group>() {
        @Override
        public void onResult(ApiError error, Group channel, ArrayList<Route> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null)
                refreshChannelRoutesView(channel, items);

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
    private DrawingListCallback<Group> mDrawingsListener = new DrawingListCallback<Group>() {
        @Override
        public void onResult(ApiError error, Group channel, ArrayList<Drawing> items) {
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
    private PostListCallback<Group> mPostsListener = new PostListCallback<Group>() {
        @Override
        public void onResult(ApiError error, Group channel, ArrayList<GroupPost> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                refreshChannelPostsView(channel, items);
            }

            // The post filter bit 8 is applied after each post load when filterPostsOnLoad is set,
            // including failed loads.
            if (filterPostsOnLoad) applyFilters(8);
            // Unlike pins, routes and drawings, a pending post is shown without a map check,
            // because showing a post does not focus the map.
            if (pendingPostId != null) for (GroupPost item : postsById.values()) {
                if (item.getId() != pendingPostId) continue;
                pendingPostId = null;
                showRoute(item, true);
                break;
            }
        }
    };

    /**
     * 標記資料更新完成之後更新頁面
     */
    private PinListCallback<Group> mPinsReloadListener = new PinListCallback<Group>() {
        @Override
        public void onResult(ApiError error, Group channel, ArrayList<Pin> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                refreshChannelPinsView(channel, items);
            }
        }
    };

    /**
     * 路線資料更新完成之後更新頁面
     */
    private RouteListCallback<Group> mRoutesLoadListener = new RouteListCallback<Group>() {
        @Override
        public void onResult(ApiError error, Group channel, ArrayList<Route> items) {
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
    private DrawingListCallback<Group> mDrawingsLoadListener = new DrawingListCallback<Group>() {
        @Override
        public void onResult(ApiError error, Group channel, ArrayList<Drawing> items) {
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
    private PostListCallback<Group> mPostsReloadListener = new PostListCallback<Group>() {
        @Override
        public void onResult(ApiError error, Group channel, ArrayList<GroupPost> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                refreshChannelPostsView(channel, items);
            }
        }
    };
    private ResultCallback2<GroupInfo> mChannelsListener = new ResultCallback2<GroupInfo>() {
        @Override
        public void onResult(ApiError error, GroupInfo info, ArrayList<Group2> items) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            if (error == null) {
                // The map is cleared only on success, so a failed load keeps the previous
                // channels.
                groupById.clear();
                for (Group2 item : items) {
                    if (!(item instanceof Group)) continue;
                    // Only rooms of type CHANNEL go into groupById, but the tracking check below
                    // applies to any Channel.
                    if (item.getType().equals(GroupRoles.GroupType.CHANNEL))
                        groupById.put(item.getId(), (Group) item);
                    // activeTrackingGroup is not reset here, so with no tracking channel it keeps
                    // its earlier value; with several, the last one in the list wins.
                    if (((Group) item).isTracking())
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
            createTrackingView.setElapsedTime(elapsed);
        }

        @Override
        public void onTrackingUpdate(TrackPoint point, float distance, long elapsed) {
            // Updates that carry no point are ignored, so the distance and altitude keep their
            // last values.
            if (point == null) return;
            // Points are drawn only while the tracking view is in state 1; elapsed time is still
            // updated on every tick.
            if (createTrackingView.getTrackingState() == 1) {
                createTrackingView.addLocation(false, new GeoPoint(point.getLatitude(), point.getLongitude()));
                createTrackingView.setAltitude(point.getAltitude());
                createTrackingView.setDistance(distance);
            }
        }
    };
    private FrameLayout mapControlsFrame;
    private GroupViewManager mapHelper;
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
            clearRouteOverlay2();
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
                clearRouteOverlay2();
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
    private MapController.OnCameraMoveStartedListener mCameraMoveListener = new MapController.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            ThreadChecker.assertMainThread();
            if (reason == 1) {
                resetSelectionState();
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
            if (!cameraAnimating && (actionMode & 2) != 2) containerFrame3.setVisibility(View.VISIBLE);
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
                    showPinPanel(markerItem.getPin(), false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
                    break;
                default:
                    break;
            }
            return true;
        }
    };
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
            // When state is true, pins with a location get a marker unless they already have one
            // in hiddenItems. When state is false, every pin marker is removed. The cluster is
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
            new BackgroundTask2(new BackgroundTask() {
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
                    new BackgroundTask2(new BackgroundTask() {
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
            refreshPanels();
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
            new BackgroundTask2(new BackgroundTask() {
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
    private GroupMember selectedMember;
    private View anchorView;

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
                    if (GroupViewManager.isWithinRange(item.pin, groupInfo.getId())) {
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
                                    showCheckInNotification(item.pin, name, message);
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
                    if (!clusterTracker.hasRoute(routeId)) {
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
                    if (hiddenItems.containsKey(pin.getId()))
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
                    if (hiddenItems.containsKey(pin.getId()))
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
                MapMarker item = hiddenItems.get(pinId);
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
                MapMarker item = hiddenItems.get(pinId);
                if (item != null && item.isExpanded()) {
                    // A pinned pin stays out of the cluster; only its highlight is cleared.
                    if (!clusterTracker.isPinned(pinId)) {
                        item.refreshVisibility();
                        refreshClusters = true;
                    }
                    mPinOverlay.setHighlighted(item, false);
                }
            }
            for (Long drawingId : drawingsRemoved) {
                MapOverlay overlay = drawingOverlays.get(drawingId);
                if (overlay != null && !clusterTracker.hasDrawing(drawingId)) {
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
                        if (clusterTracker.isHidden(routeId)) {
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
                MapMarker item = hiddenItems.get(id);
                if (item != null && !item.isSelected()) {
                    item.setVisible(false);
                    mPinOverlay.setSelected(item, true);
                    refreshClusters = true;
                }
            }
            for (Long pinId : removed) {
                MapMarker item = hiddenItems.get(pinId);
                if (item != null && item.isSelected()) {
                    if (!clusterTracker.hasPoint(pinId)) {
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
                MapMarker item = pinMarkersById.get(memberId);
                if (item != null && !item.isSelected()) {
                    routeOverlay.setSelected(item, true);
                }
            }
            for (Long memberId : removed) {
                MapMarker item = pinMarkersById.get(memberId);
                if (item != null && item.isSelected()) {
                    routeOverlay.setSelected(item, false);
                }
            }
            // Compass mode follows the current user; once the user is no longer selected, it is
            // turned off.
            if (!clusterTracker.isSelected(groupInfo.getId())) {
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
                if (overlay != null && !clusterTracker.isFocused(id)) {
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
            if(clusterListener != null) {
                clusterListener.setRedoEnabled(canRedo);
                clusterListener.setUndoEnabled(canUndo);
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

            clearRouteOverlay2();

            mDroppedPinItem = new MapMarker(location);
            refreshDrawingCluster();
        }

        @Override
        public void onDismiss() {
            refreshPanels();
        }
    };

    /**
     * The values are distinct bits, but actionMode is only ever assigned one of them at a time
     * here.
     */
    private static final int MODE_IDLE = 0x01;
    private static final int MODE_CREATING_PIN = 0x02;
    private static final int MODE_CREATING_ROUTE = 0x08;
    private static final int MODE_TRACKING = 0x40;
    MapMarker selectedMarker;
    private GroupView mapPresenter;
    private View overlayView;
    private ArrayList<GroupMedia> chatList = new ArrayList<>();
    AudioPlayListener voiceListener = new AudioPlayListener() {

        @Override
        public void onCancelRequested(AudioRecorder recorder) {
            ThreadChecker.checkThread();
            dataLoader.recording = true;
            dataLoader.cancelled = true;
        }

        @Override
        public void onRecordAborted(AudioRecorder recorder) {
            ThreadChecker.checkThread();
            dataLoader.recording = false;
            chatPanel.onRecordingEnded();
            dataLoader.progress = 0;
        }

        @Override
        public void onLevelChanged(int level) {
            ThreadChecker.checkThread();
            dataLoader.volume = level;
            dataLoader.progress = level;
        }

        @Override
        public void onRecordCompleted(AudioRecorder recorder, String fullName) {
            ThreadChecker.checkThread();
            // move the recording to the fixed temp file, keep the original path if that fails
            File originFile = new File(fullName);
            // Every recording goes to the same fixed name under the voice folder, so each new one
            // replaces the previous temp file.
            File inputFile = new File(MyApplication.storagePath + "voice/", "tempAudio.wav");
            if (inputFile.getParentFile().exists() || inputFile.getParentFile().mkdirs()) {
                // Any earlier temp file is deleted first, since File.renameTo may fail onto an
                // existing target; if the delete or rename fails, the recording stays at its
                // original path so the import still gets a file.
                if (inputFile.exists() && !inputFile.delete()) {
                    inputFile = originFile;
                } else if (!originFile.renameTo(inputFile)) {
                    inputFile = originFile;
                }
            } else {
                inputFile = originFile;
            }

            dataLoader.recording = false;
            chatPanel.onRecordingEnded();
            dataLoader.progress = 0;
            // Removing at i shifts the next element into slot i, so i-- makes the loop check that
            // slot again; afterwards chatList holds no AudioCache, and at most one is added back
            // per recording.
            for (int i = 0; i < chatList.size(); i++) {
                if (chatList.get(i) instanceof AudioCache) {
                    chatList.remove(i);
                    i--;
                }
            }
            // inputFile is reassigned above, so the callback needs an effectively final copy.
            File finalInputFile = inputFile;
            DrawingExporter.importMediaFiles(new File[]{finalInputFile}, new GroupCallback() {
                @Override
                public void onResult(ApiError error, ArrayList<GroupMedia> cts) {
                    // On error nothing is sent and the waiting dialog is not shown; the old voice
                    // item has already been removed from chatList. On success the list is read at
                    // index 0, so it must not be empty.
                    if (error != null) return;
                    GroupMedia ct = cts.get(0);

                    currentUser = ct;
                    dataLoader.voiceItem = ct;
                    // A non-voice result still becomes voiceItem and still triggers sending; it
                    // just isn't added to chatList.
                    if (currentUser instanceof AudioCache) {
                        chatList.add(ct);
                    }
                    sendPendingMessages();
                }
            });
        }

        @Override
        public void onRecordStopped(AudioRecorder recorder, String fullName) {
            ThreadChecker.checkThread();
            File originFile;
            File inputFile;
            // The cancelled flag set in onCancelRequested decides here whether the file is
            // imported at all.
            if (!dataLoader.cancelled) {
                originFile = new File(fullName);
                File inputFile1 = new File(MyApplication.storagePath + "voice/", "tempAudio.wav");
                // The && chain short-circuits, so the rename is tried only when the folder exists
                // and no old temp file is left; originFile points at the temp file only if the
                // rename succeeded.
                if ((inputFile1.getParentFile().exists() || inputFile1.getParentFile().mkdirs())
                        && (!inputFile1.exists() || inputFile1.delete()) && originFile.renameTo(inputFile1)) {
                    originFile = inputFile1;
                }
                inputFile = originFile;
            } else {
                inputFile = null;
                dataLoader.volume = 0;
            }
            dataLoader.recording = false;
            chatPanel.onRecordingEnded();
            dataLoader.progress = 0;
            for (int i = 0; i < chatList.size(); i++) {
                if (chatList.get(i) instanceof AudioCache) {
                    chatList.remove(i);
                    i--;
                }
            }
            if (inputFile != null) {
                DrawingExporter.importMediaFiles(new File[]{inputFile}, new GroupCallback() {
                    @Override
                    public void onResult(ApiError error, ArrayList<GroupMedia> cts) {
                        if (error != null) return;
                        GroupMedia ct = cts.get(0);

                        currentUser = ct;
                        dataLoader.voiceItem = ct;

                        if (ct instanceof AudioCache) {
                            chatList.add(ct);
                        }
                        sendPendingMessages();
                    }
                });
            } else {
                // A cancelled recording still sends what is left in chatList, minus any voice
                // items.
                sendPendingMessages();
            }
        }
    };
    private AppDataStore.StatusListener statusListener = new AppDataStore.StatusListener() {
        @Override
        public void onStatus(AppDataStore.DownloadType type, AppDataStore.DownloadStatus status) {
            Logger.log(TAG, "onStatus(), type = " + type + ", status = " + status);
            // Only START and IDLE change the animation, and only while the media popup is showing;
            // audioGuideView is then cast to AudioGuideItemView.
            if (isMediaPopupShowing() && type != AppDataStore.DownloadType.AUDIO_GUIDE
                    && status == AppDataStore.DownloadStatus.START) {
                ((AudioGuideItemView) audioGuideView).startAnimation();
            } else if (isMediaPopupShowing() && type != AppDataStore.DownloadType.AUDIO_GUIDE
                    && status == AppDataStore.DownloadStatus.IDLE) {
                ((AudioGuideItemView) audioGuideView).stopAnimation();
            }
        }
    };

    private void updatePointToggleText() {
        ThreadChecker.checkThread();
        // Needs an attached context; the label follows allPinsVisible.
        titleText.setText(getContext()
                .getString(allPinsVisible ? R.string.btn_hide_point : R.string.btn_show_point));
    }

    /**
     * The pin grid goes first. The distance label and the dropped marker are removed only while
     * mPinOverlay exists, but mDroppedPinItem is cleared either way, and the pin markers are
     * refreshed even when nothing was removed.
     */
    private void removeSelectedMarker() {
        View view = pinGridView;
        if (view != null) {
            RelativeLayout container = mapContainer;
            if (container != null) {
                container.removeView(view);
            }
            pinGridView = null;
        }
        if (mDroppedPinItem != null) {
            if (mPinOverlay != null) {
                DistanceLabel label = distanceDialog;
                if (label != null) {
                    label.remove();
                    distanceDialog = null;
                }
                mPinOverlay.removeMarker(mDroppedPinItem);
            }
            mDroppedPinItem = null;
        }
        refreshDrawingCluster();
    }

    private void loadVisibleRegion() {
        ThreadChecker.checkThread();
        MapController controller = map;
        // With no map controller, no region is loaded.
        if (controller == null) return;
        AbstractProjection projection = controller.getProjection();
        // Screen corners are taken from drawerView's size, not the map's. The order is top-left,
        // top-right, bottom-left, but the task receives top-left, bottom-left, top-right.
        GeoPoint nLatLng = projection.fromScreenPoint(new Point(0, 0));
        GeoPoint mLatLng = projection.fromScreenPoint(new Point(drawerView.getWidth(), 0));
        GeoPoint mLatLng2 = projection.fromScreenPoint(new Point(0, drawerView.getHeight()));
        new Thread(new DrawingCreateTask(this, nLatLng, mLatLng2, mLatLng)).start();
    }

    private void saveMembersLastLocation() {
        // work on a copy, the markers may change on the UI thread meanwhile
        final HashMap<Long, MapMarker> markers = new HashMap<>(pinMarkersById);
        new RealmThread(new BackgroundTask() {
            @Override
            public void run() {
                ThreadChecker.Timing timing = ThreadChecker.startTiming();
                for (Map.Entry<Long, MapMarker> entry : markers.entrySet()) {
                    long userId = entry.getKey();
                    GeoPoint location = entry.getValue().getLatLng();
                    Member user = membersById.get(userId);
                    if (user != null) {
                        user.setLastLocation(com.alrivel.doweing.challenge.GeoPoint.fromGeoPoint(location));
                    }
                }
                timing.log(TAG, "saveMembersLastLocation");
            }
        }).start();
    }

    private void sendPendingMessages() {
        ThreadChecker.checkThread();
        // The waiting dialog is shown before the connection check and hidden here only when there
        // is no network.
        showWaitingDialog();
        ConnectionReceiver.checkConnection(requireContext(), new ConnectionReceiver.Callback() {
            @Override
            public void onResult(boolean connected) {
                if (connected) {
                    ArrayList<GroupPendingState> list = new ArrayList<>();
                    for (GroupMedia content : chatList) {
                        list.add(new GroupPendingState(true, content));
                    }
                    // Every item goes out marked new. The last argument is 100 per item, e.g.
                    // three items give 300; an empty chatList gives an empty list and 0.
                    uploadPinPhotos(list, 0, 0, list.size() * 100);
                } else {
                    hideWaitingDialog();
                    DialogHelper.showAlert(requireContext(),
                            getString(R.string.msg_send_photo_failed),
                            getString(R.string.msg_no_network));
                }
            }
        });
    }

    private void fitMembersInView() {
        ThreadChecker.checkThread();
        clearSelection();
        ArrayList<Long> members = sessionManager.getMemberIds(currentGroup);
        boolean found = false;
        PinFilter.LatLngBoundsBuilder boundsBuilder = new PinFilter.LatLngBoundsBuilder();
        // For personal, secret and closed groups only the session's member ids count; other types
        // use every known member. Either way only members with a marker widen the bounds.
        if (currentGroup.getType() == GroupType.PERSONAL
                || currentGroup.getType() == GroupType.SECRET
                || currentGroup.getType() == GroupType.CLOSED) {
            for (Long uid : members) {
                final MapMarker marker = pinMarkersById.get(uid);
                if (marker != null) {
                    boundsBuilder.include(new GeoPoint(marker.getLatLng().latitude, marker.getLatLng().longitude));
                    found = true;
                }
            }

        } else {
            for (Long uid : membersById.keySet()) {
                final MapMarker marker = pinMarkersById.get(uid);
                if (marker != null) {
                    boundsBuilder.include(new GeoPoint(marker.getLatLng().latitude, marker.getLatLng().longitude));
                    found = true;
                }
            }
        }

        if (found) {
            // cameraAnimating stays true until the animation finishes or is cancelled.
            cameraAnimating = true;
            PinFilter bounds = boundsBuilder.build();
            // Padding is a fifth of the shorter map side, e.g. 1080 x 1920 gives 216.
            int padding = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), new MapController.AnimationListener() {
                @Override
                public void onCancel() {
                    cameraAnimating = false;
                }

                @Override
                public void onFinish() {
                    cameraAnimating = false;
                }
            });
        }

        // The frame is hidden even when no marker was found and the camera did not move.
        containerFrame3.setVisibility(View.GONE);
    }

    private void showPinSelector() {
        ThreadChecker.checkThread();
        // Nothing opens if a popup is already showing or there are no audio guide items.
        if (isMediaPopupShowing() || drawingItems.size() == 0) return;

        AudioGuideItemView dialog = new AudioGuideItemView(requireActivity());
        dialog.setCallback(new AudioGuideItemView.Listener() {
            @Override
            public void onPinSelected(Pin pin) {
                ThreadChecker.checkThread();
                showPinPanel(pin, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
            }

            @Override
            public void onDismiss() {
                ThreadChecker.checkThread();
                // The entry button comes back only if audio guide items remain.
                audioGuideLayout.setVisibility(drawingItems.size() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        dialog.show();
        audioGuideView = dialog;

        ArrayList<Pin> pins = new ArrayList<>();
        for (MediaItem item : drawingItems) pins.add(item.pin);
        ((AudioGuideItemView) audioGuideView).setPins(pins);
        audioGuideLayout.setVisibility(View.GONE);
    }

    private void showMemberSelector() {
        ThreadChecker.checkThread();
        // The selector opens only when the group is not in the joined list, no member popup is
        // showing, and a cluster item is pending.
        if (!AccountManager.getInstance().getJoinedGroupIds().contains(currentGroup.getId())
                && !isMemberPopupShowing() && hasPendingClusterItem()) {
            CheckInItemView dialog = new CheckInItemView(requireContext(), groupInfo, membersById.values());
            dialog.setListener(new CheckInItemView.Listener() {
                @Override
                public void onPinFocused(Pin pin) {
                    ThreadChecker.checkThread();
                    showPinPanel(pin, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
                }

                @Override
                public void onMemberCheckedIn(Pin pin, Member user) {
                    ThreadChecker.checkThread();
                    if (!pinPanel.isHidden()) {
                        pinPanel.updatePinDetails(pin, membersById.values());
                        pinPanel.updateMembers(pin, membersById.values());
                        pinPanel.updateCheckInState(pin);
                    }
                    // Any chat entry with this pin's id is removed before the new check-in message
                    // is sent.
                    removeChatById(pin.getId());
                    GroupInfo m = membersById.get(user.getId());
                    // A member missing from membersById gives an empty name, not a failure.
                    final String name = ((m != null ? m.getName() : ""));
                    // The message embeds the member name, the pin title and the pin id in
                    // brackets.
                    final String text = name + " 在「" + pin.getTitle() + "」手動簽到" + " [" + pin.getId() + "]";

                    openPostDetail(currentGroup.getId(), user.getId(), text);
                }

                @Override
                public void onPinRemoved(Pin pin) {
                    ThreadChecker.checkThread();
                    removeChatById(pin.getId());
                }

                @Override
                public void onPinDetail(Pin pin) {
                    ThreadChecker.checkThread();
                    showPinDialog(pin);
                }

                @Override
                public void onDismiss() {
                    ThreadChecker.checkThread();
                    audioGuideLayout2.setVisibility(hasPendingClusterItem() ? View.VISIBLE : View.GONE);
                }
            });
            dialog.show();
            actionView = dialog;

            ArrayList<Pin> pins = new ArrayList<>();
            for (MediaItem item : clusterItems) {
                // Pins hidden in clusterManager are left out of the list.
                if (clusterManager.isHidden(item.pin.getId())) continue;
                pins.add(item.pin);
            }
            ((CheckInItemView) actionView).setItems(pins);
            audioGuideLayout2.setVisibility(View.GONE);
        }
    }

    final void startSharing() {
        chatPanel.close();
        clearSelection();
        actionMode = MODE_CREATING_PIN;
        refreshPanels();
    }

    /**
     * Unlike startSharing, this also resets the route view and drops pendingText.
     */
    final void startCreatingRoute() {
        chatPanel.close();
        clearSelection();
        createRouteView.reset();
        pendingText = null;
        actionMode = MODE_CREATING_ROUTE;
        refreshPanels();
    }

    final void startTracking() {
        Group2 trackingGroup = activeTrackingGroup;
        // Only one group can track at a time. If another group is tracking, a toast naming it is
        // shown and the mode stays unchanged.
        if (trackingGroup != null && trackingGroup.getId() != currentGroup.getId()) {
            ToastHelper.showToast(requireContext(),
                    getResources().getString(R.string.alert_start_tracking_exist)
                            .replace("${GroupName}", activeTrackingGroup.getName()), 0).show();
        } else {
            chatPanel.close();
            clearSelection();
            pendingText = null;
            actionMode = MODE_TRACKING;
            refreshPanels();
        }
    }

    /**
     * A second call re-shows the existing dialog and does not create another.
     */
    private void showWaitingDialog() {
        ThreadChecker.checkThread();
        if (overlayWidget == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            overlayWidget = dialog;
        } else {
            overlayWidget.show();
        }
    }

    /**
     * Unlike showWaitingDialog, an existing dialog is left as it is and not shown again.
     */
    private void showProgressDialog() {
        ThreadChecker.checkThread();
        if (progressDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            progressDialog = dialog;
        }
    }

    private void hideWaitingDialog() {
        ThreadChecker.checkThread();
        if (overlayWidget != null) {
            // The dialog is reset before it is dismissed and then dropped, so the next show builds
            // a new one.
            overlayWidget.reset();
            overlayWidget.dismiss();
            overlayWidget = null;
        }
    }

    final void hideProgress() {
        ThreadChecker.checkThread();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    final void dismissProgress() {
        hideProgress();
    }

    private void clearSelection() {
        ThreadChecker.checkThread();
        clusterTracker.clearAll();
    }

    /**
     * Clears only the pinned entries; the selected ones are kept.
     */
    private void pauseMapController() {
        ThreadChecker.checkThread();
        clusterTracker.clearPinned();
    }

    private void resetSelectionState() {
        ThreadChecker.checkThread();
        clusterTracker.clearSelected();
    }

    private HashMap<Long, MapMarker> pinMarkers = new HashMap<>();
    private View headerView;
    private MediaItemAdapter mediaItemAdapter;
    private boolean pinsFiltered = false;
    private boolean mediaFiltered = false;

    private void saveRoute() {
        ThreadChecker.checkMainThread();

        // The color int is ARGB, so its hex form puts alpha in the first two characters, and
        // substring(2, 8) keeps only RRGGBB. Example: 0xFF3366CC gives "ff3366cc", then "#3366cc".
        // This relies on toHexString producing exactly eight digits.
        String routeColor = String.format("#%s", Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8));
        String title = getTitleBar().getEditTitleText();
        // An empty title falls back to the hint text.
        if (title.length() == 0) {
            title = getTitleBar().getEditTitleHintText();
        }
        if (editingRoute == null) {
            // Case 1 - Create New
            createRoute(title, null, routeColor, createRouteView.getRoutePoints());
        } else {
            // Case 2 - Update Editing
            RouteShareApi.updateRoute(editingRoute, title, null, null, routeColor, createRouteView.getRoutePoints(), new RouteUpdateCallback<Route>() {
                @Override
                public void onResult(ApiError error, Route route) {
                    ThreadChecker.checkMainThread();

                    // The result can arrive after the fragment is detached. Returning here keeps
                    // requireContext and getString from being called without a host.
                    if (!isAdded()) {
                        return;
                    }
                    if (error == null) {
                        // The existing lines are changed in place to the returned color and points
                        // instead of being recreated. They are made visible again in both
                        // outcomes.
                        if (editingRoute != null) {
                            ArrayList<MapPolyline> oldLines = routeOverlays.get(editingRoute.getId());
                            if (oldLines != null) {
                                for (MapPolyline oldLine : oldLines) {
                                    oldLine.setColor(Color.parseColor(route.getColor()));
                                    oldLine.setPoints(route.getPoints());
                                    oldLine.setVisible(true);
                                }
                            }
                        }
                        mediaPanel.update(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
                        chatPanel.update(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                        createRouteView.reset();
                        // Create Pin Markers
                        for (Pin pin : pinsById.values()) {
                            // Pins that already have a marker are skipped, so a repeated update
                            // does not duplicate markers.
                            if (pinMarkers.containsKey(pin.getId())) {
                                continue;
                            }
                            GeoPoint point = pin.getLocation();
                            if (point != null) {
                                addPinMarker(pin, point, false);
                            }
                        }
                        refreshDrawingCluster();

                        // Mode 1 is the mode restored after a successful route update.
                        actionMode = 1;
                        refreshPanels();
                        hideProgress();
                        DialogHelper.showMessage(requireContext(), getString(R.string.title_update_route), getString(R.string.msg_update_route_success));
                    } else {
                        ArrayList<MapPolyline> oldLines = routeOverlays.get(editingRoute.getId());
                        if (oldLines != null) {
                            for (MapPolyline oldLine : oldLines) {
                                oldLine.setVisible(true);
                            }
                        }
                        // Only the failure path clears editingRoute.
                        editingRoute = null;
                        hideProgress();
                        DialogHelper.showError(requireContext(), getString(R.string.msg_update_route_failed), error);
                    }
                }
            });
        }
    }

    // Angle in degrees of the vector (deltaLng, deltaLat), normalised to [0, 360)
    private double computeBearing(double deltaLng, double deltaLat) {
        // A zero vector falls into this branch and returns 0. Due north (deltaLat > 0, deltaLng ==
        // 0) returns 270, not 90.
        if (deltaLat == 0) {
            return deltaLng >= 0 ? 0 : 180;
        } else if (deltaLng == 0) {
            return deltaLat >= 0 ? 270 : 90;
        }
        // Angles grow clockwise from east because of the negation below. (1, 1) gives atan = 45,
        // negated to -45, normalised to 315. (-1, 1) gives -45, negated to 45, plus 180 = 225.
        double angle = Math.atan(deltaLat / deltaLng) / Math.PI * 180;
        angle = -angle;
        if (!(deltaLng > 0)) {
            angle += 180;
        }
        angle = (angle + 360) % 360;
        return angle;
    }

    /**
     * Returns the mean of two estimates of the image's rotation. One is the bearing from the
     * vertex to the second point. The other is the bearing to the first point turned by 270. When
     * the two are 180 or more apart, 360 is added before halving, and the result is not reduced
     * again, so it can lie anywhere in [0, 540). Example: for an unrotated image, topRight is due
     * east (0 + 270 = 270) and bottomLeft is due south (90), which gives (90 + 270 + 360) / 2 =
     * 360, the same as 0.
     */
    private float computeAngle(GeoPoint vertex, GeoPoint firstPoint, GeoPoint secondPoint) {
        float firstAngle = (float) computeBearing(secondPoint.longitude - vertex.longitude, secondPoint.latitude - vertex.latitude);
        float secondAngle = ((float) computeBearing(firstPoint.longitude - vertex.longitude, firstPoint.latitude - vertex.latitude) + 270) % 360;
        float deltaAngle = Math.abs(firstAngle - secondAngle);
        float sumAngle = firstAngle + secondAngle;
        return deltaAngle < 180 ? sumAngle / 2 : (sumAngle + 360) / 2;
    }

    private MapOverlay addDrawingOverlay(final Drawing drawing, final boolean animate) {
        ThreadChecker.checkMainThread();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        final MapController map = this.map;
        if (map == null) {
            return null;
        }

        final long drawingId = drawing.getId();
        MapOverlay overlay = drawingOverlays.get(drawingId);
        if (overlay == null) {
            GeoPoint topLeft = drawing.getTopLeft();
            GeoPoint topRight = drawing.getTopRight();
            GeoPoint bottomLeft = drawing.getBottomLeft();

            float[] results = new float[1];

            // Edge lengths in metres, truncated to int. Width runs from topLeft to topRight and
            // height from topLeft to bottomLeft.
            Location.distanceBetween(topLeft.latitude, topLeft.longitude, topRight.latitude, topRight.longitude, results);
            int width = (int) results[0];
            Location.distanceBetween(topLeft.latitude, topLeft.longitude, bottomLeft.latitude, bottomLeft.longitude, results);
            int height = (int) results[0];

            //* 加入新的Overlay
            final ImageOverlayOptions options = new ImageOverlayOptions();
            options.anchor(0.5f, 0.5f);

            // The center comes from the opposite corners topRight and bottomLeft.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(topRight);
            builder.include(bottomLeft);
            options.position(builder.build().getCenter(), height, width);

            float rotation = computeAngle(topLeft, topRight, bottomLeft);
            options.bearing(rotation);

            ImageView pseudoView = new ImageView(requireContext());
            boolean hasImage = imageLoader.load(drawing.getImage(), pseudoView, new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
                @Override
                public void onLoadingComplete(Certificate item, ImageView view, Bitmap bitmap, boolean show) {
                    options.image(BitmapDescriptor.fromBitmap(bitmap));

                    // This only replaces an overlay that is already registered for this drawing.
                    // It removes the placeholder overlay and adds a new one built from the same
                    // shared options, which now carry the loaded bitmap. If no entry exists yet,
                    // nothing is added.
                    MapOverlay overlay = drawingOverlays.get(drawingId);
                    if (overlay != null) {
                        overlay.remove();

                        if (GroupMapFragment.this.map != null) {
                            drawingOverlays.put(drawingId, GroupMapFragment.this.map.addOverlay(options));
                        }
                    }
                }

                @Override
                public void onLoadingStarted(Certificate item, ImageView view, boolean show) {

                }

                @Override
                public void onLoadingFailed(Certificate item, ImageView view, boolean show) {

                }

                @Override
                public void onLoadingCancelled(Certificate item, ImageView view, boolean show) {

                }
            }, null);
            // When the loader reports no image, a 1x1 bitmap is used. A bitmap from createBitmap
            // starts fully transparent, so the overlay can exist at once and get its real image
            // later.
            if (!hasImage) {
                options.image(BitmapDescriptor.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            }
            overlay = map.addOverlay(options);

            drawingOverlays.put(drawingId, overlay);
        }

        // Marking as shown runs on a background RealmThread. It happens whenever animate is set,
        // even if the overlay already existed.
        if (animate) {
            new RealmThread(new BackgroundTask() {
                @Override
                public void run() {
                    drawing.setShown(true);
                }
            }).start();
        }

        return overlay;
    }

    /**
     * Create overlays for each route.
     * @param route Route
     * @return An ArrayList of MapPolyline
     */
    private ArrayList<MapPolyline> addRouteLine(final Route route, final boolean animate) {
        ThreadChecker.checkMainThread();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        final MapController map = this.map;
        if (map == null) {
            return null;
        }

        final long routeId = route.getId();
        // Routes that already have lines are not redrawn. Their color is not updated here, even if
        // their selection state changed.
        if (routeOverlays.get(routeId) == null) {
            int color;
            if (clusterTracker.isSelected(routeId)) {
                color = getResources().getColor(R.color.dw_secondary);
            } else {
                color = Color.parseColor(route.getColor());
            }

            ArrayList<GeoPoint> points = route.getPoints();
            PolylineOptions line = new PolylineOptions();
            line.width(9.0f);
            line.color(color);
            line.geodesic(true);
            // A point with a zero latitude or longitude is a break, not a vertex. It closes the
            // current polyline and starts a new one with the same style. Example: [A, B, (0,0), C,
            // D] draws A-B and C-D. Two breaks in a row, or a break at the end, still add a
            // polyline with no points.
            for (GeoPoint point : points) {
                if (point.latitude != 0 && point.longitude != 0) {
                    line.add(point);
                } else {
                    routeOverlays.add(routeId, map.addPolyline(line));

                    line = new PolylineOptions();
                    line.width(9.0f);
                    line.color(color);
                    line.geodesic(true);
                }
            }
            routeOverlays.add(routeId, map.addPolyline(line));
        }

        if (animate) {
            new RealmThread(new BackgroundTask() {
                @Override
                public void run() {
                    route.setShown(true);
                }
            }).start();
        }

        return routeOverlays.get(routeId);
    }

    private void applyDisplayFlags(final int displayScopes, final boolean globalScope, final boolean areaFilterMap, final boolean includeHidden, final boolean todayOnly, final long startTime, final long endTime, final ArrayList<String> tags) {
        // Bit mask: 1 = pins, 2 = routes, 4 = drawings, 8 = media. Example: 5 loads pins and
        // drawings.
        boolean includePins = (displayScopes & 1) == 1;
        boolean includeRoutes = (displayScopes & 2) == 2;
        boolean includeDrawings = (displayScopes & 4) == 4;
        boolean includeMedia = (displayScopes & 8) == 8;

        long startTimeFinal, endTimeFinal;
        // "Today" runs from the start of the current date, parsed back from its formatted string,
        // up to now. Otherwise -1 means unset, and a start with no end is closed at now.
        if (todayOnly) {
            String dateString = TimeUtils.formatNow("yyyy-MM-dd");
            long millis = TimeUtils.parseToMillis(dateString, "yyyy-MM-dd");
            startTimeFinal = millis;
            endTimeFinal = System.currentTimeMillis();
        } else {
            startTimeFinal = startTime;
            endTimeFinal = endTime;
            if (startTimeFinal > -1 && endTimeFinal == -1) {
                endTimeFinal = System.currentTimeMillis();
            }
        }

        // A type counts as filtered only when it is included and some narrowing option applies.
        // Area applies only to pins. includeHidden applies only to routes and drawings. tags must
        // be non-null.
        pinsFiltered = includePins && (globalScope || areaFilterMap || startTimeFinal > -1 || tags.size() > 0);
        showRoutes = includeRoutes && (globalScope || includeHidden || startTimeFinal > -1 || tags.size() > 0);
        showDrawings = includeDrawings && (globalScope || includeHidden || startTimeFinal > -1 || tags.size() > 0);
        mediaFiltered = includeMedia && (globalScope || startTimeFinal > -1 || tags.size() > 0);
        // Cleared before any load starts, so the listeners refill them from the new results.
        routeList.clear();
        drawingList.clear();

        if (includePins) {
            PinQuery.Builder builder = new PinQuery.Builder();
            builder.setGlobal(globalScope ? true : null);
            builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
            LatLngBounds bounds = null;
            if (areaFilterMap && map != null) {
                bounds = map.getProjection().getVisibleRegion().latLngBounds;
            }
            builder.setBounds(bounds);
            builder.setTags(tags.toArray(new String[0]));
            PinQuery request = builder.build();
            GroupApi.load(currentGroup, request, mPinsReloadListener);
        }

        if (includeRoutes) {
            RouteQuery.Builder builder = new RouteQuery.Builder();
            builder.setGlobal(globalScope ? true : null);
            builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
            builder.setTags(tags.toArray(new String[0]));
            builder.setIncludeHidden(includeHidden ? true : null);
            RouteQuery request = builder.build();
            GroupApi.load(currentGroup, request, mRoutesLoadListener);
        }

        if (includeDrawings) {
            DrawingQuery.Builder builder = new DrawingQuery.Builder();
            builder.setGlobal(globalScope ? true : null);
            builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
            builder.setIncludeHidden(includeHidden ? true : null);
            DrawingQuery request = builder.build();
            GroupApi.load(currentGroup, request, mDrawingsLoadListener);
        }

        if (includeMedia) {
            MediaQuery.Builder builder = new MediaQuery.Builder();
            builder.setGlobal(globalScope ? true : null);
            builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
            builder.setTags(tags.toArray(new String[0]));
            MediaQuery request = builder.build();
            GroupApi.load(currentGroup, request, mPostsReloadListener);
        }

        // The same queries are sent for every group linked with currentGroup, and the visible
        // bounds are read again for each one. currentGroup must be non-null here.
        for (Group group : groupById.values()) {
            if (group == null || !currentGroup.isLinkedWith(group)) {
                continue;
            }

            if (includePins) {
                PinQuery.Builder builder = new PinQuery.Builder();
                builder.setGlobal(globalScope ? true : null);
                builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
                LatLngBounds bounds = null;
                if (areaFilterMap && map != null) {
                    bounds = map.getProjection().getVisibleRegion().latLngBounds;
                }
                builder.setBounds(bounds);
                builder.setTags(tags.toArray(new String[0]));
                PinQuery request = builder.build();
                GroupApi.load(group, request, mPinsReloadListener);
            }
            if (includeRoutes) {
                RouteQuery.Builder builder = new RouteQuery.Builder();
                builder.setGlobal(globalScope ? true : null);
                builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
                builder.setTags(tags.toArray(new String[0]));
                builder.setIncludeHidden(includeHidden ? true : null);
                RouteQuery request = builder.build();
                GroupApi.load(group, request, mRoutesLoadListener);
            }
            if (includeDrawings) {
                DrawingQuery.Builder builder = new DrawingQuery.Builder();
                builder.setGlobal(globalScope ? true : null);
                builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
                builder.setIncludeHidden(includeHidden ? true : null);
                DrawingQuery request = builder.build();
                GroupApi.load(group, request, mDrawingsLoadListener);
            }
            if (includeMedia) {
                MediaQuery.Builder builder = new MediaQuery.Builder();
                builder.setGlobal(globalScope ? true : null);
                builder.setTimeRange(startTimeFinal > -1 ? new long[]{startTimeFinal, endTimeFinal} : null);
                builder.setTags(tags.toArray(new String[0]));
                MediaQuery request = builder.build();
                GroupApi.load(group, request, mPostsReloadListener);
            }
        }
    }

    private void removeDrawingItem(final long id) {
        MediaItem targetItem = null;
        for (MediaItem item : drawingItems) {
            // The loop keeps the last match, and only that one item is removed.
            if (item.id == id) {
                targetItem = item;
            }
        }
        if (targetItem != null) {
            drawingItems.remove(targetItem);

            // The audio guide is hidden only when the last drawing item goes away while it is
            // showing.
            if (audioGuideLayout.getVisibility() == View.VISIBLE && drawingItems.size() == 0) {
                hideWithAnimation(audioGuideLayout);
            }
        }
    }

    void openPostDetail(final long postId, final long liveId, final String type) {
        // PinCreationTask takes liveId before postId, which is the reverse of this method's order.
        new RealmThread(new PinCreationTask(this, liveId, postId, type)).start();
    }

    private void hideWithAnimation(final View view) {
        // While an animation runs, further calls are ignored. The flag is set only in
        // onAnimationStart, so two calls made before it fires can both start.
        if (animating || !isAdded()) {
            return;
        }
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
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(animation);
    }

    private GroupOption groupOption;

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
     * True when both location permissions are granted.
     */
    private boolean hasLocationPermission() {
        return locationManager.getMissingPermissions(requireContext()).length == 0;
    }

    /**
     * This must run on the main thread. createRouteView, createTrackingView, clusterTracker and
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
        createTrackingView.attach(mapView, mapController, currentGroup.getId());
        // A track AccountManager records for this group is this map's, whether or not the group's
        // tracking flag was read yet.
        if (createTrackingView.getTrackingState() != 0) activeTrackingGroup = currentGroup;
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
            GeoPoint ll = getCurrentLocation();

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

        mapController.setListener(mMapClickListener);
        mapController.setListener(mMapLongPressListener);
        mapController.setListener(mCameraMoveListener);
        mapController.setListener(mCameraIdleListener);
        mapController.setListener(mMarkerClickListener);
        mapController.setListener(markerFactory);

        // Create overlays and renderers for the pins and routes
        mPinOverlay = new MarkerLayer(requireContext(), mapController);
        // Both overlays must exist before any markers are added below, since addPinMarker hands
        // selected and focused markers to mPinOverlay.
        mPinOverlay.setRenderer(new PinOverlayRenderer(requireContext(), mapController, mPinOverlay));
        mPinOverlay.setOnClusterClickListener(mClusterClickListener);
        mPinOverlay.setOnClusterItemClickListener(mClusterItemClickListener);

        routeOverlay = new MarkerLayer(requireContext(), mapController);
        routeOverlay.setRenderer(new PinOverlayRenderer(requireContext(), mapController, routeOverlay, false));
        routeOverlay.setOnClusterClickListener(mClusterClickListener);
        routeOverlay.setOnClusterItemClickListener(mClusterItemClickListener);

        // For private groups, only show locations of members visible to this user
        if (currentGroup.getType() == GroupRoles.GroupType.PERSONAL ||
                currentGroup.getType() == GroupRoles.GroupType.SECRET ||
                currentGroup.getType() == GroupRoles.GroupType.CLOSED) {
            // Members outside the visible list get no marker, even when their location is known.
            ArrayList<Long> membersVisible = sessionManager.getVisibleMemberIds(currentGroup);

            for (Member member : membersById.values()) {
                if (membersVisible.contains(member.getUserId())) {
                    com.alrivel.doweing.challenge.GeoPoint pt = member.getLocation();
                    if (pt != null) {
                        addMemberMarker(member, pt, false);
                    }
                }
            }
        } else {
            // Show all member locations
            for (Member member : membersById.values()) {
                com.alrivel.doweing.challenge.GeoPoint pt = member.getLocation();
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
            if (pendingPinId != null && pendingPinId == pin.getId()) {
                // Each filter is cleared once it is matched, so the requested panel opens only on
                // the first setup after the request.
                pendingPinId = null;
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

        refreshDrawingCluster();
        Drawing drawingPositionToShowPanel = null;
        for (Drawing drawing : drawings.values()) {
            // Drawing requested to be shown on the map
            long drawingId = drawing.getId();
            if (pendingDrawingId != null && pendingDrawingId == drawingId) {
                pendingDrawingId = null;
                drawingPositionToShowPanel = drawing;
            }

            // Only selected or focused drawings are drawn.
            if (clusterTracker.isDrawingSelected(drawingId) || clusterTracker.isDrawingFocused(drawingId)) {
                addDrawingOverlay(drawing, false);
            }
        }

        // Routes that are selected are drawn on the map
        Route routePositionToShowPanel = null;
        for (Route route : routesById.values()) {
            long routeId = route.getId();
            if (pendingRouteId != null && pendingRouteId == routeId) {
                pendingRouteId = null;
                routePositionToShowPanel = route;
            }

            if (clusterTracker.isRouteSelected(routeId)
                    || clusterTracker.isRouteFocused(routeId)) {
                addRouteLine(route, false);
            }
        }

        // The my-location layer is enabled only with location permission.
        if (hasLocationPermission()) mapController.setMyLocationEnabled(true);

        // A pending post is shown once and then cleared.
        if (selectedPost != null) {
            showRoute(selectedPost, false);
            selectedPost = null;
        }
        if (positionToShowPanel != null) {
            // Show pins and do not reset the panel visibility
            showPinPanel(positionToShowPanel, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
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
            DistanceIndicator.refresh(pinMarkersById.get(DistanceIndicator.getRoute().member.getUserId())
                    , getCurrentLocation(), getContext());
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
     * hidden. extraPanel must be a ClosableDetailView.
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

        ((ClosableDetailView) extraPanel).showSpeedCamera(pin, satelliteMapView,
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
        if (hiddenItems.get(pinId) == null) {
            // Selected or focused markers are made unclusterable and given to the overlay
            // directly. Other markers are only recorded in hiddenItems. A pin that already has
            // a marker is left unchanged, even if the position differs.
            MapMarker newMarker = new MapMarker(pin, p);

            if (clusterTracker.isPinSelected(pinId)) {
                newMarker.setClusterable(false);
                mPinOverlay.addSelectedItem(newMarker, true);
            }

            if (clusterTracker.isPinFocused(pinId)) {
                newMarker.setClusterable(false);
                mPinOverlay.addFocusedItem(newMarker, true);
            }

            hiddenItems.put(pinId, newMarker);

            if (refreshCluster) {
                refreshDrawingCluster();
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

        MapMarker marker = hiddenItems.get(pinId);
        // An existing marker keeps its position unless moveMarker is true. refreshDrawingCluster
        // still runs at the end whatever refreshCluster is.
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

        refreshDrawingCluster();
    }

    /**
     * The pin's photo list must be non-null. Both actions share the notification id, so either one
     * refers to the same notification.
     */
    private void showCheckInNotification(Pin pin, String title, String message) {
        ArrayList<Certificate> photos = pin.getPhotos();
        Certificate photo;
        if (photos.size() > 0) {
            photo = photos.get(0);
        } else {
            photo = null;
        }

        int id = notificationHelper.nextId();
        NotificationAction[] actions = new NotificationAction[2];
        PendingIntent laterIntent = NotificationManager.createDismissIntent(requireContext(), id);
        PendingIntent checkInIntent = NotificationManager.createCheckInIntent(requireContext(), id, pin.getId(),
                currentGroup.getId());
        actions[0] = new NotificationAction(getString(R.string.btn_later), laterIntent);
        actions[1] = new NotificationAction(getString(R.string.title_check_in), checkInIntent);

        // If the image load is cancelled, neither callback shows the notification, so nothing is
        // posted.
        if (photo != null) {
            // Show the notification with the pin's first photo, or without it if loading fails
            imageLoader.displayObjectWithListener(photo, new ImageView(requireContext()),
                    new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
                @Override
                public void onLoadingComplete(Certificate item, ImageView view, Bitmap bitmap, boolean fromCache) {
                    notificationHelper.show(id, false, title, message, bitmap, null, actions);
                }

                @Override
                public void onLoadingStarted(Certificate item, ImageView view, boolean fromCache) {}

                @Override
                public void onLoadingFailed(Certificate item, ImageView view, boolean fromCache) {
                    notificationHelper.show(id, false, title, message, null, null, actions);
                }

                @Override
                public void onLoadingCancelled(Certificate item, ImageView view, boolean fromCache) {}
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
        MapMarker marker = hiddenItems.remove(pinId);
        if (marker != null) {
            if (clusterTracker.isPinSelected(pinId)) {
                clusterTracker.deselectPin(pinId);
                clearRouteOverlay2();
            }
            if (refreshCluster) refreshDrawingCluster();
        }
    }

    /**
     * When success is true, the check-in is sent to the server, and the toast and stored message
     * reflect the server result. When it is false, only the failure is reported. A system
     * notification is shown only while the app is not in the foreground.
     */
    void handleCheckInResult(Pin pin, boolean success, Bitmap bitmap) {

        // A missing pin name substitutes an empty string for the place placeholder.
        String place = pin.getName() != null ? pin.getName() : "";
        final String message = getString(R.string.msg_auto_check_in_success).replace("${PLACE}", place);
        final String errorMessage = getString(R.string.msg_check_in_failed);

        final int id = notificationHelper.nextId();

        PendingIntent pendingIntent = NotificationManager.createPinIntent(requireActivity(), currentGroup.getId(),
                pin.getId());
        if (success) {
            PointShareApi.checkIn(pin, CheckInComment.toKey(CheckInComment.TYPE_NAMES[1]), new ApiCallback<Pin>() {
                @Override
                public void onResult(ApiError error, Pin result, CommentItem item) {
                    ThreadChecker.checkMainThread();
                    if (!isAdded()) return;

                    String msg = (error == null) ? message : errorMessage;
                    ToastHelper.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();

                    // The store is trimmed when full so the new entry can always be added.
                    if (dataStore.isFull()) {
                        dataStore.trim();
                    }
                    dataStore.add(AppDataStore.DownloadType.CHECK_IN, msg);

                    if (!MainActivity.isForeground()) {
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

            if (!MainActivity.isForeground()) {
                notificationHelper.show(id, false,
                        pin.getName(), errorMessage, bitmap, pendingIntent);
            }
        }
    }

    /**
     * A null pin is ignored. Otherwise the pin is always selected, even when state is null or
     * HIDDEN, in which case only the selection and camera change.
     */
    void showPinPanel(Pin pin, boolean focusPin, SlidingUpPanelLayout.PanelState state, boolean stopChatEditing) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            return;
        }

        long pinId = pin.getId();

        clusterTracker.selectPin(pinId);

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
        if (state != null && state != SlidingUpPanelLayout.PanelState.HIDDEN) {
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

        clusterTracker.selectPost(post);
    }

    private DrawingHelper controller;

    void showRoute(final GroupPost post, boolean anchor)
    {
        // map not ready yet: keep the post for later
        if (map == null)
        {
            // A null post is stored too, replacing any post kept earlier. The thread check below
            // is not run on this path.
            selectedPost = post;
            return;
        }
        ThreadChecker.check();

        // A null post is ignored here, while the other methods reject null arguments with an
        // exception.
        if (post == null) return;

        clearSelection();

        clusterTracker.addFeature(post);

        if (map != null)
        {
            boolean hasRegion = false;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (ContentItem item : post.getItems())
            {
                Drawing drawing;
                switch (item.getType()) {

                    case POINT:
                        Pin pin = (Pin) item.getValue();
                        GeoPoint point = pin.getLatLng();
                        if (point != null) {
                            builder.include(point);
                            hasRegion = true;
                        }
                        break;
                    case ROUTE:
                        Route route = (Route) item.getValue();
                        for (GeoPoint pos : route.getPoints()) {
                            // Only points with both coordinates nonzero widen the bounds. A point
                            // with latitude or longitude exactly 0.0 is left out.
                            if (pos.latitude != 0.0 && pos.longitude != 0.0) {
                                builder.include(pos);
                                hasRegion = true;
                            }
                        }
                        break;
                    case DRAWING:
                        drawing = (Drawing) item.getValue();
                        // p4 is p2 + p3 - p1, the corner opposite p1 of a parallelogram. For
                        // example, p1 (10, 20), p2 (10, 30) and p3 (15, 20) give p4 (15, 30).
                        // Unlike the POINT case, none of p1 to p3 may be null here.
                        GeoPoint p1 = drawing.getFirstPoint();
                        GeoPoint p2 = drawing.getSecondPoint();
                        GeoPoint p3 = drawing.getThirdPoint();

                        // fourth corner completing the drawing's outline
                        GeoPoint p4 = new GeoPoint(p2.latitude + (p3.latitude - p1.latitude), p3.longitude - (p1.longitude - p2.longitude));
                        builder.include(p1);
                        builder.include(p2);
                        builder.include(p3);
                        builder.include(p4);
                        hasRegion = true;
                        break;
                    default:
                }
            }
            // build() is reached only after at least one point was included, so the bounds never
            // come from an empty builder.
            if (hasRegion)
            {
                LatLngBounds bounds = builder.build();
                int size = Math.min(mapView.getWidth(), mapView.getHeight());
                // The padding is one fifth of the shorter side. For a 1080 x 1920 view that is 216
                // px. Before layout both sides are 0, so the padding is 0.
                int margin = size / 5;
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, margin));
            }
        }

        if (anchor)
        {
            postPanel.showAnchoredPost(post, membersById.values());

            // Each flag is set only when its panel was open and is closed by this call.
            if (!mediaPanel.isHidden()) {
                bulletinSkipFlag = true;
                mediaPanel.hidePanel();

            }

            if (!clusterPanel.isHidden()) {
                bulletinRefreshFlag = true;
                clusterPanel.hidePanel();
            }

            if (!pinPanel.isHidden()) {
                pinPanel.hidePanel();
            }
        }
    }

    private void showComment(final CommentItem comment)
    {
        ThreadChecker.check();

        if (comment == null) throw new IllegalArgumentException("comment == null");
        if(map==null) return;
        if(routeOverlay ==null) return;
        // pinMarkersById is keyed by member id, as addMemberMarker fills it. The comment's target
        // id is therefore looked up as a member id.
        MapMarker marker = pinMarkersById.get(comment.getTargetId());

        if (marker != null)
        {
            routeOverlay.removeMarker(marker, comment);
        }
    }

    void hideRoute(Route route)
    {
        ThreadChecker.check();

        // Only the tracker entry is dropped. The route stays in routesById.
        if (route == null) return;

        long id = route.getId();
        clusterTracker.removeHidden(id);
    }

    private void addRoute(Route route, boolean refresh, boolean show)
    {
        ThreadChecker.check();

        if (route == null) throw new IllegalArgumentException("route == null");

        long id = route.getId();
        routesById.put(id, route);
        boolean hidden = route.isHidden();

        // A refresh or a hidden route is marked hidden in the tracker. Its line is added with true
        // only for a refresh of a route that is not hidden. Otherwise the line is redrawn only if
        // the tracker already holds the route.
        if (refresh || hidden) {
            clusterTracker.setHidden(id, true);
            addRouteLine(route, refresh && !hidden);
        } else if (clusterTracker.hasRoute(id)) {
            addRouteLine(route, false);
        }

        // update & show

        if (show)
        {
            updateRouteView(route);
        }
    }

    void addDrawing(Drawing drawing, boolean refresh, boolean show)
    {
        ThreadChecker.check();

        if (drawing == null) throw new IllegalArgumentException("drawing == null");

        long id = drawing.getId();
        drawings.put(id, drawing);
        boolean hidden = drawing.isHidden();

        // This follows the same rule as addRoute, but it marks the drawing focused instead of
        // hidden.
        if (refresh || hidden)
        {
            clusterTracker.setFocused(id, true);
            addDrawingOverlay(drawing, refresh && !hidden);
        } else if (clusterTracker.hasDrawing(id)) {
            addDrawingOverlay(drawing, false);
        }

        // update & show
        if (show) {
            updateDrawingView(drawing);
        }
    }

    void updateDrawingMarker(Drawing drawing)
    {
        ThreadChecker.check();

        if (drawing == null) throw new IllegalArgumentException("drawing == null");
        if(map==null) return;
        if(routeOverlay ==null) return;
        // The drawing's owner id is used as the member id key into pinMarkersById.
        MapMarker marker = pinMarkersById.get(drawing.getOwnerId());

        if (marker != null)
        {
            routeOverlay.removeMarker(marker, drawing);
        }
    }

    private void removeGroupDrawings(Group3 group)
    {
        ThreadChecker.check();

        ThreadChecker.Logger logger = ThreadChecker.getLogger();

        if (group == null) throw new IllegalArgumentException("group == null");

        long groupId = group.getId();
        // Iterating over a copy lets addDrawing change drawings during the loop without
        // disturbing the iteration.
        Collection<Drawing> values = new ArrayList<>(drawings.values());
        Iterator<Drawing> it = values.iterator();
        while (it.hasNext())
        {
            Drawing drawing = it.next();
            Long gId = drawing.getGroupId();
            // groupId is boxed to Long for equals(). A drawing whose getGroupId() is null throws
            // here.
            if (gId.equals(groupId))
            {
                addDrawing(drawing);
            }
        }
        // The panels get drawingList and routeList only while the matching show flag is set,
        // otherwise every known drawing and route.
        mediaPanel.setData(groupInfo, pinsById.values(), showDrawings?drawingList:drawings.values(), showRoutes?routeList:routesById.values(), postsById.values(), membersById.values());
        chatPanel.updateData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        logger.log(TAG, "removeChannelDrawingsView: drawingSize(): " + values.size());
    }

    private void refreshDrawings(Group3 group, ArrayList<Drawing> drawings2)
    {
        ThreadChecker.check();

        ThreadChecker.Logger logger = ThreadChecker.getLogger();

        if (drawings2 == null) throw new IllegalArgumentException("drawings == null");
        // Every id found in drawings2 is struck from this copy. Whatever is left is known locally
        // but no longer listed, and it is removed only when it belongs to this group.
        HashMap<Long, Drawing> garbageCollect = new HashMap<>(drawings);

        for (Drawing drawing : drawings2)
        {
            // remove() returns null only for ids not yet in drawings, so only new drawings are
            // added. Known ones are left unchanged, not replaced by the incoming instance.
            if (garbageCollect.remove(drawing.getId()) == null)
            {
                addDrawing(drawing, false, false);
            }
        }

        for (Drawing drawing : garbageCollect.values())
        {
            if (drawing.getGroupId().longValue() == group.getId())
            {
                addDrawing(drawing);
            }
        }
        mediaPanel.setData(groupInfo, pinsById.values(), showDrawings?drawingList:drawings.values(), showRoutes?routeList:routesById.values(), postsById.values(), membersById.values());
        chatPanel.updateData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        logger.log(TAG, "refreshDrawingsView: drawingSize(): " + drawings2.size());
    }

    private void updateMemberLocation(Member member, com.alrivel.doweing.challenge.GeoPoint location)
    {
        ThreadChecker.check();

        if (member == null) throw new IllegalArgumentException("member == null");
        if (location == null) throw new IllegalArgumentException("location == null");
        if(map==null) return;
        long id = member.getId();
        MapMarker marker = pinMarkersById.get(id);
        GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());

        if (marker != null)
        {
            marker.setLatLng(point);
        }
        else
        {
            // restricted groups only show the own user and group members
            if(currentGroup.getType() == GroupRoles.GroupType.PERSONAL || currentGroup.getType() == GroupRoles.GroupType.SECRET || currentGroup.getType() == GroupRoles.GroupType.CLOSED){
                // A member outside these ids gets no marker and the method returns early. The
                // cluster refresh, camera move and distance update are then skipped.
                if(groupInfo.getId() == id || sessionManager.getMemberIds(currentGroup).contains(id)){
                    addMemberMarker(member, location, false);
                } else{
                    return;
                }
            } else {
                addMemberMarker(member, location, false);
            }

        }
        // The marker was added with update false, so the cluster is refreshed once here for both
        // the move and the add path.
        refreshMemberCluster();

        if (clusterTracker.isSelected(id))
        {
            moveCamera(point, false);
        }

        if(DistanceIndicator.visible)
        {
            DistanceIndicator.refreshDistance();
            // The indicator is updated only when the moved member is the route's member or has the
            // groupInfo id.
            if(id==DistanceIndicator.getRoute().member.getId()||id==groupInfo.getId())
                DistanceIndicator.update();
        }

    }

    private void addMemberMarker(Member member, com.alrivel.doweing.challenge.GeoPoint location, boolean update)
    {
        ThreadChecker.check();

        if (member == null) throw new IllegalArgumentException("member == null");
        if (location == null) throw new IllegalArgumentException("location == null");
        if(map==null) return;
        long id = member.getId();
        MapMarker marker = pinMarkersById.get(id);

        if (marker == null)
        {
            marker = new MapMarker(member, new GeoPoint(location.getLatitude(), location.getLongitude()), -1.0F, false);
            pinMarkersById.put(id, marker);

            if (update)
            {
                refreshMemberCluster();
            }
        }
    }

    private void removeMemberMarker(Member member, boolean update)
    {
        ThreadChecker.check();

        if (member == null) throw new IllegalArgumentException("member == null");
        if(map==null) return;
        long id = member.getId();
        // The marker is removed first. The member is deselected only if a marker existed.
        MapMarker marker = pinMarkersById.remove(id);

        if (marker != null)
        {
            if (clusterTracker.isSelected(id))
            {
                clusterTracker.removeSelected(id);
            }
            if (update)
            {
                refreshMemberCluster();
            }
        }
    }

    private void showMember(Member member, boolean move, boolean show)
    {
        ThreadChecker.check();
        if(member == null) return;
        long id = member.getId();
        clusterTracker.select(id);
        // A stored location takes precedence over the member's own location.
        com.alrivel.doweing.challenge.GeoPoint location = locationsById.get(id);
        if(location==null) location = member.getLocation();
        if (location != null)
        {
            GeoPoint pos = location.toMapPoint();
            if (pos != null)
            {
                moveCamera(pos, move);
            }
        }

        if(!pinPanel.isHidden())
        {
            pinPanel.hidePanel();
        }
        if(!mediaPanel.isHidden())
        {
            mediaPanel.hidePanel();
        }
        if (!clusterPanel.isExpanded()) {
            clusterPanel.hidePanel();
        }

        if (show)
        {
            MemberDetailPopup popup = new MemberDetailPopup(requireContext(), dialogHost);
            popup.show(getView(), member, null, pinMarkersById.get(id));
        }
    }

    private void updateChatMarker(Chat message)
    {
        ThreadChecker.check();
        if (message == null) throw new IllegalArgumentException("chat == null");
        // Unlike the other marker methods, this one does not check map, only routeOverlay.
        if(routeOverlay ==null) return;
        MapMarker marker = pinMarkersById.get(message.getTargetId());

        if (marker != null)
        {
            routeOverlay.removeMarker(marker, message);
        }
    }

    void addChat(Chat message, boolean show)
    {
        ThreadChecker.check();
        if (message == null) throw new IllegalArgumentException("chat == null");
        messagesById.put(message.getId(), message);

        if (show)
        {
            updateChatView(message);
        }
    }

    private void createRoute(String name, Integer groupId, String share, GeoPoint[] points)
    {
        GroupApi.createRoute(currentGroup, name, null, groupId, share, points, new RouteCreateCallback<Group3>()
        {
            @Override
            public void onRouteCreated(ApiError error, Group3 mapBoxMembers, Route route)
            {
                ThreadChecker.check();

                // The callback can arrive after the fragment is detached. getString and
                // requireContext need it attached, so nothing is done then.
                if (!isAdded()) return;

                if (error == null)
                {
                    addRoute(route, true, true);
                    mediaPanel.setData(groupInfo, pinsById.values(), showDrawings?drawingList:drawings.values(), showRoutes?routeList:routesById.values(), postsById.values(), membersById.values());
                    chatPanel.updateData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                    createRouteView.reset();
                    // Pin markers are added again for every pin not listed in hiddenItems and
                    // having a location.
                    for(Pin pin: pinsById.values()){
                        if(!hiddenItems.containsKey(pin.getId())){
                            GeoPoint location = pin.getLatLng();
                            if (location != null)
                            {
                                addPinMarker(pin, location, false);
                            }
                        }
                    }
                    refreshDrawingCluster();
                    // The action mode returns to its initial value of 1 before the panels are
                    // refreshed.
                    actionMode = 1;
                    refreshPanels();
                    hideProgress();

                    String title = getString(R.string.title_create_route);
                    String message = getString(R.string.msg_create_route_success);

                    DialogHelper.showErrorDialog(requireContext(), title, message);
                }
                else
                {
                    hideProgress();

                    String message = getString(R.string.msg_create_route_failed);

                    DialogHelper.showResolvedDialog(requireContext(), message, error);
                }
            }
        });
    }

    private void addMapItems(ArrayList<MediaItem> items) {
        // New items are put in front. For example, [a, b] plus [c, d] becomes [c, d, a, b].
        drawingItems.addAll(0, items);

        // The view is selected only when the layout is not visible and there is at least one item.
        if(this.audioGuideLayout.getVisibility() != View.VISIBLE) {
            if (this.drawingItems.size() > 0) {
                handleViewSelect(this.audioGuideLayout);
            }
        }
    }

    /**
     * Only text can change after construction; isNew and content are fixed.
     *
     * One entry per media item for sendNext. A false flag ends the sending chain at that entry,
     * and caption is passed as the message text.
     *
     * Pending state for one item to be sent. isNew and owner are fixed when it is created; caption
     * is filled in only after the owner's file has been downloaded.
     *
     * caption can change after construction, while flag and owner are fixed at construction.
     */
    private static class GroupPendingState {
        final boolean flag;
        final GroupMedia owner;
        String caption;

        GroupPendingState(boolean flag, GroupMedia owner) {
            this.flag = flag;
            this.owner = owner;
        }
    }

    private View pinGridView;

    // Sends the pending media one after another; progress runs from 90 to 100.
    private void sendNext(ArrayList<GroupPendingState> arrayList, int index, int sentCount, int totalCount) {
        ThreadChecker.assertMainThread();
        // An empty list only closes the waiting dialog. Otherwise index must be a valid position
        // in arrayList.
        if(arrayList.size() == 0){
            hideWaitingDialog();
            return;
        }

        GroupPendingState pending = arrayList.get(index);
        GroupMedia media = pending.owner;
            // Only GroupMember, Certificate and AudioCache entries are sent. For any other type,
            // no request is made and no callback runs, so the chain ends here.
            if (media instanceof GroupMember) {
                // An entry whose flag is false stops the chain at this index. Later entries are
                // not sent.
                if(!pending.flag){
                    return;
                }

                MediaCallback<Group> callback = new MediaCallback<Group>() {
                    @Override
                    public void onResult(ApiError error, Group group, Chat chat) {
                        ThreadChecker.assertMainThread();
                        // The send finishes asynchronously and may arrive after the fragment is
                        // detached. requireContext() and getString() would then throw
                        // IllegalStateException, so the result is dropped.
                        if (!isAdded())
                            return;

                        if (error == null) {
                            // The next send starts only from this callback, so the stack does not
                            // grow and sends never overlap. Only the final entry hides the waiting
                            // dialog.
                            if (index < arrayList.size() - 1) {
                                // Progress example: with totalCount 4, the first success gives
                                // sentCount + 1 = 1, so 90 + (1 / 4) * 10 = 92.5, cast to 92. The
                                // last step gives 90 + (4 / 4) * 10 = 100. The float cast keeps 1
                                // / 4 from truncating to 0. totalCount must be positive.
                                setBadgeCount((int) (90 + (((float) sentCount + 1) / totalCount) * 10));
                                sendNext(arrayList, index + 1, sentCount + 1, totalCount);
                            } else {
                                hideWaitingDialog();
                            }
                        } else {
                            // A failed send ends the chain, so entries after this index are never
                            // sent.
                            hideWaitingDialog();
                            DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_edit_group_pin_failed), error);
                        }
                    }
                };
                // Unlike the picture and audio branches, this callback does not add the returned
                // chat to the chat panel.
                GroupApi.sendMessage(currentGroup, false, ChatSendType.VIDEO_SEND, null, pending.caption, callback);
            } else if (media instanceof Certificate) {
                if(!pending.flag){
                    return;
                }

                MediaCallback<Group> callback = new MediaCallback<Group>() {
                    @Override
                    public void onResult(ApiError error, Group group, Chat chat) {
                        ThreadChecker.assertMainThread();
                        if (!isAdded())
                            return;

                        if (error == null) {
                            if (index < arrayList.size() - 1) {
                                setBadgeCount((int) (90 + (((float) sentCount + 1) / totalCount) * 10));
                                sendNext(arrayList, index + 1, sentCount + 1, totalCount);
                            } else {
                                hideWaitingDialog();
                            }
                            // The chat is added after the next send has already been started. It
                            // is added whether or not more entries remain.
                            addChat(chat, true);
                            chatPanel.updateItems(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                            chatPanel.setNewMsgIndicator(true);
                            cropTextView.setVisibility(View.VISIBLE);
                        } else {
                            hideWaitingDialog();
                            DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_create_group_pin_failed), error);
                        }
                    }
                };
                GroupApi.sendMessage(currentGroup, false, ChatSendType.PICTURE_SEND, null, pending.caption, callback);
            } else if (media instanceof AudioCache) {
                if(!pending.flag){
                    return;
                }

                MediaCallback<Group> callback = new MediaCallback<Group>() {
                    @Override
                    public void onResult(ApiError error, Group group, Chat chat) {
                        ThreadChecker.assertMainThread();
                        if (!isAdded())
                            return;

                        if (error == null) {
                            if (index < arrayList.size() - 1) {
                                setBadgeCount((int) (90 + (((float) sentCount + 1) / totalCount) * 10));
                                sendNext(arrayList, index + 1, sentCount + 1, totalCount);
                            } else {
                                hideWaitingDialog();
                            }
                            addChat(chat, true);
                            chatPanel.updateItems(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                            chatPanel.setNewMsgIndicator(true);
                            cropTextView.setVisibility(View.VISIBLE);
                        } else {
                            hideWaitingDialog();
                            DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_create_group_pin_failed), error);
                        }
                    }
                };
                GroupApi.sendMessage(currentGroup, false, ChatSendType.AUDIO_SEND, null, pending.caption, callback);

            }
    }

    // Subscribes the map's listeners to each channel whose items this group shows, and drops the
    // content of every other channel.
    private void updatePins(Collection<Group> groups) {
        // currentGroup must be non-null here. Null entries in groups are skipped.
        for (Group group : groups) {
            if (group != null) {
                if (currentGroup.isSameGroup(group)) {
                    // Each listener is unsubscribed before it is subscribed again, so a repeated
                    // call does not leave a second registration of the same listener.
                    GroupApi.unsubscribe(group, null, mPinsListener);
                    GroupApi.unsubscribe(group, null, mRoutesListener);
                    GroupApi.unsubscribe(group, null, mDrawingsListener);
                    GroupApi.unsubscribe(group, null, mPostsListener);

                    GroupApi.subscribe(group, null, mPinsListener);
                    GroupApi.subscribe(group, null, mRoutesListener);
                    GroupApi.subscribe(group, null, mDrawingsListener);
                    GroupApi.subscribe(group, null, mPostsListener);
                } else {
                    removeChannelPinsView(group);
                    removeGroupDrawings(group);
                    removeChannelRoutesView(group);
                    removeChannelPostsView(group);
                }
            }
        }
    }

    void showPhotoAlbum(Collection<Chat> chats, Chat target) {
        ThreadChecker.assertMainThread();
        ThreadChecker.Logger log = ThreadChecker.getLogger();
        // The chats are copied so that sorting does not reorder the caller's collection.
        ArrayList<Chat> collection = new ArrayList<>(chats);
        ArrayList<PreviewItem> objects = new ArrayList<>();
        Collections.sort(collection, new Comparator<Chat>() {
            @Override
            public int compare(Chat o1, Chat o2) {
                // Sorts newest first. Long.compare avoids the overflow that subtracting two long
                // times and casting to int could cause.
                return Long.compare(o2.getTime(), o1.getTime());
            }
        });
        // index counts picture chats only, so targetIndex is the target's position among the
        // pictures. If target is absent or is not a picture, targetIndex stays -1.
        int index = 0, targetIndex = -1;
        for (Chat c : collection) {
            if (c.getSendType() == ChatSendType.PICTURE_SEND) {
                Member m = membersById.get(c.getMemberId());
                // Every picture chat's member id must be present in membersById. A missing entry
                // throws NullPointerException here.
                String fromName = m.getName();
                String timeText = TimeUtils.formatTimestamp(c.getTime(), "yyyy-MM-dd HH:mm");
                objects.add(new PreviewItem(index, fromName, timeText, null, null, c.getMedia(), false));
                if (c.equals(target)) {
                    targetIndex = index;
                }
                ++index;
            }
        }
        PreviewFragment.show(targetIndex, null, false, objects.toArray(new PreviewItem[0]));
        log.log(TAG, "openChatPhotosAlbum");
    }

    /**
     * Turns compass mode on or off and updates the position icons.
     *
     * @param enabled Compass is enabled or not.
     */
    private void updateCompassMode(boolean enabled) {
        ThreadChecker.assertMainThread();
        if (enabled) {
            actionMode |= 0x20;
        } else {
            actionMode &= ~0x20;
        }

        // The map may not be ready yet. The icons are updated in either case, so compassIcon and
        // createTrackingView must already exist.
        if (map != null) {
            map.setCompassEnabled(enabled);
        }
        compassIcon.setImageResource(isFlagSet()? R.drawable.icon_img_north_niddie : R.drawable.icon_img_my_position);
        createTrackingView.setPositionIcon(!isFlagSet()? R.drawable.icon_img_my_position : R.drawable.icon_img_north_niddie);
    }

    public static void show(boolean animate, GroupInfo groupInfo, Group selectedGroup, boolean isInputShow, boolean isReadOnly, Long filterUserId, Long filterPinId, Long filterPostId, Long filterRouteId, Long filterDrawingId) {
        GroupMapFragment instance = new GroupMapFragment();
        instance.groupInfo = groupInfo;
        // This assignment happens before the new fragment is shown, and any instance already on
        // screen sees the new group too.
        currentGroup = selectedGroup;
        instance.isOwnerView = isInputShow;
        instance.isReadOnly = isReadOnly;
        instance.filterUserId = filterUserId;
        instance.pendingPinId = filterPinId;
        instance.pendingPostId = filterPostId;
        instance.pendingRouteId = filterRouteId;
        instance.pendingDrawingId = filterDrawingId;
        // True only when the fragment opens without input, is not read-only and has none of the
        // five filters set.
        instance.bulletinSkipFlag = !isInputShow && !isReadOnly &&
                        filterUserId == null &&
                filterPinId == null &&
                filterPostId == null &&
                filterRouteId == null && filterDrawingId == null;
        FragmentNavigator.getInstance().show(instance, animate);
    }

    // A point counts as off screen unless the map projects it inside the map view.
    private boolean isOffScreen(GeoPoint geoPoint) {
        int[] location = new int[2] ;
        mapView.getLocationOnScreen(location);
        if (map != null ) {
            android.graphics.Point point = map.getProjection().toScreenPoint(geoPoint);
            if (point != null) {
                // Only the vertical screen offset of mapView is applied. The x coordinate is
                // compared against the view width alone.
                return point.x < 0 || point.x > mapView.getWidth() ||
                        (point.y < 0 || point.y -location[1] > mapView.getHeight());
            }
        }
        return true;
    }

    private void removeChatById(long chatId) {
        MediaItem targetItem = null;
        // The loop does not stop at the first match. If ids repeat, only the last matching item is
        // removed.
        for (MediaItem item : clusterItems) {
            if (item.id == chatId) {
                targetItem = item;
            }
        }
        if (targetItem != null) {
            clusterItems.remove(targetItem);
            // This runs only when an item was actually removed, the second audio guide layout is
            // visible and no cluster item is pending.
            if (audioGuideLayout2.getVisibility() == View.VISIBLE) {
                if (!hasPendingClusterItem()) {
                    hideWithAnimation(audioGuideLayout2);
                }
            }
        }
    }

    private void handleViewSelect(View preview) {
        // This skips a new selection while an animation runs. It also stops requireContext() from
        // throwing once the fragment is detached.
        if (animating || !isAdded())
            return;
        Animation suAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_up_in);
        suAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The preview becomes visible only as the scale-up starts, so it does not appear
                // before the animation.
                animating = true;
                preview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        preview.startAnimation(suAnim);
    }

    private void removeLocationMarker( GeoPoint geoPoint) {
        // Only one pin grid is inflated at a time. Nothing in this method sets pinGridView back to
        // null.
        if (pinGridView != null) return;
        View dialogContentView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_select_pin_grid, null);
        pinGridView = dialogContentView;
        pinGridView.setAlpha(0.9f);
        dialogHost.scaleView(dialogContentView);
        LinearLayout llDistanceInfoSource = dialogContentView.findViewById(R.id.ll_distance_info_source);
        TextView distanceText = llDistanceInfoSource.findViewById(R.id.distance_text);   //距離數值

        LinearLayout llNormalPoint = dialogContentView.findViewById(R.id.ll_normal_point);
        LinearLayout llCheckInPoint = dialogContentView.findViewById(R.id.ll_check_in_point);
        LinearLayout llAudioGuide = dialogContentView.findViewById(R.id.ll_audio_guide);
        LinearLayout llSpeedCam = dialogContentView.findViewById(R.id.ll_speed_cam);
        LinearLayout llDrawing = dialogContentView.findViewById(R.id.ll_drawing);
        LinearLayout llRoute = dialogContentView.findViewById(R.id.ll_route);
        LinearLayout llPost = dialogContentView.findViewById(R.id.ll_post);
        LinearLayout llTracking = dialogContentView.findViewById(R.id.ll_tracking);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                requireContext().getResources().getDisplayMetrics().heightPixels / 4);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mapContainer.addView(dialogContentView, layoutParams);
        // This stays null when the map is not ready, and each create handler then receives a null
        // camera position. Otherwise it is the current camera, retargeted to geoPoint when one is
        // given.
        CameraPosition position = null;
        if(map != null) {
            CameraPosition.Builder builder = new CameraPosition.Builder(map.getPosition());
            if (geoPoint != null) {
                builder.target(geoPoint);
            }
            position = builder.build();
        }
        // The click listeners can only capture an effectively final local, and position is
        // reassigned above.
        final CameraPosition finalPosition = position;

        // The distance row is shown only while a distance label exists. Otherwise it is hidden.
        if (distanceDialog != null) {
            //顯示元件
            llDistanceInfoSource.setVisibility(View.VISIBLE);
            distanceDialog.setDistanceView(distanceText);
            distanceDialog.showDistance(mDroppedPinItem);
            //切換單位
            llDistanceInfoSource.findViewById(R.id.distance_units).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // distanceDialog is read again on each click because it may have been cleared
                    // after the grid was built.
                    if (distanceDialog == null) return;
                    distanceDialog.toggleUnit();
                    distanceDialog.showDistance(mDroppedPinItem);
                }
            });
        } else {
            llDistanceInfoSource.setVisibility(View.GONE);
        }

        llNormalPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay2();
                CreatePinFragment.newCreateInstance(currentGroup, finalPosition, PinType.NORMAL);
            }
        });
        llCheckInPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay2();
                CreatePinFragment.newCreateInstance(currentGroup, finalPosition, PinType.CHECK_IN);
            }
        });
        llAudioGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                CreatePinFragment.newCreateInstance(currentGroup, finalPosition, PinType.AUDIO_GUIDE);
                clearRouteOverlay2();
            }
        });
        llSpeedCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay2();
                CreatePinFragment.newCreateInstance(currentGroup, finalPosition, PinType.SPEED_CAM);
            }
        });
        llDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay2();
                startSharing();
            }
        });
        llRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay2();
                startCreatingRoute();
            }
        });
        llPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay2();
                CreatePostContentFragment.startNewPost(GroupMapFragment.this, groupInfo, currentGroup);
            }
        });
        llTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay2();
                startTracking();
            }
        });
    }

    private void showSpeedCamDialog(MediaItem speed, float radius)  {
        ThreadChecker.assertMainThread();
        Pin pin = speed.pin;
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (pin.getType() != PinType.SPEED_CAM) {
            throw new IllegalArgumentException("pin is not speed cam");
        }
        // While a route popup is showing, the call returns without showing anything. The pin
        // checks above still throw first.
        if (isRoutePopupShowing())
            return;

        ClosableDetailView overlay = new ClosableDetailView(requireContext(), clusterManager.getWidth(), clusterManager.getHeight());
        overlay.setListener(new ClosableDetailView.OnPinSelectedListener() {
            @Override
            public void onPinSelected(Pin subspeed) {
                showPinPanel(subspeed, false, PanelState.COLLAPSED, true);
            }
        });
        overlay.show();
        extraPanel = overlay;
        showSpeedCamera(speed, radius);
        speed.setVisible(true);
    }

    private void openPinDetail(Pin pin) {
        // map must be non-null here, since this method does not check it the way
        // removeLocationMarker does.
        CameraPosition.Builder builder = new CameraPosition.Builder(map.getPosition());
        builder.target(pin.getLocation());
        CameraPosition position = builder.build();
        CreatePinFragment.newEditInstance(currentGroup, pin, position);
    }

    private void addPinToMap(Pin pin, boolean animateMove) {
        ThreadChecker.assertMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        // The stored pin and its marker are dropped before updatePin runs. After that, the pin is
        // removed from groupController.
        pinsById.remove(pin.getId());
        removePinMarker(pin, animateMove);
        updatePin(pin);

        groupController.removePin(pin);
    }

    private void addPost(GroupPost post) {
        ThreadChecker.assertMainThread();
        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }
        // A post with an id already in the map replaces the older entry.
        postsById.put(post.getId(), post);
    }

    private void addRoute(Route route) {
        ThreadChecker.assertMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (map != null && routeOverlay != null) {
            // The marker is looked up by the route id. Without a marker, a ready map and an
            // overlay, the route is not stored anywhere.
            MapMarker marker = pinMarkersById.get(route.getId());
            if (marker != null)
                routeOverlay.setData(marker, route);
        }
    }

    private @Nullable View panelView;
    private boolean filterVisible = false;

    private void removeRouteView(@NonNull Route route, boolean persist) {
        ThreadChecker.check();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (map == null) {
            return;
        }

        // A route can be drawn as several polylines, and all of them are taken off the map. The
        // entry goes too, so that showing the route again draws it anew.
        ArrayList<MapPolyline> overlays = routeOverlays.remove(route.getId());
        if (overlays != null) {
            for (MapPolyline overlay : overlays) {
                overlay.remove();
            }
        }

        // The map view changes at once either way; only with persist is the hidden state also
        // written to the route, on a background thread.
        if (persist) {
            new BackgroundTask2(new BackgroundTask() {
                @Override
                public void run() {
                    route.setVisible(false);
                }
            }).start();
        }
    }

    private void updateDrawingView(@NonNull Drawing drawing) {
        ThreadChecker.check();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (map == null) {
            return;
        }

        if (routeOverlay == null) {
            return;
        }

        MapMarker pinMarker = pinMarkersById.get(drawing.getMarkerId());
        if (pinMarker != null) {
            routeOverlay.setData(pinMarker, drawing);
        }
    }

    private void removeDrawingOverlay(@NonNull Drawing drawing, boolean persist) {
        ThreadChecker.check();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (map == null) {
            return;
        }

        // Removing the entry while fetching the overlay makes a second call for the same drawing a
        // no-op.
        MapOverlay overlay = drawingOverlays.remove(drawing.getId());
        if (overlay != null) {
            overlay.remove();
        }

        if (persist) {
            new BackgroundTask2(new BackgroundTask() {
                @Override
                public void run() {
                    drawing.setVisible(false);
                }
            }).start();
        }
    }

    private void removeChannelPinsView(@NonNull Group group) {
        ThreadChecker.check();

        final ThreadChecker.Logger logger = ThreadChecker.getLogger();

        if (group == null) {
            throw new IllegalArgumentException("group == null");
        }

        long groupId = group.getId();
        // Iterates over a snapshot, so calls inside the loop can change pinsById without breaking
        // the iteration.
        Collection<Pin> list = new ArrayList<>(pinsById.values());
        for (Pin pin : list) {
            if (pin.getGroupId().equals(groupId)) {
                addPinToMap(pin, false);
            }
        }

        refreshDrawingCluster();

        // With showDrawings or showRoutes set, the panel gets drawingList or routeList instead of
        // every stored drawing or route.
        mediaPanel.updateData(
                groupInfo,
                pinsById.values(),
                (showDrawings) ? drawingList : drawings.values(),
                (showRoutes) ? routeList : routesById.values(),
                postsById.values(),
                membersById.values()
        );

        chatPanel.updateData(
                membersById.values(),
                messagesById.values(),
                pinsById, drawings,
                routesById,
                postsById
        );

        logger.log(TAG, "removeChannelPinsView: pinSize(): " + list.size());
    }

    private void refreshChannelPinsView(@NonNull Group group, @NonNull ArrayList<Pin> pins) {
        ThreadChecker.check();

        final ThreadChecker.Logger logger = ThreadChecker.getLogger();

        if (pins == null) {
            throw new IllegalArgumentException("pins == null");
        }

        // Works on a copy of the stored pins. Each incoming pin that is already stored is struck
        // off the copy, and a pin not found there is stored as new. For example, stored {1, 2, 3}
        // and incoming [2, 4] stores 4 and leaves {1, 3} in rest.
        HashMap<Long, Pin> rest = new HashMap<>(pinsById);
        for (Pin pin : pins) {
            if (rest.remove(pin.getId()) == null) {
                showPinDetail(pin, true, false, false);
            }
        }

        // Only leftovers from this group are handled; stored pins of other groups are left as they
        // are.
        for (Pin pin : rest.values()) {
            if (pin.getGroupId() != group.getId()) {
                continue;
            }
            addPinToMap(pin, false);
        }

        refreshDrawingCluster();

        mediaPanel.updateData(
                groupInfo,
                pinsById.values(),
                (showDrawings) ? drawingList : drawings.values(),
                (showRoutes) ? routeList : routesById.values(),
                postsById.values(),
                membersById.values()
        );

        chatPanel.updateData(
                membersById.values(),
                messagesById.values(),
                pinsById, drawings,
                routesById,
                postsById
        );

        // Logs the size of the incoming list, not the number of stored pins.
        logger.log(TAG, "refreshPinsView: pinSize(): " + pins.size());
    }

    private void removeMember(@NonNull Member member, boolean persist) {
        ThreadChecker.check();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        membersById.remove(member.getId());
        removeMemberMarker(member, persist);
    }

    private void addMember(@NonNull Member member, boolean addMarker, boolean animate) {
        ThreadChecker.check();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        // Replaces any stored member with the same id. A marker is added only when asked for and
        // when a location is known; otherwise the member is stored without one.
        membersById.put(member.getId(), member);

        if (!addMarker) {
            return;
        }

        com.alrivel.doweing.challenge.GeoPoint location = member.getLocation();
        if (location == null) {
            return;
        }

        addMemberMarker(member, location, animate);
    }

    private void updateChatView(@NonNull Chat message) {
        ThreadChecker.check();

        if (message == null) {
            throw new IllegalArgumentException("chat == null");
        }

        if (routeOverlay == null) {
            return;
        }

        MapMarker pinMarker = pinMarkersById.get(message.getMarkerId());
        if (pinMarker != null) {
            routeOverlay.setData(pinMarker, message);
        }
    }

    void sendChatMessage(@NonNull Chat message, boolean send) {
        if (send) {
            GroupApi.sendChat(
                    currentGroup,
                    false,
                    ChatSendType.TEXT,
                    message.getText(),
                    null,
                    new PinLoadListener(this, message));
            return;
        }

        // When not sending, the message is marked as failed off the UI path. The chat panel
        // refresh is then posted back through runOnUiThread because it touches views.
        new BackgroundTask2(new BackgroundTask() {
            @Override
            public void run() {
                message.setSendResult(ChatSendResult.FAIL);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatPanel.updateData(
                                membersById.values(),
                                messagesById.values(),
                                pinsById, drawings,
                                routesById,
                                postsById
                        );
                    }
                });
            }
        }).start();
    }

    private void addPendingItems(@NonNull ArrayList<MediaItem> items) {
        // New items go to the front of the list, keeping their own order.
        clusterItems.addAll(0, items);

        // start to display pending items unless the panel is already shown
        if (audioGuideLayout2.getVisibility() != View.VISIBLE && hasPendingClusterItem()) {
            handleViewSelect(audioGuideLayout2);
        }
    }

    // uploads the local file of each pending item in turn, then sends them all
    private void uploadPinPhotos(@NonNull final ArrayList<GroupPendingState> pending, final int index,
                                 final int base, final int total) {
        ThreadChecker.check();

        // An empty list skips downloading and goes straight to sendNext with nothing to send.
        if (pending.size() == 0) {
            sendNext(pending, 0, 0, pending.size());
            return;
        }

        // Items are downloaded one at a time: the next download starts only from the previous
        // one's onComplete, so index always moves forward by one.
        final GroupPendingState state = pending.get(index);

        DrawingExporter.download(requireContext(), state.owner.getFilePath(), new FileCallback() {
            @Override
            public void onProgress(int progress) {
                ThreadChecker.check();

                // Progress is scaled into 0..90 across all items. For example, with total 300,
                // base 100 and progress 50 the badge shows (100 + 50) * 90 / 300 = 45. The
                // division means total must be non-zero once a download reports progress.
                setBadgeCount((base + progress) * 90 / total);
            }

            @Override
            public void onComplete(ApiError error, File file, GroupMedia media) {
                ThreadChecker.check();

                // The callback can arrive after the fragment has been detached; requireContext
                // below would then throw, so the result is dropped.
                if (!isAdded()) {
                    return;
                }

                if (error == null) {
                    // The caption is stored on the pending state so sendNext can use it once every
                    // download has finished.
                    state.caption = media.getCaption();

                    if (index < pending.size() - 1) {
                        // Each finished item adds 100 to base, so progress keeps counting up
                        // across items.
                        uploadPinPhotos(pending, index + 1, base + 100, total);
                        return;
                    }

                    sendNext(pending, 0, 0, pending.size());
                    return;
                }

                // A failed download ends the chain: the remaining items are not downloaded and
                // nothing is sent.
                hideWaitingDialog();

                DialogHelper.showResolvedDialog(
                        requireContext(),
                        getString(R.string.msg_edit_group_pin_failed),
                        error
                );
            }
        });
    }

    private void togglePinVisibility(boolean visible) {
        ThreadChecker.check();

        // POST_PHOTO pins are never added or removed here, and pins that already have a marker in
        // hiddenItems or have no coordinates are skipped.
        Iterator<Pin> iterator = pinsById.values().iterator();

        if (visible) {
            while (iterator.hasNext()) {
                Pin pin = iterator.next();
                if (hiddenItems.containsKey(pin.getId())) {
                    continue;
                }

                GeoPoint coord = pin.getLatLng();
                if (coord != null && pin.getType() != (PinType.POST_PHOTO)) {
                    addPinMarker(pin, coord, false);
                }
            }
        } else {
            while (iterator.hasNext()) {
                Pin pin = iterator.next();
                if (pin.getType() == (PinType.POST_PHOTO)) {
                    continue;
                }
                removePinMarker(pin, false);
            }
        }

        // Markers are reapplied on every call, but the map reset and the cluster refresh run only
        // when the overall visibility flag actually changes.
        if (allPinsVisible == visible) {
            return;
        }

        allPinsVisible = visible;

        updatePointToggleText();
        refreshDrawingCluster();
    }

    private void updatePin(@NonNull Pin pin) {
        ThreadChecker.check();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (map == null) {
            return;
        }

        if (routeOverlay == null) {
            return;
        }

        MapMarker pinMarker = pinMarkersById.get(pin.getMarkerId());
        if (pinMarker != null) {
            routeOverlay.removeMarker(pinMarker, pin);
        }
    }

    private void removePostView(@NonNull GroupPost post) {
        ThreadChecker.check();

        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }

        postsById.remove(post.getId());
    }

    private void updateRouteView(@NonNull Route route) {
        ThreadChecker.check();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (map == null) {
            return;
        }

        if (routeOverlay == null) {
            return;
        }

        MapMarker pinMarker = pinMarkersById.get(route.getMarkerId());
        if (pinMarker != null) {
            routeOverlay.setData(pinMarker, route);
        }
    }

    private void addDrawing(@NonNull Drawing drawing) {
        ThreadChecker.check();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        long id = drawing.getId();

        drawings.remove(id);

        clusterTracker.setFocused(id, false);

        removeDrawingOverlay(drawing, false);

        updateDrawingMarker(drawing);
    }

    private void removeChannelPostsView(@NonNull Group group) {
        ThreadChecker.check();

        final ThreadChecker.Logger logger = ThreadChecker.getLogger();

        if (group == null) {
            throw new IllegalArgumentException("group == null");
        }

        long groupId = group.getId();
        Collection<GroupPost> list = new ArrayList<>(postsById.values());
        for (GroupPost post : list) {
            if (post.getGroupId().equals(groupId)) {
                removePostView(post);
            }
        }

        mediaPanel.updateData(
                groupInfo,
                pinsById.values(),
                (showDrawings) ? drawingList : drawings.values(),
                (showRoutes) ? routeList : routesById.values(),
                postsById.values(),
                membersById.values()
        );

        chatPanel.updateData(
                membersById.values(),
                messagesById.values(),
                pinsById, drawings,
                routesById,
                postsById
        );

        logger.log(TAG, "removeChannelPostsView: postSize(): " + list.size());
    }

    private void refreshChannelPostsView(@NonNull Group group, @NonNull ArrayList<GroupPost> posts) {
        ThreadChecker.check();

        final ThreadChecker.Logger logger = ThreadChecker.getLogger();

        if (posts == null) {
            throw new IllegalArgumentException("posts == null");
        }

        // Same reconciliation as for pins: incoming posts not already stored are added, and stored
        // posts of this group missing from the list are removed.
        HashMap<Long, GroupPost> rest = new HashMap<>(postsById);
        for (GroupPost post : posts) {
            if (rest.remove(post.getId()) == null) {
                addPost(post);
            }
        }

        for (GroupPost post : rest.values()) {
            if (post.getGroupId() != group.getId()) {
                continue;
            }
            removePostView(post);
        }

        mediaPanel.updateData(
                groupInfo,
                pinsById.values(),
                (showDrawings) ? drawingList : drawings.values(),
                (showRoutes) ? routeList : routesById.values(),
                postsById.values(),
                membersById.values()
        );

        chatPanel.updateData(
                membersById.values(),
                messagesById.values(),
                pinsById, drawings,
                routesById,
                postsById
        );

        logger.log(TAG, "refreshPostsView: postSize(): " + posts.size());
    }

    private void removeChat(@NonNull Chat chat) {
        ThreadChecker.check();

        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }

        messagesById.remove(chat.getId());
        updateChatMarker(chat);
    }

    private void refreshBulletins(@NonNull ArrayList<Chat> items) {
        ThreadChecker.check();

        final ThreadChecker.Logger logger = ThreadChecker.getLogger();

        if (items == null) {
            throw new IllegalArgumentException("bulletins == null");
        }

        // The stored bulletins are replaced wholesale; if several items share an id, the last one
        // wins.
        bulletinItemsById.clear();
        for (Chat chat : items) {
            bulletinItemsById.put(chat.getId(), chat);
        }

        ArrayList<Chat> list = new ArrayList<>(bulletinItemsById.values());
        // An empty list clears the stored bulletins but leaves the bulletin views as they were.
        if (list.size() == 0) {
            return;
        }

        // newest first
        Collections.sort(list, new Comparator<Chat>() {
            @Override
            public int compare(final Chat l, final Chat r) {
                return Long.compare(r.getTime(), l.getTime());
            }
        });

        minimizeView.setMinimize(false);
        minimizeView.setVisibility(View.VISIBLE);

        bulletinContainer.setVisibility(View.GONE);
        // The adapter receives the map values in hash order; only the title below uses the
        // newest-first order.
        bulletinAdapter.setItems(bulletinItemsById.values());

        Chat firstItem = list.get(0);
        // Only the first line of the newest bulletin is used as the title; the limit of 2 stops
        // splitting after the first line break.
        String[] components = firstItem.getText().split("\n", 2);
        String text = (components.length > 0) ? components[0] : "";

        minimizeView.setTitle(text);

        logger.log(TAG, "refreshBulletinView: bulletinSize(): " + items.size());
    }

    private void applyFilters(int actionMode) {
        ArrayList<String> typeList = new ArrayList<>();

        long startDate = -1;
        long endDate = -1;

        boolean mineOnly = false;
        boolean activatedOnly = false;
        boolean todayOnly = false;

        // Filters are recognised by comparing their titles with localized string resources, so
        // changing one of those strings changes which branch a filter takes. The four named
        // filters set their flag whether checked or not; any other filter counts only when
        // checked.
        for (FilterItem filterItem : mediaPanel.getSearchItems()) {
            if (filterItem.getTitle().equals(getResources().getString(R.string.filter_mine_title))) {
                mineOnly = filterItem.isChecked();
            } else if (filterItem.getTitle().equals(getResources().getString(R.string.filter_visible_title))) {
                // filterVisible is a field, so its value carries over to later calls and to other
                // code reading it.
                filterVisible = filterItem.isChecked();
            } else if (filterItem.getTitle().equals(getResources().getString(R.string.fitler_activated_title))) {
                activatedOnly = filterItem.isChecked();
            } else if (filterItem.getTitle().equals(getResources().getString(R.string.filter_today_title))) {
                todayOnly = filterItem.isChecked();
            } else if (filterItem.isChecked()) {
                FilterItem.FilterType filterType = filterItem.getFilterType();

                if (filterType.equals(FilterItem.FilterType.TYPE_DATE)) {
                    // If several date filters are checked, the last one wins; -1 means no bound
                    // was chosen.
                    startDate = filterItem.getStart();
                    endDate = filterItem.getEnd();
                } else {
                    typeList.add(filterItem.getTitle());
                }
            }
        }

        applyDisplayFlags(actionMode, mineOnly, filterVisible, activatedOnly, todayOnly, startDate, endDate, typeList);
    }

    private void updatePinOverlay(@NonNull Pin pin) {
        ThreadChecker.check();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (map == null) {
            return;
        }

        if (routeOverlay == null) {
            return;
        }

        MapMarker pinMarker = pinMarkersById.get(pin.getMarkerId());
        if (pinMarker != null) {
            routeOverlay.setData(pinMarker, pin);
        }
    }

    private void updatePostView(@NonNull GroupPost post) {
        ThreadChecker.check();

        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }

        long id = post.getId();

        postsById.remove(id);
        postsById.put(id, post);
    }

    private void removeRoute(@NonNull Route route) {
        ThreadChecker.check();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        long id = route.getId();

        routesById.remove(id);

        clusterTracker.setHidden(id, false);
        removeRouteView(route, false);

        addRoute(route);
    }

    private void clearDrawing(Drawing drawing) {
        ThreadChecker.check();

        // A null drawing is ignored here, unlike the other methods, which throw.
        if (drawing == null) {
            return;
        }

        long id = drawing.getId();
        clusterTracker.removeFocused(id);
    }

    private void removeChannelRoutesView(@NonNull Group group) {
        ThreadChecker.check();

        final ThreadChecker.Logger logger = ThreadChecker.getLogger();

        if (group == null) {
            throw new IllegalArgumentException("channel == null");
        }

        long groupId = group.getId();
        Collection<Route> list = new ArrayList<>(routesById.values());
        for (Route route : list) {
            if (route.getGroupId().equals(groupId)) {
                removeRoute(route);
            }
        }

        mediaPanel.updateData(
                groupInfo,
                pinsById.values(),
                (showDrawings) ? drawingList : drawings.values(),
                (showRoutes) ? routeList : routesById.values(),
                postsById.values(),
                membersById.values()
        );

        chatPanel.updateData(
                membersById.values(),
                messagesById.values(),
                pinsById, drawings,
                routesById,
                postsById
        );

        logger.log(TAG, "removeChannelRoutesView: routeSize(): " + list.size());
    }

    private void refreshChannelRoutesView(
            @NonNull Group group, @NonNull ArrayList<Route> array) {

        ThreadChecker.check();

        final ThreadChecker.Logger logger = ThreadChecker.getLogger();

        if (array == null) {
            throw new IllegalArgumentException("routes == null");
        }

        // Same reconciliation as for pins: incoming routes not already stored go through
        // addRouteLine, and stored routes of this group missing from the list go through
        // removeRoute.
        HashMap<Long, Route> rest = new HashMap<>(routesById);
        for (Route route : array) {
            if (rest.remove(route.getId()) == null) {
                addRoute(route, false, false);
            }
        }

        for (Route route : rest.values()) {
            // Unboxes the group id, so a route with a null group id throws here.
            if (route.getGroupId().longValue() != group.getId()) {
                continue;
            }

            removeRoute(route);
        }

        mediaPanel.updateData(
                groupInfo,
                pinsById.values(),
                (showDrawings) ? drawingList : drawings.values(),
                (showRoutes) ? routeList : routesById.values(),
                postsById.values(),
                membersById.values()
        );

        chatPanel.updateData(
                membersById.values(),
                messagesById.values(),
                pinsById, drawings,
                routesById,
                postsById
        );

        logger.log(TAG, "refreshRoutesView: routeSize(): " + array.size());
    }

    private void refreshChatOverlay(@NonNull Chat chat) {
        showPhotoAlbum(messagesById.values(), chat);
    }

	/**
	 * These start as unstarted placeholders so interrupt can always be called on them.
	 */
	private Thread drawingThread = new Thread();
	private int pageCount = 0;

	private void refreshChatsView(ArrayList<Chat> chats) {
		ThreadChecker.checkMainThread();
		ThreadChecker.Logger logger = ThreadChecker.getLogger();

		if (chats == null) {
			throw new IllegalArgumentException("chats == null");
		}

		// Add chats that are not yet in the map; whatever is left over is stale.

		HashMap<Long, Chat> temp = new HashMap<>(messagesById);
		for (Chat chat : chats) {
			// A null result means the chat was not shown yet. Ids that are removed here are kept,
			// so only the leftovers in temp are stale.
			if (temp.remove(chat.getId()) == null) {
				addChat(chat, false);
			}
		}


		// Remove stale chats

		for (Chat chat : temp.values()) { removeChat(chat); }


		// The panel is given the full merged state, not just the incoming list.
		chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
		logger.log(TAG, "refreshChatsView: chatSize(): " + chats.size());
	}

	private void setBadgeCount(int count) {
		ThreadChecker.checkMainThread();
		// Calls made before the progress dialog exists are ignored.
		if (overlayWidget != null) {
			overlayWidget.setPercent(count);
		}
	}

	/* Dialog related */
	private void showPinDialog(final Pin pin) {
		// Only one pin dialog is shown at a time, and calls made while it is open are ignored.
		if (isDialogShowing())
			return;
		chatView = new CheckInListDialog(requireContext());
		chatView.setData(membersById.values(), pin);
		chatView.show();
	}

	private void focusRoute(Route item) {
		ThreadChecker.checkMainThread();

		if (item == null) {
			return;
		}

		// The previous selection is cleared before the new item is marked.
		clearSelection();

		long id = item.getId();
		clusterTracker.addHidden(id);

		if (map != null) {
			boolean foundPoint = false;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// Points at 0.0 have no known position and are left out of the bounds
			for (GeoPoint point : item.getPoints()) {
				// A point is dropped if either coordinate is exactly 0.0, so points lying on the
				// equator or the prime meridian are left out as well.
				if (point.latitude != 0.0 && point.longitude != 0.0) {
					foundPoint = true;
					builder.include(point);
				}
			}

			// If no point qualifies, the camera is left where it is.
			if (foundPoint) {
				LatLngBounds bounds = builder.build();
				// Padding is one fifth of the smaller map side, for example 1080 x 1920 gives 216.
				// An unmeasured view gives 0.
				int padding = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
			}
		}
	}

	private void focusDrawing(Drawing item) {
		ThreadChecker.checkMainThread();

		if (item == null) {
			return;
		}

		clearSelection();

		// Focus the drawing and fit the camera to its four corners

		long id = item.getId();
		clusterTracker.addFocused(id);

		if (map != null) {
			GeoPoint vertex1 = item.getFirstCorner(),
					vertex2 = item.getSecondCorner(),
					vertex3 = item.getThirdCorner();
			// The fourth corner completes the parallelogram of the other three
			GeoPoint vertex4 = new GeoPoint(vertex2.latitude + (vertex3.latitude - vertex1.latitude),
							 				vertex3.longitude - (vertex1.longitude - vertex2.longitude));

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(vertex1);
			builder.include(vertex2);
			builder.include(vertex3);
			builder.include(vertex4);

			LatLngBounds bounds = builder.build();
			// Padding 0 fits the drawing edge to edge, unlike routes, which keep a margin.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));

		}
	}

	private void refreshMembersView(ArrayList<Member> members) {
		ThreadChecker.checkMainThread();
		ThreadChecker.Logger logger = ThreadChecker.getLogger();

		if (members == null) {
			throw new IllegalArgumentException("members == null");
		}

		// Prepare for removal of old members and total expected tally

		long currentUserId = groupInfo.getUserId();
		HashMap<Long, Member> memberMap = new HashMap<>(membersById);
		ArrayList<Long> groupUserIds = sessionManager.getUserIds(currentGroup);
		// The count is reset on every call, so it reflects only the list passed in.
		pageCount = 0;


		// Iterate through new member list, do:
		// (a) keep track of still valid users & new users,
		// (b) remove users that are no longer in the group
		// (c) tally users that are awaiting acceptance

		for (Member member : members) {
			// Expectant members are never put on the map. Only those not yet handled count toward
			// the approval indicator.
			if (member.getStatus() == MemberStatus.EXPECTANT) {
				if (!member.isHandled()) {
					pageCount ++;
				}
				continue;
			}
			// Members are keyed by user id, so whatever is left in memberMap after the loop has
			// left the group.
			Member oldMember = memberMap.remove(member.getUserId());
			if (oldMember == null) {
				long id = member.getUserId();
				boolean status = true;
				// In personal, secret and closed groups, a newly seen member who is neither the
				// current user nor in the session's user ids for this group is added with status
				// false.
				if ((currentGroup.getType() == GroupType.PERSONAL
						|| currentGroup.getType() == GroupType.SECRET
						|| currentGroup.getType() == GroupType.CLOSED
					) && id != currentUserId && !groupUserIds.contains(id)) {
					status = false;
				}
				addMember(member, status, false);
				// The current user's member is handed to the panels only when it is first added,
				// not when an existing member is refreshed.
				if (id == currentUserId ) {
					pinPanel.setUserMember(member);
					headerHelper.setSelected(member);
					chatPanel.setUserMember(member);
					presenter.setSelfMember(member);
					postPanel.setUserMember(member);
				}
			}
			else {
				// Member is already shown: refresh it

				oldMember.refresh();
			}
		}


		// Remove old members that are no longer in the group

		for (Member member : memberMap.values()) {
			removeMember(member, false);
		}

		// This runs after membersById has been updated, so the marker diff sees the final member
		// set.
		refreshMemberCluster();

		// Update SlidingPanel

		if (headerHelper.isShowing()) {
			headerHelper.updateItems(currentGroup, membersById.values());
		}

		presenter.setMembers(membersById.values());
		presenter.setNewApproveVisible(pageCount > 0);
		refreshPanels();

		logger.log(TAG, "refreshMembersView: memberSize(): " + members.size());
	}

	private void refreshDrawingsView(ArrayList<Drawing> items) {
		ThreadChecker.checkMainThread();
		ThreadChecker.Logger logger = ThreadChecker.getLogger();

		if (items == null) {
			throw new IllegalArgumentException("drawings == null");
		}


		// The items argument is only null-checked and logged. The panel is rebuilt from the stored
		// maps, and showDrawings and showRoutes choose between the lists and the full map values.
		mediaPanel.setItems(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());


		logger.log(TAG, "refreshSearchRoutesView: routeSize(): " + items.size());
	}

	private void refreshRoutesView(ArrayList<Route> items) {
		ThreadChecker.checkMainThread();
		ThreadChecker.Logger logger = ThreadChecker.getLogger();

		if (items == null) {
			throw new IllegalArgumentException("routes == null");
		}


		mediaPanel.setItems(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());

		logger.log(TAG, "refreshSearchRoutesView: routeSize(): " + items.size());
	}

	private void clearRouteOverlay2() {
		removeSelectedMarker();
		MapOverlay overlay = mapLayerRef;
		if (overlay != null) {
			overlay.remove();
			mapLayerRef = null;
		}
	}

	private void dismissRoutePopup() {
		ThreadChecker.checkMainThread();

		// The field is cleared whether or not the popup was open.
		DetailDialogView popup = extraPanel;
		if (popup != null) {
			if (popup.isOpen()) {
				((ClosableDetailView) extraPanel).close();
			}
			extraPanel = null;
		}
	}

	private void destroyMapFeatures() {
		ThreadChecker.checkMainThread();
		ThreadChecker.Logger logger = ThreadChecker.getLogger();

		// With map null, refreshMemberCluster and refreshDrawingCluster skip their work. Clearing
		// the marker maps makes the next map start from an empty diff.
		map = null;
		routeOverlay = null;
		mPinOverlay = null;
		pinMarkersById.clear();
		mediaAdapterMap.clear();
		hiddenItems.clear();
		drawingOverlays.clear();
		routeOverlays.clear();

		logger.log(TAG, "destroyMapFunction");
	}

	private GeoPoint getCurrentLocation() {
		ThreadChecker.checkMainThread();
		com.alrivel.doweing.challenge.GeoPoint position;

		Member member = membersById.get(groupInfo.getUserId());
		Location location = locationManager.getLastKnownLocation();

		// Prefer the device location, fall back to the member's last known position

		position = null;
		if (location != null) {
			position = com.alrivel.doweing.challenge.GeoPoint.fromLocation(location);
		}
		if (position == null && member != null) {
			position = member.getLocation();
		}

		if (member != null && position != null) {
			updateMemberLocation(member, position);
		}
		return position != null ? position.toGeoPoint() : null;
	}

	private void toggleMapType() {
		// The tag always mirrors the icon shown and names the current map type. A tag matching
		// neither drawable leaves everything unchanged.
		if (mapSwitchImage.getTag().equals(R.drawable.icon_img_satellite)) {
			mapSwitchImage.setImageResource(R.drawable.icon_img_street_view);
			mapSwitchImage.setTag(R.drawable.icon_img_street_view);
			map.setMapType(2);
			createTrackingView.setSwitchMapIcon(R.drawable.icon_img_street_view);
		} else if (mapSwitchImage.getTag().equals(R.drawable.icon_img_street_view)) {
			mapSwitchImage.setImageResource(R.drawable.icon_img_satellite);
			mapSwitchImage.setTag(R.drawable.icon_img_satellite);
			map.setMapType(1);
			createTrackingView.setSwitchMapIcon(R.drawable.icon_img_satellite);
		}
	}

	private void collapseSlidingPanels() {
		pinPanel.hidePin();
		postPanel.hidePanel();
		clusterPanel.hidePanel();
		mediaPanel.hidePanel();
		chatPanel.collapse();
	}

	private boolean isMediaPopupShowing() {
		return audioGuideView != null && audioGuideView.isOpen();
	}

	private boolean isMemberPopupShowing() {
		return actionView != null && actionView.isOpen();
	}

	private boolean isDialogShowing() {
		return chatView != null && chatView.isShowing();
	}

	private boolean isFlagSet() {
		// True only when bit 0x20 (32) is set. Since actionMode starts at 1, this is false until
		// that bit is set.
		return (actionMode & 0x20) == 32;
	}

	private boolean isRoutePopupShowing() {
		return extraPanel != null && extraPanel.isOpen();
	}

	private boolean hasPendingClusterItem() {
		for (MediaItem item: clusterItems) {
			// Returns true as soon as any cluster item is not yet loaded.
			if (!clusterManager.isLoaded(item.entry.getId())) {
				return true;
			}
		}
		return false;
	}

	private void refreshMemberCluster() {
		ThreadChecker.checkMainThread();

		// Only the latest diff should reach the layer, so any earlier run is interrupted first.
		// The placeholder Thread fields mean interrupt is never called on null, and interrupting a
		// thread that was never started has no effect.
		memberThread.interrupt();
		// The layer is captured here so the worker keeps using it even if destroyMapFeatures later
		// nulls routeOverlay.
		final MarkerLayer layer = routeOverlay;
		if (map != null && layer != null) {
			// Copy the maps on the main thread, diff them off it, then apply the changes on it
			final HashMap<Long, MapMarker> oldMap = new HashMap<>(mediaAdapterMap);
			final HashMap<Long, MapMarker> oldItems = new HashMap<>(pinMarkersById);
			memberThread = new Thread(new Runnable() {
				@SuppressLint("UseSparseArrays")
				@Override
				public void run() {
					ThreadChecker.Logger logger = ThreadChecker.getLogger();
					final Thread t = Thread.currentThread();

					// Link-building between new and old markers

					final ArrayList<MapMarker> removeItems = new ArrayList<>();
					final ArrayList<MapMarker> updateItems = new ArrayList<>(); // markers already on the map
					final ArrayList<MapMarker> addItems = new ArrayList<>();
					// The diff iterates over copies instead of the live maps.
					final HashMap<Long, MapMarker> newItems = new HashMap<Long, MapMarker>();

					for (Map.Entry<Long, MapMarker> entry: oldItems.entrySet()) {
						if (t.isInterrupted()) {
							logger.log(TAG, "memberCluster stop");
							return;
						}

						long id = entry.getKey();
						MapMarker item = (MapMarker)entry.getValue();

						// Ids present in both maps are updated, ids only in the new map are added,
						// and ids left in oldMap are removed. With old {1, 2} and new {2, 3}, 1 is
						// removed, 2 is updated and 3 is added.
						if (oldMap.remove(id) != null) {
							updateItems.add(item);
						} else {
							addItems.add(item);
						}
						newItems.put(id, item);
					}

					removeItems.addAll(oldMap.values());

					// This is the last interrupt check on the worker. On the main thread the
					// changes are skipped if a newer refresh has started since.
					if (t.isInterrupted()) {
						logger.log(TAG, "memberCluster stop");
						return;
					}

					// The layer is changed in the order remove, update, add, and refresh runs only
					// once all three lists are applied.
					blinkHandler.post(new Runnable() {
						@Override
						public void run() {
							if (memberThread != t) return;
							mediaAdapterMap = newItems;
							ThreadChecker.Logger logger = ThreadChecker.getLogger();
							layer.removeItems(removeItems);
							layer.updateItems(updateItems);
							layer.addItems(addItems);
							layer.refresh();
							logger.log(TAG, "memberCluster: removeItems: " + removeItems.size() + ", updateItems: " + updateItems.size()
										+ ", addItems: " + addItems.size() + ", position: " + (updateItems.size() > 0 ? updateItems.get(0).getPosition() : null));
						}
					});
					logger.log(TAG, "memberCluster process: " + addItems.size());
				}
			});
			memberThread.start();
		}
	}

	private void refreshDrawingCluster() {

		ThreadChecker.checkMainThread();

		drawingThread.interrupt();
		final MarkerLayer layer = mPinOverlay;
		if (map != null && layer != null) {

			// NOTE: Copy focus out to avoid conflict with main thread

			final ArrayList<MapMarker> hiddenItemList = new ArrayList<>(hiddenItems.values());
			// Both the pinned ids and the camera state are read here on the main thread and handed
			// to the worker.
			final ArrayList<Long> pinnedIds = clusterTracker.getPinnedIds();
			// Below this zoom level the task is told the map is zoomed out.
			final boolean zoomedOut = map.getCameraPosition().zoom < 18.640644;

			final PinFilter boundsFilter = map.getProjection().getVisibleRegion().latLngBounds;
			drawingThread = new Thread(new PinsClusterFilterTask(this, hiddenItemList, pinnedIds, boundsFilter, layer, zoomedOut));
			drawingThread.start();
		}
	}

	private void setupActionBar() {
		FNActionBar actionBar = getActionBar();
		// The icon reflects the signal state only at setup time.
		actionBar.addEndButton((cacheManager.getSignalGroupIds().contains(currentGroup.getId())) ? R.drawable.btn_nav_position_signal_on : R.drawable.btn_nav_position_signal_off , new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ThreadChecker.checkMainThread();
				if ( cacheManager.getSignalGroupIds()
						.contains(currentGroup.getId()))
				{
					cacheManager.disableSignal(currentGroup.getId(), new ConfirmCallback() {
						@Override
						public void onResult(boolean isConfirm, final Runnable done) {
							 // done runs exactly once on each branch: after the background update
							 // when confirmed, or at once when cancelled.
							 if (isConfirm) {
								 new BackgroundTask2(new BackgroundTask() {
									@Override
									public void run() {
										currentGroup.setSignalOn(false);
										post(done);
									}
								}).start();
							} else {
								done.run();
							}
						}
					});
				} else {
					// Signal stays on for 8 hours
					final long expiry = System.currentTimeMillis() + 28800000L;
					final StatusInfo statusInfo = new StatusInfo(
							currentGroup.getId(),
							expiry,
							currentGroup.getName(),
							currentGroup.getDescription());
					cacheManager.enableSignal(requireActivity(), statusInfo, new ConfirmCallback() {
						@Override
						public void onResult(boolean isConfirm, final Runnable done) {
							if ( isConfirm) {
								new BackgroundTask2(new BackgroundTask() {
									@Override
									public void run() {
										currentGroup.setSignalOn(true);
										// This must stay equal to the offset used for expiry
										// above.
										currentGroup.setSignalDuration(28800000L);
										currentGroup.setSignalExpiry(expiry);
										post(new Runnable() {
											@Override
											public void run() {
												done.run();
												// Once the signal is on, pending cluster items that
												// shouldApply accepts for the current user are
												// queued for check-in, after done has run.
												for (MediaItem item : clusterItems) {
													if (GroupViewManager.shouldApply(item.entry, groupInfo.getUserId())) {
														queueCheckInPin(item.entry);
													}
												}
											}
										});
									}
								}).start();
							} else {
								done.run();
							}
						}
					});
				}
			}
		});


		actionBar.addEndButton(R.drawable.btn_nav_more_vertical, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ThreadChecker.checkMainThread();
				if (presenter.isMenuShown()) {
					presenter.hideMenu();
				} else {
					presenter.showMenu();
				}
			}
		});

		final ArrayList<ImageView> endImages = actionBar.getEndImage();
		if (endImages.size() > 0) {
			// The tip is anchored to the last end button, posted so it runs after layout, and
			// skipped if the fragment has been detached by then.
			endImages.get(endImages.size() - 1).post(new Runnable() {
				@Override
				public void run() {
					ThreadChecker.checkMainThread();
					if (!isAdded()) {
						return;
					}

					if (endImages.size() > 0) {
						preferenceManager.showTip(requireActivity(), endImages.get(endImages.size() - 1), 3, 1);
					}
				}
			});
		}
	}

    private ImageView iconView;
    private FrameLayout containerFrame11;
    private FrameLayout bottomLayout3;
    private MediaController mediaController;
    private RelativeLayout containerLayout;
    private GroupMedia selectedMedia;
    private int pendingApprovalCount = 0;

    /**
     * Rebuilds the action bar and the visibility of every overlay from actionMode and the current
     * panel states. Call it after any change to actionMode, the tracking session or a panel. In
     * group mode it reads currentGroup, and in route and details mode it reads groupInfo, so
     * whichever one the mode uses must be set first.
     */
    final void refreshPanels() {
        // Each flag is tested by OR-ing it in and checking that nothing changed, which holds only
        // when the bit is already set. For example, actionMode 0x11 makes both coverMode and
        // isNormal true, while 0x04 makes only isDrawing true.
        boolean coverMode = ((actionMode | 0x10) == actionMode);
        boolean isNormal = ((actionMode | 0x01) == actionMode);
        boolean isPlace = ((actionMode | 0x02) == actionMode);
        boolean isDrawing = ((actionMode | 0x04) == actionMode);
        boolean isRoute = ((actionMode | 0x08) == actionMode);
        boolean isDetails = ((actionMode | 0x40) == actionMode);

        FNActionBar bar = getActionBar();
        // Cover mode hides the bar and bottom overlays unless the route flag is also set. With
        // 0x18 the route editor keeps its bar, and with 0x11 everything is hidden.
        if(coverMode && !isRoute) {
            bar.hideBar();
            bottomLayout2.setVisibility(GONE);
            chatPanel.setVisibility(GONE);
            audioGuideLayout2.setVisibility(GONE);
            audioGuideLayout.setVisibility(GONE);
        } else {
            bar.showBar();
            bar.setNewApproveIndicator(pendingApprovalCount > 0);
            // The mode branches form an else-if chain, so if several bits are set only the first
            // match runs: group, then place, drawing, route and details.
            if(isNormal) {
                bar.setStyle(true, getResources().getColor(R.color.dw_white), 1);

                // The id is taken once per refresh, so the sharing callbacks below act on the
                // group that was current when the bar was built.
                final long groupId = currentGroup.getId();
                bar.setGroupActions(true, groupId, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.selectTab(GroupView.Tab.TAB_SHARING);
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In this dialog the cancel-side button carries the OK label, and it is
                        // the only one given a listener. That is the button that stops sharing.
                        new FNAlertDialog(requireContext(), 3)
                                .setTitleText(getString(R.string.alert_reminder_title))
                                .setContentText(getString(R.string.alert_sharing_stop_group_message))
                                .setConfirmText(getString(R.string.confirm_cancel))
                                .setCancelText(getString(R.string.btn_ok))
                                .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(FNAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        accountManager.stopSharing(groupId, new StopSharingCallback() {
                                            @Override
                                            public void onResult(boolean success, final Runnable next) {
                                                if (success) {
                                                    // The sharing flag is cleared inside a background
                                                    // task, and next is then handed to post. On failure
                                                    // next runs directly, so it runs exactly once on
                                                    // either path.
                                                    new BackgroundTask2(new BackgroundTask() {
                                                        @Override
                                                        public void run() {
                                                            currentGroup.setSharing(false);
                                                            post(next);
                                                        }
                                                    }).start();
                                                } else {
                                                    next.run();
                                                }
                                            }
                                        });
                                    }
                                }).show();
                    }
                });

                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                String title;
                OnClickListener listener;

                // Personal, secret and closed groups show approved over total members, for example
                // "Hike (3/5)". All other types show only the total, for example "Hike (5)". Both
                // variants open the same member header.
                if (!(currentGroup.getType() == GroupRoles.GroupType.PERSONAL
                        || currentGroup.getType() == GroupRoles.GroupType.SECRET
                        || currentGroup.getType() == GroupRoles.GroupType.CLOSED)) {
                    title = currentGroup.getName() + " (" + membersById.size() + ")";
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ThreadChecker.checkMainThread();
                            headerHelper.show(currentGroup, membersById.values());
                        }
                    };
                } else {
                    title = currentGroup.getName() + " (" + sessionManager.getApprovedMembers(currentGroup).size() + "/" + membersById.size() + ")";
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ThreadChecker.checkMainThread();
                            headerHelper.show(currentGroup, membersById.values());
                        }
                    };
                }

                bar.setTitle(title, Gravity.START, listener);

                bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        goBack();
                    }
                });
                setupActionBar();

                // Bulletin views are only touched when there are items. With an empty map they
                // keep whatever visibility they already had.
                if (bulletinItemsById.size() > 0) {
                    if (minimizeView.isExpanded()) {
                        bulletinContainer.setVisibility(View.VISIBLE);
                    } else {
                        minimizeView.setVisibility(View.VISIBLE);
                        bulletinContainer.setVisibility(GONE);
                    }
                }

                // Each audio guide strip is shown only while it has content: a pending cluster
                // item for one, and at least one drawing item for the other.
                audioGuideLayout2.setVisibility(hasPendingClusterItem() ? View.VISIBLE : GONE);
                audioGuideLayout.setVisibility(drawingItems.size() > 0 ? View.VISIBLE : GONE);

                bottomLayout.setVisibility(View.VISIBLE);
                containerFrame9.setVisibility(View.VISIBLE);
                // The chat layout follows the chat panel, so it is hidden while the panel is
                // collapsed.
                chatLayout.setVisibility(chatPanel.isCollapsed() ? GONE : View.VISIBLE);

            } else if(isPlace) {
                bar.setStyle(true, getResources().getColor(R.color.dw_white), 1);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                bar.setTitle(getString(R.string.title_drawing_select_place), Gravity.CENTER, null);
                bar.setHint(getString(R.string.drawing_select_place_message));
                bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        goBack();
                    }
                });
                bar.setRightButton(
                        getString(R.string.confirm_start),
                        getResources().getColor(R.color.dw_primary),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.checkMainThread();
                                drawerView.clear();
                                drawerView.setDrawable(true);
                                drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                                drawerView.setOnDrawingListener(drawerListener);
                                // Assigning 0x04 replaces every flag rather than adding one. The
                                // place and group bits are cleared, so the refresh that follows
                                // lands in the drawing branch.
                                actionMode = 0x04;
                                refreshPanels();
                                clusterListener.show(getView());
                                clusterListener.setCallback(drawerModeListener);
                            }
                        });

                bottomLayout.setVisibility(GONE);
                containerFrame9.setVisibility(GONE);
                containerFrame2.setVisibility(GONE);
                minimizeView.setVisibility(GONE);
                bulletinContainer.setVisibility(GONE);
                audioGuideLayout2.setVisibility(GONE);
                audioGuideLayout.setVisibility(View.GONE);
            } else if(isDrawing) {
                bar.setStyle(true, getResources().getColor(R.color.dw_white), 1);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                bar.setTitle(getString(R.string.title_drawing_draw), Gravity.CENTER, null);
                bar.setHint(getString(R.string.drawing_draw_message));
                bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        goBack();
                    }
                });
                bar.setRightButton(
                        getString(R.string.confirm_finish),
                        getResources().getColor(R.color.dw_primary),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.checkMainThread();
                                showProgressDialog();
                                clusterListener.dismiss();
                                // The drawing is created only once the connection is reported as
                                // up. On the offline path the progress dialog shown above is
                                // hidden here before the message appears.
                                ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectionReceiver.ConnectionListener() {
                                    @Override
                                    public void onConnectionChanged(boolean isConnected) {
                                        if(isConnected) {
                                            loadVisibleRegion();
                                        } else {
                                            hideProgress();
                                            DialogHelper.showMessageDialog(requireContext(),
                                                    getString(R.string.title_create_drawing),
                                                    getString(R.string.msg_no_network));
                                        }
                                    }
                                });
                            }
                        });
                minimizeView.setVisibility(GONE);
                bulletinContainer.setVisibility(GONE);
                audioGuideLayout2.setVisibility(GONE);
                audioGuideLayout.setVisibility(View.GONE);
            } else if(isRoute) {
                titleText.setVisibility(View.GONE);
                bar.setStyle(true, getResources().getColor(R.color.dw_primary), 1);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                // The right button is rebuilt on every text change. It turns white once the route
                // has at least two points and stays gray below that.
                final Runnable updateRightButton = new Runnable() {
                    @Override
                    public void run() {
                        final int hasPickedPoint;
                        hasPickedPoint = createRouteView.getRoutePoints().length > 1 ?
                                getResources().getColor(R.color.dw_white) :
                                getResources().getColor(R.color.dw_gray5);
                        bar.setRightButton(getString(R.string.confirm_confirm),
                                hasPickedPoint,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ThreadChecker.checkMainThread();
                                        // The button can be tapped whatever its color, so the
                                        // two-point minimum is checked again here. Taps with fewer
                                        // than two points do nothing.
                                        if(createRouteView.getRoutePoints().length > 1){
                                            showProgressDialog();
                                            ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectionReceiver.ConnectionListener() {
                                                @Override
                                                public void onConnectionChanged(boolean isConnected) {
                                                    if(isConnected){
                                                        saveRoute();
                                                    } else {
                                                        hideProgress();
                                                        // The failure title depends on editingRoute: null
                                                        // means a new route is being created, and non-null
                                                        // means an existing one is being updated.
                                                        DialogHelper.showMessageDialog(requireContext(),
                                                                editingRoute==null?
                                                                        getString(R.string.msg_create_route_failed):
                                                                        getString(R.string.msg_update_route_failed),
                                                                getString(R.string.msg_no_network));
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                };
                String group = groupInfo.getName();
                // The "${MEMBER}" placeholder in the title string is replaced with the group name.
                String hint = getString(R.string.title_member_route).replace("${MEMBER}", group);
                // pendingText is seeded with the hint only when it is null. This lets text the
                // user typed survive later refreshes, because onTextChanged overwrites it.
                if(pendingText == null) {
                    pendingText = hint;
                }
                bar.setSearchField(pendingText,
                        getResources().getColor(R.color.dw_white),
                        hint,
                        getResources().getColor(R.color.dw_gray7_50),
                        Gravity.CENTER,
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                pendingText = s.toString();
                                updateRightButton.run();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                // Runs once right away so the button exists and has the correct color before any
                // text is typed.
                updateRightButton.run();

                bar.setLeftButton(R.drawable.btn_nav_x_close_white, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        goBack();
                        // After leaving the route editor, the tracking strip is shown only under
                        // three conditions. Tracking must be active (state not 0), the tracking
                        // view must be hidden, and the session must belong to the current group.
                        // This is the same rule applied at the end of refreshPanels.
                        autoTrackingLayout.setVisibility(createTrackingView.getTrackingState() == 0 ||
                                createTrackingView.getVisibility() != GONE ? GONE :
                                (activeTrackingGroup==null || activeTrackingGroup.getGroupId()!=currentGroup.getId()) ? GONE :
                                        View.VISIBLE);
                    }
                });

                minimizeView.setVisibility(GONE);
                bulletinContainer.setVisibility(GONE);
                audioGuideLayout2.setVisibility(GONE);
                audioGuideLayout.setVisibility(View.GONE);
            } else if(isDetails) {
                titleText.setVisibility(View.GONE);
                bar.setStyle(true, getResources().getColor(R.color.dw_primary), 1);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                final Runnable updateRightButton = new Runnable() {
                    @Override
                    public void run() {
                        final int hasPickedPoint;
                        // In details mode the button is always white and always opens the detail
                        // view. No point count is involved.
                        hasPickedPoint = getResources().getColor(R.color.dw_white);
                        bar.setRightButton(getString(R.string.btn_detail),
                                hasPickedPoint,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ThreadChecker.checkMainThread();
                                        createTrackingView.showDetail();
                                    }
                                });
                    }
                };
                String group = groupInfo.getName();
                String hint = getString(R.string.title_member_route).replace("${MEMBER}", group);
                if(pendingText == null) {
                    pendingText = hint;
                }
                bar.setSearchField(pendingText,
                        getResources().getColor(R.color.dw_white),
                        hint,
                        getResources().getColor(R.color.dw_gray7_50),
                        Gravity.CENTER,
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                pendingText = s.toString();
                                updateRightButton.run();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                updateRightButton.run();

                bar.setLeftButton(R.drawable.ic_basic_arrow_left_dk_normal, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        goBack();
                    }
                });

                minimizeView.setVisibility(GONE);
                bulletinContainer.setVisibility(GONE);
                audioGuideLayout2.setVisibility(GONE);
                audioGuideLayout.setVisibility(View.GONE);
            }

            // This check runs after the mode branch. While the location search is visible, its
            // title, left button and drawer lock override whatever the branch set.
            if(locationSearchView.getVisibility() == View.VISIBLE) {
                bar.setCoverMode(false);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                bar.setTitle(getString(R.string.title_pin_place), Gravity.CENTER, null);
                bar.hideSearch();
                bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        goBack();
                    }
                });
                minimizeView.setVisibility(GONE);
                bulletinContainer.setVisibility(GONE);
            }

            // panels
            if(pinPanel.isExpanded() || chatPanel.isPanelExpanded() || postPanel.isExpanded() || mediaPanel.isExpanded() ||
                    pinPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED
                    || postPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                bar.hideBar();
            } else {
                bar.showFullBar();
            }

            // The bottom layout belongs to both group and place modes, but the chat panel belongs
            // to group mode only.
            bottomLayout2.setVisibility(isNormal || isPlace ? View.VISIBLE : GONE);
            chatPanel.setVisibility(isNormal ? View.VISIBLE : GONE);

            // Exactly one of the three editors is visible, matching the drawing, route or details
            // flag. If none of those flags is set, all three are hidden.
            drawerView.setVisibility(isDrawing? View.VISIBLE : GONE);
            createRouteView.setVisibility(isRoute? View.VISIBLE : GONE);
            createTrackingView.setVisibility(isDetails? View.VISIBLE : GONE);
            // The tracking strip needs four things: a non-zero tracking state, a hidden tracking
            // view, a session, and that session's group id equal to the current group's id.
            autoTrackingLayout.setVisibility(createTrackingView.getTrackingState() != 0 &&
                    createTrackingView.getVisibility() == GONE &&
                    activeTrackingGroup != null &&
                    activeTrackingGroup.getGroupId() == currentGroup.getId() ? View.VISIBLE : GONE);
        }
    }

    /**
     * Hands every bulletin item to the adapter, then shows the first line of the newest item as
     * the minimized title. An empty map leaves the title unchanged.
     */
    private void updateTitleFromLatestPost() {
        bulletinAdapter.setItems(bulletinItemsById.values());
        // Latest
        ArrayList<Chat> list = new ArrayList<>(bulletinItemsById.values());
        Collections.sort(list, new Comparator<Chat>() {
            @Override
            public int compare(Chat o1, Chat o2) {
                // The arguments are reversed so the sort is descending by creation time, with the
                // newest item at index 0.
                return Long.compare(o2.getCreatedTime(), o1.getCreatedTime());
            }
        });
        if(list.size() > 0) {
            Chat item = list.get(0);
            String title = item.getContent();
            // With a limit of 2, only the first line break splits the string. For example,
            // "A\nB\nC" gives "A" as the title.
            String[] parts = title.split("\n", 2);
            minimizeView.setTitle(parts.length > 0 ? parts[0] : "");
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. Canceled or failed requests fall through without
        // changing anything.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 99:
                    // -1 marks a missing post id. Any id of 0 or above is loaded.
                    long postId = data.getLongExtra("EXTRA_POST_SAVE", -1L);
                    if(postId > -1) {
                        PostRepository.loadPost(postId, new PostCallback<GroupPost>() {
                            @Override
                            public void onResult(ApiError error, GroupPost post) {
                                ThreadChecker.checkMainThread();
                                // If the load fails, the panels are left exactly as they were.
                                if(error != null) {
                                    return;
                                }
                                // Other sliding panels are collapsed before the media panel is
                                // anchored and the post is shown, so that only one panel is open.
                                collapseSlidingPanels();

                                mediaPanel.showAnchored();
                                showRoute(post, true);
                            }
                        });
                    }
                    break;
                case 1:
                    // The index advances only when nothing is removed, because remove shifts the
                    // next element into slot i. This way adjacent matches are all removed. The
                    // earlier GroupMember entries are dropped so that the new selection replaces
                    // them instead of adding to them.
                    for(int i=0;i<chatList.size();) {
                        GroupMedia item = chatList.get(i);
                        if(item instanceof GroupMember) {
                            chatList.remove(i);
                        } else {
                            i++;
                        }
                    }
                    String[] filePaths = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                    ArrayList<File> list = new ArrayList<>();
                    // Each returned path becomes a File, in the same order as the result array.
                    for (String path : filePaths) {
                        list.add(new File(path));
                    }
                    DrawingExporter.loadMedia(list.toArray(new File[0]), new GroupCallback() {
                        @Override
                        public void onResult(ApiError error, ArrayList<GroupMedia> list) {
                            // On error nothing is added back and nothing is sent, even though the
                            // old entries were already removed above.
                            if (error != null) {
                                return;
                            }
                            // Only GroupMember items from the loaded media are kept. Any other
                            // type produced by the loader is discarded.
                            for (GroupMedia item : list) {
                                if (item instanceof GroupMember) {
                                    chatList.add(item);
                                }
                            }
                            sendPendingMessages();
                        }
                    });
                    break;
                case 2:
                    // Same remove-in-place loop as request 1, but for Certificate entries. Each
                    // request code replaces only its own type in chatList.
                    for(int i=0;i<chatList.size();) {
                        GroupMedia item = chatList.get(i);
                        if(item instanceof Certificate) {
                            chatList.remove(i);
                        } else {
                            i++;
                        }
                    }
                    String[] filePaths2 = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                    ArrayList<File> list2 = new ArrayList<>();
                    for (String path : filePaths2) {
                        list2.add(new File(path));
                    }
                    DrawingExporter.loadMedia(list2.toArray(new File[0]), new GroupCallback() {
                        @Override
                        public void onResult(ApiError error, ArrayList<GroupMedia> list) {
                            if (error != null) {
                                return;
                            }

                            // Only Certificate items are kept, and the pending messages are then
                            // sent with the updated list.
                            for (GroupMedia item : list) {
                                if (item instanceof Certificate) {
                                    chatList.add(item);
                                }
                            }
                            sendPendingMessages();
                        }
                    });
                    break;
            }
        }
    }

    private View routeView;

    @Override
    public void onBackPressed() {
        ThreadChecker.check();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // Each panel or view gets the first chance to consume Back, in this order, and the chain
        // short-circuits at the first one that returns true. Mode handling below runs only when
        // none of them consumed it.
        if (!presenter.onBackPressed() && !pinPanel.onBackPressed() && !mediaPanel.togglePanel()
                && !clusterPanel.stepPanelState() && !postPanel.onBackPressed() && !locationSearchView.onBackPressed()) {
            // Bits are tested in a fixed order (2, 4, 8, 0x40, then 1), and the first match
            // returns. If several bits are set, only the earliest one in this order is handled per
            // press.
            int mode = actionMode;
            if ((mode & 2) == 2) {
                this.actionMode = 1;
                refreshPanels();
                return;
            }
            // Mode 4 steps back to mode 2 rather than to 1. The drawing tool bar is closed only
            // after the panels have been refreshed for mode 2.
            if ((mode & 4) == 4) {
                this.actionMode = 2;
                refreshPanels();
                clusterListener.close();
                return;
            }
            // Leaving mode 8 resets the route editor and restores what the map showed before: pin
            // markers, the drawing cluster and the edited route's polylines. It then returns to
            // mode 1.
            if ((mode & 8) == 8) {
                createRouteView.reset();

                // Pins that already have a marker in hiddenItems are skipped, and pins without a
                // location are skipped, so the markers come back only for pins that can actually
                // be placed.
                for (Pin p : pinsById.values()) {
                    if (!hiddenItems.containsKey(p.getId())) {
                        GeoPoint point = p.getLocation();
                        if (point != null) addPinMarker(p, point, false);
                    }
                }
                refreshDrawingCluster();

                // The route under edit gets all of its polylines made visible again and is then
                // forgotten. A route id with no overlays yields null and is skipped.
                if (editingRoute != null) {
                    ArrayList<MapPolyline> polylineOverlays = routeOverlays.get(editingRoute.getId());
                    if (polylineOverlays != null) {
                        for (MapPolyline p : polylineOverlays) {
                            p.setVisible(true);
                        }
                    }
                    editingRoute = null;
                }
                this.actionMode = 1;
                refreshPanels();
                return;
            }
            // Same restore as mode 8, except that the route editor is not reset.
            if ((mode & 0x40) == 64) {
                for (Pin p : pinsById.values()) {
                    if (!hiddenItems.containsKey(p.getId())) {
                        GeoPoint point = p.getLocation();
                        if (point != null) addPinMarker(p, point, false);
                    }
                }
                refreshDrawingCluster();

                if (editingRoute != null) {
                    ArrayList<MapPolyline> polylineOverlays = routeOverlays.get(editingRoute.getId());
                    if (polylineOverlays != null) {
                        for (MapPolyline p : polylineOverlays) {
                            p.setVisible(true);
                        }
                    }
                    editingRoute = null;
                }
                this.actionMode = 1;
                refreshPanels();
                return;
            }
            // In mode 1, Back first collapses the chat panel, then clears a shown route overlay.
            // Each of these consumes the press on its own.
            if ((mode & 1) == 1) {
                if (chatPanel.collapse()) {
                    return;
                }
                if (pinGridView != null) {
                    clearRouteOverlay2();
                    return;
                }
            }
            // Reached only when nothing above consumed Back, so the default fragment handling
            // runs.
            logger.log(TAG, "onBackPressed");
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int orientation = newConfig.orientation;
    }

    @Override
    public void onCreate(Bundle inSavedState) {
        super.onCreate(inSavedState);
        dialogHost = new AutoScaler(requireContext(), 1080, 1920, 0);
        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        groupController = new DrawingHelper();
        groupController.setSize(20f);
        groupController.setListener(itemCircleListener);
        dataLoader = new MapPinFactory(currentUser);
        savedState = inSavedState;
        clusterTracker = new SelectionTracker(pinVisibilityListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inSavedState) {
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // groupInfo and currentGroup must be non-null here. Both are reloaded before any widget
        // binds to them.
        groupInfo.reload();
        currentGroup.reload();

        // Keep the screen in portrait mode
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getDrawerLayout().setDrawerLockMode(0);

        final FNActionBar actionBar = getActionBar();

        // Paired with setCurrentGroupId(null) in onDestroyView, so the id is set only while this
        // view exists.
        cacheManager.setCurrentGroupId(Long.valueOf(currentGroup.getId()));

        // Removed again in onDestroyView. Each listener registered in this method has a matching
        // removal there.
        sessionManager.addListener(eventListener);

        final View slideView = inflater.inflate(R.layout.fragment_group, container, false);
        dialogHost.scaleView(slideView);
        // Load the view widgets
        this.mapContainer = (RelativeLayout) slideView.findViewById(R.id.main_view);
        this.mapView = (FNMapView) slideView.findViewById(R.id.map_group);
        // Created in code rather than inflated. Like mapView, it gets onCreate here and onResume,
        // onPause and onDestroy from the matching fragment callbacks.
        this.satelliteMapView = new FNMapView(requireContext());
        this.pinPanel = (GroupPinSlidingUpPanel) slideView.findViewById(R.id.pin_sliding_up_panel);
        this.mediaPanel = (GroupMediaSlidingUpPanel) slideView.findViewById(R.id.media_sliding_up_panel);
        clusterPanel = (GroupClusterSlidingUpPanel) slideView.findViewById(R.id.cluster_sliding_up_panel);
        this.chatPanel = (GroupBottomChatPanel) slideView.findViewById(R.id.chat_panel);
        this.postPanel = (GroupPostSlidingUpPanel) slideView.findViewById(R.id.post_sliding_up_panel);
        bottomLayout2 = (RelativeLayout) slideView.findViewById(R.id.rl_function);
        bulletinContainer = (RelativeLayout) slideView.findViewById(R.id.view_bulletin_board);
        compassIcon = (ImageView) slideView.findViewById(R.id.img_position);
        containerFrame1 = (FrameLayout) slideView.findViewById(R.id.fl_show_all_member);
        containerFrame2 = (FrameLayout) slideView.findViewById(R.id.fl_position);
        containerFrame3 = (FrameLayout) slideView.findViewById(R.id.fl_search_loc);
        bottomLayout = (FrameLayout) slideView.findViewById(R.id.fl_map_switch);
        audioGuideLayout = (FrameLayout) slideView.findViewById(R.id.fl_audio_guide);
        autoTrackingLayout = (FrameLayout) slideView.findViewById(R.id.fl_auto_tracking);
        audioGuideLayout2 = (FrameLayout) slideView.findViewById(R.id.fl_check_in);
        containerFrame9 = (FrameLayout) slideView.findViewById(R.id.fl_more);
        containerFrame10 = (FrameLayout) slideView.findViewById(R.id.fl_create);
        mapSwitchImage = (ImageView) slideView.findViewById(R.id.img_map_switch);
        unreadImage = (FNUnreadImageView) slideView.findViewById(R.id.img_bulletin_board);
        drawerView = (DrawerView) slideView.findViewById(R.id.drawer_view);
        createRouteView = (CreateRouteView) slideView.findViewById(R.id.create_route_view);
        createTrackingView = (CreateTrackingView) slideView.findViewById(R.id.create_tracking_view);
        locationSearchView = (GroupLocationSearchView) slideView.findViewById(R.id.searchview_search_location);
        titleText = (TextView) slideView.findViewById(R.id.txt_pin_visible_group);
        titleText.setVisibility(View.GONE);

        chatLayout = (FrameLayout) slideView.findViewById(R.id.fl_chat);
        cropTextView = (FNCropTextView) slideView.findViewById(R.id.txt_chat_new_msg);
        cropTextView.setCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        presenter = new GroupView(this, slideView, dialogHost);

        headerHelper = new GroupMemberPopup(requireContext(), actionBar, dialogHost);
        clusterListener = new DrawingToolBar(requireActivity(), dialogHost);

        minimizeView = new BulletinPanel(requireContext());
        bulletinAdapter = new BulletinAdapter(groupInfo, currentGroup, requireContext(), actionBar, dialogHost);

        dialogHost.scaleView(minimizeView);
        getActionBar().clear();
        getActionBar().getContainer().addView(minimizeView);
        minimizeView.setVisibility(View.GONE);

        mapSwitchImage.setImageResource(R.drawable.icon_img_satellite);
        // The tag records which map-type icon is currently shown on the switch button.
        mapSwitchImage.setTag(R.drawable.icon_img_satellite);
        createTrackingView.setSwitchMapIcon(R.drawable.icon_img_satellite);
        chatPanel.setAutoScaler(dialogHost);
        presenter.bindGroup(groupInfo, currentGroup);
        // Runs before either map is ready; map and mapView2 stay null until the callbacks below
        // fire.
        refreshPanels();

        mapView.onCreate(inSavedState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController mapController) {
                // The map may become ready after the fragment is detached. In that case map is
                // left null, which is why every later use of map is null-checked.
                if (!isAdded()) {
                    return;
                }
                map = mapController;
                setupMap(map);
            }
        });

        satelliteMapView.onCreate(inSavedState);
        satelliteMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController mapController) {
                if (!isAdded()) {
                    return;
                }
                mapView2 = mapController;
                MapSettings uiSettings = mapController.getUiSettings();
                uiSettings.setCompassEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setMyLocationButtonEnabled(false);
                // The satellite map starts centered on the user's location at zoom 15, or on the
                // fallback point when the location is unknown.
                GeoPoint locationMyself = getCurrentLocation();
                // Fallback camera target while the current location is unknown
                if (locationMyself == null) locationMyself = new GeoPoint(25.040038, 121.560245);
                CameraPosition.Builder position = new CameraPosition.Builder();
                position.target(locationMyself);
                position.zoom(15f);
                CameraPosition cameraPosition = position.build();
                mapView2.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });

        // inSavedState is null on first creation. The panels receive it as is.
        this.pinPanel.onMapCreate(inSavedState);
        this.postPanel.restoreState(inSavedState);
        this.mediaPanel.restoreState(inSavedState);
        this.pinPanel.showMoreDialog(postSheetListener);
        this.pinPanel.setListener(pinPanelListener);
        this.pinPanel.setGroup(currentGroup);

        this.mediaPanel.addSlideListener(mediaSheetListener);
        this.mediaPanel.setListener(mediaPanelListener);
        this.mediaPanel.setGroup(currentGroup);

        this.clusterPanel.addSlideListener(clusterSheetListener);
        this.clusterPanel.setListener(clusterPanelListener);

        this.postPanel.showPinMoreDialog(pinSheetListener);
        this.postPanel.setListener(postPanelListener);
        this.postPanel.setGroup(currentGroup);

        this.chatPanel.setGroupBottomChatPanelListener(chatPanelListener);

        containerFrame2.setOnClickListener(clickListener);
        containerFrame9.setOnClickListener(clickListener);
        containerFrame10.setOnClickListener(clickListener);
        containerFrame3.setOnClickListener(clickListener);
        containerFrame1.setOnClickListener(clickListener);
        bottomLayout.setOnClickListener(clickListener);
        unreadImage.setOnClickListener(clickListener);
        audioGuideLayout2.setOnClickListener(clickListener);
        audioGuideLayout.setOnClickListener(clickListener);
        autoTrackingLayout.setOnClickListener(clickListener);
        chatLayout.setOnClickListener(clickListener);
        titleText.setOnClickListener(clickListener);
        headerHelper.setListener(memberSelectListener);
        presenter.setCallback(mChannelPanelListener);

        createRouteView.setListener(routeViewListener);
        createTrackingView.setListener(trackingViewListener);

        bulletinAdapter.setMinimizeListener(minimizeListener);
        minimizeView.setListener(closeClickListener);

        locationSearchView.setListener(locationSearchListener);

        // Cached data is requested here so the UI can fill before onResume issues the same
        // requests with GroupApi.load. The same listeners receive both results, so each must
        // tolerate being called twice.
        GroupApi.loadCached(currentGroup, mMemberLoadListener);
        GroupQueries.GroupQuery.GroupQueryBuilder disabledQueryBuilder = new GroupQueries.GroupQuery.GroupQueryBuilder();
        // Items are split by their enabled flag: disabled ones go to mChatsListener, enabled
        // ones to mBulletinsListener.
        disabledQueryBuilder.setEnabled(Boolean.valueOf(false));
        GroupQueries.GroupQuery disabledQuery = disabledQueryBuilder.build();
        GroupApi.loadCached(currentGroup, disabledQuery, mChatsListener);

        GroupQueries.GroupQuery.GroupQueryBuilder enabledQueryBuilder = new GroupQueries.GroupQuery.GroupQueryBuilder();
        enabledQueryBuilder.setEnabled(Boolean.valueOf(true));
        GroupQueries.GroupQuery enabledQuery = enabledQueryBuilder.build();
        GroupApi.loadCached(currentGroup, enabledQuery, mBulletinsListener);

        GroupApi.loadCached(currentGroup, null, mDrawingsListener);
        GroupApi.loadCached(currentGroup, null, mRoutesListener);
        GroupApi.loadCached(currentGroup, null, mPinsListener);
        GroupApi.loadCached(currentGroup, null, mPostsListener);
        ChannelRepository.loadCached(groupInfo, null, mChannelsListener);

        // The maps are instance fields that survive onDestroyView. When the view is recreated,
        // members already held are pushed to the panels at once instead of waiting for the loads
        // above. When the maps are empty, nothing is bound here.
        if (membersById.size() > 0) {
            for (Member member : membersById.values()) {
                // Every member whose user id matches the signed-in user is bound. If there are
                // duplicates, the last one visited wins.
                if (member.getUserId() == groupInfo.getUserId()) {
                    pinPanel.setUserMember(member);
                    headerHelper.setSelected(member);
                    chatPanel.setUserMember(member);
                    presenter.setSelfMember(member);
                    postPanel.setUserMember(member);
                }
            }
            presenter.setMembers(membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
            // showDrawings selects drawingList over all drawings, and showRoutes selects
            // routeList over all routes.
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routesById.values(), postsById.values(), membersById.values());
        }

        // isOwnerView, isReadOnly and bulletinSkipFlag are one-shot: each is cleared as soon as it
        // is applied.
        if (isOwnerView) {
            isOwnerView = false;
            chatPanel.expand();
            chatPanel.setNewMsgIndicator(false);
        }

        cacheManager.addListener(groupChangeListener);
        cacheManager.addListener(mTrackingListener);

        if (isReadOnly) {
            isReadOnly = false;
            presenter.selectTab(GroupView.Tab.TAB_SHARING);
        }
        if (bulletinSkipFlag) {
            bulletinSkipFlag = false;
            mediaPanel.showAnchored();
        }
        // selectedPin, pendingPost and pinList are captured in onDestroyView. They reopen the same
        // panel content in the next view, then are cleared so they apply only once.
        if (selectedPin != null) {
            pinPanel.showCollapsedPin(selectedPin, membersById.values());
            selectedPin = null;
            getActionBar().collapse();
        }
        if (pendingPost != null) {
            postPanel.showCollapsedPost(pendingPost, membersById.values());
            pendingPost = null;
            getActionBar().collapse();
        }
        if (pinList != null) {
            clusterPanel.setData(currentGroup, groupInfo, pinList, membersById.values());
            pinList = null;
            getActionBar().collapse();
        }
        if (currentGroup.hasNewMessage()) {
            chatPanel.setNewMsgIndicator(true);
            cropTextView.setVisibility(View.VISIBLE);
        }
        dataStore.addListener(statusListener);
        // Reset on every view creation, not only the first.
        firstLayout = true;
        logger.log(TAG, "onCreateView");
        return slideView;
    }

    @Override
    public void onDestroyView() {
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        getActionBar().clear();
        updateCompassMode(false);

        // Saves the content of panels that are still open so onCreateView can restore them.
        if (!pinPanel.isHidden()) {
            this.selectedPin = pinPanel.getCurrentPin();
        }
        if (!postPanel.isHidden()) {
            this.pendingPost = postPanel.getCurrentPost();
        }
        if (!clusterPanel.isHidden()) {
            this.pinList = clusterPanel.getCurrentPoints();
        }

        // The camera is saved and map features torn down only if the map became ready.
        if (map != null) {
            cameraPosition = map.getCameraPosition();
            destroyMapFeatures();
        }

        // These undo the panel listener registrations made in onCreateView.
        this.pinPanel.hideMoreDialog(postSheetListener);
        this.mediaPanel.removeSlideListener(mediaSheetListener);
        this.clusterPanel.removeSlideListener(clusterSheetListener);
        this.postPanel.hidePinMoreDialog(pinSheetListener);

        cacheManager.setCurrentGroupId((Long) null);
        sessionManager.removeListener(eventListener);
        mapView.onDestroy();
        satelliteMapView.onDestroy();
        this.pinPanel.onMapDestroy();
        cacheManager.removeListener(groupChangeListener);
        cacheManager.removeListener(mTrackingListener);

        // Open popups are dismissed here so none outlives the view.
        if (isMemberPopupShowing()) {
            actionView.dismiss();
        }
        if (isDialogShowing()) {
            chatView.dismiss();
        }
        if (isMediaPopupShowing()) {
            audioGuideView.dismiss();
        }
        if (isRoutePopupShowing()) {
            extraPanel.dismiss();
        }

        dataStore.removeListener(statusListener);
        logger.log(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // The listeners and the blink message started in onResume are stopped here, keeping the
        // two callbacks symmetric.
        getActionBar().removeOnLayoutChangeListener(layoutChangeListener);
        preferenceManager.removeListener(pageStateListener);
        blinkHandler.removeMessages(1);
        saveMembersLastLocation();
        // The foreground flag is cleared on a BackgroundTask2 rather than on the calling thread.
        new BackgroundTask2(new BackgroundTask() {
            @Override
            public void run() {
                GroupMapFragment.currentGroup.setForeground(false);
            }
        }).start();
        // Off screen, the group's audio guides and speed cameras are watched by the services.
        AudioGuideNotificationService.start(requireContext(), currentGroup.getId());
        SpeedCamNotificationService.start(requireContext(), currentGroup.getId());
        // The my-location layer is off while paused. onResume turns it back on when location
        // permission is granted.
        if (map != null) map.setMyLocationEnabled(false);
        mapView.onPause();
        satelliteMapView.onPause();
        this.pinPanel.onMapPause();
        logger.log(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // Back on screen, the map itself warns again.
        requireContext().stopService(new Intent(requireContext(), AudioGuideNotificationService.class));
        SpeedCamNotificationService.stop(requireContext());
        // Fresh loads with the same queries and listeners as the cached loads in onCreateView.
        GroupApi.load(currentGroup, mMemberLoadListener);
        GroupQueries.GroupQuery.GroupQueryBuilder disabledQueryBuilder = new GroupQueries.GroupQuery.GroupQueryBuilder();
        disabledQueryBuilder.setEnabled(Boolean.valueOf(false));
        GroupQueries.GroupQuery disabledQuery = disabledQueryBuilder.build();
        GroupApi.load(currentGroup, disabledQuery, mChatsListener);

        GroupQueries.GroupQuery.GroupQueryBuilder enabledQueryBuilder = new GroupQueries.GroupQuery.GroupQueryBuilder();
        enabledQueryBuilder.setEnabled(Boolean.valueOf(true));
        GroupQueries.GroupQuery enabledQuery = enabledQueryBuilder.build();
        GroupApi.load(currentGroup, enabledQuery, mBulletinsListener);

        GroupApi.load(currentGroup, null, mDrawingsListener);
        GroupApi.load(currentGroup, null, mRoutesListener);
        GroupApi.load(currentGroup, null, mPinsListener);
        GroupApi.load(currentGroup, null, mPostsListener);
        getActionBar().addOnLayoutChangeListener(layoutChangeListener);
        sessionManager.refresh();
        preferenceManager.addListener(pageStateListener);
        mapView.onResume();
        satelliteMapView.onResume();
        this.pinPanel.onMapResume();
        if (map != null && hasLocationPermission()) {
            map.setMyLocationEnabled(true);
        }
        // The first blink message, with what 1 stands for, fires after 2500 ms. onPause removes it
        // if it is still pending.
        blinkHandler.sendEmptyMessageDelayed(1, 2500L);
        logger.log(TAG, "onResume");
    }
}
