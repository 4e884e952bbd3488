package com.alrivel.doweing.groupmap2;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.User;
import com.alrivel.doweing.challenge.listener.GroupListener;
import com.alrivel.doweing.challenge.query.GroupQuery;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.ItemCategory;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.alert.CircleController;
import com.alrivel.doweing.fragment.group.view.CheckInItemView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.fragment.group.view.ItemOverlayView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupMapFragment extends BaseFragment {


    static final String TAG = GroupMapFragment.class.getSimpleName();
    private static final int MSG_BLINK_BUBBLE = 1;

    FNCropTextView cropTextView;
    private ImageView imageView;

    //map layers
    private MarkerLayer commentLayer;

    private FrameLayout mapLayout;
    private FrameLayout panelLayout;
    private FrameLayout overlayLayout;
    private FrameLayout checkInLayout;
    private GroupMemberPopup groupAdapter;
    private boolean drawerOpen;
    private boolean clusterHideRequested;
    private CreateRouteView createRouteView;
    private ItemOverlayView checkInView;
    private DetailDialogView dialog;
    User currentUser;
    Group currentGroup;
    private Group relatedGroup;
    private CircleController circleController;
    private RelativeLayout rootLayout;
    private ArrayList<Pin> pinList;
    private FNMapView mapView;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    MapController mapController;
    GroupBottomChatPanel chatPanel;
    private MapController overlayMapController;
    private RelativeLayout bottomLayout;

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager sessionManager2 = AccountManager.getInstance();

    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();



    /**
     * These maps are plain HashMaps with no locking. They are touched only from listener
     * callbacks, which call ThreadChecker.check, and from blinkHandler on the main looper.
     */
    HashMap<Long,Member> members = new HashMap<>();

    /**
     * LinkedHashMap keeps insertion order, which is the order the panels receive through values().
     */
    LinkedHashMap<Long,Pin> pins = new LinkedHashMap<>();
    HashMap<Long,Chat> chats = new HashMap<>();
    private HashMap<Long,Chat> bulletins = new HashMap<>();

    LinkedHashMap<Long,Drawing> drawings = new LinkedHashMap<>();
    LinkedHashMap<Long,Route> routes = new LinkedHashMap<>();
    HashMap<Long,GroupPost> mediaMap = new HashMap<>();


    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();

    /**
     * Markers keyed by the same ids as locationsById. The blink tick skips ids without a marker.
     */
    private HashMap<Long,MapMarker> clusterItems = new HashMap<>();
    /**
     * Holds locations that carried speed info, with speed >= 0. An entry whose speed is negative
     * is removed on the next blink tick.
     */
    private HashMap<Long,GeoPoint> locationsById = new HashMap<>();
    private boolean blinkState = false;

    //indicate if shown routes or drawings
    boolean showRoutes = false;
    boolean showDrawings = false;


    //realtime listener
    private GroupListener realtimeListener = new GroupListener() {
        @Override
        public void onUserOffline(long groupId, long userChatId) {
            ThreadChecker.check();
            if(!isAdded())return;

            // Dropping the location stops this member's bubble from blinking on the next tick.
            locationsById.remove(Long.valueOf(userChatId));

            if (groupAdapter.isShowing()) {
                groupAdapter.updateItems(currentGroup, members.values());
            }

            Member member = members.get(userChatId);
            if(member != null){
                removeMemberMarker(member, true);
            }

            refreshActionBar();
        }

        @Override
        public void onUserLocationChanged(long groupId, long userChatId, GeoPoint geoPoint) {
            ThreadChecker.check();

            // if geoPoint has no GPS info, check if it has previous GPS info
            if (geoPoint.getSpeed() >= 0) {
                locationsById.put(userChatId, geoPoint);
            } else {
                GeoPoint location = locationsById.get(userChatId);
                if (location != null && location.getSpeed() >= 0) {
                    locationsById.put(userChatId, geoPoint);
                }
            }


            // The location cache above is updated even while the fragment is detached, so blinking
            // resumes with current data once it is added again.
            if(!isAdded())return;

            Member member = members.get(userChatId);
            if (member == null) return;

            updateMemberLocation(member, geoPoint);

            // Distance, countdown, check-in state, the circle and the media and cluster panels
            // depend only on the current user's own position. Other members' moves update just
            // their markers.
            if (userChatId == currentUser.getId()) {
                if (!pinPanel.isHidden()) {
                    pinPanel.updateDistance(pinPanel.getCurrentPin(), pinPanel.getMembers());
                    pinPanel.updateCountdown(pinPanel.getCurrentPin());
                    pinPanel.updateCheckInState(pinPanel.getCurrentPin());
                }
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

        @Override
        public void onPinAdded(long groupId, Pin pin) {
            ThreadChecker.check();
            if(!isAdded())return;

            ThreadChecker.check();


            addPin(pin, true, true, true);

            // After a pin is added, items are reordered before the panels are rebuilt from the
            // maps, so the panels see the final order.
            reorderPinItems();

            // When showDrawings or showRoutes is set, the panel gets drawingList or routeList
            // instead of all values in the map.
            mediaPanel.setData(currentUser,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);

        }

        @Override
        public void onPostAdded(long groupId, GroupPost post) {

        }

        @Override
        public void onCommentAdded(long groupId, CommentItem item) {
            ThreadChecker.check();
            if(!isAdded())return;
            // Only comments on known pins are handled, and the early return ends processing for
            // them. A POINT comment whose pin is not in pins falls through to the POST check.
            if (item.getCategory() == ItemCategory.POINT) {
                Pin pin = pins.get(item.getId());
                if (pin != null) {
                    pin.refresh();

                    ThreadChecker.check();

                    mediaPanel.setData(currentUser,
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

                    // The cast holds because the check-in view is only refreshed for CHECK_IN pins
                    // while it is showing.
                    if (pin.getPinType() == PinType.CHECK_IN && isCheckInViewShowing()) {
                        ((CheckInItemView) checkInView).refresh();
                    }
                    // The detail dialog is refreshed only when it is showing the same pin, matched
                    // by id.
                    if (dialog != null && dialog.isShowing() && dialog.getPin() != null
                            && dialog.getPin().getId() == pin.getId()) {
                        dialog.refresh();
                    }
                    return;
                }
            }
            if (item.getCategory() == ItemCategory.POST) {
                GroupPost post = mediaMap.get(item.getId());
            }
        }

        @Override
        public void onRouteAdded(long groupId, Route route) {
            ThreadChecker.check();
            if(!isAdded())return;

            addRoute(route, true);

            reorderMemberItems();

            mediaPanel.setData(currentUser,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);

        }

        @Override
        public void onDrawingAdded(long groupId, Drawing drawing) {
            ThreadChecker.check();
            if(!isAdded())return;

            addDrawing(drawing, true);

            reorderChatItems();

            mediaPanel.setData(currentUser,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);

        }

        @Override
        public void onChatAdded(long groupId, Chat chat) {
            ThreadChecker.check();
            if(!isAdded())return;

            //if bulletin
            if(chat.isBulletin()){
                bulletins.put(chat.getId(),chat);
            }
            else if(chat.getUserId().longValue() != currentUser.getId()){
                ChatSendType type = chat.getType();
                // Only user content (text, picture, audio, video) is flagged as a new message. The
                // indicator and crop text are still shown for every other type from other users.
                boolean showNewMessage = (type == ChatSendType.TEXT || type == ChatSendType.PICTURE_SEND || type == ChatSendType.AUDIO_SEND || type == ChatSendType.VIDEO_SEND);

                addChat(chat, showNewMessage);

                chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);
                chatPanel.setNewMsgIndicator(true);
                cropTextView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onUsersOnline(long groupId, long[] userChatIds) {
            ThreadChecker.check();
            if(!isAdded())return;

            // The logger is taken before the work so the final log line follows the whole batch.
            ThreadChecker.Logger logger = ThreadChecker.getLogger();

            if (groupAdapter.isShowing()) {
                groupAdapter.updateItems(currentGroup, members.values());
            }

            // Unknown ids are collected into one flag so the member list is re-subscribed once per
            // batch, not once per id.
            boolean needToWatch = false;
            for (long userChatId: userChatIds) {
                Member member = members.get(userChatId);
                if (member != null) {
                    GeoPoint geoPoint = member.getLastLocation();
                    if (geoPoint != null) {
                        addMemberMarker(member, geoPoint, false);
                    }
                } else {
                    needToWatch = true;
                }
            }

            // Markers are added with the last argument false inside the loop, and the cluster is
            // then restarted once for the whole batch. The single-user path passes true instead.
            restartMemberCluster();

            // Re-subscribing is skipped while members is still empty, which keeps an initial
            // online list that arrives before members from triggering a subscribe.
            if (needToWatch && members.size() > 0) {
                GroupApi.subscribe(currentGroup, membersCallback);
            }

            refreshActionBar();


            logger.log(TAG, "onUsersOnlineInit: userSize: " + userChatIds.length);
        }

        // Realtime events are watched for the current group only, so currentGroup must be set
        // before this listener is registered.
        @Override
        protected Long[] getWatchedIds() {
            return new Long[]{currentGroup.getId()};
        }

        @Override
        public void onUserOnline(long groupId, long userChatId) {
            ThreadChecker.check();
            if(!isAdded())return;


            if (groupAdapter.isShowing()) {
                groupAdapter.updateItems(currentGroup, members.values());
            }


            Member member = members.get(userChatId);
            if (member != null) {
                GeoPoint geoPoint = member.getLastLocation();
                if (geoPoint != null) {
                    addMemberMarker(member, geoPoint, true);
                }
            } else if (members.size() > 0) {
                GroupApi.subscribe(currentGroup, membersCallback);
            }
            refreshActionBar();

        }

        @Override
        public void onPinRemoved(long groupId, Pin pin) {
            ThreadChecker.check();
            if(!isAdded())return;

            removePin(pin, true);
            mediaPanel.setData(currentUser, pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);
        }

        @Override
        public void onPostRemoved(long groupId, GroupPost post) {

        }

        @Override
        public void onRouteRemoved(long groupId, Route route) {
            ThreadChecker.check();
            if(!isAdded())return;

            deleteRoute(route);

            mediaPanel.setData(currentUser,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);
        }

        @Override
        public void onDrawingRemoved(long groupId, Drawing drawing) {
            ThreadChecker.check();
            if(!isAdded())return;

            deleteDrawing(drawing);

            mediaPanel.setData(currentUser,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);
        }

        @Override
        public void onChatRemoved(long groupId, Chat chat) {
            ThreadChecker.check();
            if(!isAdded())return;

            if (chat.isBulletin()) {
                bulletins.remove(Long.valueOf(chat.getId()));
            }
        }

        // Null means no extra ids are watched beyond getWatchedIds.
        @Override
        protected Long[] getExtraWatchedIds() {
            return null;
        }

        // This handler does no thread or isAdded check before the refetches. Unflagged and flagged
        // items are fetched as two queries with separate callbacks, and the related group is
        // fetched three times, once for each of its callbacks.
        @Override
        public void onReconnected() {
            GroupApi.subscribe(currentGroup, membersCallback);
            GroupQuery.Builder builder = new GroupQuery.Builder();
            builder.setFlag(Boolean.valueOf(false));
            GroupQuery query = builder.build();
            GroupApi.fetchItems(currentGroup, query, itemsCallback);
            GroupQuery.Builder flaggedBuilder = new GroupQuery.Builder();
            flaggedBuilder.setFlag(Boolean.valueOf(true));
            GroupQuery flaggedQuery = flaggedBuilder.build();
            GroupApi.fetchItems(currentGroup, flaggedQuery, flaggedItemsCallback);
            GroupApi.fetchItems(relatedGroup, null, relatedGroupCallback);
            GroupApi.fetchItems(relatedGroup, null, relatedGroupSyncCallback);
            GroupApi.fetchItems(relatedGroup, null, relatedGroupRefreshCallback);
        }

        @Override
        public void onPinChanged(long groupId, Pin pin) {
            ThreadChecker.check();
            if(!isAdded())return;

            ThreadChecker.check();

            // A changed pin goes through addPin with its own visibility, and refreshPinMarker then
            // redraws the existing marker. The circle is updated so its state follows the new pin
            // data.
            addPin(pin, pin.isVisible(), true, true);
            refreshPinMarker(pin);
            circleController.updatePin(pin);

            mediaPanel.setData(currentUser,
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

        @Override
        public void onRouteChanged(long groupId, Route route) {
            ThreadChecker.check();
            if(!isAdded())return;

            // A changed route is replaced by deleting and re-adding it, so the map, the
            // collections and the marker stay consistent with one entry per id.
            deleteRoute(route);
            addRoute(route, true);

            reorderMemberItems();

            mediaPanel.setData(currentUser,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);

        }

        @Override
        public void onDrawingChanged(long groupId, Drawing drawing) {
            ThreadChecker.check();
            if(!isAdded())return;

            // A changed drawing is replaced by delete then add, the same as routes.
            deleteDrawing(drawing);
            addDrawing(drawing, true);

            reorderChatItems();

            mediaPanel.setData(currentUser,
                    pins.values(),
                    showDrawings ? drawingList : drawings.values(),
                    showRoutes ? routeList : routes.values(),
                    mediaMap.values(),
                    members.values());

            chatPanel.setData(members.values(), chats.values(),pins,drawings,routes,mediaMap);

        }

        @Override
        public void onChatChanged(long groupId, Chat chat) {
            ThreadChecker.check();
            if(!isAdded())return;

            // Bulletins are replaced by id. Non-bulletin chat changes are ignored here.
            if (chat.isBulletin()) {
                bulletins.remove(Long.valueOf(chat.getId()));
                bulletins.put(chat.getId(), chat);
            }
        }


    };


    // Toggles the blink state of the speed bubbles every 2.5 s and redraws the markers whose state changed;
    // locations without speed info are dropped and stop blinking.
    Handler blinkHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_BLINK_BUBBLE) {
                blinkState = !blinkState;
                if(commentLayer != null) {

                    // Iterates a copy because the loop may remove entries from locationsById, and
                    // removing from a HashMap while iterating it directly would throw
                    // ConcurrentModificationException.
                    HashMap<Long, GeoPoint> locationsByIdCopy = new HashMap<>(locationsById);
                    for (Map.Entry<Long, GeoPoint> entry : locationsByIdCopy.entrySet()) {
                        long id = entry.getKey();
                        MapMarker mapMarker = clusterItems.get(id);
                        float speed = entry.getValue().getSpeed();
                        if (mapMarker != null) {
                            boolean draggable = blinkState;
                            if (speed < 0) {
                                locationsById.remove(Long.valueOf(id));
                                draggable = false;
                            }

                            // This must be computed before setHeadingAndDraggable, or the marker
                            // would always match the new values and never be redrawn.
                            boolean isDifferent = (mapMarker.getHeading() != speed)
                                    || (mapMarker.isDraggable() != draggable);

                            mapMarker.setHeadingAndDraggable(speed, draggable);

                            if (isDifferent) {
                                // Only markers whose speed or blink flag changed are passed back
                                // to the layer, so an unchanged marker costs nothing on a tick.
                                commentLayer.addMarker(mapMarker);
                            }
                        }
                    }
                }


                // Clearing pending messages first keeps one blink loop alive. An extra send of
                // MSG_BLINK_BUBBLE would otherwise start a second timer and double the blink rate.
                removeMessages(MSG_BLINK_BUBBLE);
                sendEmptyMessageDelayed(MSG_BLINK_BUBBLE, 2500L);
            }
        }

    };





    private SlidingUpPanelLayout.PanelSlideListener slidingPanelListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {
        }

        @Override
        public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState panelState,
                                        SlidingUpPanelLayout.PanelState panelState1) {

            // Only the new state (panelState1) is used. The previous state is ignored.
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

                    // Once both media and cluster panels are hidden, a pending cluster request
                    // wins over a pending drawer request. Each flag is cleared before its panel
                    // reopens, so a request fires once. With neither pending, the map overlays are
                    // hidden.
                    if (mediaPanel.isHidden() && clusterPanel.isHidden()) {
                        if (clusterHideRequested) {
                            clusterHideRequested = false;
                            clusterPanel.showPanel();
                            break;
                        }

                        if (drawerOpen) {
                            drawerOpen = false;
                            mediaPanel.showAnchored();
                            break;
                        }

                        hideMapOverlays();
                    }

                    break;
                default:
                    break;
            }

        }
    };

}
