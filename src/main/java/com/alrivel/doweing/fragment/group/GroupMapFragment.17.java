package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.data.GroupQueries;
import com.alrivel.doweing.data.Member2;
import com.alrivel.doweing.data.Member4;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.ui.bulletin.view.BulletinPanel;
import com.alrivel.doweing.page.pin.create.MapPinFactory;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.MultiValueMap;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance, and it must be set before onCreateView, which
     * dereferences it without a null check.
     */
    public static Group3 currentGroup;
    static final String TAG = GroupMapFragment.class.getSimpleName();

    FNCropTextView cropTextView;
    private ImageView compassIcon;
    private ImageView mapSwitchImage;
    private FrameLayout containerFrame1;
    private FrameLayout containerFrame2;
    private FrameLayout containerFrame3;
    private FrameLayout bottomLayout;
    private FrameLayout chatLayout;
    private FrameLayout audioGuideLayout;
    private Route editingRoute;
    private FrameLayout autoTrackingLayout;
    private FrameLayout audioGuideLayout2;
    private FrameLayout containerFrame9;
    private Vibrator vibrator;
    private FrameLayout containerFrame10;
    private FNUnreadImageView unreadImage;
    private GroupMemberPopup headerHelper;
    private GroupView presenter;
    private DrawingToolBar clusterListener;
    MapPinFactory locationFactory;
    private View routeView;
    DrawerView drawerView;
    private Bundle savedState;
    SelectionTracker mClusterTracker;
    private CreateRouteView createRouteView;
    private boolean isOwnerView;
    private CreateTrackingView createTrackingView;
    private boolean isReadOnly;
    private BulletinAdapter mBulletinAdapter;
    private BulletinPanel minimizeView;
    private boolean bulletinSkipFlag;
    private GroupLocationSearchView locationSearchView;
    private TextView titleText;
    GroupInfo groupInfo;
    private DrawingHelper groupController;
    private Pin selectedPin;
    private AutoScaler dialogHost;
    private GroupPost pendingPost;
    private RelativeLayout mapContainer;
    private FNMapView mapView;
    private ArrayList<Pin> pinList;
    private FNMapView satelliteMapView;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    GroupBottomChatPanel chatPanel;
    private Member4 currentUser;
    private GroupPostSlidingUpPanel postPanel;
    private RelativeLayout bottomLayout2;
    MapController map;
    private RelativeLayout bulletinContainer;
    private MapController mapView2;

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager cacheManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private CacheManager preferenceManager = CacheManager.getInstance();
    private AppDataStore dataStore = AppDataStore.getInstance();

    HashMap<Long, Member2> membersById = new HashMap<Long, Member2>();
    HashMap<Long, Pin> pinsById = new HashMap<Long, Pin>();
    HashMap<Long, Chat> messagesById = new HashMap<Long, Chat>();
    HashMap<Long, Drawing> drawings = new HashMap<Long, Drawing>();
    HashMap<Long, Route> routesById = new HashMap<Long, Route>();
    HashMap<Long, GroupPost> postsById = new HashMap<Long, GroupPost>();
    ArrayList<Route> routeList = new ArrayList<Route>();
    ArrayList<Drawing> drawingList = new ArrayList<Drawing>();
    HashMap<Long, Pin> checkInPinsById = new HashMap<Long, Pin>();

    /**
     * Keyed by pin id. Pins present here are not re-added when leaving the route modes in
     * onBackPressed.
     */
    private HashMap<Long, MapMarker> hiddenItems = new HashMap<Long, MapMarker>();
    /**
     * Route id to that route's polylines. These are toggled visible as a group.
     */
    private MultiValueMap<Long, MapPolyline> routeOverlays = new MultiValueMap<>();

    // Bit flags of the currently active map mode
    int actionMode = 1;
    private boolean firstLayout = true;
    boolean routesFiltered = false;
    boolean showDrawings = false;

    private GroupBottomChatPanel.GroupBottomChatPanelListener chatPanelListener = new ChatPanelHandler();
    private BulletinAdapter.OnMinimizeListener minimizeListener = new BulletinAdapter.OnMinimizeListener() {
        @Override
        public void onMinimize() {
            minimizeView.setMinimize(true);
            bulletinContainer.setVisibility(View.VISIBLE);
        }
    };
    private BulletinPanel.OnCloseClickListener closeClickListener = new BulletinPanel.OnCloseClickListener() {
        @Override
        public void onClick(View view) {
            // Resets both bulletin flags before refreshing, then refills the adapter with every
            // bulletin.
            bulletinOpened = false;
            bulletinSkipFlag = false;
            refreshBulletin();
            mBulletinAdapter.setItems(bulletinsById.values());
        }
    };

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

                // Pins whose id is a key in hiddenItems stay off the map, and pins without a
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
                if (routeView != null) {
                    clearRouteOverlay();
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
        locationFactory = new MapPinFactory(currentUser);
        savedState = inSavedState;
        mClusterTracker = new SelectionTracker(pinVisibilityListener);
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
        mBulletinAdapter = new BulletinAdapter(groupInfo, currentGroup, requireContext(), actionBar, dialogHost);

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
        this.clusterPanel.addSlideListener(clusterSheetListener);
        this.clusterPanel.setListener(clusterPanelListener);

        this.postPanel.showPinMoreDialog(pinSheetListener);
        this.postPanel.setListener(pinPostListener);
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
        headerHelper.setListener(pinnedPostListener);
        presenter.setCallback(mChannelPanelListener);

        createRouteView.setListener(routeViewListener);
        createTrackingView.setListener(trackingViewListener);

        mBulletinAdapter.setMinimizeListener(minimizeListener);
        minimizeView.setListener(closeClickListener);

        locationSearchView.setListener(locationSearchListener);

        // Cached data is requested here so the UI can fill before onResume issues the same
        // requests with GroupApi.load. The same listeners receive both results, so each must
        // tolerate being called twice.
        GroupApi.loadCached(currentGroup, memberListener);
        GroupQueries.GroupQuery.GroupQueryBuilder disabledQueryBuilder = new GroupQueries.GroupQuery.GroupQueryBuilder();
        // Items are split by their enabled flag: disabled ones go to locationsListener, enabled
        // ones to pinCollectionListener.
        disabledQueryBuilder.setEnabled(Boolean.valueOf(false));
        GroupQueries.GroupQuery disabledQuery = disabledQueryBuilder.build();
        GroupApi.loadCached(currentGroup, disabledQuery, locationsListener);

        GroupQueries.GroupQuery.GroupQueryBuilder enabledQueryBuilder = new GroupQueries.GroupQuery.GroupQueryBuilder();
        enabledQueryBuilder.setEnabled(Boolean.valueOf(true));
        GroupQueries.GroupQuery enabledQuery = enabledQueryBuilder.build();
        GroupApi.loadCached(currentGroup, enabledQuery, pinCollectionListener);

        GroupApi.loadCached(currentGroup, null, drawingsListener);
        GroupApi.loadCached(currentGroup, null, routesListener);
        GroupApi.loadCached(currentGroup, null, channelsListener);
        GroupApi.loadCached(currentGroup, null, postsListener);
        ChannelRepository.loadCached(groupInfo, null, groupInfoListener);

        // The maps are instance fields that survive onDestroyView. When the view is recreated,
        // members already held are pushed to the panels at once instead of waiting for the loads
        // above. When the maps are empty, nothing is bound here.
        if (membersById.size() > 0) {
            for (Member2 member : membersById.values()) {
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
            // showDrawings selects drawingList over all drawings, and routesFiltered selects
            // routeList over all routes.
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), routesFiltered ? routeList : routesById.values(), postsById.values(), membersById.values());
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
        if (!clusterPanel.isExpanded()) {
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
        this.pinPanel.onMapResume();
        cacheManager.removeListener(groupChangeListener);
        cacheManager.removeListener(mTrackingListener);

        // Open popups are dismissed here so none outlives the view.
        if (isMemberPopupShowing()) {
            memberPopup.dismiss();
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
        saveMemberLocations();
        // The foreground flag is cleared on a BackgroundTask2 rather than on the calling thread.
        new BackgroundTask2(new BackgroundTask() {
            @Override
            public void run() {
                GroupMapFragment.currentGroup.setForeground(false);
            }
        }).start();
        // The my-location layer is off while paused. onResume turns it back on only when
        // isFlagSet() is true.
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
        // Fresh loads with the same queries and listeners as the cached loads in onCreateView.
        GroupApi.load(currentGroup, memberListener);
        GroupQueries.GroupQuery.GroupQueryBuilder disabledQueryBuilder = new GroupQueries.GroupQuery.GroupQueryBuilder();
        disabledQueryBuilder.setEnabled(Boolean.valueOf(false));
        GroupQueries.GroupQuery disabledQuery = disabledQueryBuilder.build();
        GroupApi.load(currentGroup, disabledQuery, locationsListener);

        GroupQueries.GroupQuery.GroupQueryBuilder enabledQueryBuilder = new GroupQueries.GroupQuery.GroupQueryBuilder();
        enabledQueryBuilder.setEnabled(Boolean.valueOf(true));
        GroupQueries.GroupQuery enabledQuery = enabledQueryBuilder.build();
        GroupApi.load(currentGroup, enabledQuery, pinCollectionListener);

        GroupApi.load(currentGroup, null, drawingsListener);
        GroupApi.load(currentGroup, null, routesListener);
        GroupApi.load(currentGroup, null, channelsListener);
        GroupApi.load(currentGroup, null, postsListener);
        getActionBar().addOnLayoutChangeListener(layoutChangeListener);
        sessionManager.refresh();
        preferenceManager.addListener(pageStateListener);
        mapView.onResume();
        satelliteMapView.onResume();
        this.pinPanel.onMapDestroy();
        if (map != null && isFlagSet()) {
            map.setMyLocationEnabled(true);
        }
        // The first blink message, with what 1 stands for, fires after 2500 ms. onPause removes it
        // if it is still pending.
        blinkHandler.sendEmptyMessageDelayed(1, 2500L);
        logger.log(TAG, "onResume");
    }

    /**
     * caption can change after construction, while flag and owner are fixed at construction.
     */
    private static class GroupPendingState {
        String caption;
        final boolean flag;
        final Member4 owner;

        GroupPendingState(boolean a, Member4 owner) {
            this.flag = a;
            this.owner = owner;
        }
    }
}
