/*
 * Runs the group map screen: members, pins, chats, routes, drawings and pending media sit in
 * id-keyed maps that feed the media, chat, pin and cluster panels and two marker layers. GroupApi
 * load, refresh and fetch callbacks reconcile whole lists, while the realtime GroupListener
 * patches single items. Selection lives in a SelectionTracker whose listener turns each change
 * into marker, highlight and overlay updates. The bit flags in mapMode drive refreshActionBar and
 * handleBackPress. Clustering runs on worker threads that post results to the main looper, and
 * most map-dependent methods return early until onMapReady has run initMapFunction.
 */
package com.alrivel.doweing.groupmap2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioRecorder;
import com.alrivel.doweing.audio.AudioRecorderListener;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.AudioCache;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ChatSendResult;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.CheckInPin;
import com.alrivel.doweing.challenge.CheckInComment;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.challenge.DrawingShareApi;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.challenge.ItemCategory;
import com.alrivel.doweing.challenge.MediaUploader;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.PostRepository;
import com.alrivel.doweing.challenge.RealmThread;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.callback.ChallengeCallback;
import com.alrivel.doweing.challenge.callback.ChangeCallback;
import com.alrivel.doweing.challenge.callback.ChatItem;
import com.alrivel.doweing.challenge.callback.CheckInCallback;
import com.alrivel.doweing.challenge.callback.CurrentGroup;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.challenge.callback.GroupCallback;
import com.alrivel.doweing.challenge.callback.ItemCallback;
import com.alrivel.doweing.challenge.callback.MediaCallback;
import com.alrivel.doweing.challenge.callback.PairResultCallback;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.challenge.callback.ResultCallback2;
import com.alrivel.doweing.challenge.callback.RouteCreateCallback;
import com.alrivel.doweing.challenge.callback.RouteUpdateCallback;
import com.alrivel.doweing.challenge.callback.UploadCallback;
import com.alrivel.doweing.challenge.listener.GroupListener;
import com.alrivel.doweing.challenge.query.DrawingFetchRequest;
import com.alrivel.doweing.challenge.query.GroupQuery;
import com.alrivel.doweing.challenge.query.RouteFetchRequest;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.fragment.group.DateFilterPanel;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupAddPopup;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupController;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMapPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupSharePopup;
import com.alrivel.doweing.fragment.group.GroupViewHelper;
import com.alrivel.doweing.fragment.group.MemberInfoDialog;
import com.alrivel.doweing.fragment.group.MediaItemInfo;
import com.alrivel.doweing.fragment.group.TrackingInfoPopup2;
import com.alrivel.doweing.fragment.group.geofence.GeofenceListener;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.item.GroupItem;
import com.alrivel.doweing.fragment.group.item.GroupMemberInfo;
import com.alrivel.doweing.fragment.group.listener.MediaUploadListener;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.markers.PinOverlayRenderer;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.media.MediaListController;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.search.SearchController;
import com.alrivel.doweing.fragment.group.search.SearchItem;
import com.alrivel.doweing.fragment.group.view.AudioGuideItemView;
import com.alrivel.doweing.fragment.group.view.CheckInItemView;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.ClosableDetailView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupInfoView;
import com.alrivel.doweing.fragment.group.view.GroupItemView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.fragment.group.view.PinDetailDialog;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.manager.callback.ShareCallback;
import com.alrivel.doweing.manager.callback.StopSharingCallback;
import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.manager.tracking.MapTrackingListener;
import com.alrivel.doweing.model.callback.CommentCallback;
import com.alrivel.doweing.model.callback.DrawingList;
import com.alrivel.doweing.model.callback.PinListListener;
import com.alrivel.doweing.model.callback.PinReloadListener;
import com.alrivel.doweing.model.query.PinFetchRequest;
import com.alrivel.doweing.notification.NotificationAction;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.page.pin.create.MapPinFactory;
import com.alrivel.doweing.pin.create.CreatePinFragment;
import com.alrivel.doweing.ui.bulletin.BulletinBoardFragment;
import com.alrivel.doweing.sharing.listener.GroupChangeListener;
import com.alrivel.doweing.tracking.listener.RouteCalcCallback;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.PopupView;
import com.alrivel.doweing.widget.ScalableLayout;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import com.zenlavik.fnmapkit.CameraUpdate;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.FNProjection;
import com.zenlavik.fnmapkit.GeoUtils;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.clustering.Cluster;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.ImageOverlayOptions;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.Marker;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Instances are made only through the static newInstance overloads, which set currentGroup,
 * currentGroup2, currentSettings and currentAccount before the fragment is opened; onCreateView
 * calls validate on all four first, so every later method may assume they are present.
 */
public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();
    FNCropTextView cropTextView;
    private ImageView compassIcon;
    private ImageView barImage;
    private ImageView forwardImage;
    /**
     * Camera saved in onDestroyView just before destroyMap. When the view is built again,
     * initMapFunction moves straight to this position instead of fitting the camera to the post's
     * content items.
     */
    private CameraPosition lastCameraPosition;
    private FrameLayout contentFrame;
    /**
     * Never assigned or read in the shown code.
     */
    MapMarker cameraMarker;
    private FrameLayout bottomPanelContainer;
    private FrameLayout autoTrackingLayout;
    /**
     * Route being edited in route-editor mode (bit 8). Its polylines are hidden while the editor
     * shows its points, and they are made visible again on back press, on a failed update, or
     * restyled on a successful one. When it is null, saveRoute creates a new route instead of
     * updating.
     */
    private Route editingRoute;
    private FrameLayout drawingLayer;
    /**
     * Layer that holds the pin markers from pinMarkers. It is built in initMapFunction and set
     * back to null by destroyMap, so its null checks double as the test that the map is ready.
     */
    private MarkerLayer cameraMarkerLayer;
    private FrameLayout audioGuideLayout;
    //map layers
    private MarkerLayer commentLayer;
    private FrameLayout chatLayout;
    private Vibrator vibrator;
    private FrameLayout mapSwitchLayout;
    private FrameLayout clusterContainer;
    private FrameLayout statusTextLayout;
    private FrameLayout chatPanelLayer;
    private FrameLayout slidingSheet;
    /**
     * Holds the audio recording state that audioRecorderListener writes: recording, tooShort,
     * elapsed, duration and the uploaded media. It is built in onCreate from activeGroup, which is
     * still null at that point.
     */
    MapPinFactory groupSettings;
    private FNUnreadImageView bulletinBoardImage;
    private MapOverlay currentOverlay;
    private GroupMemberPopup memberPopup;
    /**
     * The Bundle passed to onCreate; it is kept only to hand on to TrackingInfoPopup2 when a media
     * panel item is tapped.
     */
    private Bundle savedState;
    private DrawingToolBar drawingToolBar;
    /**
     * Records which ids are shown, pinned, selected, focused or featured. It is created in
     * onCreate, so it outlives a view rebuild of the same fragment; each change it reports comes
     * back through mapSelectionListener, which then hides, shows, highlights or recolors markers,
     * overlays and polylines.
     */
    SelectionTracker routeManager;
    private View overlayView;
    private View backView;
    DrawerView drawerView;
    /**
     * Set when showPinInfo hides an open media panel to make room for the pin panel. When the pin
     * panel later reaches HIDDEN, the listeners reopen the media panel anchored and clear this
     * flag, instead of clearing all selections.
     */
    private boolean drawerOpen;
    PieProgressDialog progressDialog;
    /**
     * Shared by fadeInView and fadeOutView and set while either animation runs; a fade requested
     * while it is true is dropped, so at most one of these animations runs at a time.
     */
    private boolean animating;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private String actionBarTitle;
    /**
     * Progress dialog for sending pending media. showLoadingDialog creates it lazily and re-shows
     * it, setProgress writes its percent, and hideLoadingDialog resets, dismisses and drops it so
     * the next send starts a new one.
     */
    private PieProgressDialog loadingDialog;
    /**
     * Not assigned in the shown code; the dialogs this screen opens are kept in checkInView,
     * audioGuideView, speedCamView and dialog.
     */
    private PinDetailDialog checkInDialog;
    private PinDetailDialog audioGuideDialog;
    private PinDetailDialog speedCameraDialog;
    // ui controller
    private GroupLocationSearchView locationSearchView;
    private CheckInListDialog checkInListDialog;
    // External object
    GroupInfo currentGroup;
    /**
     * Set by newInstance and passed to GroupApi for member, chat and bulletin requests. Its id is
     * the one used for sharing, tracking and watched-id checks, and its type (PERSONAL, SECRET,
     * CLOSED, CHANNEL and others) changes titles, member filtering and chat access.
     */
    Group3 currentGroupDetail;
    /**
     * Set by newInstance; the pin, route and drawing requests, both the full loads and the
     * filtered fetches of loadMapData, go out for this object.
     */
    private Group3 currentAccount;
    /**
     * The post whose content items fix the order of pins, routes and drawings (see collectMembers
     * and the reorder methods) and the first camera bounds. A successful reload for request code
     * 99 replaces it.
     */
    private GroupPost currentSettings;
    private SearchController searchController;
    private ScalableLayout scalableLayout;
    private RelativeLayout mainView;
    /**
     * Not read in the shown code.
     */
    private Pin currentMember;
    private RelativeLayout rootLayout;
    /**
     * Cluster panel points saved in onDestroyView when that panel is open; onCreateView shows them
     * again and sets this back to null.
     */
    private ArrayList<Pin> memberList;
    private TextView statusText;
    /**
     * Map view from the layout. Its width and height give the camera padding, min(width, height) /
     * 5, used when fitting bounds.
     */
    private FNMapView mapView;
    /**
     * Second map view made in code and never added to the layout here; its controller, kept in
     * mapCamera, is handed to the speed camera popup.
     */
    private FNMapView backgroundMapView;
    private GroupPinSlidingUpPanel pinPanel;
    /**
     * Last media returned by an audio upload; it is also written to groupSettings.media, and an
     * AudioCache result is queued in mediaList.
     */
    private GroupMedia activeGroup;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    /**
     * Controller of mapView, set in onMapReady and cleared by destroyMap. While it is null, most
     * marker and camera helpers return without doing anything.
     */
    MapController map;
    // fields
    GroupBottomChatPanel chatPanel;
    /**
     * Not assigned in the shown code; the controller of backgroundMapView is stored in mapCamera.
     */
    private MapController backgroundMap;
    private RelativeLayout bottomLayout;
    private RelativeLayout functionLayout;
    /**
     * Each singleton is fetched once, when the fragment is constructed, and that reference is kept
     * for the fragment's lifetime.
     */
    // shared singletons
    // Data Managers
    // Manager
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();
    private AppDataStore dataManager = AppDataStore.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();
    /**
     * These maps are plain HashMaps with no locking. They are touched only from listener
     * callbacks, which call ThreadChecker.check, and from blinkHandler on the main looper.
     */
    // data container
    // data
    /**
     * Keyed by member id, the same key as memberMarkers.
     */
    // Markers Data
    HashMap<Long, Member> members = new HashMap<>();
    /**
     * 儲存所有的Pin Object
     */
    /**
     * Linked maps keep insertion order, so panels fed from values() list items in the order they
     * were added.
     */
    //記錄成員地圖資訊
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<>();
    /**
     * Chats keyed by chat id. refreshChats reconciles it with each full list; the realtime
     * listener only adds non-bulletin chats from other ids.
     */
    HashMap<Long, Chat> chats = new HashMap<>();
    /**
     * Chats flagged as bulletins, kept apart from chats. refreshBulletins replaces the whole map,
     * and the realtime add, change and remove events patch single entries.
     */
    private HashMap<Long, Chat> bulletins = new HashMap<>();
    /**
     * A LinkedHashMap keeps drawings in insertion order.
     */
    // Ordered
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();
    // Ordered
    LinkedHashMap<Long, Route> routes = new LinkedHashMap<>();
    HashMap<Long, GroupPost> mediaMap = new HashMap<>();
    /**
     * Routes returned by the filtered fetch of loadMapData. Panels receive this list instead of
     * the routes map while showRoutes is true; loadMapData clears it before each fetch, and
     * routeRefreshCallback appends the new results.
     */
    ArrayList<Route> routeList = new ArrayList<>();
    /**
     * Drawings returned by the filtered fetch of loadMapData; it follows the same
     * clear-then-append cycle as routeList and replaces the drawings map in panel updates while
     * showDrawings is true.
     */
    ArrayList<Drawing> drawingList = new ArrayList<>();
    /**
     * Uploaded media waiting to be sent as chats by sendPendingPhotos. Before each new batch, the
     * entries of the same kind are removed first: AudioCache for a recording, GroupMember for
     * request code 1 and Certificate for request code 2.
     */
    private ArrayList<GroupMedia> mediaList = new ArrayList<>();
    /**
     * Check-in pins handed to registerPin, keyed by pin id; the lookup before put makes each pin
     * register only once.
     */
    HashMap<Long, Pin> activeMembers = new HashMap<>();
    /**
     * One pin marker per pin id; refreshMarkers clusters a snapshot of its values in the
     * background.
     */
    private HashMap<Long, MapMarker> pinMarkers = new HashMap<>();
    private HashMap<Long, MapMarker> clusterMarkers = new HashMap<>();
    /**
     * Member markers last published to commentLayer. restartMemberCluster compares clusterItems
     * against it to split markers into remove, update and insert lists, then replaces it on the
     * main thread.
     */
    private HashMap<Long, MapMarker> chatMarkers = new HashMap<>();
    /**
     * Image overlay per drawing id, created by getDrawingOverlay and removed by
     * removeDrawingOverlay or destroyMap.
     */
    private HashMap<Long, MapOverlay> clusterMap = new HashMap<>();
    /**
     * Polylines per route id. A route may own several polylines, because getRouteOverlays starts a
     * new polyline at each point whose latitude or longitude is 0.
     */
    private MultiValueMap<Long, MapPolyline> markerCache = new MultiValueMap<>();
    /**
     * Last reported location per member id, kept while the location carries speed info.
     * blinkHandler reads it to animate member bubbles, and the pin panel reads speeds from it.
     */
    private HashMap<Long, com.alrivel.doweing.challenge.GeoPoint> locationsById = new HashMap<>();
    /**
     * Worker started by refreshMarkers. Each call interrupts the previous worker before starting a
     * new one, so only the newest clustering pass is meant to finish.
     */
    private Thread firstThread = new Thread();
    /*
     *  Cluster area.
     */
    private Thread clusterThread = new Thread();
    private ArrayList<SearchItem> searchItems = new ArrayList<>();
    private ArrayList<SearchItem> filteredSearchItems = new ArrayList<>();
    private boolean mapViewInitialized = false;
    /**
     * Default mode value. Code that switches on it must accept 1 as the initial state.
     */
    // current data
    /**
     * Bit flags: bit 1 enables tap, long-press and cluster handling, and bit 2 suppresses the
     * first frame during early camera moves. The default 1 enables interaction.
     */
    // bit flags: 1 group map, 2 select place, 4 drawing, 8 create route, 0x10 hidden, 0x40 tracking
    // 群組地圖模式，BIT-MAP 方式組合
    // NORMAL = 1, DRAWING = 2, DOWNLOADING = 4, CREATE_ROUTE = 8, ROUTE_OVERLAY = 0x40
    int mapMode = 1;
    /**
     * Mirrors the visible-region filter. While it is true, every camera idle calls
     * applyFilters(7), so the bounds sent with the pin fetch follow the camera.
     */
    private boolean pinsLoaded = false;
    /**
     * Forces the first layout pass to set the margin even if the bottom edge did not change.
     */
    // UI control
    private boolean firstLayout = true;
    /**
     * Set when showPinInfo hides an open cluster panel. When the pin panel reaches HIDDEN, the
     * listener shows the cluster panel again and clears the flag; map taps leave the cluster panel
     * alone while it is set.
     */
    private boolean clusterHideRequested = false;
    private boolean memberHided = false;
    boolean mapReady = false;
    boolean restoring = false;
    /**
     * True while moveCameraTo runs a zoom-changing animation; plain recentering requests are
     * skipped until the animation finishes or is cancelled, so follow updates cannot cut it short.
     */
    private boolean cameraAnimating = false;
    /**
     * Id of a pin to open once, set by the pin overload of newInstance. initMapFunction or
     * pinReloadCallback, whichever finds the pin first, opens it and clears this field, so it is
     * never shown twice.
     */
    private Long firstGroupId = null;
    /**
     * Id of a route to show once, set by the route overload of newInstance and cleared by
     * whichever of initMapFunction or routeListCallback finds it first.
     */
    private Long focusRouteId = null;
    /**
     * Id of a drawing to focus once, set by the drawing overload of newInstance and cleared by
     * initMapFunction or drawingCommentCallback.
     */
    private Long drawingIdToFocus = null;
    /**
     * The group being tracked. Null when no tracking is active. The tracking button is shown only
     * for a tracking in this group.
     */
    private Group2 selectedItem = null;
    /**
     * Count of non-hidden members with EXPECTANT status, recomputed from zero by each
     * refreshMembers call; refreshActionBar lights the approve indicator when it is above 0.
     */
    private int expectantCount = 0;
    private boolean drawingFilterOn = false;
    /**
     * Message code of the repeating blink tick. onPause removes messages with code 1 and onResume
     * queues code 1, which is this same value.
     */
    private static final int MSG_BLINK_BUBBLE = 1;
    // view
    private ImageView imageView;

    private FrameLayout mapLayout;
    private FrameLayout panelLayout;
    private FrameLayout overlayLayout;
    private FrameLayout checkInLayout;
    /**
     * Member list popup opened from the action bar title. Realtime online and offline events and
     * refreshMembers refresh its items only while it is showing.
     */
    private GroupMemberPopup groupAdapter;
    /**
     * Check-in list dialog opened by showCheckInList. isProgressDialogShowing tests this field,
     * and geofence events add pins to it or refresh it while it is open.
     */
    private DetailDialogView checkInView;
    Group3 currentGroup2;
    /**
     * Geofence helper made in onCreate with radius 20 and circleListener. It receives pin circles
     * and the location of the id matching currentGroup, and reports entering, moving inside and
     * leaving through circleListener.
     */
    private DrawingHelper circleController;
    private ArrayList<Pin> pinList;
    MapController mapController;
    private MapController overlayMapController;
    /**
     * Obtained from the same AccountManager.getInstance() call as accountManager. Sharing,
     * tracking and route calculation go through this reference.
     */
    private AccountManager sessionManager2 = AccountManager.getInstance();

    /**
     * Member markers keyed by member id. restartMemberCluster publishes a copy of it to
     * commentLayer, and blinkHandler and the selection listener look markers up here.
     */
    private HashMap<Long,MapMarker> clusterItems = new HashMap<>();
    /**
     * Flipped on each blink tick and copied into the draggable flag of every member marker whose
     * location carries speed, so their bubbles alternate every 2.5 seconds.
     */
    private boolean blinkState = false;

    //indicate if shown routes or drawings
    // bottom panel filter
    // ui flags
    // 是否顯示路線
    boolean showRoutes = false;
    // 是否顯示手繪地圖
    boolean showDrawings = false;


    //realtime listener
    private GroupListener realtimeListener = new GroupListener() {
        // A member going offline loses its speed entry, so its bubble stops blinking; its marker
        // is removed with a recluster; the member popup is refreshed if open, and the title count
        // is redrawn.
        @Override
        public void onUserOffline(long groupId, long userChatId) {
            ThreadChecker.check();
            // Events can arrive after the fragment has left its activity; returning here keeps
            // views and requireContext from being used in that state.
            if(!isAdded())return;

            locationsById.remove(Long.valueOf(userChatId));

            if (groupAdapter.isShowing()) {
                groupAdapter.updateItems(currentGroup2, members.values());
            }

            Member member = members.get(userChatId);
            if(member != null){
                removeMemberMarker(member, true);
            }

            refreshActionBar();
        }

        @Override
        public void onUserLocationChanged(long groupId, long userChatId, com.alrivel.doweing.challenge.GeoPoint geoPoint) {
            ThreadChecker.check();

            // if geoPoint has no GPS info, check if it has previous GPS info
            if (geoPoint.getSpeed() >= 0) {
                // A speed of 0 or more counts as a point with GPS info and is always stored. A
                // point with negative speed replaces the entry only when the stored point has
                // speed: a stored 3.2 m/s point is replaced by the -1 point, which the next blink
                // tick removes; with no entry, the -1 point is not stored.
                locationsById.put(userChatId, geoPoint);
            } else {
                com.alrivel.doweing.challenge.GeoPoint location = locationsById.get(userChatId);
                if (location != null && location.getSpeed() >= 0) {
                    locationsById.put(userChatId, geoPoint);
                }
            }


            // The speed cache above is updated before this check, so it keeps following members
            // even while the fragment is detached.
            if(!isAdded())return;

            Member member = members.get(userChatId);
            if (member == null) return;

            // Moves or creates the marker and reclusters; when this member is the selected one the
            // camera follows it.
            updateMemberLocation(member, geoPoint);

            // Updates from the id matching currentGroup refresh distance, countdown and check-in
            // state in an open pin panel, feed the geofence circles, and refresh open media and
            // cluster panels, since all of these depend on that position.
            if (userChatId == currentGroup.getId()) {
                if (!pinPanel.isHidden()) {
                    pinPanel.updateDistance(pinPanel.getCurrentPin(), pinPanel.getMembers());
                    pinPanel.updateCountdown(pinPanel.getCurrentPin());
                    pinPanel.updateCheckInState(pinPanel.getCurrentPin());
                }
                // A platform Location is built only to carry latitude, longitude and speed into
                // circleController.updateLocation.
                Location location = new Location("");
                location.setLongitude(geoPoint.getLongitude());
                location.setLatitude(geoPoint.getLatitude());
                location.setSpeed(geoPoint.getSpeed());
                circleController.updateLocation(location);

                if (!mediaPanel.isHidden()) {
                    mediaPanel.refreshMediaIfNotPost();
                }

                if (!clusterPanel.isHidden()) {
                    clusterPanel.refreshPanel();
                }
            }
        }

        // A new pin is stored, gets a marker and geofence circle with an immediate recluster, and
        // is also pushed onto its owner's member marker; then both panels get the full data again.
        @Override
        public void onPinAdded(long groupId, Pin pin) {
            ThreadChecker.check();
            if(!isAdded())return;

            ThreadChecker.check();


            addPin(pin, true, true, true);

            // The put above appends the pin at the end; reorderPins moves it to its place in the
            // post's content order when it is listed there.
            reorderPins();

            // Every panel refresh follows this pattern: the filtered drawingList and routeList
            // replace the full maps while showDrawings or showRoutes is on, so a realtime change
            // never bypasses an active filter.
            mediaPanel.setData(currentGroup,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);

        }

        // Post added, removed and changed events are accepted and ignored by this screen.
        @Override
        public void onPostAdded(long groupId, GroupPost post) {

        }

        // Only POINT comments for a known pin are handled: the pin is refreshed, both panels are
        // refilled, and the pin panel, check-in dialog and pin detail dialog are updated when they
        // show this pin.
        @Override
        public void onCommentAdded(long groupId, CommentItem item) {
            ThreadChecker.check();
            if(!isAdded())return;
            if (item.getCategory() == ItemCategory.POINT) {
                Pin pin = pins.get(item.getId());
                if (pin != null) {
                    pin.refresh();

                    ThreadChecker.check();

                    mediaPanel.setData(currentGroup,
                            pins.values(),
                            showDrawings ? drawingList : drawings.values(),
                            showRoutes ? routeList : routes.values(),
                            mediaMap.values(),
                            members.values());

                    chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);

                    if (!pinPanel.isHidden()) {
                        pinPanel.updatePinInfo(pin, members.values());
                        pinPanel.updateCheckInState(pin);
                        pinPanel.updateMemberStatus(pin, members.values());
                    }

                    // The check-in dialog is refreshed only for check-in pins, since only those
                    // appear in it.
                    if (pin.getPinType() == PinType.CHECK_IN && isProgressDialogShowing()) {
                        ((CheckInItemView) checkInView).refresh();
                    }
                    // The detail dialog opened by showPinDetail is refreshed only when it shows
                    // the pin that got the comment.
                    if (dialog != null && dialog.isShowing() && dialog.getGroup() != null
                            && dialog.getGroup().getId() == pin.getId()) {
                        dialog.refresh();
                    }
                    // Returning here keeps a handled pin comment from reaching the POST branch.
                    return;
                }
            }
            if (item.getCategory() == ItemCategory.POST) {
                GroupPost post = mediaMap.get(item.getId());
            }
        }

        // addRoute stores the route, marks its id in the tracker's hidden set, builds its
        // polylines and updates its owner's marker; reorderRoutes then moves it into the post's
        // content order.
        @Override
        public void onRouteAdded(long groupId, Route route) {
            ThreadChecker.check();
            if(!isAdded())return;

            addRoute(route, true);

            reorderRoutes();

            mediaPanel.setData(currentGroup,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);

        }

        // addDrawing stores the drawing, marks it focused, builds its image overlay and updates
        // its owner's marker; reorderDrawings fixes its position as with routes.
        @Override
        public void onDrawingAdded(long groupId, Drawing drawing) {
            ThreadChecker.check();
            if(!isAdded())return;

            addDrawing(drawing, true);

            reorderDrawings();

            mediaPanel.setData(currentGroup,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);

        }

        // Bulletins only go into the bulletins map. Other chats are added only when their user id
        // differs from currentGroup's id, so chats from that id never raise the new-message
        // indicator here.
        @Override
        public void onChatAdded(long groupId, Chat chat) {
            ThreadChecker.check();
            if(!isAdded())return;

            //if bulletin
            if(chat.isBulletin()){
                bulletins.put(chat.getId(),chat);
            }
            else if(chat.getUserId().longValue() != currentGroup.getId()){
                // Text, picture, audio and video chats are also shown on the sender's member
                // marker through updateChatMessage; other types are only stored.
                ChatSendType type = chat.getType();
                boolean showNewMessage = (type == ChatSendType.TEXT || type == ChatSendType.PICTURE_SEND || type == ChatSendType.AUDIO_SEND || type == ChatSendType.VIDEO_SEND);

                addChat(chat, showNewMessage);

                chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);
                // The indicator and the crop badge are set for every stored non-bulletin chat,
                // whatever its type.
                chatPanel.setNewMsgIndicator(true);
                cropTextView.setVisibility(View.VISIBLE);
            }
        }

        // Batch version of onUserOnline. Markers are added without reclustering one by one, then
        // restartMemberCluster runs once for the whole batch; ids that are not yet known cause one
        // re-subscription to fetch the member list again.
        @Override
        public void onUsersOnline(long groupId, long[] userChatIds) {
            ThreadChecker.check();
            if(!isAdded())return;

            ThreadChecker.Logger logger = ThreadChecker.getLogger();

            if (groupAdapter.isShowing()) {
                groupAdapter.updateItems(currentGroup2, members.values());
            }

            // needToWatch records whether any online id is missing from members.
            boolean needToWatch = false;
            for (long userChatId: userChatIds) {
                Member member = members.get(userChatId);
                if (member != null) {
                    com.alrivel.doweing.challenge.GeoPoint geoPoint = member.getLastLocation();
                    if (geoPoint != null) {
                        addMemberMarker(member, geoPoint, false);
                    }
                } else {
                    needToWatch = true;
                }
            }

            restartMemberCluster();

            // The re-subscription is skipped while members is still empty, because the first
            // member load is already pending then.
            if (needToWatch && members.size() > 0) {
                GroupApi.subscribe(currentGroup2, memberCallback);
            }

            refreshActionBar();


            logger.log(TAG, "onUsersOnlineInit: userSize: " + userChatIds.length);
        }

        // The listener watches only the id of currentGroup2.
        @Override
        protected Long[] getWatchedIds() {
            return new Long[]{currentGroup2.getId()};
        }

        // Single-member version with an immediate recluster. An unknown id triggers a member
        // re-subscription, but only after members has been loaded once.
        @Override
        public void onUserOnline(long groupId, long userChatId) {
            ThreadChecker.check();
            if(!isAdded())return;


            if (groupAdapter.isShowing()) {
                groupAdapter.updateItems(currentGroup2, members.values());
            }


            Member member = members.get(userChatId);
            if (member != null) {
                com.alrivel.doweing.challenge.GeoPoint geoPoint = member.getLastLocation();
                if (geoPoint != null) {
                    addMemberMarker(member, geoPoint, true);
                }
            } else if (members.size() > 0) {
                GroupApi.subscribe(currentGroup2, memberCallback);
            }
            refreshActionBar();

        }

        // removePin drops the pin, its marker with a recluster, its owner-marker entry and its
        // geofence circle before the panels are refilled.
        @Override
        public void onPinRemoved(long groupId, Pin pin) {
            ThreadChecker.check();
            if(!isAdded())return;

            removePin(pin, true);
            mediaPanel.setData(currentGroup, pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);
        }

        @Override
        public void onPostRemoved(long groupId, GroupPost post) {

        }

        // deleteRoute drops the route, its tracker entry and polylines, and updates its owner's
        // marker.
        @Override
        public void onRouteRemoved(long groupId, Route route) {
            ThreadChecker.check();
            if(!isAdded())return;

            deleteRoute(route);

            mediaPanel.setData(currentGroup,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);
        }

        // deleteDrawing drops the drawing, its focus flag and overlay, and updates its owner's
        // marker.
        @Override
        public void onDrawingRemoved(long groupId, Drawing drawing) {
            ThreadChecker.check();
            if(!isAdded())return;

            deleteDrawing(drawing);

            mediaPanel.setData(currentGroup,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);
        }

        // Only bulletins are removed; a removed regular chat stays in chats until the next full
        // refreshChats.
        @Override
        public void onChatRemoved(long groupId, Chat chat) {
            ThreadChecker.check();
            if(!isAdded())return;

            if (chat.isBulletin()) {
                bulletins.remove(Long.valueOf(chat.getId()));
            }
        }

        // No ids are watched besides the one from getWatchedIds.
        @Override
        protected Long[] getExtraWatchedIds() {
            return null;
        }

        // After a reconnection, members are re-subscribed and chats, bulletins, pins, routes and
        // drawings are fetched again; the callbacks reconcile the local maps with the results just
        // as on the first load.
        @Override
        public void onReconnected() {
            GroupApi.subscribe(currentGroup2, memberCallback);
            GroupQuery.Builder builder = new GroupQuery.Builder();
            // Flag false selects the chat list and flag true the bulletin list, the same split
            // that setHidden makes in onCreateView and onResume.
            builder.setFlag(Boolean.valueOf(false));
            GroupQuery query = builder.build();
            GroupApi.fetchItems(currentGroup2, query, chatListCallback);
            GroupQuery.Builder flaggedBuilder = new GroupQuery.Builder();
            flaggedBuilder.setFlag(Boolean.valueOf(true));
            GroupQuery flaggedQuery = flaggedBuilder.build();
            GroupApi.fetchItems(currentGroup2, flaggedQuery, bulletinListCallback);
            GroupApi.fetchItems(currentAccount, null, pinReloadCallback);
            GroupApi.fetchItems(currentAccount, null, routeListCallback);
            GroupApi.fetchItems(currentAccount, null, drawingCommentCallback);
        }

        // A changed pin replaces the stored one; its marker is added only when the pin is visible,
        // and visible pins with a position are rebound and moved through updatePin.
        @Override
        public void onPinChanged(long groupId, Pin pin) {
            ThreadChecker.check();
            if(!isAdded())return;

            ThreadChecker.check();

            addPin(pin, pin.isVisible(), true, true);
            if (pin.isVisible() && pin.getPosition() != null) updatePin(pin, pin.getPosition(), true, true);
            // The one-argument overload does not touch pinMarkers; it passes the changed pin to
            // its owner's marker in commentLayer.
            removePinMarker(pin);
            // The geofence circle is refreshed so a moved or retyped pin triggers at its new
            // place.
            circleController.updatePin(pin);

            mediaPanel.setData(currentGroup,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);

            if (!pinPanel.isHidden()) {
                pinPanel.updatePinInfo(pin, members.values());
                pinPanel.updateMemberStatus(pin, members.values());
            }
        }

        @Override
        public void onPostChanged(long groupId, GroupPost post) {

        }

        // Removing and adding again rebuilds the polylines, so new points or a new color show; the
        // route ends up at its position in the content order.
        @Override
        public void onRouteChanged(long groupId, Route route) {
            ThreadChecker.check();
            if(!isAdded())return;

            // deleteRoute clears the hidden flag and addRoute sets it again, so the tracker
            // reports the id removed and then added.
            deleteRoute(route);
            addRoute(route, true);

            reorderRoutes();

            mediaPanel.setData(currentGroup,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);

        }

        // As for routes, the drawing's overlay is removed and built again from the new corners and
        // image.
        @Override
        public void onDrawingChanged(long groupId, Drawing drawing) {
            ThreadChecker.check();
            if(!isAdded())return;

            deleteDrawing(drawing);
            addDrawing(drawing, true);

            reorderDrawings();

            mediaPanel.setData(currentGroup,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);

        }

        // Only bulletins are tracked for changes; the stored chat is replaced by the new object.
        @Override
        public void onChatChanged(long groupId, Chat chat) {
            ThreadChecker.check();
            if(!isAdded())return;

            if (chat.isBulletin()) {
                bulletins.remove(Long.valueOf(chat.getId()));
                bulletins.put(chat.getId(), chat);
            }
        }


    };


    // Toggles the blink state of the speed bubbles every 2.5 s and redraws the markers whose state changed;
    // locations without speed info are dropped and stop blinking.
    Handler blinkHandler = new Handler(Looper.getMainLooper()) {

        // Each tick flips blinkState and redraws only the member markers whose speed or blink flag
        // changed, then schedules the next tick.
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_BLINK_BUBBLE) {
                blinkState = !blinkState;
                if(commentLayer != null) {

                    // The loop runs over a copy because entries with negative speed are removed
                    // from locationsById inside it; removing from a HashMap while iterating it
                    // would throw ConcurrentModificationException.
                    HashMap<Long, com.alrivel.doweing.challenge.GeoPoint> locationsByIdCopy = new HashMap<>(locationsById);
                    for (Map.Entry<Long, com.alrivel.doweing.challenge.GeoPoint> entry : locationsByIdCopy.entrySet()) {
                        long id = entry.getKey();
                        // Only members that currently have a marker are animated; other entries
                        // stay in the cache untouched.
                        MapMarker mapMarker = clusterItems.get(id);
                        float speed = entry.getValue().getSpeed();
                        if (mapMarker != null) {
                            // The blink flag travels in the marker's draggable field; an entry
                            // without speed is dropped from the cache and forced to false, so it
                            // stops blinking for good.
                            boolean draggable = blinkState;
                            if (speed < 0) {
                                locationsById.remove(Long.valueOf(id));
                                draggable = false;
                            }

                            // Comparing before the set lets unchanged markers skip the addMarker
                            // call.
                            boolean isDifferent = (mapMarker.getHeading() != speed)
                                    || (mapMarker.isDraggable() != draggable);

                            // The speed is stored in the marker's heading field together with the
                            // blink flag.
                            mapMarker.setHeadingAndDraggable(speed, draggable);

                            if (isDifferent) {
                                commentLayer.addMarker(mapMarker);
                            }
                        }
                    }
                }


                // Removing pending ticks before scheduling keeps exactly one tick queued, even
                // when onResume queued one while another was still pending.
                removeMessages(MSG_BLINK_BUBBLE);
                sendEmptyMessageDelayed(MSG_BLINK_BUBBLE, 2500L);
            }
        }

    };


    /**
     * Slide listener of the pin panel. Expanded or anchored states hide the title bar; collapsed
     * shows it; hidden shows it and restores whichever panel showPinInfo had hidden.
     */
    private SlidingUpPanelLayout.PanelSlideListener slidingPanelListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {
        }

        @Override
        public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState panelState,
                                        SlidingUpPanelLayout.PanelState panelState1) {

            // The switch reads the new state, the third parameter.
            switch (panelState1) {
                case EXPANDED:
                case ANCHORED:
                    hideBottomLayout();
                    break;
                case COLLAPSED:
                    showPanel();
                    break;
                case HIDDEN:
                    showPanel();

                    // Restoring runs only when neither the media nor the cluster panel is already
                    // back on screen.
                    if (mediaPanel.isHidden() && clusterPanel.isHidden()) {
                        // Example: a pin tapped in the cluster panel sets clusterHideRequested and
                        // hides that panel; closing the pin panel lands here, clears the flag and
                        // shows the cluster panel again.
                        if (clusterHideRequested) {
                            clusterHideRequested = false;
                            clusterPanel.showPanel();
                            break;
                        }

                        // Same restore for a media panel that showPinInfo replaced; it reopens
                        // anchored.
                        if (drawerOpen) {
                            drawerOpen = false;
                            mediaPanel.showAnchored();
                            break;
                        }

                        // With nothing to restore, hideMapOverlays clears every selection kind in
                        // the tracker, and its listener removes the highlights.
                        hideMapOverlays();
                    }

                    break;
                default:
                    break;
            }

        }
    };


    private FrameLayout positionLayout;
    private GroupMedia currentMedia;
    /**
     * Scales views built for a 1080 by 1920 design; it is created in onCreate and passed to popups
     * and dynamic views so they match the layout.
     */
    private AutoScaler contentHost;

    /**
     * Slide listener of the media panel. A hidden media panel shows the title bar and clears all
     * selections, unless drawerOpen says the pin panel replaced it for a moment.
     */
    private SlidingUpPanelLayout.PanelSlideListener bottomPanelListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            switch (newState) {
                case EXPANDED:
                    hideBottomLayout();
                    break;
                case DRAGGING:
                    break;
                // Dragging makes no change, so the title bar does not flicker while the user
                // drags.
                case HIDDEN:
                    showPanel();
                    if (!drawerOpen) {
                        hideMapOverlays();
                    }
                    break;
                default:
                    showPanel();
                    break;
            }
        }
    };
    /**
     * Attached to the cluster panel in onCreateView. When that panel hides, a pending media panel
     * restore runs first; otherwise selections are cleared unless the pin panel took its place.
     */
    private SlidingUpPanelLayout.PanelSlideListener mediaPanelListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    if (drawerOpen) {
                        drawerOpen = false;
                        mediaPanel.showAnchored();
                    } else {
                        // clusterHideRequested means showPinInfo hid this panel for a pin, so the
                        // pin selection that was just made is kept.
                        if (!clusterHideRequested) {
                            hideMapOverlays();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Callbacks from the pin panel: deleting, commenting, reporting, sharing, editing and opening
     * media of a pin.
     */
    private GroupPinSlidingUpPanel.PinListener pinPanelListener = new GroupPinSlidingUpPanel.PinListener() {
        @Override
        public float getSpeed(long checkInLocationID) {
            return GroupViewManager.speedOf(locationsById, checkInLocationID);
        }

        // Asks for confirmation, then deletes on the server; on success the pin is removed
        // locally, both panels are refilled, and the pin panel closes if it shows that pin. A
        // failure shows the resolved error.
        @Override
        public void onPinMore(final GroupPinSlidingUpPanel panel, final Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();

                            PointShareApi.deletePin(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError err, Pin pin) {
                                    // The reply can arrive after the fragment has been detached,
                                    // so it is checked again here.
                                    if (!isAdded()) return;

                                    if (err == null) {
                                        removePin(pin, true);

                                        mediaPanel.setData(currentGroup, pins.values(), showDrawings ? drawingList : drawings.values(),
                                                showRoutes ? routeList : routes.values(), mediaMap.values(), members.values());

                                        chatPanel.setData(members.values(), chats.values(), pins, drawings, routes, mediaMap);
                                        // The panel closes only when the deleted pin is the one it
                                        // shows, so deleting another pin leaves it open.
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(pin)) {
                                            pinPanel.hidePin();
                                        }
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), err);
                                    }
                                }
                            });
                        }
                    }).show();
        }

        // On success, the pin panel's member list is updated and a dialog with the success title
        // and message is shown; a failure shows the resolved error.
        @Override
        public void onCommentDelete(final GroupPinSlidingUpPanel panel, final Pin pin, CommentItem comment) {
            PointShareApi.deleteComment(pin, comment, new PairResultCallback<Pin, CommentItem>() {
                @Override
                public void onResult(ApiError err, Pin pin, CommentItem ci) {
                    if (!isAdded()) return;

                    if (err == null) {
                        pinPanel.updateMembers(pin, members.values());
                        String title = getString(R.string.delete_comment_title);
                        String message = getString(R.string.msg_delete_comment_successfully);
                        DialogHelper.showErrorDialog(requireContext(), title, message);
                    } else {
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_comment_failed), err);
                    }
                }
            });
        }

        // Builds one preview item per media with a title of the form time plus "(i/n)". With three
        // media and the second one selected, the titles end in (1/3), (2/3) and (3/3) and the
        // preview opens at index 1; when no media equals the selected one, it opens with -1.
        @Override
        public void onMediaMore(GroupPinSlidingUpPanel panel, Pin pin, GroupMedia[] medias, GroupMedia selectedMedia) {
            ThreadChecker.check();
            if (!isAdded()) return;
            ArrayList<PreviewItem> preItems = new ArrayList<>();
            int selectedIdx = -1;
            for (int i = 0; i < medias.length; i++) {
                GroupMedia m = medias[i];
                GroupInfo g = GroupInfo.findById(pin.getGroupId());
                // The group name is null when no GroupInfo matches the pin's group id.
                String groupName = g != null ? g.getName() : null;

                String pinTitle = TimeUtils.formatDate(m.getTime(), "yyyy-MM-dd HH:mm") + " (" + (i + 1) + "/" + medias.length + ")";
                PreviewItem item = new PreviewItem(i, groupName, pinTitle, pin.getCaption(), pin.getLocation(), m, false);
                preItems.add(item);
                if (m.equals(selectedMedia)) {
                    selectedIdx = i;
                }
            }

            // The preview gets owner rights when the pin's owner id equals the id of
            // currentGroup2.
            boolean isOwner = pin.getOwnerId() == currentGroup2.getId();
            PreviewFragment.show(selectedIdx, currentGroup2, isOwner, preItems.toArray(new PreviewItem[0]));
        }

        // Opens the check-in members dialog through showPinDetail, which does nothing while that
        // dialog is already open.
        @Override
        public void onCheckInMembersClick(Pin pin) {
            ThreadChecker.check();
            showPinDetail(pin);
        }

        // Records a text line for the manual check-in through fetchRouteInBackground; an unknown
        // member gives an empty name.
        @Override
        public void onPinCheckIn(Pin pin, CommentItem comment) {
            Member me = members.get(comment.getUserId());
            String name = me != null ? me.getName() : "";
            String msg = name + " 在「" + pin.getName() + "」手動簽到 [" + pin.getId() + "]";
            fetchRouteInBackground(currentGroup2.getId(), comment.getUserId(), msg);
        }

        // Returns false for an empty address, without any request; otherwise it starts either the
        // report dialog, when editing is true, or a plain comment, and returns true.
        @Override
        public boolean onPinReport(final GroupPinSlidingUpPanel panel, final Pin pin, String address, boolean editing) {
            ThreadChecker.check();
            if (!isAdded()) return false;
            if (address.length() == 0) {
                return false;
            }
            if (editing) {
                GroupViewManager.showReportDialog(requireContext(), pin, address, new GroupViewManager.PinCommentListener() {
                    @Override
                    public void onReported(Pin gp, final CommentItem comment) {
                        ThreadChecker.check();
                        pinPanel.updateMembers(gp, members.values());
                        Member me = members.get(comment.getUserId());
                        String name = me != null ? me.getName() : "";
                        String msg = name + " 在測速照相快速報錯 [" + gp.getId() + "]";
                        fetchRouteInBackground(currentGroup2.getId(), comment.getUserId(), msg);
                    }
                });
            } else {
                // Adding a comment refreshes the panel's member list and records a text line on
                // success; a failure shows the resolved error.
                PointShareApi.addComment(pin, address, new CommentCallback<Pin>() {
                    @Override
                    public void onResult(ApiError err, Pin pin, CommentItem citem) {
                        ThreadChecker.check();
                        if (!isAdded()) return;

                        if (err == null) {
                            pinPanel.updateMembers(pin, members.values());
                            Member me = members.get(citem.getUserId());
                            String name = me != null ? me.getName() : "";
                            String msg = name + " 在📍創建一個新的評論 [" + pin.getId() + "]";
                            fetchRouteInBackground(currentGroup2.getId(), citem.getUserId(), msg);
                        } else {
                            DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_add_group_pin_comment_failed), err);
                        }
                    }
                });
            }
            return true;
        }

        // Opens the share popup; its "others" option sends the pin's share link as plain text
        // through the system chooser.
        @Override
        public void onPinShare(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;

            GroupSharePopup popup = new GroupSharePopup(requireContext(), contentHost, currentGroup2, currentGroup, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, pin.getShareLink());

                    startActivity(Intent.createChooser(intent, getString(R.string.point_share_link_title)));
                }
            });

            popup.show(getView());
        }

        // Opens the pin editor with the current camera, retargeted at the pin's location.
        @Override
        public void onPinEdit(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;
            drawPinInfo(pin);
        }
    };
    /**
     * Callbacks from the cluster panel; they mirror the pin panel's delete, edit, share and click
     * actions.
     */
    private GroupClusterSlidingUpPanel.ClusterListener clusterPanelListener = new GroupClusterSlidingUpPanel.ClusterListener() {
        @Override
        public void onPinDelete(final GroupClusterSlidingUpPanel panel, final Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();

                            PointShareApi.deletePin(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError err, Pin pin) {
                                    if (!isAdded()) return;

                                    if (err == null) {
                                        removePin(pin, true);
                                        // The deleted pin is also taken out of the cluster panel's
                                        // own list, which is not refilled from pins.
                                        clusterPanel.removePoint(pin);

                                        mediaPanel.setData(currentGroup, pins.values(), showDrawings ? drawingList : drawings.values(),
                                                showRoutes ? routeList : routes.values(), mediaMap.values(), members.values());
                                        chatPanel.setData(members.values(), chats.values(), pins, drawings, routes, mediaMap);
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(pin)) {
                                            pinPanel.hidePin();
                                        }
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), err);
                                    }
                                }
                            });
                        }
                    }).show();
        }

        // The panel marks pins that are currently pinned in the tracker.
        @Override
        public boolean hasPin(long pointId) {
            return routeManager.isPinned(pointId);
        }

        // Opens the editor and closes the cluster panel.
        @Override
        public void onPinEdit(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;

            drawPinInfo(pin);
            clusterPanel.hidePanel();
        }

        @Override
        public void onPinShare(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;

            GroupSharePopup popup = new GroupSharePopup(requireContext(), contentHost, currentGroup2, currentGroup, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, pin.getShareLink());

                    startActivity(Intent.createChooser(intent, getString(R.string.point_share_link_title)));
                }
            });

            popup.show(getView());
        }

        // Example: the first tap on a pin that is not pinned passes a null state, so showPinInfo
        // only pins it and moves the camera if needed; a tap on the already pinned pin opens the
        // pin panel anchored.
        @Override
        public void onPinClick(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;

            boolean selected = routeManager.isPinned(pin.getId());
            showPinInfo(pin, false, selected ? SlidingUpPanelLayout.PanelState.ANCHORED : null, true);
        }
    };
    /**
     * Click handler shared by the screen's buttons; it dispatches on the view id.
     */
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ThreadChecker.check();

            int id = v.getId();
            // The back button passes false, so open panels do not consume this press and the mode
            // unwinding starts at once.
            if (id == R.id.fl_back) {
                handleBackPress(false);
                return;
            }

            if (id == R.id.fl_show_all_member) {
                zoomToMembers();
            } else if (id == R.id.fl_position) {
                long memberID = currentGroup.getId();
                Member m = members.get(memberID);
                if (m == null) return;
                MapMarker marker = clusterItems.get(memberID);
                if (marker == null) return;
                if (routeManager.isSelected(memberID)) {
                    setNorthUp(!isFlagSet());
                } else {
                    showMemberInfo(m, true, false);
                }
            } else if (id == R.id.fl_more) {
                chatPanel.closeMenu();
                mediaPanel.showAnchored();
            } else if (id == R.id.fl_position_sharing) {
                // Starts or stops location sharing for this group; see toggleLocationSharing.
                toggleLocationSharing();
            } else if (id == R.id.fl_check_in) {
                showCheckInList();
            } else if (id == R.id.fl_search_loc) {
                // Opening the search view also changes the action bar, which refreshActionBar
                // rebuilds.
                locationSearchView.setVisibility(View.VISIBLE);
                refreshActionBar();
            } else if (id == R.id.fl_audio_guide) {
                showAudioGuideList();
            } else if (id == R.id.fl_map_switch) {
                toggleMapType();
            } else if (id == R.id.img_bulletin_board) {
                BulletinBoardFragment.newInstance(currentGroup, currentGroup2, false);
            } else if (id == R.id.fl_auto_tracking) {
                // The tracking button reopens tracking mode and hides itself; refreshActionBar
                // decides whether it comes back.
                startTracking();
                autoTrackingLayout.setVisibility(View.GONE);
            } else if (id == R.id.fl_chat) {
                // In a channel, users who are neither owner nor administrator can only close the
                // chat panel. The close path also clears the new-message indicator and the badge.
                MemberStatus role = currentGroup2.getRole();
                // In a channel only the owner and administrators can open the chat
                if (chatPanel.isShowing()
                        || currentGroup2.getType() == GroupType.CHANNEL && role != MemberStatus.OWNER && role != MemberStatus.ADMINISTRATOR) {
                    chatPanel.hide();
                    chatPanel.setNewMsgIndicator(false);
                    cropTextView.setVisibility(View.GONE);
                } else {
                    chatPanel.show();
                    refreshActionBar();
                }
            }
        }
    };
    /**
     * Picking a member in the popup does nothing when that member has no marker; otherwise the
     * popup closes and the member is selected with an animated camera move.
     */
    private GroupMemberPopup.OnMemberSelectListener pinLoadListener = new GroupMemberPopup.OnMemberSelectListener() {
        @Override
        public void onMemberSelected(GroupMemberPopup pop, Member member) {
            ThreadChecker.check();

            MapMarker m = clusterItems.get(member.getId());
            if (m == null) {
                return;
            }
            groupAdapter.dismiss();
            showMemberInfo(member, true, false);
        }
    };


    // map operator


    private GroupMediaSlidingUpPanel.GroupMediaListener mediaListener = new GroupMediaSlidingUpPanel.GroupMediaListener() {

        // Opens the date range panel. A new range replaces any existing date filter, so at most
        // one date item exists; its label has the form "MM.dd-MM.dd". Then all filters are applied
        // again.
        @Override
        public void onFilterClick() {
            new DateFilterPanel(requireContext(), contentHost, new DateFilterPanel.DateRangeListener() {
                @Override
                public void onDateRangeSelected(long startDate, long endDate) {
                    ThreadChecker.check();
                    if (!isAdded()) {
                        return;
                    }
                    // The first date-type item found is the one removed.
                    FilterItem existingDate = null;
                    for (FilterItem item : mediaPanel.getSearchItems()) {
                        if (item.getType().equals(FilterItem.FilterType.TYPE_DATE)) {
                            existingDate = item;
                            break;
                        }
                    }
                    if (existingDate != null) {
                        mediaPanel.removeSearchItem(existingDate);
                    }

                    String startDateStr = TimeUtils.format(startDate, "MM.dd");
                    String endDateStr = TimeUtils.format(endDate, "MM.dd");
                    existingDate = new FilterItem(startDateStr + "-" + endDateStr, startDate, endDate, true, true);
                    mediaPanel.addSearchItem(existingDate);

                    // 7 sets bits 1, 2 and 4, so loadMapData fetches points, routes and drawings.
                    applyFilters(7);
                }
            }).show(getView());

        }

        // Opens the add popup; uploaded media come back through mediaUploadListener.
        @Override
        public void onSearchClick() {
            new GroupAddPopup(requireContext(), contentHost, mediaUploadListener).show(getView());
        }

        // Opens the tracking info popup for the tapped item together with the Bundle kept from
        // onCreate.
        @Override
        public void onItemClick(GroupMediaSlidingUpPanel source, GroupMemberInfo info) {
            new TrackingInfoPopup2(requireContext(), contentHost, savedState, info).show(getView());
        }

        // The panel's selection queries and cursors are answered from the tracker, so the list
        // marks exactly what the map shows.
        @Override
        public boolean isRouteSelected(long id) {
            return routeManager.isRouteShown(id);
        }

        @Override
        public Long getPinCursor() {
            return routeManager.getSelectedPinId();
        }

        @Override
        public boolean isPostSelected(long id) {
            return routeManager.isPostShown(id);
        }

        @Override
        public Long getRouteCursor() {
            return routeManager.getSelectedRouteId();
        }

        // Challenges are never reported as selected, and their cursor is always null.
        @Override
        public boolean isChallengeSelected(long id) {
            return false;
        }

        @Override
        public Long getChallengeCursor() {
            return null;
        }

        @Override
        public boolean isDrawingSelected(long id) {
            return routeManager.isDrawingShown(id);
        }

        @Override
        public Long getPostCursor() {
            return routeManager.getSelectedPostId();
        }

        @Override
        public Long getDrawingCursor() {
            return routeManager.getSelectedDrawingId();
        }

        @Override
        public boolean isPinSelected(long id) {
            return routeManager.isPinShown(id);
        }

        // Challenge and post actions coming from the panel have no effect on this screen.
        @Override
        public void onChallengeOpen(GroupMediaSlidingUpPanel source, Challenge challenge) {}

        @Override
        public void onChallengeShare(GroupMediaSlidingUpPanel source, Challenge challenge) {

        }

        @Override
        public void onChallengeDelete(GroupMediaSlidingUpPanel source, Challenge challenge) {

        }

        @Override
        public void onChallengeLongPress(GroupMediaSlidingUpPanel source, Challenge challenge) {

        }

        @Override
        public void onChallengeEdit(GroupMediaSlidingUpPanel source, Challenge challenge) {

        }

        @Override
        public void onPostOpen(GroupMediaSlidingUpPanel source, GroupPost groupPost) {

        }

        @Override
        public void onPostShare(GroupMediaSlidingUpPanel source, GroupPost groupPost) {

        }

        @Override
        public void onPostDelete(GroupMediaSlidingUpPanel source, GroupPost groupPost) {

        }

        @Override
        public void onPostLongPress(GroupMediaSlidingUpPanel source, GroupPost groupPost) {

        }

        @Override
        public void onPostEdit(GroupMediaSlidingUpPanel source, GroupPost groupPost) {

        }

        // Builds preview items named after each uploader, with null for unknown members, and opens
        // at the selected media or at -1. Leader rights are given when the pin's creator id equals
        // currentGroup's user id.
        @Override
        public void onPinMediaListClick(GroupMediaSlidingUpPanel source, Pin pin, GroupMedia selected,
                                             MediaItemInfo[] items) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            ArrayList<PreviewItem> previewItems = new ArrayList<>();
            int startIndex = -1;

            for (int i = 0; i < items.length; i++) {
                GroupMedia media = items[i].getMedia();
                // The title is the media time followed by "(i/n)", so the third of four items ends
                // in "(3/4)".
                String timeText = TimeUtils.format(media.getTime(), "yyyy-MM-dd HH:mm")
                        + " (" + (i + 1) + "/" + items.length + ")";
                Member member = members.get(items[i].getMemberId());
                String name;
                if (member != null) {
                    name = member.getName();
                } else {
                    name = null;
                }
                PreviewItem item = new PreviewItem(i,
                        name,
                        timeText,
                        items[i].getMediaUrl(),
                        items[i].getPreviewUrl(),
                        media,
                        false);
                previewItems.add(item);

                if (media.equals(selected)) {
                    startIndex = i;
                }
            }
            boolean isLeader = pin.getCreatorId().longValue() == currentGroup.getUserId();

            PreviewFragment.show(startIndex, currentGroup2, isLeader, previewItems.toArray(new PreviewItem[0]));
        }

        // The panel's values feed loadMapData by position, type 7: showDrawings becomes isMine,
        // showPins isBounds, showRoutes drafts, showMedia isToday, drawingId startTime and routeId
        // endTime.
        @Override
        public void onFilterChanged(boolean showDrawings,
                                    boolean showPins,
                                    boolean showRoutes,
                                    boolean showMedia,
                                    long drawingId,
                                    long routeId,
                                    ArrayList<String> types) {
            // pinsLoaded takes the showPins value, so later camera idles rerun the filters while
            // it is true.
            pinsLoaded = showPins;
            loadMapData(7,
                    showDrawings,
                    pinsLoaded,
                    showRoutes,
                    showMedia,
                    drawingId,
                    routeId,
                    types);
        }

        // Opens the pin editor and closes the media panel.
        @Override
        public void onPinEdit(GroupMediaSlidingUpPanel source, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            drawPinInfo(pin);
            mediaPanel.hidePanel();
        }

        // Passing a null state pins the pin and moves the camera if needed, but does not open the
        // pin panel.
        @Override
        public void onPinMediaClick(GroupMediaSlidingUpPanel source, Pin pin, GroupMedia groupMedia) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            // Passing true for preview collapses an expanded chat panel.
            showPinInfo(pin, false, null, true);
        }

        // As in the cluster panel: a pin that is already shown opens the pin panel anchored, and
        // any other pin is only selected.
        @Override
        public void onPinOpen(GroupMediaSlidingUpPanel source, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            boolean showed = routeManager.isPinShown(pin.getId());
            showPinInfo(pin, false, showed ? SlidingUpPanelLayout.PanelState.ANCHORED : null, true);
        }

        // Same confirm-and-delete flow as the pin panel, through PointShareApi.delete. On success
        // the pin panel closes only when it is open on the deleted pin.
        @Override
        public void onPinDelete(GroupMediaSlidingUpPanel source, final Pin pin) {
            ThreadChecker.check();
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
                                public void onResult(ApiError error, Pin pin) {

                                    if (!isAdded()) {
                                        return;
                                    }

                                    if (error == null) {
                                        removePin(pin, true);
                                        mediaPanel.setData(
                                                currentGroup,
                                                pins.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                showRoutes ? routeList : routes.values(),
                                                mediaMap.values(),
                                                members.values());
                                        chatPanel.setData(members.values(),
                                                chats.values(),
                                                pins,
                                                drawings,
                                                routes,
                                                mediaMap);
                                        if (!pinPanel.isPanelHidden()) {
                                            Pin currentPin =
                                                    pinPanel.getCurrentPin();
                                            if (currentPin != null && currentPin.equals(pin)) {
                                                pinPanel.hidePanel();
                                            }
                                        }
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(),
                                                getString(R.string.msg_delete_group_pin_failed),
                                                error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        // Shares the pin's share URL through the share popup or the system chooser.
        @Override
        public void onPinShare(GroupMediaSlidingUpPanel source, final Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            new GroupSharePopup(requireContext(), contentHost, currentGroup2, currentGroup, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    // This share uses getShareUrl, while the pin and cluster panel shares use
                    // getShareLink.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, pin.getShareUrl());
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.point_share_link_title)));
                }
            }).show(getView());
        }

        // Switches to route-editor mode (8) with the stored route loaded: its own polylines are
        // hidden so only the editor's line shows, its color and points go into the editor, its
        // name into the title, and the camera fits all its points.
        @Override
        public void onRouteEdit(GroupMediaSlidingUpPanel source, final Route original) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            // The stored instance is used, not the panel's argument; a route no longer in routes
            // is ignored.
            final Route route = routes.get(original.getId());
            if (route == null) {
                return;
            }

            // Setting editingRoute makes saveRoute update this route instead of creating a new
            // one.
            editingRoute = route;
            hideMapOverlays();

            // The hidden polylines are shown again by a successful or failed save or by a back
            // press.
            ArrayList<MapPolyline> cache = markerCache.get(route.getId());
            if (cache != null) {
                for (MapPolyline polyline : cache) {
                    polyline.setVisible(false);
                }
            }

            createRouteView.reset();
            // A color string that fails number parsing is printed and the editor keeps its current
            // color.
            try {
                createRouteView.setRouteColor(Color.parseColor(route.getColor()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The bounds include every point of the route, including (0, 0) separators, unlike
            // showRoute which skips them.
            PinFilter.LatLngBoundsBuilder builder = new PinFilter.LatLngBoundsBuilder();
            ArrayList<GeoPoint> routePoints = route.getPoints();
            GeoPoint[] points = new GeoPoint[routePoints.size()];
            for (int j = 0; j < routePoints.size(); j++) {
                points[j] = routePoints.get(j);
                builder.include(points[j]);
            }
            createRouteView.setRoutePoints(points);

            actionBarTitle = route.getName();
            // Assigning 8 replaces every other bit, including north-up (0x20).
            mapMode = 8;
            refreshActionBar();

            mediaPanel.hidePanel();

            // get best fit
            if (map != null) {
                PinFilter filter = builder.build();
                // Padding is one fifth of the shorter side: a 1080 by 1920 map view gives 216
                // pixels.
                int reference = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;

                map.moveCamera(CameraUpdateFactory.newLatLngBounds(filter, reference));

            }
        }

        // Shares the stored route's URL; a route missing from routes is ignored.
        @Override
        public void onRouteShare(GroupMediaSlidingUpPanel source, Route route) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            final Route target = routes.get(route.getId());
            if (target == null) {
                return;
            }

            new GroupSharePopup(requireContext(), contentHost, currentGroup2, currentGroup, target, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_link_title));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, target.getShareUrl());
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.route_share_link_title)));
                }
            }).show(getView());
        }

        // Deletes the stored route after confirmation; on success the route leaves the map, the
        // tracker and both panels.
        @Override
        public void onRouteDelete(GroupMediaSlidingUpPanel source, final Route route) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            final Route target = routes.get(route.getId());
            if (target == null) {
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
                            RouteShareApi.delete(target, new ChangeCallback<Route>() {
                                @Override
                                public void onResult(ApiError error, Route route) {

                                    if (!isAdded()) {
                                        return;
                                    }

                                    if (error == null) {
                                        deleteRoute(route);
                                        mediaPanel.setData(
                                                currentGroup,
                                                pins.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                showRoutes ? routeList : routes.values(),
                                                mediaMap.values(),
                                                members.values());
                                        chatPanel.setData(members.values(),
                                                chats.values(),
                                                pins,
                                                drawings,
                                                routes,
                                                mediaMap);
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(),
                                                getString(R.string.msg_delete_group_route_failed),
                                                error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        // Toggles the route: a shown route is taken out of the tracker's hidden set through
        // removeRouteMarker, which removes its polylines through the listener, and any other route
        // is shown and fitted.
        @Override
        public void onRouteOpen(GroupMediaSlidingUpPanel source, Route route) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            final Route original = routes.get(route.getId());
            if (original == null) {
                return;
            }

            long id = original.getId();

            // isRouteShown and removeHidden work on the same tracker set that addHidden fills.
            if (routeManager.isRouteShown(id)) {
                removeRouteMarker(original);
            } else {
                showRoute(original);
            }

        }

        // Deletes the stored drawing after confirmation and refreshes both panels on success.
        @Override
        public void onDrawingDelete(GroupMediaSlidingUpPanel source, Drawing drawing) {

            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            final Drawing target = drawings.get(drawing.getId());
            if (target == null) {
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
                            DrawingShareApi.delete(target, new ChatItem<Drawing>() {
                                @Override
                                public void onResult(ApiError error, Drawing chatItem) {

                                    if (!isAdded()) {
                                        return;
                                    }

                                    if (error == null) {
                                        deleteDrawing(chatItem);
                                        mediaPanel.setData(
                                                currentGroup,
                                                pins.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                showRoutes ? routeList : routes.values(),
                                                mediaMap.values(),
                                                members.values());
                                        chatPanel.setData(members.values(),
                                                chats.values(),
                                                pins,
                                                drawings,
                                                routes,
                                                mediaMap);
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(),
                                                getString(R.string.msg_delete_group_drawing_failed),
                                                error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        // Toggles the drawing: a shown drawing loses its focus, and any other drawing is selected
        // and the camera fits it.
        @Override
        public void onDrawingOpen(GroupMediaSlidingUpPanel source, Drawing drawing) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            Drawing target = drawings.get(drawing.getId());
            if (target == null) {
                return;
            }

            long id = target.getId();

            if (routeManager.isDrawingShown(id)) {
                unhighlightDrawing(target);
            } else {
                focusDrawing(target);
            }
        }

        // Shares the stored drawing's URL; a drawing missing from drawings is ignored.
        @Override
        public void onDrawingShare(GroupMediaSlidingUpPanel source, Drawing drawing) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            final Drawing target = drawings.get(drawing.getId());
            if (target == null) {
                return;
            }

            new GroupSharePopup(requireContext(), contentHost, currentGroup2, currentGroup, target, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.drawing_share_link_title));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, target.getShareUrl());
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.drawing_share_link_title)));
                }
            }).show(getView());
        }
    };


    /*
     * Group map screen: field declarations and the callbacks for map, list,
     * chat and data events.
     */
    private ImageView bottomIcon;
    /**
     * The show-all-members button. A camera move shows it (unless zoomToMembers is animating or
     * bit 2 is set), and zoomToMembers hides it again.
     */
    private FrameLayout firstFrame;

    /**
     * Detail dialog from showPinDetail; isDialogShowing tests it, and comment events refresh it
     * while it shows the commented pin.
     */
    private CheckInListDialog dialog;

    /**
     * True while zoomToMembers animates, so its own camera moves do not bring the show-all button
     * back.
     */
    private boolean isAnimatingCamera = false;
    /**
     * True when the last loadMapData asked for points with at least one filter active;
     * pinReloadCallback then reapplies the point filter after a full reload.
     */
    private boolean showPoints = false;

    /**
     * After an upload from the add popup, a filter item titled with the media id is added and the
     * filters are applied again; when that item reports itself selected, applyFilters puts its
     * title into the id list.
     */
    private MediaUploadListener mediaUploadListener = new MediaUploadListener() {
        @Override
        public void onMediaUploaded(String mediaId) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            FilterItem filterItem = new FilterItem(mediaId, true, true);
            mediaPanel.addItem(filterItem);

            applyFilters(7);
        }
    };

    /**
     * Member list reply used for load, refresh and subscription; errors are ignored and the
     * current members stay as they are.
     */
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

    /**
     * Full chat list reply; refreshChats reconciles chats with it.
     */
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

    /**
     * Full bulletin list reply; the bulletins map is replaced by it.
     */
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

    /**
     * Full pin list reply. Only pins listed both in the post's content items and in the result are
     * kept, in content order, using the result's instances. Example: content [A, B, C] and result
     * [C, A, D] give [A, C], so B is removed and D is never added.
     */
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

                // refreshPins adds new pins, removes missing ones and refills the panels.
                refreshPins(pinList2);
            }

            // An active point filter is applied again so filtered views survive a full reload.
            if (showPoints) {
                applyFilters(1);
            }

            // Opens the pin requested by newInstance when the map became ready before the pin
            // arrived; clearing firstGroupId keeps it from opening twice.
            if (firstGroupId != null && map != null) {
                for (Pin request : pins.values()) {
                    if (request.getId() == firstGroupId.longValue()) {
                        firstGroupId = null;
                        showPinInfo(request, true, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
                        break;
                    }
                }
            }
        }
    };


    /**
     * Full route list reply, narrowed to the post's content order like the pin list. The
     * two-argument refreshRoutesView reconciles the routes map, then an active route filter is
     * applied again and a pending focus route is shown.
     */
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

            // The focus route is shown only once the map exists; otherwise initMapFunction shows
            // it.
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

    /**
     * Full drawing list reply, narrowed to the post's content order. refreshDrawings reconciles
     * the drawings map, then an active drawing filter is applied again and a pending focus drawing
     * is fitted.
     */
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

            if (drawingIdToFocus != null && map != null) {
                for (Drawing drawing : drawings.values()) {
                    if (drawing.getId() == drawingIdToFocus.longValue()) {
                        drawingIdToFocus = null;
                        focusDrawing(drawing);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Pin reply from the filtered fetch in loadMapData. It is narrowed like a full reload and
     * reconciled with refreshPins, without reapplying filters, which would start another fetch.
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

    /**
     * Route reply from the filtered fetch. The narrowed routes are appended to routeList, which
     * loadMapData emptied, and only the media panel is refilled; the routes map and the polylines
     * stay as they were.
     */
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

                GroupMapFragment.this.routeList.addAll(made);
                refreshRoutesView(made);
            }
        }
    };

    /**
     * Drawing reply from the filtered fetch; it is appended to drawingList, and the routes map and
     * the drawing overlays stay unchanged.
     */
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

                GroupMapFragment.this.drawingList.addAll(made);
                refreshDrawingsView(made);
            }
        }
    };

    /**
     * Keeps the Group3 marked current among the listed items as selectedItem; when none is marked
     * current, the previous value stays. refreshActionBar uses it to decide where the tracking
     * button appears.
     */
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
                        if (group2.isCurrent()) {
                            selectedItem = group2;
                        }
                    }
                }
            }
        }
    };

    /**
     * Forwards tracking updates to the tracking view; locations are shown only while its tracking
     * state is 1.
     */
    private MapTrackingListener mapTrackingListener = new MapTrackingListener() {
        @Override
        public void onDurationUpdated(long duration) {
            createTrackingView.updateDuration(duration);
        }

        @Override
        public void onLocationUpdated(com.alrivel.doweing.challenge.GeoPoint location, float accuracy, long time) {
            if (location != null && createTrackingView.getTrackingState() == 1) {
                // The location is converted to the map kit GeoPoint type that the view expects.
                createTrackingView.updateLocation(false, new GeoPoint(location.getLatitude(), location.getLongitude()));
                createTrackingView.updateSpeed(location.getSpeed());
                createTrackingView.updateAccuracy(accuracy);
            }
        }
    };

    // map listeners
    private MapController.OnMapClickListener mapClickListener = new MapController.OnMapClickListener() {
        // A tap on the map clears pinned items unless a panel restore is pending, hides the
        // panels, collapses an expanded chat panel or else hides it, and removes the search marker
        // and route overlay.
        @Override
        public void onMapClick(GeoPoint geoPoint) {
            ThreadChecker.check();
            Logger.d(TAG, "onMapClick: " + geoPoint);

            if (!drawerOpen && !clusterHideRequested) {
                showMapOverlays();
            }

            // A media panel waiting to be restored (drawerOpen) and a cluster panel waiting to be
            // shown again are left alone.
            if (!drawerOpen) {
                mediaPanel.hidePanel();
            }
            if (!clusterHideRequested) {
                clusterPanel.hidePanel();
            }
            pinPanel.hidePanel();
            if (chatPanel.isExpanded()) {
                chatPanel.collapse();
            } else {
                chatPanel.hide();
                refreshActionBar();
            }

            removeRouteOverlay();
        }
    };

    /**
     * Long press works only in group map mode and after the marker layers exist. It clears
     * selections, reclusters, hides every panel, opens the post menu and vibrates for 30 ms.
     */
    private MapController.OnMapLongClickListener mapLongPressListener = new MapController.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(GeoPoint geoPoint) {
            ThreadChecker.check();
            if ((mapMode & 1) != 1) {
                return;
            }

            if (cameraMarkerLayer != null) {
                hideMapOverlays();

                refreshMarkers();

                hidePanels();

                showPostMoreMenu();
                vibrator.vibrate(30L);
            }
        }
    };

    /**
     * Camera move start. For reason 1, the selected member is cleared so the camera stops
     * following, bit 0x10 hides the chrome until idle, and follow mode is turned off; for other
     * reasons nothing happens while north-up is on.
     */
    private MapController.OnCameraMoveStartedListener cameraMoveStartedListener = new MapController.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            ThreadChecker.check();

            if (reason == 1) {
                refreshMapOverlays();

                // Bit 0x10 makes refreshActionBar hide the bar and the function controls, except
                // while creating a route.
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

            // The show-all button appears on camera moves unless zoomToMembers is animating or bit
            // 2 is set.
            if (!isAnimatingCamera && (mapMode & 2) != 2) {
                firstFrame.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Camera idle: pins are clustered again for the new zoom and bit 0x10 is cleared, which
     * restores the chrome.
     */
    private MapController.OnCameraIdleListener cameraIdleListener = new MapController.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            ThreadChecker.check();
            refreshMarkers();

            // -17 is ~0x10 in two's complement, so the AND clears only bit 0x10: 0x11 becomes
            // 0x01.
            andMapFlags(-17);

            if (!isFlagSet()) {
                refreshActionBar();
            }

            // With the visible-region filter on, the pin fetch runs again with the new camera
            // bounds.
            if (pinsLoaded) {
                applyFilters(7);
            }
        }
    };

    /**
     * The pin layer is asked first; || stops once it has handled the tap, so the member layer is
     * asked only otherwise.
     */
    private MapController.OnMarkerClickListener markerTapListener = new MapController.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            return (cameraMarkerLayer != null && cameraMarkerLayer.handleMarkerClick(marker))
                || (commentLayer != null && commentLayer.handleMarkerClick(marker));
        }
    };

    /**
     * A cluster tap in group map mode opens the cluster panel with the pins among the cluster's
     * markers (markers without a pin are skipped) and hides the other panels. Returning true
     * consumes the tap even in other modes.
     */
    private ClusterManager.OnClusterClickListener<MapMarker> clusterClickListener = new ClusterManager.OnClusterClickListener<MapMarker>() {
        @Override
        public boolean onClusterClick(Cluster<MapMarker> cluster) {
            Logger.d(TAG, "onClusterClick: " + cluster);

            if ((mapMode & 1) != 1) {
                return true;
            }

            hideMapOverlays();

            ArrayList<Pin> pinList = new ArrayList<>();
            for (MapMarker marker : cluster.getItems()) {
                if (marker.getPin() != null) {
                    pinList.add(marker.getPin());
                }
            }

            // A cluster of member markers only has no pins, so the cluster panel stays closed.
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

    /**
     * Registered as the layers' long click listener. In group map mode it opens the member info
     * dialog or the pin panel, and it always consumes the event.
     */
    private ClusterManager.OnClusterItemClickListener<MapMarker> clusterItemClickListener = new ClusterManager.OnClusterItemClickListener<MapMarker>() {
        @Override
        public boolean onClusterItemClick(MapMarker marker) {
            Logger.d(TAG, "onClusterItemClick: " + marker);

            if ((mapMode & 1) != 1) {
                return true;
            }

            switch (marker.type) {
                case TYPE_MEMBER:
                    showMemberInfo(marker.member, false, true);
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

    /**
     * Not assigned in the shown code.
     */
    private GroupController groupController;

    /**
     * Current speed camera popup. isConfirmDialogShowing tests it, and the geofence callbacks
     * update or dismiss it.
     */
    private DetailDialogView speedCamView;
    /**
     * Current audio guide dialog. isLoadingDialogShowing tests it, and new audio guide pins are
     * added to it while it is open.
     */
    private DetailDialogView audioGuideView;

    /**
     * Builds the info window for a tapped marker from the entries of both layers at that spot. The
     * pin layer's entries come first, and member-layer entries with the same key replace them
     * through putAll. The first member marker carrying a chat, pin, drawing, route or comment
     * becomes the window; null means no window.
     */
    private MapController.InfoWindowAdapter infoWindowAdapter = new MapController.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(com.zenlavik.fnmapkit.model.MapMarker mapMarker) {
            ThreadChecker.assertMainThread();
            if (cameraMarkerLayer == null || commentLayer == null)
                return null;

            LinkedHashMap<MapMarker, Object> returnMap = cameraMarkerLayer.getMarkersAt(mapMarker);

            Map<MapMarker, Object> commentMap = commentLayer.getMarkersAt(mapMarker);
            returnMap.putAll(commentMap);

            Set<MapMarker> iconKey = returnMap.keySet();
            for (MapMarker marker : iconKey) {
                Object currentObject = returnMap.get(marker);

                // Only member markers can produce a window; pin markers at the same spot are
                // skipped.
                if (marker.type == MapMarker.MarkerType.TYPE_MEMBER) {
                    if (currentObject == null) {
                        continue;
                    }

                    GroupItemView itemView;

                    if (currentObject instanceof Chat) {
                        Chat chat = (Chat) currentObject;

                        itemView = new GroupItemView(requireContext(), chat, new GroupItemView.ItemViewListener<Chat>() {
                            @Override
                            public void onClick(GroupItemView itemView, Chat item) {
                                // Tapping a picture chat calls removeChatFromMap, which opens the
                                // photo album of all stored chats at that picture.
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
                                focusDrawing(drawing);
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
                                // Tapping a point comment opens its pin collapsed; showPinInfo
                                // returns at once when the pin is no longer in pins.
                                if (item.getItemCategory() == ItemCategory.POINT) {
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
        // Sharing state changes redraw the action bar; a toast appears only when this group is
        // among the affected ids.
        @Override
        public void onSharingStopped(ArrayList<Long> groups) {
            refreshActionBar();
            if (groups.contains(currentGroup2.getId())) {
                String hint = getString(R.string.toast_sharing_stop);
                ToastHelper.makeText(requireContext(), hint, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onSharingStarted(ArrayList<Long> groups) {
            refreshActionBar();
            if (groups.contains(currentGroup2.getId())) {
                // The toast text has a ${GROUP_NAME} placeholder that is filled with the name of
                // currentGroup2.
                String hint = getString(R.string.toast_sharing_add_8h)
                        .replace("${GROUP_NAME}", currentGroup2.getName());
                ToastHelper.makeText(requireContext(), hint, Toast.LENGTH_SHORT).show();
            }
        }

        // Status updates are ignored by this screen.
        @Override
        public void onStatusUpdate(HashMap<Long, StatusInfo> states) {
        }
    };

    // endregion GroupChangeListener

    // region    RouteViewListener

    private CreateRouteView.RouteViewListener routeListener = new CreateRouteView.RouteViewListener() {
        // Callbacks from the route editor: opening the place search, hiding pins, recentering and
        // cancelling.
        @Override
        public void onStart(CreateRouteView view) {
            locationSearchView.setVisibility(View.VISIBLE);

            refreshActionBar();
        }

        // Hiding removes every pin marker without a refresh per pin; showing adds markers only for
        // pins that lack one and have a position. One recluster follows either way.
        @Override
        public void onPinsVisibilityChanged(CreateRouteView view, boolean show) {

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

        // Recenters on resolveCurrentPoint, the last GPS fix or the member's stored location; it
        // does nothing when neither exists.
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

        // Starts sharing for this group and records it as the tracked item; the sharing flag is
        // written to the group on a background task.
        @Override
        public void onStartSharing() {
            sessionManager2.startSharingFor(currentGroup2.getId());
            selectedItem = currentGroup2;

            new BackgroundTask2(new BackgroundTask() {
                @Override
                public void run() {
                    currentGroup2.setSharing(true);
                }
            }).start();
        }

        // Stops sharing, forgets the tracked item and clears the group's sharing flag in the
        // background.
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

        // Same toggle as the position button: the first press follows the user's marker, the next
        // toggles north-up.
        @Override
        public void onHeadingToggle(CreateTrackingView view) {

            long myId = currentGroup.getId();

            Member myLocation = members.get(myId);

            if (myLocation != null) {
                MapMarker myMarker = clusterItems.get(myId);

                if (myMarker != null) {
                    if (routeManager.isSelected(myId)) {
                        setNorthUp(!isFlagSet());
                    } else {
                        showMemberInfo(myLocation, true, false);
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

        // Calculates the tracked route, then creates it with the editor's color and the detail
        // dialog's title, falling back to its hint when the title is empty, and ends sharing for
        // the group.
        @Override
        public void onCalculateRoute() {

            sessionManager2.calculateRoute(new RouteCalcCallback() {
                @Override
                public void onRouteCalculated(ArrayList<GeoPoint> points, double distance, float speed, long interval) {
                    ThreadChecker.assertMainThread();
                    // get color
                    int color = createRouteView.getRouteColor();
                    // Drops the alpha byte from the ARGB string: 0xFF2196F3 gives "ff2196f3", then
                    // "2196f3", then "#2196f3". The color's alpha must be at least 0x10 so the
                    // string has eight digits.
                    String hex = "#" + Integer.toHexString(color).substring(2, 8);

                    // first logic, create the route
                    String detailTitle = getDetailDialog().getEditTitleText();
                    if (detailTitle.length() == 0)
                        detailTitle = getDetailDialog().getEditTitleHintText();

                    // The interval goes into the Integer slot and the hex color into the next
                    // String slot of createRoute.
                    createRoute(detailTitle, (int) interval, hex, points.toArray(new GeoPoint[0]));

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

        // Leaving the tracking view goes back one step, then shows the tracking button only while
        // tracking runs in the background for this group.
        @Override
        public void onHide() {

            // back action

            navigateBack();

            autoTrackingLayout.setVisibility(createTrackingView.getTrackingState() != 0
                    && createTrackingView.getVisibility() == View.GONE
                    && selectedItem != null && selectedItem.getId() == currentGroup2.getId()
                    ? View.VISIBLE : View.GONE);
        }

        // Same pin show and hide handling as in the route editor.
        @Override
        public void onPinsVisibilityChanged(CreateTrackingView view, boolean show) {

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
            if (bottom != oldBottom || firstLayout) {
                firstLayout = false;
                // The 28-pixel gap is added to the observed view's height: a 150-pixel title bar
                // gives a top margin of 178.
                int rightSpace = v.getHeight() + 28;

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
                params.topMargin = rightSpace;
                rootLayout.setLayoutParams(params);
            }

        }
    };

    // region    CircleListener

    private GeofenceListener<MediaItem> circleListener = new GeofenceListener<MediaItem>() {


        // Sorts entered geofence items by pin type. Check-in pins of this group are registered for
        // auto check-in while this group shares location, and are listed otherwise; audio guide
        // pins go to the guide list; the first unhandled speed camera gets a popup unless one is
        // already open.
        @Override
        public void onEnterItemCircle(ArrayList<MediaItem> items) {
            ThreadChecker.assertMainThread();
            ArrayList<MediaItem> visibleItems = new ArrayList<>();
            ArrayList<MediaItem> ttsItems = new ArrayList<>();
            MediaItem speedCamItem = null;
            String checkInTipMessage = null;

            for (MediaItem item : items) {
                // Every geofence item must carry a pin; one without a pin stops the whole batch
                // with an exception.
                if (item.pin == null)
                    throw new IllegalArgumentException("item.pin == null");

                Logger.debug(TAG, "onEnterItemCircle: item: " + item + ", distance: " + item.getDistance());

                if (item.pin.getPinType() == PinType.CHECK_IN) {
                    // Check-in pins that do not belong to currentGroup's id are skipped.
                    if (!GroupViewManager.isPinOfGroup(item.pin, currentGroup.getId()))
                        continue;

                    if (AccountManager.getInstance().getSharingGroupIds().contains(currentGroup2.getId())) {
                        registerPin(item.pin);
                        continue;
                    }

                    // Pins the user dismissed stay hidden until the dismissal is cleared.
                    if (viewManager.isDismissed(item.pin.getId()))
                        continue;

                    visibleItems.add(item);

                    String tplMessage = getString(R.string.msg_enter_check_in_range);
                    String placeName = item.pin.getPlaceName();
                    // ${PLACE} is filled with the pin's place name, or with an empty string when
                    // it has none; only the first check-in message of the batch is kept.
                    String message = tplMessage.replace("${PLACE}", (placeName != null ? placeName : ""));

                    if (checkInTipMessage == null)
                        checkInTipMessage = message;

                    // A notification is posted when the activity is not in the foreground, since
                    // the dialog would not be seen.
                    if (!MainActivity.isForeground()) {
                        showCheckInNotification(item.pin, placeName, message);
                    }

                } else if (item.pin.getPinType() == PinType.AUDIO_GUIDE) {

                    if (viewManager.isDismissed(item.pin.getId()))
                        continue;

                    ttsItems.add(item);

                } else if (item.pin.getPinType() == PinType.SPEED_CAM) {

                    if (!item.isHandled() && speedCamItem == null) {
                        speedCamItem = item;
                    }
                }
            }

            // Both lists are prepended to, so the newest pins come first, and their buttons fade
            // in when they were hidden.
            addMediaItems(visibleItems);
            enqueueSegments(ttsItems);

            // An open guide dialog gets the new pins appended; otherwise the dialog is opened with
            // the whole list.
            if (ttsItems.size() > 0) {
                if (isLoadingDialogShowing()) {
                    for (MediaItem item : ttsItems) {
                        ((AudioGuideItemView) (audioGuideView)).addPin(item.pin);
                    }
                } else {
                    showAudioGuideList();
                }
            }

            if (visibleItems.size() > 0) {
                if (isProgressDialogShowing()) {
                    for (MediaItem item : visibleItems) {
                        ((CheckInItemView) (checkInView)).addPin(item.pin);
                    }
                } else {
                    showCheckInList();
                }

                if (checkInTipMessage != null) {

                    // A busy dataManager is cancelled so the check-in message is queued without
                    // waiting.
                    if (dataManager.isBusy())
                        dataManager.cancel();

                    dataManager.enqueue(AppDataStore.DownloadType.CHECK_IN, checkInTipMessage);
                }
            }


            // Only one speed camera popup exists at a time.
            if (speedCamItem != null && !isConfirmDialogShowing()) {
                showSpeedCamPopup(speedCamItem, speedCamItem.getDistance());
            }

        }

        // Only speed cameras react while inside a circle. After the center is passed, a popup for
        // this pin is dismissed; before it, an open popup for this pin gets the current distance,
        // or a popup opens when none is open and the item is not yet handled.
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

                    if (passedCenter) {

                        // The popup closes only when it shows this item's pin, so a second camera
                        // nearby keeps its own popup.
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

        // Leaving a circle undoes what entering did: check-in pins leave the list and refresh the
        // open dialog, audio guide pins leave the guide list, and speed camera popups for the pin
        // close.
        @Override
        public void onLeftItemCircle(ArrayList<MediaItem> items) {
            ThreadChecker.assertMainThread();

            for (MediaItem item : items) {
                if (item.pin == null)
                    throw new IllegalArgumentException("item.pin == null");

                Logger.debug(TAG, "onLeftItemCircle: item: " + item);

                if (item.pin.getPinType() == PinType.CHECK_IN) {
                    removeSegmentById(item.id);

                    if (isProgressDialogShowing()) {
                        ((CheckInItemView) (checkInView)).refresh();
                    }

                } else if (item.pin.getPinType() == PinType.AUDIO_GUIDE) {
                    removeSpeedCamPin(item.id);

                } else if (item.pin.getPinType() == PinType.SPEED_CAM) {

                    Pin pin = null;

                    if (speedCamView != null)
                        pin = speedCamView.getPin();


                    if (isConfirmDialogShowing()) {

                        if (pin != null && pin.getId() == item.id) {
                            dismissConfirmDialog();
                        }
                    }

                    // Clearing handled lets the camera alert again the next time its circle is
                    // entered.
                    item.setHandled(false);
                }
            }
        }
    };

    // endregion CircleListener


    private ImageView statusIcon;
    /**
     * Marker of the last searched place; removeRouteOverlay takes it off the pin layer and sets it
     * back to null.
     */
    MapMarker searchMarker;
    private FrameLayout mapContainer;
    private MediaListController mediaListController;
    /**
     * Recorder shared through AudioRecorder.getInstance(); its events arrive at
     * audioRecorderListener.
     */
    AudioRecorder audioRecorder = AudioRecorder.getInstance();
    /**
     * Reclusters the pin markers on a new thread from snapshots taken here, on the calling thread.
     * Pins are clustered below zoom 18.640644, so zoom 15 clusters and zoom 19 does not. Nothing
     * happens until the map and the pin layer exist.
     */
    private void refreshMarkers() {
        ThreadChecker.check();
        // The previous worker is interrupted before its replacement starts.
        firstThread.interrupt();
        MarkerLayer layer = cameraMarkerLayer;
        if (map != null && layer != null) {
            // Copies are handed to the worker so later changes to pinMarkers or the pinned ids do
            // not reach a running pass.
            ArrayList<MapMarker> markers = new ArrayList<>(pinMarkers.values());
            ArrayList<Long> active = routeManager.getPinnedIds();
            // Pins are clustered below this zoom level
            boolean cluster = map.getCameraPosition().zoom < 18.640644;
            PinFilter filter = map.getState().getDisplayOptions().pinFilter;
            firstThread = new Thread(new ClusterPinsTask(this, markers, active, filter, layer, cluster));
            firstThread.start();
        }
    }

    private ArrayList<MediaItem> firstSearchList = new ArrayList<>();
    /**
     * Turns tracker changes into map changes; every handler ends by refreshing an open media panel
     * so its list marks match the map.
     */
    private SelectionTracker.Listener mapSelectionListener = new SelectionTracker.Listener() {
        // Routes entering the hidden set get polylines built if none are cached; leaving routes
        // lose their polylines unless the tracker still features them.
        @Override
        public void onHiddenChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            Iterator<Long> iterator;
            long routeID;
            Route routeObj;
            for (iterator = added.iterator(); iterator.hasNext();) {
                routeID = iterator.next();
                if (markerCache.get(Long.valueOf(routeID)) == null) {
                    routeObj = routes.get(Long.valueOf(routeID));
                    if (routeObj != null) {
                        getRouteOverlays(routeObj);
                    }
                }
            }
            for (iterator = removed.iterator(); iterator.hasNext();) {
                routeID = iterator.next();
                if (markerCache.get(Long.valueOf(routeID)) != null && !routeManager.isRouteFeatured(routeID)) {
                    routeObj = routes.get(Long.valueOf(routeID));
                    if (routeObj != null) {
                        hideRouteOverlays(routeObj);
                    }
                }
            }
            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }

        // Featured changes per kind. Added pins hide their own marker and are drawn highlighted;
        // added drawings get an overlay; added routes turn to the highlight color, or are built
        // first. Removed items go back: pins are unhighlighted and shown unless pinned, drawings
        // lose their overlay unless focused, routes take back their own color or lose their
        // polylines.
        @Override
        public void onFeaturesChanged(ArrayList<Long> membersAdded, ArrayList<Long> pinsAdded, ArrayList<Long> drawingsAdded, ArrayList<Long> routesAdded, ArrayList<Long> membersRemoved, ArrayList<Long> pinsRemoved, ArrayList<Long> drawingsRemoved, ArrayList<Long> routesRemoved) {
            boolean refreshMarkers = false;
            Iterator<Long> iterator;
            long pin, route;
            MapMarker mapPin;
            MapOverlay mapDrawing;
            Drawing drawing;
            Route routeObj;
            for (iterator = pinsAdded.iterator(); iterator.hasNext();) {
                pin = iterator.next();
                mapPin = pinMarkers.get(Long.valueOf(pin));
                // The isHighlighted check skips pins that are already highlighted, so they are not
                // processed twice.
                if (mapPin != null && !mapPin.isHighlighted()) {
                    mapPin.setVisible(false);
                    cameraMarkerLayer.setHighlighted(mapPin, true);
                    refreshMarkers = true;
                }
            }
            for (iterator = drawingsAdded.iterator(); iterator.hasNext();) {
                route = iterator.next();
                mapDrawing = clusterMap.get(Long.valueOf(route));
                if (mapDrawing == null) {
                    drawing = drawings.get(Long.valueOf(route));
                    if (drawing != null) {
                        getDrawingOverlay(drawing);
                    }
                }
            }
            Resources resources = getResources();
            // All featured routes share the dw_secondary color, the same one getRouteOverlays uses
            // for routes the tracker holds.
            int highlightColor = resources.getColor(R.color.dw_secondary);
            for (iterator = routesAdded.iterator(); iterator.hasNext();) {
                route = iterator.next();
                ArrayList<MapPolyline> list = markerCache.get(Long.valueOf(route));
                if (list != null) {
                    Iterator<MapPolyline> iterList = list.iterator();
                    while (iterList.hasNext()) {
                        ((MapPolyline) iterList.next()).setColor(highlightColor);
                    }
                } else {
                    routeObj = routes.get(Long.valueOf(route));
                    if (routeObj != null) {
                        getRouteOverlays(routeObj);
                    }
                }
            }
            for (iterator = pinsRemoved.iterator(); iterator.hasNext();) {
                pin = iterator.next();
                mapPin = pinMarkers.get(Long.valueOf(pin));
                if (mapPin != null && mapPin.isHighlighted()) {
                    // A pin that is still pinned keeps its own marker hidden, because the selected
                    // rendering shows it.
                    if (!routeManager.isPinned(pin)) {
                        mapPin.refreshVisibility();
                        refreshMarkers = true;
                    }
                    cameraMarkerLayer.setHighlighted(mapPin, false);
                }
            }
            for (iterator = drawingsRemoved.iterator(); iterator.hasNext();) {
                route = iterator.next();
                mapDrawing = clusterMap.get(Long.valueOf(route));
                if (mapDrawing != null && !routeManager.isFocused(route)) {
                    drawing = drawings.get(Long.valueOf(route));
                    if (drawing != null) {
                        removeDrawingOverlay(drawing);
                    }
                }
            }
            for (iterator = routesRemoved.iterator(); iterator.hasNext();) {
                route = iterator.next();
                ArrayList<MapPolyline> list = markerCache.get(Long.valueOf(route));
                if (list != null) {
                    routeObj = routes.get(Long.valueOf(route));
                    if (routeObj != null) {
                        if (routeManager.isRouteShown(Long.valueOf(route))) {
                            // A route that is still shown goes back to its stored color, a hex
                            // string such as "#2196f3".
                            int color = Color.parseColor(routeObj.getColor());
                            Iterator<MapPolyline> iterList = list.iterator();
                            while (iterList.hasNext()) {
                                ((MapPolyline) iterList.next()).setColor(color);
                            }
                        } else {
                            hideRouteOverlays(routeObj);
                        }
                    }
                }
            }
            // A single recluster covers all pin changes of this event.
            if (refreshMarkers) {
                refreshMarkers();
            }
            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }

        @Override
        public void onHighlightedChanged(ArrayList<Long> pinsAdded, ArrayList<Long> pinsRemoved) {
        }

        // Pinned pins hide their own marker and are drawn in the selected style; unpinned ones
        // return to normal unless they are still featured. One recluster follows when anything
        // changed.
        @Override
        public void onPinnedChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            Iterator it;
            MapMarker mapPin;
            long pin;
            boolean refreshMarkers = false;
            for (it = added.iterator(); it.hasNext();) {
                pin = (long) it.next();
                mapPin = pinMarkers.get(Long.valueOf(pin));
                if (mapPin != null && !mapPin.isExpanded()) {
                    mapPin.setVisible(false);
                    cameraMarkerLayer.setSelected(mapPin, true);
                    refreshMarkers = true;
                }
            }
            for (it = removed.iterator(); it.hasNext();) {
                pin = (long) it.next();
                mapPin = pinMarkers.get(Long.valueOf(pin));
                if (mapPin != null && mapPin.isExpanded()) {
                    if (!routeManager.isPinFeatured(pin)) {
                        mapPin.refreshVisibility();
                        refreshMarkers = true;
                    }
                    cameraMarkerLayer.setSelected(mapPin, false);
                }
            }
            if (refreshMarkers) {
                refreshMarkers();
            }
            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }

        // Focused drawings get an overlay when they have none; unfocused ones lose it unless the
        // tracker still features them.
        @Override
        public void onFocusedChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            Iterator it;
            long drawingID;
            MapOverlay mapDrawing;
            Drawing drawing;
            for (it = added.iterator(); it.hasNext();) {
                drawingID = (long) it.next();
                mapDrawing = clusterMap.get(Long.valueOf(drawingID));
                if (mapDrawing == null) {
                    drawing = drawings.get(Long.valueOf(drawingID));
                    if (drawing != null) {
                        getDrawingOverlay(drawing);
                    }
                }
            }
            for (it = removed.iterator(); it.hasNext();) {
                drawingID = (long) it.next();
                mapDrawing = clusterMap.get(Long.valueOf(drawingID));
                if (mapDrawing != null && !routeManager.isDrawingFeatured(drawingID)) {
                    drawing = drawings.get(Long.valueOf(drawingID));
                    if (drawing != null) {
                        removeDrawingOverlay(drawing);
                    }
                }
            }
            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }

        // Selected members are drawn selected in the member layer; deselected ones return to
        // normal.
        @Override
        public void onSelectedChanged(ArrayList<Long> added, ArrayList<Long> removed) {
            Iterator<Long> iterator;
            MapMarker comb;
            for (iterator = added.iterator(); iterator.hasNext();) {
                long key = iterator.next();
                comb = clusterItems.get(Long.valueOf(key));
                if (comb != null && !comb.isExpanded()) {
                    commentLayer.setSelected(comb, true);
                }
            }
            for (iterator = removed.iterator(); iterator.hasNext();) {
                long key = iterator.next();
                comb = clusterItems.get(Long.valueOf(key));
                if (comb != null && comb.isExpanded()) {
                    commentLayer.setSelected(comb, false);
                }
            }
            // North-up is tied to following the user's own marker, so losing that selection turns
            // it off.
            if (!routeManager.isSelected(currentGroup.getId()) && isFlagSet()) {
                setNorthUp(false);
            }
            if (!mediaPanel.isHidden()) {
                mediaPanel.refreshMediaList();
            }
        }
    };

    /**
     * Drawing surface callbacks: no screen point is mapped to a location here, and undo and redo
     * availability is forwarded to the toolbar.
     */
    private DrawerView.DrawerListener drawerListener = new DrawerView.DrawerListener() {
        @Override
        public GeoPoint getLocation(int x, int y) {
            return null;
        }

        @Override
        public void onDrawingFinished(DrawerView view) {
        }

        @Override
        public void onUndoRedoChanged(boolean canUndo, boolean canRedo) {
            if (drawingToolBar != null) {
                drawingToolBar.setUndoEnabled(canUndo);
                drawingToolBar.setRedoEnabled(canRedo);
            }
        }
    };

    /**
     * Toolbar actions: undo, redo and the tool index. Indexes 0 to 3 pick a pen color and switch
     * back to drawing; 4 switches to the eraser; any other index is ignored. Example: 2 draws with
     * dw_danger.
     */
    private DrawingToolBar.DrawingToolCallback toolbarListener = new DrawingToolBar.DrawingToolCallback() {
        @Override
        public void onUndo() {
            if (drawerView != null && drawerView.canUndo()) {
                drawerView.undo();
            }
        }

        @Override
        public void onColorSelected(int tool) {
            int color;
            switch (tool) {
                case 0:
                    color = R.color.dw_primary;
                    break;
                case 1:
                    color = R.color.dw_secondary;
                    break;
                case 2:
                    color = R.color.dw_danger;
                    break;
                case 3:
                    color = R.color.dw_safe;
                    break;
                case 4:
                    drawerView.setMode(DrawerView.DrawMode.ERASER);
                    return;
                default:
                    return;
            }
            drawerView.setMode(DrawerView.DrawMode.DRAW);
            drawerView.setPenColor(getResources().getColor(color));
        }

        @Override
        public void onRedo() {
            if (drawerView != null && drawerView.canRedo()) {
                drawerView.redo();
            }
        }
    };

    /**
     * A picked place clears selections, closes the search view, moves the camera there (zooming to
     * 15 if the zoom is outside 11 to 19), drops the previous overlay and marker, then sets the
     * new search marker.
     */
    private GroupLocationSearchView.LocationSearchListener locationSearchListener = new GroupLocationSearchView.LocationSearchListener() {
        @Override
        public void onLocationSelected(String name, GeoPoint location) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            hideMapOverlays();
            locationSearchView.setVisibility(View.GONE);
            refreshActionBar();
            moveCameraTo(location, true);
            // This must run before the new marker is assigned, because removeRouteOverlay clears
            // searchMarker.
            removeRouteOverlay();
            searchMarker = new MapMarker(location);
            refreshMarkers();
        }

        @Override
        public void onDismiss() {
            refreshActionBar();
        }
    };

    /**
     * Keeps the recording state in groupSettings and uploads finished clips, which are then sent
     * as chats.
     */
    AudioRecorderListener audioRecorderListener = new AudioRecorderListener() {
        @Override
        public void onProgress(int seconds) {
            ThreadChecker.check();
            // Progress writes the same seconds into duration and elapsed.
            groupSettings.duration = seconds;
            groupSettings.elapsed = seconds;
        }

        @Override
        public void onStart(AudioRecorder recorder) {
            ThreadChecker.check();
            // tooShort starts true at each recording; onStop uploads a clip only when it has been
            // cleared by then.
            groupSettings.recording = true;
            groupSettings.tooShort = true;
        }

        // At the recording limit, the file is moved to voice/tempAudio.wav when the folder exists
        // or can be made, any old copy is deleted and the rename works; otherwise the original
        // path is uploaded. Either way the upload result is queued and the pending media are sent.
        @Override
        public void onLimitReached(AudioRecorder recorder, String path) {
            ThreadChecker.check();
            File file = new File(path);
            File target = new File(MyApplication.dataPath + "voice/", "tempAudio.wav");
            if ((target.getParentFile().exists() || target.getParentFile().mkdirs())
                    && (!target.exists() || target.delete()) && file.renameTo(target)) {
                file = target;
            }
            groupSettings.recording = false;
            chatPanel.onRecordingEnded();
            groupSettings.elapsed = 0;
            // Only one audio clip may be pending at a time
            for (int i = 0; i < mediaList.size(); i++) {
                // Stepping i back after a removal re-checks the element that shifted into that
                // index: [audio, audio, photo] loses both audio items and keeps the photo.
                if (mediaList.get(i) instanceof AudioCache) {
                    mediaList.remove(i);
                    i--;
                }
            }
            MediaUploader.upload(new File[]{file}, new UploadCallback() {
                @Override
                public void onResult(ApiError error, ArrayList<GroupMedia> list) {
                    if (error != null) {
                        return;
                    }
                    // A single file was uploaded, so only the first result is used.
                    GroupMedia media = list.get(0);
                    activeGroup = media;
                    groupSettings.media = media;
                    // Only an AudioCache result is queued for sending.
                    if (activeGroup instanceof AudioCache) {
                        mediaList.add(media);
                    }
                    sendPendingPhotos();
                }
            });
        }

        // A cancelled recording resets the state and sends nothing.
        @Override
        public void onCancel(AudioRecorder recorder) {
            ThreadChecker.check();
            groupSettings.recording = false;
            chatPanel.onRecordingEnded();
            groupSettings.elapsed = 0;
        }

        // A normal stop uploads the moved clip unless tooShort is still set; a too-short clip
        // resets duration to 0 and sends only the media already pending.
        @Override
        public void onStop(AudioRecorder recorder, String path) {
            ThreadChecker.check();
            File file;
            if (!groupSettings.tooShort) {
                file = new File(path);
                File target = new File(MyApplication.dataPath + "voice/", "tempAudio.wav");
                if ((target.getParentFile().exists() || target.getParentFile().mkdirs())
                        && (!target.exists() || target.delete()) && file.renameTo(target)) {
                    file = target;
                }
            } else {
                groupSettings.duration = 0;
                file = null;
            }
            groupSettings.recording = false;
            chatPanel.onRecordingEnded();
            groupSettings.elapsed = 0;
            for (int i = 0; i < mediaList.size(); i++) {
                if (mediaList.get(i) instanceof AudioCache) {
                    mediaList.remove(i);
                    i--;
                }
            }
            if (file != null) {
                MediaUploader.upload(new File[]{file}, new UploadCallback() {
                    @Override
                    public void onResult(ApiError error, ArrayList<GroupMedia> list) {
                        if (error != null) {
                            return;
                        }
                        GroupMedia media = list.get(0);
                        activeGroup = media;
                        groupSettings.media = media;
                        if (media instanceof AudioCache) {
                            mediaList.add(media);
                        }
                        sendPendingPhotos();
                    }
                });
            } else {
                sendPendingPhotos();
            }
        }
    };

    /**
     * While the audio guide dialog is open, a START status of any type other than AUDIO_GUIDE
     * shows its downloading state, and an IDLE status of such a type hides it.
     */
    private AppDataStore.StatusListener statusListener = new AppDataStore.StatusListener() {
        @Override
        public void onStatus(AppDataStore.DownloadType type, AppDataStore.DownloadStatus status) {
            Logger.log(TAG, "onStatus(), type = " + type + ", status = " + status);
            if (isLoadingDialogShowing() && type != AppDataStore.DownloadType.AUDIO_GUIDE && status == AppDataStore.DownloadStatus.START) {
                ((AudioGuideItemView) audioGuideView).showDownloading();
            } else if (isLoadingDialogShowing() && type != AppDataStore.DownloadType.AUDIO_GUIDE && status == AppDataStore.DownloadStatus.IDLE) {
                ((AudioGuideItemView) audioGuideView).hideDownloading();
            }
        }
    };

    /**
     * Toggles location sharing for this group. Stopping clears the group's sharing flag in the
     * background before running done; starting records an eight-hour share and afterwards
     * registers this group's listed check-in pins for auto check-in. A failed request runs done
     * right away.
     */
    private void toggleLocationSharing() {
        if (sessionManager2.getSharingGroupIds().contains(currentGroup2.getId())) {
            sessionManager2.stopSharing(Long.valueOf(currentGroup2.getId()), new ShareCallback() {
                @Override
                public void onResult(boolean success, Runnable done) {
                    if (success) {
                        new BackgroundTask2(new BackgroundTask() {
                            @Override
                            public void run() {
                                currentGroup2.setSharing(false);
                                // done is posted back rather than run on the background thread
                                // that cleared the flag.
                                post(done);
                            }
                        }).start();
                    } else {
                        done.run();
                    }
                }
            });
        } else {
            // Location is shared for eight hours
            long endTime = System.currentTimeMillis() + 28800000L;
            StatusInfo request = new StatusInfo(currentGroup2.getId(), endTime, currentGroup2.getName(),
                    currentGroup2.getIconUrl());
            // 28800000 ms is 8 × 3600 × 1000, eight hours from now.
            sessionManager2.startSharing(requireActivity(), request, new ShareCallback() {
                @Override
                public void onResult(boolean success, Runnable done) {
                    if (success) {
                        new BackgroundTask2(new BackgroundTask() {
                            @Override
                            public void run() {
                                currentGroup2.setSharing(true);
                                currentGroup2.setShareDuration(28800000L);
                                currentGroup2.setShareEndTime(endTime);
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        done.run();
                                        // After done runs, every check-in item the user can
                                        // check in at is registered for auto check-in.
                                        for (MediaItem item : firstSearchList) {
                                            if (GroupViewManager.isPinOfGroup(item.pin, currentGroup.getId())) {
                                                registerPin(item.pin);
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
    private ImageView actionIcon;
    private FrameLayout extraLayout;
    private FrameLayout positionSharingLayout;
    private FrameLayout chatFrame;
    private View routeOverlayView;
    private View coverView;
    private String routeTitle;
    private GroupInfoView groupInfoView;
    private ArrayList<GroupItem> groupItems;

    /**
     * Rebuilds the action bar and the screen chrome from mapMode. Bit 0x10 hides everything except
     * in route-editor mode; bit 1 is the group map; 2 is selecting a place, 4 drawing, 8 editing a
     * route, 0x40 tracking. The search view, expanded panels, the tracking button and the sharing
     * icon are applied after the mode layout.
     */
    final void refreshActionBar() {
        // Example: 0x11, a group map during a camera gesture, sets both hidden and group map, and
        // hidden wins because bit 8 is clear.
        boolean isHidden = (mapMode & 0x10) == 0x10;
        boolean isGroupMap = (mapMode & 1) == 1;
        boolean isSelectingPlace = (mapMode & 2) == 2;
        boolean isDrawing = (mapMode & 4) == 4;
        boolean isCreatingRoute = (mapMode & 8) == 8;
        boolean isTracking = (mapMode & 0x40) == 0x40;
        FNActionBar bar = getFNActionBar();
        bar.hideMenu();
        // 0x18 still shows the route bar, because the route editor keeps its controls during
        // camera moves.
        if (isHidden && !isCreatingRoute) {
            hideBottomLayout();
            bar.hide();
            functionLayout.setVisibility(View.GONE);
            chatPanel.setVisibility(View.GONE);
            bottomPanelContainer.setVisibility(View.GONE);
            audioGuideLayout.setVisibility(View.GONE);
        } else {
            bar.show();
            // The approve indicator is lit while expectantCount is above 0.
            bar.setNewApproveIndicator(expectantCount > 0);
            // The labeled block lets tracking-less, unmatched modes break out before the mode
            // layout's visibility is applied.
            modeLayouts:
            {
                FrameLayout modeLayout;
                int modeLayoutVisibility;
                if (isGroupMap) {
                    bar.setBarColor(true, getResources().getColor(R.color.dw_white), 1.0F);
                    final long groupId = currentGroup2.getId();
                    // The share button opens a reminder. Its cancel slot carries the OK label and
                    // its listener stops sharing; the confirm slot carries the cancel label.
                    bar.setShareButton(true, groupId, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new FNAlertDialog(requireContext(), 3)
                                    .setTitleText(getString(R.string.alert_reminder_title))
                                    .setContentText(getString(R.string.alert_sharing_stop_group_message))
                                    .setConfirmText(getString(R.string.confirm_cancel))
                                    .setCancelText(getString(R.string.btn_ok))
                                    .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(FNAlertDialog dialog) {
                                            dialog.dismiss();
                                            sessionManager2.stopSharing(Long.valueOf(groupId), new StopSharingCallback() {
                                                @Override
                                                public void onResult(boolean success, Runnable done) {
                                                    if (success) {
                                                        new BackgroundTask2(new BackgroundTask() {
                                                            @Override
                                                            public void run() {
                                                                // The sharing flag is cleared on a background task,
                                                                // and done is run on the main thread afterwards.
                                                                GroupMapFragment.this.currentGroup2.setSharing(false);
                                                                runOnMain(done);
                                                            }
                                                        }).start();
                                                    } else {
                                                        done.run();
                                                    }
                                                }
                                            });
                                        }
                                    }).show();
                        }
                    });
                    String title;
                    View.OnClickListener titleListener;
                    // Public types show the member count, such as "Name (12)"; PERSONAL, SECRET
                    // and CLOSED show sharing members over all members, such as "Name (3/5)". Both
                    // titles open the member popup.
                    if (currentGroup2.getType() != GroupType.PERSONAL
                            && currentGroup2.getType() != GroupType.SECRET
                            && currentGroup2.getType() != GroupType.CLOSED) {
                        title = currentGroup2.getName() + " (" + members.size() + ")";
                        titleListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ThreadChecker.trace();
                                groupAdapter.show(currentGroup2, members.values());
                            }
                        };
                    } else {
                        title = currentGroup2.getName() + " (" + sessionManager2.getSharingMembers(currentGroup2).size() + "/" + members.size() + ")";
                        titleListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ThreadChecker.trace();
                                groupAdapter.show(currentGroup2, members.values());
                            }
                        };
                    }
                    bar.setTitleText(title, Gravity.START, titleListener);
                    bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ThreadChecker.trace();
                            onBackPressed();
                        }
                    });
                    functionLayout.setVisibility(View.VISIBLE);
                    // The check-in button is shown only when a listed pin has not been dismissed,
                    // and the audio guide button only when guide items exist.
                    bottomPanelContainer.setVisibility(hasUnsettledItems() ? View.VISIBLE : View.GONE);
                    audioGuideLayout.setVisibility(audioGuideItems.size() > 0 ? View.VISIBLE : View.GONE);
                    mapSwitchLayout.setVisibility(View.VISIBLE);
                    chatFrame.setVisibility(View.VISIBLE);
                    modeLayout = chatLayout;
                    // The chat button hides while the chat input is open.
                    modeLayoutVisibility = chatPanel.isInputOpen() ? View.GONE : View.VISIBLE;
                } else {
                    // Place selection (bit 2): the start button resets the drawing surface, picks
                    // the primary pen color, switches to drawing mode 4 and shows the toolbar.
                    if (isSelectingPlace) {
                        bar.setBarColor(true, getResources().getColor(R.color.dw_white), 1.0F);
                        bar.setAllowIndicatorShown(false);
                        bar.setTitleText(getString(R.string.title_drawing_select_place), Gravity.CENTER, null);
                        bar.setHint(getString(R.string.drawing_select_place_message));
                        bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ThreadChecker.trace();
                                onBackPressed();
                            }
                        });
                        bar.setRightButton(getString(R.string.confirm_start),
                                getResources().getColor(R.color.dw_primary),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ThreadChecker.trace();
                                        drawerView.reset();
                                        drawerView.setDrawable(true);
                                        drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                                        drawerView.setOnDrawingListener(drawerListener);
                                        // Assigning 4 replaces the place-selection bit, so back
                                        // from drawing returns to place selection through
                                        // handleBackPress.
                                        mapMode = 4;
                                        refreshActionBar();
                                        drawingToolBar.show(getView());
                                        drawingToolBar.setCallback(toolbarListener);
                                    }
                                });
                        mapSwitchLayout.setVisibility(View.GONE);
                        chatFrame.setVisibility(View.GONE);
                        drawingLayer.setVisibility(View.GONE);
                    } else if (isDrawing) {
                        bar.setBarColor(true, getResources().getColor(R.color.dw_white), 1.0F);
                        bar.setAllowIndicatorShown(false);
                        bar.setTitleText(getString(R.string.title_drawing_draw), Gravity.CENTER, null);
                        bar.setHint(getString(R.string.drawing_draw_message));
                        bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ThreadChecker.trace();
                                onBackPressed();
                            }
                        });
                        bar.setRightButton(getString(R.string.confirm_finish),
                                getResources().getColor(R.color.dw_primary),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ThreadChecker.trace();
                                        showBlockingDialog();
                                        drawingToolBar.dismiss();
                                        ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectionReceiver.ConnectionListener() {
                                            @Override
                                            public void onConnectionChanged(boolean connected) {
                                                if (connected) {
                                                    createDrawing();
                                                } else {
                                                    dismissBlockingDialog();
                                                    DialogHelper.showMessageDialog(requireContext(),
                                                            getString(R.string.title_create_drawing),
                                                            getString(R.string.msg_no_network));
                                                }
                                            }
                                        });
                                    }
                                });
                    } else {
                        int leftIcon;
                        View.OnClickListener leftListener;
                        if (isCreatingRoute) {
                            bar.setBarColor(true, getResources().getColor(R.color.dw_primary), 1.0F);
                            bar.setAllowIndicatorShown(false);
                            // In the route editor, the confirm button looks enabled (white) only
                            // with at least two points; a press with fewer does nothing. It is
                            // rebuilt on every title edit so the color stays current.
                            final Runnable updateConfirmButton = new Runnable() {
                                @Override
                                public void run() {
                                    int color = getResources().getColor(createRouteView.getRoutePoints().length > 1
                                            ? R.color.dw_white
                                            : R.color.dw_gray5);
                                    bar.setRightButton(getString(R.string.confirm_confirm), color, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ThreadChecker.trace();
                                            if (createRouteView.getRoutePoints().length > 1) {
                                                showBlockingDialog();
                                                ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectionReceiver.ConnectionListener() {
                                                    @Override
                                                    public void onConnectionChanged(boolean connected) {
                                                        if (connected) {
                                                            saveRoute();
                                                        } else {
                                                            dismissBlockingDialog();
                                                            // The error title tells a failed creation from a
                                                            // failed update by whether a route is being edited.
                                                            int message = editingRoute == null
                                                                    ? R.string.msg_create_route_failed
                                                                    : R.string.msg_update_route_failed;
                                                            DialogHelper.showMessageDialog(requireContext(),
                                                                    getString(message),
                                                                    getString(R.string.msg_no_network));
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            };
                            // The default title fills ${MEMBER} with currentGroup's name.
                            // routeTitle is kept across rebuilds, so the user's edits survive a
                            // refresh, and an empty title falls back to the hint when saving.
                            String memberName = currentGroup.getName();
                            String defaultTitle = getString(R.string.title_member_route).replace("${MEMBER}", memberName);
                            if (routeTitle == null) {
                                routeTitle = defaultTitle;
                            }
                            bar.setEditableTitle(routeTitle, getResources().getColor(R.color.dw_white), defaultTitle,
                                    getResources().getColor(R.color.dw_gray7_50), Gravity.CENTER,
                                    new TextWatcher() {
                                        @Override
                                        public void afterTextChanged(Editable editable) {}

                                        @Override
                                        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                                        @Override
                                        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                                            routeTitle = sequence.toString();
                                            updateConfirmButton.run();
                                        }
                                    });
                            updateConfirmButton.run();
                            leftIcon = R.drawable.btn_nav_x_close_white;
                            leftListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ThreadChecker.trace();
                                    onBackPressed();
                                    // Closing the editor also re-evaluates the tracking button,
                                    // since tracking may run in the background.
                                    autoTrackingLayout.setVisibility(createTrackingView.getTrackingState() != 0
                                            && createTrackingView.getVisibility() == View.GONE && selectedItem != null
                                            && selectedItem.getGroupId() == currentGroup2.getId() ? View.VISIBLE : View.GONE);
                                }
                            };
                        } else {
                            // Tracking mode (0x40) gets the detail button and a back arrow; any
                            // other mode falls out of the labeled block here.
                            if (!isTracking) {
                                break modeLayouts;
                            }
                            bar.setBarColor(true, getResources().getColor(R.color.dw_primary), 1.0F);
                            bar.setAllowIndicatorShown(false);
                            final Runnable updateDetailButton = new Runnable() {
                                @Override
                                public void run() {
                                    int color = getResources().getColor(R.color.dw_white);
                                    bar.setRightButton(getString(R.string.btn_detail), color, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ThreadChecker.trace();
                                            createTrackingView.showDetail();
                                        }
                                    });
                                }
                            };
                            String memberName = currentGroup.getName();
                            String defaultTitle = getString(R.string.title_member_route).replace("${MEMBER}", memberName);
                            if (routeTitle == null) {
                                routeTitle = defaultTitle;
                            }
                            bar.setEditableTitle(routeTitle, getResources().getColor(R.color.dw_white), defaultTitle,
                                    getResources().getColor(R.color.dw_gray7_50), Gravity.CENTER,
                                    new TextWatcher() {
                                        @Override
                                        public void afterTextChanged(Editable editable) {}

                                        @Override
                                        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                                        @Override
                                        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                                            routeTitle = sequence.toString();
                                            updateDetailButton.run();
                                        }
                                    });
                            updateDetailButton.run();
                            leftIcon = R.drawable.ic_basic_arrow_left_dk_normal;
                            leftListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ThreadChecker.trace();
                                    onBackPressed();
                                }
                            };
                        }
                        bar.setLeftButton(leftIcon, leftListener);
                    }
                    // Outside the group map, the function controls and the check-in button are
                    // hidden and the audio guide layout is set to GONE.
                    modeLayoutVisibility = View.GONE;
                    functionLayout.setVisibility(View.GONE);
                    bottomPanelContainer.setVisibility(View.GONE);
                    modeLayout = audioGuideLayout;
                }
                modeLayout.setVisibility(modeLayoutVisibility);
            }
            // An open search view overrides the bar with the pin-place title and a back arrow, and
            // hides the function controls.
            if (locationSearchView.getVisibility() == View.VISIBLE) {
                bar.setCoverMode(false);
                bar.setAllowIndicatorShown(false);
                bar.setTitleText(getString(R.string.title_pin_place), Gravity.CENTER, null);
                bar.hideRightButton();
                bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ThreadChecker.trace();
                        onBackPressed();
                    }
                });
                functionLayout.setVisibility(View.GONE);
            }
            // An expanded panel, or an anchored pin panel, covers the title area, so it is hidden.
            if (pinPanel.isExpanded() || chatPanel.isExpanded() || mediaPanel.isExpanded()
                    || pinPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                hideBottomLayout();
            }
            if (isGroupMap) {
                showPanel();
            } else {
                hideBottomLayout();
                bar.hideMenu();
            }
            // Function controls stay only in group map and place selection; chat, drawing surface,
            // route editor and tracking view each show only in their own mode.
            functionLayout.setVisibility(!isGroupMap && !isSelectingPlace ? View.GONE : View.VISIBLE);
            chatPanel.setVisibility(isGroupMap ? View.VISIBLE : View.GONE);
            drawerView.setVisibility(isDrawing ? View.VISIBLE : View.GONE);
            createRouteView.setVisibility(isCreatingRoute ? View.VISIBLE : View.GONE);
            createTrackingView.setVisibility(isTracking ? View.VISIBLE : View.GONE);
            int trackingVisibility = View.GONE;
            // The tracking button shows only while tracking runs in the background (state not 0,
            // view hidden) and the tracked item belongs to this group.
            if (createTrackingView.getTrackingState() != 0 && createTrackingView.getVisibility() == View.GONE) {
                Group2 currentTracking = selectedItem;
                if (currentTracking != null && currentTracking.getGroupId() == currentGroup2.getId()) {
                    trackingVisibility = View.VISIBLE;
                }
            }
            autoTrackingLayout.setVisibility(trackingVisibility);
            // While this group shares location, the sharing icon runs its frame animation in a
            // loop; it is started only when not already running.
            if (sessionManager2.getSharingGroupIds().contains(currentGroup2.getId())) {
                bottomIcon.setImageResource(R.drawable.share_location_animation_list);
                Drawable drawable = bottomIcon.getDrawable();
                if (drawable instanceof AnimationDrawable) {
                    AnimationDrawable animation = (AnimationDrawable) drawable;
                    if (!animation.isRunning()) {
                        animation.setOneShot(false);
                        animation.run();
                    }
                }
            } else {
                bottomIcon.setImageResource(R.drawable.btn_nav_position_signal_off);
            }
            positionSharingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the route overlay view and the search marker, then reclusters so the pin layer drops
     * the marker.
     */
    private void removeRouteOverlay() {
        View overlay = routeOverlayView;
        if (overlay != null) {
            RelativeLayout container = this.mainView;
            if (container != null) {
                container.removeView(overlay);
            }
            routeOverlayView = null;
        }
        MapMarker marker = searchMarker;
        if (marker != null) {
            MarkerLayer layer = cameraMarkerLayer;
            if (layer != null) {
                layer.removeMarker(marker);
            }
            searchMarker = null;
        }
        refreshMarkers();
    }

    /**
     * Projects three corners of the drawing surface to map points: top-left, top-right and
     * bottom-left. CreateDrawingTask gets them on a new thread; the fourth corner follows from
     * these three. Nothing happens before the map exists.
     */
    private void createDrawing() {
        ThreadChecker.trace();
        MapController currentMap = map;
        if (currentMap == null) {
            return;
        }
        FNProjection projection = currentMap.getProjection();
        GeoPoint topLeft = projection.fromScreenLocation(new Point(0, 0));
        GeoPoint topRight = projection.fromScreenLocation(new Point(drawerView.getWidth(), 0));
        GeoPoint bottomLeft = projection.fromScreenLocation(new Point(0, drawerView.getHeight()));
        new Thread(new CreateDrawingTask(this, topLeft, bottomLeft, topRight)).start();
    }

    private void saveMembersLastLocation() {
        // The loop iterates over a copy of the marker map, made here on the calling thread, so
        // changes to memberMarkers during the loop do not affect it.
        final HashMap<Long, MapMarker> markers = new HashMap<>(clusterItems);
        // Each member's last location is written from its marker position on a background task.
        new BackgroundTask2(new BackgroundTask() {
            @Override
            public void run() {
                ThreadChecker.Logger timer = ThreadChecker.startTimer();
                for (Map.Entry<Long, MapMarker> entry : markers.entrySet()) {
                    long memberId = entry.getKey();
                    GeoPoint position = entry.getValue().getPosition();
                    Member member = GroupMapFragment.this.members.get(memberId);
                    if (member != null) {
                        member.setLastLocation(com.alrivel.doweing.challenge.GeoPoint.fromLatLng(position));
                    }
                }
                timer.end(GroupMapFragment.TAG, "saveMembersLastLocation");
            }
        }).start();
    }
    private FrameLayout infoFrame;
    private FrameLayout thumbnailLayout;
    PieProgressDialog blockingDialog;
    private Group3 otherGroupDetail;
    private RelativeLayout titleBar;
    private ArrayList<MediaItem> checkInItems = new ArrayList<>();
    private ArrayList<MediaItem> audioGuideItems = new ArrayList<>();

    /**
     * One media item of a send batch. uploadPins fills caption with the uploaded URL, and
     * sendNextSegment sends only enabled items.
     */
    private static class UploadItem {
        String caption;
        final boolean enabled;
        final GroupMedia item;

        UploadItem(boolean isActive, GroupMedia mediaItem) {
            this.enabled = isActive;
            this.item = mediaItem;
        }
    }

    /**
     * Sends every queued media after a connection check. The batch gets 100 progress units per
     * item, so three items make a total of 300; without a connection the loading dialog closes and
     * an error is shown.
     */
    private void sendPendingPhotos() {
        ThreadChecker.checkMainThread();
        showLoadingDialog();
        ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean isConnected) {
                if (isConnected) {
                    ArrayList<UploadItem> allItems = new ArrayList<>();
                    for (GroupMedia media : mediaList) {
                        allItems.add(new UploadItem(true, media));
                    }
                    uploadPins(allItems, 0, 0, allItems.size() * 100);
                } else {
                    hideLoadingDialog();
                    DialogHelper.showMessageDialog(requireContext(), getString(R.string.msg_send_photo_failed),
                            getString(R.string.msg_no_network));
                }
            }
        });
    }

    /**
     * Fits the camera to the member markers. PERSONAL, SECRET and CLOSED groups use only the
     * member ids from sessionManager, while other types use every member. The animation sets
     * isAnimatingCamera so its moves do not bring back the show-all button, which is hidden here.
     */
    private void zoomToMembers() {
        ThreadChecker.checkMainThread();

        hideMapOverlays();
        ArrayList<Long> accountIds = this.sessionManager.getMemberIds(this.currentGroup2);
        PinFilter.LatLngBoundsBuilder boundsBuilder = new PinFilter.LatLngBoundsBuilder();
        boolean hasBounds = false;

        if (this.currentGroup2.getType() == GroupType.PERSONAL || this.currentGroup2.getType() == GroupType.SECRET || this.currentGroup2.getType() == GroupType.CLOSED) {
            for (Long accountId : accountIds) {
                MapMarker mapMarker = this.clusterItems.get(accountId);
                if (mapMarker != null) {
                    boundsBuilder.include(new GeoPoint(mapMarker.getPosition().latitude, mapMarker.getPosition().longitude));
                    hasBounds = true;
                }
            }
        } else {
            for (Long memberId : this.members.keySet()) {
                MapMarker mapMarker2 = this.clusterItems.get(memberId);
                if (mapMarker2 != null) {
                    boundsBuilder.include(new GeoPoint(mapMarker2.getPosition().latitude, mapMarker2.getPosition().longitude));
                    hasBounds = true;
                }
            }
        }
        if (hasBounds) {
            this.isAnimatingCamera = true;
            PinFilter filter = boundsBuilder.build();
            // Padding is one fifth of the shorter map side, as elsewhere on this screen.
            int padding = Math.min(this.mapView.getWidth(), this.mapView.getHeight()) / 5;
            this.map.animateCamera(CameraUpdateFactory.newBounds(filter, padding), new MapController.CameraCallback() {
                @Override
                public void onCancel() {
                    isAnimatingCamera = false;
                }

                @Override
                public void onFinish() {
                    isAnimatingCamera = false;
                }
            });
        }
        this.firstFrame.setVisibility(View.GONE);
    }

    /**
     * Opens the audio guide dialog with the listed pins, unless it is already open or the list is
     * empty. The guide button hides while the dialog shows and returns on dismiss if items remain.
     */
    private void showAudioGuideList() {
        ThreadChecker.checkMainThread();
        if (isLoadingDialogShowing() || audioGuideItems.size() == 0) {
            return;
        }
        AudioGuideItemView dialogView = new AudioGuideItemView(requireActivity());
        dialogView.setListener(new AudioGuideItemView.AudioGuideListener() {
            @Override
            public void onPinSelected(Pin pin) {
                ThreadChecker.checkMainThread();
                showPinInfo(pin, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
            }

            @Override
            public void onDismiss() {
                ThreadChecker.checkMainThread();
                audioGuideLayout.setVisibility(audioGuideItems.size() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        dialogView.show();
        this.audioGuideView = dialogView;
        ArrayList<Pin> pinList = new ArrayList<>();
        for (MediaItem item : this.audioGuideItems) {
            pinList.add(item.pin);
        }
        ((AudioGuideItemView) this.audioGuideView).setPins(pinList);
        this.audioGuideLayout.setVisibility(View.GONE);
    }

    /**
     * Opens the check-in dialog only when currentGroup2's id is absent from AccountManager's group
     * ids, the dialog is not open, and an undismissed item exists. Pins that viewManager contains
     * are left out, and the check-in button hides until dismiss.
     */
    private void showCheckInList() {
        ThreadChecker.checkMainThread();
        boolean hasAccount = AccountManager.getInstance().getGroupIds().contains(this.currentGroup2.getId());
        if (!hasAccount) {
            if (!isProgressDialogShowing() && hasUnsettledItems()) {
                CheckInItemView detailView = new CheckInItemView(requireContext(), currentGroup, members.values());
                detailView.setListener(new CheckInItemView.CheckInListener() {
                    @Override
                    public void onPinSelected(Pin pin) {
                        ThreadChecker.checkMainThread();
                        GroupMapFragment.this.showPinInfo(pin, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
                    }

                    @Override
                    public void onManualCheckIn(Pin pin, CommentItem comment) {
                        ThreadChecker.checkMainThread();
                        if (!pinPanel.isHidden()) {
                            pinPanel.updatePinDetails(pin, members.values());
                            pinPanel.updateMembers(pin, members.values());
                            pinPanel.updateCheckInState(pin);
                        }
                        // A manual check-in removes the pin from the check-in list and records a
                        // text line, as onPinCheckIn does.
                        removeSegmentById(pin.getId());
                        Member member = members.get(comment.getMemberId());
                        String message = (member != null ? member.getName() : "") + " \u5728\u300c" + pin.getName()
                                + "\u300d\u624b\u52d5\u7c3d\u5230 [" + pin.getId() + "]";
                        fetchRouteInBackground(currentGroup2.getId(), comment.getMemberId(), message);
                    }

                    @Override
                    public void onPinRemoved(Pin pin) {
                        ThreadChecker.checkMainThread();
                        removeSegmentById(pin.getId());
                    }

                    @Override
                    public void onPinDetail(Pin pin) {
                        ThreadChecker.checkMainThread();
                        showPinDetail(pin);
                    }

                    @Override
                    public void onDismiss() {
                        ThreadChecker.checkMainThread();
                        bottomPanelContainer.setVisibility(hasUnsettledItems() ? View.VISIBLE : View.GONE);
                    }
                });
                detailView.show();
                this.checkInView = detailView;
                ArrayList<Pin> pinList = new ArrayList<>();
                for (MediaItem item : this.checkInItems) {
                    if (!this.viewManager.contains(item.pin.getId())) {
                        pinList.add(item.pin);
                    }
                }
                ((CheckInItemView) this.checkInView).setPins(pinList);
                this.bottomPanelContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Bottom menu for the current post. Owners, administrators and the author (whose id equals
     * currentGroup's id) can edit and delete it; for others those entries are greyed out without
     * listeners. A post by someone else cannot be shared from a secret group or when currentGroup2
     * is null.
     */
    final void showPostMoreMenu() {
        GroupPost groupPost = this.currentSettings;
        if (groupPost != null) {
            final Dialog dialog = new Dialog(requireContext(), R.style.BottomDialog);
            View contentView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.dialog_post_more_circle, null);

            this.contentHost.scale(contentView);
            dialog.setContentView(contentView);

            TextView editText = contentView.findViewById(R.id.txt_edit);
            TextView deleteText = contentView.findViewById(R.id.txt_delete);
            TextView shareText = contentView.findViewById(R.id.txt_share);
            TextView cancelText = contentView.findViewById(R.id.txt_cancel);

            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.width = getResources().getDisplayMetrics().widthPixels;
            contentView.setLayoutParams(params);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
            dialog.show();

            boolean isAuthorized = false;

            MemberStatus memberStatus = this.currentGroup2.getMemberRole();
            // The author id is compared as a boxed Long with equals, so both sides must be Long.
            if ((memberStatus == MemberStatus.OWNER || memberStatus == MemberStatus.ADMINISTRATOR) || this.currentSettings.getAuthorId().equals(Long.valueOf(this.currentGroup.getId()))) {
                isAuthorized = true;
            }

            if (isAuthorized) {
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        dialog.dismiss();
                        CreatePostContentFragment.startEditPost(GroupMapFragment.this, GroupMapFragment.this.currentGroup, GroupMapFragment.this.currentGroup2, GroupMapFragment.this.currentSettings);
                    }
                });
                deleteText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        dialog.dismiss();
                        new FNAlertDialog(requireContext())
                                .setTitleText(getString(R.string.alert_post_delete_title))
                                .setContentText(getString(R.string.alert_post_delete_message))
                                .setCancelText(getString(R.string.confirm_cancel))
                                .setConfirmText(getString(R.string.confirm_delete))
                                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(FNAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        PostRepository.deletePost(GroupMapFragment.this.currentSettings, new ChallengeCallback<GroupPost>() {
                                            @Override
                                            public void onResult(ApiError error, GroupPost data) {
                                                if (!GroupMapFragment.this.isAdded()) {
                                                    return;
                                                }
                                                if (error == null) {
                                                    // A deleted post leaves this screen through the same
                                                    // back handling as the back button.
                                                    GroupMapFragment.this.navigateBack();
                                                } else {
                                                    DialogHelper.showResolvedDialog(GroupMapFragment.this.requireContext(), GroupMapFragment.this.getString(R.string.msg_delete_post_failed), error);
                                                }
                                            }
                                        });
                                    }
                                })
                                .show();
                    }
                });
            } else {
                editText.setTextColor(getResources().getColor(R.color.dw_gray5));
                deleteText.setTextColor(getResources().getColor(R.color.dw_gray5));
            }
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkMainThread();
                    dialog.dismiss();
                }
            });
            // Posts by other users can only be shared from groups that are not secret
            if (this.currentSettings.getAuthorId().longValue() != this.currentGroup.getId()) {
                Group3 group = this.currentGroup2;
                if (group == null || group.getType() == GroupType.SECRET) {
                    shareText.setTextColor(getResources().getColor(R.color.dw_gray5));
                    return;
                }
            }
            shareText.setVisibility(View.VISIBLE);
            shareText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkMainThread();
                    dialog.dismiss();
                    GroupSharePopup popup = new GroupSharePopup(requireContext(), contentHost, GroupMapFragment.this.currentGroup2, GroupMapFragment.this.currentGroup, GroupMapFragment.this.currentSettings, new GroupSharePopup.OnOthersClickListener() {
                        @Override
                        public void onOthersClicked() {
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.SUBJECT", getString(R.string.route_share_link_title));
                            intent.putExtra("android.intent.extra.TEXT", GroupMapFragment.this.currentSettings.getShareUrl());
                            GroupMapFragment.this.startActivity(Intent.createChooser(intent, GroupMapFragment.this.getString(R.string.route_share_link_title)));
                        }
                    });
                    popup.showOn(getView());
                }
            });
        }
    }

    /**
     * Shows the title bar layout and the base class title bar; hideBottomLayout hides the same
     * layout.
     */
    final void showPanel() {
        this.titleBar.setVisibility(View.VISIBLE);
        getTitleBar().show();
    }

    /**
     * Rebuilds the map in the post's content order: content drawings that are known come first in
     * content order, and the rest follow in their previous order. Example: drawings {5, 2, 9} and
     * content [9, 5] give {9, 5, 2}.
     */
    final void reorderDrawings() {
        LinkedHashMap<Long, Drawing> previousDrawings = new LinkedHashMap<>(this.drawings);
        this.drawings.clear();
        for (Drawing updatedDrawing : collectDrawings()) {
            long drawingId = updatedDrawing.getId();
            Drawing previousDrawing = previousDrawings.remove(Long.valueOf(drawingId));
            if (previousDrawing != null) {
                this.drawings.put(drawingId, previousDrawing);
            }
        }
        this.drawings.putAll(previousDrawings);
    }

    /**
     * Same reordering for pins, taking the content order from collectMembers.
     */
    private void reorderPins() {
        LinkedHashMap<Long, Pin> previousPins = new LinkedHashMap<>(this.pins);
        this.pins.clear();
        for (Pin updatedPin : collectMembers()) {
            long pinId = updatedPin.getId();
            Pin previousPin = previousPins.remove(Long.valueOf(pinId));
            if (previousPin != null) {
                this.pins.put(pinId, previousPin);
            }
        }
        this.pins.putAll(previousPins);
    }

    /**
     * Same reordering for routes.
     */
    private void reorderRoutes() {
        LinkedHashMap<Long, Route> previousRoutes = new LinkedHashMap<>(this.routes);
        this.routes.clear();
        for (Route updatedRoute : collectRoutes()) {
            long routeId = updatedRoute.getId();
            Route previousRoute = previousRoutes.remove(Long.valueOf(routeId));
            if (previousRoute != null) {
                this.routes.put(routeId, previousRoute);
            }
        }
        this.routes.putAll(previousRoutes);
    }

    /**
     * Enters place selection (mode 2), the first step of making a drawing.
     */
    final void startDrawingRoute() {
        this.chatPanel.hide();
        hideMapOverlays();
        this.mapMode = 2;
        refreshActionBar();
    }

    /**
     * Enters route-editor mode 8 with an empty editor; the confirm button then creates a route
     * unless editingRoute is still set.
     */
    final void startDrawingPath() {
        this.chatPanel.hide();
        hideMapOverlays();
        this.createRouteView.reset();
        this.actionBarTitle = null;
        this.mapMode = 8;
        refreshActionBar();
    }

    /**
     * Tracking starts only when nothing is tracked or this group is the tracked one; mode 64
     * (0x40) replaces all other bits. Otherwise a toast names the tracked item through
     * ${GroupName}.
     */
    final void startTracking() {
        if (this.selectedItem == null || this.selectedItem.getId() == this.currentGroup2.getId()) {
            this.chatPanel.hide();
            hideMapOverlays();
            this.actionBarTitle = null;
            this.mapMode = 64;
            refreshActionBar();
            return;
        }
        // Another group is already tracking
        ToastHelper.makeText(requireContext(), getResources().getString(R.string.alert_start_tracking_exist).replace("${GroupName}", this.selectedItem.getName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reuses an existing loading dialog instead of stacking a second one.
     */
    private void showLoadingDialog() {
        ThreadChecker.checkMainThread();
        if (this.loadingDialog == null) {
            PieProgressDialog loadingDialog = new PieProgressDialog(requireContext());
            loadingDialog.show();
            this.loadingDialog = loadingDialog;
            return;
        }
        this.loadingDialog.show();
    }

    /**
     * Shown at most once; an existing blocking dialog is left as it is.
     */
    private void showBlockingDialog() {
        ThreadChecker.checkMainThread();
        if (this.blockingDialog == null) {
            PieProgressDialog blockingDialog = new PieProgressDialog(requireContext());
            blockingDialog.show();
            this.blockingDialog = blockingDialog;
        }
    }

    /**
     * The dialog is dropped after dismissal, so the next showLoadingDialog creates a new one.
     */
    private void hideLoadingDialog() {
        ThreadChecker.checkMainThread();
        if (this.loadingDialog != null) {
            this.loadingDialog.reset();
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    final void dismissBlockingDialog() {
        ThreadChecker.checkMainThread();
        if (this.blockingDialog != null) {
            this.blockingDialog.dismiss();
            this.blockingDialog = null;
        }
    }

    /**
     * Clears every selection kind in the tracker; its listener then removes highlights, overlays
     * and polylines.
     */
    private void hideMapOverlays() {
        ThreadChecker.checkMainThread();
        routeManager.clearAll();
    }

    /**
     * Clears only pinned pins.
     */
    private void showMapOverlays() {
        ThreadChecker.checkMainThread();
        routeManager.clearPinned();
    }

    /**
     * Clears only selected members.
     */
    private void refreshMapOverlays() {
        ThreadChecker.checkMainThread();
        routeManager.clearSelected();
    }
    /**
     * Controller of the background map view, set in its onMapReady; the speed camera popups use
     * it.
     */
    private MapController mapCamera;

    /**
     * Saves the route editor. Without editingRoute a new route is created; otherwise the route is
     * updated, and on success its polylines take the new color and points, the panels are
     * refilled, hidden pin markers return and the mode goes back to 1. A failure shows the old
     * polylines again and forgets editingRoute.
     */
    private void saveRoute() {
        ThreadChecker.checkThread();
        // Same alpha-dropping conversion as in onCalculateRoute, giving "#rrggbb".
        final String colorHex = "#" + Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8);
        String title = getTitleBar().getEditTitleText();

        if (title.length() == 0) {
            title = getTitleBar().getEditTitleHintText();
        }

        if (editingRoute == null) {
            createRoute(title, null, colorHex, createRouteView.getRoutePoints());
        } else {
            RouteShareApi.updateRoute(editingRoute, title, null, null, colorHex, createRouteView.getRoutePoints(), new RouteUpdateCallback<Route>() {
                @Override
                public void onResult(ApiError error, Route route) {
                    ThreadChecker.checkThread();

                    if (!isAdded()) {
                        return;
                    }

                    if (error == null) {
                        if (editingRoute != null) {
                            // Only cached polylines are restyled; a route without cached polylines
                            // keeps none.
                            ArrayList<MapPolyline> list = markerCache.get(editingRoute.getId());

                            if (list != null) {
                                for (MapPolyline polyline : list) {
                                    polyline.setColor(Color.parseColor(route.getColor()));

                                    polyline.setPoints(route.getPoints());
                                    polyline.setVisible(true);
                                }
                            }
                        }

                        mediaPanel.setData(currentGroup, pins.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routes.values(), mediaMap.values(), members.values());
                        chatPanel.setData(members.values(), chats.values(), pins, drawings, routes, mediaMap);

                        createRouteView.clear();

                        // Pin markers hidden in the editor are added back for pins that lack one.
                        for (Pin pin : pins.values()) {
                            if (!pinMarkers.containsKey(pin.getId())) {
                                GeoPoint location = pin.getLocation();

                                if (location != null) {
                                    addPinMarker(pin, location, false);
                                }
                            }
                        }

                        refreshMarkers();

                        mapMode = 1;

                        refreshActionBar();
                        dismissBlockingDialog();
                        DialogHelper.showMessage(requireContext(), getString(R.string.title_update_route), getString(R.string.msg_update_route_success));
                    } else {
                        ArrayList<MapPolyline> list = markerCache.get(editingRoute.getId());

                        if (list != null) {
                            for (MapPolyline polyline : list) {
                                polyline.setVisible(true);
                            }
                        }

                        editingRoute = null;

                        dismissBlockingDialog();
                        DialogHelper.showError(requireContext(), getString(R.string.msg_update_route_failed), error);
                    }
                }
            });
        }
    }

    // Angle in degrees, in [0, 360), of the vector (x, y).
    private double computeBearing(double x, double y) {
        double angle;
        
        if (y == 0) {
            angle = x >= 0 ? 0.0 : 180;
        } else if (x == 0) {
            angle = y >= 0 ? 270.0f : 90.0f;
        } else {
            angle = -(Math.atan(y / x) / Math.PI * 180);
            
            if (x <= 0) {
                angle += 180.0;
            }
        }
        
        return (angle + 360) % 360;
    }

    // From latlng1 to latlng2 to latlng3.
    private float computeMidBearing(GeoPoint latlng1, GeoPoint latlng2, GeoPoint latlng3) {
        float x1 = (float) computeBearing(latlng3.longitude - latlng1.longitude, latlng3.latitude - latlng1.latitude);
        float x2 = ((float) computeBearing(latlng2.longitude - latlng1.longitude, latlng2.latitude - latlng1.latitude) + 270) % 360;

        return (Math.abs(x1 - x2) < 180 ? (x1 + x2) : (x1 + x2 + 360)) / 2;
    }

    /**
     * Starts filtered fetches. Bits of type pick points (1), routes (2) and drawings (4); -1 means
     * no start or end time. Each show flag turns on when its kind is requested and at least one
     * filter is active; for example type 7 with only isMine turns on all three.
     */
    private void loadMapData(int type, boolean isMine, boolean isBounds, boolean drafts, boolean isToday, long startTime, long endTime, ArrayList<String> ids) {
        boolean loadPoints = (type & 1) == 1;
        boolean loadRoutes = (type & 2) == 2;
        boolean loadDrawings = (type & 4) == 4;

        // "Today" runs from the start of the current day, found by parsing today's "yyyy-MM-dd"
        // string, up to now; a start without an end also ends now.
        if (isToday) {
            startTime = TimeUtils.parseToMillis(TimeUtils.formatNow("yyyy-MM-dd"), "yyyy-MM-dd");
            endTime = System.currentTimeMillis();
        } else if (startTime > -1 && endTime == -1) {
            endTime = System.currentTimeMillis();
        }

        showPoints = loadPoints && (isMine || isBounds || startTime > -1 || ids.size() > 0);
        showRoutes = loadRoutes && (isMine || drafts || startTime > -1 || ids.size() > 0);
        showDrawings = loadDrawings && (isMine || drafts || startTime > -1 || ids.size() > 0);
        // Both filtered lists are emptied here because the refresh callbacks append to them.
        routeList.clear();
        drawingList.clear();

        if (loadPoints) {
            PinFetchRequest.Builder builder = new PinFetchRequest.Builder();
            builder.setMine(isMine ? true : null);
            builder.setTimeRange(startTime > -1 ? new long[] { startTime, endTime } : null);
            // Bounds are sent only when requested and the map exists, taken from the visible
            // region at call time.
            builder.setBounds(isBounds && map != null ? map.getProjection().getVisibleRegion().latLngBounds : null);
            builder.setIds(ids.toArray(new String[0]));

            PinFetchRequest request = builder.build();

            GroupApi.fetch(currentAccount, request, pinRefreshCallback);
        }

        if (loadRoutes) {
            RouteFetchRequest.Builder builder = new RouteFetchRequest.Builder();
            builder.setMine(isMine ? true : null);
            builder.setTimeRange(startTime > -1 ? new long[] { startTime, endTime } : null);
            builder.setIds(ids.toArray(new String[0]));
            builder.setDrafts(drafts ? true : null);

            RouteFetchRequest request = builder.build();

            GroupApi.fetch(currentAccount, request, routeRefreshCallback);
        }

        if (loadDrawings) {
            DrawingFetchRequest.Builder builder = new DrawingFetchRequest.Builder();
            builder.setMine(isMine ? true : null);
            builder.setTimeRange(startTime > -1 ? new long[] { startTime, endTime } : null);
            // The drawing request carries no id list, unlike the point and route requests.
            builder.setDrafts(drafts ? true : null);

            DrawingFetchRequest request = builder.build();

            GroupApi.fetch(currentAccount, request, drawingRefreshCallback);
        }
    }

    /**
     * Removes a guide item by pin id; when several match, the last one found is removed. The guide
     * button fades out when the list becomes empty.
     */
    private void removeSpeedCamPin(long pinId) {
        MediaItem item = null;

        for (MediaItem speedCamItem : audioGuideItems) {
            if (speedCamItem.id == pinId) {
                item = speedCamItem;
            }
        }

        if (item != null) {
            audioGuideItems.remove(item);

            if (audioGuideLayout.getVisibility() == View.VISIBLE && this.audioGuideItems.size() == 0) {
                fadeOutView(audioGuideLayout);
            }
        }
    }

    /**
     * Starts SaveRecordTask on a RealmThread, passing groupId before id.
     */
    void fetchRouteInBackground(long id, long groupId, final String title) {
        new RealmThread(new SaveRecordTask(this, groupId, id, title)).start();
    }

    /**
     * Scales the view out and leaves it INVISIBLE, so it keeps its space; nothing happens while
     * another fade runs or when detached.
     */
    private void fadeOutView(final View view) {
        if (!animating && isAdded()) {
            Animation animation = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_down_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            view.startAnimation(animation);
        }
    }

    /**
     * Runs once the map is ready. It turns off the built-in controls, attaches the editors, places
     * the camera, registers the listeners, builds both marker layers, then adds member, pin,
     * drawing and route data and opens the item passed to newInstance.
     */
    private void initMapFunction(MapController map) {
        ThreadChecker.checkThread();

        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        MapSettings setting = map.getSettings();
        setting.setZoomControlsEnabled(false);
        setting.setCompassEnabled(false);
        setting.setMapToolbarEnabled(false);
        createRouteView.attach(mapView, map);
        createTrackingView.attach(mapView, map);
        autoTrackingLayout.setVisibility(createTrackingView.getTrackingState() != 0 && createTrackingView.getVisibility() == View.GONE
                && selectedItem != null && selectedItem.getGroupId() == currentGroup2.getId() ? View.VISIBLE : View.GONE);

        // A saved camera wins; otherwise the camera fits the post's points, drawing corners and
        // route points, and stays put when none exist.
        if (lastCameraPosition != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));
        } else {
            PinFilter.Builder boundsBuilder = new PinFilter.Builder();
            boolean boundsBuilt = false;

            for (ContentItem item : currentSettings.getItems()) {
                switch (item.getType()) {
                    case POINT: {
                        Pin pin = (Pin) item.getItem();
                        GeoPoint location = pin.getLocation();

                        if (location != null) {
                            boundsBuilder.include(location);
                            boundsBuilt = true;
                        }

                        break;
                    }
                    case DRAWING: {
                        Drawing drawing = (Drawing) item.getItem();
                        GeoPoint point1 = drawing.getPoint1();
                        GeoPoint point2 = drawing.getPoint2();
                        GeoPoint point3 = drawing.getPoint3();
                        // The fourth corner is p2 + p3 - p1 on both axes, which completes the
                        // parallelogram: p1 (0, 0), p2 (0, 1), p3 (1, 0) give p4 (1, 1).
                        GeoPoint point4 = new GeoPoint(
                                point2.latitude + (point3.latitude - point1.latitude),
                                point3.longitude - (point1.longitude - point2.longitude));

                        boundsBuilder.include(point1);
                        boundsBuilder.include(point2);
                        boundsBuilder.include(point3);
                        boundsBuilder.include(point4);
                        boundsBuilt = true;

                        break;
                    }
                    case ROUTE: {
                        Route route = (Route) item.getItem();

                        for (GeoPoint point : route.getPoints()) {
                            // Points with a 0 latitude or longitude split routes into pieces, so
                            // they are left out of the bounds.
                            if (point.latitude == 0 || point.longitude == 0) {
                                continue;
                            }

                            boundsBuilder.include(point);
                            boundsBuilt = true;
                        }

                        break;
                    }
                    default:
                        break;
                }
            }

            if (boundsBuilt) {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), Math.min(mapView.getWidth(), mapView.getHeight()) / 5));
            }
        }

        map.setListener(mapClickListener);
        map.setListener(mapLongPressListener);
        map.setListener(cameraMoveStartedListener);
        map.setListener(cameraIdleListener);
        map.setListener(markerTapListener);
        map.setListener(infoWindowAdapter);
        // Both layers share the same cluster and long click listeners; the member layer's renderer
        // gets an extra false argument.
        cameraMarkerLayer = new MarkerLayer(requireContext(), map);
        cameraMarkerLayer.setRenderer(new PinOverlayRenderer(requireContext(), map, cameraMarkerLayer));
        cameraMarkerLayer.setListener(clusterClickListener);
        cameraMarkerLayer.setLongClickListener(clusterItemClickListener);
        commentLayer = new MarkerLayer(requireContext(), map);
        commentLayer.setRenderer(new PinOverlayRenderer(requireContext(), map, commentLayer, false));
        commentLayer.setListener(clusterClickListener);
        commentLayer.setLongClickListener(clusterItemClickListener);

        // Init member locations
        if (currentGroup2.getType() == GroupType.PERSONAL || currentGroup2.getType() == GroupType.SECRET || currentGroup2.getType() == GroupType.CLOSED) {
            ArrayList<Long> list = sessionManager.getMemberIds(currentGroup2);

            for (Member member : members.values()) {
                if (list.contains(member.getId())) {
                    com.alrivel.doweing.challenge.GeoPoint location = member.getLocation();

                    if (location != null) {
                        addMemberMarker(member, location, false);
                    }
                }
            }
        } else {
            for (Member member : members.values()) {
                com.alrivel.doweing.challenge.GeoPoint location = member.getLocation();

                if (location != null) {
                    addMemberMarker(member, location, false);
                }
            }
        }

        // Markers were added without reclustering, so one recluster covers them all.
        restartMemberCluster();

        Pin pinToShow = null;

        // Init pin locations
        for (Pin pin : pins.values()) {
            // Clearing firstGroupId here keeps pinReloadCallback from opening the same pin again.
            if (firstGroupId != null && firstGroupId == pin.getId()) {
                firstGroupId = null;
                pinToShow = pin;
            }

            GeoPoint location = pin.getLocation();

            if (location != null) {
                addPinMarker(pin, location, false);
            }
        }

        refreshMarkers();
        Drawing drawingToShow = null;

        // Init drawings
        for (Drawing drawing : drawings.values()) {
            long id = drawing.getId();

            if (drawingIdToFocus != null && drawingIdToFocus == id) {
                drawingIdToFocus = null;
                drawingToShow = drawing;
            }

            // Overlays are rebuilt only for drawings the tracker still lists, which keeps
            // selections across a view rebuild.
            if (routeManager.isDrawingShown(id) || routeManager.isDrawingSelected(id)) {
                getDrawingOverlay(drawing);
            }
        }

        Route routeToShow = null;

        // Init routes
        for (Route route : routes.values()) {
            long id = route.getId();

            if (focusRouteId != null && focusRouteId == id) {
                focusRouteId = null;
                routeToShow = route;
            }

            // Routes the tracker shows or selects get their polylines back.
            if (routeManager.isRouteShown(id) || routeManager.isRouteSelected(id)) {
                getRouteOverlays(route);
            }
        }

        // Turn rotation on
        if (isFlagSet()) {
            map.setRotateEnabled(true);
        }

        // Show pin
        if (pinToShow != null) {
            showPinInfo(pinToShow, true, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
        }

        // Show drawing
        if (drawingToShow != null) {
            focusDrawing(drawingToShow);
        }

        // Show route
        if (routeToShow != null) {
            showRoute(routeToShow);
        }

        logger.debug(TAG, "initMapFunction: memberSize(): " + members.values().size() + ", pinSize(): " + pins.size());
    }

    /**
     * Moves the camera to a point. With animatePin and a zoom below 11 or above 19, the camera
     * animates to zoom 15 and marks cameraAnimating until it ends; otherwise it pans, without
     * zooming, only when no such animation runs and the target is more than 1 away by
     * GeoUtils.distance.
     */
    private void moveCameraTo(GeoPoint target, boolean animatePin) {
        ThreadChecker.checkThread();

        if (map == null) {
            return;
        }

        CameraPosition pos = map.getCameraPosition();
        CameraUpdate update = null;
        MapController.AnimationCallback callback = null;

        if (animatePin && (pos.zoom < 11.0f || pos.zoom > 19.0f)) {
            cameraAnimating = true;
            update = CameraUpdateFactory.newLatLngZoom(target, 15.0f);
            callback = new MapController.AnimationCallback() {
                @Override
                public void onFinish() {
                    cameraAnimating = false;
                }

                @Override
                public void onCancel() {
                    cameraAnimating = false;
                }
            };
        } else if (!cameraAnimating && GeoUtils.distance(pos.target, target) > 1) {
            update = CameraUpdateFactory.newLatLng(target);
        }

        if (update != null) {
            if (callback != null) {
                map.animateCamera(update, callback);
            } else {
                map.animateCamera(update);
            }
        }
    }

    /**
     * Updates an open speed camera popup: the background map camera is set through
     * GroupViewManager.showSpeedCam, and the popup is redrawn with member locations and the passed
     * value. A missing or non-speed-camera pin throws, and a closed popup is left alone.
     */
    private void showSpeedCamInfo(MediaItem speedCamItem, float rotation) {
        ThreadChecker.checkThread();

        Pin pin = speedCamItem.pin;

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (pin.getType() != PinType.SPEED_CAM) {
            throw new IllegalArgumentException("pin is not speed cam");
        }

        if (!isConfirmDialogShowing()) {
            return;
        }

        GroupViewManager.showSpeedCam(requireContext(), speedCamItem, mapCamera, rotation);
        ((ClosableDetailView) speedCamView).show(pin, backgroundMapView, GroupViewManager.toLocations(locationsById, currentGroup.getMemberIds()), rotation);
    }

    /**
     * Registers a check-in pin once for auto check-in. activeMembers prevents a second
     * registration, and the connectivity callback receives the pin.
     */
    private synchronized void registerPin(Pin pin) {
        if (pin instanceof CheckInPin && activeMembers.get(pin.getId()) == null) {
            activeMembers.put(pin.getId(), pin);
            ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectivityImageLoader(this, pin));
        }
    }

    FNCropTextView titleView;
    private GroupMapPanel groupMapPanel;

    //===============Add Marker Helper methods=================

    private void addPinMarker(Pin pin, GeoPoint position, boolean refresh) {
        // Creates a marker only for a pin without one, so repeated calls keep the first marker.
        // Invalid arguments throw, and nothing happens before the map exists.
        ThreadChecker.checkMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        } else if (position == null) {
            throw new IllegalArgumentException("position == null");
        } else if (this.map == null) {
            return;
        }

        long PinId = pin.getId();
        MapMarker marker = pinMarkers.get(PinId);
        if (marker == null) {
            marker = new MapMarker(pin, position);
            // Tracker state set before the marker existed still applies: pinned or highlighted
            // pins hide their own marker and use the layer's selected or highlighted style.
            if (routeManager.isPinned(PinId)) {
                marker.setVisible(false);
                cameraMarkerLayer.setSelected(marker, true);
            }
            if (routeManager.hasPoint(PinId)) {
                marker.setVisible(false);
                cameraMarkerLayer.setHighlighted(marker, true);
            }
            pinMarkers.put(PinId, marker);
            if (refresh) refreshMarkers();
        }
    }

    /**
     * Stores the pin and rebinds its marker, optionally moving it and pushing it back into the
     * layer; a pin without a marker gets one. A recluster always follows.
     */
    private void updatePin(Pin pin, GeoPoint position, boolean moveMarker, boolean updateMarker) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        } else if (position == null) {
            throw new IllegalArgumentException("position == null");
        } else if (this.map == null || this.cameraMarkerLayer == null) {
            return;
        }

        long PinId = pin.getId();
        // Removing before putting moves the pin to the end of the pins map's order; reorderPins is
        // not called here.
        pins.remove(PinId);
        pins.put(PinId, pin);  //replace
        MapMarker marker = pinMarkers.get(PinId);
        if (marker != null) {
            marker.setPin(pin);
            if (moveMarker) {
                marker.setLatLng(position);
            }
            if (updateMarker) {
                cameraMarkerLayer.addMarker(marker);
            }
        } else {
            addPinMarker(pin, position, false);
        }
        refreshMarkers();
    }

    /**
     * Posts a check-in notification with Later and Check-in actions. When the pin has an image,
     * the notification waits for it and shows with the bitmap, or without one if loading fails;
     * otherwise it shows at once.
     */
    private void showCheckInNotification(Pin pin, String title, String description) {
        final ArrayList<Certificate> certificates = pin.getImages();
        final Certificate certificate = certificates.size() > 0 ? certificates.get(0) : null;
        final int notificationId = notificationManager.nextId();
        final NotificationAction buttons[] = {
                new NotificationAction(getString(R.string.btn_later),
                        NotificationManager.createLaterIntent(requireContext(), notificationId)),
                new NotificationAction(getString(R.string.title_check_in),
                        NotificationManager.createCheckInIntent(requireContext(), notificationId, pin.getId(), currentGroup.getId()))
        };
        if (certificate != null) {
            imageLoader.displayItemWithListener(certificate, new ImageView(requireContext()), new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
                @Override
                public void onLoadingComplete(Certificate item, ImageView container, Bitmap bitmap, boolean checkInPosition) {
                    notificationManager.showWithActions(notificationId, false, title, description, bitmap, null, buttons);
                }

                @Override
                public void onLoadingFailed(Certificate item, ImageView container, boolean checkInPosition) {
                    notificationManager.showWithActions(notificationId, false, title, description, null, null, buttons);
                }

                @Override public void onLoadingStarted(Certificate item, ImageView container, boolean checkInPosition) { }
                @Override public void onLoadingCancelled(Certificate item, ImageView container, boolean checkInPosition) { }
            }, null);
        } else {
            notificationManager.showWithActions(notificationId, false, title, description, null, null, buttons);
        }
    }

    /**
     * Removes the pin's marker. A pinned pin is also unpinned and mapOverlay is cleared, so no
     * selection points at a missing marker.
     */
    private void removePinMarker(Pin pin, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        } else if (this.map == null) {
            return;
        }

        long PinId = pin.getId();
        MapMarker marker = pinMarkers.remove(PinId);
        if (marker != null) {
            if (routeManager.isPinned(PinId)) {
                routeManager.removePinned(PinId);
                clearOverlay();
            }
            if (refresh) refreshMarkers();
        }
    }

    /**
     * Handles an auto check-in. With auto, the server check-in runs with the key of type name
     * index 1, a toast and a dataManager message report the result, a notification follows when in
     * the background, and the pin panel is updated. Success also removes the pin from the check-in
     * list and records a text line. Without auto, only the failure messages are shown.
     */
    void checkInPin(Pin pin, boolean auto, final Bitmap bitmap) {
        String placeName = pin.getName() != null ? pin.getName() : "";
        final String successMessage = getString(R.string.msg_auto_check_in_success).replace("${PLACE}", placeName);
        final String failMessage = getString(R.string.msg_check_in_failed);

        final int notificationId = this.notificationManager.nextId();

        // PendingIntent
        final PendingIntent intent = NotificationManager.createPinIntent(requireActivity(), this.currentGroup2.getId(), pin.getId());
        if (auto) {
            PointShareApi.checkIn(pin, CheckInComment.toKey(CheckInComment.TYPE_NAMES[1]), new CheckInCallback<Pin>() {
                @Override
                public void onResult(ApiError error, final Pin pin, final CommentItem comment) {
                    ThreadChecker.checkMainThread();
                    if (!GroupMapFragment.this.isAdded()) return;
                    String message = (error == null) ? successMessage : failMessage;
                    ToastHelper.makeText(GroupMapFragment.this.requireContext(), message, Toast.LENGTH_SHORT).show();
                    // A pending dataManager message is cleared so the new result replaces it.
                    if (GroupMapFragment.this.dataManager.hasMessage()) GroupMapFragment.this.dataManager.clearMessage();
                    GroupMapFragment.this.dataManager.postMessage(AppDataStore.DownloadType.CHECK_IN, message);

                    if (!MainActivity.isForeground()) {
                        GroupMapFragment.this.notificationManager.show(notificationId, false, pin.getName(), message, bitmap, intent);
                    }

                    // Show Item Information
                    if (!GroupMapFragment.this.pinPanel.isHidden()) {
                        GroupMapFragment.this.pinPanel.updateCheckIns(pin, GroupMapFragment.this.members.values());
                        GroupMapFragment.this.pinPanel.updateComments(pin, GroupMapFragment.this.members.values());
                        GroupMapFragment.this.pinPanel.refreshPin(pin);
                    }

                    if (error == null) {
                        GroupMapFragment.this.removeSegmentById(pin.getId());
                        GroupInfo member = GroupMapFragment.this.members.get(comment.getMemberId());
                        String memberName = (member != null) ? member.getName() : "";
                        String content = memberName + " 在「" + pin.getName() + "」自動簽到 [" + pin.getId() + "]";
                        GroupMapFragment.this.fetchRouteInBackground(GroupMapFragment.this.currentGroup2.getId(), comment.getMemberId(), content);
                    }
                }
            });
        } else {
            ToastHelper.makeText(requireContext(), getString(R.string.msg_check_in_failed), Toast.LENGTH_SHORT).show();
            if (this.dataManager.hasMessage()) this.dataManager.clearMessage();
            this.dataManager.postMessage(AppDataStore.DownloadType.CHECK_IN, failMessage);

            if (!MainActivity.isForeground()) {
                notificationManager.show(notificationId, false, pin.getName(), failMessage, bitmap, intent);
            }
        }
    }

    /**
     * 顯示 Pin Panel
     *
     * @param animate - 是否動畫顯示
     */
    void showPinInfo(final Pin pin, boolean animate, final SlidingUpPanelLayout.PanelState state, boolean preview) {
        // Pins the pin, moves the camera when animating or when the pin is off screen, then opens
        // the pin panel for any state other than null or HIDDEN. An open media or cluster panel is
        // hidden and remembered through drawerOpen or clusterHideRequested, so the panel listeners
        // can restore it later.
        ThreadChecker.checkMainThread();
        if (pin == null) return;

        long pinId = pin.getId();
        routeManager.setPinned(pinId);

        GeoPoint position = pin.getPosition();
        // Example: animate false with the pin on screen keeps the camera still; animate true
        // always recenters, zooming to 15 when the zoom is outside 11 to 19.
        if (position != null && (animate || isPointOffScreen(position))) {
            moveCameraTo(position, animate);
        }

        if (state != null && state != SlidingUpPanelLayout.PanelState.HIDDEN) {
            this.pinPanel.showPin(pin, this.members.values(), state);

            // Hide media panel and cluster panel
            if (!this.mediaPanel.isHidden()) {
                this.drawerOpen = true;
                this.mediaPanel.hidePanel();
            }
            if (!this.clusterPanel.isHidden()) {
                this.clusterHideRequested = true;
                this.clusterPanel.hidePanel();
            }
        }

        if (preview && this.chatPanel.isExpanded()) {
            this.chatPanel.collapse();
        }
    }

    /**
     * Stores the pin, replacing an entry with the same id. Only a pin with a position gets a
     * marker and a geofence circle; updateMap also pushes the pin onto its owner's member marker.
     */
    private void addPin(Pin pin, boolean addMarker, boolean updateMap, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        this.pins.put(pin.getId(), pin);

        if (addMarker) {
            GeoPoint position = pin.getPosition();
            if (position != null) {
                addPinMarker(pin, position, refresh);
                this.circleController.addPinCircle(pin);
            }
        }
        if (updateMap) {
            removePinMarker(pin);
        }
    }

    //===============Comment=================
    private void addCommentMarker(CommentItem comment) {
        // Shows the comment on its author's member marker; a member without a marker shows
        // nothing.
        ThreadChecker.checkMainThread();
        if (comment == null) {
            throw new IllegalArgumentException("comment == null");
        } else if (this.map == null || this.commentLayer == null) {
            return;
        }

        long id = comment.getMemberId();
        MapMarker existing = this.clusterItems.get(id);
        if (existing != null) {
            this.commentLayer.showComment(existing, comment);
        }
    }

    private void removeRouteMarker(Route route) {
        // Takes the route out of the tracker's hidden set; the listener then removes its polylines
        // unless it is featured.
        ThreadChecker.checkMainThread();
        if (route == null) {
            return;
        }

        final long routeId = route.getId();
        this.routeManager.removeHidden(routeId);
    }

    private void addRoute(Route route, boolean refresh) {
        // Stores the route, adds it to the tracker's hidden set and builds its polylines; with
        // refresh, its owner's marker shows it.
        ThreadChecker.checkMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        long routeId = route.getId();
        routes.put(routeId, route);
        routeManager.setHidden(routeId, true);
        getRouteOverlays(route);
        if (refresh) updateRouteMarker(route);
    }

    private void addDrawingMarker(Drawing drawing) {
        // Shows the drawing on its owner's member marker when that marker exists.
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        } else if (this.map == null || this.commentLayer == null) {
            return;
        }

        long id = drawing.getMemberId();
        MapMarker existing = this.clusterItems.get(id);
        if (existing != null) {
            this.commentLayer.showDrawing(existing, drawing);
        }
    }

    void addDrawing(Drawing drawing, boolean refresh) {
        // Stores the drawing, focuses it in the tracker and builds its overlay; with refresh, its
        // owner's marker shows it.
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        long drawingId = drawing.getId();
        drawings.put(drawingId, drawing);
        routeManager.setFocused(drawingId, true);
        getDrawingOverlay(drawing);
        if (refresh) updateDrawingOverlay(drawing);
    }

    /**
     * Plain entry point; the other overloads add one pending pin, route or drawing to open once
     * the data and the map are ready.
     */
    public static void newInstance(GroupInfo group, Group3 recordarium, GroupPost settings, Group3 account) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.currentGroup = group;
        fragment.currentGroup2 = recordarium;
        fragment.currentSettings = settings;
        fragment.currentAccount = account;
        FragmentNavigator.getInstance().open(fragment, false);
    }

    public static void newInstance(GroupInfo group, Group3 recordarium, GroupPost settings,
                                   Group3 recordariumAccount, Pin pin) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.currentGroup = group;
        fragment.currentGroup2 = recordarium;
        fragment.currentSettings = settings;
        fragment.currentAccount = recordariumAccount;
        fragment.firstGroupId = pin.getId();
        FragmentNavigator.getInstance().open(fragment, false);
    }

    public static void newInstance(GroupInfo group, Group3 recordarium, GroupPost settings,
                                   Group3 recordariumAccount, Route route) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.currentGroup = group;
        fragment.currentGroup2 = recordarium;
        fragment.currentSettings = settings;
        fragment.currentAccount = recordariumAccount;
        fragment.focusRouteId = route.getId();
        FragmentNavigator.getInstance().open(fragment, false);
    }

    public static void newInstance(GroupInfo group, Group3 recordarium, GroupPost settings,
                                   Group3 recordariumAccount, Drawing drawing) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.currentGroup = group;
        fragment.currentGroup2 = recordarium;
        fragment.currentSettings = settings;
        fragment.currentAccount = recordariumAccount;
        fragment.drawingIdToFocus = drawing.getId();
        FragmentNavigator.getInstance().open(fragment, false);
    }

    private void refreshDrawings(Group3 recordarium, ArrayList<Drawing> drawings) {
        // Reconciles drawings with a full list: unknown drawings are added, and known ones missing
        // from the list are deleted only when they belong to the given group's id, so other
        // groups' drawings stay. Then the map is reordered and both panels are refilled.
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.newLogger();
        if (drawings == null) {
            throw new IllegalArgumentException("drawings == null");
        }

        HashMap<Long, Drawing> existing = new HashMap<>(this.drawings);

        // Add drawings not yet known
        for (Drawing drawing : drawings) {
            if (existing.remove(drawing.getId()) == null) {
                addDrawing(drawing, false);
            }
        }

        // Remove drawings of this group that are no longer in the list
        for (Drawing drawing : existing.values()) {
            long recordariumId = drawing.getGroupId();
            if (recordariumId == recordarium.getId()) {
                deleteDrawing(drawing);
            }
        }

        this.reorderDrawings();
        this.mediaPanel.setItems(this.currentGroup, this.pins.values(),
                this.showDrawings ? this.drawingList : this.drawings.values(),
                this.showRoutes ? this.routeList : this.routes.values(),
                this.mediaMap.values(), this.members.values());

        this.chatPanel.setItems(
                this.members.values(), this.chats.values(),
                this.pins, this.drawings, this.routes, this.mediaMap);

        logger.log(TAG, "refreshDrawingsView: drawingSize(): " + drawings.size());
    }

    private void updateMemberLocation(Member member, com.alrivel.doweing.challenge.GeoPoint location) {
        // Moves an existing member marker, or adds one, then reclusters; when that member is
        // selected, the camera follows without animating.
        ThreadChecker.checkMainThread();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        } else if (location == null) {
            throw new IllegalArgumentException("location == null");
        } else if (this.map == null) {
            return;
        }

        long memberId = member.getId();
        MapMarker marker = clusterItems.get(memberId);

        GeoPoint latLng = new GeoPoint(location.getLatitude(),
                location.getLongitude());
        if (marker != null) {
            marker.setLatLng(latLng);
        } else {
            if (currentGroup2.getType() == GroupType.PERSONAL
                    && currentGroup2.getType() == GroupType.SECRET
                    && currentGroup2.getType() == GroupType.CLOSED) {
                if (this.currentGroup.getId() != memberId && !this.sessionManager.getMemberIds(this.currentGroup2).contains(memberId)) {
                    return;
                }
            }

            // Add new member
            addMemberMarker(member, location, false);
        }
        restartMemberCluster();

        // Auto-follow
        if (routeManager.isSelected(memberId)) {
            moveCameraTo(latLng, false);
        }
    }

    //======================Member Marker======================
    private void addMemberMarker(Member member, com.alrivel.doweing.challenge.GeoPoint location, boolean cluster) {
        // Adds a marker for a member without one, with heading -1 and blinking off; cluster true
        // reclusters at once.
        ThreadChecker.checkMainThread();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        } else if (location == null) {
            throw new IllegalArgumentException("location == null");
        } else if (this.map == null) {
            return;
        }

        long memberId = member.getId();
        MapMarker existing = this.clusterItems.get(memberId);
        if (existing == null) {
            MapMarker marker = new MapMarker(member,
                    new GeoPoint(location.getLatitude(), location.getLongitude()), -1.0F, false);
            this.clusterItems.put(memberId, marker);
            if (cluster) restartMemberCluster();
        }
    }

    private void removeMemberMarker(Member member, boolean update) {
        // Removes the member's marker and its selection; update true reclusters.
        ThreadChecker.checkMainThread();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        } else if (this.map == null) {
            return;
        }

        long memberId = member.getId();
        MapMarker marker = this.clusterItems.remove(memberId);
        if (marker != null) {
            if (this.routeManager.isSelected(memberId)) this.routeManager.removeSelected(memberId);
            if (update) restartMemberCluster();
        }
    }

    private void showMemberInfo(Member member, boolean animate, boolean dialog) {
        // Selects the member and moves the camera to the freshest known location, preferring the
        // speed cache over the member's stored location; then it closes the pin, media and cluster
        // panels. dialog true also opens the member info dialog.
        ThreadChecker.checkMainThread();
        if (member == null) return;

        long memberId = member.getId();
        routeManager.select(memberId);
        com.alrivel.doweing.challenge.GeoPoint location = this.locationsById.get(memberId);
        if (location == null) location = member.getLocation();
        if (location != null) {
            GeoPoint latlng = location.toGeoPoint();
            if (latlng != null) {
                moveCameraTo(latlng, animate);
            }
        }

        // Hide panel on selection changed
        if (!this.pinPanel.isHidden()) this.pinPanel.hidePin();
        if (!this.mediaPanel.isHidden()) this.mediaPanel.hidePanel();
        if (!this.clusterPanel.isHidden()) this.clusterPanel.hidePanel();

        if (dialog) {
            MemberInfoDialog popup = new MemberInfoDialog(requireContext(), this.contentHost);
            popup.show(getView(), member, null);
        }
    }

    //======================ChatRoom======================
    private void addChatMarker(Chat chat) {
        // Shows the chat on its sender's member marker when that marker exists.
        ThreadChecker.checkMainThread();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        } else if (this.commentLayer == null) {
            return;
        }

        long chatId = chat.getMemberId();
        MapMarker existing = this.clusterItems.get(chatId);
        if (existing != null) {
            this.commentLayer.showChat(existing, chat);
        }
    }

    void addChat(Chat chat, boolean update) {
        // Stores the chat by id; update also shows it on the sender's marker.
        ThreadChecker.checkMainThread();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        long mid = chat.getId();
        chats.put(mid, chat);
        if (update) this.updateChatMessage(chat);
    }

    PopupView popupView;
    private DetailDialogView mapInfoView;
    /**
     * Not read in the shown code.
     */
    HashMap<Long, Pin> pinCache = new HashMap<>();

    // 群組地圖
    private static final int NORMAL = 1;
    /**
     * handleBackPress tests these constants. DRAWING (2) is the bit refreshActionBar shows as
     * place selection, and DOWNLOADING (4) the bit it shows as drawing.
     */
    private static final int DRAWING = 1 << 1;
    private static final int DOWNLOADING = 1 << 2;
    private static final int CREATE_ROUTE = 1 << 3;
    private static final int ROUTE_OVERLAY = 0x40;

    /**
     * Creates the route on the server. On success it is added to the map and panels, the editor is
     * reset, hidden pin markers return and the mode goes back to NORMAL; both outcomes close the
     * blocking dialog.
     */
    private void createRoute(String name, Integer deadline, String content, GeoPoint[] points) {
        GroupApi.createRoute(currentGroup2, name, null, deadline, content, points, new RouteCreateCallback<Group3>() {
            @Override
            public void onResult(ApiError err, Group3 group, Route route) {
                ThreadChecker.assertMainThread();
                if (!isAdded()) {
                    return;
                }

                if (err == null) {
                    addRoute(route, true);
                    reorderPins();
                    mediaPanel.refresh(currentGroup, pins.values(), showDrawings ? drawingList : drawings.values(),
                            showRoutes ? routeList : routes.values(), mediaMap.values(), members.values());
                    chatPanel.refresh(members.values(), chats.values(), pins, drawings, routes, mediaMap);
                    createRouteView.reset();

                    for (Pin item : pins.values()) {
                        if (!pinMarkers.containsKey(item.getId())) {
                            GeoPoint p = item.getLocation();
                            if (p != null) {
                                addPinMarker(item, p, false);
                            }
                        }
                    }
                    refreshMarkers();
                    mapMode = NORMAL;
                    refreshActionBar();
                    dismissBlockingDialog();
                    DialogHelper.showMessage(requireContext(), getString(R.string.title_create_route), getString(R.string.msg_create_route_success));
                } else {
                    dismissBlockingDialog();
                    DialogHelper.showError(requireContext(), getString(R.string.msg_create_route_failed), err);
                }
            }
        });
    }

    /**
     * Prepends audio guide items and fades the guide button in when it is hidden.
     */
    private void enqueueSegments(ArrayList<MediaItem> list) {
        audioGuideItems.addAll(0, list);
        if (audioGuideLayout.getVisibility() != View.VISIBLE && audioGuideItems.size() > 0) {
            fadeInView(audioGuideLayout);
        }
    }

    /**
     * Sends the uploaded media as chats one at a time: each reply starts the next item, and the
     * last one closes the loading dialog. GroupMember items go as VIDEO_SEND, Certificate as
     * PICTURE_SEND and AudioCache as AUDIO_SEND, each with its uploaded URL. A disabled item or an
     * item of another type stops the chain.
     */
    private void sendNextSegment(final ArrayList<UploadItem> items, final int index, final int done, final int total) {
        ThreadChecker.assertMainThread();

        if (items.size() == 0) {
            hideLoadingDialog();
            return;
        }

        final UploadItem upload = items.get(index);
        final GroupMedia item = upload.item;
        MediaCallback<Group3> callback = null;

        if (item instanceof GroupMember) {
            if (!upload.enabled) return;
            callback = new MediaCallback<Group3>() {
                @Override
                public void onResult(ApiError err, Group3 data, Chat chat) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) {
                        return;
                    }

                    if (err == null) {
                        if (index < items.size() - 1) {
                            // Sending fills the last tenth of the bar: with 3 items, the first
                            // reply gives (1 / 3) × 10 + 90 = 93.
                            setProgress((int) ((done + 1.0f) / total * 10.0f + 90.0f));
                            sendNextSegment(items, index + 1, done + 1, total);
                        } else {
                            // all upload done now
                            hideLoadingDialog();
                        }
                    } else {
                        hideLoadingDialog();
                        DialogHelper.showError(requireContext(), getString(R.string.msg_edit_group_pin_failed), err);
                    }
                }
            };
            GroupApi.sendChat(currentGroup2, false, ChatSendType.VIDEO_SEND, null,
                    upload.caption, callback);
        } else if (item instanceof Certificate) {
            if (!upload.enabled) return;
            callback = new MediaCallback<Group3>() {
                @Override
                public void onResult(ApiError err, Group3 data, Chat chat) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) {
                        return;
                    }

                    if (err == null) {
                        if (index < items.size() - 1) {
                            setProgress((int) ((done + 1.0f) / total * 10.0f + 90.0f));
                            sendNextSegment(items, index + 1, done + 1, total);
                        } else {
                            // all upload done now
                            hideLoadingDialog();
                        }

                        resendChat(chat, true);
                        chatPanel.refresh(members.values(), chats.values(), pins, drawings, routes, mediaMap);
                        chatPanel.setNewMsgIndicator(true);
                        cropTextView.setVisibility(View.VISIBLE);
                    } else {
                        hideLoadingDialog();
                        DialogHelper.showError(requireContext(), getString(R.string.msg_create_group_pin_failed), err);
                    }
                }
            };
            GroupApi.sendChat(currentGroup2, false, ChatSendType.PICTURE_SEND, null,
                    upload.caption, callback);
        } else if (item instanceof AudioCache) {
            if (!upload.enabled) return;
            callback = new MediaCallback<Group3>() {
                @Override
                public void onResult(ApiError err, Group3 data, Chat chat) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) {
                        return;
                    }

                    if (err == null) {
                        if (index < items.size() - 1) {
                            setProgress((int) ((done + 1.0f) / total * 10.0f + 90.0f));
                            sendNextSegment(items, index + 1, done + 1, total);
                        } else {
                            // all upload done now
                            hideLoadingDialog();
                        }

                        resendChat(chat, true);
                        chatPanel.refresh(members.values(), chats.values(), pins, drawings, routes, mediaMap);
                        chatPanel.setNewMsgIndicator(true);
                        cropTextView.setVisibility(View.VISIBLE);
                    } else {
                        hideLoadingDialog();
                        DialogHelper.showError(requireContext(), getString(R.string.msg_create_group_pin_failed), err);
                    }
                }
            };
            GroupApi.sendChat(currentGroup2, false, ChatSendType.AUDIO_SEND, null,
                    upload.caption, callback);
        }
    }

    /**
     * Opens the photo viewer over the picture chats, newest first, at the given chat; when that
     * chat is not a picture, the viewer opens at -1. Every picture's sender must be in members.
     */
    void openPhotoAlbum(final Collection<Chat> chatCol, final Chat c) {
        ThreadChecker.assertMainThread();
        ThreadChecker.Logger threadLog = ThreadChecker.newLogger();

        final ArrayList<Chat> photos = new ArrayList<>(chatCol);
        final ArrayList<PreviewItem> items = new ArrayList<>();
        Collections.sort(photos, new Comparator<Chat>() {
            @Override
            public int compare(Chat first, Chat second) {
                return Long.compare(second.getCreatedAt(), first.getCreatedAt());
            }
        });
        int index = 0, targetIndex = -1;
        for (Chat photo : photos) {
            if (photo.getType() == ChatSendType.PICTURE_SEND) {
                Member m = members.get(photo.getMemberId());
                String name = m.getName();
                String time = TimeUtils.format(photo.getCreatedAt(), "yyyy-MM-dd HH:mm");
                items.add(new PreviewItem(index, name, time, null, null, photo.getMedia(), false));
                if (photo.equals(c)) {
                    targetIndex = index;
                }
                index++;
            }
        }
        PreviewFragment.show(targetIndex, null, false, items.toArray(new PreviewItem[0]));

        threadLog.log(TAG, "openChatPhotosAlbum");
    }

    /**
     * @param panelProcessable true if on back pressed can be processed by panels
     */
    private void handleBackPress(boolean panelProcessable) {
        // Panels get the first chance when panelProcessable is true; then the mode bits are
        // checked in order DRAWING, DOWNLOADING, CREATE_ROUTE, ROUTE_OVERLAY, NORMAL. Example:
        // mode 4 returns to mode 2 and shows the toolbar, and mode 2 returns to 1. Only when
        // nothing handles the press does the base class handle it.
        ThreadChecker.assertMainThread();
        ThreadChecker.Logger threadLog = ThreadChecker.newLogger();

        if (panelProcessable) {
            if (pinPanel.handleBackPressed() || mediaPanel.handleBackPressed()
                    || clusterPanel.handleBackPressed() || locationSearchView.handleBackPressed()) {
                return;
            }
        }

        if ((mapMode & DRAWING) == DRAWING) {
            mapMode = NORMAL;
            refreshActionBar();
            return;
        } else if ((mapMode & DOWNLOADING) == DOWNLOADING) {
            mapMode = DRAWING;
            refreshActionBar();
            drawingToolBar.show(getView());
            return;
        } else if ((mapMode & CREATE_ROUTE) == CREATE_ROUTE) {
            // Leaving the route editor restores missing pin markers and the edited route's
            // polylines, and forgets editingRoute.
            createRouteView.reset();

            for (Pin item : pins.values()) {
                if (!pinMarkers.containsKey(item.getId())) {
                    GeoPoint p = item.getLocation();
                    if (p != null) {
                        addPinMarker(item, p, false);
                    }
                }
            }
            refreshMarkers();

            if (editingRoute != null) {
                ArrayList<MapPolyline> oldPolylines = markerCache.get(editingRoute.getId());
                if (oldPolylines != null) {
                    for (MapPolyline polyline : oldPolylines) {
                        polyline.setVisible(true);
                    }
                }
                editingRoute = null;
            }

            mapMode = NORMAL;
            refreshActionBar();
            return;
        } else if ((mapMode & ROUTE_OVERLAY) == ROUTE_OVERLAY) {
            for (Pin item : pins.values()) {
                if (!pinMarkers.containsKey(item.getId())) {
                    GeoPoint p = item.getLocation();
                    if (p != null) {
                        addPinMarker(item, p, false);
                    }
                }
            }
            refreshMarkers();

            if (editingRoute != null) {
                ArrayList<MapPolyline> oldPolylines = markerCache.get(editingRoute.getId());
                if (oldPolylines != null) {
                    for (MapPolyline polyline : oldPolylines) {
                        polyline.setVisible(true);
                    }
                }
                editingRoute = null;
            }

            mapMode = NORMAL;
            refreshActionBar();
            return;
        } else if ((mapMode & NORMAL) == NORMAL) {
            if (panelProcessable && chatPanel.handleBackPressed()) {
                return;
            }

            // In normal mode, an open route overlay consumes the back press.
            if (routeOverlayView != null) {
                removeRouteOverlay();
                return;
            }
        }

        // super
        threadLog.log(TAG, "onBackPressed");
        super.onBackPressed();
    }

    /**
     * True when the point projects outside the map view or the map is not ready; the vertical test
     * subtracts the view's top on screen before comparing with its height.
     */
    private boolean isPointOffScreen(GeoPoint p) {
        int[] loc = {0, 0};
        mapView.getLocationOnScreen(loc);
        if (map == null) {
            return true;
        }
        Point p2 = map.getProjection().toScreenLocation(p);
        if (p2 == null || (p2.x < 0 || p2.x > mapView.getWidth()) || (p2.y < 0 || p2.y - loc[1] > mapView.getHeight())) {
            return true;
        }
        return false;
    }

    /**
     * Removes a check-in item by pin id; when several match, the last is removed. The check-in
     * button fades out when no undismissed item remains.
     */
    private void removeSegmentById(final long id) {
        MediaItem target = null;
        for (MediaItem item : firstSearchList) {
            if (item.id == id) {
                target = item;
            }
        }
        if (target != null) {
            firstSearchList.remove(target);
            if (bottomPanelContainer.getVisibility() == View.VISIBLE && !hasUnsettledItems()) {
                fadeOutView(bottomPanelContainer);
            }
        }
    }

    /**
     * The view turns visible as its scale-in starts; nothing happens while another fade runs or
     * when detached.
     */
    private void fadeInView(final View v) {
        if (animating || !isAdded()) {
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_up_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                animating = true;
                v.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationEnd(Animation animation) {
                animating = false;
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        v.startAnimation(anim);
    }

    /**
     * Opens a speed camera popup, unless one is already open, and marks the item as shown. Tapping
     * a pin in it opens the pin panel; a missing or non-camera pin throws.
     */
    private void showSpeedCamPopup(final MediaItem item, float speed) {
        ThreadChecker.assertMainThread();

        final Pin pin = item.pin;
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (pin.getType() != PinType.SPEED_CAM) {
            throw new IllegalArgumentException("pin is not speed cam");
        }
        if (isConfirmDialogShowing()) {
            return;
        }

        // show dialog
        ClosableDetailView dv = new ClosableDetailView(requireContext(), viewManager.getDisplaySettings(), viewManager.getImageSettings());
        dv.setOnPinSelectedListener(new ClosableDetailView.OnPinSelectedListener() {
            @Override
            public void onPinSelected(Pin p) {
                showPinInfo(p, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
            }
        });
        dv.show();
        speedCamView = dv;
        showSpeedCamInfo(item, speed);

        item.setShown(true);
    }

    /**
     * Needs the map to exist, because it copies the current camera position and moves its target
     * to the pin.
     */
    private void drawPinInfo(Pin p) {
        CameraPosition.Builder pb = new CameraPosition.Builder(map.getCameraPosition());
        pb.target(p.getLocation());
        CameraPosition pos = pb.build();
        CreatePinFragment.newEditInstance(currentGroup2, p, pos);
    }

    /**
     * Forgets the pin, removes its marker (reclustering when removeMarker is true), takes it off
     * its owner's member marker and drops its geofence circle.
     */
    private void removePin(Pin p, boolean removeMarker) {
        ThreadChecker.assertMainThread();
        if (p == null) {
            throw new IllegalArgumentException("pin == null");
        }

        pins.remove(p.getId());
        removePinMarker(p, removeMarker);
        addPinMarker(p);
        circleController.remove(p);
    }

    /**
     * Takes the route off its owner's member marker in the member layer.
     */
    private void updateRouteOverlay(Route route) {
        ThreadChecker.assertMainThread();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map == null || commentLayer == null) {
            return;
        }

        MapMarker marker = clusterItems.get(route.getMemberId());
        if (marker != null) {
            commentLayer.removeMarker(marker, route);
        }
    }

    /**
     * Puts the drawing on its owner's member marker in the member layer.
     */
    private void updateDrawingOverlay(Drawing drawing) {
        ThreadChecker.assertMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map == null || commentLayer == null) {
            return;
        }

        MapMarker marker = clusterItems.get(drawing.getMemberId());
        if (marker != null) {
            commentLayer.setData(marker, drawing);
        }
    }

    /**
     * Reconciles routes with a full list: unknown routes are added, and known ones missing from
     * the list are deleted only when their group id equals the given group's id. Both panels are
     * then refreshed.
     */
    private void refreshRoutesView(Group3 group, ArrayList<Route> newItems) {
        ThreadChecker.assertMainThread();
        ThreadChecker.Logger threadLog = ThreadChecker.newLogger();

        if (newItems == null) {
            throw new IllegalArgumentException("routes == null");
        }

        // 1. detect created & deleted routes
        HashMap<Long, Route> deleted = new HashMap<>(routes);
        Route route;
        for (Route item : newItems) {
            route = deleted.remove(item.getId());
            if (route == null) {
                // New route added
                addRoute(item, false);
            }
        }

        // 2. delete routes of this group that don't exist anymore
        for (Route item : deleted.values()) {
            if (item.getGroupId().longValue() == group.getId()) {
                deleteRoute(item);
            }
        }

        reorderPins();

        mediaPanel.refresh(currentGroup, pins.values(), showDrawings ? drawingList : drawings.values(),
                showRoutes ? routeList : routes.values(), mediaMap.values(), members.values());
        chatPanel.refresh(members.values(), chats.values(), pins, drawings, routes, mediaMap);

        threadLog.log(TAG, "refreshRoutesView: routeSize(): " + newItems.size());
    }

    /**
     * Forgets the member and removes its marker; the flag decides whether to recluster.
     */
    private void removeMember(Member m, boolean removeMarker) {
        ThreadChecker.assertMainThread();
        if (m == null) {
            throw new IllegalArgumentException("member == null");
        }

        members.remove(m.getId());
        removeMemberMarker(m, removeMarker);
    }

    /**
     * Stores the member; a marker is added only when the second argument is true and the member
     * has a position, and the third argument is passed on as the recluster flag.
     */
    private void addMember(Member m, boolean noAnimation, boolean removeMarker) {
        ThreadChecker.assertMainThread();
        if (m == null) {
            throw new IllegalArgumentException("member == null");
        }

        members.put(m.getId(), m);
        if (noAnimation) {
            com.alrivel.doweing.challenge.GeoPoint p = m.getPosition();
            if (p != null) {
                addMemberMarker(m, p, removeMarker);
            }
        }
    }

    /**
     * Shows the chat on its sender's marker; senders without a marker are skipped.
     */
    private void updateChatMessage(Chat chat) {
        ThreadChecker.assertMainThread();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        if (commentLayer == null) {
            return;
        }

        // MapMarker might be null
        MapMarker marker = clusterItems.get(chat.getMemberId());
        if (marker != null) {
            commentLayer.setData(marker, chat);
        }
    }

    private ImageView iconView;
    private FrameLayout overlayContainer;
    private GroupViewHelper groupViewHelper;
    private DrawingHelper drawingHelper;

    /**
     * With isPositioning, the chat's content is sent again as a TEXT chat; otherwise the chat is
     * marked FAIL on a background task and the chat panel is refreshed on the UI thread.
     */
    void resendChat(Chat chat, boolean isPositioning) {
        if (isPositioning) {

            GroupApi.sendChat(currentGroup2, Boolean.valueOf(false), ChatSendType.TEXT, chat.getContent(), null,
                    new RecordUploadCallback(this, chat));

        } else {

            new BackgroundTask2(new BackgroundTask() {

                @Override
                public void run() {
                    chat.setSendResult(ChatSendResult.FAIL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            chatPanel.updateData(members.values(), chats.values(), pins, drawings, routes, mediaMap);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Prepends check-in items and fades the check-in button in when an undismissed item now
     * exists.
     */
    private void addMediaItems(ArrayList<MediaItem> items) {

        firstSearchList.addAll(0, items);
        if (bottomPanelContainer.getVisibility() != View.VISIBLE && hasUnsettledItems()) {
            fadeInView(bottomPanelContainer);
        }
    }


    /**
     * Exports the items one after another, writing each uploaded URL into its caption, then hands
     * the list to sendNextSegment. Export fills 0 to 90 percent: with 2 items (total 200), the
     * second at 50 percent gives (100 + 50) × 90 / 200 = 67. An empty list goes straight to
     * sendNextSegment, which closes the dialog.
     */
    private void uploadPins(final ArrayList<UploadItem> listitems, final int snumber, int baseProgress, final int total) {
        ThreadChecker.checkMainThread();
        final UploadItem uploadItem;
        if (listitems.size() == 0) {
            sendNextSegment(listitems, 0, 0, listitems.size());
            return;
        }

        uploadItem = listitems.get(snumber);

        DrawingExporter.export(requireContext(), uploadItem.item.getFilePath(), new FileCallback() {
            @Override
            public void onProgress(int progress) {
                ThreadChecker.checkMainThread();
                setProgress((baseProgress + progress) * 90 / total);
            }

            @Override
            public void onComplete(ApiError error, File localFile, GroupMedia replace) {
                ThreadChecker.checkMainThread();
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    uploadItem.caption = replace.getUrl();
                    if (snumber < listitems.size() - 1) {
                        uploadPins(listitems, snumber + 1, baseProgress + 100, total);
                    } else {
                        sendNextSegment(listitems, 0, 0, listitems.size());
                    }
                } else {
                    hideLoadingDialog();
                    DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_edit_group_pin_failed), error);
                }
            }
        });
    }


    /**
     * Writes the flag, rotates the map and swaps the position icons on the screen and in the
     * tracking view.
     */
    private void setNorthUp(boolean north) {
        ThreadChecker.checkMainThread();
        // Bit 0x20 of mapMode holds the north-up state.
        mapMode = north ? mapMode | 0x20 : mapMode & ~0x20;

        if (map != null) {
            map.setNorthUp(north);
        }

        compassIcon.setImageResource(isFlagSet() ?
                R.drawable.icon_img_north_niddie :
                R.drawable.icon_img_my_position);

        createTrackingView.setPositionIcon(!isFlagSet() ?
                R.drawable.icon_img_my_position :
                R.drawable.icon_img_north_niddie);
    }

    /**
     * Builds the drawing's image overlay once per id. Its width is the distance from start to end
     * in meters, its height the distance from start to mid, its center the center of the end and
     * mid bounds, and its bearing comes from computeMidBearing. Nothing is built before the map
     * exists.
     */
    private MapOverlay getDrawingOverlay(Drawing drawing) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (map == null) {
            return null;
        }

        MapOverlay overlay;
        final long overlayId = drawing.getId();
        overlay = clusterMap.get(overlayId);

        if (overlay == null) {
            final GeoPoint start = drawing.getStartPoint();
            final GeoPoint end = drawing.getEndPoint();
            final GeoPoint mid = drawing.getMidPoint();

            final int midYLenth;
            final int xLength;

            final float[] results = new float[1];
            Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results);
            xLength = (int) results[0];
            Location.distanceBetween(start.latitude, start.longitude, mid.latitude, mid.longitude, results);
            midYLenth = (int) results[0];


            final ImageOverlayOptions options = new ImageOverlayOptions();
            options.anchor(0.5f, 0.5f);


            final PinFilter.Builder builder = new PinFilter.Builder();
            builder.include(end);
            builder.include(mid);
            // position takes the center, then the start-to-mid distance, then the start-to-end
            // distance.
            options.position(builder.build().getCenter(), midYLenth, xLength);


            options.bearing(computeMidBearing(start, end, mid));


            // Until the image is loaded the overlay shows a 1x1 placeholder; the listener swaps it in.
            if (!imageLoader.displayObjectWithListener(
                    drawing.getMediaFile(),
                    new ImageView(requireContext()),
                    new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
                        @Override
                        public void onLoadingComplete(Certificate certificate, ImageView param, Bitmap bitmap, boolean isCache) {
                            options.image(BitmapDescriptor.fromBitmap(bitmap));
                            MapOverlay updatedOverlay = clusterMap.get(overlayId);
                            if (updatedOverlay != null) {
                                updatedOverlay.remove();
                                if (map != null) {
                                    clusterMap.put(overlayId, map.addImageOverlay(options));
                                }
                            }
                        }

                        @Override
                        public void onLoadingStarted(Certificate certificate, ImageView param, boolean isCache) {
                        }

                        @Override
                        public void onLoadingFailed(Certificate certificate, ImageView param, boolean isCache) {
                        }

                        @Override
                        public void onLoadingCancelled(Certificate certificate, ImageView param, boolean isCache) {
                        }
                    },
                    null)) {
                options.image(BitmapDescriptor.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            }
            overlay = map.addImageOverlay(options);
            clusterMap.put(overlayId, overlay);
        }
        return overlay;
    }


    /**
     * Takes the pin off the member marker found by the pin's cluster key.
     */
    private void addPinMarker(Pin pin) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (map == null || commentLayer == null) {
            return;
        }

        final MapMarker mapMarker = clusterItems.get(pin.getClusterKey());
        if (mapMarker != null) {
            commentLayer.removeMarker(mapMarker, pin);
        }
    }

    /**
     * Puts the route on the member marker found by the route's marker key.
     */
    private void updateRouteMarker(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (map == null || commentLayer == null) {
            return;
        }

        final MapMarker mapMarker = clusterItems.get(route.getMarkerKey());
        if (mapMarker != null) {
            commentLayer.setData(mapMarker, route);
        }
    }


    /**
     * Forgets the chat and then calls addChatMarker, which shows it on its sender's marker when
     * one exists.
     */
    private void removeChat(Chat chat) {
        ThreadChecker.checkMainThread();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        chats.remove(chat.getId());
        addChatMarker(chat);
    }

    /**
     * Replaces all bulletins with the new list.
     */
    private void refreshBulletins(ArrayList<Chat> bulletinChats) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        if (bulletinChats == null) {
            throw new IllegalArgumentException("bulletins == null");
        }

        bulletins.clear();
        for (Chat chat : bulletinChats) {
            bulletins.put(chat.getId(), chat);
        }

        logger.log(TAG, "refreshBulletinView: bulletinSize(): " + bulletinChats.size());
    }

    /**
     * Builds the route's polylines once per id, 9 wide and geodesic, in the highlight color when
     * the tracker holds the route and in its own color otherwise. A point with latitude or
     * longitude 0 closes the current polyline: [A, B, (0, 0), C, D] gives A–B and C–D.
     */
    private ArrayList<MapPolyline> getRouteOverlays(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map == null) {
            return null;
        }

        long key = route.getId();
        if (markerCache.get(key) == null) {
            int color;
            if (routeManager.hasRoute(key)) {
                color = getResources().getColor(R.color.dw_secondary);
            } else {
                color = Color.parseColor(route.getColor());
            }

            ArrayList<GeoPoint> points = route.getPoints();
            PolylineOptions options = new PolylineOptions();
            options.width(9.0F);
            options.color(color);
            options.geodesic(true);

            // A (0, 0) point splits the route into separate polylines.
            for (GeoPoint point : points) {
                if (point.latitude != 0 && point.longitude != 0) {
                    options.add(point);
                } else {
                    markerCache.put(key, map.addPolyline(options));
                    options = new PolylineOptions();
                    options.width(9.0F);
                    options.color(color);
                    options.geodesic(true);
                }
            }
            markerCache.put(key, map.addPolyline(options));
        }
        return markerCache.get(key);
    }


    /**
     * Reads the media panel's filter items. The mine, visible, activated and today titles set
     * flags, a selected date item sets the range, and other selected titles become ids. Then
     * loadMapData runs with the given type bits.
     */
    private void applyFilters(final int snumber) {

        ArrayList<String> categories = new ArrayList<>();
        long startDate = -1, endDate = -1;
        boolean mine = false, today = false;
        boolean activated = false;

        for (FilterItem item : mediaPanel.getSearchItems()) {
            // Titles are matched against the localized strings, so a renamed resource changes
            // which item counts as which filter.
            if (item.getTitle().equals(getResources().getString(R.string.filter_mine_title))) {
                mine = item.isSelected();
            } else if (item.getTitle().equals(getResources().getString(R.string.filter_visible_title))) {
                // The visible filter updates pinsLoaded directly, which also controls reloading on
                // camera idle.
                pinsLoaded = item.isSelected();
            } else if (item.getTitle().equals(getResources().getString(R.string.fitler_activated_title))) {
                activated = item.isSelected();
            } else if (item.getTitle().equals(getResources().getString(R.string.filter_today_title))) {
                today = item.isSelected();
            } else if (item.isSelected()) {
                if (item.getType().equals(FilterItem.FilterType.TYPE_DATE)) {
                    startDate = item.getStart();
                    endDate = item.getEnd();
                } else {
                    categories.add(item.getTitle());
                }
            }
        }
        loadMapData(snumber, mine, pinsLoaded, activated, today, startDate, endDate, categories);
    }

    /**
     * Puts the pin on the member marker found by its cluster key.
     */
    private void removePinMarker(Pin pin) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (map == null || commentLayer == null) {
            return;
        }

        final MapMarker mapMarker = clusterItems.get(pin.getClusterKey());
        if (mapMarker != null) {
            commentLayer.setData(mapMarker, pin);
        }
    }

    /**
     * Removes and forgets the drawing's overlay.
     */
    private void removeDrawingOverlay(Drawing drawing) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (map == null) {
            return;
        }

        final MapOverlay overlay = clusterMap.remove(drawing.getId());
        if (overlay != null) {
            overlay.remove();
        }
    }


    /**
     * Opens the photo album of all stored chats at the given chat.
     */
    private void removeChatFromMap(Chat data) {
        openPhotoAlbum(chats.values(), data);
    }


    /**
     * Reconciles chats with a full list: unknown ids are added without touching markers, and
     * stored chats missing from the list are removed; then the chat panel is refilled.
     */
    private void refreshChats(ArrayList<Chat> newChats) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        if (newChats == null) {
            throw new IllegalArgumentException("chats == null");
        }

        final HashMap<Long, Chat> tempMembers = new HashMap<>(chats);

        for (Chat chat : newChats) {
            if (tempMembers.remove(chat.getId()) == null) {
                addChat(chat, false);
            }
        }

        for (Chat chat : tempMembers.values()) {
            removeChat(chat);
        }

        chatPanel.updateData(members.values(), chats.values(), pins, drawings, routes, mediaMap);

        logger.log(TAG, "refreshChatsView: chatSize(): " + newChats.size());
    }

    /**
     * Writes the percent only while a loading dialog exists.
     */
    private void setProgress(int progress) {
        ThreadChecker.checkMainThread();
        if (loadingDialog != null) {
            loadingDialog.setPercent(progress);
        }
    }


    /**
     * Opens the check-in members dialog for the pin unless that dialog is already showing.
     */
    private void showPinDetail(Pin pin) {
        if (isDialogShowing()) {
            return;
        }
        dialog = new CheckInListDialog(requireContext());
        dialog.setData(members.values(), pin);
        dialog.show();
    }

    /**
     * Removes the route's polylines and its cache entry, so the next getRouteOverlays builds them
     * again.
     */
    private void hideRouteOverlays(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map == null) {
            return;
        }

        long key = route.getId();
        ArrayList<MapPolyline> overlays = markerCache.remove(key);
        if (overlays != null) {
            for (MapPolyline polyline : overlays) {
                polyline.remove();
            }
        }
    }

    /**
     * Forgets the drawing, clears its focus, removes its overlay and updates its owner's marker.
     */
    void deleteDrawing(Drawing drawing) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }


        long id = drawing.getId();
        drawings.remove(id);
        routeManager.setFocused(id, false);
        removeDrawingOverlay(drawing);
        addDrawingMarker(drawing);

    }

    /**
     * Reconciles members with a full list. EXPECTANT members are only counted (when not hidden)
     * and never added; new members are added, with a marker unless they are hidden; the member
     * matching currentGroup's id is given to the panels; known members are updated; missing ones
     * are removed. One recluster follows.
     */
    private void refreshMembers(ArrayList<Member> newMembers) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        if (newMembers == null) {
            throw new IllegalArgumentException("members == null");
        }

        final HashMap<Long, Member> tempMembers = new HashMap<>(members);
        final ArrayList<Long> authorizedMembers = sessionManager.getMemberIds(currentGroup2);

        final long selfId = currentGroup.getId();

        expectantCount = 0;

        for (Member member : newMembers) {
            if (member.getStatus() == MemberStatus.EXPECTANT) {
                if (!member.isHidden()) {
                    expectantCount++;
                }
            } else {
                Member tempMember = tempMembers.remove(member.getId());
                if (tempMember == null) {
                    final long memberId = member.getId();
                    final boolean hide;
                    // In non-public groups only the user and authorized members are shown.
                    if (currentGroup2.getType() == GroupType.PERSONAL ||
                            currentGroup2.getType() == GroupType.SECRET ||
                            currentGroup2.getType() == GroupType.CLOSED) {
                        // Example: a CLOSED group, self id 1, authorized ids [2], new members 1, 2
                        // and 3: members 1 and 2 get markers, and 3 is stored without one.
                        hide = selfId != memberId && !authorizedMembers.contains(memberId);
                    } else {
                        hide = false;
                    }
                    addMember(member, !hide, false);
                    if (memberId == selfId) {

                        pinPanel.setUserMember(member);
                        groupAdapter.setSelected(member);
                        chatPanel.setUserMember(member);
                    }
                } else {
                    tempMember.update();
                }
            }
        }

        for (Member member : tempMembers.values()) {
            removeMember(member, false);
        }

        restartMemberCluster();

        if (groupAdapter.isShowing()) {
            groupAdapter.updateItems(currentGroup2, members.values());
        }
        refreshActionBar();

        logger.log(TAG, "refreshMembersView: memberSize(): " + newMembers.size());
    }

    /**
     * Forgets the route, clears its hidden flag, removes its polylines and updates its owner's
     * marker.
     */
    void deleteRoute(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        long id = route.getId();
        routes.remove(id);
        routeManager.setHidden(id, false);
        hideRouteOverlays(route);
        updateRouteOverlay(route);
    }

    /**
     * Clears the drawing's focus; the listener removes its overlay unless it is featured.
     */
    private void unhighlightDrawing(Drawing drawing) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            return;
        }

        long id = drawing.getId();
        routeManager.removeFocused(id);
    }

    /**
     * Reconciles pins with a full list: unknown pins are added with markers, without a per-pin
     * recluster, and missing ones are removed. Then one recluster runs and both panels are
     * refilled.
     */
    private void refreshPins(ArrayList<Pin> newPins) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        if (newPins == null) {
            throw new IllegalArgumentException("pins == null");
        }

        final HashMap<Long, Pin> tempPins = new HashMap<>(pins);

        for (Pin pin : newPins) {
            if (tempPins.remove(pin.getId()) == null) {
                addPin(pin, true, false, false);
            }
        }

        for (Pin pin : tempPins.values()) {
            removePin(pin, false);
        }

        reorderRoutes();

        refreshMarkers();

        mediaPanel.setData(currentGroup, pins.values(),
                showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routes.values(),
                mediaMap.values(), members.values());

        chatPanel.updateData(members.values(), chats.values(), pins, drawings, routes, mediaMap);

        logger.log(TAG, "refreshPinsView: pinSize(): " + newPins.size());
    }

    /**
     * Clears other selections, marks the route shown, and animates the camera to fit its non-zero
     * points; a route with only zero points leaves the camera where it is.
     */
    private void showRoute(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            return;
        }

        hideMapOverlays();

        long id = route.getId();


        routeManager.addHidden(id);

        if (map != null) {

            boolean hasPoint = false;
            ArrayList<GeoPoint> points = route.getPoints();

            PinFilter.Builder builder = new PinFilter.Builder();
            for (GeoPoint geoPoint : points) {
                if (geoPoint.latitude != 0 && geoPoint.longitude != 0) {
                    builder.include(geoPoint);
                    hasPoint = true;
                }
            }
            if (hasPoint) {
                PinFilter bounds = builder.build();
                int padding = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            }
        }
    }


    private MapOverlay mapOverlay;

    /**
     * Clears other selections, selects the drawing and fits all four corners with no padding.
     */
    private void focusDrawing(Drawing drawing) {
        ThreadChecker.check();
        if (drawing == null) {
            return;
        }
        hideMapOverlays();
        long drawingId = drawing.getId();
        routeManager.selectDrawing(drawingId);
        if (map != null) {
            GeoPoint origin = drawing.getOriginCorner();
            GeoPoint firstCorner = drawing.getFirstCorner();
            GeoPoint secondCorner = drawing.getSecondCorner();
            // The fourth corner completes the parallelogram opposite the origin corner
            GeoPoint oppositeCorner = new GeoPoint(firstCorner.latitude + (secondCorner.latitude - origin.latitude),
                    secondCorner.longitude - (origin.longitude - firstCorner.longitude));
            PinFilter.Builder builder = new PinFilter.Builder();
            builder.include(origin);
            builder.include(firstCorner);
            builder.include(secondCorner);
            builder.include(oppositeCorner);
            PinFilter bounds = builder.build();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
        }
    }

    /**
     * Only refills the media panel with the current filtered or full lists; the argument is used
     * only for the logged count.
     */
    private void refreshDrawingsView(ArrayList<Drawing> drawings) {
        ThreadChecker.check();
        ThreadChecker.Logger log = ThreadChecker.getLogger();

        if (drawings == null) {
            throw new IllegalArgumentException("drawings == null");
        }
        Collection<Drawing> focused = showDrawings ? drawingList : this.drawings.values();
        Collection<Route> mapRoutes = showRoutes ? routeList : this.routes.values();
        mediaPanel.setData(currentGroup, pins.values(), focused, mapRoutes, mediaMap.values(), members.values());

        log.debug(TAG, "refreshSearchRoutesView: routeSize(): " + drawings.size());
    }

    /**
     * Same as refreshDrawingsView, for routes.
     */
    private void refreshRoutesView(ArrayList<Route> routes) {
        ThreadChecker.check();
        ThreadChecker.Logger log = ThreadChecker.getLogger();

        if (routes == null) {
            throw new IllegalArgumentException("routes == null");
        }

        Collection<Drawing> focused = showDrawings ? drawingList : this.drawings.values();
        Collection<Route> mapRoutes = showRoutes ? routeList : this.routes.values();
        mediaPanel.setData(currentGroup, pins.values(), focused, mapRoutes, mediaMap.values(), members.values());

        log.debug(TAG, "refreshSearchRoutesView: routeSize(): " + routes.size());
    }

    /**
     * Clears and drops mapOverlay.
     */
    private void clearOverlay() {
        if (mapOverlay != null) {
            mapOverlay.clear();
            mapOverlay = null;
        }
    }

    /**
     * Dismisses an open speed camera popup and forgets it, so the next camera alert creates a new
     * one.
     */
    private void dismissConfirmDialog() {
        ThreadChecker.check();

        if (speedCamView != null) {
            if (speedCamView.isShowing()) {
                ((ClosableDetailView) speedCamView).dismiss();
            }
            speedCamView = null;
        }
    }

    /**
     * Drops the map, both layers and every marker, overlay and polyline cache. The cached objects
     * belong to the old map; initMapFunction rebuilds them from the data maps.
     */
    private void destroyMap() {
        ThreadChecker.check();
        ThreadChecker.Logger log = ThreadChecker.getLogger();
        map = null;
        commentLayer = null;
        cameraMarkerLayer = null;
        clusterItems.clear();
        chatMarkers.clear();
        pinMarkers.clear();
        clusterMap.clear();
        markerCache.clear();

        log.debug(TAG, "destroyMapFunction");
    }

    /**
     * Drawings among the post's content items, in content order; empty when no post is set.
     */
    private ArrayList<Drawing> collectDrawings() {
        ArrayList<Drawing> drawings = new ArrayList<>();
        GroupPost settings = currentSettings;
        if (settings != null) {
            for (ContentItem item : settings.getContentItems()) {
                if (item.getValue() instanceof Drawing) {
                    drawings.add((Drawing) item.getValue());
                }
            }
        }
        return drawings;
    }

    /**
     * Pins among the post's content items, in content order.
     */
    private ArrayList<Pin> collectMembers() {
        ArrayList<Pin> pins = new ArrayList<>();
        GroupPost settings = currentSettings;
        if (settings != null) {
            for (ContentItem item : settings.getContentItems()) {
                if (item.getValue() instanceof Pin) {
                    pins.add((Pin) item.getValue());
                }
            }
        }
        return pins;
    }

    /**
     * Routes among the post's content items, in content order.
     */
    private ArrayList<Route> collectRoutes() {
        ArrayList<Route> routes = new ArrayList<>();
        GroupPost settings = currentSettings;
        if (settings != null) {
            for (ContentItem item : settings.getContentItems()) {
                if (item.getValue() instanceof Route) {
                    routes.add((Route) item.getValue());
                }
            }
        }
        return routes;
    }

    /**
     * Prefers the last GPS fix, then the stored location of the member keyed by currentGroup's
     * member id. As a side effect, that member's marker moves there. Returns null when neither
     * exists.
     */
    private GeoPoint resolveCurrentPoint() {
        ThreadChecker.check();
        Member user = members.get(currentGroup.getMemberId());
        Location location = gpsManager.getLastKnownLocation();
        GeoPoint mapPoint;
        com.alrivel.doweing.challenge.GeoPoint geoPoint = (location != null) ? com.alrivel.doweing.challenge.GeoPoint.fromLocation(location) : null;
        if ((geoPoint == null) && (user != null)) {
            geoPoint = user.getLocation();
        }
        if ((user != null) && (geoPoint != null)) {
            updateMemberLocation(user, geoPoint);
        }
        mapPoint = (geoPoint != null) ? geoPoint.toMapPoint() : null;
        return mapPoint;
    }

    /**
     * The tag holds the current icon's resource id: the satellite icon switches to the street icon
     * and map type 2, the street icon back to satellite and type 1. The tag must be set before the
     * first call, which onCreateView does.
     */
    private void toggleMapType() {
        boolean isSatellite = imageView.getTag()
                .equals(R.drawable.icon_img_satellite);
        if (isSatellite) {
            imageView
                    .setImageResource(R.drawable.icon_img_street_view);

            imageView.setTag(R.drawable.icon_img_street_view);
            map.setMapType(2);
            createTrackingView.setSwitchMapIcon(R.drawable.icon_img_street_view);
        } else if (imageView
                .getTag()
                .equals(R.drawable.icon_img_street_view)) {
            imageView.setImageResource(R.drawable.icon_img_satellite);
            imageView.setTag(R.drawable.icon_img_satellite);
            map.setMapType(1);
            createTrackingView.setSwitchMapIcon(R.drawable.icon_img_satellite);
        }
    }

    /**
     * Hides the pin, cluster, media and chat panels.
     */
    final void hidePanels() {
        pinPanel.hidePin();
        clusterPanel.hidePanel();
        mediaPanel.hidePanel();
        chatPanel.hide();
    }

    /**
     * Hides the title bar layout that showPanel shows.
     */
    final void hideBottomLayout() {
        titleBar.setVisibility(View.GONE);
    }

    /**
     * True while the audio guide dialog is showing.
     */
    private boolean isLoadingDialogShowing() {
        return (audioGuideView != null) && audioGuideView.isShowing();
    }

    /**
     * True while the check-in list dialog is showing.
     */
    private boolean isProgressDialogShowing() {
        return (checkInView != null) && checkInView.isShowing();
    }

    /**
     * True while the pin detail dialog is showing.
     */
    private boolean isDialogShowing() {
        return (dialog != null) && dialog.isShowing();
    }

    /**
     * Tests bit 0x20, the north-up state that setNorthUp writes.
     */
    private boolean isFlagSet() {
        return ((mapMode & 0x20) == 32);
    }

    private void orMapFlags(int flags) {
        mapMode |= flags;
    }

    private void andMapFlags(int mask) {
        mapMode &= mask;
    }

    private boolean isConfirmDialogShowing() {
        return (speedCamView != null) && speedCamView.isShowing();
    }

    /**
     * True when at least one listed check-in pin has not been dismissed.
     */
    private boolean hasUnsettledItems() {
        for (MediaItem mediaItem : firstSearchList) {
            if (!viewManager.isDismissed(mediaItem.pin.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Diffs the member markers against the last published set on a worker and posts the changes to
     * the member layer. Example: published {1, 2} and current {2, 3} give update [2], insert [3]
     * and remove [1], and chatMarkers becomes {2, 3}.
     */
    private void restartMemberCluster() {
        ThreadChecker.check();

        clusterThread.interrupt();
        final MarkerLayer layer = commentLayer;

        if ((map != null) && (layer != null)) {
            // Works on copies of both maps, taken here on the main thread, so the background loop
            // never iterates the live fields while they may be changed.
            final HashMap<Long, MapMarker> oldItems = new HashMap<>(chatMarkers);
            final HashMap<Long, MapMarker> chatItems = new HashMap<>(clusterItems);
            clusterThread = new Thread(new Runnable() {
                @SuppressLint("UseSparseArrays")
                @Override
                public void run() {
                    ThreadChecker.Logger log = ThreadChecker.getLogger();
                    final Thread thread = Thread.currentThread();
                    final ArrayList<MapMarker> updateItems = new ArrayList<>();
                    final ArrayList<MapMarker> insertItems = new ArrayList<>();
                    final HashMap<Long, MapMarker> newItems = new HashMap<>();

                    for (Map.Entry<Long, MapMarker> entry : chatItems.entrySet()) {
                        // The loop checks for interruption so a pass replaced by a newer call
                        // stops early.
                        if (thread.isInterrupted()) {
                            log.debug(TAG, "memberCluster stop");
                            return;
                        }
                        long key = entry.getKey();
                        MapMarker marker = entry.getValue();
                        if (oldItems.remove(key) != null) {
                            updateItems.add(marker);
                        } else {
                            insertItems.add(marker);
                        }
                        newItems.put(key, marker);
                    }

                    final ArrayList<MapMarker> removeItems = new ArrayList<>(oldItems.values());

                    if (thread.isInterrupted()) {
                        log.debug(TAG, "memberCluster stop");
                        return;
                    }

                    // The map and the layer are touched only inside this posted runnable, never
                    // on the worker thread; a pass that a newer one replaced publishes nothing.
                    blinkHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (clusterThread != thread) return;
                            chatMarkers = newItems;
                            ThreadChecker.Logger log = ThreadChecker.getLogger();
                            layer.removeMarkers(removeItems);
                            layer.updateMarkers(updateItems);
                            layer.insertMarkers(insertItems);
                            layer.refresh();
                            log.debug(TAG, "memberCluster: removeItems: " + removeItems.size()
                                    + ", updateItems: " + updateItems.size()
                                    + ", addItems: " + insertItems.size()
                                    + ", position: " + ((updateItems.size() > 0) ? updateItems.get(0).getPosition() : null));
                        }
                    });

                    log.debug(TAG, "memberCluster process: " + insertItems.size());
                }
            });

            clusterThread.start();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1:
                    // Stepping i back after a removal keeps the element that shifted into i from
                    // being skipped.
                    for (int i = 0; i < mediaList.size(); i++) {
                        if (mediaList.get(i) instanceof GroupMember) {
                            mediaList.remove(i);
                            i--;
                        }
                    }
                    String[] locationFilePaths = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                    ArrayList<File> locationFiles = new ArrayList<>();
                    for (String locationFilePath : locationFilePaths) {
                        locationFiles.add(new File(locationFilePath));
                    }
                    DrawingExporter.uploadMedia(locationFiles.toArray(new File[0]), new GroupCallback() {
                        @Override
                        public void onResult(ApiError error, ArrayList<GroupMedia> locations) {
                            if (error != null) {
                                return;
                            }
                            for (GroupMedia location2 : locations) {
                                if (location2 instanceof GroupMember) {
                                    mediaList.add(location2);
                                }
                            }
                            sendPendingPhotos();
                        }
                    });
                    break;
                case 2:
                    for (int i = 0; i < mediaList.size(); i++) {
                        if (mediaList.get(i) instanceof Certificate) {
                            mediaList.remove(i);
                            i--;
                        }
                    }
                    String[] certificateFilePaths = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                    ArrayList<File> certificateFiles = new ArrayList<>();
                    for (String certificateFilePath : certificateFilePaths) {
                        certificateFiles.add(new File(certificateFilePath));
                    }
                    DrawingExporter.uploadMedia(certificateFiles.toArray(new File[0]), new GroupCallback() {
                        @Override
                        public void onResult(ApiError error, ArrayList<GroupMedia> certificates) {
                            if (error != null) {
                                return;
                            }
                            for (GroupMedia certificate : certificates) {
                                if (certificate instanceof Certificate) {
                                    mediaList.add(certificate);
                                }
                            }
                            sendPendingPhotos();
                        }
                    });
                    break;
                case 99:
                    long reloadGroup = data.getLongExtra("EXTRA_POST_SAVE", -1L);
                    if (reloadGroup > -1L) {
                        PostRepository.getPost(reloadGroup, new ItemCallback<GroupPost>() {
                            @Override
                            public void onResult(ApiError error, GroupPost settings) {
                                ThreadChecker.check();
                                if (error != null) {
                                    return;
                                }
                                currentSettings = settings;
                            }
                        });
                    }
            }
        }
    }

    @Override
    public void navigateBack() {
        handleBackPress(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentHost = new AutoScaler(requireContext(), 1080, 1920, 0);
        vibrator = (Vibrator) requireActivity()
                .getSystemService(Context.VIBRATOR_SERVICE);

        circleController = new DrawingHelper();
        circleController.setRadius(20.0F);
        circleController.setListener(circleListener);
        groupSettings = new MapPinFactory(activeGroup);
        savedState = savedInstanceState;
        routeManager = new SelectionTracker(mapSelectionListener);
    }


    // Pin to show again when the view is recreated
    private Pin pendingPin;

    /**
     * Chat panel callbacks are handled by GroupChatPanelListener, which gets this fragment.
     */
    private GroupBottomChatPanel.ChatPanelListener chatPanelListener = new GroupChatPanelListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ThreadChecker.Logger logger = ThreadChecker.start();

        // Check object
        currentGroup.validate();
        currentGroup2.validate();
        currentAccount.validate();
        currentSettings.validate();

        // Set orientation
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // Portrait is requested only when another orientation is set, which avoids a needless
            // request.
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Disable menu (lock the drawer closed)
        getDrawer().setDrawerLockMode(1);

        //Action bar
        FNActionBar bar = getActionBarView();
        bar.reset();

        // Tells sessionManager2 which group is open; onDestroyView sets it back to null.
        sessionManager2.setCurrentGroupId(currentGroup2.getId());//告訴sessionManager2目前在的群組號碼
        // Registered here and removed in onDestroyView, so events reach only a live view.
        sessionManager.addListener(realtimeListener);

        View view = inflater.inflate(R.layout.fragment_group, container, false);
        contentHost.apply(view);

        mainView = (RelativeLayout) view.findViewById(R.id.main_view);
        titleBar = (RelativeLayout) view.findViewById(R.id.rl_title_bar);
        statusText = (TextView) view.findViewById(R.id.tv_title);
        mapView = (FNMapView) view.findViewById(R.id.map_group);
        // Made in code instead of the layout; it still receives the lifecycle calls below.
        backgroundMapView = new FNMapView(requireContext());
        pinPanel = (GroupPinSlidingUpPanel) view.findViewById(R.id.pin_sliding_up_panel);
        mediaPanel = (GroupMediaSlidingUpPanel) view.findViewById(R.id.media_sliding_up_panel);
        clusterPanel = (GroupClusterSlidingUpPanel) view.findViewById(R.id.cluster_sliding_up_panel);
        chatPanel = (GroupBottomChatPanel) view.findViewById(R.id.chat_panel);

        functionLayout=(RelativeLayout)view.findViewById(R.id.rl_function);
        rootLayout=(RelativeLayout)view.findViewById(R.id.view_bulletin_board);
        compassIcon=(ImageView)view.findViewById(R.id.img_position);
        firstFrame=(FrameLayout)view.findViewById(R.id.fl_show_all_member);
        drawingLayer =(FrameLayout)view.findViewById(R.id.fl_position);
        contentFrame=(FrameLayout)view.findViewById(R.id.fl_search_loc);
        mapSwitchLayout=(FrameLayout)view.findViewById(R.id.fl_map_switch);
        audioGuideLayout=(FrameLayout)view.findViewById(R.id.fl_audio_guide);
        autoTrackingLayout=(FrameLayout)view.findViewById(R.id.fl_auto_tracking);
        bottomPanelContainer =(FrameLayout)view.findViewById(R.id.fl_check_in);
        chatFrame=(FrameLayout)view.findViewById(R.id.fl_more);
        clusterContainer =(FrameLayout)view.findViewById(R.id.fl_create);
        imageView=(ImageView)view.findViewById(R.id.img_map_switch);
        bulletinBoardImage=(FNUnreadImageView)view.findViewById(R.id.img_bulletin_board);
        drawerView=(DrawerView)view.findViewById(R.id.drawer_view);
        createRouteView=(CreateRouteView)view.findViewById(R.id.create_route_view);
        createTrackingView=(CreateTrackingView)view.findViewById(R.id.create_tracking_view);
        locationSearchView=(GroupLocationSearchView)view.findViewById(R.id.searchview_search_location);
        chatLayout = (FrameLayout) view.findViewById(R.id.fl_chat);
        cropTextView = (FNCropTextView) view.findViewById(R.id.txt_chat_new_msg);
        cropTextView.setCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        backView = view.findViewById(R.id.fl_back);
        positionSharingLayout = (FrameLayout) view.findViewById(R.id.fl_position_sharing);
        bottomIcon = (ImageView) view.findViewById(R.id.img_position_sharing);
        showPanel();

        //Action bar
        statusText.setText(currentSettings.getTitle());
        groupAdapter = new GroupMemberPopup(requireContext(), bar, contentHost);
        drawingToolBar = new DrawingToolBar(requireActivity(), contentHost);
        // The tag starts as the satellite icon, which toggleMapType relies on.
        imageView.setImageResource(R.drawable.icon_img_satellite);
        imageView.setTag(R.drawable.icon_img_satellite);
        createTrackingView.setSwitchMapIcon(R.drawable.icon_img_satellite);

        //chat panel
        chatPanel.setAutoScaler(contentHost);
        // In channels, only owners and administrators get the chat input.
        MemberStatus currentUserRole = currentGroup2.getRole();
        if (currentGroup2.getType() == GroupType.CHANNEL) {
            if (currentUserRole != MemberStatus.OWNER && currentUserRole != MemberStatus.ADMINISTRATOR) {
                chatPanel.hideInput();
            }
        }

        clusterContainer.setVisibility(View.GONE);

        // The first bar layout runs before the map is ready; it needs the views found above.
        refreshActionBar();

        //Get map reference
        mapView.onCreate(savedInstanceState);//在Fragment內的Map
        // The map arrives asynchronously; a reply after detach is ignored, and initMapFunction
        // runs once map is set.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController mapBoxMap) {
                if (!isAdded()) {
                    return;
                }

                map = mapBoxMap;

                initMapFunction(mapBoxMap);
            }
        });
        backgroundMapView.onCreate(savedInstanceState);
        // The background map is centered at zoom 15 on the current point or, without one, on a
        // fixed fallback coordinate.
        backgroundMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController mapBoxMap) {
                if (!isAdded()) {
                    return;
                }

                mapCamera=mapBoxMap;
                MapSettings uiSettings = mapCamera.getUiSettings();
                uiSettings.setLogoEnabled(false);
                uiSettings.setAttributionEnabled(false);
                uiSettings.setCompassEnabled(false);

                // Center on the current position, or on a default point
                GeoPoint cordinate=resolveCurrentPoint();
                if (cordinate == null) {
                    cordinate = new GeoPoint(25.040038,121.560245);
                }
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.target(cordinate);
                builder.zoom(15);
                CameraPosition camera = builder.build();
                mapCamera.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
            }
        });

        // Pin panel
        pinPanel.onCreate(savedInstanceState);
        // Each panel gets its own slide listener; onDestroyView removes them again.
        pinPanel.addPanelSlideListener(slidingPanelListener);
        pinPanel.setListener(pinPanelListener);
        pinPanel.setGroup(currentAccount);

        // Media panel
        mediaPanel.addPanelSlideListener(bottomPanelListener);
        mediaPanel.setListener(mediaListener);
        mediaPanel.setup();
        mediaPanel.setGroup(currentAccount);
        mediaPanel.setSortByCreatedTime(false);
        mediaPanel.setItemTypes(46, 8);

        // Cluster panel
        clusterPanel.addPanelSlideListener(mediaPanelListener);
        clusterPanel.setListener(clusterPanelListener);

        // Bottom chat panel
        chatPanel.setGroupBottomChatPanelListener(chatPanelListener);

        drawingLayer.setOnClickListener(viewClickListener);//定位點的按鈕
        chatFrame.setOnClickListener(viewClickListener);//更多
        contentFrame.setOnClickListener(viewClickListener);//搜尋地點
        firstFrame.setOnClickListener(viewClickListener);//顯示群組所有成員
        mapSwitchLayout.setOnClickListener(viewClickListener);
        bulletinBoardImage.setOnClickListener(viewClickListener);//佈告欄
        bottomPanelContainer.setOnClickListener(viewClickListener);//報到
        audioGuideLayout.setOnClickListener(viewClickListener);//語音導覽
        autoTrackingLayout.setOnClickListener(viewClickListener);//autoTracking
        chatLayout.setOnClickListener(viewClickListener);
        backView.setOnClickListener(viewClickListener);
        groupAdapter.setListener(pinLoadListener);
        createRouteView.setListener(routeListener);
        createTrackingView.setListener(trackingListener);
        locationSearchView.setListener(locationSearchListener);
        positionSharingLayout.setOnClickListener(viewClickListener);


        // Load current group info
        GroupApi.load(currentGroup2, memberCallback);

        // Load marker
        GroupQuery.Builder queryBuilder = new GroupQuery.Builder();
        // Hidden false loads the chat list and hidden true the bulletin list.
        queryBuilder.setHidden(false);
        GroupQuery groupQuery = queryBuilder.build();
        GroupApi.load(currentGroup2, groupQuery, chatListCallback);

        GroupQuery.Builder queryBuilder2 = new GroupQuery.Builder();
        queryBuilder2.setHidden(true);
        GroupQuery groupQuery2 = queryBuilder2.build();
        GroupApi.load(currentGroup2, groupQuery2, bulletinListCallback);

        // Get all pin
        GroupApi.load(currentAccount, null, pinReloadCallback);
        // Get all comment
        GroupApi.load(currentAccount, null, drawingCommentCallback);

        // Get all drawings
        GroupApi.load(currentAccount, null, routeListCallback);

        // Get all member
        ChannelRepository.load(currentGroup, null, groupResultCallback);

        // Display old data, if have
        if (members.size() > 0) {
            // A fragment rebuilt with data still in its maps fills the panels at once instead of
            // waiting for the loads.
            for (Member member : members.values()) {
                if (member.getUserId() == currentGroup.getUserId()) {
                    pinPanel.setUserMember(member);
                    groupAdapter.setUserMember(member);
                    chatPanel.setUserMember(member);
                }
            }
            chatPanel.setData(members.values(), chats.values(), pins, drawings, routes, mediaMap);
            mediaPanel.setData(currentGroup, pins.values(), showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routes.values(), mediaMap.values(), members.values());
        }

        sessionManager2.addSharingListener(sharingListener);
        sessionManager2.addTrackingListener(mapTrackingListener);
        // A pin panel that was open before the view was destroyed is opened again, with the title
        // bar hidden.
        if (pendingPin != null) {
            pinPanel.showPin(pendingPin, members.values());
            pendingPin = null;
            hideBottomLayout();
        }

        if (memberList != null) {
            clusterPanel.showPoints(currentGroup2, currentGroup, memberList, members.values());
            memberList = null;
            getActionBarView().reset();
        }

        if (currentGroup2.hasNewMessage()) {
            chatPanel.setNewMsgIndicator(true);
            cropTextView.setVisibility(View.VISIBLE);
        }

        dataManager.addStatusListener(statusListener);

        firstLayout = true;
        // Without a pending pin, route or drawing to focus, the media panel starts collapsed.
        if (firstGroupId == null && drawingIdToFocus == null && focusRouteId == null) {
            // Nothing to focus on: collapse the media panel
            mediaPanel.collapse();
        }

        logger.log(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onDestroyView() {
        ThreadChecker.Logger logger = ThreadChecker.start();

        setNorthUp(false);
        // Remember current pin
        if (!pinPanel.isClosed()) {
            // The pin is stored here and reopened by the next onCreateView.
            pendingPin = pinPanel.getCurrentPin();
        }

        if (!clusterPanel.isClosed()) {
            memberList = clusterPanel.getCurrentPoints();
        }

        if (map != null) {
            lastCameraPosition = map.getCameraPosition();
            destroyMap();
        }

        pinPanel.removePanelSlideListener(slidingPanelListener);
        mediaPanel.removePanelSlideListener(bottomPanelListener);
        clusterPanel.removePanelSlideListener(mediaPanelListener);

        sessionManager2.setCurrentGroupId((Long) null);
        sessionManager.removeListener(realtimeListener);
        GroupApi.unsubscribe(currentGroup2, memberCallback);

        mapView.onDestroy();
        backgroundMapView.onDestroy();

        pinPanel.onDestroy();
        sessionManager2.removeSharingListener(sharingListener);
        sessionManager2.removeTrackingListener(mapTrackingListener);

        if (isProgressDialogShowing()) {
            checkInView.dismiss();
        }
        if (isDialogShowing()) {
            dialog.dismiss();
        }
        if (isLoadingDialogShowing()) {
            audioGuideView.dismiss();
        }
        if (isConfirmDialogShowing()) {
            speedCamView.dismiss();
        }
        dataManager.removeStatusListener(statusListener);

        logger.log(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        ThreadChecker.Logger logger = ThreadChecker.start();

        titleBar.removeOnLayoutChangeListener(layoutChangeListener);

        //將blink停止
        blinkHandler.removeMessages(1);

        // Save all members lastLocation
        saveMembersLastLocation();

        new BackgroundTask2(new BackgroundTask() {
            @Override
            public void run() {
                currentGroup2.setForeground(false);
            }
        }).start();

        if (map != null) {
            map.setMyLocationEnabled(false);
        }

        mapView.onPause();
        backgroundMapView.onPause();
        pinPanel.onPause();

        logger.log(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ThreadChecker.Logger logger = ThreadChecker.start();

        // Load current group info
        GroupApi.refresh(currentGroup2, memberCallback);

        GroupQuery.Builder queryBuilder = new GroupQuery.Builder();
        queryBuilder.setHidden(false);
        GroupQuery groupQuery = queryBuilder.build();
        GroupApi.refresh(currentGroup2, groupQuery, chatListCallback);

        GroupQuery.Builder queryBuilder2 = new GroupQuery.Builder();
        queryBuilder2.setHidden(true);
        GroupQuery groupQuery2 = queryBuilder2.build();
        GroupApi.refresh(currentGroup2, groupQuery2, bulletinListCallback);

        GroupApi.refresh(currentAccount, null, pinReloadCallback);
        GroupApi.refresh(currentAccount, null, drawingCommentCallback);
        GroupApi.refresh(currentAccount, null, routeListCallback);

        titleBar.addOnLayoutChangeListener(layoutChangeListener);

        sessionManager.refresh();

        mapView.onResume();
        backgroundMapView.onResume();
        pinPanel.onResume();

        if (map != null && isFlagSet()) {
            map.setMyLocationEnabled(true);
        }

        blinkHandler.sendEmptyMessageDelayed(1, 2500);

        logger.log(TAG, "onResume");
    }
}
