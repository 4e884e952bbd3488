package com.alrivel.doweing.fragment.group;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.alrivel.doweing.notification.NotificationManager;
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
import com.alrivel.doweing.challenge.GeoPoint;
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
import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {
    /**
     * Static, so one value is shared by every instance of this fragment and outlives any single
     * view. Whichever instance writes it last replaces it for all the others.
     */
    public static Group3 currentGroup;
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
    /**
     * These package-private fields can also be read and replaced by other classes in
     * com.alrivel.doweing.fragment.group. Any rule about their contents has to hold for
     * those classes too.
     */
    HashMap<Long, Member> membersById = new HashMap<>();
    HashMap<Long, Pin> pinsById = new HashMap<>();
    private HashMap<Long, Pin> mPendingPins = new HashMap<>();
    HashMap<Long, Chat> messagesById = new HashMap<>();
    private HashMap<Long, Chat> bulletinItemsById = new HashMap<>();
    HashMap<Long, Drawing> drawingsById = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private ArrayList<GroupMedia> mediaList = new ArrayList<>();
    private HashMap<Long, Group3> groupById = new HashMap<>();
    HashMap<Long, Pin> checkInPinsById = new HashMap<>();
    //Overlay related
    private HashMap<Long, MapMarker> pinMarkersById = new HashMap<>();
    private HashMap<Long, MapMarker> mediaAdapterMap = new HashMap<>();
    private HashMap<Long, MapMarker> hiddenItems = new HashMap<>();
    private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();
    /**
     * Unlike the HashMaps around it, this one uses MultiValueMap and is keyed by Long with
     * MapPolyline values.
     */
    private MultiValueMap<Long, MapPolyline> routeOverlays = new MultiValueMap<>();
    private HashMap<Long, GeoPoint> locationsById = new HashMap<>();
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
    /**
     * Starts at 1 instead of the int default of 0.
     */
    int actionMode = 1;
    private boolean blinkOn = false;
    /**
     * This is the only state flag that starts true. All the others start false.
     */
    private boolean firstLayout = true;
    private boolean dataLoaded = false;
    private boolean mapReady = false;
    boolean showAllPinsView = false;
    boolean showDrawings = false;
    private boolean animating = false;
    private boolean cameraMoving = false;
    /**
     * These are boxed Long rather than long, so null can be stored separately from every possible
     * id, including 0.
     */
    private Long filterUserId = null;
    private Long filterPinId = null;
    private Long filterPostId = null;
    private Long filterRouteId = null;
    /**
     * Explicit nulls here match the Java default for object fields and change nothing at
     * construction.
     */
    private Group2 activeTrackingGroup = null;
    private int pendingCount = 0;
    private boolean cameraAnimating2 = false;
    private boolean allPinsVisible = false;
    private DistanceLabel distanceDialog = null;
}
