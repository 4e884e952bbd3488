package com.alrivel.doweing.groupmap2;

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
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.GroupDetail;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.MapSelection;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.search.SearchController;
import com.alrivel.doweing.fragment.group.search.SearchItem;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.fragment.group.view.PinDetailDialog;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.page.pin.create.MapPinFactory;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ScalableLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Fragment state for the group map. Fields without an access modifier are package-private, so
 * other classes in this package may read or write them, and narrowing their visibility can break
 * those classes.
 */
public class GroupMapFragment extends BaseFragment {
    /**
     * Taken from the class's simple name, so renaming the class also changes this value.
     */
    static final String TAG = GroupMapFragment.class.getSimpleName();
    FNCropTextView cropTextView;
    private ImageView compassIcon;
    private ImageView barImage;
    private ImageView forwardImage;
    private CameraPosition lastCameraPosition;
    private FrameLayout contentFrame;
    MapMarker cameraMarker;
    private FrameLayout bottomPanelContainer;
    private FrameLayout autoTrackingLayout;
    private Route editingRoute;
    private FrameLayout drawingLayer;
    private MarkerLayer cameraMarkerLayer;
    private FrameLayout audioGuideLayout;
    private MarkerLayer commentLayer;
    private FrameLayout chatLayout;
    private Vibrator vibrator;
    private FrameLayout mapSwitchLayout;
    private FrameLayout clusterContainer;
    private FrameLayout statusTextLayout;
    private FrameLayout chatPanelLayer;
    private FrameLayout slidingSheet;
    MapPinFactory groupSettings;
    private FNUnreadImageView bulletinBoardImage;
    private MapOverlay currentOverlay;
    private GroupMemberPopup memberPopup;
    private Bundle savedState;
    private DrawingToolBar drawingToolBar;
    SelectionTracker routeManager;
    private View overlayView;
    private View backView;
    DrawerView drawerView;
    private boolean drawerOpen;
    PieProgressDialog progressDialog;
    private boolean animating;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private String actionBarTitle;
    private PieProgressDialog loadingDialog;
    private PinDetailDialog checkInDialog;
    private PinDetailDialog audioGuideDialog;
    private PinDetailDialog speedCameraDialog;
    private GroupLocationSearchView locationSearchView;
    private CheckInListDialog checkInListDialog;
    GroupInfo currentGroup;
    GroupDetail currentGroupDetail;
    private GroupDetail currentAccount;
    private GroupPost currentSettings;
    private SearchController searchController;
    private ScalableLayout scalableLayout;
    private RelativeLayout mainView;
    private Pin currentMember;
    private RelativeLayout rootLayout;
    private ArrayList<Pin> memberList;
    private TextView statusText;
    private FNMapView mapView;
    private FNMapView backgroundMapView;
    private GroupPinSlidingUpPanel pinPanel;
    private GroupMedia activeGroup;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    MapController map;
    GroupBottomChatPanel chatPanel;
    private MapController backgroundMap;
    private RelativeLayout bottomLayout;
    private RelativeLayout functionLayout;
    /**
     * Each singleton is fetched once, when the fragment is constructed, and that reference is kept
     * for the fragment's lifetime.
     */
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();
    private AppDataStore dataManager = AppDataStore.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();
    /**
     * Id-keyed lookups where iteration order does not matter. A second put with the same id
     * replaces the earlier entry.
     */
    HashMap<Long, Member> members = new HashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so iterating pins, drawings and routes follows the
     * order they were added. Changing these to HashMap would make that order unpredictable.
     */
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<>();
    HashMap<Long, Chat> chats = new HashMap<>();
    private HashMap<Long, Chat> bulletins = new HashMap<>();
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();
    LinkedHashMap<Long, Route> routes = new LinkedHashMap<>();
    HashMap<Long, GroupPost> mediaMap = new HashMap<>();
    /**
     * Ordered lists kept alongside the id-keyed maps above. The fields themselves do not keep the
     * two in step.
     */
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private ArrayList<GroupMedia> mediaList = new ArrayList<>();
    HashMap<Long, Pin> activeMembers = new HashMap<>();
    private HashMap<Long, MapMarker> pinMarkers = new HashMap<>();
    private HashMap<Long, MapMarker> clusterMarkers = new HashMap<>();
    private HashMap<Long, MapMarker> chatMarkers = new HashMap<>();
    private HashMap<Long, MapOverlay> clusterMap = new HashMap<>();
    private MultiValueMap<Long, MapPolyline> markerCache = new MultiValueMap<>();
    private HashMap<Long, GeoPoint> locationsById = new HashMap<>();
    /**
     * Both start as unstarted Thread objects, so they are never null from construction. isAlive()
     * on them returns false until a started thread is assigned.
     */
    private Thread firstThread = new Thread();
    private Thread clusterThread = new Thread();
    private ArrayList<SearchItem> searchItems = new ArrayList<>();
    private ArrayList<SearchItem> filteredSearchItems = new ArrayList<>();
    private boolean mapViewInitialized = false;
    /**
     * Default mode value. Code that switches on it must accept 1 as the initial state.
     */
    int mapMode = 1;
    private boolean pinsLoaded = false;
    /**
     * Starts true and is the only flag here that defaults to true.
     */
    private boolean firstLayout = true;
    private boolean clusterHideRequested = false;
    private boolean memberHided = false;
    boolean mapReady = false;
    boolean restoring = false;
    private boolean cameraAnimating = false;
    /**
     * Boxed Long so that null can mean no id is pending. Unboxing one of these while it is null
     * throws a NullPointerException.
     */
    private Long firstGroupId = null;
    private Long focusRouteId = null;
    private Long drawingIdToFocus = null;
    /**
     * Null means nothing on the map is selected.
     */
    private MapSelection selectedItem = null;
    /**
     * Starts at zero. Its meaning depends on the code that counts with it.
     */
    private int expectantCount = 0;
    private boolean drawingFilterOn = false;
}
