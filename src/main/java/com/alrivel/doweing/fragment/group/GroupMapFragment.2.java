package com.alrivel.doweing.fragment.group;

import android.location.Location;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zenlavik.fnmapkit.MapController;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.ui.bulletin.view.BulletinPanel;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.listener.GroupListener;
import com.alrivel.doweing.challenge.query.GroupQuery;
import com.alrivel.doweing.data.type.CategoryType;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.view.CheckInItemView;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.DistanceLabel;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.FNCropTextView;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map screen for one group. It keeps id-keyed maps of members, pins, chats, drawings, routes and
 * posts, which eventListener updates, and it hands those maps to the panels after each change.
 */
public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    /**
     * Static and shared by every instance. It must be set before eventListener reports its group
     * ids or fetches anything, because those calls read it without a null check.
     */
    public static Group currentGroup;

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager cacheManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    private CacheManager preferenceManager = CacheManager.getInstance();
    private GroupViewManager clusterManager = GroupViewManager.getInstance();
    private AppDataStore dataStore = AppDataStore.getInstance();
    private GroupView presenter;
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    private CheckInListDialog chatView;
    private DetailDialogView actionView;

    private DrawingHelper groupController;
    private GroupMemberPopup headerHelper;

    private RelativeLayout mapContainer;
    private TextView titleText;
    MapController map;
    /**
     * Starts at 1, which clears every bit of the 0x1e mask in onChatAdded, so an incoming bulletin
     * pops up until the mode changes.
     */
    int actionMode = 1;

    private GroupPinSlidingUpPanel pinPanel;
    private GroupPostSlidingUpPanel postPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    private RelativeLayout bulletinContainer;
    private BulletinPanel minimizeView;
    private BulletinAdapter bulletinAdapter;
    FNCropTextView cropTextView;
    GroupBottomChatPanel chatPanel;
    GroupMediaSlidingUpPanel mediaPanel;

    GroupInfo groupInfo;
    HashMap<Long,Member> membersById = new HashMap<>();
    HashMap<Long,Pin> pinsById = new HashMap<>();
    HashMap<Long,Chat> messagesById = new HashMap<>();
    private HashMap<Long,Chat> bulletinItemsById = new HashMap<>();
    HashMap<Long,Drawing> drawings = new HashMap<>();
    HashMap<Long,Route> routesById = new HashMap<>();
    HashMap<Long,GroupPost> postsById = new HashMap<>();
    /**
     * Ordered copies of routes and drawings. The panels get these instead of the HashMap values
     * only while useRouteList or showDrawings is set, because HashMap iteration order is
     * undefined.
     */
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    HashMap<Long, Pin> checkInPinsById = new HashMap<>();
    private HashMap<Long,GeoPoint> locationsById = new HashMap<>();

    private GroupMedia currentUser;
    MapMarker mDroppedPinItem;
    boolean useRouteList = false;
    boolean showDrawings = false;

    private DistanceLabel distanceDialog = null;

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
        public void onUserLocationChanged(long sessionId, long userId, GeoPoint location) {
            ThreadChecker.checkMainThread();
            // A location without a valid speed only replaces a stored one that has a valid speed
            if (location.getSpeed() >= 0) {
                locationsById.put(userId, location);
            } else {
                // A speedless report is dropped when nothing is stored yet, and also when the
                // stored point is itself speedless. So after one speedless point, only a report
                // with speed >= 0 replaces it.
                GeoPoint prevPoint = locationsById.get(userId);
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
            storePin(pin, true, true, true);
            // Every change ends by re-sending the full data set to both panels. Pins, drawings,
            // routes, posts and chats edited here show up in the panels only through these calls.
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onPostAdded(long sessionId, GroupPost post) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            addPost(post);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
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
            if (comment.getCategory() == CategoryType.POINT) {
                Pin pin = pinsById.get(comment.getTargetId());
                if (pin != null) {
                    pin.increaseCommentCount();
                    ThreadChecker.checkMainThread();
                    mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
                    chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                    if (!pinPanel.isHidden()) {
                        pinPanel.updatePinDetails(pin, membersById.values());
                        pinPanel.updateCheckInState(pin);
                        pinPanel.updateMembers(pin, membersById.values());
                    }
                    // The check-in list is refreshed only for CHECK_IN pins, and only while the
                    // member popup is showing.
                    if (pin.getType() == PinType.CHECK_IN && isMemberPopupShowing()) {
                        ((CheckInItemView) chatView).refreshCheckIns();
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
            if (comment.getCategory() == CategoryType.POST) {
                GroupPost post = postsById.get(comment.getTargetId());
                if (post != null) {
                    post.increaseCommentCount();
                    mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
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
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onDrawingAdded(long sessionId, Drawing drawing) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            addDrawing(drawing, false, true);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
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
                    addChatToMessages(chat, isSendEvent);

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
                    GeoPoint position = member.getLocation();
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
                GeoPoint position = member.getLocation();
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
            removePin(pin, true);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onPostRemoved(long sessionId, GroupPost post) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            removePostView(post);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onRouteRemoved(long sessionId, Route route) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            removeRoute(route);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
            chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        }

        @Override
        public void onDrawingRemoved(long sessionId, Drawing drawing) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            removeDrawing(drawing);
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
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
            GroupApi.fetch(currentGroup, query, mPinListListener);

            builder = new GroupQuery.GroupQueryBuilder();
            builder.setCollection(true);
            query = builder.build();
            GroupApi.fetch(currentGroup, query, mPinCollectionListener);

            GroupApi.fetch(currentGroup, null, mPinsListener);
            GroupApi.fetch(currentGroup, null, mTracksListener);
            GroupApi.fetch(currentGroup, null, mTopicsListener);
            GroupApi.fetch(currentGroup, null, mPostsListener);
        }

        @Override
        public void onPinUpdated(long sessionId, Pin pin) {
            ThreadChecker.checkMainThread();
            if (!isAdded()) {
                return;
            }
            ThreadChecker.checkMainThread();
            storePin(pin, pin.isShown(), true, true);

            updatePinOverlay(pin);

            groupController.updatePin(pin);

            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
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
            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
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

            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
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
            removeDrawing(drawing);
            addDrawing(drawing, false, true);

            mediaPanel.setData(groupInfo, pinsById.values(), showDrawings ? drawingList : drawings.values(), useRouteList ? routeList : routesById.values(), postsById.values(), membersById.values());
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

}
