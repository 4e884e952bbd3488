package com.alrivel.doweing.groupmap2;

import android.content.pm.ActivityInfo;
import android.graphics.Path;
import android.os.Bundle;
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
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.query.GroupQuery;
import com.alrivel.doweing.challenge.type.GroupMemberStatus;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Map screen of one group. Data maps and pending state are fields, so they survive onDestroyView
 * and are shown again by the next onCreateView.
 */
public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    private RelativeLayout titleBar;
    private FrameLayout mapSwitchLayout;
    private FrameLayout bottomPanelContainer;
    private FrameLayout drawingLayer;
    private FrameLayout firstFrame;
    FNCropTextView cropTextView;
    private ImageView bottomIcon;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;

    private FNMapView mapView;
    private FNMapView backgroundMapView;

    MapController map;
    private MapController mapCamera;
    private FrameLayout positionSharingLayout;
    private RelativeLayout functionLayout;
    private RelativeLayout rootLayout;
    private ImageView compassIcon;
    private RelativeLayout mainView;
    private FrameLayout contentFrame;
    private FrameLayout audioGuideLayout;
    private FNUnreadImageView bulletinBoardImage;
    private FrameLayout autoTrackingLayout;
    private FrameLayout chatFrame;
    private GroupMemberPopup groupAdapter;
    private FrameLayout clusterContainer;
    private DrawingToolBar drawingToolBar;
    private View backView;
    private FrameLayout chatLayout;
    GroupBottomChatPanel chatPanel;
    DrawerView drawerView;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private GroupLocationSearchView locationSearchView;
    private TextView statusText;
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();
    private ImageView imageView;
    private DetailDialogView checkInView;
    private DetailDialogView audioGuideView;
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    private DetailDialogView speedCamView;

    //記錄成員地圖資訊
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<Long, Pin>();
    /**
     * Insertion order is kept. A duplicate id replaces the earlier entry in place.
     */
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<Long, Drawing>();
    HashMap<Long, Chat> chats = new HashMap<Long, Chat>();
    HashMap<Long, Member> members = new HashMap<Long, Member>();
    LinkedHashMap<Long, Route> routes = new LinkedHashMap<Long, Route>();
    HashMap<Long, GroupPost> mediaMap = new HashMap<Long, GroupPost>();

    /**
     * Used instead of the matching map's values when useRouteList or useDrawingList is true.
     */
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    // UI control
    private boolean firstLayout = true;
    boolean useRouteList = false;
    boolean useDrawingList = false;
    /**
     * When all three are null at view creation, the media panel collapses.
     */
    private Long firstGroupId = null;
    private Long focusRouteId = null;
    private Long drawingIdToFocus = null;
    /**
     * Filled from the map in onDestroyView just before the map is destroyed.
     */
    private CameraPosition lastCameraPosition;

    // Pin to show again when the view is recreated
    private Pin pendingPin;
    /**
     * Cluster points saved in onDestroyView. Consumed and set back to null in onCreateView.
     */
    private ArrayList<Pin> memberList;
    private CheckInListDialog dialog;

    // Manager
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager sessionManager2 = AccountManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    private AppDataStore dataManager = AppDataStore.getInstance();
    // External object
    GroupInfo currentGroup;
    Group currentGroup2;
    private Group currentAccount;
    private GroupPost currentSettings;
    private AutoScaler contentHost;

    private GroupBottomChatPanel.ChatPanelListener chatPanelListener = new GroupChatPanelListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ThreadChecker.Logger logger = ThreadChecker.start();

        // Check object
        currentGroup.validate();
        // These fields are dereferenced at once, so all four must be set before the view is
        // created. A null one fails here.
        currentGroup2.validate();
        currentAccount.validate();
        currentSettings.validate();

        // Set orientation
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // Asked only when it differs, so an activity that is already portrait gets no new
            // request.
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Disable menu (lock the drawer closed)
        getDrawer().setDrawerLockMode(1);

        //Action bar
        FNActionBar bar = getActionBarView();
        bar.reset();

        // Cleared again in onDestroyView, so the id is set only while this view exists.
        sessionManager2.setCurrentGroupId(currentGroup2.getId());//告訴sessionManager2目前在的群組號碼
        // Paired with removeListener in onDestroyView. The same holds for the sharing, tracking
        // and status listeners added below.
        sessionManager.addListener(realtimeListener);

        View view = inflater.inflate(R.layout.fragment_group, container, false);
        contentHost.apply(view);

        mainView = (RelativeLayout) view.findViewById(R.id.main_view);
        titleBar = (RelativeLayout) view.findViewById(R.id.rl_title_bar);
        statusText = (TextView) view.findViewById(R.id.tv_title);
        mapView = (FNMapView) view.findViewById(R.id.map_group);
        // This map view is built in code, not inflated. Each lifecycle call (onCreate, onResume,
        // onPause, onDestroy) is forwarded to it by hand, next to mapView.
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
        // Called only after every view above has been looked up.
        showPanel();

        //Action bar
        statusText.setText(currentSettings.getTitle());
        groupAdapter = new GroupMemberPopup(requireContext(), bar, contentHost);
        drawingToolBar = new DrawingToolBar(requireActivity(), contentHost);
        imageView.setImageResource(R.drawable.icon_img_satellite);
        // The tag mirrors the icon shown, so the current map type can be read back from the view.
        imageView.setTag(R.drawable.icon_img_satellite);
        createTrackingView.setSwitchMapIcon(R.drawable.icon_img_satellite);

        //chat panel
        chatPanel.setAutoScaler(contentHost);
        GroupMemberStatus currentUserRole = currentGroup2.getRole();
        // In a channel, only owners and administrators keep the chat input. Every role keeps it in
        // other group types.
        if (currentGroup2.getType() == GroupType.CHANNEL) {
            if (currentUserRole != GroupMemberStatus.OWNER && currentUserRole != GroupMemberStatus.ADMINISTRATOR) {
                chatPanel.hideInput();
            }
        }

        clusterContainer.setVisibility(View.GONE);

        refreshActionBar();

        //Get map reference
        mapView.onCreate(savedInstanceState);//在Fragment內的Map
        // The map arrives asynchronously and may arrive after the fragment is detached, so nothing
        // is stored then. Until it arrives, map stays null, which is why onDestroyView, onPause
        // and onResume check it before use.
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
        GroupApi.load(currentGroup2, currentGroupCallback);

        // Load marker
        GroupQuery.Builder queryBuilder = new GroupQuery.Builder();
        queryBuilder.setHidden(false);
        GroupQuery groupQuery = queryBuilder.build();
        GroupApi.load(currentGroup2, groupQuery, pinListCallback);

        // Hidden and visible pins are fetched as two queries with their own callbacks.
        GroupQuery.Builder queryBuilder2 = new GroupQuery.Builder();
        queryBuilder2.setHidden(true);
        GroupQuery groupQuery2 = queryBuilder2.build();
        GroupApi.load(currentGroup2, groupQuery2, pinListCallback2);

        // Get all pin
        GroupApi.load(currentAccount, null, pinReloadCallback);
        // Get all comment
        GroupApi.load(currentAccount, null, commentCallback);

        // Get all drawings
        GroupApi.load(currentAccount, null, drawingListCallback);

        // Get all member
        ChannelRepository.load(currentGroup, null, resultCallback);

        // Display old data, if have
        if (members.size() > 0) {
            for (Member member : members.values()) {
                if (member.getUserId() == currentGroup.getUserId()) {
                    pinPanel.setUserMember(member);
                    groupAdapter.setUserMember(member);
                    chatPanel.setUserMember(member);
                }
            }
            chatPanel.setData(members.values(), chats.values(), pins, drawings, routes, mediaMap);
            // When the flags are set, the lists are used in place of the map values, so both
            // sources must be kept in step.
            mediaPanel.setData(currentGroup, pins.values(), useDrawingList ? drawingList : drawings.values(), useRouteList ? routeList : routes.values(), mediaMap.values(), members.values());
        }

        sessionManager2.addSharingListener(sharingListener);
        sessionManager2.addTrackingListener(mapTrackingListener);
        // A saved pin is shown once and then cleared. A later recreation shows it again only if
        // onDestroyView saves it again.
        if (pendingPin != null) {
            pinPanel.showPin(pendingPin, members.values());
            pendingPin = null;
            hideBottomLayout();
        }

        // Same one-shot replay for the cluster points saved in onDestroyView.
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

        // Reset on every new view, since the field outlives the view.
        firstLayout = true;
        // The media panel stays open only when a group, drawing or route is waiting to be focused.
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
            // Panel state is read here, before pinPanel.onDestroy() and before the view goes, so
            // the next onCreateView can show the same pin or cluster again.
            pendingPin = pinPanel.getCurrentPin();
        }

        if (!clusterPanel.isClosed()) {
            memberList = clusterPanel.getCurrentPoints();
        }

        if (map != null) {
            // The camera position must be read before destroyMap(), which ends the use of the map.
            lastCameraPosition = map.getCameraPosition();
            destroyMap();
        }

        pinPanel.removePanelSlideListener(slidingPanelListener);
        mediaPanel.removePanelSlideListener(bottomPanelListener);
        clusterPanel.removePanelSlideListener(mediaPanelListener);

        // The cast picks the overload that takes a Long, so null clears the group id set in
        // onCreateView.
        sessionManager2.setCurrentGroupId((Long) null);
        sessionManager.removeListener(realtimeListener);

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
        // super runs last, after all listeners are removed and dialogs dismissed.
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        ThreadChecker.Logger logger = ThreadChecker.start();

        // Removed here and added in onResume, so the listener is never registered twice.
        titleBar.removeOnLayoutChangeListener(layoutChangeListener);

        //將blink停止
        blinkHandler.removeMessages(1);

        // Save all members lastLocation
        saveMembersLastLocation();

        // The foreground flag is cleared on a background task, not on the main thread.
        new BackgroundTask2(new BackgroundTask() {
            @Override
            public void run() {
                currentGroup2.setForeground(false);
            }
        }).start();

        if (map != null) {
            // My-location is turned off while paused. onResume turns it on again only when the map
            // is ready and isFlagSet() holds.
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
        // super runs first on resume and last on pause, so the fragment's own work sits inside the
        // base class lifecycle.
        super.onResume();
        ThreadChecker.Logger logger = ThreadChecker.start();

        // Load current group info
        GroupApi.refresh(currentGroup2, currentGroupCallback);

        GroupQuery.Builder queryBuilder = new GroupQuery.Builder();
        queryBuilder.setHidden(false);
        GroupQuery groupQuery = queryBuilder.build();
        GroupApi.refresh(currentGroup2, groupQuery, pinListCallback);

        GroupQuery.Builder queryBuilder2 = new GroupQuery.Builder();
        queryBuilder2.setHidden(true);
        GroupQuery groupQuery2 = queryBuilder2.build();
        GroupApi.refresh(currentGroup2, groupQuery2, pinListCallback2);

        GroupApi.refresh(currentAccount, null, pinReloadCallback);
        GroupApi.refresh(currentAccount, null, commentCallback);
        GroupApi.refresh(currentAccount, null, drawingListCallback);

        titleBar.addOnLayoutChangeListener(layoutChangeListener);

        sessionManager.refresh();

        mapView.onResume();
        backgroundMapView.onResume();
        pinPanel.onResume();

        if (map != null && isFlagSet()) {
            map.setMyLocationEnabled(true);
        }

        // Message 1 starts 2500 ms after resume. onPause removes it, so no blink runs while
        // paused.
        blinkHandler.sendEmptyMessageDelayed(1, 2500);

        logger.log(TAG, "onResume");
    }

    /**
     * enabled and item are fixed at construction. Only caption changes, and it starts as null.
     */
    private static class UploadItem {
        final boolean enabled;
        final GroupMedia item;
        String caption;

        UploadItem(boolean enabled, GroupMedia item) {
            this.enabled = enabled;
            this.item = item;
        }
    }
}
