package com.alrivel.doweing.groupmap;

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
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.AchievementCache;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundThread;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.callback.GroupDataCallback;
import com.alrivel.doweing.challenge.callback.GroupDataListener;
import com.alrivel.doweing.challenge.query.GroupQuery;
import com.alrivel.doweing.model.type.MemberRole;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupView;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.ui.bulletin.view.BulletinPanel;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GroupViewManager groupViewManager = GroupViewManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();
    private AppDataStore dataStore = AppDataStore.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();
    GroupInfo groupInfo;

    Group currentGroup;

    private AutoScaler actionSheetHost;
    private RelativeLayout bottomBar;
    private FNMapView mapView, mapFnViewSecondary;
    private GroupPinSlidingUpPanel pinPanel;
    private Pin pendingPin;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupPost groupMarker;
    private GroupClusterSlidingUpPanel clusterPanel;
    GroupBottomChatPanel chatPanel;
    private Challenge currentChallenge;
    private GroupPostSlidingUpPanel postPanel;
    private ArrayList<Pin> pinList;
    private GroupChallengeSlidingUpPanel challengePanel;
    private RelativeLayout bottomPanelLayout;
    private RelativeLayout bulletinContainer;
    private ImageView bulletinImage;
    private ImageView imageView;
    private FrameLayout drawingPanelLayout;
    private FrameLayout chatContainer;
    private FrameLayout chatLayout;
    private FrameLayout mainActionsLayout;
    private FrameLayout audioGuideLayout;
    private FrameLayout autoTrackingLayout;
    private FrameLayout alertLayout;
    private FrameLayout moreLayout;
    private FrameLayout createLayout;
    private FNUnreadImageView unreadImageView;
    private TextView statusText;
    private GroupMemberPopup actionController;
    private GroupView memberAdapter;
    private DrawingToolBar drawingToolBar;
    private View emergencyCallView;
    DrawerView drawerView;
    private CreateRouteView createRouteView;
    private CreateTrackingView trackingView;
    private BulletinAdapter bulletinAdapter;
    private boolean hasPendingNewMsg;
    private FrameLayout challengeContainer;
    private BulletinPanel minimizableView;
    private boolean isRefreshing;
    private DetailDialogView chatPanelView;
    private DetailDialogView audioGuidePanel;
    private boolean chatExpanded;
    private DetailDialogView challengeView;
    private GroupLocationSearchView locationSearchView;
    private CheckInListDialog infoPopup;
    private TextView titleView;
    private CameraPosition cameraPosition;
    FNCropTextView cropTextView;
    MapController map;
    private MapController mapLayer;

    /**
     * These caches are keyed by id and outlive the view, because they are fields of the fragment.
     */
    HashMap<Long, Member> memberMap = new HashMap<>();
    HashMap<Long, Pin> pinMap = new HashMap<>();
    HashMap<Long, Chat> chatMap = new HashMap<>();
    private HashMap<Long, Chat> bulletinMap = new HashMap<>();
    HashMap<Long, Drawing> drawingMap = new HashMap<>();
    HashMap<Long, Route> routeMap = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    HashMap<Long, Challenge> challengeMap = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private boolean isFirstLayout = true;
    /**
     * Chooses between routeList and routeMap values when the media panel is filled.
     */
    boolean filterRoutes = false;
    /**
     * Chooses between drawingList and drawingMap values when the media panel is filled.
     */
    boolean challengeSorted = false;

    private GroupBottomChatPanel.ChatPanelListener chatListener = new GroupPanelListener(this);

    private BulletinAdapter.MinimizeListener minimizeListener = new BulletinAdapter.MinimizeListener() {
        @Override
        public void onMinimize() {
            // Minimizing shrinks the bulletin panel and shows the bulletin container in its place.
            minimizableView.setMinimize(true);
            bulletinContainer.setVisibility(View.VISIBLE);
        }
    };

    private BulletinPanel.BottomSheetClickListener bottomSheetClickListener = new BulletinPanel.BottomSheetClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the flags that onCreateView would act on before collapsing the panels and
            // showing the bulletins.
            clusterPanelPending = false;
            chatExpanded = false;
            collapseAllPanels();
            bulletinAdapter.showBulletins(bulletinMap.values());

        }
    };
    private GroupView.GroupCallback memberListener = new GroupView.GroupCallback() {
        @Override
        public void onMembersChanged() {
            // Any membership change reloads the members through the same callback used at startup.
            GroupApi.load(currentGroup, memberCallback);
        }

        @Override
        public void onChannelsChanged(ArrayList<Group> channels) {

        }

        @Override
        public void onDrawerClosed() {

        }
    };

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
        pinPanel.setListener(pinListener);
        pinPanel.setGroup(currentGroup);

        mediaPanel.addPanelListener(mediaPanelListener);
        mediaPanel.setListener(mediaListener);
        mediaPanel.setGroup(currentGroup);

        clusterPanel.addPanelListener(clusterPanelListener);
        clusterPanel.setListener(clusterListener);

        postPanel.addPanelListener(postPanelListener);
        postPanel.setListener(postListener);
        postPanel.setGroup(currentGroup);

        challengePanel.addPanelListener(challengePanelListener);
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
        locationSearchView.setListener(searchListener);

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
        dataStore.addListener(statusListener);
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
        postPanel.removePanelListener(postPanelListener);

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

        dataStore.removeListener(statusListener);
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
        new BackgroundThread(new BackgroundTask() {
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
     * A media item with an enabled flag fixed at construction. Only the caption can change
     * afterwards.
     */
    private static class PendingMessage {

        final boolean enabled;
        final GroupMedia message;
        String caption;
        PendingMessage(boolean enabled, GroupMedia message) {
            this.enabled = enabled;
            this.message = message;
        }

    }

}
