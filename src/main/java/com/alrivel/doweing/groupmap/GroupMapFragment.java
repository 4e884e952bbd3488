package com.alrivel.doweing.groupmap;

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
import android.net.Uri;
import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.app.PendingIntent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import androidx.drawerlayout.widget.DrawerLayout;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Path;

import com.zenlavik.fnmapkit.FNMapView;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.DateFilterPanel;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.AchievementCache;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Contact;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.UserApi;
import com.alrivel.doweing.challenge.callback.AchievementListCallback;
import com.alrivel.doweing.challenge.callback.ContactListCallback;
import com.alrivel.doweing.challenge.listener.GroupListener;
import com.alrivel.doweing.challenge.query.GroupQuery;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.ItemCategory;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupView;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.view.CheckInItemView;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.ui.bulletin.view.BulletinPanel;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.R;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupSharePopup;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.challenge.callback.PinCommentCallback;
import com.alrivel.doweing.challenge.callback.PairResultCallback;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.challenge.DrawingShareApi;
import com.alrivel.doweing.challenge.PostRepository;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.callback.ChallengeCallback;
import com.alrivel.doweing.challenge.callback.ChangeCallback;
import com.alrivel.doweing.challenge.callback.ChatItem;
import com.alrivel.doweing.fragment.group.GroupInfoPopup;
import com.alrivel.doweing.fragment.group.LocationSearchPopup;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.MediaItemInfo;
import com.alrivel.doweing.fragment.group.TrackingInfoPopup2;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.item.GroupMemberInfo;
import com.alrivel.doweing.groupmap2.CreatePostContentFragment;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.cluster.ClusterNode;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.challenge.TrackPoint;
import com.alrivel.doweing.challenge.callback.CurrentGroup;
import com.alrivel.doweing.challenge.callback.ResultCallback2;
import com.alrivel.doweing.fragment.group.listener.MediaUploadListener;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.manager.tracking.MapTrackingListener;
import com.alrivel.doweing.util.Logger;
import com.zenlavik.fnmapkit.FnMap;
import com.zenlavik.fnmapkit.model.Marker;
import com.alrivel.doweing.fragment.group.GroupPanelController;
import com.alrivel.doweing.fragment.group.view.GroupItemView;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.RealmThread;
import com.alrivel.doweing.tracking.listener.RouteCalcCallback;
import com.alrivel.doweing.tracking.listener.SharingChangeListener;
import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.widget.ToastHelper;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.fragment.group.geofence.GeofenceListener;
import com.alrivel.doweing.fragment.group.geofence.GeofenceTracker;
import com.alrivel.doweing.fragment.group.view.AudioGuideItemView;
import com.zenlavik.fnmapkit.AbstractProjection;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.audio.AudioRecorderListener;
import com.alrivel.doweing.audio.AudioRecorder;
import com.alrivel.doweing.challenge.AudioCache;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.LocationPoint;
import com.alrivel.doweing.challenge.MediaUploader;
import com.alrivel.doweing.challenge.callback.MediaCallback;
import com.alrivel.doweing.ui.share.draft.VoiceRecordState;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.GeoBounds;
import com.zenlavik.fnmapkit.model.ImageOverlayOptions;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.callback.RouteCreateCallback;
import com.alrivel.doweing.challenge.callback.RouteUpdateCallback;
import com.alrivel.doweing.challenge.query.DrawingFetchRequest;
import com.alrivel.doweing.challenge.filter.DrawingQuery;
import com.alrivel.doweing.challenge.query.MediaQuery;
import com.alrivel.doweing.challenge.query.NoteQuery;
import com.alrivel.doweing.challenge.query.RouteFetchRequest;
import com.alrivel.doweing.fragment.group.GroupPanelHelper;
import com.zenlavik.fnmapkit.CameraUpdate;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.MapUtils;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.alrivel.doweing.challenge.CheckInPin;
import com.alrivel.doweing.challenge.CheckInComment;
import com.alrivel.doweing.challenge.callback.CheckInCallback;
import com.alrivel.doweing.fragment.group.GroupController;
import com.alrivel.doweing.fragment.group.markers.PinOverlayRenderer;
import com.alrivel.doweing.fragment.group.view.ClosableDetailView;
import com.alrivel.doweing.notification.NotificationAction;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.fragment.group.MemberActionSheet;
import com.alrivel.doweing.fragment.group.view.SpeedCamDetailView;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.challenge.ChatSendResult;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.pin.create.CreatePinFragment;
import com.alrivel.doweing.fragment.group.drawing.DrawingController;
import com.alrivel.doweing.account.callback.ActionCallback;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.challenge.GroupData;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.callback.GroupCallback;
import com.alrivel.doweing.challenge.callback.PostCallback;
import com.alrivel.doweing.page.pin.create.MapPinFactory;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.challenge.callback.GroupDataCallback;
import com.alrivel.doweing.challenge.callback.GroupDataListener;
import com.alrivel.doweing.model.type.MemberRole;
import com.alrivel.doweing.challenge.ChallengeService;
import com.alrivel.doweing.challenge.callback.PostCommentCallback;
import com.alrivel.doweing.challenge.callback.DeleteCommentListener;
import com.alrivel.doweing.challenge.callback.GroupObserver;
import com.alrivel.doweing.challenge.callback.NewCommentListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashMap;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

/**
 * Fragment for the group map screen. The fields below hold its per-instance state. Most
 * collections are keyed by Long ids and created at declaration, so they are non-null from
 * construction.
 */
public class GroupMapFragment extends BaseFragment {


    com.zenlavik.fnmapkit.MapController map;
    com.alrivel.doweing.fragment.group.markers.MapMarker mapOverlayController;
    private com.alrivel.doweing.challenge.Challenge currentChallenge;
    private com.alrivel.doweing.fragment.group.markers.MarkerLayer challengeAdapter;
    // MARKER LAYERS
    // marker layer
    private com.alrivel.doweing.fragment.group.markers.MarkerLayer markerLayer;
    // ARRAY LIST
    /**
     * Unlike the collections below, pinList has no initializer and stays null until assigned.
     */
    private ArrayList<Pin> pinList;
    /**
     * One route id can map to several polylines.
     */
    /**
     * One route id maps to several polylines, because a route is split at zero-coordinate points.
     */
    private com.alrivel.doweing.widget.MultiValueMap<Long, com.zenlavik.fnmapkit.model.MapPolyline> routeLayers = new com.alrivel.doweing.widget.MultiValueMap<>();
    private com.zenlavik.fnmapkit.MapController mapLayer;

    /**
     * Keyed by drawing id despite the name: each drawing's overlay on the map.
     */
    /**
     * Keys are boxed ids compared by value, so a primitive long auto-boxes to a matching key.
     */
    private HashMap<Long, com.zenlavik.fnmapkit.model.MapOverlay> routeOverlays = new HashMap<>();

    /**
     * The last reported point per user id. It is cleared when that user leaves the group.
     */
    /**
     * Latest location per member id. Entries with a negative heading are removed on the next blink
     * tick.
     */
    private HashMap<Long, com.alrivel.doweing.challenge.GeoPoint> lastLocationsById = new HashMap<>();

    /**
     * These singletons are looked up once, when the fragment object is constructed and before any
     * lifecycle callback. A fragment recreated by the system looks them up again.
     */
    private SessionManager sessionManager = SessionManager.getInstance();
    private com.alrivel.doweing.account.AccountManager accountManager = com.alrivel.doweing.account.AccountManager.getInstance();
    private com.alrivel.doweing.gps.GpsManager gpsManager = com.alrivel.doweing.gps.GpsManager.getInstance();
    com.alrivel.doweing.util.ImageLoaderManager utilHelper = com.alrivel.doweing.util.ImageLoaderManager.getInstance();
    private com.alrivel.doweing.fragment.group.view.GroupViewManager groupViewManager = com.alrivel.doweing.fragment.group.view.GroupViewManager.getInstance();
    private com.alrivel.doweing.notification.NotificationManager notificationManager = com.alrivel.doweing.notification.NotificationManager.getInstance();
    private com.alrivel.doweing.data.AppDataStore dataStore2 = com.alrivel.doweing.data.AppDataStore.getInstance();
    com.alrivel.doweing.audio.CacheManager accountManager2 = com.alrivel.doweing.audio.CacheManager.getInstance();
    /**
     * These maps are keyed by item id. Deletes remove entries here before the panels are
     * refreshed.
     */
    // GROUP OVERLAYS
    // dynamic object store
    /**
     * All maps are keyed by the id of the stored item.
     */
    /**
     * Its size is shown in the default-mode title.
     */
    /**
     * These caches are keyed by id and outlive the view, because they are fields of the fragment.
     */
    /**
     * Lookup maps keyed by id. The media and chat panels are always rebuilt from these after a
     * delete, so removals must reach them first.
     */
    HashMap<Long, Member> memberMap = new HashMap<>();    /**
     * Holds every pin by id, including pins with no position and POST_PHOTO pins that never get a
     * marker.
     */
 // group members by id
    HashMap<Long, Pin> pinMap = new HashMap<>();
    /**
     * Holds POST_PHOTO pins with a position. These pins get no marker in activeMarkersById.
     */
    private HashMap<Long, Pin> groupMarkerMap = new HashMap<>();
    HashMap<Long, Chat> chatMap = new HashMap<>();
    /**
     * Only its emptiness is read here; an empty map leaves the bulletin views untouched.
     */
    private HashMap<Long, Chat> bulletinMap = new HashMap<>();
    HashMap<Long, Drawing> drawingMap = new HashMap<>();
    HashMap<Long, Route> routeMap = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    HashMap<Long, com.alrivel.doweing.challenge.Challenge> challengeMap = new HashMap<>();
    /**
     * Ordered alternatives to drawingMap and routeMap values, used when challengeSorted or
     * filterRoutes is set.
     */
    /**
     * The panels are given these ordered lists instead of the maps when filterRoutes or
     * challengeSorted is set.
     */
    /**
     * Passed to the media panel instead of routeMap.values() only while filterRoutes is true.
     */
    ArrayList<Route> routeList = new ArrayList<>();
    /**
     * Passed to the media panel instead of drawingMap.values() only while challengeSorted is true.
     */
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private ArrayList<GroupMedia> attachments = new ArrayList<>();
    HashMap<Long, Pin> eventsById = new HashMap<>();

    /**
     * Keyed by member user id, the same key used for memberMap, so a member and its marker are
     * looked up together.
     */
    // markers
    /**
     * Keyed by member id; comment, drawing and chat markers are looked up through the author's
     * member id.
     */
    /**
     * Marker maps are created eagerly, so lookups before any marker exists return null rather than
     * throwing.
     */
    private HashMap<Long, com.alrivel.doweing.fragment.group.markers.MapMarker> memberMarkers =  new HashMap<>();
    private HashMap<Long, com.alrivel.doweing.fragment.group.markers.MapMarker> mediaMarkers =  new HashMap<>();
    /**
     * Keyed by pin id; used to skip pins that already have a marker when markers are restored.
     */
    private HashMap<Long, com.alrivel.doweing.fragment.group.markers.MapMarker> activeMarkersById =  new HashMap<>();


    MapPinFactory mapPresenter;
    private Pin pendingPin;
    com.alrivel.doweing.fragment.group.r0.SelectionTracker trackingManager;
    /**
     * Null when no recording is running; set to currentGroup when recording starts and cleared on
     * stop or save.
     */
    /**
     * Null until a session is set. Compared by id with currentGroup to decide whether the floating
     * tracking layout shows.
     */
    /**
     * Null means no tracking session is active; the explicit null matches the default.
     */
    private Group2 activeTrackingSession = null;
    private GroupMedia group;
    com.alrivel.doweing.widget.PieProgressDialog progressDialog;
    private com.alrivel.doweing.widget.PieProgressDialog loadingDialog;
    private FrameLayout createLayout;

    private boolean isRefreshing;
    /**
     * True while a forced zoom animation runs. Pan-only moves are skipped until the animation
     * finishes or is cancelled.
     */
    private boolean cameraAnimating;
    private boolean animatingOut;
    private boolean isUpdating;
    private boolean blinkOn = false;
    /**
     * When set, the next qualifying panel hide re-anchors the media panel instead of pausing the
     * overlay, and the flag is cleared.
     */
    private boolean chatExpanded = false;
    private TextView titleView;
    private ImageView imageView;
    private ImageView bulletinImage;
    private TextView statusText;
    private RelativeLayout bottomBar, bottomPanelLayout, bulletinContainer;
    private FrameLayout challengeContainer, autoTrackingLayout;
    private FrameLayout mainActionsLayout;
    private FNUnreadImageView unreadImageView;
    private FrameLayout chatContainer, chatLayout, alertLayout, audioGuideLayout, drawingPanelLayout;
    private FrameLayout audioGuideLayout2;
    private GroupLocationSearchView locationSearchView;
    // MAP VIEW
    private FNMapView mapView;
    private FNMapView mapFnViewSecondary;
    private GroupMemberPopup actionController;
    // UI refs
    private GroupPinSlidingUpPanel pinPanel;
    // view instances
    GroupMediaSlidingUpPanel mediaPanel;
    // TOOL BAR VIEW
    private com.alrivel.doweing.fragment.group.DrawingToolBar drawingToolBar;
    private DateFilterPanel dateFilterPanel;
    private GroupPost groupMarker;
    // SLIDING PANEL
    private GroupClusterSlidingUpPanel clusterPanel;
    private GroupPost pendingCluster;
    GroupBottomChatPanel chatPanel;
    DrawerView drawerView;
    private GroupPostSlidingUpPanel postPanel;
    private Bundle savedState;
    private com.alrivel.doweing.ui.bulletin.BulletinAdapter bulletinAdapter;
    private BulletinPanel minimizableView;
    private boolean hasPendingNewMsg = false;
    private com.alrivel.doweing.fragment.group.view.DetailDialogView audioGuidePanel;
    private com.zenlavik.fnmapkit.model.MapOverlay activeOverlay2;
    private View activeOverlay, emergencyCallView;
    private GroupChallengeSlidingUpPanel challengePanel;
    private com.alrivel.doweing.fragment.group.view.DetailDialogView challengeView;
    private com.alrivel.doweing.fragment.group.view.DetailDialogView detailView;
    // ENGINE AND HELPER
    private com.alrivel.doweing.fragment.group.media.DrawingHelper dataStore;
    private com.alrivel.doweing.widget.AutoScaler autoScaler;
    private com.alrivel.doweing.fragment.group.view.CheckInListDialog infoPopup;
    /**
     * Set to true so the first layout pass positions the bulletin container even when the bottom
     * edge has not changed.
     */
    /**
     * Starts true, unlike every other boolean state flag here, which starts false.
     */
    private boolean isFirstLayout = true;
    private CreateRouteView createRouteView;
    private CreateTrackingView trackingView;
    private boolean isTracking = false;
    private boolean isSearching = false;
    FNCropTextView cropTextView;
    // VIEW
    private Vibrator vibrator;
    /**
     * When true, routeList is handed to the media panel instead of routeMap's values.
     */
    /**
     * Chooses between routeList and routeMap values when the media panel is filled.
     */
    boolean filterRoutes = false;
    /**
     * Check-in alerts. After tracking starts, those the user can check in at are registered for
     * auto check-in.
     */
    private ArrayList<com.alrivel.doweing.fragment.group.geofence.MediaItem> memberItems = new ArrayList<>();
    /**
     * When non-empty, the audio guide layout shows in default mode.
     */
    private ArrayList<com.alrivel.doweing.fragment.group.geofence.MediaItem> pendingMediaItems = new ArrayList<>();

    private com.zenlavik.fnmapkit.model.CameraPosition cameraPosition;
    // MAP MODE
    private boolean isFittingMap = false;
    /**
     * Starts with only bit 0 set, which the bulletin check in onChatReceived ignores.
     */
    /**
     * The mode starts at 1, and showing a route for editing sets it to 8.
     */
    /**
     * Bit flags. Bit 1 must be set for long click, cluster and cluster-item clicks to act. Bit 2
     * keeps the drawing panel hidden on camera moves. Bit 16 is set while the user drags the
     * camera and cleared when it goes idle.
     */
    /**
     * Mode values are single bits (1 default, 2 pin, 8 route, 64 tracking). Each start method
     * assigns rather than ORs, so entering a mode drops the one before it.
     */
    /**
     * Reset to 1 after a route is saved successfully.
     */
    /**
     * Starting mode; it is set back to 1 after a route is created.
     */
    // UI states
    // Bit set of the current screen modes
    // Current map mode as bit flags; 1 is the plain map
    int modeFlags = 1;
    boolean isShowingDetails = false;

    /**
     * When true, drawingList is handed to the media panel instead of drawingMap's values.
     */
    /**
     * Chooses between drawingList and drawingMap values when the media panel is filled.
     */
    boolean challengeSorted = false;
    private boolean pendingRefresh = false;
    private String pendingText;

    // ID
    /**
     * These focus ids are consumed by initMap. Each is cleared as soon as its item is found, so
     * the focus happens only once.
     */
    /**
     * Boxed Long, so null means no pin is focused. Unboxing while null throws
     * NullPointerException, so test for null before using the value.
     */
    private Long focusPinId = null;

    /**
     * Same rule as focusPinId: null means nothing is focused, and a null check must come before
     * unboxing.
     */
    private Long focusTrackId = null;
    private Long focusRouteId = null;

    /**
     * Null means no pending cluster; check before unboxing.
     */
    private Long pendingClusterId = null;

    /**
     * Null means the filter is off; unboxing either field while null throws NullPointerException.
     */
    private Long challengeIdFilter = null, clusterIdFilter = null;

    /**
     * Derived from the class, so log tags follow a rename; getSimpleName gives the name without
     * the package.
     */
    static final String TAG = GroupMapFragment.class.getSimpleName();

    /**
     * Null while a new route is being created; non-null means an existing route is being updated.
     */
    private Route editingRoute;
    Group currentGroup;

    // GROUP ITEM
    //Local tables
    // data instances
    GroupInfo groupInfo;

    /**
     * These threads are never started. They give the first interrupt call a target, so no null
     * check is needed.
     */
    /**
     * Placeholder threads with no Runnable keep these fields non-null, and run() on them does
     * nothing. A Thread can be started only once: a second start() on the same object throws
     * IllegalThreadStateException, so a fresh Thread must be assigned before each run.
     */
    private Thread challengeThread = new Thread();
    private Thread memberThread = new Thread();

    // Group map screen: keeps the map, the panels and the member, pin, post, challenge, route and
    // drawing data in step with the live group events.

  CacheManager cacheManager = CacheManager.getInstance();
  private BulletinPanel bulletinPanel;
  private DetailDialogView chatPanelView;
  // member adapter
  private GroupView memberAdapter;

  /**
   * Callbacks for live group events. Each one checks it is on the main thread and then drops the
   * event once the fragment is no longer added, because every handler after that touches views.
   */
  private GroupListener eventListener = new GroupListener() {

    @Override
    protected Long[] getGroupIds() {
      // Only the current group's id is returned, so currentGroup must be set before this listener
      // is asked for ids.
      return new Long[]{currentGroup.getId()};
    }

    @Override
    protected Long[] getUserIds() {
      return null;
    }

    // Reloads all group data and the current user's lists.
    @Override
    public void onConnected() {
      // On every (re)connect, all group data is fetched again. Each result arrives through its own
      // callback field.
      GroupApi.loadMembers(currentGroup, memberCallback);
      GroupQuery.Builder chatQueryBuilder = new GroupQuery.Builder();
      // Chats and bulletins use the same load call and differ only in this flag. That lets each
      // one reach a separate callback and fill chatMap or bulletinMap.
      chatQueryBuilder.setBulletin(false);
      GroupQuery chatQuery = chatQueryBuilder.build();
      GroupApi.load(currentGroup, chatQuery, postCallback);
      GroupQuery.Builder bulletinQueryBuilder = new GroupQuery.Builder();
      bulletinQueryBuilder.setBulletin(true);
      GroupQuery bulletinQuery = bulletinQueryBuilder.build();
      GroupApi.load(currentGroup, bulletinQuery, postListCallback);
      GroupApi.load(currentGroup, null, pinListCallback);
      GroupApi.load(currentGroup, null, mediaCallback);
      GroupApi.load(currentGroup, null, eventCallback);
      GroupApi.load(currentGroup, null, clusterCallback);
      GroupApi.load(currentGroup, null, trackingCallback);
      // Both user-level loads pass callbacks with empty bodies, so their results and errors are
      // discarded.
      UserApi.load(groupInfo, new ContactListCallback<GroupInfo>() {
        @Override
        public void onResult(ApiError error, GroupInfo info, ArrayList<Contact> list) {}
      });
      UserApi.load(groupInfo, new AchievementListCallback<GroupInfo>() {
        @Override
        public void onResult(ApiError error, GroupInfo info, ArrayList<AchievementCache> list) {}
      });
    }

    @Override
    public void onUsersOnlineInit(long groupId, long[] onlineUserIds) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      ThreadChecker.Logger logger = ThreadChecker.newLogger();

      // Set when an online user id has no entry in memberMap, meaning the local member list is
      // behind the server.
      boolean needPopulating = false;

      if (actionController.isShowing()) {
        actionController.updateItems(currentGroup, memberMap.values());
      }

      memberAdapter.setMembers(memberMap.values());

      // Only members with a known location get a marker. An online member whose location is null
      // stays off the map.
      for (long userId : onlineUserIds) {
        Member member = memberMap.get(userId);
        if (member != null) {
          com.alrivel.doweing.challenge.GeoPoint location = member.getLocation();
          if (location != null) {
            addMemberMarker(member, location, false);
          }
        } else {
          needPopulating = true;
        }
      }

      // Clusters are rebuilt once after all markers are added, not once per marker.
      updateMemberClusters();

      // The reload is skipped while memberMap is empty. So an empty map never starts a second
      // member load from here. With three online ids and one unknown, one reload is made.
      if (needPopulating && memberMap.size() > 0) {
        GroupApi.loadMembers(currentGroup, memberCallback);
      }

      updateActionBar();

      logger.log(TAG, "onUsersOnlineInit: userSize: " + onlineUserIds.length);
    }

    @Override
    public void onJoinGroup(long groupId, long userId) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      if (actionController.isShowing()) {
        actionController.updateItems(currentGroup, memberMap.values());
      }

      memberAdapter.setMembers(memberMap.values());

      final Member member = memberMap.get(userId);
      if (member != null) {
        final com.alrivel.doweing.challenge.GeoPoint location = member.getLocation();
        if (location != null) {
          addMemberMarker(member, location, true);
        }
      } else if (memberMap.size() > 0) {
        GroupApi.loadMembers(currentGroup, memberCallback);
      }

      updateActionBar();
    }

    @Override
    public void onLeftGroup(long groupId, long userId) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      // The user's last point is dropped, so a rejoin starts with no stored location.
      lastLocationsById.remove(userId);
      if (actionController.isShowing()) {
        actionController.updateItems(currentGroup, memberMap.values());
      }

      memberAdapter.setMembers(memberMap.values());

      final Member member = memberMap.get(userId);
      if (member != null) {
        removeMemberMarker(member, true);
      }

      updateActionBar();
    }

    @Override
    public void onLocationUpdate(long groupId, long userId, com.alrivel.doweing.challenge.GeoPoint point) {
      ThreadChecker.checkMainThread();

      // A point without a valid speed only replaces a stored point that has one.
      if (point.getSpeed() >= 0) {
        lastLocationsById.put(userId, point);
      } else {
        // Stored speed 3.2 and new speed -1: the new point replaces it. Stored -1 and new -1: the
        // old point stays. Nothing stored and new -1: nothing is stored.
        com.alrivel.doweing.challenge.GeoPoint gps = lastLocationsById.get(userId);
        if (gps != null && gps.getSpeed() >= 0) {
          lastLocationsById.put(userId, point);
        }
      }

      if (!GroupMapFragment.this.isAdded()) return;

      Member member = memberMap.get(userId);
      if (member == null) return;

      updateMemberLocation(member, point);

      // groupInfo's id is the same id onChatReceived uses to skip its own chats. So the rest of
      // this block runs only for this device's user.
      if (userId == groupInfo.getId()) {
        // The pin panel's distance, countdown and check-in state depend on this user's position,
        // so they are only refreshed while the panel is visible.
        if (!pinPanel.isHidden()) {
          pinPanel.updateDistance(pinPanel.getCurrentPin(), pinPanel.getMembers());
          pinPanel.updateCountdown(pinPanel.getCurrentPin());
          pinPanel.updateCheckInState(pinPanel.getCurrentPin());
        }

        // Only longitude, latitude and speed are copied. Every other Location field keeps its
        // default.
        Location gps = new Location("");
        gps.setLongitude(point.getLongitude());
        gps.setLatitude(point.getLatitude());
        gps.setSpeed(point.getSpeed());
        dataStore.updateMyLocation(gps);

        if (!mediaPanel.isHidden()) {
          mediaPanel.refreshDistances();
        }
        if (!clusterPanel.isHidden()) {
          clusterPanel.refreshDistances();
        }
      }
    }

    @Override
    public void onChatReceived(long groupId, Chat chat) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      if (chat.isBulletin()) {
        // The mask 0x1e covers bits 1 to 4, and bit 0 is ignored. The default modeFlags of 1 gives
        // 1 & 0x1e = 0, so the bulletin shows. A value of 3 gives 2, so it stays hidden.
        boolean shouldShow = (modeFlags & 0x1e) == 0;
        // The bulletin is stored and the title updated even when the panel is not shown.
        bulletinMap.put(chat.getId(), chat);
        updateTitle();

        if (shouldShow) {
          minimizableView.setMinimize(false);
          minimizableView.setVisibility(View.VISIBLE);
          // The expanded panel and the container are not shown at the same time.
          bulletinContainer.setVisibility(View.GONE);
        }
      } else if (chat.getSenderId() != groupInfo.getId()) {
        ChatSendType type = chat.getSendType();
        // The second argument is true only for text and for picture, audio and video sends.
        addChat(chat,
                type == ChatSendType.TEXT || type == ChatSendType.PICTURE_SEND || type == ChatSendType.AUDIO_SEND || type == ChatSendType.VIDEO_SEND);
        chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
        chatPanel.setNewMsgIndicator(true);
        cropTextView.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void onChatRemoved(long groupId, Chat chat) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      // Removal events for ordinary chats are ignored. Only bulletins are tracked here.
      if (chat.isBulletin()) {
        bulletinMap.remove(chat.getId());
        updateTitle();

        // After the last bulletin is removed, both bulletin views are hidden and the adapter is
        // reset.
        if (bulletinMap.size() == 0) {
          minimizableView.setVisibility(View.GONE);
          bulletinContainer.setVisibility(View.GONE);
          bulletinAdapter.reset();
        }
      }
    }

    @Override
    public void onChatUpdated(long groupId, Chat chat) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      // Updates to ordinary chats are ignored.
      if (chat.isBulletin()) {
        bulletinMap.remove(chat.getId());
        bulletinMap.put(chat.getId(), chat);
        updateTitle();
      }
    }

    @Override
    public void onPostReceived(long groupId, GroupPost post) {
      ThreadChecker.checkMainThread();
      if (!GroupMapFragment.this.isAdded()) return;

      putPost(post);
      // When challengeSorted or filterRoutes is set, drawingList or routeList is passed instead of
      // the map's values. Those lists are then what the media panel shows.
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
    }

    @Override
    public void onPostUpdated(long groupId, GroupPost post) {
      ThreadChecker.checkMainThread();
      if (!GroupMapFragment.this.isAdded()) return;
      updatePost(post);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);

      // The open post panel is rebound to the updated post so it does not show stale content.
      if (!postPanel.isHidden()) {
        postPanel.bindPostInfo(post, memberMap.values());
        postPanel.setPost(post, memberMap.values());
      }
    }

    @Override
    public void onPostRemoved(long groupId, GroupPost post) {
      ThreadChecker.checkMainThread();
      if (!GroupMapFragment.this.isAdded()) return;
      removePost(post);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
    }

    @Override
    public void onCommentReceived(long groupId, CommentItem comment) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      // A comment is applied to the first category whose target id is known, and the return stops
      // further checks. A comment whose target is not in the matching map is dropped without
      // changing any count.
      if (comment.getCategory() == ItemCategory.POINT) {
        Pin pin = pinMap.get(comment.getTargetId());
        if (pin != null) {
          pin.incrementCommentCount();

          mediaPanel.updateItems(groupInfo, pinMap.values(),
                  challengeSorted ? drawingList : drawingMap.values(),
                  filterRoutes ? routeList : routeMap.values(),
                  postsById.values(), challengeMap.values(), memberMap.values());
          chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);

          if (!pinPanel.isHidden()) {
            pinPanel.updatePinDetails(pin, memberMap.values());
            pinPanel.updateCheckInState(pin);
            pinPanel.updateMembers(pin, memberMap.values());
          }

          // The cast assumes the open chat panel view is a CheckInItemView whenever a check-in
          // pin's comment arrives while it is showing.
          if (pin.getType() == PinType.CHECK_IN && isChatPanelShowing()) {
            ((CheckInItemView) chatPanelView).refreshCheckIn();
          }

          // infoPopup may be null. It is refreshed only when its group id equals this pin's id.
          if (infoPopup != null &&
                  infoPopup.isShowing() && infoPopup.getGroup() != null && infoPopup.getGroup().getId() == pin.getId()) {
            infoPopup.refresh();
          }
          return;
        }
      }
      if (comment.getCategory() == ItemCategory.POST) {
        GroupPost post = postsById.get(comment.getTargetId());
        if (post != null) {
          post.incrementCommentCount();

          mediaPanel.updateItems(groupInfo, pinMap.values(),
                  challengeSorted ? drawingList : drawingMap.values(),
                  filterRoutes ? routeList : routeMap.values(),
                  postsById.values(), challengeMap.values(), memberMap.values());
          chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);

          if (!postPanel.isHidden()) {
            postPanel.bindPostInfo(post, memberMap.values());
            postPanel.setPost(post, memberMap.values());
          }
          return;
        }
      }
      // Challenge comments have no early return because no category check follows.
      if (comment.getCategory() == ItemCategory.CHALLENGE) {
        Challenge challenge = challengeMap.get(comment.getTargetId());
        if (challenge != null) {
          challenge.incrementCommentCount();

          mediaPanel.updateItems(groupInfo, pinMap.values(),
                  challengeSorted ? drawingList : drawingMap.values(),
                  filterRoutes ? routeList : routeMap.values(),
                  postsById.values(), challengeMap.values(), memberMap.values());
          chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);

          if (!challengePanel.isHidden()) {
            challengePanel.bindChallengeMembers(challenge, memberMap.values());
          }
        }

      }
    }

    @Override
    public void onPinReceived(long groupId, Pin pin) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      ThreadChecker.checkMainThread();
      // All three flags are true for a newly received pin.
      addPinToMap(pin, true, true, true);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
    }

    @Override
    public void onPinUpdated(long groupId, Pin pin) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      ThreadChecker.checkMainThread();
      // The pin is re-added with its own visibility flag. Its marker is then removed, and
      // afterwards the drawing helper gets the updated pin.
      addPinToMap(pin, pin.isVisible(), true, true);
      if (pin.isVisible() && pin.getPosition() != null) updatePin(pin, pin.getPosition(), true, true);
      removePinMarker(pin);
      dataStore.updatePin(pin);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);

      // The pin details and member list are refreshed only while the pin panel is open.
      if (!pinPanel.isHidden()) {
        pinPanel.updatePinDetails(pin, memberMap.values());
        pinPanel.updateMembers(pin, memberMap.values());
      }
    }

    @Override
    public void onPinRemoved(long groupId, Pin pin) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      removePin(pin, true);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
    }

    @Override
    public void onDrawingReceived(long groupId, Drawing drawing) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      addDrawing(drawing, false, true);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
    }

    @Override
    public void onDrawingUpdated(long groupId, Drawing drawing) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      // An update is a remove followed by an add, so the old entry and its map shape are cleared
      // before the new one is inserted.
      removeDrawing(drawing);
      addDrawing(drawing, false, true);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
    }

    @Override
    public void onDrawingRemoved(long groupId, Drawing drawing) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      removeDrawing(drawing);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
    }

    @Override
    public void onRouteReceived(long groupId, Route route) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;
      addRoute(route, false, true);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
    }

    @Override
    public void onRouteRemoved(long groupId, Route route) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;
      removeRoute(route);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
    }

    @Override
    public void onRouteUpdated(long groupId, Route route) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      // Same remove-then-add order as for drawings.
      removeRoute(route);
      addRoute(route, false, true);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
    }

    @Override
    public void onChallengeReceived(long groupId, Challenge challenge) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;
      addChallenge(challenge);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
    }

    @Override
    public void onChallengeUpdated(long groupId, Challenge challenge) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      updateChallenge(challenge);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);

      // Challenge members are rebound only while the challenge panel is open.
      if (!challengePanel.isHidden()) {
        challengePanel.bindChallengeMembers(challenge, memberMap.values());
      }
    }

    @Override
    public void onChallengeRemoved(long groupId, Challenge challenge) {
      ThreadChecker.checkMainThread();

      if (!GroupMapFragment.this.isAdded()) return;

      removeChallenge(challenge);
      mediaPanel.updateItems(groupInfo, pinMap.values(),
              challengeSorted ? drawingList : drawingMap.values(),
              filterRoutes ? routeList : routeMap.values(),
              postsById.values(), challengeMap.values(), memberMap.values());
      chatPanel.updateChats(memberMap.values(), chatMap.values(),pinMap, drawingMap, routeMap, postsById);
    }

  };

    /**
     * Group map screen: keeps the group's members, pins, chats, drawings, routes, posts and challenges
     * in id-keyed maps, and coordinates the sliding panels, the gesture lock and the member-marker
     * blinking.
     */


    private AppDataStore dataManager = AppDataStore.getInstance();

    CacheManager appState = CacheManager.getInstance();

    private GroupViewManager mapHelper = GroupViewManager.getInstance();

    private NotificationManager notificationHelper = NotificationManager.getInstance();

    SessionManager syncManager = SessionManager.getInstance();
    private AutoScaler actionSheetHost;
    // Set to re-show the cluster panel once the other panels are hidden.
    private boolean clusterPanelPending;

    // Toggles the marker state every 2.5 s and refreshes the markers that changed.
    Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Each tick flips this, and it becomes the draggable state of every marker
                    // whose heading is not negative.
                    blinkOn = !blinkOn;
                    if (markerLayer != null) {
                        // Iterates over a copy because the loop removes entries from
                        // lastLocationsById, and removing from the map being iterated would throw
                        // ConcurrentModificationException.
                        for (Map.Entry<Long, com.alrivel.doweing.challenge.GeoPoint> next :
                                new HashMap<>(lastLocationsById).entrySet()) {
                            long memberId = next.getKey();
                            com.alrivel.doweing.fragment.group.markers.MapMarker marker = memberMarkers.get(memberId);
                            float  heading  = next.getValue().getHeading();
                            if (marker != null) {
                                boolean draggable = blinkOn;
                                // A negative heading drops the member from lastLocationsById after
                                // this tick and forces the marker non-draggable, so it stops
                                // toggling from the next tick on.
                                if (heading < 0) {
                                    lastLocationsById.remove(memberId);
                                    draggable = false;
                                }

                                // Must be computed before setHeadingAndDraggable, which would
                                // otherwise make both sides equal and the result always false.
                                // Only changed markers are re-added, so unchanged ones cost no
                                // layer work on each tick.
                                boolean changed = marker.getHeading() != heading ||
                                        marker.isDraggable() != draggable;

                                marker.setHeadingAndDraggable(heading, draggable);
                                if (changed) {
                                    markerLayer.addMarker(marker);
                                }
                            }
                        }
                    }

                    // Clearing pending ticks before re-posting keeps at most one tick queued, so
                    // repeated sends of message 1 never stack into faster blinking. Once started,
                    // the loop re-arms itself every 2500 ms.
                    removeMessages(1);
                    sendEmptyMessageDelayed(1, 2500);
                    break;
            }
        }
    };

    /**
     * Stops map panning while a sliding panel is open (lock; onPanelExpanded for the chat panel)
     * and allows it again when the panel closes. The other gestures stay as initMap set them.
     * While the chat is expanded the media panel is out of its way.
     */
    final class GestureLock {
        void lock() {
            if (map != null) {
                map.getSettings().setScrollEnabled(false);
            }
        }

        void unlock() {
            if (map != null) {
                map.getSettings().setScrollEnabled(true);
            }
        }

        void onPanelExpanded() {
            lock();
            mediaPanel.setVisibility(View.GONE);
        }

        void onPanelCollapsed() {
            unlock();
            mediaPanel.setVisibility(View.VISIBLE);
        }
    }

    private final GestureLock gestureLock = new GestureLock();

    GestureLock getGestureLock() {
        return gestureLock;
    }

    GestureLock getBottomPanel() {
        return getGestureLock();
    }

    /**
     * EXPANDED and ANCHORED lock map gestures, and other states except DRAGGING unlock them. On
     * HIDDEN, a follow-up runs only when all four sliding panels are hidden, in this priority: the
     * pending cluster panel, then re-anchoring the media panel after a chat expand, otherwise
     * pausing the overlay.
     */
    private PanelSlideListener fullPanelListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {}

        @Override
        public void onPanelStateChanged(View view, PanelState s0, PanelState s1) {
            switch (s1) {
                case EXPANDED:
                case ANCHORED:
                    getGestureLock().lock();
                    break;
                case DRAGGING:
                    break;
                case HIDDEN:
                    getGestureLock().unlock();
                    if (challengePanel.isHidden()
                            && postPanel.isHidden()
                            && mediaPanel.isHidden()
                            && clusterPanel.isHidden()) {
                        if (clusterPanelPending) {
                            // Cleared before showPanel so any state callback raised by showing the
                            // panel sees the flag as already consumed and cannot show it twice.
                            clusterPanelPending = false;
                            clusterPanel.showPanel();
                        } else if (chatExpanded) {
                            // Cleared before showAnchored so the next HIDDEN of the media panel
                            // does not re-anchor it again in a loop.
                            chatExpanded = false;
                            mediaPanel.showAnchored();
                        } else {
                            pauseOverlay();
                        }
                    }
                    break;
                default:
                    getGestureLock().unlock();
                    break;
            }
        }
    };
    /**
     * Unlike the other listeners, only EXPANDED locks gestures; ANCHORED falls to default and
     * unlocks. Hiding pauses the overlay unless a chat expand is waiting to restore the media
     * panel.
     */
    private PanelSlideListener pinPanelListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {}

        @Override
        public void onPanelStateChanged(View view, PanelState s0, PanelState s1) {
            switch (s1) {
                case EXPANDED:
                    getGestureLock().lock();
                    break;
                case DRAGGING:
                    break;
                case HIDDEN:
                    getGestureLock().unlock();
                    if (!chatExpanded) {
                        pauseOverlay();
                    }
                    break;
                default:
                    getGestureLock().unlock();
                    break;
            }
        }
    };
    /**
     * This listener never touches the gesture lock. On HIDDEN it re-anchors itself once if chat
     * was expanded, and skips pausing the overlay while the cluster panel is pending so the
     * overlay stays up for it.
     */
    private PanelSlideListener mediaPanelListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {}
        @Override
        public void onPanelStateChanged(View view, PanelState s0, PanelState s1) {
            switch (s1) {
                case HIDDEN:
                    if (chatExpanded) {
                        chatExpanded = false;
                        mediaPanel.showAnchored();
                    } else if (!clusterPanelPending) {
                        pauseOverlay();
                    }
                    break;
            }
        }
    };
    /**
     * Same follow-up order as fullPanelListener, but with no pauseOverlay fallback when nothing is
     * pending.
     */
    private PanelSlideListener clusterPanelListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {}

        @Override
        public void onPanelStateChanged(View view, PanelState s0, PanelState s1) {
            switch (s1) {
                case EXPANDED:
                case ANCHORED:
                    getGestureLock().lock();
                    break;
                case DRAGGING:
                    break;
                case HIDDEN:
                    getGestureLock().unlock();
                    if (challengePanel.isHidden()
                            && postPanel.isHidden()
                            && mediaPanel.isHidden()
                            && clusterPanel.isHidden()) {
                        if (clusterPanelPending) {
                            clusterPanelPending = false;
                            clusterPanel.showPanel();
                        } else if (chatExpanded) {
                            chatExpanded = false;
                            mediaPanel.showAnchored();
                        }
                    }
                    break;
                default:
                    getGestureLock().unlock();
                    break;
            }
        }
    };
    /**
     * Same handling as clusterPanelListener: gestures lock while expanded or anchored, and a
     * HIDDEN state with every sliding panel hidden may show the pending cluster panel or re-anchor
     * the media panel.
     */
    private PanelSlideListener chatPanelListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {}

        @Override
        public void onPanelStateChanged(View view, PanelState s0, PanelState s1) {
            switch (s1) {
                case EXPANDED:
                case ANCHORED:
                    getGestureLock().lock();
                    break;
                case DRAGGING:
                    break;
                case HIDDEN:
                    getGestureLock().unlock();
                    if (challengePanel.isHidden()
                            && postPanel.isHidden()
                            && mediaPanel.isHidden()
                            && clusterPanel.isHidden()) {
                        if (clusterPanelPending) {
                            clusterPanelPending = false;
                            clusterPanel.showPanel();
                        } else if (chatExpanded) {
                            chatExpanded = false;
                            mediaPanel.showAnchored();
                        }
                    }
                    break;
                default:
                    getGestureLock().unlock();
                    break;
            }
        }
    };

    private GroupPinSlidingUpPanel.PinListener pinPanelCallback = new GroupPinSlidingUpPanel.PinListener() {
        @Override
        public float getSpeed(long memberId) {
            // Speed is looked up from the latest known locations, keyed by member id.
            return GroupViewManager.getSpeedForMember(lastLocationsById, memberId);
        }
        @Override
        public void onPinMore(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadChecker.assertMainThread();
            // requireContext throws IllegalStateException when the fragment is detached, so
            // callbacks bail out first.
            if (!isAdded()) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            PointShareApi.deletePin(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError error, Pin pin) {
                                    // The delete result can arrive after the fragment has been
                                    // detached, so the same guard repeats here.
                                    if (!isAdded()) return;
                                    if (error == null) {
                                        removePin(pin, true);

                                        // Both panels are refilled from the maps after removal so
                                        // neither keeps listing the deleted pin. Drawings and
                                        // routes come from the sorted or filtered lists when
                                        // challengeSorted or filterRoutes is set.
                                        mediaPanel.setData(
                                                groupInfo,
                                                pinMap.values(),
                                                (challengeSorted ? drawingList : drawingMap.values()),
                                                (filterRoutes ? routeList : routeMap.values()),
                                                postsById.values(),
                                                challengeMap.values(),
                                                memberMap.values());

                                        chatPanel.setData(
                                                memberMap.values(),
                                                chatMap.values(),
                                                pinMap,
                                                drawingMap,
                                                routeMap,
                                                postsById
                                        );

                                        // Hides the pin panel only when it is open on the pin that
                                        // was just deleted.
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(pin)) {
                                            pinPanel.hidePin();
                                        }
                                    } else {
                                        DialogHelper.showErrorDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }
        @Override
        public void onCommentDelete(GroupPinSlidingUpPanel panel, Pin pin, CommentItem comment) {
            PointShareApi.deleteComment(pin, comment, new PairResultCallback<Pin, CommentItem>() {
                @Override
                public void onResult(ApiError error, Pin pin, CommentItem comment) {
                    if (!isAdded()) return;
                    if (error == null) {
                        pinPanel.updateMembers(pin, memberMap.values());
                        DialogHelper.showMessageDialog(requireContext(),
                                getString(R.string.delete_comment_title),
                                getString(R.string.msg_delete_comment_successfully)
                        );
                    } else {
                        DialogHelper.showErrorDialog(requireContext(),
                                getString(R.string.msg_delete_comment_failed),
                                error
                        );
                    }
                }
            });
        }
        @Override
        public void onMediaMore(GroupPinSlidingUpPanel panel, Pin pin, GroupMedia[] all, GroupMedia selected) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            ArrayList<PreviewItem> list = new ArrayList<>();

            // Stays -1 when selected is not among all.
            int currentIndex = -1;
            for (int i = 0; i < all.length; i++) {
                // This local shadows the groupInfo field; the name shown comes from the pin's own
                // group.
                GroupInfo groupInfo = GroupInfo.findById(pin.getGroupId().longValue());
                String n = groupInfo != null ? groupInfo.getName() : null;
                String t = TimeUtils.formatDate(all[i].getCreatedAt(), "yyyy-MM-dd HH:mm");
                // Caption is the media's creation time plus its position, e.g. the first of three
                // items ends in " (1/3)".
                list.add(new PreviewItem(i,
                        n, t + " (" + (i + 1) + "/" + all.length + ")",
                        pin.getCaption(),
                        pin.getUri(),
                        all[i],
                        false
                ));

                if(all[i].equals(selected)) {
                    currentIndex = i;
                }
            }

            // Admin here means the pin's owner is also the current group's owner.
            boolean isAdmin = pin.getOwnerId().longValue() == currentGroup.getOwnerId();
            PreviewFragment.show(
                    currentIndex,
                    currentGroup,
                    isAdmin,
                    list.toArray(new PreviewItem[0]));
        }

        @Override
        public void onCheckInMembersClick(Pin currentPin) {
            ThreadChecker.assertMainThread();

            showPinDialog(currentPin);
        }

        @Override
        public void onPinCheckIn(Pin pin, CommentItem comment) {
            // A comment from a member missing from memberMap yields an empty name in the message.
            Member member = memberMap.get(comment.getMemberId());
            String memberName = (member != null ? member.getName() : "");
            String adminMessage = memberName + " 在「" + pin.getTitle() + "」手動簽到 ["+ pin.getName() + "]";
            // The message is passed with the group owner's id and the id of the member who checked
            // in.
            startBackgroundTask(currentGroup.getOwnerId(), comment.getMemberId(), adminMessage);
        }

        @Override
        public boolean onPinReport(GroupPinSlidingUpPanel panel, Pin pin, String message, boolean isSlideCamera) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return false;
            // An empty message sends nothing and returns false. True only means a request was
            // started, not that it succeeded.
            if (message.length() == 0) {
                return false;
            }

            // Slide-camera reports go through GroupMapHelper instead of adding a plain comment;
            // both paths refresh the panel and pass a message with the group owner's id.
            if(isSlideCamera) {
                GroupViewManager.reportPin(requireContext(), pin, message, new GroupViewManager.OnPinReportedListener() {
                    @Override
                    public void onPinReported(Pin pin, CommentItem comment) {
                        ThreadChecker.assertMainThread();
                        pinPanel.updateMembers(pin, memberMap.values());

                        Member member = memberMap.get(comment.getMemberId());
                        String memberName = (member != null ? member.getName() : "");
                        String adminMessage = memberName + " 在測速照相快速報錯 [" + pin.getName() + "]";
                        startBackgroundTask(currentGroup.getOwnerId(), comment.getMemberId(), adminMessage);
                    }
                });
            }
            else {
                // 新增評論
                PointShareApi.addComment(pin, message, new PinCommentCallback<Pin>() {
                    @Override
                    public void onResult(ApiError error, Pin pin, CommentItem item) {
                        ThreadChecker.assertMainThread();
                        if (!isAdded()) return;

                        if (error == null) {

                            pinPanel.updateMembers(pin, memberMap.values());

                            Member member = memberMap.get(item.getMemberId());
                            String memberName = (member != null ? member.getName() : "");
                            String adminMessage = memberName + " 在📍創建一個新的評論 [" + pin.getName() + "]";
                            startBackgroundTask(currentGroup.getOwnerId(), item.getMemberId(), adminMessage);
                        } else {
                            DialogHelper.showErrorDialog(requireContext(), getString(R.string.msg_add_group_pin_comment_failed), error);
                        }
                    }
                });
            }
            return true;
        }

        @Override
        public void onPinShare(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            GroupSharePopup popup = new GroupSharePopup(requireContext(),
                    actionSheetHost,
                    currentGroup,
                    groupInfo,
                    pin,
                    new GroupSharePopup.OnOthersClickListener() {
                        @Override
                        public void onOthersClicked() {
                            // Falls back to the system chooser, sharing the pin's share URL as
                            // plain text.
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, pin.getShareUrl());
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.point_share_link_title)));
                        }
                    });
            popup.show(getView());
        }

        @Override
        public void onPinEdit(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            // Editing a pin starts by focusing it on the map.
            editPin(pin);
        }
    };

    /**
     * Map screen for one group. It keeps member markers, bulletin chats, members and posts in id-keyed
     * maps and routes the map's action buttons.
     */


    private FrameLayout mainPanelLayout;

    private com.alrivel.doweing.fragment.group.FilterDisplayManager filterDisplayManager;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The handlers below use plain HashMaps and views with no locking, so the check runs
            // before any of them is touched.
            ThreadChecker.check();

            int id = v.getId();
            if (id == R.id.fl_position) {
                long userId = groupInfo.getUserId();
                Member m = memberMap.get(userId);
                // Quietly ignored until the current user's member entry and marker have both been
                // loaded.
                if (null == m) return;

                MapMarker mk = memberMarkers.get(userId);
                if (null == mk) return;

                // A member that is already followed toggles north-up; otherwise the map focuses on it
                if (trackingManager.isTracking(userId)) {
                    setNorthUp(!isNorthUp());
                } else {
                    focusMember(m, true, false);
                }
            } else if (id == R.id.fl_more) {
                chatPanel.collapse();
                mediaPanel.showAnchored();
            } else if (id == R.id.fl_search_loc) {
                locationSearchView.setVisibility(View.VISIBLE);
                updateActionBar();
            } else if (id == R.id.fl_show_all_member) {
                fitMapToMembers();
            } else if (id == R.id.fl_map_switch) {
                toggleMapType();
            } else if (id == R.id.txt_sned_loc) {
                showSmsLocationDialog();
            } else if (id == R.id.view_emergency_call) {
                showCallOwnerDialog();
            } else if (id == R.id.img_bulletin_board) {
                // With no bulletin chats the button does nothing and the panel stays minimized.
                if (bulletinMap.size() > 0) {
                    minimizableView.setMinimize(false);
                    bulletinContainer.setVisibility(View.GONE);
                    // Deferred to the view's queue so it runs after the minimize change.
                    // bulletinMap is read when the runnable runs, not at the click.
                    minimizableView.post(new Runnable() {
                        @Override
                        public void run() {
                            clusterPanelPending = false;
                            chatExpanded = false;
                            collapseAllPanels();
                            bulletinAdapter.setItems(bulletinMap.values());
                        }
                    });
                }
            } else if (id == R.id.fl_check_in) {
                showMemberListPanel();
            } else if (id == R.id.fl_audio_guide) {
                showPinListPanel();
            } else if (id == R.id.fl_chat) {
                // currentGroup must already be set here, since its status is read with no null
                // check.
                MemberStatus status = currentGroup.getMemberStatus();
                // Owners and administrators get the mode selector unless the chat is already shown
                if (chatPanel.isChatMode() ||
                        status != MemberStatus.OWNER &&
                        status != MemberStatus.ADMINISTRATOR) {
                    chatPanel.showChat();
                    chatPanel.setNewMsgIndicator(false);
                    cropTextView.setVisibility(View.GONE);
                } else {
                    chatPanel.showModeSelector();
                    updateActionBar();
                }
            } else if (id == R.id.fl_auto_tracking) {
                startTracking();
                // The button is hidden once tracking starts.
                autoTrackingLayout.setVisibility(View.GONE);
            } else if (id == R.id.fl_create) {
                // Compose views are cleared and panels collapsed before the pin grid opens, so
                // nothing from an earlier compose stays on screen.
                clearComposeViews();
                pauseOverlay();
                collapseAllPanels();
                // The cast selects the GeoPoint overload. Null means no location is preselected.
                showSelectPinGrid((GeoPoint) null);
            } else if (id == R.id.txt_pin_visible_group) {
                // Flips whatever isShowingDetails holds now, so repeated taps alternate.
                setPinsVisible(!isShowingDetails);
            }
        }
    };

    private GroupMemberPopup.OnMemberSelectListener positionListener = new GroupMemberPopup.OnMemberSelectListener() {
        @Override
        public void onMemberSelected(GroupMemberPopup actionView, Member m) {
            ThreadChecker.check();

            MapMarker mk = memberMarkers.get(m.getUserId());
            // A member without a marker leaves the popup open and the map unchanged.
            if (null == mk) return;

            actionController.dismiss();
            focusMember(m, true, false);
        }
    };

    /**
     * Group map screen. It keeps the group's members, pins, chats, drawings, routes, posts and
     * challenges in maps keyed by id and feeds them to the sliding panels and the map.
     */

    private GroupInfoPopup groupInfoPopup;

    /**
     * Null until route creation or tracking mode first builds the title; afterwards it holds the
     * editable title text.
     */
    private String pendingGroupName;

    /**
     * Handles actions raised from the media panel: opening items, toggling their map layers,
     * sharing, deleting after confirmation, and reloading data with filters.
     */
    private GroupMediaSlidingUpPanel.GroupMediaListener mediaPanelListener2 = new GroupMediaSlidingUpPanel.GroupMediaListener() {
        @Override
        public void onChallengeLongPress(GroupMediaSlidingUpPanel panel, Challenge challenge) {

        }

        @Override
        public void onChallengeOpen(GroupMediaSlidingUpPanel panel, Challenge challenge) {
            // Every UI callback asserts the main thread and returns when the fragment is not
            // added, because requireContext(), getString() and the panels need an attached
            // fragment.
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            updateChallenge(challenge, true);
        }

        @Override
        public void onChallengeEdit(GroupMediaSlidingUpPanel panel, Challenge challenge) {

        }

        @Override
        public void onChallengeDelete(GroupMediaSlidingUpPanel panel, Challenge challenge) {

        }

        @Override
        public void onPinEdit(GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            // The pin editor opens before the media panel is hidden.
            editPin(pin);
            mediaPanel.hidePanel();
        }

        @Override
        public void onFilterChanged(boolean withChallenges, boolean sortByDistance, boolean hasData, boolean location, long startTime, long endTime, ArrayList<String> filters) {
            // The sort flag is stored in isTracking before the request, and that field is what
            // gets passed on. Location is passed after the time range, which is not the order this
            // method receives its parameters in.
            isTracking = sortByDistance;
            requestData(15, withChallenges, isTracking, hasData, startTime, endTime, location, filters);
        }

        @Override
        public boolean isChallengeSelected(long id) {
            // This listener never asks the panel to hide an id.
            return false;
        }

        @Override
        public boolean isPostSelected(long id) {
            // These state queries are answered by trackingManager, so it must be set before the
            // panel calls any of them.
            return trackingManager.isActive(id);
        }

        @Override
        public boolean isDrawingSelected(long id) {
            return trackingManager.isFocused(id);
        }

        @Override
        public boolean isPinSelected(long id) {
            return trackingManager.isPinned(id);
        }

        @Override
        public boolean isRouteSelected(long id) {
            return trackingManager.isHidden(id);
        }

        @Override
        public Long getPostCursor() {
            return trackingManager.getLastActiveId();
        }

        @Override
        public Long getDrawingCursor() {
            return trackingManager.getLastFocusedId();
        }

        @Override
        public Long getPinCursor() {
            return trackingManager.getLastPinnedId();
        }

        @Override
        public Long getRouteCursor() {
            return trackingManager.getLastHiddenId();
        }

        @Override
        public Long getChallengeCursor() {
            // No default id is provided.
            return null;
        }

        @Override
        public void onSearchClick() {

            LocationSearchPopup popup = new LocationSearchPopup(requireContext(), actionSheetHost, searchListener);
            popup.show(getView());
        }



        @Override
        public void onPinMediaListClick(GroupMediaSlidingUpPanel panel, Pin pin, GroupMedia selectedMedia, MediaItemInfo[] mediaItems) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            ArrayList previewItems;
            int i;
            GroupMedia media;
            int selectedIndex;
            previewItems = new ArrayList();
            i = 0;
            selectedIndex = -1;
            while (i < mediaItems.length) {
                media = mediaItems[i].getMedia();
                // Each title is the creation time followed by a one-based position. The third of
                // five items ends in " (3/5)".
                StringBuilder titleBuilder = new StringBuilder();
                titleBuilder.append(TimeUtils.formatTimestamp(media.getCreatedTime(), "yyyy-MM-dd HH:mm"));
                titleBuilder.append(" (");
                titleBuilder.append(i + 1);
                titleBuilder.append("/");
                titleBuilder.append(mediaItems.length);
                titleBuilder.append(")");

                String memberName = null;
                // A media item whose member id is not in memberMap gets a null member name instead
                // of being skipped.
                Member member = memberMap.get(mediaItems[i].getMemberId());
                if (member != null) {
                    memberName = member.getName();
                }
                previewItems.add(new PreviewItem(i, memberName, titleBuilder.toString(), mediaItems[i].getThumbnail(), mediaItems[i].getSource(), media, false));
                // If more than one item equals selectedMedia, the last match sets selectedIndex.
                if (media.equals(selectedMedia)) {
                    selectedIndex = i;
                }
                i++;
            }
            // The third argument is true only when the pin belongs to currentGroup.
            // getGroupId() must not be null here, because longValue() on a null Long throws.
            // selectedIndex stays -1 when selectedMedia matches none of the items.
            PreviewFragment.show(selectedIndex, currentGroup, pin.getGroupId().longValue() == currentGroup.getId(), (PreviewItem[]) previewItems.toArray(new PreviewItem[]{}));
        }

        @Override
        public void onPostOpen(GroupMediaSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            showGroupRoute(post, true);
        }

        @Override
        public void onPinOpen(GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            // The panel opens ANCHORED only for pinned pins. For other pins null is passed, and
            // focusPinFor() chooses the state.
            boolean isPinned = trackingManager.isPinned(pin.getId());
            focusPin(pin, false, isPinned ? SlidingUpPanelLayout.PanelState.ANCHORED : null, true);
        }

        @Override
        public void onFilterClick() {
            DateFilterPanel popup = new DateFilterPanel(requireContext(), actionSheetHost, new DateFilterPanel.DateRangeListener() {
                @Override
                public void onDateRangeSelected(long startDate, long endDate) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) {
                        return;
                    }
                    FilterItem dateItem = null;
                    // Only the first date filter found is removed, so at most one date filter is
                    // assumed to be present before the new one is added.
                    for (FilterItem item : mediaPanel.getSearchItems()) {
                        if (item.getType().equals(FilterItem.FilterType.TYPE_DATE)) {
                            dateItem = item;
                            break;
                        }
                    }
                    if (dateItem != null) {
                        mediaPanel.removeSearchItem(dateItem);
                    }


                    String startLabel = TimeUtils.formatTimestamp(startDate, "MM.dd");
                    String endLabel = TimeUtils.formatTimestamp(endDate, "MM.dd");
                    // The label is the two MM.dd values joined by a hyphen. The same start and end
                    // times are stored in the filter item for the query.
                    String label = startLabel + "-" + endLabel;
                    mediaPanel.addSearchItem(new FilterItem(label, startDate, endDate, true, true));

                    // The filters are applied again after the swap so the data follows the new
                    // date range at once.
                    applyFilters(15);
                }
            });
            popup.show(getView());
        }

        @Override
        public void onItemClick(GroupMediaSlidingUpPanel panel, GroupMemberInfo member) {
            // The popup receives the fragment's savedState together with the chosen member.
            TrackingInfoPopup2 popup = new TrackingInfoPopup2(requireContext(), actionSheetHost, savedState, member);
            popup.showPopup(getView());
        }

        @Override
        public void onRouteOpen(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            // Routes are looked up by id in routeMap. An id that is no longer there, for example
            // after a delete, is ignored.
            Route r = routeMap.get(route.getId());
            if (r == null) {
                return;
            }

            long id = r.getId();
            if (trackingManager.isHidden(id)) {
                hideRoute(r);
            } else {
                focusRoute(r);
            }
        }

        @Override
        public void onRouteEdit(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            Route r = routeMap.get(route.getId());
            if (r == null) {
                return;
            }

            // editingRoute keeps the instance from routeMap, not the one the panel passed in, so
            // later edits act on the fragment's own copy.
            editingRoute = r;

            pauseOverlay();

            // The route's own polylines are hidden while its editable copy is shown in
            // createRouteView, so the route is not drawn twice. routeLayers can hold several lines
            // for one route id, and a route with no entry is skipped.
            ArrayList<MapPolyline> layers = routeLayers.get(r.getId());
            if (layers != null) {
                for (MapPolyline line : layers) {
                    line.setVisible(false);
                }
            }

            createRouteView.clear();
            try {
                // If the stored color string throws NumberFormatException, the trace is printed
                // and the route is still loaded with the view's current color.
                createRouteView.setRouteColor(Color.parseColor(r.getColor()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            PinFilter.LatLngBoundsBuilder builder = new PinFilter.LatLngBoundsBuilder();
            ArrayList<GeoPoint> points = r.getPoints();
            GeoPoint[] geoPoints = new GeoPoint[points.size()];
            // One pass fills the point array for the editor and extends the camera bounds, so both
            // always cover the same points.
            for (int i = 0; i < points.size(); i++) {
                geoPoints[i] = points.get(i);
                builder.include(geoPoints[i]);
            }
            createRouteView.setRoutePoints(geoPoints);

            // Both values are assigned before updateActionBar() runs, so the action bar is rebuilt
            // with the route name and the new mode.
            pendingGroupName = r.getName();
            modeFlags = 8;
            updateActionBar();

            mediaPanel.hidePanel();

            // The camera moves only once the map controller exists. Without one, the route is
            // still loaded into the editor and the media panel is still hidden.
            if (map != null) {
                PinFilter bounds = builder.build();
                // The padding is one fifth of the map's shorter side. On a 1080 x 1920 view that
                // is 1080 / 5 = 216 pixels around the route bounds.
                int py = Math.min(mapView.getWidth(), mapView.getHeight());
                int padding = py / 5;
                map.animate(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            }
        }

        @Override
        public void onRouteShare(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            Route r = routeMap.get(route.getId());
            if (r == null) {
                return;
            }

            GroupSharePopup popup = new GroupSharePopup(requireContext(), actionSheetHost, currentGroup, groupInfo, r, new GroupSharePopup.OnOthersClickListener() {

                @Override
                public void onOthersClicked() {

                    // The generic share goes through a chooser, so the user picks the target app
                    // each time. The text is the item's share link.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, r.getShareLink());
                    startActivity(Intent.createChooser(intent, getString(R.string.route_share_link_title)));
                }
            });
            popup.show4(getView());
        }

        @Override
        public void onRouteDelete(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            Route r = routeMap.get(route.getId());
            if (r == null) {
                return;
            }

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_route_delete_title))
                    .setContentText(getString(R.string.alert_route_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            // The delete request sends the map's instance. The route passed to
                            // removeRoute() is the one the callback returns.
                            RouteShareApi.delete(r, new ChangeCallback<Route>() {
                                @Override
                                public void onResult(ApiError error, Route route) {
                                    // The delete result arrives after the dialog is gone, so the
                                    // fragment may already be detached. requireContext() and
                                    // getString() would then throw, so the callback returns early.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (error == null) {
                                        // The local map is updated before the panels are refreshed
                                        // so that neither panel still lists the deleted route.
                                        removeRoute(route);

                                        // The drawing source is drawingList when challengeSorted
                                        // is set and drawingMap otherwise. Routes come from
                                        // routeList when filterRoutes is set and routeMap
                                        // otherwise. Every delete path refreshes with the same
                                        // arguments.
                                        mediaPanel.refreshPanels(groupInfo, pinMap.values(), challengeSorted ? drawingList : drawingMap.values(), filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());
                                        chatPanel.refreshPanels(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_group_route_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        @Override
        public void onDrawingDelete(GroupMediaSlidingUpPanel panel, Drawing drawing) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            Drawing d = drawingMap.get(drawing.getId());
            if (d == null) {
                return;
            }

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_drawing_delete_title))
                    .setContentText(getString(R.string.alert_drawing_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            DrawingShareApi.delete(d, new ChatItem<Drawing>() {

                                @Override
                                public void onResult(ApiError error, Drawing drawing) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (error == null) {
                                        removeDrawing(drawing);

                                        mediaPanel.refreshPanels(groupInfo, pinMap.values(), challengeSorted ? drawingList : drawingMap.values(), filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());
                                        chatPanel.refreshPanels(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_group_drawing_failed), error);
                                    }

                                }
                            });
                        }
                    }).show();
        }

        @Override
        public void onDrawingShare(GroupMediaSlidingUpPanel panel, Drawing drawing) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            Drawing d = drawingMap.get(drawing.getId());
            if (d == null) {
                return;
            }

            GroupSharePopup popup = new GroupSharePopup(requireContext(), actionSheetHost, currentGroup, groupInfo, d, new GroupSharePopup.OnOthersClickListener() {

                @Override
                public void onOthersClicked() {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.drawing_share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, d.getShareLink());
                    startActivity(Intent.createChooser(intent, getString(R.string.drawing_share_link_title)));
                }
            });
            popup.show4(getView());
        }

        @Override
        public void onDrawingOpen(GroupMediaSlidingUpPanel panel, Drawing drawing) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            // Drawings are resolved through drawingMap, so a drawing removed from the map makes
            // this toggle do nothing.
            Drawing d = drawingMap.get(drawing.getId());
            if (d == null) {
                return;
            }

            long id = d.getId();
            // The drawing's focused state in trackingManager decides whether its layer is removed
            // or shown.
            if (trackingManager.isFocused(id)) {
                removeDrawingLayer(d);
            } else {
                focusDrawing(d);
            }
        }

        @Override
        public void onPostLongPress(GroupMediaSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            // Unlike routes and drawings, the post is used directly and is not looked up in
            // postsById. Its active state chooses the branch.
            long id = post.getId();
            if (trackingManager.isActive(id)) {
                addCluster(post);
            } else {
                showGroupRoute(post, false);
            }
        }

        @Override
        public void onPostShare(GroupMediaSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            GroupSharePopup popup = new GroupSharePopup(requireContext(), actionSheetHost, currentGroup, groupInfo, post, new GroupSharePopup.OnOthersClickListener() {

                @Override
                public void onOthersClicked() {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, post.getShareLink());
                    startActivity(Intent.createChooser(intent, getString(R.string.route_share_link_title)));
                }
            });
            popup.show4(getView());
        }

        @Override
        public void onPostDelete(GroupMediaSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_post_delete_title))
                    .setContentText(getString(R.string.alert_post_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            PostRepository.delete(post, new ChallengeCallback<GroupPost>() {
                                @Override
                                public void onResult(ApiError error, GroupPost post) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (error == null) {
                                        removePost(post);

                                        mediaPanel.refreshPanels(groupInfo, pinMap.values(), challengeSorted ? drawingList : drawingMap.values(), filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());
                                        chatPanel.refreshPanels(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                                        // The post panel closes only when it is open on the
                                        // deleted post. A panel showing another post, or none,
                                        // stays as it is.
                                        if (!postPanel.isHidden() && postPanel.getCurrentPost() != null && postPanel.getCurrentPost().equals(post)) {
                                            postPanel.hidePanel();
                                        }
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_post_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        @Override
        public void onPostEdit(GroupMediaSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            // This fragment is passed as the host that starts the post editor.
            CreatePostContentFragment.startEditPost(GroupMapFragment.this, groupInfo, currentGroup, post);
        }

        @Override
        public void onPinDelete(GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            PointShareApi.delete(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError error, Pin p) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (error == null) {
                                        // The true flag is passed on to removePin() unchanged.
                                        removePin(p, true);

                                        mediaPanel.refreshPanels(groupInfo, pinMap.values(), challengeSorted ? drawingList : drawingMap.values(), filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());
                                        chatPanel.refreshPanels(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                                        // The pin panel closes only when it is showing the deleted
                                        // pin. The null check runs first because equals() is
                                        // called on the current pin.
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(p)) {
                                            pinPanel.hidePin();
                                        }
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), error);
                                    }
                                }
                            });
                        }
                    }).show();
        }

        @Override
        public void onPinShare(GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            GroupSharePopup popup = new GroupSharePopup(requireContext(), actionSheetHost, currentGroup, groupInfo, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, pin.getShareLink());
                    startActivity(Intent.createChooser(intent, getString(R.string.point_share_link_title)));
                }
            });
            popup.show4(getView());
        }

        @Override
        public void onChallengeShare(GroupMediaSlidingUpPanel panel, Challenge challenge) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            GroupSharePopup popup = new GroupSharePopup(requireContext(), actionSheetHost, currentGroup, groupInfo, challenge, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, challenge.getShareLink());
                    startActivity(Intent.createChooser(intent, getString(R.string.share_link_title)));
                }
            });
            popup.show4(getView());
        }

        @Override
        public void onPinMediaClick(GroupMediaSlidingUpPanel panel, Pin pin, GroupMedia media) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            focusPin(pin, false, null, true);
        }
    };

    /**
     * Shows a group's members, pins, routes, drawings, posts and challenges on one map. It reacts to
     * map, marker, cluster and tracking events and keeps each data kind in a map keyed by id.
     */

    private View actionBarView;

    // SEARCH CALLBACK
    private MediaUploadListener searchListener = new MediaUploadListener()
    {
        @Override
        public void onSearch(String keyword)
        {
            // Every data callback asserts the main thread and drops results arriving after the
            // fragment is detached, since the panels and maps are only valid while attached.
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            mediaPanel.addFilter(new FilterItem(keyword, true, true));
            // 15 is 1|2|4|8, the sum of the values the pin (1), route (2), drawing (4) and
            // post/challenge (8) callbacks pass, so a keyword search refilters every kind.
            applyFilters(15);
        }
    };

    // MEMBER CALLBACK
    private CurrentGroup<Group3, Member> memberCallback = new CurrentGroup<Group3, Member>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Member> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            // On error the member map is left as it was.
            if(error == null) refreshMembers(list);
        }
    };

    // CHAT CALLBACK
    private com.alrivel.doweing.challenge.callback.PinListListener<Group3> postCallback = new com.alrivel.doweing.challenge.callback.PinListListener<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Chat> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshChats(list);
        }
    };

    // CHAT CALLBACK
    private com.alrivel.doweing.challenge.callback.PinListListener<Group3> postListCallback = new com.alrivel.doweing.challenge.callback.PinListListener<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Chat> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshBulletins(list);
        }
    };

    // PIN CALLBACK
    private com.alrivel.doweing.challenge.callback.PinReloadListener<Group3> pinCallback = new com.alrivel.doweing.challenge.callback.PinReloadListener<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Pin> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;

            if(error == null) refreshPins(list);

            // The search filter runs after the refresh so it covers the pins just loaded.
            if(isSearching) applyFilters(1);

            // The focus pin is applied after the refresh so the lookup sees the new pins. It needs
            // a map to show on, so it stays pending while map is null.
            if(focusPinId != null && map != null)
            {
                for(Pin pin : pinMap.values())
                {
                    if(pin.getId() == focusPinId)
                    {
                        // Cleared before showing so later pin reloads do not reopen the same pin.
                        focusPinId = null;
                        focusPin(pin, false, PanelState.COLLAPSED, true);
                        break;
                    }
                }
            }
        }
    };

    // MEDIA CALLBACK
    private com.alrivel.doweing.challenge.callback.DrawingList<Group3> mediaCallback = new com.alrivel.doweing.challenge.callback.DrawingList<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Route> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshRoutes(list);
            // Route results refilter with value 2 when route filtering is on, whether or not the
            // load succeeded.
            if(filterRoutes) applyFilters(2);

            if(focusTrackId != null && map != null)
            {
                for(Route route : routeMap.values())
                {
                    if(route.getId() == focusTrackId)
                    {
                        focusTrackId = null;
                        focusRoute(route);
                        break;
                    }
                }
            }
        }
    };

    // DRAWING CALLBACK
    private com.alrivel.doweing.model.callback.CommentCallback<Group3> eventCallback = new com.alrivel.doweing.model.callback.CommentCallback<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Drawing> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshDrawings(list);
            // Drawing results refilter with value 4.
            if(challengeSorted) applyFilters(4);

            if(focusRouteId != null && map != null)
            {
                for(Drawing drawing : drawingMap.values())
                {
                    if(drawing.getId() == focusRouteId)
                    {
                        focusRouteId = null;
                        showDrawing(drawing);
                        break;
                    }
                }
            }
        }
    };

    // POST CALLBACK
    private com.alrivel.doweing.challenge.callback.MediaCallback2<Group3> clusterCallback= new com.alrivel.doweing.challenge.callback.MediaCallback2<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<GroupPost> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshPosts(group, list);
            if(isUpdating) applyFilters(8);

            // Unlike pins, routes and drawings, the pending post is shown even while map is null.
            if(pendingClusterId != null)
            {
                for(GroupPost post : postsById.values())
                {
                    if(post.getId() == pendingClusterId)
                    {
                        pendingClusterId = null;
                        showGroupRoute(post, true);
                        break;
                    }
                }
            }
        }
    };

    // CHALLENGE CALLBACK
    private com.alrivel.doweing.challenge.callback.MemberEntry<Group3> trackingCallback = new com.alrivel.doweing.challenge.callback.MemberEntry<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<com.alrivel.doweing.challenge.Challenge> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshChallenges(group, list);
            // Challenges share value 8 with posts, so either result reapplies the same filter
            // while updating.
            if(isUpdating) applyFilters(8);

            com.alrivel.doweing.challenge.Challenge challenge = null;
            Long missionId = null;

            // The loop stops at the first challenge matched by either id. A mission id that
            // belongs to a different challenge than the challenge id stays set and waits for a
            // later result.
            if(challengeIdFilter != null || clusterIdFilter != null)
            {
                for(com.alrivel.doweing.challenge.Challenge item : challengeMap.values())
                {
                    // Each id is cleared once matched, so a later reload does not open the same
                    // challenge again.
                    if(challengeIdFilter != null && item.getId() == challengeIdFilter)
                    {
                        challengeIdFilter = null;
                        challenge = item;
                    }

                    if(clusterIdFilter != null)
                    {
                        for(MissionProxy mission : item.getMissions())
                        {
                            if(mission.getId() == clusterIdFilter)
                            {
                                missionId = clusterIdFilter;
                                clusterIdFilter = null;
                                challenge = item;
                                break;
                            }
                        }
                    }

                    if(challenge != null) break;
                }
            }

            if(challenge != null)
            {
                updateChallenge(challenge, true);
            }

            // missionId is only set together with challenge, so challenge is non-null here and the
            // mission map opens for the challenge that owns the mission.
            if(missionId != null)
            {
                com.alrivel.doweing.action.map.GroupChallengeMapFragment.open(groupInfo, currentGroup, challenge, missionId, true);
            }
        }
    };

    // ==================================== LIST CALLBACK ====================================

    // PIN LIST CALLBACK
    private com.alrivel.doweing.challenge.callback.PinReloadListener<Group3> pinListCallback = new com.alrivel.doweing.challenge.callback.PinReloadListener<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Pin> pins)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshPins(pins);
        }
    };

    // MEDIA LIST CALLBACK
    private com.alrivel.doweing.challenge.callback.DrawingList<Group3> mediaListCallback = new com.alrivel.doweing.challenge.callback.DrawingList<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Route> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;

            if(error == null)
            {
                // Paged list results are appended, not replaced, so routeList grows across every
                // result this callback receives.
                routeList.addAll(list);
                refreshSearchRoutes(list);
            }
        }
    };

    // DRAWING LIST CALLBACK
    private com.alrivel.doweing.model.callback.CommentCallback<Group3> eventListCallback = new com.alrivel.doweing.model.callback.CommentCallback<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Drawing> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;

            if(error == null)
            {
                // Appended like routeList; drawingList keeps every page delivered so far.
                drawingList.addAll(list);
                refreshSearchDrawings(list);
            }
        }
    };

    // POST LIST CALLBACK
    private com.alrivel.doweing.challenge.callback.MediaCallback2<Group3> clusterListCallback = new com.alrivel.doweing.challenge.callback.MediaCallback2<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<GroupPost> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshPosts(group, list);
        }
    };

    // CHALLENGE LIST CALLBACK
    private com.alrivel.doweing.challenge.callback.MemberEntry<Group3> trackingListCallback = new com.alrivel.doweing.challenge.callback.MemberEntry<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<com.alrivel.doweing.challenge.Challenge> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshChallenges(group, list);
        }
    };

    // LOAD GROUP CALLBACK
    private ResultCallback2<GroupInfo> groupCallback = new ResultCallback2<GroupInfo>()
    {
        @Override
        public void onResult(ApiError error, GroupInfo obj2, ArrayList<com.alrivel.doweing.challenge.Group2> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null)
            {
                for(com.alrivel.doweing.challenge.Group2 group : list)
                {
                    // Takes the first Group3 marked default. If none is, or on error,
                    // activeTrackingSession keeps its previous value.
                    if(group instanceof Group3 && ((Group3) group).isDefault())
                    {
                        activeTrackingSession = group;
                        break;
                    }
                }
            }
        }
    };

    // TRACKING LISTENER
    private MapTrackingListener trackingListener = new MapTrackingListener()
    {
        @Override
        public void onTrackingStopped(long id)
        {
            // Unlike the data callbacks, this does not check the thread or whether the fragment is
            // attached.
            trackingView.stopTracking(id);
        }

        @Override
        public void onTrackingLocation(TrackPoint location, float orientation, long id)
        {
            // state 1: tracking in progress
            if(location != null && trackingView.getTrackingState() == 1)
            {
                trackingView.updateLocation(false, new GeoPoint(location.getLatitude(), location.getLongitude()));
                trackingView.setSpeed(location.getSpeed());
                trackingView.setOrientation(orientation);
            }
        }
    };

    // MAP CLICK LISTENER
    private MapController.OnMapClickListener mapClickListener = new MapController.OnMapClickListener()
    {
        @Override
        public void onMapClick(GeoPoint point)
        {
            ThreadChecker.checkMainThread();
            Logger.log(TAG, "onMapClick: " + point);

            // The shared dismissal is skipped while chat is expanded or a cluster panel is
            // pending, so those panels survive a map tap.
            if(!chatExpanded && !clusterPanelPending)
            {
                clearPinnedOverlay();
            }

            if(!chatExpanded)
            {
                mediaPanel.hide();
            }

            if(!clusterPanelPending)
            {
                clusterPanel.hide();
            }

            pinPanel.hide();

            // The first tap collapses an expanded chat panel. A later tap hides it and restores
            // the action bar.
            if(chatPanel.isExpanded())
            {
                chatPanel.collapse();
            }
            else
            {
                chatPanel.hide();
                updateActionBar();
            }

            postPanel.hide();
            clearComposeViews();
        }
    };

    // MAP LONG CLICK LISTENER
    private MapController.OnMapLongClickListener mapLongClickListener = new MapController.OnMapLongClickListener()
    {
        @Override
        public void onMapLongClick(GeoPoint point)
        {
            ThreadChecker.checkMainThread();
            // Long press acts only with mode bit 1 set and only for owners and administrators.
            // currentGroup must already be set here, as it is read without a null check.
            if((modeFlags & 1) != 1) return;
            MemberStatus status = currentGroup.getMemberStatus();
            if(status != MemberStatus.OWNER && status != MemberStatus.ADMINISTRATOR) return;

            // Nothing is placed until the challenge marker layer exists.
            if(challengeAdapter != null)
            {
                clearComposeViews();
                // The overlay is paused and the pending cluster item is created before state is
                // reset and panels collapse, so the pin picker opens at the pressed point.
                pauseOverlay();
                mapOverlayController = new MapMarker(point);
                resetState();
                collapseAllPanels();
                showSelectPinGrid(point);
                // Vibrator.vibrate takes milliseconds, so this is a 30 ms haptic tick.
                vibrator.vibrate(30);
            }
        }
    };

    // CAMERA MOVE LISTENER
    private MapController.OnCameraMoveStartedListener cameraMoveListener = new MapController.OnCameraMoveStartedListener()
    {
        @Override
        public void onCameraMoveStarted(int reason)
        {
            ThreadChecker.checkMainThread();

            // reason 1: moved by a user gesture
            if(reason == 1)
            {
                stopOverlay();
                modeFlags |= 16;
                updateActionBar();
                if(map != null) map.setMyLocationFollowing(false);
            }
            else if(isNorthUp()) return;

            // The drawing panel is shown on camera moves unless a fit-to-bounds is running or mode
            // bit 2 is set.
            if(!isFittingMap && (modeFlags & 2) != 2)
                drawingPanelLayout.setVisibility(View.VISIBLE);
        }
    };

    // CAMERA IDLE LISTENER
    private MapController.OnCameraIdleListener cameraIdleListener = new MapController.OnCameraIdleListener()
    {
        @Override
        public void onCameraIdle()
        {
            ThreadChecker.checkMainThread();
            resetState();
            // -17 is ~16 in two's complement, so this clears only the user-gesture bit set in
            // onCameraMoveStarted. For example, flags 17 (1|16) & -17 give 1.
            modeFlags &= -17;
            if(!isNorthUp()) updateActionBar();
            // While tracking, every camera stop refilters all four kinds, as in the search
            // callback.
            if(isTracking) applyFilters(15);
        }
    };

    // MARKER CLICK LISTENER
    private MapController.OnMapTapListener markerClickListener = new MapController.OnMapTapListener()
    {
        @Override
        public boolean onMapTap(com.zenlavik.fnmapkit.model.MapMarker marker)
        {
            // The challenge layer gets first chance at the marker. Returning false when neither
            // layer consumes it leaves the tap to the map.
            if(challengeAdapter != null && challengeAdapter.onMarkerClick(marker)) return true;
            return markerLayer != null && markerLayer.onMarkerClick(marker);

        }
    };

    // CLUSTER NODE CLICK LISTENER
    private ClusterManager.ClusterClickListener<MapMarker> clusterClickListener = new ClusterManager.ClusterClickListener<MapMarker>()
    {
        @Override
        public boolean onClusterClick(ClusterNode<MapMarker> clusterNode)
        {
            Logger.log(TAG, "onClusterClick: " + clusterNode);
            // Returns true even when the mode bit is off, so the click is consumed rather than
            // passed to default cluster handling.
            if((modeFlags & 1) != 1) return true;

            pauseOverlay();

            ArrayList<Pin> pins = new ArrayList<>();

            for(MapMarker mapMarker : clusterNode.getItems())
            {
                if(mapMarker.getPin() != null) pins.add(mapMarker.getPin());
            }

            // Only items carrying a pin are listed. A cluster without pins leaves the cluster
            // panel closed, but the other panels still close.
            if(pins.size() > 0)
            {
                clusterPanel.setData(currentGroup, groupInfo, pins, memberMap.values());
                clusterPanel.show();
            }

            chatPanel.collapse();
            mediaPanel.hide();
            pinPanel.hide();
            postPanel.hide();
            return true;
        }
    };

    // CLUSTER ITEM CLICK LISTENER
    private ClusterManager.ClusterItemClickListener<MapMarker> clusterItemClickListener = new ClusterManager.ClusterItemClickListener<MapMarker>()
    {
        @Override
        public boolean onClusterItemClick(MapMarker item)
        {
            Logger.log(TAG, "onClusterItemClick: " + item);
            // Consumed even when ignored, matching the cluster click handler.
            if((modeFlags & 1) != 1) return true;

            switch(item.type)
            {
                case TYPE_MEMBER:
                    focusMember(item.member, false, true);
                    break;

                case TYPE_PIN:
                    focusPin(item.getPin(), false, PanelState.COLLAPSED, true);
                    break;
            }

            return true;
        }
    };
    private AccountManager trackRecorder = AccountManager.getInstance();

    private GroupPanelController groupPanelController;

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
                                focusPin(item, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
                            }

                            @Override
                            public void onLongClick(GroupItemView itemView, Pin item) {
                                removePinMarker(item);
                            }

                            @Override
                            public void onActionClick(GroupItemView itemView, Pin item) {
                                removePinMarker(item);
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
                                    focusPin(pin, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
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

    private CreateTrackingView.TrackingViewListener trackingViewListener = new CreateTrackingView.TrackingViewListener() {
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
                        focusMember(member, true, false);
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

                    String name = getActionBarView().getEditTitleText();
                    // An empty title falls back to the editor's hint text, so a saved route always
                    // gets the displayed name.
                    if (name.length() == 0) name = getActionBarView().getEditTitleHintText();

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
            onBackPressed();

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

    /**
     * Map screen for one group. The listeners below keep markers, drawing overlays and route polylines
     * in step with the selection tracker and the geofence tracker. The maps below are keyed by the id
     * of each pin, drawing, route, post or challenge.
     */

    CacheManager appManager = CacheManager.getInstance();
    private GeofenceTracker geofenceTracker;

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
                    removeSpeedCamById(item.pinId);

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
                            showSpeedCamDetail(item, distance);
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
                    if (dataStore2.isActive()) {
                        dataStore2.cancel();
                    }

                    dataStore2.submit(AppDataStore.DownloadType.CHECK_IN, msg);
                }
            }

            // warn about the first speed cam entered
            if (speedCam != null && !isMediaPanelShowing()) {
                showSpeedCamDetail(speedCam, speedCam.getDistance());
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
        public void onFocusedChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            for (Long id : added) {
                if (routeOverlays.get(id) == null) {
                    Drawing drawing = drawingMap.get(id);
                    if (drawing != null) {
                        addDrawingOverlay(drawing, true);
                    }
                }
            }

            for (Long id : removed) {
                // A drawing that is still highlighted keeps its overlay even after leaving this
                // set.
                if (routeOverlays.get(id) != null && !trackingManager.isDrawingHighlighted(id.longValue())) {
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
                if (routeOverlays.get(id) == null) {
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
                if (routeOverlays.get(id) != null && !trackingManager.isDrawingShown(id.longValue())) {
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
        public void onDrawerOpened() {

        }
    };

    // This part of the group map fragment holds the map-wide actions: recording voice attachments,
    // refreshing labels, capturing bounds, saving member locations, sharing by SMS, fitting the map
    // to members, opening the side panels, and showing or hiding the loading and overlay state.


    /**
     * The enabled flag and the media are fixed at creation; the caption is set later and sent with
     * the chat.
     */
    /**
     * A media item queued for upload; the caption is filled in once it is uploaded.
     */
    /**
     * A media item with an enabled flag fixed at construction. Only the caption can change
     * afterwards.
     */
    /**
     * enabled and message are fixed at construction; caption starts unset and can be filled in
     * later.
     */
    private static class PendingMessage {
        final boolean enabled;
        final GroupMedia message;
        String caption;

        PendingMessage(boolean enabled, GroupMedia msg) {
            this.enabled = enabled;
            this.message = msg;
        }
    }

    private GroupMedia voiceMedia;
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    AudioRecorder audioRecorder = AudioRecorder.getInstance();
    VoiceRecordState voiceRecordState = new VoiceRecordState();

    // Receives the voice recorder's events and uploads the recorded file as an attachment
    AudioRecorderListener voiceRecordListener = new AudioRecorderListener() {
        @Override
        public void onProgress(int seconds) {
            // Duration and progress both follow the elapsed seconds, and both are set back to 0
            // when recording ends.
            ThreadChecker.check();
            voiceRecordState.duration = seconds;
            voiceRecordState.progress = seconds;
        }

        @Override
        public void onStart(AudioRecorder recorder) {
            ThreadChecker.check();
            voiceRecordState.recording = true;
            // Marks the take as discardable. onStop uploads only after this flag has been cleared.
            voiceRecordState.discard = true;
        }

        @Override
        public void onComplete(AudioRecorder recorder, String path) {
            ThreadChecker.check();
            // The recording is moved to a fixed voice/tempAudio.wav path. The chain
            // short-circuits: the folder must exist or be created, any old file must be deleted,
            // and then the rename runs. If any step fails, the file at the recorder's original
            // path is uploaded instead.
            File file = new File(path);
            File target = new File(MyApplication.storagePath + "voice/", "tempAudio.wav");
            if ((target.getParentFile().exists() || target.getParentFile().mkdirs())
                    && (!target.exists() || target.delete()) && file.renameTo(target)) {
                file = target;
            }
            voiceRecordState.recording = false;
            chatPanel.onRecordingEnded();
            voiceRecordState.progress = 0;
            // Drops every audio attachment so only one voice clip is ever attached. The i-- after
            // each removal keeps the element that shifts into slot i from being skipped.
            for (int i = 0; i < attachments.size(); i++) {
                if (attachments.get(i) instanceof AudioCache) {
                    attachments.remove(i);
                    i--;
                }
            }
            MediaUploader.upload(new File[]{file}, new MediaCallback() {
                @Override
                public void onResult(ApiError error, ArrayList<GroupMedia> list) {
                    // On an upload error nothing more happens. The old clip is already gone from
                    // attachments, voiceMedia keeps its earlier value, and sendPendingMessages is
                    // not called.
                    if (error != null) {
                        return;
                    }
                    // Only the first result is used, since exactly one file was passed to the
                    // upload.
                    GroupMedia media = list.get(0);
                    voiceMedia = media;
                    voiceRecordState.media = media;
                    // voiceMedia and the record state take the result whatever its type, but only
                    // an AudioMedia result joins the attachments.
                    if (voiceMedia instanceof AudioCache) {
                        attachments.add(media);
                    }
                    sendPendingMessages();
                }
            });
        }

        @Override
        public void onCancel(AudioRecorder recorder) {
            ThreadChecker.check();
            voiceRecordState.recording = false;
            chatPanel.onRecordingEnded();
            voiceRecordState.progress = 0;
        }

        @Override
        public void onStop(AudioRecorder recorder, String path) {
            ThreadChecker.check();
            File file;
            // With discard set, the take is thrown away: duration goes back to 0 and nothing is
            // uploaded. Pending messages are still sent below with whatever attachments remain.
            if (!voiceRecordState.discard) {
                file = new File(path);
                File target = new File(MyApplication.storagePath + "voice/", "tempAudio.wav");
                if ((target.getParentFile().exists() || target.getParentFile().mkdirs())
                        && (!target.exists() || target.delete()) && file.renameTo(target)) {
                    file = target;
                }
            } else {
                voiceRecordState.duration = 0;
                file = null;
            }
            voiceRecordState.recording = false;
            chatPanel.onRecordingEnded();
            voiceRecordState.progress = 0;
            // Same single-clip rule as onComplete: any earlier voice attachment is removed before
            // the new upload.
            for (int i = 0; i < attachments.size(); i++) {
                if (attachments.get(i) instanceof AudioCache) {
                    attachments.remove(i);
                    i--;
                }
            }
            if (file != null) {
                MediaUploader.upload(new File[]{file}, new MediaCallback() {
                    @Override
                    public void onResult(ApiError error, ArrayList<GroupMedia> list) {
                        if (error != null) {
                            return;
                        }
                        GroupMedia media = list.get(0);
                        voiceMedia = media;
                        voiceRecordState.media = media;
                        if (media instanceof AudioCache) {
                            attachments.add(media);
                        }
                        sendPendingMessages();
                    }
                });
            } else {
                sendPendingMessages();
            }
        }
    };

    private void refreshPointLabel() {
        ThreadChecker.check();
        // The label offers the opposite action: "hide" while details are shown and "show"
        // otherwise.
        titleView.setText(getContext().getString(isShowingDetails ? R.string.btn_hide_point : R.string.btn_show_point));
    }

    private AppDataStore.StatusListener statusListener = new AppDataStore.StatusListener() {
        @Override
        public void onStatus(AppDataStore.DownloadType type, AppDataStore.DownloadStatus status) {
            Logger.debug(TAG, "onStatus(), type = " + type + ", status = " + status);
            // Only START and IDLE are passed on, and only while the pin panel is showing and the
            // type is not AUDIO_GUIDE. The cast relies on audioGuidePanel having been set by
            // showPinListPanel, which always stores an AudioGuideItemView.
            if (isPinPanelShowing() && type != AppDataStore.DownloadType.AUDIO_GUIDE
                    && status == AppDataStore.DownloadStatus.START) {
                ((AudioGuideItemView) audioGuidePanel).onDownloadStart();
            }
            else if (isPinPanelShowing() && type != AppDataStore.DownloadType.AUDIO_GUIDE
                    && status == AppDataStore.DownloadStatus.IDLE) {
                ((AudioGuideItemView) audioGuidePanel).onDownloadIdle();
            }
        }
    };

    private void clearComposeViews() {
        // Fields are nulled even when their container is missing, so a later call never tries the
        // removal again.
        if (activeOverlay != null) {
            if (bottomBar != null) {
                bottomBar.removeView(activeOverlay); // remove popup overlay

            }
            activeOverlay = null;
        }
        if (mapOverlayController != null) {
            if (challengeAdapter != null) {
                challengeAdapter.removeMarker(mapOverlayController); // remove marker
            }
            mapOverlayController = null;
        }
        resetState();
    }

    private void captureMapBounds() {
        ThreadChecker.check();
        if (map == null) {
            return;
        }
        AbstractProjection projection = this.map.getProjection();
        // Screen corners come from drawerView's size, not the map view's. With no map, nothing is
        // captured.
        final GeoPoint bTL = projection.fromScreenLocation(new Point(0, 0));
        final GeoPoint bTR = projection.fromScreenLocation(new Point(this.drawerView.getWidth(), 0));
        final GeoPoint bBL = projection.fromScreenLocation(new Point(0, this.drawerView.getHeight()));
        // Corners are computed in TL, TR, BL order but handed over as TL, BL, TR. The projection
        // is read on this thread and only the drawing work moves to the new thread.
        Thread tmpThread = new Thread(new DrawingCreateRunnable(this, bTL, bBL, bTR));
         tmpThread.start();
    }

    private void saveMembersLastLocation() {
        // Copies memberMarkers on the calling thread, since the loop runs off it. Changes to the
        // original map during the loop then cannot break the iteration.
        final Map<Long, MapMarker> mapMarkersCopy = new HashMap<>(memberMarkers);
        new BackgroundTask2(new BackgroundTask() {
            @Override
            public void run() {
                ThreadChecker.Timer timer = ThreadChecker.startTimer();
                for (Map.Entry<Long, MapMarker> entry : mapMarkersCopy.entrySet()) {
                    long uid = entry.getKey();
                    GeoPoint position = entry.getValue().getPosition();
                    // Markers whose uid has no member entry are skipped.
                    Member member = memberMap.get(uid);
                    if (member != null) {
                        member.setLastLocation(LocationPoint.fromGeoPoint(position));
                    }
                }
                timer.log(TAG, "saveMembersLastLocation");
            }
        }).start();
    }

    private void showSmsLocationDialog() {
        new FNAlertDialog(requireContext())
                .setTitleText(getString(R.string.alert_channel_send_sms_location_title))
                .setContentText(getString(R.string.alert_channel_send_sms_location_message))
                .setCancelText(getString(R.string.confirm_cancel))
                .setConfirmText(getString(R.string.confirm_yes))
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog fnAlertDialog) {
                        // The link carries the current map center. For example, 25.03 and 121.56
                        // give "...?q=25.03,121.56".
                        GeoPoint pos = getCurrentCenter();
                        if (pos != null) {
                            String msg = getString(R.string.alert_channel_sms_location_content) +
                                    "\nhttp://maps.google.com/?q={lat},{lng}"
                                            .replace("{lat}", String.valueOf(pos.latitude))
                                            .replace("{lng}", String.valueOf(pos.longitude));
                            // The dialog is dismissed only when a center exists; otherwise it
                            // stays open behind the error message.
                            fnAlertDialog.dismiss();
                            // An "sms:" URI with no number leaves the recipient to the user, and
                            // "sms_body" pre-fills the text.
                            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
                            i.putExtra("sms_body", msg);
                            startActivity(i);
                        } else {
                            DialogHelper.showMessageDialog(requireContext(),
                                    getString(R.string.msg_group_info_update_failed),
                                    getString(R.string.msg_group_info_update_failed));
                        }
                    }
                }).show();
    }

    private void sendPendingMessages() {
        ThreadChecker.check();
        showLoading();
        ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean isConnected) {
                if (isConnected) {
                    // Every current attachment is wrapped as an enabled PendingMessage with no
                    // caption.
                    ArrayList<PendingMessage> photos = new ArrayList<>();
                    for (GroupMedia msg : attachments) {
                        photos.add(new PendingMessage(true, msg));
                    }

                    // The last argument is 100 per attachment; for example, 3 attachments give
                    // 300. With no attachments the list is empty and the value is 0.
                    uploadPinImages(photos,0,0, photos.size()*100);
                }
                else {
                    hideLoading();

                    DialogHelper.showMessageDialog(requireContext(),
                            getString(R.string.msg_send_photo_failed),
                            getString(R.string.msg_no_network));
                }
            }
        });
    }

    private void fitMapToMembers() {
        ThreadChecker.check();
        pauseOverlay();
        PinFilter.LatLngBoundsBuilder builder = new PinFilter.LatLngBoundsBuilder();
        boolean hasAny = false;
        // Members without a marker are left out of the bounds. If none have one, the camera does
        // not move.
        for (Long uid : memberMap.keySet()) {
            MapMarker controller = memberMarkers.get(uid);
            if (controller != null) {
                builder.include(new GeoPoint(controller.getPosition().latitude, controller.getPosition().longitude));
                hasAny = true;
            }
        }
        if (hasAny) {
            // Stays true only while the camera animates, and is cleared on both finish and cancel.
            isFittingMap = true;
            PinFilter bounds = builder.build();
            // Padding is a fifth of the shorter view side; for example, 1080x1920 gives 216 px.
            int padding = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), new MapController.MapAnimationCallback() {
                @Override
                public void onCancel() {
                    isFittingMap = false;
                }
                @Override
                public void onFinish() {
                    isFittingMap = false;
                }
            });
        }
        // The drawing panel is hidden whether or not the camera moved.
        drawingPanelLayout.setVisibility(View.GONE);
    }


    private void showPinListPanel() {
        ThreadChecker.check();
        // Opens at most one pin list, and only when there are pending items.
        if (isPinPanelShowing() || pendingMediaItems.size() == 0) {
            return;
        }
        AudioGuideItemView panel = new AudioGuideItemView(requireActivity());
        panel.setListener(new AudioGuideItemView.ItemListener() {
            @Override
            public void onItemClick(Pin pin) {
                ThreadChecker.check();
                focusPin(pin, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
            }

            @Override
            public void onDismiss() {
                ThreadChecker.check();
                // The entry button comes back on dismiss only if items still remain.
                audioGuideLayout.setVisibility(pendingMediaItems.size() > 0
                        ? View.VISIBLE : View.GONE);
            }
        });
        panel.show();

        audioGuidePanel = panel;
        ArrayList<Pin> dataSet = new ArrayList<>();
        for (MediaItem item : pendingMediaItems) {
            dataSet.add(item.pin);
        }
        ((AudioGuideItemView) audioGuidePanel).setPins(dataSet);

        // The entry button is hidden while the panel is open.
        audioGuideLayout.setVisibility(View.GONE);
    }

    private void showMemberListPanel() {
        ThreadChecker.check();
        // Groups in the account's hidden list never open the member list.
        if (AccountManager.getInstance().getHiddenGroupIds().contains(currentGroup.getId())) {
            return;
        }
        if (isChatPanelShowing() || !hasInactiveMember()) {
            return;
        }
        CheckInItemView panel = new CheckInItemView(requireContext(),
                groupInfo, memberMap.values());
        panel.setListener(new CheckInItemView.CheckInListener() {
            @Override
            public void onItemClick(Pin pin) {
                ThreadChecker.check();
                focusPin(pin, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
            }

            @Override
            public void onMemberClick(Pin pin, CommentItem item) {
                ThreadChecker.check();
                // The pin panel is refreshed and shown only when it is not already expanded.
                if (!pinPanel.isExpanded()) {
                    pinPanel.updateCheckIns(pin, memberMap.values());
                    pinPanel.updateMembers(pin, memberMap.values());
                    pinPanel.showPin(pin);
                }
                removeSpeedCamById(pin.getId());

                Member member = memberMap.get(item.getUserId());
                // An unknown user id gives an empty name rather than a null in the message.
                String name = member != null ? member.getName() : "";
                // The message names the member and the pin, and ends with the pin id in brackets.
                String msg = name + " 在「" + pin.getName() + "」手動簽到 [" + pin.getId() + "]";
                startBackgroundTask(currentGroup.getId(), item.getUserId(), msg);
            }

            @Override
            public void onRemove(Pin pin) {
                ThreadChecker.check();
                removeSpeedCamById(pin.getId());
            }

            @Override
            public void onShowDetail(Pin pin) {
                ThreadChecker.check();
                showPinDialog(pin);
            }

            @Override
            public void onDismiss() {
                ThreadChecker.check();
                // The alert button returns on dismiss only while some member is still inactive.
                alertLayout.setVisibility(hasInactiveMember()
                        ? View.VISIBLE : View.GONE);
            }
        });
        panel.show();

        chatPanelView = panel;
        ArrayList<Pin> dataSet = new ArrayList<>();
        for (MediaItem item : memberItems) {
            // Pins hidden by the view manager are left out of the list.
            if (!groupViewManager.isHidden(item.pin.getId())) {
                dataSet.add(item.pin);
            }
        }
        ((CheckInItemView) chatPanelView).setPins(dataSet);
        alertLayout.setVisibility(View.GONE);
    }

    final void startPinMode() {
        chatPanel.collapse();
        pauseOverlay();
        modeFlags = 2;
        updateActionBar();
    }

    final void startRouteMode() {
        chatPanel.collapse();
        pauseOverlay();
        // A route starts from an empty view and no pending name.
        createRouteView.clear();
        pendingGroupName = null;
        modeFlags = 8;
        updateActionBar();
    }

    final void startTracking() {
        // Tracking is refused only when a session for a different group is active. The same group
        // may start again.
        if (activeTrackingSession != null &&
                activeTrackingSession.getId() != currentGroup.getId()) {
            // The active session's group name replaces the ${GroupName} placeholder in the toast.
            String tmp = getResources().getString(R.string.alert_start_tracking_exist)
                    .replace("${GroupName}", activeTrackingSession.getName());
            ToastHelper.makeText(requireContext(),
                    tmp, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        chatPanel.collapse();
        pauseOverlay();
        pendingGroupName = null;
        modeFlags = 64;
        updateActionBar();
    }

    private void showLoading() {
        ThreadChecker.check();
        // An existing loading dialog is reused and shown again.
        if (loadingDialog == null) {
            PieProgressDialog pd = new PieProgressDialog(requireContext());
            pd.show();
            loadingDialog = pd;
        }
        else {
            loadingDialog.show();
        }
    }

    private void ensureProgressDialog() {
        ThreadChecker.check();
        // Creates and shows a dialog only once. A dialog that already exists is left as it is, not
        // shown again.
        if (progressDialog == null) {
            PieProgressDialog pd = new PieProgressDialog(requireContext());
            pd.show();
            progressDialog = pd;
        }
    }

    private void hideLoading() {
        ThreadChecker.check();
        if (loadingDialog != null) {
            PieProgressDialog pd = loadingDialog;
            // The dialog is reset before dismissal and the field is cleared, so the next
            // showLoading builds a fresh one.
            pd.reset();
            pd.dismiss();

            loadingDialog = null;
        }
    }

    private void updateProgress(int percent) {
        ThreadChecker.check();
        if (loadingDialog != null) {
            loadingDialog.setProgress(percent);
        }
    }

    final void hideProgressDialog() {
        ThreadChecker.check();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void pauseOverlay() {
        ThreadChecker.check();
        trackingManager.clearAll();
    }

    private void clearPinnedOverlay() {
        ThreadChecker.check();
            trackingManager.clearPinned();
    }

    private void stopOverlay() {
        ThreadChecker.check();
        trackingManager.clearSelected();
    }

    /**
     * Group map screen: keeps local tables of the current group's members, pins, chats, drawings,
     * routes, posts and challenges, and mirrors drawings and routes onto the map as ground overlays
     * and polylines. Methods that touch the map or these tables check for the main thread.
     */

    private GroupPanelHelper panelHelper;

    private void saveRoute() {
        ThreadChecker.checkMainThread();
        // Drops the alpha byte of the ARGB colour, e.g. 0xFF3366CC gives "ff3366cc" and then
        // "#3366cc". This needs an alpha of at least 0x10 so that toHexString yields eight digits;
        // otherwise substring throws.
        String color = "#" + Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8);
        String text = getActionBarView().getEditTitleText();
        // An empty title falls back to the hint text, so a route is never sent without a name.
        if (text.length() == 0) text = getActionBarView().getEditTitleHintText();
        GeoPoint[] points = createRouteView.getRoutePoints();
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
                        for (Pin e : pinMap.values()) {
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

                        for (Pin event : pinMap.values()) {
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
            startTime = TimeUtils.parseToMillis(TimeUtils.formatNow("yyyy-MM-dd"), "yyyy-MM-dd");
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

    void startBackgroundTask(final long groupId, final long timestamp, final String name) {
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

    /**
     * Map screen for one group. Members, pins, drawings, routes and challenges are kept in maps keyed
     * by id, and markers are built from those maps once a map controller exists. Most methods begin
     * with ThreadChecker.check().
     */

    private GroupController groupController;
    private AppDataStore appDataStore = AppDataStore.getInstance();
    /**
     * Tracks check-in pins that already have a PinImageConnectionReceiver, so each pin id
     * registers only once.
     */
    HashMap<Long, Pin> groupMapItems = new HashMap<>();
    /**
     * Order matters here: marker layers are built before any marker is added, and all markers and
     * overlays exist before any focus or cluster is shown.
     */
    private void initMap(final MapController controller) {
        ThreadChecker.check();
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        MapSettings settings = controller.getSettings();
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomGesturesEnabled(false);
        createRouteView.attachMap(mapView, controller);
        trackingView.attachMap(mapView, controller);
        // Shown only while tracking runs in the background for this group's session
        autoTrackingLayout.setVisibility(
                trackingView.getTrackingState() != 0
                && trackingView.getVisibility() == 8
                && activeTrackingSession != null
                && activeTrackingSession.getId() == currentGroup.getId() ?
                        View.VISIBLE : View.GONE);
        // Camera fallback order is the saved position, then the current center, then a fixed
        // point, all at zoom 8.
        CameraPosition position = cameraPosition;
        if(position == null){
            GeoPoint center = getCurrentCenter();
            if(center == null){
                center = new GeoPoint(25.040038, 121.560245);
            }
            CameraPosition.CameraPositionBuilder builder;
            builder = new CameraPosition.CameraPositionBuilder();
            builder.setTarget(center);
            builder.setZoom(8.0F);
            position = builder.build();
        }
        controller.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        controller.setOnMapClickListener(mapClickListener);
        controller.setOnMapLongClickListener(mapLongClickListener);
        controller.setOnCameraMoveStartedListener(cameraMoveListener);
        controller.setOnCameraIdleListener(cameraIdleListener);
        controller.setOnMarkerClickListener(markerClickListener);
        controller.setInfoWindowAdapter(infoWindowAdapter);
        challengeAdapter = new MarkerLayer(requireContext(), controller);
        challengeAdapter.setRenderer(new PinOverlayRenderer(requireContext(), controller, challengeAdapter));
        challengeAdapter.setClusterClickListener(clusterClickListener);
        challengeAdapter.setClusterItemClickListener(clusterItemClickListener);
        markerLayer = new MarkerLayer(requireContext(), controller);
        markerLayer.setRenderer(new PinOverlayRenderer(requireContext(), controller, markerLayer, false));
        markerLayer.setClusterClickListener(clusterClickListener);
        markerLayer.setClusterItemClickListener(clusterItemClickListener);
        // Members with no location get no marker. Clusters are updated once after the loop instead
        // of once per member.
        for (Member member : memberMap.values()) {
            com.alrivel.doweing.challenge.GeoPoint point = member.getLocation();
            if(point != null){
                addMemberMarker(member, point, false);
            }
        }
        updateMemberClusters();
        Pin pinToFocus = null;
        // A pin can become the focus target even when it gets no marker, such as a POST_PHOTO pin
        // or a pin with no position.
        for (Pin pin : pinMap.values()) {
            if(focusPinId != null && focusPinId.longValue() == pin.getId()){
                focusPinId = null;
                pinToFocus = pin;
            }
            GeoPoint pos = pin.getPosition();
            if(pos != null && pin.getType() != PinType.POST_PHOTO){
                addPinMarker(pin, pos, false);
            }
        }
        // One refresh after the whole batch, because each addPinMarker call above passes
        // resetState=false.
        resetState();
        Drawing drawingToFocus = null;
        for (Drawing drawing : drawingMap.values()) {
            long id = drawing.getId();
            if(focusRouteId != null && focusRouteId == id){
                focusRouteId = null;
                drawingToFocus = drawing;
            }
            // A drawing is drawn only when trackingManager reports it focused or holding it. Other
            // drawings stay in drawingMap without an overlay.
            if(trackingManager.isFocused(id) || trackingManager.hasDrawing(id)){
                addDrawingOverlay(drawing, false);
            }
        }
        Route routeToFocus = null;
        for (Route route : routeMap.values()) {
            long id = route.getId();
            if(focusTrackId != null && focusTrackId == id){
                focusTrackId = null;
                routeToFocus = route;
            }
            // A route gets polylines only when trackingManager.isHidden or hasRoute is true for
            // its id.
            if(trackingManager.isHidden(id) || trackingManager.hasRoute(id)){
                addRoutePolylines(route, false);
            }
        }
        if(isNorthUp()){
            controller.setNorthUp(true);
        }
        // A cluster requested before the map was ready is shown now and then cleared.
        if(pendingCluster != null){
            showGroupRoute(pendingCluster, false);
            pendingCluster = null;
        }
        // Focus runs last so it sees every marker. It collapses the chat panel and opens the pin
        // panel collapsed.
        if(pinToFocus != null){
            focusPin(pinToFocus, false,
                    SlidingUpPanelLayout.PanelState.COLLAPSED, true);
        }
        if(drawingToFocus != null){
            focusDrawing(drawingToFocus);
        }
        if(routeToFocus != null){
            focusRoute(routeToFocus);
        }
        logger.log(TAG, "initMapFunction: memberSize()" + ": " + memberMap.values().size() + ", pinSize()" + ": " + pinMap.size());
    }
    /**
     * When map is null this does nothing. Worked case: a forced call at zoom 9 animates to the
     * target at zoom 15. A forced call at zoom 14 falls through to the plain pan check.
     */
    private void animateToPosition(GeoPoint position, boolean forceAnimate){
        ThreadChecker.check();
        MapController controller = map;
        if(controller == null){
            return;
        }
        CameraPosition lastPosition = controller.getCameraPosition();
        CameraUpdate update = null;
        MapController.CameraCallback callback = null;
        // A forced move also zooms in when the current zoom is out of range; otherwise only pan when the target moved
        if(forceAnimate && (lastPosition.zoom < 11.0F
                || lastPosition.zoom > 19.0F)){
            // Both onCancel and onFinish clear the flag. If either left it set, every later pan
            // would be blocked.
            cameraAnimating = true;
            update = CameraUpdateFactory.newLatLngZoom(position, 15.0F);
            callback = new MapController.CameraCallback() {
                @Override
                public void onCancel() {
                    cameraAnimating = false;
                }
                @Override
                public void onFinish() {
                    cameraAnimating = false;
                }
            };
        }else if(!cameraAnimating && MapUtils.distanceBetween(lastPosition.target, position) > 1.0){
            update = CameraUpdateFactory.newLatLng(position);
        }
        if(update != null){
            if(callback != null){
                map.animateCameraWithCallback(update, callback);
            }else{
                map.animateCamera(update);
            }
        }
    }
    /**
     * Requires layer.pin to be non-null and of type SPEED_CAM, otherwise it throws
     * IllegalArgumentException. When the media panel is not showing it returns without drawing.
     */
    private void showSpeedCamInfo(MediaItem layer, float speed){
        ThreadChecker.check();
        Pin pin = layer.pin;
        if(pin == null){
            throw new IllegalArgumentException("pin == null");
        }
        if(pin.getType() != PinType.SPEED_CAM){
            throw new IllegalArgumentException("pin is not speed cam");
        }
        if(!isMediaPanelShowing()){
            return;
        }
        GroupViewManager.showSpeedCam(requireContext(), layer, mapLayer, speed);
        // challengeView must be a ClosableDetailView here, or the cast throws ClassCastException.
        ClosableDetailView detailView = (ClosableDetailView) challengeView;
        detailView.showDetail(pin, mapFnViewSecondary, GroupViewManager.getLastLocations(lastLocationsById, groupInfo.getGroupId()), speed);
    }
    private void registerPinReceiver(Pin pin) {
        // Only CheckInPin instances register, and only the first time their id is seen.
        if(pin instanceof CheckInPin && groupMapItems.get(pin.getId()) == null){
            groupMapItems.put(pin.getId(), pin);
            ConnectionReceiver.notifyConnectionState(requireContext(), new PinImageConnectionReceiver(this, pin));
        }
    }
    /**
     * Null arguments throw, while a missing map is a silent no-op. If a marker already exists for
     * the id, it is left untouched, including its position. updatePin is the path that moves it.
     */
    private void addPinMarker(Pin pin, GeoPoint position, boolean resetState){
        ThreadChecker.check();
        if(pin == null){
            throw new IllegalArgumentException("pin == null");
        }
        if(position == null){
            throw new IllegalArgumentException("position == null");
        }
        MapController controller = map;
        if(controller == null){
            return;
        }
        long id = pin.getId();
        MapMarker marker = activeMarkersById.get(id);
        if(marker == null){
            marker = new MapMarker(pin, position);
            // A pinned or point-tracked pin starts hidden, and the adapter marks it selected or
            // highlighted instead.
            if(trackingManager.isPinned(id)){
                marker.setVisible(false);
                challengeAdapter.setSelected(marker, true);
            }
            if(trackingManager.hasPoint(id)){
                marker.setVisible(false);
                challengeAdapter.setHighlighted(marker, true);
            }
            activeMarkersById.put(id, marker);
            // Batch callers pass false and refresh once at the end.
            if(resetState){
                resetState();
            }
        }
    }
    /**
     * Stores the new pin data. If no marker exists yet, one is added, unless the pin is
     * POST_PHOTO. An existing marker takes the new pin, and moves only when updateMarker is true.
     */
    private void updatePin(Pin pin, GeoPoint position, boolean updateMarker, boolean resetState){
        ThreadChecker.check();
        if(pin == null){
            throw new IllegalArgumentException("pin == null");
        }
        if(position == null){
            throw new IllegalArgumentException("position == null");
        }
        MapController controller = map;
        MarkerLayer adapter = challengeAdapter;
        if(controller == null || adapter == null){
            return;
        }
        long id = pin.getId();
        pinMap.remove(id);
        pinMap.put(id, pin);
        MapMarker marker = activeMarkersById.get(id);
        if(marker == null){
            if(pin.getType() != PinType.POST_PHOTO){
                addPinMarker(pin, position, false);
            }else{
                groupMarkerMap.put(pin.getId(), pin);
            }
        }else{
            marker.setPin(pin);
            if(updateMarker){
                marker.setLatLng(position);
            }
            // Here resetState only controls re-adding the marker to the adapter. The refresh below
            // always runs.
            if(resetState){
                adapter.addMarker(marker);
            }
        }
        resetState();
    }
    /**
     * Only the first certificate's image is used as the large icon. The id is reserved before
     * loading, so both action intents and the shown notification share it.
     */
    private void showPinNotification(Pin pin, String title, String message){
        ArrayList<Certificate> certificates = pin.getCertificates();
        Certificate certificate = certificates.size() > 0 ?
                certificates.get(0) : null;
        int notificationId = notificationManager.nextId();
        PendingIntent later = NotificationManager.createLaterIntent(requireContext(), notificationId);
        PendingIntent checkin = NotificationManager.createCheckInIntent(requireContext(), notificationId, pin.getId(), groupInfo.getGroupId());
        NotificationAction[] actions = new NotificationAction[]{
                new NotificationAction(getString(R.string.btn_later), later),
                new NotificationAction(getString(R.string.title_check_in), checkin),
        };
        if(certificate != null){
            utilHelper.displayItemWithListener(certificate, new ImageView(requireContext()), new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
                @Override
                public void onLoadingComplete(Certificate certificate, ImageView view, Bitmap bitmap, boolean isLoadBySelf) {
                    // The notification is shown from the complete or failed callback. The failed
                    // path shows it without a bitmap.
                    notificationManager.showWithActions(notificationId, false, title, message, bitmap, null, actions);
                }
                @Override
                public void onLoadingCancelled(Certificate certificate, ImageView view, boolean isLoadBySelf) {
                }
                @Override
                public void onLoadingFailed(Certificate certificate, ImageView view, boolean isLoadBySelf) {
                    notificationManager.showWithActions(notificationId, false, title, message, null, null, actions);
                }
                @Override
                public void onLoadingStarted(Certificate certificate, ImageView view, boolean isLoadBySelf) {

                }
            }, null);
        }else{
            notificationManager.showWithActions(notificationId, false, title, message, null, null, actions);
        }
    }
    /**
     * A null map is a silent no-op. Removing the pinned pin also clears the pinned state and the
     * route overlay.
     */
    private void removePinMarker(Pin pin, boolean resetState){
        ThreadChecker.check();
        if(pin == null){
            throw new IllegalArgumentException("pin == null");
        }
        MapController controller = map;
        if(controller == null){
            return;
        }
        long id = pin.getId();
        MapMarker marker = activeMarkersById.remove(id);
        if(marker != null){
            if(trackingManager.isPinned(id)){
                trackingManager.removePinned(id);
                clearRouteOverlay();
            }
            if(resetState){
                resetState();
            }
        }
    }
    /**
     * When posAccurate is false, no API call is made and only the failure path runs. Either way
     * the toast always shows, the pending notice is cleared, and the event is recorded. The system
     * notification is shown only while MainActivity is not in the foreground.
     */
    void checkIn(Pin pin, boolean posAccurate, Bitmap bitmap) {
        // A null place name becomes an empty string in the ${PLACE} substitution.
        String placeName = pin.getPlaceName() != null ? pin.getPlaceName() : "";
        final String successMessage = getString(R.string.msg_auto_check_in_success)
                .replace("${PLACE}", placeName);
        final String failMessage = getString(R.string.msg_check_in_failed);
        // The id and intent are fixed before the async call, so the callback reuses them.
        final int notificationId = notificationManager.nextId();
        final PendingIntent intent = NotificationManager.createPinIntent(requireActivity(), currentGroup.getId(), pin.getId());
        if(posAccurate){
            PointShareApi.shareCheckIn(pin, CheckInComment.toKey(CheckInComment.TYPE_NAMES[1]),
                    new CheckInCallback<Pin>() {
                        @Override
                        public void onResult(ApiError error, Pin pin, CommentItem comment) {
                            ThreadChecker.check();
                            if (!isAdded()) return;
                            String message = error == null ? successMessage : failMessage;
                            ToastHelper.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                            if(appDataStore.hasPendingNotice()){
                                appDataStore.clearPendingNotice();
                            }
                            appDataStore.recordEvent(AppDataStore.DownloadType.CHECK_IN, message);
                            if(!MainActivity.isForeground()){
                                notificationManager.show(notificationId, false, pin.getPlaceName(), message, bitmap, intent);
                            }
                            // The pin panel is refreshed with the returned pin only if it is
                            // visible.
                            if(!pinPanel.isHidden()){
                                pinPanel.updatePinDetails(pin, memberMap.values());
                                pinPanel.updateMembers(pin, memberMap.values());
                                pinPanel.updateCheckInState(pin);
                            }
                            // On success the speed-cam entry for this pin is removed. The member
                            // id taken from comment drives both the name lookup and the background
                            // task. An unknown member gives an empty name.
                            if (error == null){
                                removeSpeedCamById(pin.getId());
                                Member member = memberMap.get(comment.getId());
                                String memberName = member != null ? member.getDisplayName() : "";
                                String log = memberName + " 在「"
                                        + pin.getPlaceName() + "」自動簽到 ["
                                        + pin.getId() + "]";
                                startBackgroundTask(currentGroup.getId(), comment.getId(), log);
                            }
                        }
                    });
        }else{
            ToastHelper.makeText(requireContext(),
                    getString(R.string.msg_check_in_failed), Toast.LENGTH_SHORT).show();
            if(appDataStore.hasPendingNotice()){
                appDataStore.clearPendingNotice();
            }
            appDataStore.recordEvent(AppDataStore.DownloadType.CHECK_IN, failMessage);
            if(!MainActivity.isForeground()){
                notificationManager.show(notificationId, false, pin.getPlaceName(), failMessage, bitmap, intent);
            }
        }
    }
    /**
     * A null pin is ignored. The camera moves when animate is true or when the pin is off screen.
     * A null or HIDDEN state leaves every panel as it is.
     */
    void focusPin(Pin pin, boolean animate, SlidingUpPanelLayout.PanelState state, boolean collapseChat){
        ThreadChecker.check();
        if(pin == null){
            return;
        }
        long id = pin.getId();
        trackingManager.setPinned(id);
        GeoPoint position = pin.getPosition();
        if(position != null && (animate || isPointOffScreen(position))){
            animateToPosition(position, animate);
        }
        if(state != null && state != SlidingUpPanelLayout.PanelState.HIDDEN){
            pinPanel.showPin(pin, memberMap.values(), state);
            // Closing the media or cluster panel sets chatExpanded or clusterPanelPending,
            // recording that the panel was open.
            if(!mediaPanel.isHidden()){
                chatExpanded = true;
                mediaPanel.hidePanel();
            }
            if(!clusterPanel.isHidden()){
                clusterPanelPending = true;
                clusterPanel.hidePanel();
            }
            if(!postPanel.isHidden()){
                postPanel.hidePanel();
            }
            if(!challengePanel.isHidden()){
                challengePanel.hidePanel();
            }
        }
        // The chat collapses only when asked and when it is expanded.
        if(collapseChat && chatPanel.isExpanded()){
            chatPanel.collapse();
        }
    }
    /**
     * The pin always goes into pinMap. Only a shown pin with a position becomes a marker and is
     * registered with dataStore. A POST_PHOTO pin goes to groupMarkerMap instead.
     */
    private void addPinToMap(Pin pin, boolean showPin, boolean notifyAdded, boolean resetState) {
        ThreadChecker.check();
        if(pin == null){
            throw new IllegalArgumentException("pin == null");
        }
        pinMap.put(pin.getId(), pin);
        if(showPin){
            GeoPoint position = pin.getPosition();
            if(position != null){
                if(pin.getType() != PinType.POST_PHOTO){
                    addPinMarker(pin, position, resetState);
                    dataStore.register(pin);
                }else{
                    groupMarkerMap.put(pin.getId(), pin);
                }
            }
        }
        if(notifyAdded){
            addPinMarker(pin);
        }
    }
    /**
     * A challenge with the same id replaces the earlier one. No map object is drawn here.
     */
    private void addChallenge(Challenge challenge){
        ThreadChecker.check();
        if(challenge == null){
            throw new IllegalArgumentException("challenge == null");
        }
        challengeMap.put(challenge.getId(), challenge);
    }
    /**
     * Does nothing when changePanel is false. Otherwise it hides the other panels the same way
     * focusPin does, recording the media and cluster panels that were open.
     */
    private void updateChallenge(Challenge challenge, boolean changePanel){
        if(changePanel){
            challengePanel.setChallenge(challenge, memberMap.values());
            if(!mediaPanel.isHidden()){
                chatExpanded = true;
                mediaPanel.hidePanel();
            }
            if(!clusterPanel.isHidden()){
                clusterPanelPending = true;
                clusterPanel.hidePanel();
            }
            if(!pinPanel.isHidden()){
                pinPanel.hidePin();
            }
        }
    }
    /**
     * A null cluster is ignored. Otherwise the cluster is passed to trackingManager.removeFeature.
     */
    private void addCluster(GroupPost cluster){
        ThreadChecker.check();
        if(cluster == null){
            return;
        }
        trackingManager.removeFeature(cluster);
    }

    // Map screen of a group: shows members, pins, drawings, routes and chats on the map.


    boolean filterDrawings = false;

    void showGroupRoute(GroupPost groupPost, boolean focus) {
        // Only the latest post is kept while the map is missing, and the focus flag is not stored.
        // This check runs before the null check, so a null post also replaces the one kept
        // earlier.
        if (map == null) {
            // The map is not ready yet; keep the post to show it later.
            pendingCluster = groupPost;
            return;
        }
        ThreadChecker.checkMainThread();
        if (groupPost == null) return;
        pauseOverlay();
        // The post is added to the tracker before the camera moves.
        trackingManager.addFeature(groupPost);
        if (map != null) {
            boolean hasPoints = false;
            PinFilter.LatLngBoundsBuilder builder = new PinFilter.LatLngBoundsBuilder();
            for (ContentItem item : groupPost.getItems()) {
                switch (item.getType()) {
                    case POINT: {
                        Pin event = (Pin) item.getData();
                        GeoPoint point = event.getPoint();
                        if (point != null) {
                            builder.include(point);
                            hasPoints = true;
                        }
                        break;
                    }
                    case ROUTE: {
                        Route route = (Route) item.getData();
                        for (GeoPoint point : route.getPoints()) {
                            // A route point with either coordinate exactly 0.0 is left out of the
                            // bounds; only points with both values non-zero count.
                            if (point.latitude != 0.0 && point.longitude != 0.0) {
                                builder.include(point);
                                hasPoints = true;
                            }
                        }
                        break;
                    }
                    case DRAWING: {
                        Drawing drawing = (Drawing) item.getData();
                        GeoPoint p1 = drawing.getPointA();
                        GeoPoint p2 = drawing.getPointB();
                        GeoPoint p3 = drawing.getPointC();
                        // Fourth corner of the parallelogram spanned by the three points
                        GeoPoint p4 = new GeoPoint(p2.latitude + (p3.latitude - p1.latitude),
                                p3.longitude - (p1.longitude - p2.longitude));
                        builder.include(p1);
                        builder.include(p2);
                        builder.include(p3);
                        builder.include(p4);
                        hasPoints = true;
                        break;
                    }
                    default:
                        break;
                }
            }
            // With no usable point the camera is left where it is, so an empty bounds is never
            // built.
            if (hasPoints) {
                PinFilter bounds = builder.build();
                // Padding is a fifth of the shorter view side, e.g. 1080 x 1920 gives 216 px, so
                // the shape stays clear of the edges in either orientation.
                int size = Math.min(mapView.getWidth(), mapView.getHeight());
                int padding = size / 5;
                map.moveCamera(CameraUpdateFactory.newBounds(bounds, padding));
            }
        }
        if (focus) {
            postPanel.showPost(groupPost, memberMap.values());
            if (!mediaPanel.isHidden()) {
                // Records that the media panel was open when the post took over.
                chatExpanded = true;
                mediaPanel.hidePanel();
            }
            if (!clusterPanel.isHidden()) {
                // Records that the cluster panel was open when the post took over.
                clusterPanelPending = true;
                clusterPanel.hidePanel();
            }
            if (!pinPanel.isHidden()) {
                pinPanel.hidePin();
            }
        }
    }

    /**
     * Does nothing until the map and the marker layer exist, or when the author has no marker.
     */
    private void showComment(CommentItem comment) {
        ThreadChecker.checkMainThread();
        if (comment == null) {
            throw new IllegalArgumentException("comment == null");
        }
        if (map == null) {
            return;
        }
        if (markerLayer == null) {
            return;
        }
        long memberId = comment.getMemberId();
        MapMarker marker = memberMarkers.get(memberId);
        if (marker != null) {
            markerLayer.removeMarker(marker, comment);
        }
    }

    /**
     * A null route is ignored here, while addRoute throws on null.
     */
    private void hideRoute(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            return;
        }
        long routeId = route.getId();
        trackingManager.removeHidden(routeId);
    }

    private void addRoute(Route route, boolean focus, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        long routeId = route.getId();
        routeMap.put(routeId, route);
        boolean locked = route.isLocked();
        // A focused or locked route is marked in the tracker. Its lines are visible only when it
        // is focused and not locked, so a locked route is drawn hidden. The route is stored in
        // routeMap in every case.
        if (focus || locked) {
            trackingManager.setHidden(routeId, true);
            boolean visible = focus && !locked;
            addRoutePolylines(route, visible);
        } else if (trackingManager.hasRoute(routeId)) {
            addRoutePolylines(route, false);
        }
        if (refresh) {
            refreshRoute(route);
        }
    }

    /**
     * Same guards as for comments: no map, no layer or no author marker means no change.
     */
    void showDrawing(Drawing drawing) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map == null) {
            return;
        }
        if (markerLayer == null) {
            return;
        }
        long memberId = drawing.getMemberId();
        MapMarker marker = memberMarkers.get(memberId);
        if (marker != null) {
            markerLayer.removeMarker(marker, drawing);
        }
    }

    void addDrawing(Drawing drawing, boolean focus, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        long drawingId = drawing.getId();
        drawingMap.put(drawingId, drawing);
        boolean locked = drawing.isLocked();
        // Same rule as for routes: visible only when focused and not locked, and always stored in
        // drawingMap.
        if (focus || locked) {
            trackingManager.setDrawingHidden(drawingId, true);
            boolean visible = focus && !locked;
            addDrawingOverlay(drawing, visible);
        } else if (trackingManager.hasDrawing(drawingId)) {
            addDrawingOverlay(drawing, false);
        }
        if (refresh) {
            refreshDrawing(drawing);
        }
    }

    private void refreshChallenges(Group3 group, ArrayList<Challenge> challenges) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.newLogger();
        if (challenges == null) {
            throw new IllegalArgumentException("challenges == null");
        }
        // Works on a copy. Whatever is left after the loop was not in the incoming list. Incoming
        // challenges that are already known are neither re-added nor replaced.
        HashMap<Long, Challenge> unchecked = new HashMap<>(challengeMap);
        for (Challenge challenge : challenges) {
            Challenge oldVal = unchecked.remove(challenge.getId());
            if (oldVal == null) {
                addChallenge(challenge);
            }
        }
        for (Challenge challenge : unchecked.values()) {
            // Stale challenges are removed only for this group, so entries of other groups in
            // challengeMap survive. The group must be non-null whenever stale entries exist.
            if (challenge.getGroupId().longValue() == group.getId()) {
                removeChallenge(challenge);
            }
        }
        // When a filter flag is set, the panel gets the filtered list instead of every drawing or
        // route.
        mediaPanel.refresh(groupInfo, pinMap.values(),
                filterDrawings ? drawingList : drawingMap.values(),
                filterRoutes ? routeList : routeMap.values(),
                postsById.values(), challengeMap.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
        logger.log(TAG, "refreshChallengesView: challengeSize(): " + challenges.size());
    }

    private void updateMemberLocation(Member member, com.alrivel.doweing.challenge.GeoPoint location) {
        ThreadChecker.checkMainThread();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        if (location == null) {
            throw new IllegalArgumentException("location == null");
        }

        if (map == null) {
            return;
        }

        long memberId = member.getId();
        MapMarker marker = memberMarkers.get(memberId);
        GeoPoint latLng = new GeoPoint(location.getLatitude(), location.getLongitude());
        if (marker != null) {
            marker.setLatLng(latLng);
        } else {
            // The new marker is added without a cluster refresh, because the clusters are
            // refreshed just below on both branches.
            addMemberMarker(member, location, false);
        }
        updateMemberClusters();
        // The camera follows the new position only for the member being tracked.
        if (trackingManager.isTracking(memberId)) {
            animateToPosition(latLng, false);
        }
    }

    private void addMemberMarker(Member member, com.alrivel.doweing.challenge.GeoPoint location, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        if (location == null) {
            throw new IllegalArgumentException("location == null");
        }
        if (map == null) {
            return;
        }

        long memberId = member.getId();
        MapMarker marker = memberMarkers.get(memberId);
        if (marker == null) {
            marker = new MapMarker(member, new GeoPoint(location.getLatitude(), location.getLongitude()), -1.0F, false);
            memberMarkers.put(memberId, marker);
            if (refresh) {
                updateMemberClusters();
            }
        }
    }

    private void removeMemberMarker(Member member, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        if (map == null) {
            return;
        }
        long memberId = member.getId();
        MapMarker marker = memberMarkers.remove(memberId);
        if (marker != null) {
            // Tracking ends with the marker, so the camera stops following a member who has no
            // marker.
            if (trackingManager.isTracking(memberId)) {
                trackingManager.stopTracking(memberId);
            }
            if (refresh) {
                updateMemberClusters();
            }
        }
    }

    private void focusMember(Member member, boolean center, boolean performAction) {
        ThreadChecker.checkMainThread();
        if (member == null) return;
        long memberId = member.getId();
        trackingManager.track(memberId);
        // The last live location wins over the one stored on the member. Tracking starts even when
        // neither location exists.
        com.alrivel.doweing.challenge.GeoPoint location = lastLocationsById.get(memberId);
        if (location == null) location = member.getLocation();
        if (location != null) {
            GeoPoint latLng = location.toGeoPoint();
            if (latLng != null) {
                animateToPosition(latLng, center);
            }
        }
        if (!pinPanel.isHidden()) pinPanel.hidePin();
        if (!mediaPanel.isHidden()) mediaPanel.hidePanel();
        if (!clusterPanel.isHidden()) clusterPanel.hidePanel();
        if (performAction) {
            new MemberActionSheet(requireContext(), actionSheetHost).show(getView(), member, null);
        }
    }

    /**
     * Unlike the comment and drawing cases, this checks only the marker layer and not the map.
     */
    private void showChatMarker(Chat chat) {
        ThreadChecker.checkMainThread();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        if (markerLayer == null) {
            return;
        }
        long memberId = chat.getMemberId();
        MapMarker marker = memberMarkers.get(memberId);
        if (marker != null) {
            markerLayer.removeMarker(marker, chat);
        }
    }

    void addChat(Chat chat, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        // A chat with an id that is already present replaces the stored one.
        chatMap.put(chat.getId(), chat);
        if (refresh) {
            refreshChat(chat);
        }
    }

    private void createRoute(String name, final Integer privacy, String desc, GeoPoint[] points) {
        GroupApi.createRoute(currentGroup, name, null, privacy, desc, points, new RouteCreateCallback<Group>() {
            @Override
            public void onResult(final ApiError error, final Group group, final Route route) {
                ThreadChecker.checkMainThread();
                // The result can arrive after the fragment is detached. Past this point
                // requireContext and getString would fail.
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    addRoute(route, true, true);
                    mediaPanel.refresh(groupInfo, pinMap.values(),
                            filterDrawings ? drawingList : drawingMap.values(),
                            filterRoutes ? routeList : routeMap.values(),
                            postsById.values(), challengeMap.values(), memberMap.values());
                    chatPanel.refresh(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                    createRouteView.reset();
                    // Puts back a marker for every pin that has a point but no active marker after
                    // the route change.
                    for (Pin event : pinMap.values()) {
                        long eventId = event.getId();
                        if (!activeMarkersById.containsKey(eventId)) {
                            GeoPoint point = event.getPoint();
                            if (point != null) {
                                addPinMarker(event, point, false);
                            }
                        }
                    }
                    resetState();
                    // Returns to the starting mode that the field is initialised with.
                    modeFlags = 1;
                    updateActionBar();
                    hideProgressDialog();
                    DialogHelper.showMessageDialog(requireContext(),
                            getString(R.string.title_create_route),
                            getString(R.string.msg_create_route_success));
                } else {
                    // The progress dialog is closed on both branches before any message dialog
                    // opens.
                    hideProgressDialog();
                    DialogHelper.showResolvedDialog(requireContext(),
                            getString(R.string.msg_create_route_failed),
                            error);
                }
            }
        });
    }

    private void queueMediaItems(ArrayList<MediaItem> items) {
        // New items go in front of those already queued, keeping their own order.
        pendingMediaItems.addAll(0, items);
        if (audioGuideLayout.getVisibility() != View.VISIBLE) {
            // The guide is shown only when it is not visible and something is queued. An empty
            // call on an empty queue shows nothing.
            if (pendingMediaItems.size() > 0) {
                showWithScaleUp(audioGuideLayout);
            }
        }
    }

    /**
     * Sends one entry at a time. The next request starts only after the previous one succeeds, and
     * an error stops the chain with the rest unsent. The index must be below the list size.
     */
    private void sendPendingMessages(final ArrayList<PendingMessage> pendingMessages, final int index, final int step, final int steps) {
        ThreadChecker.checkMainThread();
        // An empty list only closes the loading indicator.
        if (pendingMessages.size() == 0) {
            hideLoading();
            return;
        }
        PendingMessage pendingMessage = pendingMessages.get(index);
        GroupMedia message = pendingMessage.message;
        MediaCallback<Group> mediaCallback;
        if (message instanceof GroupMember) {
            // A disabled entry ends the chain here, so later entries are not sent.
            if (!pendingMessage.enabled) return;
            mediaCallback = new MediaCallback<Group>() {
                @Override
                public void onResult(final ApiError error, final Group group, final Chat chat) {
                    ThreadChecker.checkMainThread();
                    if (!isAdded()) {
                        return;
                    }
                    if (error == null) {
                        if (index < pendingMessages.size() - 1) {
                            // Maps progress into 90 to 100. With steps = 4 and step = 1, (2 / 4) *
                            // 10 + 90 = 95.
                            updateProgress((int) ((step + 1.0F) / steps * 10.0F + 90.0F));
                            sendPendingMessages(pendingMessages, index + 1, step + 1, steps);
                        } else {
                            hideLoading();
                        }
                    } else {
                        hideLoading();
                        DialogHelper.showResolvedDialog(requireContext(),
                                getString(R.string.msg_edit_group_pin_failed),
                                error);
                    }
                }
            };
            GroupApi.sendChat(currentGroup, false, ChatSendType.VIDEO_SEND, null, pendingMessage.caption, mediaCallback);
        } else if (message instanceof Certificate) {
            if (!pendingMessage.enabled) return;
            mediaCallback = new MediaCallback<Group>() {
                @Override
                public void onResult(final ApiError error, final Group group, final Chat chat) {
                    ThreadChecker.checkMainThread();
                    if (!isAdded()) {
                        return;
                    }
                    if (error == null) {
                        if (index < pendingMessages.size() - 1) {
                            updateProgress((int) ((step + 1.0F) / steps * 10.0F + 90.0F));
                            sendPendingMessages(pendingMessages, index + 1, step + 1, steps);
                        } else {
                            hideLoading();
                        }
                        // For pictures and audio the next send starts before the returned chat is
                        // added. The video result adds no chat.
                        addChat(chat, true);
                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                        chatPanel.setNewMsgIndicator(true);
                        cropTextView.setVisibility(View.VISIBLE);
                    } else {
                        hideLoading();
                        DialogHelper.showResolvedDialog(requireContext(),
                                getString(R.string.msg_create_group_pin_failed),
                                error);
                    }
                }
            };
            GroupApi.sendChat(currentGroup, false, ChatSendType.PICTURE_SEND, null, pendingMessage.caption, mediaCallback);
        } else if (message instanceof AudioCache) {
            if (!pendingMessage.enabled) return;
            mediaCallback = new MediaCallback<Group>() {
                @Override
                public void onResult(final ApiError error, final Group group, final Chat chat) {
                    ThreadChecker.checkMainThread();
                    if (!isAdded()) {
                        return;
                    }
                    if (error == null) {
                        if (index < pendingMessages.size() - 1) {
                            updateProgress((int) ((step + 1.0F) / steps * 10.0F + 90.0F));
                            sendPendingMessages(pendingMessages, index + 1, step + 1, steps);
                        } else {
                            hideLoading();
                        }
                        addChat(chat, true);
                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                        chatPanel.setNewMsgIndicator(true);
                        cropTextView.setVisibility(View.VISIBLE);
                    } else {
                        hideLoading();
                        DialogHelper.showResolvedDialog(requireContext(),
                                getString(R.string.msg_create_group_pin_failed),
                                error);
                    }
                }
            };
            GroupApi.sendChat(currentGroup, false, ChatSendType.AUDIO_SEND, null, pendingMessage.caption, mediaCallback);
        }
    }

    void openPhotosAlbum(Collection<Chat> chatCollection, Chat chat) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.newLogger();
        // Sorting a copy leaves the caller's collection in its order.
        ArrayList<Chat> dataPhotoAll = new ArrayList<>(chatCollection);
        ArrayList<PreviewItem> mediaList = new ArrayList<>();
        Collections.sort(dataPhotoAll, new Comparator<Chat>() {
            @Override
            public int compare(Chat o1, Chat o2) {
                // Newest first
                return Long.compare(o2.getTime(), o1.getTime());
            }
        });
        // Stays -1 when the given chat is not among the pictures.
        int focusedId = -1;
        int position = 0;
        // Position counts only picture chats, so it matches the index in mediaList.
        for (Chat tempChat : dataPhotoAll) {
            if (tempChat.getType() == ChatSendType.PICTURE_SEND) {
                // Every picture chat's member has to be in memberMap here.
                String name = memberMap.get(tempChat.getMemberId()).getName();
                String date = TimeUtils.formatTimestamp(tempChat.getTime(), "yyyy-MM-dd HH:mm");
                mediaList.add(new PreviewItem(position, name, date, null, null, tempChat.getUrl(), false));
                if (tempChat.equals(chat)) {
                    focusedId = position;
                }
                position++;
            }
        }
        PreviewFragment.show(focusedId, null, false, mediaList.toArray(new PreviewItem[0]));
        logger.log(TAG, "openChatPhotosAlbum");
    }

    private static final int MODE_NORTH = 0x20;

    private DrawingHelper alertManager;
    private FrameLayout audioGuideContainer;
    private HashMap<Long, MapMarker> mapMarkers = new HashMap<>();
    private boolean animating;

    /**
     * Sets or clears only the MODE_NORTH bit in modeFlags and leaves the other bits alone. The map
     * follows only when it exists, but both icons are always updated.
     */
    private void setNorthUp(boolean mode) {
        ThreadChecker.check();
        if (mode) {
            modeFlags |= MODE_NORTH;
        } else {
            modeFlags &= ~MODE_NORTH;
        }
        if (map != null) {
            map.setNorthUp(mode);
        }
        // The two conditions are written the opposite way round but pick the same icon. Both views
        // show the north needle in north-up mode and the position icon otherwise.
        bulletinImage.setImageResource(isNorthUp() ? R.drawable.icon_img_north_niddie : R.drawable.icon_img_my_position);
        trackingView.setPositionIcon(!isNorthUp() ? R.drawable.icon_img_my_position : R.drawable.icon_img_north_niddie);
    }

    public static void openGroupMap(boolean animated, GroupInfo groupInfo, Group currentGroup, boolean hasPendingNewMsg,
                                    boolean isRefreshing, Long focusPinId, Long focusTrackId, Long focusRouteId,
                                    Long pendingClusterId, Long challengeIdFilter, Long clusterIdFilter) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.groupInfo = groupInfo;
        fragment.currentGroup = currentGroup;
        fragment.hasPendingNewMsg = hasPendingNewMsg;
        fragment.isRefreshing = isRefreshing;
        fragment.focusPinId = focusPinId;
        fragment.focusTrackId = focusTrackId;
        fragment.focusRouteId = focusRouteId;
        fragment.pendingClusterId = pendingClusterId;
        fragment.challengeIdFilter = challengeIdFilter;
        fragment.clusterIdFilter = clusterIdFilter;

        // Expand the chat only when nothing else is to be shown first
        fragment.chatExpanded = !hasPendingNewMsg && !isRefreshing && focusPinId == null && focusTrackId == null && focusRouteId == null && pendingClusterId == null;
        // The chat rule above is decided once, here, from the arguments given.
        FragmentNavigator.getInstance().show(fragment, animated);
    }

    private boolean isPointOffScreen(GeoPoint point) {
        int[] location = new int[]{0, 0};
        mapView.getLocationOnScreen(location);
        if (map != null) {
            Point screen = map.getProjection().toScreen(point);
            // A point counts as visible only when the projection returns a screen point inside the
            // view's width. The y value must not be negative, and is compared against the view's
            // height after subtracting the view's vertical offset on screen.
            return !(screen != null && screen.x >= 0 && screen.x <= mapView.getWidth() &&
                    screen.y >= 0 && screen.y - location[1] <= mapView.getHeight());
        }
        // Without a map there is no projection, so every point is treated as off screen.
        return true;
    }

    private void removeSpeedCamById(long id) {
        MediaItem match = null;
        // The loop does not stop at the first hit. With duplicate ids the last matching item is
        // removed, and only one item is removed per call.
        for (MediaItem item : memberItems) {
            if (item.id == id) {
                match = item;
            }
        }
        if (match != null) {
            memberItems.remove(match);
            // The alert layout is hidden only once the list has become empty.
            if (alertLayout.getVisibility() == View.VISIBLE && !hasInactiveMember()) {
                hideWithAnimation(alertLayout);
            }
        }
    }

    private void showWithScaleUp(final View view) {
        // Skips while another scale-up is running, so only one runs at a time. It also skips once
        // the fragment is detached, since requireContext would throw.
        if (animating || !isAdded()) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_up_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                // The view is made visible when the animation actually starts, not when
                // startAnimation is called.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    private void showSelectPinGrid(GeoPoint target) {
        // Only one overlay is shown at a time, so a second call while one is up does nothing.
        if (activeOverlay != null) {
            return;
        }
        activeOverlay = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_select_pin_grid, null);
        activeOverlay.setAlpha(0.90f);
        actionSheetHost.scaleView(activeOverlay);
        final LinearLayout normalLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_normal_point);
        final LinearLayout checkInLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_check_in_point);
        final LinearLayout audioGuideLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_audio_guide);
        final LinearLayout speedCamLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_speed_cam);
        final LinearLayout drawingLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_drawing);
        final LinearLayout routeLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_route);
        final LinearLayout postLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_post);
        final LinearLayout trackingLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_tracking);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                requireContext().getResources().getDisplayMetrics().heightPixels / 4
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.addView(activeOverlay, layoutParams);

        // Current camera, moved to the given point if there is one
        CameraPosition cameraPosition = null;
        if (map != null) {
            CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder(map.getCameraPosition());
            if (target != null) {
                builder.setTarget(target);
            }
            cameraPosition = builder.build();
        }
        // The camera is captured once when the grid opens, so a new pin uses that position even if
        // the map moves afterwards. It stays null when there is no map.
        final CameraPosition position = cameraPosition;
        normalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                CreatePinFragment.newCreateInstance(currentGroup, position, PinType.NORMAL);
            }
        });
        checkInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                CreatePinFragment.newCreateInstance(currentGroup, position, PinType.CHECK_IN);
            }
        });
        audioGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                CreatePinFragment.newCreateInstance(currentGroup, position, PinType.AUDIO_GUIDE);
                clearComposeViews();
            }
        });
        speedCamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                CreatePinFragment.newCreateInstance(currentGroup, position, PinType.SPEED_CAM);
            }
        });
        drawingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                startPinMode();
            }
        });
        routeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                startRouteMode();
            }
        });
        postLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                CreatePostContentFragment.startNewPost(GroupMapFragment.this, groupInfo, currentGroup);
            }
        });
        trackingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                startTracking();
            }
        });
    }

    private void showSpeedCamDetail(MediaItem item, float offset) {
        ThreadChecker.check();
        Pin pin = item.pin;
        // Callers must pass an item that holds a speed-cam pin; anything else throws.
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (pin.getType() != PinType.SPEED_CAM) {
            throw new IllegalArgumentException("pin is not speed cam");
        }
        // While the media panel is showing, no detail is shown and the item is not selected.
        if (isMediaPanelShowing()) {
            return;
        }
        SpeedCamDetailView speedCamView = new SpeedCamDetailView(requireContext(),
                groupViewManager.getCurrentGroupInfo(), groupViewManager.getCurrentGroup());
        speedCamView.setOnPinClickListener(new SpeedCamDetailView.OnPinClickListener() {
            @Override
            public void onPinClick(Pin selected) {
                focusPin(selected, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
            }
        });
        speedCamView.show();
        detailView = speedCamView;
        showSpeedCamInfo(item, offset);
        item.setSelected(true);
    }

    private void editPin(Pin pin) {
        // Keeps the current camera settings but centres on the pin being edited.
        CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder(map.getCameraPosition());
        builder.setTarget(pin.getLatLng());
        CameraPosition target = builder.build();
        CreatePinFragment.newEditInstance(currentGroup, pin, target);
    }

    private void removePin(Pin pin, boolean updateMap) {
        ThreadChecker.check();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        // Drops the pin from every place that holds it: the id map, its marker, whatever detachPin
        // clears, and the alert manager.
        pinMap.remove(pin.getId());
        removePinMarker(pin, updateMap);
        removePinMarker(pin);
        dataStore.remove(pin);
    }

    private void removeChallenge(Challenge challenge) {
        ThreadChecker.check();
        if (challenge == null) {
            throw new IllegalArgumentException("challenge == null");
        }
        challengeMap.remove(challenge.getId());
    }

    private void putPost(GroupPost post) {
        ThreadChecker.check();
        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }
        postsById.put(post.getId(), post);
    }

    /**
     * Update the marker shown for a route
     *
     * @param route Route to update
     */
    private void refreshRoute(Route route) {
        ThreadChecker.check();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        // With no map, no marker layer or no marker for this route, nothing changes.
        if (map == null || markerLayer == null) {
            return;
        }
        MapMarker marker = mapMarkers.get(route.getMarkerId());
        if (marker != null) {
            markerLayer.setRouteData(marker, route);
        }
    }

    private void removeRoute(Route route, boolean updateRemote) {
        ThreadChecker.check();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        // Without a map nothing is removed, and the remote update is skipped as well.
        if (map == null) {
            return;
        }
        // The entry goes with the lines, so that showing the route again draws it anew.
        ArrayList<MapPolyline> layers = routeLayers.remove(route.getId());
        if (layers != null) {
            for (MapPolyline layer : layers) {
                layer.remove();
            }
        }
        if (updateRemote) {
            // setVisible(false) runs on a separate thread, after the local lines have already been
            // removed.
            new BackgroundTask2(new BackgroundTask() {
                @Override
                public void run() {
                    route.setVisible(false);
                }
            }).start();
        }
    }

    /**
     * Update the marker shown for a drawing
     *
     * @param drawing Drawing to update
     */
    private void refreshDrawing(Drawing drawing) {
        ThreadChecker.check();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        // With no map, no marker layer or no marker for this drawing, nothing changes.
        if (map == null || markerLayer == null) {
            return;
        }
        MapMarker marker = mapMarkers.get(drawing.getMarkerId());
        if (marker != null) {
            markerLayer.setData(marker, drawing);
        }
    }

    private void removeDrawing(Drawing drawing, boolean updateRemote) {
        ThreadChecker.check();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map == null) {
            return;
        }
        // The entry is taken out of routeOverlays too, so a second call finds nothing to clear.
        MapOverlay overlay = routeOverlays.remove(drawing.getId());
        if (overlay != null) {
            overlay.clear();
        }
        if (updateRemote) {
            new BackgroundTask2(new BackgroundTask() {
                @Override
                public void run() {
                    drawing.setVisible(false);
                }
            }).start();
        }
    }

    private void refreshPosts(Group3 group, ArrayList<GroupPost> posts) {
        ThreadChecker.check();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        if (posts == null) {
            throw new IllegalArgumentException("posts == null");
        }
        // clear the posts of that group which are no longer listed
        HashMap<Long, GroupPost> postMap = new HashMap<>(postsById);
        for (GroupPost post : posts) {
            GroupPost current = postMap.remove(post.getId());
            // Posts already held are kept as they are and are not replaced by the incoming object.
            if (current == null) {
                putPost(post);
            }
        }
        for (GroupPost post : postMap.values()) {
            // Leftovers from other groups are kept. Only posts of this group that are no longer
            // listed are removed.
            if (post.getGroupId() == group.getId()) {
                removePost(post);
            }
        }
        // When a filter is on, the filtered list is passed; otherwise everything held is passed.
        mediaPanel.update(groupInfo, pinMap.values(), filterDrawings ? drawingList : drawingMap.values(),
                filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());
        chatPanel.update(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);

        logger.log(TAG, "refreshPostsView: postSize(): " + posts.size());
    }

    private void removeMember(Member member, boolean updateMap) {
        ThreadChecker.check();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        memberMap.remove(member.getId());
        removeMemberMarker(member, updateMap);
    }

    private void addMember(Member member, boolean show, boolean updateMap) {
        ThreadChecker.check();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        // A member with the same id replaces the previous entry.
        memberMap.put(member.getId(), member);
        if (show) {
            com.alrivel.doweing.challenge.GeoPoint loc = member.getLocation();
            // A marker is added only when requested and only when the member has a location.
            if (loc != null) addMemberMarker(member, loc, updateMap);
        }
    }

    private void refreshChat(Chat chat) {
        ThreadChecker.check();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        // Chat markers need only the marker layer, not the map.
        if (markerLayer == null) {
            return;
        }
        MapMarker marker = mapMarkers.get(chat.getMarkerId());
        if (marker != null) {
            markerLayer.setData(marker, chat);
        }
    }

    void sendChatMessage(Chat chat, boolean send) {
        // When send is false, nothing goes out. The chat is marked FAIL on a separate thread, and
        // the panel is redrawn through runOnUiThread.
        if (send) {
            GroupApi.sendChat(currentGroup, false, ChatSendType.TEXT, chat.getContent(), null, new PinSaveCallback(this, chat));
        } else {
            new BackgroundTask2(new BackgroundTask() {
                @Override
                public void run() {
                    chat.setSendResult(ChatSendResult.FAIL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatPanel.update(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                        }
                    });
                }
            }).start();
        }
    }

    // Update the alert list
    private void addAlertItems(ArrayList<MediaItem> speedCams) {
        // New items go to the front of the list and keep their own order.
        memberItems.addAll(0, speedCams);
        if (alertLayout.getVisibility() != View.VISIBLE && hasInactiveMember()) {
            showWithScaleUp(alertLayout);
        }

    }

    /**
     * Uploads the messages one at a time, starting the next only from the previous upload's
     * completion. A failed upload stops the chain, so later items are never uploaded and nothing
     * is sent. An empty list goes straight to sending.
     */
    private void uploadPinImages(final ArrayList<PendingMessage> messages, final int iteration, final int nominator, final int denominator) {
        ThreadChecker.check();
        if (messages.size() == 0) {
            sendPendingMessages(messages, 0, 0, messages.size());
            return;
        }
        final PendingMessage pendingMessage = messages.get(iteration);
        MediaUploader.uploadFile(requireContext(), pendingMessage.message.getFilePath(), new FileCallback() {
            @Override
            public void onProgress(int percentage) {
                ThreadChecker.check();
                // Each finished file adds 100 to nominator, so with denominator equal to 100 times
                // the file count the progress tops out at 90. For three files with the second at
                // 50%, (100 + 50) * 90 / 300 = 45. Integer division drops any fraction.
                updateProgress((nominator + percentage) * 90 / denominator);
            }

            @Override
            public void onComplete(ApiError error, File file, GroupMedia uploadedImage) {
                ThreadChecker.check();
                // The upload can finish after the fragment has been detached, and requireContext
                // and getString below would then throw.
                if (!isAdded()) return;
                if (error == null) {
                    // The caption of the uploaded copy is kept on the pending entry, which is what
                    // sendPendingMessages is handed.
                    pendingMessage.caption = uploadedImage.getCaption();
                    // iteration counts from 0, so the last entry is messages.size() - 1. After
                    // that entry, sending starts again from index 0.
                    if (iteration < messages.size() - 1) {
                        uploadPinImages(messages, iteration + 1, nominator + 100, denominator);
                    } else {
                        sendPendingMessages(messages, 0, 0, messages.size());
                    }
                } else {
                    hideLoading();
                    DialogHelper.showResolvedDialog(requireContext(),
                            getString(R.string.msg_edit_group_pin_failed), error);
                }
            }
        });
    }

    /*
     * Map screen of a group: keeps the pins, members, chats, routes, drawings, challenges and
     * posts of the group in sync with the map and the sliding panels.
     */

  private TextView headerTextView;
  private DrawingController drawingController;
  // When set, the media panel shows the route search results instead of all routes.
  boolean routeSearchActive = false;
  // When set, the media panel shows the drawing search results instead of all drawings.
  boolean drawingSearchActive = false;

  /**
   * Markers are added or removed on every call, but labels and state are reset only when the
   * visibility actually changes. POST_PHOTO pins are never touched here.
   */
  private void setPinsVisible(boolean visible) {
    ThreadChecker.checkMainThread();

    Iterator<Pin> iterator = pinMap.values().iterator();
    if (visible) {
      while (iterator.hasNext()) {
        Pin pin = iterator.next();
        // Skips pins that already have an active marker, so showing twice adds no duplicates.
        if (!activeMarkersById.containsKey(pin.getId())) {
          GeoPoint location = pin.getLocation();
          // Pins without a location get no marker.
          if (location != null && pin.getType() != PinType.POST_PHOTO) {
            this.addPinMarker(pin, location, false);
          }
        }
      }
    } else {
      while (iterator.hasNext()) {
        Pin pin = iterator.next();
        if (pin.getType() != PinType.POST_PHOTO) {
          this.removePinMarker(pin, false);
        }
      }
    }

    if (isShowingDetails == visible) {
      return;
    }

    isShowingDetails = visible;
    this.refreshPointLabel();
    resetState();
  }

  private void updateChallenge(Challenge challenge) {
    ThreadChecker.checkMainThread();

    if (challenge == null) {
      throw new IllegalArgumentException("challenge == null");
    }

    long challengeId = challenge.getId();
    // Replaces any entry with the same id.
    challengeMap.remove(challengeId);
    challengeMap.put(challengeId, challenge);
  }

  private void addPinMarker(Pin pin) {
    ThreadChecker.checkMainThread();

    if (pin == null) {
      throw new IllegalArgumentException("pin == null");
    }

    // Does nothing once destroyMapFeatures has cleared the map or the layer, or when no marker
    // exists for the pin.
    if (map != null && markerLayer != null) {
      long markerId = pin.getMarkerId();
      // The marker is looked up in memberMarkers by the pin's marker id, not by the pin id.
      MapMarker marker = memberMarkers.get(markerId);
      if (marker != null) {
        markerLayer.attach(marker, pin);
      }
    }
  }

  private void removePost(GroupPost post) {
    ThreadChecker.checkMainThread();

    if (post == null) {
      throw new IllegalArgumentException("post == null");
    }

    this.postsById.remove(post.getId());
  }

  private void removeRouteMarker(Route route) {
    ThreadChecker.checkMainThread();

    if (route == null) {
      throw new IllegalArgumentException("route == null");
    }

    // Does nothing without a map, a layer, or a marker for the route's marker id.
    if (map != null && markerLayer != null) {
      long markerId = route.getMarkerId();
      MapMarker marker = memberMarkers.get(markerId);
      if (marker != null) {
        markerLayer.detach(marker, route);
      }
    }
  }

  private void removeDrawing(Drawing drawing) {
    ThreadChecker.checkMainThread();

    if (drawing == null) {
      throw new IllegalArgumentException("drawing == null");
    }

    long drawingId = drawing.getId();
    this.drawingMap.remove(drawingId);
    // The focus is cleared before the drawing's overlay is removed and shown again.
    trackingManager.setFocused(drawingId, false);
    this.removeDrawing(drawing, false);
    this.showDrawing(drawing);
  }

  private void removeChat(Chat chat) {
    ThreadChecker.checkMainThread();

    if (chat == null) {
      throw new IllegalArgumentException("chat == null");
    }

    this.chatMap.remove(chat.getId());
    this.showChatMarker(chat);
  }

  private void refreshBulletins(ArrayList<Chat> bulletins) {
    ThreadChecker.checkMainThread();
    ThreadChecker.Logger logger = ThreadChecker.createLogger();
    if (bulletins == null) {
      throw new IllegalArgumentException("bulletins == null");
    }
    bulletinMap.clear();
    // Ids are unique in the map, so for duplicate ids the last chat in the list wins.
    for (Chat chat : bulletins) {
      bulletinMap.put(chat.getId(), chat);
    }
    final ArrayList<Chat> list = new ArrayList(bulletinMap.values());
    // An empty list clears the map but returns before touching the views, so the bulletin views
    // keep their previous content.
    if (list.size() == 0) {
      return;
    }
    // Newest bulletin first.
    Collections.sort(list, new Comparator<Chat>() {
      @Override
      public int compare(Chat next, Chat prev) {
        // The arguments are swapped (prev before next), so the sort is by descending created time.
        return Long.compare(prev.getCreatedTime(), next.getCreatedTime());
      }
    });
    minimizableView.setMinimize(false);
    minimizableView.setVisibility(View.VISIBLE);
    bulletinContainer.setVisibility(View.GONE);
    // The adapter gets the unsorted map values. Only the title uses the sorted order.
    bulletinAdapter.setItems(bulletinMap.values());
    // The limit of 2 splits once, so only the first line is kept. Content with no newline is used
    // whole.
    String firstLine = list.get(0).getContent().split("\n", 2)[0];
    minimizableView.setTitle(firstLine.length() > 0 ? firstLine : "");
    logger.debug(TAG, "refreshBulletinView: bulletinSize(): " + bulletins.size());
  }

  private void applyFilters(int showType) {
    long startTime = -1;
    long endTime = -1;
    boolean showMine = false, showActive = false, showToday = false;
    ArrayList<String> filterLabel = new ArrayList<>();
    // The four named filters are matched by their localized titles and set their flags whether
    // selected or not. Any other item counts only when selected.
    for (FilterItem item : mediaPanel.getSearchItems()) {
      if (item.getLabel().equals(getResources().getString(R.string.filter_mine_title))) {
        showMine = item.isSelected();
      } else if (item.getLabel().equals(getResources().getString(R.string.filter_visible_title))) {
        // This writes the field, so the visibility choice outlives the call.
        isTracking = item.isSelected();
      } else if (item.getLabel().equals(getResources().getString(R.string.fitler_activated_title))) {
        showActive = item.isSelected();
      } else if (item.getLabel().equals(getResources().getString(R.string.filter_today_title))) {
        showToday = item.isSelected();
      } else if (item.isSelected()) {
        if (item.getType().equals(FilterItem.FilterType.TYPE_DATE)) {
          // If several date items are selected, the last one wins. With none, both times stay -1.
          startTime = item.getStartTime();
          endTime = item.getEndTime();
        } else {
          filterLabel.add(item.getLabel());
        }
      }
    }
    requestData(showType, showMine, isTracking, showActive, startTime, endTime, showToday,
        filterLabel);
  }

  private void removePinMarker(Pin pin) {
    ThreadChecker.checkMainThread();

    if (pin == null) {
      throw new IllegalArgumentException("pin == null");
    }

    // Does nothing without a map, a layer, or a marker for the pin's marker id.
    if (map != null && markerLayer != null) {
      long markerId = pin.getMarkerId();
      MapMarker marker = memberMarkers.get(markerId);
      if (marker != null) {
        markerLayer.detach(marker, pin);
      }
    }
  }

  private void updatePost(GroupPost post) {
    ThreadChecker.checkMainThread();

    if (post == null) {
      throw new IllegalArgumentException("post == null");
    }

    long postId = post.getId();
    // Replaces any entry with the same id.
    this.postsById.remove(postId);
    this.postsById.put(postId, post);
  }

  private void removeRoute(Route route) {
    ThreadChecker.checkMainThread();

    if (route == null) {
      throw new IllegalArgumentException("route == null");
    }

    long routeId = route.getId();
    this.routeMap.remove(routeId);
    // The hidden flag is cleared before the route's overlay is removed and refreshed.
    trackingManager.setHidden(routeId, false);
    this.removeRoute(route, false);
    this.refreshRoute(route);
  }

  private void removeDrawingLayer(Drawing drawing) {
    ThreadChecker.checkMainThread();

    // Unlike the other remove methods, null is ignored here instead of rejected.
    if (drawing == null) {
      return;
    }

    long drawingId = drawing.getId();
    trackingManager.removeFocused(drawingId);
  }

  private void refreshChatBubbles(Chat chat) {
    openPhotosAlbum(this.chatMap.values(), chat);
  }

  private void refreshChats(ArrayList<Chat> chats) {
    ThreadChecker.checkMainThread();
    ThreadChecker.Logger logger = ThreadChecker.createLogger();
    if (chats == null) {
      throw new IllegalArgumentException("chats == null");
    }

    // Add new chats.
    HashMap<Long, Chat> updatedMap = new HashMap<>(chatMap);
    for (Chat chat : chats) {
      long chatId = chat.getId();
      if (updatedMap.remove(chatId) == null) {
        addChat(chat, false);
      }
    }

    // Remove chats that do not exist anymore.
    for (Chat chat : updatedMap.values()) {
      removeChat(chat);
    }

    // Runs after adds and removals so the panel sees the final maps.
    chatPanel.updateContent(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap,
        postsById);

    logger.debug(TAG, "refreshChatsView: chatSize(): " + chats.size());
  }

  private void selectToolbarItem(int pieIndex) {
    ThreadChecker.checkMainThread();

    // Read into a local so the null check and the call use the same instance.
    PieProgressDialog loadingDialog = this.loadingDialog;
    if (loadingDialog != null) {
      loadingDialog.setPercent(pieIndex);
    }
  }

  private void showPinDialog(Pin pin) {
    // No pin dialog opens while the loading dialog is up.
    if (isLoadingDialogShowing()) {
      return;
    }
    // A new dialog is created on each call, and infoPopup only holds the latest one.
    infoPopup = new CheckInListDialog(requireContext());
    infoPopup.setData(memberMap.values(), pin);
    infoPopup.show();
  }

  void focusRoute(Route route) {
    ThreadChecker.checkMainThread();

    if (route == null) {
      return;
    }
    pauseOverlay();
    long routeId = route.getId();
    // The tracker is updated before the map check, so selection state is kept even while the map
    // is gone.
    trackingManager.addHidden(routeId);
    if (this.map == null) {
      return;
    }

    // Fit the camera to all route points that have a position.
    boolean anyRoutePoint = false;
    PinFilter.LatLngBoundsBuilder bounds = new PinFilter.LatLngBoundsBuilder();
    for (GeoPoint point : route.getPoints()) {
      double latitude = point.latitude;
      double longitude = point.longitude;
      // A point with either coordinate exactly 0.0 counts as unset. This also drops real points on
      // the equator or the prime meridian.
      if (latitude == 0.0D || longitude == 0.0D) {
        continue;
      }

      anyRoutePoint = true;
      bounds.include(point);
    }
    // If no point qualifies, the camera stays where it is, but the route stays in the hidden set
    // added above.
    if (anyRoutePoint) {
      PinFilter filter = bounds.build();
      int size = Math.min(this.mapView.getWidth(), this.mapView.getHeight());
      // Example: a 1080×1920 view gives size 1080 and padding 216 px on each side.
      int padding = size / 5;
      this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(filter, padding));
    }
  }

  private void focusDrawing(Drawing drawing) {
    ThreadChecker.checkMainThread();

    if (drawing == null) {
      return;
    }
    pauseOverlay();
    long drawingId = drawing.getId();
    // The tracker is updated before the map check, so the focus is recorded even without a map.
    this.trackingManager.addFocused(drawingId);
    if (this.map == null) {
      return;
    }

    // The fourth corner completes the parallelogram spanned by the other three.
    GeoPoint cornerA = drawing.getCornerA();
    GeoPoint cornerB = drawing.getCornerB();
    GeoPoint cornerC = drawing.getCornerC();
    // D = B + C − A, the corner opposite A. Example: A (10, 20), B (11, 20), C (10, 21) give D
    // (11, 21). No corner is null-checked, so a drawing missing any corner throws here.
    GeoPoint cornerD = new GeoPoint(
        cornerB.latitude + (cornerC.latitude - cornerA.latitude),
        cornerC.longitude - (cornerA.longitude - cornerB.longitude));

    PinFilter.LatLngBoundsBuilder bounds = new PinFilter.LatLngBoundsBuilder();
    bounds.include(cornerA);
    bounds.include(cornerB);
    bounds.include(cornerC);
    bounds.include(cornerD);

    PinFilter filter = bounds.build();
    // Padding 0 lets the four corners touch the map edges, unlike routes, which get a fifth of the
    // shorter side.
    this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(filter, 0));
  }

  private void refreshDrawings(ArrayList<Drawing> drawings) {
    ThreadChecker.checkMainThread();
    ThreadChecker.Logger logger = ThreadChecker.createLogger();
    if (drawings == null) {
      throw new IllegalArgumentException("drawings == null");
    }

    // Add new drawings.
    HashMap<Long, Drawing> updatedMap = new HashMap<>(drawingMap);
    for (Drawing drawing : drawings) {
      long drawingId = drawing.getId();

      if (updatedMap.remove(drawingId) == null) {
        addDrawing(drawing, false, false);
      }
    }

    // Remove drawings that do not exist anymore.
    for (Drawing drawing : updatedMap.values()) {
      removeDrawing(drawing);
    }

    mediaPanel.updateContent(groupInfo, pinMap.values(),
        drawingSearchActive ? drawingList : drawingMap.values(),
        routeSearchActive ? routeList : routeMap.values(),
        postsById.values(), challengeMap.values(), memberMap.values());
    chatPanel.updateContent(memberMap.values(), chatMap.values(), pinMap, drawingMap,
        routeMap, postsById);
    logger.debug(TAG, "refreshDrawingsView: drawingSize(): " + drawings.size());
  }

  private void refreshMembers(ArrayList<Member> members) {
    ThreadChecker.checkMainThread();
    ThreadChecker.Logger logger = ThreadChecker.createLogger();
    if (members == null) {
      throw new IllegalArgumentException("members == null");
    }

    // Add new members and refresh existent ones.
    HashMap<Long, Member> updatedMap = new HashMap<>(memberMap);
    // Members are matched against the id of groupInfo to find the current user.
    long userId = groupInfo.getId();
    for (Member member : members) {
      // Applicants are skipped before the diff. An applicant already in memberMap stays in the
      // copy and is removed below.
      if (member.getStatus() == MemberStatus.EXPECTANT) {
        continue;
      } // Don't show applicants.

      long memberId = member.getId();
      Member existingMember = updatedMap.remove(memberId);
      if (existingMember == null) {
        addMember(member, true, false);
        // The panels get the user's member only when it is first added, not when it is refreshed.
        if (memberId == userId) {
          pinPanel.setUserMember(member);
          actionController.setSelected(member);
          chatPanel.setUserMember(member);
          memberAdapter.setSelfMember(member);
          postPanel.setUserMember(member);
          challengePanel.setUserMember(member);
          //call updateActionBar later;
        }
      } else {
        existingMember.refresh();
      }
    }

    for (Member member : updatedMap.values()) {
      removeMember(member, false);
    }
    // Clusters and the popup are rebuilt only once all adds and removals are done.
    updateMemberClusters();
    if (actionController.isShowing()) {
      actionController.updateItems(currentGroup, memberMap.values());
    }
    memberAdapter.setMembers(memberMap.values());
    updateActionBar();
    logger.debug(TAG, "refreshMembersView: memberSize(): " + members.size());
  }

  private void refreshPins(ArrayList<Pin> pins) {
    ThreadChecker.checkMainThread();
    ThreadChecker.Logger logger = ThreadChecker.createLogger();
    if (pins == null) {
      throw new IllegalArgumentException("pins == null");
    }

    HashMap<Long, Pin> updatedMap = new HashMap<>(pinMap);
    for (Pin pin : pins) {
      long pinId = pin.getId();
      if (updatedMap.remove(pinId) == null) {
        addPinToMap(pin, true, false, false);
      }
    }

    for (Pin pin : updatedMap.values()) {
      removePin(pin, false);
    }
    // Runs once after the whole diff rather than once per pin.
    resetState();
    mediaPanel.updateContent(groupInfo, pinMap.values(),
        drawingSearchActive ? drawingList : drawingMap.values(),
        routeSearchActive ? routeList : routeMap.values(),
        postsById.values(), challengeMap.values(), memberMap.values());
    chatPanel.updateContent(memberMap.values(), chatMap.values(), pinMap, drawingMap,
        routeMap, postsById);
    logger.debug(TAG, "refreshPinsView: pinSize(): " + pins.size());
  }

  private void refreshRoutes(ArrayList<Route> routes) {
    ThreadChecker.checkMainThread();
    ThreadChecker.Logger logger = ThreadChecker.createLogger();
    if (routes == null) {
      throw new IllegalArgumentException("routes == null");
    }

    HashMap<Long, Route> updatedMap = new HashMap<>(routeMap);
    for (Route route : routes) {
      long routeId = route.getId();
      if (updatedMap.remove(routeId) == null) {
        addRoute(route, false, false);
      }
    }

    for (Route route : updatedMap.values()) {
      removeRoute(route);
    }
    mediaPanel.updateContent(groupInfo, pinMap.values(),
        drawingSearchActive ? drawingList : drawingMap.values(),
        routeSearchActive ? routeList : routeMap.values(),
        postsById.values(), challengeMap.values(), memberMap.values());
    chatPanel.updateContent(memberMap.values(), chatMap.values(), pinMap, drawingMap,
        routeMap, postsById);
    logger.debug(TAG, "refreshRoutesView: routeSize(): " + routes.size());
  }

  private void refreshSearchDrawings(ArrayList<Drawing> drawings) {
    ThreadChecker.checkMainThread();
    ThreadChecker.Logger logger = ThreadChecker.createLogger();
    if (drawings == null) {
      throw new IllegalArgumentException("drawings == null");
    }

    // The argument is used only for the log count. The panel shows drawingList or drawingMap,
    // depending on drawingSearchActive.
    mediaPanel.updateContent(groupInfo, pinMap.values(),
        drawingSearchActive ? drawingList : drawingMap.values(),
        routeSearchActive ? routeList : routeMap.values(),
        postsById.values(), challengeMap.values(), memberMap.values());
    logger.debug(TAG, "refreshSearchRoutesView: routeSize(): " + drawings.size());
  }

  private void clearRouteOverlay() {
    MapOverlay activeOverlay = this.activeOverlay2;
    if (activeOverlay != null) {
      activeOverlay.remove();
      // Clearing the field makes a second call a no-op.
      activeOverlay2 = null;
    }
  }

  private void refreshSearchRoutes(ArrayList<Route> routes) {
    ThreadChecker.checkMainThread();
    ThreadChecker.Logger logger = ThreadChecker.createLogger();
    if (routes == null) {
      throw new IllegalArgumentException("routes == null");
    }

    // The argument is used only for the log count. The panel shows routeList or routeMap,
    // depending on routeSearchActive.
    mediaPanel.updateContent(groupInfo, pinMap.values(),
        drawingSearchActive ? drawingList : drawingMap.values(),
        routeSearchActive ? routeList : routeMap.values(),
        postsById.values(), challengeMap.values(), memberMap.values());

    logger.debug(TAG, "refreshSearchRoutesView: routeSize(): " + routes.size());
  }

  private void dismissDetailView() {
    ThreadChecker.checkMainThread();

    DetailDialogView detailView = this.challengeView;
    if (detailView != null) {
      if (detailView.isShowing()) {
        detailView.dismiss();
      }
      // The reference is dropped even when the dialog was not showing, so the next detail view
      // starts fresh.
      this.challengeView = null;
    }
  }

  private void destroyMapFeatures() {
    ThreadChecker.checkMainThread();
    ThreadChecker.Logger logger = ThreadChecker.createLogger();
    // With map and markerLayer null, every add and remove marker method turns into a no-op until
    // they are set again.
    map = null;
    markerLayer = null;
    mediaMarkers.clear();
    challengeAdapter = null;
    this.memberMarkers.clear();
    this.activeMarkersById.clear();
    this.routeOverlays.clear();
    this.routeLayers.clear();
    logger.debug(TAG, "destroyMapFunction");
  }

  private void showCallOwnerDialog() {
    FNAlertDialog dialog = new FNAlertDialog(requireContext())
        .setTitleText(getString(R.string.alert_channel_call_owner_title))
        .setContentText(getString(R.string.alert_channel_call_owner_title))
        .setCancelText(getString(R.string.confirm_cancel))
        .setConfirmText(getString(R.string.confirm_yes))
        .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(FNAlertDialog sweetAlertDialog) {
            sweetAlertDialog.dismiss();
            // ACTION_DIAL only opens the dialer with the number filled in. It places no call and
            // needs no call permission.
            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:0900000000"));
            startActivity(intent);
          }
        });
    dialog.show();
  }

    /**
     * Returns null when there is no GPS fix and the account holder has no member entry or no
     * stored location.
     */
    private GeoPoint getCurrentCenter() {
        ThreadChecker.checkThread();

        Member user = memberMap.get(groupInfo.getAccountId());
        GeoPoint center = null;
        com.alrivel.doweing.challenge.GeoPoint location = null;
        // Prefer the GPS fix; fall back to the member's last reported location.
        Location currentLocation = gpsManager.getLastKnownLocation();
        if (currentLocation != null) {
            location = com.alrivel.doweing.challenge.GeoPoint.fromLocation(currentLocation);
        }
        if (location == null && user != null) {
            location = user.getLocation();
        }
        // Every call writes the chosen location back to the account holder's member entry,
        // including a fresh GPS fix.
        if (user != null && location != null) {
            updateMemberLocation(user, location);
        }
        if (location != null) {
            center = location.toMapPoint();
        }
        return center;
    }

    private void toggleMapType() {
        // The tag holds the drawable id currently shown. Any other tag leaves the map type and
        // icons unchanged. The street-view icon goes with map type 2 and the satellite icon with
        // type 1.
        if (imageView.getTag().equals(R.drawable.icon_img_satellite)) {
            imageView.setImageResource(R.drawable.icon_img_street_view);
            imageView.setTag(R.drawable.icon_img_street_view);
            map.setMapType(2);
            trackingView.setSwitchMapIcon(R.drawable.icon_img_street_view);
        } else if (imageView.getTag().equals(R.drawable.icon_img_street_view)) {
            imageView.setImageResource(R.drawable.icon_img_satellite);
            imageView.setTag(R.drawable.icon_img_satellite);
            map.setMapType(1);
            trackingView.setSwitchMapIcon(R.drawable.icon_img_satellite);
        }
    }

    private void collapseAllPanels() {
        pinPanel.hidePin();
        postPanel.hidePanel();
        clusterPanel.hidePanel();
        mediaPanel.hidePanel();
        chatPanel.hide();
    }

    /**
     * Each of these panel checks returns false while its view is still null.
     */
    private boolean isPinPanelShowing() {
        return audioGuidePanel != null && audioGuidePanel.isExpanded();
    }

    private boolean isChatPanelShowing() {
        return chatPanelView != null && chatPanelView.isExpanded();
    }

    private boolean isLoadingDialogShowing() {
        return infoPopup != null && infoPopup.isShowing();
    }

    private boolean isNorthUp() {
        // Only bit 0x20 is tested. With the initial flags of 1 this returns false.
        return (modeFlags & 0x20) == 32;
    }

    private boolean isMediaPanelShowing() {
        return challengeView != null && challengeView.isExpanded();
    }

    private boolean hasInactiveMember() {
        // An empty list gives false.
        for (MediaItem item : memberItems) {
            if (!groupViewManager.isVisible(item.owner.getId())) {
                return true;
            }
        }
        return false;
    }

    private void updateMemberClusters() {
        ThreadChecker.checkThread();

        // Cancels any earlier diff run so only the newest one posts changes. A run already past its
        // last check still posts, but its result is skipped on the handler.
        memberThread.interrupt();

        // The layer is captured now, so the posted update targets this layer even if markerLayer
        // is replaced later.
        final MarkerLayer layer = markerLayer;

        if (map != null && layer != null) {
            // The diff works on copies taken here on the main thread. Keys still left in
            // oldMarkers after the loop are the markers to remove.
            final HashMap<Long, MapMarker> oldMarkers = new HashMap<>(mediaMarkers);
            final HashMap<Long, MapMarker> oldMemberMarkers = new HashMap<>(memberMarkers);
            memberThread = new Thread(new Runnable() {
                @SuppressLint("UseSparseArrays")
                @Override
                public void run() {
                    ThreadChecker.Logger logger = ThreadChecker.getLogger();

                    final Thread thisThread = Thread.currentThread();
                    final ArrayList<MapMarker> removeItems = new ArrayList<>();
                    final ArrayList<MapMarker> updateItems = new ArrayList<>();
                    final ArrayList<MapMarker> addItems = new ArrayList<>();
                    final HashMap<Long, MapMarker> newMarkers = new HashMap<>();
                    // Markers already shown are updated, new ones added; what is left over is removed.
                    Set<Map.Entry<Long, MapMarker>> markerEntrySet = oldMemberMarkers.entrySet();
                    for (Map.Entry<Long, MapMarker> entry : markerEntrySet) {
                        if (thisThread.isInterrupted()) {
                            logger.log(TAG, "memberCluster stop");
                            return;
                        }
                        Long key = entry.getKey();
                        MapMarker value = entry.getValue();
                        // Removing the key marks it as still present. For example, shown {1,2} and
                        // members {2,3} give update 2, add 3 and remove 1.
                        MapMarker oldMarker = oldMarkers.remove(key);
                        if (oldMarker != null) {
                            updateItems.add(value);
                        } else {
                            addItems.add(value);
                        }
                        newMarkers.put(key, value);
                    }
                    removeItems.addAll(oldMarkers.values());
                    // This is the last cancellation point on the worker. On the handler the
                    // change is skipped if a newer run has started since.
                    if (thisThread.isInterrupted()) {
                        logger.log(TAG, "memberCluster stop");
                        return;
                    }
                    refreshHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (memberThread != thisThread) return;
                            // mediaMarkers is replaced on the main thread, before the layer
                            // itself is changed.
                            mediaMarkers = newMarkers;
                            ThreadChecker.Logger logger = ThreadChecker.getLogger();

                            // Markers are removed, updated and added first, then notified once, so
                            // the layer refreshes once per run.
                            layer.removeMarkers(removeItems);
                            layer.updateMarkers(updateItems);
                            layer.addMarkers(addItems);
                            layer.notifyDataChanged();

                            logger.log(TAG, "memberCluster: removeItems: " + removeItems.size() +
                                    ", updateItems: " + updateItems.size() + ", addItems: " + addItems.size() +
                                    ", position: " + (updateItems.size() > 0 ? updateItems.get(0).getPosition() : null));
                        }
                    });
                    logger.log(TAG, "memberCluster process: " + addItems.size());
                }
            });
            memberThread.start();
        }
    }

    private void resetState() {
        ThreadChecker.checkThread();

        // The earlier filter run is interrupted before a new one starts, as in the member diff.
        challengeThread.interrupt();

        final MarkerLayer l = challengeAdapter;

        if (map != null && l != null) {
            // Markers, pinned ids, zoom and the visible-region filter are read here on the checked
            // thread. They are handed to the runnable as a snapshot.
            ArrayList<MapMarker> markers = new ArrayList<>(activeMarkersById.values());
            ArrayList<Long> pinnedIds = trackingManager.getPinnedIds();
            // Only a zoom strictly below 18.640644 counts as zoomed out; exactly that value does
            // not.
            boolean isZoomedOut = map.getCameraPosition().zoom < 18.640644;
            PinFilter filter = map.getProjection().getVisibleRegion().filter;
            challengeThread = new Thread(new PinClusterFilterRunnable(this, markers, pinnedIds, filter, l, isZoomedOut));
            challengeThread.start();
        }
    }

    /**
     * Group map screen. Its action bar, drawer lock and overlay views are driven by the modeFlags bit
     * set through updateActionBar().
     */

    private FrameLayout secondaryActionsLayout;
    private Pin onMapPin;
    private ArrayList<Pin> mPinList;

    /**
     * Rebuilds the action bar and overlay visibility from modeFlags. It must run again after every
     * change to modeFlags, the member map, bulletins or panel state, because titles, icons and
     * listeners are captured at call time. The bits are 1 default, 2 nearby place pick, 4 drawing,
     * 8 route creation, 0x10 full screen and 0x40 tracking. The mode branches form an else-if
     * chain tested in that order, default first. So with two mode bits set, only the earlier one
     * styles the bar, while the visibility block at the end tests each bit on its own.
     */
    final void updateActionBar() {
        boolean fullScreenMode = (modeFlags & 0x10) == 16;
        boolean nearbyMode = (modeFlags & 2) == 2;
        boolean drawMode = (modeFlags & 4) == 4;
        boolean createRouteMode = (modeFlags & 8) == 8;
        boolean defaultMode = (modeFlags & 1) == 1;
        boolean trackingMode = (modeFlags & 0x40) == 64;
        FNActionBar actionBar = getActionBar();
        // Full screen is ignored while creating a route. When it applies, only the bar and these
        // four containers are hidden. Every mode branch, the search override and the panel check
        // are skipped, so other views keep whatever visibility they had.
        if (fullScreenMode && !createRouteMode) {
            actionBar.hide();
            bottomPanelLayout.setVisibility(View.GONE);
            chatPanel.setVisibility(View.GONE);
            challengeContainer.setVisibility(View.GONE);
            audioGuideLayout.setVisibility(View.GONE);
        } else {
            actionBar.show();
            if (defaultMode) {
                actionBar.setStyle(true, getResources().getColor(R.color.dw_white), 1.0f);
                // The id is captured now, so the stop dialog acts on the group shown when the bar
                // was built even if currentGroup changes later.
                final long groupId = currentGroup.getId();
                actionBar.setSharingStyle(true, groupId, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                memberAdapter.selectTab(GroupView.Tab.TAB_SHARING);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Context context = requireContext();
                                FNAlertDialog dialog = new FNAlertDialog(context, 3);
                                dialog.setTitleText(getString(R.string.alert_reminder_title))
                                      .setContentText(getString(R.string.alert_sharing_stop_group_message))
                                      .setConfirmText(getString(R.string.confirm_cancel))
                                      .setCancelText(getString(R.string.btn_ok))
                                      .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                                          @Override
                                          public void onClick(FNAlertDialog sweetAlertDialog) {
                                              // The dialog is closed before the request is sent,
                                              // so it never stays open while the request runs.
                                              sweetAlertDialog.dismiss();
                                              // To stop share
                                              accountManager.stopTracking(groupId, new ActionCallback() {
                                                  @Override
                                                  public void onResult(boolean success,
                                                          final Runnable onDone) {
                                                      // Both outcomes must end in onDone. On success it is
                                                      // handed to finish after the group's tracking flag
                                                      // is cleared inside a BackgroundTask2; on failure it
                                                      // runs at once.
                                                      if (success) {
                                                          new BackgroundTask2(new BackgroundTask() {
                                                              @Override
                                                              public void run() {
                                                                  currentGroup.setTracking(false);
                                                                  finish(onDone);
                                                              }
                                                          }).start();
                                                      } else {
                                                          onDone.run();
                                                      }
                                                  }
                                              });
                                          }
                                      }).show();
                            }
                        }
                );
                // Default mode is the only one that unlocks the navigation drawer; every other
                // branch and the search override lock it closed.
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // The member count comes from memberMap.size() at build time, e.g. "Team (5)" for
                // five entries. It goes stale until the next rebuild.
                actionBar.setTitle(currentGroup.getName() + " (" + memberMap.size() + ")", Gravity.START, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.check();
                        actionController.show(currentGroup, memberMap.values());
                    }
                });
                actionBar.setLeftIcon(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.check();
                        onBackPressed();
                    }
                });
                // Only owners and administrators get the tracking toggle.
                if (currentGroup.isOwner() ||
                        currentGroup.getRole() == MemberStatus.ADMINISTRATOR) {
                    // The signal icon reflects the tracked ids at build time, so after a start or
                    // stop it changes only when this method runs again. The click handler re-reads
                    // the ids, so it toggles from the current state rather than from the icon.
                    actionBar.setRightIcon(accountManager.getTrackedIds()
                            .contains(currentGroup.getId())
                            ? R.drawable.btn_nav_position_signal_on
                            : R.drawable.btn_nav_position_signal_off, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ThreadChecker.check();
                                    if (accountManager.getTrackedIds()
                                            .contains(currentGroup.getId())) {
                                        accountManager.stopTracking(currentGroup.getId(),
                                                new ActionCallback() {
                                                    @Override
                                                    public void onResult(boolean success,
                                                            final Runnable onDone) {
                                                        if (success) {
                                                            new BackgroundTask2(new BackgroundTask() {
                                                                @Override
                                                                public void run() {
                                                                    currentGroup.setTracking(false);
                                                                    finish(onDone);
                                                                }
                                                            }).start();
                                                        } else {
                                                            onDone.run();
                                                        }
                                                    }
                                                });
                                    } else {
                                        // Tracking lasts a fixed 8 hours: 8 × 60 × 60 × 1000 =
                                        // 28,800,000 ms. The expiry is computed once here so the
                                        // value sent in StatusInfo and the one stored on the group
                                        // below are the same.
                                        final long expiry = System.currentTimeMillis() + 28800000L;
                                        StatusInfo statusInfo = new StatusInfo(currentGroup.getId(),
                                                expiry, currentGroup.getLatitude(),
                                                currentGroup.getLongitude());

                                        accountManager.startTracking(requireActivity(), statusInfo,
                                                new ActionCallback() {
                                                    @Override
                                                    public void onResult(boolean success,
                                                            final Runnable onDone) {
                                                        if (success) {
                                                            new BackgroundTask2(new BackgroundTask() {
                                                                @Override
                                                                public void run() {
                                                                    currentGroup.setTracking(true);
                                                                    // Duration and expiry repeat the constant and the
                                                                    // captured expiry; change them together with the
                                                                    // StatusInfo above.
                                                                    currentGroup.setTrackingDuration(28800000L);
                                                                    currentGroup.setTrackingExpiry(expiry);
                                                                    finish(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // onDone runs first, then every check-in alert the
                                                                            // user can check in at is registered for auto
                                                                            // check-in, as on entering its circle.
                                                                            onDone.run();
                                                                            for (MediaItem item :
                                                                                    memberItems) {
                                                                                if (GroupViewManager
                                                                                        .isPinAvailable(
                                                                                                item.pin,
                                                                                                groupInfo
                                                                                                        .getId())) {
                                                                                    registerPinReceiver(
                                                                                            item.pin);
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }).start();
                                                        } else {
                                                            onDone.run();
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                    );
                }
                boolean isAdmin = currentGroup.isOwner()
                        || currentGroup.getRole() == MemberStatus.ADMINISTRATOR;
                // Owners and administrators toggle the member drawer. Other members get the
                // sharing tab when the drawer is closed, and close it when it is open.
                actionBar.setRightIcon(R.drawable.btn_nav_more_vertical,
                        isAdmin ? new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.check();
                                if (memberAdapter.isDrawerOpen()) {
                                    memberAdapter.closeDrawer();
                                } else {
                                    memberAdapter.openDrawer();
                    }
                            }
                        } : new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.check();
                                if (memberAdapter.isDrawerOpen()) {
                                    memberAdapter.closeDrawer();
                                } else {
                                    memberAdapter.selectTab(GroupView.Tab.TAB_SHARING);
                                }
                            }
                        });

                // An empty bulletinMap leaves both bulletin views as they were. Otherwise the
                // container shows when the panel already holds bulletins, and the minimized view
                // shows alone when it does not.
                if (!bulletinMap.isEmpty()) {
                    if (minimizableView.hasBulletins()) {
                        bulletinContainer.setVisibility(View.VISIBLE);
                    } else {
                        minimizableView.setVisibility(View.VISIBLE);
                        bulletinContainer.setVisibility(View.GONE);
                    }
                }
                // The challenge container follows hasInactiveMember() on every rebuild in default
                // mode.
                if (hasInactiveMember()) {
                    challengeContainer.setVisibility(View.VISIBLE);
                } else {
                    challengeContainer.setVisibility(View.GONE);
                }
                // The audio guide shows only while pending media items exist.
                audioGuideLayout.setVisibility(pendingMediaItems.size() > 0 ? View.VISIBLE : View.GONE);
                mainActionsLayout.setVisibility(View.VISIBLE);
                moreLayout.setVisibility(View.VISIBLE);
                // The drawing panel layout is hidden whenever the chat is hidden.
                drawingPanelLayout.setVisibility(chatPanel.isChatHidden() ? View.GONE : View.VISIBLE);
            } else if (nearbyMode) {
                actionBar.setStyle(true, getResources().getColor(R.color.dw_white), 1.0f);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                actionBar.setTitle(getString(R.string.title_drawing_select_place),
                        Gravity.CENTER, null);
                actionBar.setHint(getString(R.string.drawing_select_place_message));
                actionBar.setLeftIcon(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.check();
                        onBackPressed();
                    }
                });
                actionBar.setRightText(getString(R.string.confirm_start),
                        getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.check();

                                // The canvas is reset and armed before the mode switch, so drawing
                                // starts empty with the primary pen colour.
                                drawerView.clearDrawing();
                                drawerView.setDrawable(true);
                                drawerView.setPenColor(
                                        getResources().getColor(R.color.dw_primary));
                                drawerView.setOnDrawingListener(drawerListener);
                                // Assigning 4 rather than OR-ing it in clears every other bit,
                                // including default, nearby and full screen, so the rebuild below
                                // shows the drawing layout alone. The rebuild runs before the
                                // toolbar is shown.
                                modeFlags = 4;
                                updateActionBar();
                                drawingToolBar.show(getView());
                                drawingToolBar.setCallback(drawingListener);
                            }
                        });
                mainActionsLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
                chatContainer.setVisibility(View.GONE);
                minimizableView.setVisibility(View.GONE);
                bulletinContainer.setVisibility(View.GONE);
                challengeContainer.setVisibility(View.GONE);
                audioGuideLayout.setVisibility(View.GONE);
            } else if (drawMode) {
                actionBar.setStyle(true, getResources().getColor(R.color.dw_white), 1.0f);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                actionBar.setTitle(getString(R.string.title_drawing_draw),
                        Gravity.CENTER, null);
                actionBar.setHint(getString(R.string.drawing_draw_message));
                actionBar.setLeftIcon(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.check();
                        onBackPressed();
                    }
                });
                actionBar.setRightText(getString(R.string.confirm_finish),
                        getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.check();
                                // The progress dialog is shown before the connectivity check, and
                                // this code hides it only on the offline path. The toolbar is
                                // dismissed whatever the outcome.
                                ensureProgressDialog();
                                drawingToolBar.dismiss();
                                ConnectionReceiver.notifyConnectionState(
                                        requireContext(),
                                        new ConnectionReceiver.ConnectionListener() {
                                            @Override
                                            public void onConnectionChanged(boolean connected) {
                                                if (connected) {
                                                    captureMapBounds();
                                                } else {
                                                    hideProgressDialog();
                                                    DialogHelper.showMessageDialog(
                                                            requireContext(),
                                                            getString(R.string.title_create_drawing),
                                                            getString(R.string.msg_no_network));
                                                }
                                            }
                                        });

                            }
                        });
                minimizableView.setVisibility(View.GONE);
                bulletinContainer.setVisibility(View.GONE);
                challengeContainer.setVisibility(View.GONE);
                audioGuideLayout.setVisibility(View.GONE);
            } else if (createRouteMode) {
                titleView.setVisibility(View.GONE);
                actionBar.setStyle(true, getResources().getColor(R.color.dw_primary), 1.0f);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                final FNActionBar ab = actionBar;
                // Refreshes the confirm text on every title edit: white when the route has at
                // least two points, gray otherwise. The listener is attached in both states but
                // saves only with two or more points, so with one point the text is gray and a
                // click does nothing.
                final Runnable b = new Runnable() {
                  @Override
                  public void run() {
                      int textColor = getResources().getColor(
                              createRouteView.getRoutePoints().length > 1 ?
                                      R.color.dw_white : R.color.dw_gray5);
                      ab.setRightText(getString(R.string.confirm_confirm), textColor,
                              new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                      ThreadChecker.check();
                                      if (createRouteView.getRoutePoints().length > 1) {
                                          ensureProgressDialog();
                                          ConnectionReceiver.notifyConnectionState(
                                                  requireContext(),
                                                  new ConnectionReceiver.ConnectionListener() {
                                                      @Override
                                                      public void onConnectionChanged(boolean connected) {
                                                          if (connected) {
                                                              saveRoute();
                                                          } else {
                                                              hideProgressDialog();
                                                              DialogHelper.showMessageDialog(
                                                                      requireContext(),
                                                                      getString(editingRoute == null
                                                                            ? R.string.msg_create_route_failed
                                                                            : R.string.msg_update_route_failed),
                                                                      getString(R.string.msg_no_network));
                                                          }
                                                      }
                                                  });
                                      }
                                  }
                              });
                  }
                };
                // The placeholder is the member-route string with ${MEMBER} replaced by the group
                // name. pendingGroupName is seeded from it only while null, so a typed title
                // survives later rebuilds and is shared between route and tracking modes.
                String groupName = groupInfo.getGroupName();
                String placeHolder = getString(R.string.title_member_route)
                        .replace("${MEMBER}", groupName);
                if (pendingGroupName == null) {
                    pendingGroupName = placeHolder;
                }
                actionBar.setEditableTitle(pendingGroupName,
                        getResources().getColor(R.color.dw_white),
                        placeHolder, getResources().getColor(R.color.dw_gray7_50),
                        Gravity.CENTER, new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before,
                                    int count) {
                                // Every keystroke stores the text, including an empty one.
                                // Clearing the field keeps "" rather than falling back to the
                                // placeholder.
                                pendingGroupName = s.toString();
                                b.run();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                // Run once so the right-hand text is present before any edit.
                b.run();
                actionBar.setLeftIcon(R.drawable.btn_nav_x_close_white, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.check();
                        onBackPressed();
                    }
                });
                minimizableView.setVisibility(View.GONE);
                bulletinContainer.setVisibility(View.GONE);
                challengeContainer.setVisibility(View.GONE);
                audioGuideLayout.setVisibility(View.GONE);
            } else if (trackingMode) {
                titleView.setVisibility(View.GONE);
                actionBar.setStyle(true, getResources().getColor(R.color.dw_primary), 1.0f);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                final FNActionBar ab = actionBar;
                // The detail text and its colour do not depend on the title; rerunning this on
                // each edit only re-sets the same button.
                final Runnable b = new Runnable() {
                    @Override
                    public void run() {
                        int textColor = getResources().getColor(R.color.dw_white);
                        ab.setRightText(getString(R.string.btn_detail), textColor,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ThreadChecker.check();
                                        trackingView.openDetail();
                                    }
                                });
                    }
                };
                String groupName = groupInfo.getGroupName();
                String placeHolder = getString(R.string.title_member_route)
                        .replace("${MEMBER}", groupName);
                if (pendingGroupName == null) {
                    pendingGroupName = placeHolder;
                }
                actionBar.setEditableTitle(pendingGroupName,
                        getResources().getColor(R.color.dw_white),
                        placeHolder, getResources().getColor(R.color.dw_gray7_50),
                        Gravity.CENTER, new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count,
                                                          int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before,
                                                      int count) {
                                pendingGroupName = s.toString();
                                b.run();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                b.run();
                actionBar.setLeftIcon(R.drawable.ic_basic_arrow_left_dk_normal,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.check();
                                // Same condition as the visibility block at the end of this
                                // method; keep both in step. The floating tracking layout shows
                                // only when the tracking state is non-zero, the tracking view is
                                // gone, and the active session belongs to the current group.
                                autoTrackingLayout.setVisibility(
                                        trackingView.getTrackingState() != 0
                                        && trackingView.getVisibility() == View.GONE
                                        && activeTrackingSession != null
                                        && activeTrackingSession.getId() == currentGroup.getId()
                                        ? View.VISIBLE : View.GONE);
                                onBackPressed();
                            }
                        });
                minimizableView.setVisibility(View.GONE);
                bulletinContainer.setVisibility(View.GONE);
                challengeContainer.setVisibility(View.GONE);
                audioGuideLayout.setVisibility(View.GONE);
            }

            // Runs after the mode branch, so an open location search overrides its title, left
            // icon and drawer lock.
            if (locationSearchView.getVisibility() == View.VISIBLE) {
                actionBar.setCoverMode(false);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                actionBar.setTitle(getString(R.string.title_pin_place), Gravity.CENTER, null);
                actionBar.setSearchMode();
                actionBar.setLeftIcon(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.check();
                        onBackPressed();
                    }
                });
                minimizableView.setVisibility(View.GONE);
                bulletinContainer.setVisibility(View.GONE);
            }

            // Sliding panel
            if (pinPanel.isExpanded() || chatPanel.isExpanded() || postPanel.isExpanded()
                    || challengePanel.isExpanded() || mediaPanel.isExpanded()) {
                // Any expanded sliding panel hides the bar again, even though it was shown above.
                actionBar.hide();
            } else {
                actionBar.showNavigation();
            }

            // From here each bit is tested on its own, so these views follow the flags even when
            // the else-if chain above picked a different branch. The bottom panel shows in default
            // and nearby modes.
            bottomPanelLayout.setVisibility(
                    (defaultMode || nearbyMode) ? View.VISIBLE : View.GONE);
            chatPanel.setVisibility(defaultMode ? View.VISIBLE : View.GONE);
            // Drawing canvas, route editor and tracking view each show only in their own mode.
            drawerView.setVisibility(drawMode ? View.VISIBLE : View.GONE);
            createRouteView.setVisibility(createRouteMode ? View.VISIBLE : View.GONE);
            trackingView.setVisibility(trackingMode ? View.VISIBLE : View.GONE);
            autoTrackingLayout.setVisibility(
                    (trackingView.getTrackingState() != 0
                    && trackingView.getVisibility() == View.GONE
                    && activeTrackingSession != null
                    && activeTrackingSession.getId() == currentGroup.getId())
                    ? View.VISIBLE : View.GONE);
        }
    }

    private GroupData groupData;

    private RelativeLayout contentLayout;

    private NotificationManager notificationCenter = NotificationManager.getInstance();

    private void updateTitle() {
        bulletinAdapter.setItems(bulletinMap.values());

        // Sorting a copy leaves the map's values untouched.
        ArrayList<Chat> list = new ArrayList<>(bulletinMap.values());
        Collections.sort(list, new Comparator<Chat>() {
            @Override
            public int compare(Chat o1, Chat o2) {
                // The arguments are swapped, so the sort is newest first.
                return Long.compare(o2.getTime(), o1.getTime());
            }
        });
        // With no chats, the title is left as it was.
        if (list.size() > 0) {
            // A limit of 2 stops the split after the first line break. For example,
            // "Hi\nthere\nall" gives "Hi" as the title.
            String[] values = list.get(0).getText().split("\n", 2);
            minimizableView.setTitle(values.length > 0 ? values[0] : "");
        }
    }

    @Override
    public void onPageResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    // Earlier GroupMember attachments are dropped first, so a new pick replaces
                    // them rather than adding to them. The i-- keeps the loop from skipping the
                    // element that shifts into the removed slot.
                    for (int i = 0; i < attachments.size(); i++) {
                        if (attachments.get(i) instanceof GroupMember) {
                            attachments.remove(i);
                            i--;
                        }
                    }

                    ArrayList<File> files = new ArrayList<>();
                    // A RESULT_OK result must carry this extra. Iterating a missing array throws.
                    for (String path : data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH")) {
                        files.add(new File(path));
                    }
                    DrawingExporter.importFiles(files.toArray(new File[]{}), new GroupCallback() {
                        @Override
                        public void onResult(ApiError error, ArrayList<GroupMedia> attachments) {
                            if (error != null) {
                                return;
                            }
                            for (GroupMedia media : attachments) {
                                // Only GroupMember items are kept from the import. Any other media
                                // type it returns is ignored.
                                if (media instanceof GroupMember) {
                                    GroupMapFragment.this.attachments.add(media);
                                }
                            }
                            sendPendingMessages();
                        }
                    });
                }
                break;
            }
            case 2: {

              if (resultCode == Activity.RESULT_OK) {
                  // Same replace-on-pick rule as case 1, applied to Certificate attachments.
                  for (int i = 0; i < attachments.size(); i++) {
                      if (attachments.get(i) instanceof Certificate) {
                          attachments.remove(i);
                          i--;
                      }
                  }
                  ArrayList<File> files = new ArrayList<>();
                  for (String path : data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH")) {
                      files.add(new File(path));
                  }
                  DrawingExporter.importFiles(files.toArray(new File[]{}), new GroupCallback() {
                      @Override
                      public void onResult(ApiError error, ArrayList<GroupMedia> attachments) {
                          if (error != null) {
                              return;
                          }
                          for (GroupMedia media : attachments) {
                              if (media instanceof Certificate) {
                                  GroupMapFragment.this.attachments.add(media);
                              }
                          }
                          sendPendingMessages();
                      }
                  });
              }
              break;
            }
            case 99: {
                if (resultCode == Activity.RESULT_OK) {
                    // -1 marks an absent extra, so only ids of 0 and above are loaded.
                    long postId = data.getLongExtra("EXTRA_POST_SAVE", -1);
                    if (postId > -1) {
                        PostRepository.loadPost(postId, new PostCallback<GroupPost>() {
                            @Override
                            public void onResult(ApiError error, GroupPost post) {
                                ThreadChecker.check();
                                if (error != null) {
                                    return;
                                } else {
                                    // Panels are collapsed before the media panel is anchored, so
                                    // only that panel stays open for the loaded route.
                                    collapseAllPanels();

                                    mediaPanel.showAnchored();
                                    showGroupRoute(post, true);
                                }
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        ThreadChecker.check();
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // This do/while(false) runs once and lets each handler end the chain with break.
        // super.onBackPressed is reached only when nothing above consumed the press.
        do {
            // Open panels and adapters get the press before any mode change, so back closes the
            // topmost UI first.
            if (memberAdapter.handleBackPress()) {
                break;
            }
            if (pinPanel.onBackPressed()) {
                break;
            }
            if (mediaPanel.togglePanel()) {
                break;
            }
            if (clusterPanel.stepPanelState()) {
                break;
            }
            if (postPanel.onBackPressed()) {
                break;
            }
            if (challengePanel.handleBack()) {
                break;
            }
            // An open search view takes the press without leaving the current mode.
            if (locationSearchView.isShowing()) {
                break;
            }
            // Mode bits are tested in the order 2, 4, 8, 64, so the lowest bit wins when several
            // are set. For example, modeFlags 6 (2|4) takes the first branch and drops straight to
            // 1.
            if ((modeFlags & 2) == 2) {
                modeFlags = 1;
                updateActionBar();
                break;
            }
            // Drawing mode steps back one level to mode 2 rather than to the plain map, and its
            // toolbar is dismissed.
            if ((modeFlags & 4) == 4) {
                modeFlags = 2;
                updateActionBar();
                drawingToolBar.dismiss();
                break;
            }
            // Leaving this mode brings back every pin with a location that has no marker, then
            // shows the layers of the route being edited again.
            if ((modeFlags & 8) == 8) {
                createRouteView.reset();

                for (Pin pin : pinMap.values()) {
                    if (!activeMarkersById.containsKey(pin.getId())) {
                        GeoPoint xy = pin.getLocation();
                        if (xy != null) {
                            addPinMarker(pin, xy, false);
                        }
                    }
                }
                resetState();
                if (editingRoute != null) {
                    ArrayList<MapPolyline> layers = routeLayers.get(editingRoute.getId());
                    if (layers != null) {
                        for (MapPolyline layer : layers) {
                            layer.setVisible(true);
                        }
                    }
                    editingRoute = null;
                }
                modeFlags = 1;
                updateActionBar();
                break;
            }
            // This mode is unwound the same way as mode 8, except the route view is not reset.
            if ((modeFlags & 64) == 64) {
                for (Pin pin : pinMap.values()) {
                    if (!activeMarkersById.containsKey(pin.getId())) {
                        GeoPoint xy = pin.getLocation();
                        if (xy != null) {
                            addPinMarker(pin, xy, false);
                        }
                    }
                }
                resetState();
                if (editingRoute != null) {
                    ArrayList<MapPolyline> layers = routeLayers.get(editingRoute.getId());
                    if (layers != null) {
                        for (MapPolyline layer : layers) {
                            layer.setVisible(true);
                        }
                    }
                    editingRoute = null;
                }
                modeFlags = 1;
                updateActionBar();
                break;
            }
            // On the plain map, an expanded chat panel or an open compose overlay takes the press
            // before the page does.
            if ((modeFlags & 1) == 1) {
                if (chatPanel.isExpanded()) {
                    break;
                }
                if (activeOverlay != null) {
                    clearComposeViews();
                    break;
                }
            }
            logger.log(TAG, "onBackPressed");
            super.onBackPressed();
        } while (false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionSheetHost = new AutoScaler(requireContext(), 1080, 1920, 0);
        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        dataStore = new DrawingHelper();
        dataStore.setStrokeWidth(20f);
        dataStore.setGeofenceListener(geofenceListener);
        mapPresenter = new MapPinFactory(group);
        // Kept for use after onCreate returns.
        savedState = savedInstanceState;
        trackingManager = new SelectionTracker(markerListener);
    }
    private FrameLayout moreLayout;

    /**
     * Chat panel callbacks are handled outside this class, in a listener bound to this fragment.
     */
    private GroupBottomChatPanel.ChatPanelListener chatListener = new GroupPanelListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup ui, Bundle savedInstanceState) {
        // The logger begun here is written to with TAG just before the method returns.
        ThreadChecker.Logger logger = ThreadChecker.begin();
        // Both objects are loaded before currentGroup.getId() and getRole() are read below.
        groupInfo.load();
        currentGroup.load();

        // The orientation is only requested when it differs from portrait, so no request is made
        // if it is already portrait.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // 0 unlocks the drawer
        getDrawer().setDrawerLockMode(0);
        FNActionBar fnActionBar = getFnActionBar();
        // The current group id is cleared in onDestroyView. The session listener added next is
        // removed there too.
        accountManager.setCurrentGroupId(currentGroup.getId());
        sessionManager.addListener(eventListener);

        // attachToRoot is false because the returned view is attached by the fragment framework.
        View v = inflater.inflate(R.layout.fragment_group, ui, false);
        actionSheetHost.attach(v);

        bottomBar = v.findViewById(R.id.main_view);
        mapView = v.findViewById(R.id.map_group);
        // The secondary map view is built in code rather than inflated, so its lifecycle calls are
        // forwarded by hand in each callback, just like mapView's.
        mapFnViewSecondary = new FNMapView(requireContext());
        pinPanel = v.findViewById(R.id.pin_sliding_up_panel);
        mediaPanel = v.findViewById(R.id.media_sliding_up_panel);
        clusterPanel = v.findViewById(R.id.cluster_sliding_up_panel);
        chatPanel = v.findViewById(R.id.chat_panel);
        postPanel = v.findViewById(R.id.post_sliding_up_panel);
        challengePanel = v.findViewById(R.id.challenge_sliding_up_panel);
        bottomPanelLayout = v.findViewById(R.id.rl_function);
        bulletinContainer = v.findViewById(R.id.view_bulletin_board);
        bulletinImage = v.findViewById(R.id.img_position);
        drawingPanelLayout = v.findViewById(R.id.fl_show_all_member);
        chatContainer = v.findViewById(R.id.fl_position);
        chatLayout = v.findViewById(R.id.fl_search_loc);
        mainActionsLayout = v.findViewById(R.id.fl_map_switch);
        audioGuideLayout = v.findViewById(R.id.fl_audio_guide);
        autoTrackingLayout = v.findViewById(R.id.fl_auto_tracking);
        alertLayout = v.findViewById(R.id.fl_check_in);
        moreLayout = v.findViewById(R.id.fl_more);
        createLayout = v.findViewById(R.id.fl_create);
        imageView = v.findViewById(R.id.img_map_switch);
        unreadImageView = v.findViewById(R.id.img_bulletin_board);
        drawerView = v.findViewById(R.id.drawer_view);
        createRouteView = v.findViewById(R.id.create_route_view);
        trackingView = v.findViewById(R.id.create_tracking_view);
        statusText = v.findViewById(R.id.txt_sned_loc);
        emergencyCallView = v.findViewById(R.id.view_emergency_call);
        locationSearchView = v.findViewById(R.id.searchview_search_location);
        titleView = v.findViewById(R.id.txt_pin_visible_group);
        titleView.setVisibility(View.GONE);
        challengeContainer = v.findViewById(R.id.fl_chat);
        cropTextView = v.findViewById(R.id.txt_chat_new_msg);
        cropTextView.setCrop(.5f, .5f, .5f, Path.Direction.CW);

        memberAdapter = new GroupView(this, v, actionSheetHost);

        actionController = new GroupMemberPopup(requireContext(), fnActionBar, actionSheetHost);
        drawingToolBar = new DrawingToolBar(requireActivity(), actionSheetHost);

        // The bulletin panel is placed in the action bar's container, outside this fragment's
        // view, and it starts hidden.
        minimizableView = new BulletinPanel(requireContext());
        bulletinAdapter = new BulletinAdapter(groupInfo, currentGroup, requireContext(), fnActionBar, actionSheetHost);
        actionSheetHost.attach(minimizableView);
        getFnActionBar().reset();
        getFnActionBar().getContainer().addView(minimizableView);
        minimizableView.setVisibility(View.GONE);
        imageView.setImageResource(R.drawable.icon_img_satellite);
        // The tag holds the same resource id as the icon, so the current icon can be read back
        // from the view.
        imageView.setTag(R.drawable.icon_img_satellite);
        trackingView.setSwitchMapIcon(R.drawable.icon_img_satellite);

        chatPanel.setHost(actionSheetHost);
        memberAdapter.setGroup(groupInfo, currentGroup);
        memberAdapter.setCallback(memberListener);

        //member's ui init
        MemberRole status = currentGroup.getRole();
        if (status == MemberRole.OWNER || status == MemberRole.ADMINISTRATOR) {

        } else {
            chatPanel.restrictToMember();
            createLayout.setVisibility(View.GONE);
        }

        updateActionBar();

        // Map views need their lifecycle forwarded: onCreate here, then onResume, onPause and
        // onDestroy in the matching fragment callbacks.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController controller) {
                // The map can arrive after the fragment has been detached, so it is ignored then.
                // Until it arrives, map stays null, which is why other code checks map != null.
                if (!isAdded()) return;
                map = controller;
                initMap(map);
            }
        });

        mapFnViewSecondary.onCreate(savedInstanceState);
        mapFnViewSecondary.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController controller) {
                if (!isAdded()) return;
                mapLayer = controller;
                MapSettings settings = mapLayer.getSettings();
                settings.setZoomControlsEnabled(false);
                settings.setCompassEnabled(false);
                settings.setMyLocationButtonEnabled(false);
                // Falls back to a fixed point when no current center is known, so the camera
                // always has a target.
                GeoPoint currentLocation = getCurrentCenter();
                if (currentLocation == null) {
                    currentLocation = new GeoPoint(25.040038D, 121.560245D);
                }

                CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder();
                builder.target(currentLocation);
                builder.zoom(15f);

                CameraPosition cameraPosition = builder.build();
                mapLayer.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });

        pinPanel.onMapCreate(savedInstanceState);

        // this group shows the location-sending and emergency-call buttons
        if (currentGroup.getId() == 120L) {
            statusText.setVisibility(View.VISIBLE);
            emergencyCallView.setVisibility(View.VISIBLE);
        }

        pinPanel.addPanelListener(pinPanelListener);
        pinPanel.setListener(pinPanelCallback);
        pinPanel.setGroup(currentGroup);

        mediaPanel.addPanelListener(mediaPanelListener);
        mediaPanel.setListener(mediaPanelListener2);
        mediaPanel.setGroup(currentGroup);

        clusterPanel.addPanelListener(clusterPanelListener);
        clusterPanel.setListener(clusterListener);

        postPanel.addPanelListener(fullPanelListener);
        postPanel.setListener(postListener);
        postPanel.setGroup(currentGroup);

        challengePanel.addPanelListener(chatPanelListener);
        challengePanel.setListener(challengeListener);
        challengePanel.setGroup(currentGroup);

        chatPanel.setGroupBottomChatPanelListener(chatListener);
        chatContainer.setOnClickListener(clickListener);
        moreLayout.setOnClickListener(clickListener);
        createLayout.setOnClickListener(clickListener);
        drawingPanelLayout.setOnClickListener(clickListener);
        mainActionsLayout.setOnClickListener(clickListener);
        unreadImageView.setOnClickListener(clickListener);
        alertLayout.setOnClickListener(clickListener);
        audioGuideLayout.setOnClickListener(clickListener);
        chatLayout.setOnClickListener(clickListener);
        autoTrackingLayout.setOnClickListener(clickListener);
        statusText.setOnClickListener(clickListener);
        emergencyCallView.setOnClickListener(clickListener);
        challengeContainer.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);

        actionController.setPositionListener(positionListener);
        createRouteView.setListener(routeListener);

        trackingView.setListener(trackingViewListener);
        bulletinAdapter.setMinimizeListener(minimizeListener);

        minimizableView.setListener(bottomSheetClickListener);
        locationSearchView.setListener(locationSearchListener);

        // The first fill uses load. onResume later calls fetch with the same callbacks. Unarchived
        // posts go to postCallback and archived posts go to postListCallback.
        GroupApi.load(currentGroup, memberCallback);

        GroupQuery.GroupQueryBuilder groupQueryBuilder = new GroupQuery.GroupQueryBuilder();
        groupQueryBuilder.setArchived(false);
        GroupQuery groupQuery = groupQueryBuilder.build();
        GroupApi.load(currentGroup, groupQuery, postCallback);

        GroupQuery.GroupQueryBuilder groupQueryBuilder2 = new GroupQuery.GroupQueryBuilder();
        groupQueryBuilder2.setArchived(true);
        GroupQuery groupQuery2 = groupQueryBuilder2.build();
        GroupApi.load(currentGroup, groupQuery2, postListCallback);

        GroupApi.load(currentGroup, null, pinCallback);
        GroupApi.load(currentGroup, null, eventCallback);
        GroupApi.load(currentGroup, null, mediaCallback);
        GroupApi.load(currentGroup, null, clusterCallback);
        GroupApi.load(currentGroup, null, trackingCallback);

        ChannelRepository.load(groupInfo, null, groupCallback);
        // refresh member-dependent ui when the view is recreated
        if (memberMap.size() > 0) {
            for (Member member : memberMap.values()) {
                // Every member whose user id matches the group's user id is passed to all
                // member-aware panels.
                if (member.getUserId() == groupInfo.getUserId()) {
                    pinPanel.setUserMember(member);
                    actionController.setUserMember(member);
                    chatPanel.setUserMember(member);
                    memberAdapter.setUserMember(member);
                    postPanel.setUserMember(member);
                    challengePanel.setUserMember(member);
                }
            }

            memberAdapter.setMembers(memberMap.values());
            chatPanel.setData(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
            // challengeSorted and filterRoutes decide whether the panel gets the ordered lists or
            // the unordered map values.
            mediaPanel.setData(groupInfo, pinMap.values(), challengeSorted ? drawingList : drawingMap.values(), filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());

        }

        // A pending new message opens the chat once and clears the unread indicator. The flag is
        // reset so this happens only one time.
        if (hasPendingNewMsg) {
            hasPendingNewMsg = false;
            chatPanel.open();
            chatPanel.setNewMsgIndicator(false);
            cropTextView.setVisibility(View.GONE);
        }

        accountManager.addListener(sharingChangeListener);
        accountManager.addListener(trackingListener);

        // One-shot flag: it switches the member view to the sharing tab on the next view creation.
        if (isRefreshing) {
            isRefreshing = false;
            memberAdapter.selectTab(GroupView.Tab.TAB_SHARING);
        }

        // chatExpanded being true reopens the media panel anchored on the next view creation, and
        // the flag is then cleared.
        if (chatExpanded) {
            chatExpanded = false;
            mediaPanel.showAnchored();
        }

        // Each saved panel state is used once and then cleared, so a later view rebuild does not
        // reopen it. The action bar is hidden while a restored panel is showing.
        if (pendingPin != null) {
            // restore clicked pin
            pinPanel.showCollapsedPin(pendingPin, memberMap.values());
            pendingPin = null;

            getFnActionBar().hide();
        }

        if (groupMarker != null) {
            // restore clicked post
            postPanel.showCollapsedPost(groupMarker, memberMap.values());
            groupMarker = null;

            getFnActionBar().hide();
        }

        if (currentChallenge != null) {
            // restore last challenge
            challengePanel.setChallenge(currentChallenge, memberMap.values());
            currentChallenge = null;

            getFnActionBar().hide();
        }

        if (pinList != null) {
            // restore clicked member cluster
            clusterPanel.setData(currentGroup, groupInfo, pinList, memberMap.values());
            pinList = null;

            getFnActionBar().hide();
        }

        if (currentGroup.hasUnreadMessages()) {
            chatPanel.setNewMsgIndicator(true);
            cropTextView.setVisibility(View.VISIBLE);
        }

        // Removed again in onDestroyView, so each view registers the listener exactly once.
        dataStore2.addListener(statusListener);
        // Reset on every view creation, so the first layout of each new view is treated as first.
        isFirstLayout = true;
        logger.log(TAG, "onCreateView");
        return v;
    }

    @Override
    public void onDestroyView() {
        ThreadChecker.Logger logger = ThreadChecker.begin();

        getFnActionBar().reset();
        // North-up is switched off before the view goes away.
        setNorthUp(false);

        // State is captured here, before the views are torn down, and onCreateView reads it back
        // when the view is rebuilt. Only panels that are visible are recorded; hidden ones leave
        // their field unchanged.
        if (!pinPanel.isHidden()) {
            pendingPin = pinPanel.getCurrentPin();
        }

        if (!postPanel.isHidden()) {
            groupMarker = postPanel.getCurrentPost();
        }

        if (!challengePanel.isHidden()) {
            currentChallenge = challengePanel.getCurrentChallenge();
        }

        if (!clusterPanel.isHidden()) {
            pinList = clusterPanel.getCurrentPoints();
        }

        // The camera position is only saved if the map finished loading. Map features are torn
        // down before mapView.onDestroy runs further below.
        if (map != null) {
            cameraPosition = map.getCameraPosition();
            destroyMapFeatures();
        }

        pinPanel.removePanelListener(pinPanelListener);
        mediaPanel.removePanelListener(mediaPanelListener);
        clusterPanel.removePanelListener(clusterPanelListener);
        postPanel.removePanelListener(fullPanelListener);

        // The cast to Long picks the nullable overload, clearing the group id that onCreateView
        // set.
        accountManager.setCurrentGroupId((Long) null);
        sessionManager.removeListener(eventListener);
        mapView.onDestroy();
        mapFnViewSecondary.onDestroy();
        pinPanel.onMapDestroy();
        accountManager.removeListener(sharingChangeListener);
        accountManager.removeListener(trackingListener);

        // Open dialogs are closed so they do not outlive the view.
        if (isChatPanelShowing())
            chatPanelView.close();
        if (isLoadingDialogShowing()) {
            infoPopup.dismiss();
        }

        if (isPinPanelShowing())
            audioGuidePanel.close();

        if (isMediaPanelShowing())
            challengeView.close();

        dataStore2.removeListener(statusListener);
        logger.log(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        ThreadChecker.Logger logger = ThreadChecker.begin();

        getFnActionBar().removeOnLayoutChangeListener(layoutChangeListener);
        // Cancels the pending what=1 refresh so it cannot fire while paused. onResume schedules it
        // again 2500 ms after resuming.
        refreshHandler.removeMessages(1);

        saveMembersLastLocation();


        // Marking the group inactive runs on a separate BackgroundThread, so onPause does not wait
        // for it.
        new BackgroundTask2(new BackgroundTask() {
            @Override
            public void run() {
                currentGroup.setActive(false);
            }
        }).start();

        if (map != null) {
            // User tracking is turned off while paused. onResume turns it back on only when
            // north-up is set.
            map.setUserTracking(false);
        }

        mapView.onPause();
        mapFnViewSecondary.onPause();
        pinPanel.onMapPause();

        logger.log(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        // super.onResume runs first here, while onPause and onDestroyView call super last, after
        // their own cleanup.
        super.onResume();
        ThreadChecker.Logger logger = ThreadChecker.begin();
        // Re-requests every data set with fetch on each resume, using the same callbacks and
        // queries as the load calls in onCreateView.
        GroupApi.fetch(currentGroup, memberCallback);
        GroupQuery.GroupQueryBuilder groupQueryBuilder = new GroupQuery.GroupQueryBuilder();
        groupQueryBuilder.setArchived(false);
        GroupQuery groupQuery = groupQueryBuilder.build();
        GroupApi.fetch(currentGroup, groupQuery, postCallback);

        GroupQuery.GroupQueryBuilder groupQueryBuilder2 = new GroupQuery.GroupQueryBuilder();
        groupQueryBuilder2.setArchived(true);
        GroupQuery groupQuery2 = groupQueryBuilder2.build();
        GroupApi.fetch(currentGroup, groupQuery2, postListCallback);

        GroupApi.fetch(currentGroup, null, pinCallback);
        GroupApi.fetch(currentGroup, null, eventCallback);
        GroupApi.fetch(currentGroup, null, mediaCallback);
        GroupApi.fetch(currentGroup, null, clusterCallback);
        GroupApi.fetch(currentGroup, null, trackingCallback);

        ChannelRepository.fetch(groupInfo, new GroupDataListener<GroupInfo>() {
            @Override
            public void onResult(ApiError error, GroupInfo obj, ArrayList<MissionProxy> list) {

            }
        });

        ChannelRepository.fetch(groupInfo, new GroupDataCallback<GroupInfo>() {
            @Override
            public void onResult(ApiError error, GroupInfo obj, ArrayList<AchievementCache> list) {

            }
        });

        // Added back on every resume after being removed in onPause, so at most one registration
        // is active.
        getFnActionBar().addOnLayoutChangeListener(layoutChangeListener);

        mapView.onResume();
        mapFnViewSecondary.onResume();
        pinPanel.onMapResume();

        sessionManager.refresh();

        // Tracking is restored only if the map is ready and north-up is set.
        if (map != null && isNorthUp()) {
            map.setUserTracking(true);
        }
        refreshHandler.sendEmptyMessageDelayed(1, 2500L);
        logger.log(TAG, "onResume");
    }

    /**
     * Group map screen. It keeps id-keyed maps of pins, chats, drawings, routes, posts and challenges,
     * and refreshes its sliding panels from them when panel listeners report deletes, edits and
     * comments.
     */

    private DateFilterPanel filterPanel;

    private GroupClusterSlidingUpPanel.ClusterListener clusterListener = new GroupClusterSlidingUpPanel.ClusterListener() {
        @Override
        public void onPinDelete(GroupClusterSlidingUpPanel panel, final Pin pin) {
            ThreadChecker.checkThread();
            // Listener calls can arrive while the fragment is not attached. The dialog needs
            // requireContext, which throws in that state.
            if (!isAdded()) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sDialog) {
                            // The confirm dialog closes before the delete request starts. The
                            // result is handled on its own, without it.
                            sDialog.dismissWithAnimation();
                            // Inside the callback, the parameter named pin shadows the clicked
                            // pin, so the removal and panel updates use the object the request
                            // returns.
                            PointShareApi.deletePin(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError error, Pin pin) {
                                    // The delete result arrives after the dialog has closed, when
                                    // the fragment may already be detached. requireContext and
                                    // getString would then throw, so the result is dropped.
                                    if (!isAdded()) return;

                                    // Every panel is refreshed before the pin panel checks below,
                                    // because those checks return early. Keep new refreshes above
                                    // them or they are skipped whenever the pin panel is hidden or
                                    // empty.
                                    if (error == null) {
                                        // 刪除地點成功
                                        removePin(pin, true);

                                        // update cluster
                                        clusterPanel.removePoint(pin);

                                        // update media panel
                                        mediaPanel.setData(groupInfo, pinMap.values(),
                                                challengeSorted ? drawingList : drawingMap.values(),
                                                filterRoutes ? routeList : routeMap.values(),
                                                postsById.values(), challengeMap.values(), memberMap.values());

                                        // update chat panel
                                        chatPanel.setData(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);

                                        // update pin panel
                                        if (pinPanel.isHidden()) return;
                                        // Null check before equals below. A shown panel may hold
                                        // no pin.
                                        if (pinPanel.getCurrentPin() == null) return;

                                        // Hide the pin panel only when it shows the pin just
                                        // deleted. Otherwise it stays on the unrelated pin it
                                        // shows.
                                        if (pinPanel.getCurrentPin().equals(pin)) {
                                            pinPanel.hidePin();
                                        }
                                    } else {
                                        // 刪除地點失敗
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();

        }

        @Override
        public boolean hasPin(long pinId) {
            // Shares the tracker check with onPinClick, so the cluster panel and focusing agree on
            // which pins are held.
            return trackingManager.isPinned(pinId);
        }

        @Override
        public void onPinEdit(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;

            editPin(pin);
            // The cluster panel is hidden after editPin has run, so editing replaces the cluster
            // view.
            clusterPanel.hidePanel();
        }

        @Override
        public void onPinShare(GroupClusterSlidingUpPanel panel, final Pin pin) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;

            // The popup is built over actionSheetHost and shown on the fragment's root view. Its
            // "others" choice falls back to the system share sheet.
            new GroupSharePopup(requireContext(), actionSheetHost, currentGroup, groupInfo, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, pin.getShareLink());
                    // The chooser uses the same string for its title as the share subject. The
                    // body text is the pin's share link.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.point_share_link_title)));
                }
            }).show(getView());
        }

        @Override
        public void onPinClick(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;

            // A pin held by the tracker opens with the panel ANCHORED. For any other pin no state
            // is passed to focusPin.
            boolean hasAdded = trackingManager.isPinned(pin.getId());
            SlidingUpPanelLayout.PanelState state = hasAdded ? SlidingUpPanelLayout.PanelState.ANCHORED : null;

            focusPin(pin, false, state, true);
        }
    };

    private GroupPostSlidingUpPanel.Listener postListener = new GroupPostSlidingUpPanel.Listener() {
        @Override
        public void onClusterClicked(GroupPostSlidingUpPanel panel, long groupId, long userId, GroupMedia[] media, GroupMedia selected) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;

            ArrayList<PreviewItem> items = new ArrayList<>();
            // Stays -1 when selected matches none of the media. It is passed to PreviewFragment
            // unchanged.
            int position = -1;
            for(int i=0; i<media.length; i++) {
                int index = i;
                GroupMedia item = media[i];
                // Looked up again on each pass with the same id. If no group is found, name is
                // null and every item carries a null name.
                GroupInfo group = GroupInfo.findById(userId);
                String name = group != null ? group.getName() : null;
                String createdAt = TimeUtils.formatDate(item.getCreatedAt(), "yyyy-MM-dd HH:mm");

                // The position is one-based, so the third of five items gets the suffix " (3/5)"
                // after its formatted time.
                String date = createdAt + " (" + (index + 1) + "/" + media.length + ")";

                // Post media carry no caption or location, so both are null here, unlike the pin
                // preview.
                PreviewItem previewItem = new PreviewItem(i, name, date, null, null, item, false);
                items.add(previewItem);

                // If selected equals more than one item, the last match wins.
                if (item.equals(selected)) position = index;
            }

            boolean canReport = groupId == currentGroup.getId();

            PreviewFragment.show(position, currentGroup, canReport, items.toArray(new PreviewItem[0]));
        }

        @Override
        public void onPinPhotoClicked(GroupPostSlidingUpPanel panel, Pin pin, GroupMedia[] media, GroupMedia selected) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;


            ArrayList<PreviewItem> items = new ArrayList<>();
            int position = -1;
            for(int i=0; i<media.length; i++) {
                int index = i;
                GroupMedia item = media[i];
                // Every item takes its group name, caption and location from the pin, not from the
                // media item.
                GroupInfo group = GroupInfo.findById(pin.getGroupId());
                String name = group != null ? group.getName() : null;
                String createdAt = TimeUtils.formatDate(item.getCreatedAt(), "yyyy-MM-dd HH:mm");

                String date = createdAt + " (" + (index + 1) + "/" + media.length + ")";
                String caption = pin.getCaption();
                GeoPoint location = pin.getLocation();

                PreviewItem previewItem = new PreviewItem(i, name, date, caption, location, item, false);
                items.add(previewItem);

                if (item.equals(selected)) position = index;
            }

            boolean canReport = pin.getOwnerId() == currentGroup.getId();

            PreviewFragment.show(position, currentGroup, canReport, items.toArray(new PreviewItem[0]));
        }

        @Override
        public void onDeleteClicked(GroupPostSlidingUpPanel panel, final GroupPost post) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_post_delete_title))
                    .setContentText(getString(R.string.alert_post_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            PostRepository.deletePost(post, new ChallengeCallback<GroupPost>() {
                                @Override
                                public void onResult(ApiError error, GroupPost obj) {
                                    if (!isAdded()) return;

                                    // Every panel is refreshed before the post panel checks below,
                                    // because those checks return early. Keep new refreshes above
                                    // them or they are skipped whenever the post panel is hidden
                                    // or empty.
                                    if (error == null) {
                                        // remove post success
                                        removePost(obj);

                                        // update media panel
                                        mediaPanel.setData(groupInfo, pinMap.values(),
                                                challengeSorted ? drawingList : drawingMap.values(),
                                                filterRoutes ? routeList : routeMap.values(),
                                                postsById.values(), challengeMap.values(), memberMap.values());

                                        // update chat panel
                                        chatPanel.setData(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);

                                        // update post panel
                                        if (postPanel.isHidden()) return;
                                        // Null check before equals below. A shown panel may hold
                                        // no post.
                                        if (postPanel.getCurrentPost() == null) return;
                                        // Close the post panel only when it shows the deleted
                                        // post.
                                        if (postPanel.getCurrentPost().equals(obj)) {
                                            postPanel.hidePanel();
                                        }
                                    } else {
                                        // remove post failed
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_post_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        @Override
        public void onCommentDeleteClicked(GroupPostSlidingUpPanel panel, GroupPost post, CommentItem comment) {
            PostRepository.deleteComment(post, comment, new GroupObserver<GroupPost, CommentItem>() {
                @Override
                public void onResult(ApiError error, GroupPost groupPost, CommentItem commentItem) {
                    // Results that arrive after the fragment is detached are dropped, because the
                    // dialogs below need requireContext.
                    if (!isAdded()) return;

                    if (error == null) {
                        // post panel data refresh
                        postPanel.setPost(groupPost, memberMap.values());
                        DialogHelper.showErrorDialog(requireContext(), getString(R.string.delete_comment_title), getString(R.string.msg_delete_comment_successfully));
                    } else {
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_comment_failed), error);
                    }
                }
            });
        }

        @Override
        public void onMapClicked(GroupPost post) {
            com.alrivel.doweing.groupmap2.GroupMapFragment.newInstance(groupInfo, currentGroup, post, currentGroup);
        }

        @Override
        public void onPinClicked(GroupPost post, Pin pin) {
            com.alrivel.doweing.groupmap2.GroupMapFragment.newInstance(groupInfo, currentGroup, post, currentGroup, pin);
        }

        @Override
        public void onRouteClicked(GroupPost post, Route route) {
            com.alrivel.doweing.groupmap2.GroupMapFragment.newInstance(groupInfo, currentGroup, post, currentGroup, route);
        }

        @Override
        public void onDrawingClicked(GroupPost post, Drawing drawing) {
            com.alrivel.doweing.groupmap2.GroupMapFragment.newInstance(groupInfo, currentGroup, post, currentGroup, drawing);
        }

        @Override
        public boolean onCommentSubmitted(GroupPostSlidingUpPanel panel, final GroupPost post, String comment) {
            ThreadChecker.checkThread();
            if (!isAdded()) return false;

            // An empty comment sends no request, and false is returned.
            if (comment.length() == 0) return false;

            PostRepository.addComment(post, comment, new PostCommentCallback<GroupPost>() {
                @Override
                public void onResult(ApiError error, GroupPost o, CommentItem commentItem) {
                    ThreadChecker.checkThread();
                    if (!isAdded()) return;

                    if (error == null) {
                        // refresh
                        postPanel.setPost(o, memberMap.values());

                        // The commenting member may be missing from memberMap. The name then falls
                        // back to the empty string, and the title starts with the fixed text.
                        Member member = memberMap.get(commentItem.getMemberId());
                        String memberName = member != null ? member.getName() : "";
                        // The title joins the member name, fixed text and the post title in
                        // brackets. It is passed with the group id and the commenter's id to
                        // startBackgroundTask.
                        String title = memberName + " 在貼文創建一個新的評論 [" + o.getTitle() + "]";
                        startBackgroundTask(currentGroup.getId(), commentItem.getMemberId(), title);
                    } else {
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_add_group_pin_comment_failed), error);
                    }
                }
            });
            // True means only that the request was sent. Failure is reported later through a
            // dialog.
            return true;
        }

        @Override
        public void onEditClicked(GroupPostSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;

            CreatePostContentFragment.startEditPost(GroupMapFragment.this, groupInfo, currentGroup, post);
        }

    };

    private GroupChallengeSlidingUpPanel.PanelListener challengeListener = new GroupChallengeSlidingUpPanel.PanelListener() {
        @Override
        public void onMenuAction(GroupChallengeSlidingUpPanel panel, Challenge challenge, CommentItem item) {
            ChallengeService.deleteChallengeComment(challenge, item, new DeleteCommentListener<Challenge, CommentItem>() {
                @Override
                public void onResult(ApiError error, Challenge challenge, CommentItem deletedComment) {
                    // Results that arrive after the fragment is detached are dropped, because the
                    // dialogs below need requireContext.
                    if (!isAdded()) return;

                    if (error == null) {
                        // refresh
                        challengePanel.bindChallengeMembers(challenge, memberMap.values());
                        DialogHelper.showErrorDialog(requireContext(), getString(R.string.delete_comment_title), getString(R.string.msg_delete_comment_successfully));
                    } else {
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_comment_failed), error);
                    }
                }
            });
        }

        @Override
        public boolean onKeywordSubmit(GroupChallengeSlidingUpPanel panel, final Challenge challenge, String keyword) {
            ThreadChecker.checkThread();
            if (!isAdded()) return false;

            // An empty keyword sends no request, and false is returned.
            if (keyword.length() == 0) return false;

            ChallengeService.newChallengeComment(challenge, keyword, new NewCommentListener<Challenge>() {
                @Override
                public void onResult(ApiError error, Challenge challenge, CommentItem item) {
                    ThreadChecker.checkThread();
                    if (!isAdded()) return;

                    if (error == null) {
                        // Rebinding with the returned challenge is what makes the new comment
                        // appear.
                        challengePanel.bindChallengeMembers(challenge, memberMap.values());
                    } else {
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_add_group_pin_comment_failed), error);
                    }
                }
            });
            // True means only that the request was sent. The panel is rebound, or an error dialog
            // is shown, when the result arrives.
            return true;
        }
    };
}
