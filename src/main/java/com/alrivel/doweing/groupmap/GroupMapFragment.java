package com.alrivel.doweing.groupmap;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.alrivel.doweing.challenge.Event;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.TrackingSession;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import java.util.ArrayList;
import java.util.HashMap;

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
    private com.alrivel.doweing.fragment.group.markers.MarkerLayer markerLayer;
    /**
     * Unlike the collections below, pinList has no initializer and stays null until assigned.
     */
    private ArrayList<Event> pinList;
    private com.alrivel.doweing.widget.MultiValueMap<Long, com.zenlavik.fnmapkit.model.MapPolyline> routeLayers = new com.alrivel.doweing.widget.MultiValueMap<>();
    private com.zenlavik.fnmapkit.MapController mapLayer;

    /**
     * Keys are boxed ids compared by value, so a primitive long auto-boxes to a matching key.
     */
    private HashMap<Long, com.zenlavik.fnmapkit.model.MapOverlay> routeOverlays = new HashMap<>();

    private HashMap<Long, GeoPoint> lastLocationsById = new HashMap<>();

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
    com.alrivel.doweing.cache.CacheManager accountManager2 = com.alrivel.doweing.cache.CacheManager.getInstance();
    HashMap<Long, Member> memberMap = new HashMap<>(); // group members by id
    HashMap<Long, Event> pinMap = new HashMap<>();
    private HashMap<Long, Event> groupMarkerMap = new HashMap<>();
    HashMap<Long, Chat> chatMap = new HashMap<>();
    private HashMap<Long, Chat> bulletinMap = new HashMap<>();
    HashMap<Long, Drawing> drawingMap = new HashMap<>();
    HashMap<Long, Route> routeMap = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    HashMap<Long, com.alrivel.doweing.challenge.Challenge> challengeMap = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private ArrayList<GroupMedia> attachments = new ArrayList<>();
    HashMap<Long, Event> eventsById = new HashMap<>();

    /**
     * Marker maps are created eagerly, so lookups before any marker exists return null rather than
     * throwing.
     */
    private HashMap<Long, com.alrivel.doweing.fragment.group.markers.MapMarker> memberMarkers =  new HashMap<>();
    private HashMap<Long, com.alrivel.doweing.fragment.group.markers.MapMarker> mediaMarkers =  new HashMap<>();
    private HashMap<Long, com.alrivel.doweing.fragment.group.markers.MapMarker> activeMarkersById =  new HashMap<>();


    com.alrivel.doweing.screens.pin.create.MapPinFactory mapPresenter;
    private Event pendingPin;
    com.alrivel.doweing.fragment.group.r0.SelectionTracker trackingManager;
    /**
     * Null means no tracking session is active; the explicit null matches the default.
     */
    private TrackingSession activeTrackingSession = null;
    private GroupMedia group;
    com.alrivel.doweing.widget.PieProgressDialog progressDialog;
    private com.alrivel.doweing.widget.PieProgressDialog loadingDialog;
    private FrameLayout createLayout;

    private boolean isRefreshing;
    private boolean cameraAnimating;
    private boolean animatingOut;
    private boolean isUpdating;
    private boolean blinkOn = false;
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
    private FNMapView mapView;
    private FNMapView mapFnViewSecondary;
    private GroupMemberPopup actionController;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private com.alrivel.doweing.fragment.group.DrawingToolBar drawingToolBar;
    private DateFilterPanel dateFilterPanel;
    private GroupPost groupMarker;
    private GroupClusterSlidingUpPanel clusterPanel;
    private GroupPost pendingCluster;
    GroupBottomChatPanel chatPanel;
    DrawerView drawerView;
    private GroupPostSlidingUpPanel postPanel;
    private Bundle savedState;
    private com.alrivel.doweing.ui.bulletin.BulletinAdapter bulletinAdapter;
    private com.alrivel.doweing.screens.bulletin.panel.BulletinPanel minimizableView;
    private boolean hasPendingNewMsg = false;
    private com.alrivel.doweing.fragment.group.view.DetailDialogView audioGuidePanel;
    private com.zenlavik.fnmapkit.model.MapOverlay activeOverlay2;
    private View activeOverlay, emergencyCallView;
    private GroupChallengeSlidingUpPanel challengePanel;
    private com.alrivel.doweing.fragment.group.view.DetailDialogView challengeView;
    private com.alrivel.doweing.fragment.group.view.DetailDialogView detailView;
    private com.alrivel.doweing.fragment.group.media.DrawingHelper dataStore;
    private com.alrivel.doweing.widget.AutoScaler autoScaler;
    private com.alrivel.doweing.fragment.group.view.CheckInListDialog infoPopup;
    /**
     * Starts true, unlike every other boolean state flag here, which starts false.
     */
    private boolean isFirstLayout = true;
    private CreateRouteView createRouteView;
    private CreateTrackingView trackingView;
    private boolean isTracking = false;
    private boolean isSearching = false;
    FNCropTextView cropTextView;
    private Vibrator vibrator;
    boolean filterRoutes = false;
    private ArrayList<com.alrivel.doweing.fragment.group.geofence.MediaItem> memberItems = new ArrayList<>();
    private ArrayList<com.alrivel.doweing.fragment.group.geofence.MediaItem> pendingMediaItems = new ArrayList<>();

    private com.zenlavik.fnmapkit.model.CameraPosition cameraPosition;
    private boolean isFittingMap = false;
    int modeFlags = 1;
    boolean isShowingDetails = false;

    private boolean challengeSorted = false;
    private boolean pendingRefresh = false;
    private String pendingText;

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

    private Route editingRoute;
    Group currentGroup;

    GroupInfo groupInfo;

    /**
     * Placeholder threads with no Runnable keep these fields non-null, and run() on them does
     * nothing. A Thread can be started only once: a second start() on the same object throws
     * IllegalThreadStateException, so a fresh Thread must be assigned before each run.
     */
    private Thread challengeThread = new Thread();
    private Thread memberThread = new Thread();

}
