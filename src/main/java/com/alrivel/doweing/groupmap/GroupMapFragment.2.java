package com.alrivel.doweing.groupmap;

import android.location.Location;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.FNMapView;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.Achievement;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Contact;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.UserApi;
import com.alrivel.doweing.challenge.callback.AchievementListCallback;
import com.alrivel.doweing.challenge.callback.ContactListCallback;
import com.alrivel.doweing.challenge.listener.GroupListener;
import com.alrivel.doweing.challenge.query.GroupQuery;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.ItemCategory;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupView;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.view.CheckInItemView;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.ui.bulletin.view.BulletinPanel;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.FNCropTextView;
import java.util.ArrayList;
import java.util.HashMap;

// Group map screen: keeps the map, the panels and the member, pin, post, challenge, route and
// drawing data in step with the live group events.
public class GroupMapFragment extends BaseFragment {

  static final String TAG = GroupMapFragment.class.getSimpleName();

  private SessionManager sessionManager = SessionManager.getInstance();
  private AccountManager accountManager = AccountManager.getInstance();
  private GpsManager gpsManager = GpsManager.getInstance();
  ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
  private GroupViewManager groupViewManager = GroupViewManager.getInstance();
  CacheManager cacheManager = CacheManager.getInstance();

  Group3 currentGroup;
  GroupInfo groupInfo;

  HashMap<Long, Member> memberMap = new HashMap<>();
  HashMap<Long, Pin> pinMap = new HashMap<>();
  HashMap<Long, Chat> chatMap = new HashMap<>();
  private HashMap<Long, Chat> bulletinMap = new HashMap<>();
  HashMap<Long, Drawing> drawingMap = new HashMap<>();
  HashMap<Long, Route> routeMap = new HashMap<>();
  HashMap<Long, GroupPost> postsById = new HashMap<>();
  HashMap<Long, Challenge> challengeMap = new HashMap<>();
  private ArrayList<Pin> pinList;
  ArrayList<Route> routeList = new ArrayList<>();
  ArrayList<Drawing> drawingList = new ArrayList<>();

  private ArrayList<GroupMedia> attachments = new ArrayList<>();
  /**
   * The last reported point per user id. It is cleared when that user leaves the group.
   */
  private HashMap<Long, GeoPoint> lastLocationsById = new HashMap<>();

  private FNMapView mapView;

  // UI refs
  private GroupPinSlidingUpPanel pinPanel;
  private GroupChallengeSlidingUpPanel challengePanel;
  GroupMediaSlidingUpPanel mediaPanel;
  private GroupPostSlidingUpPanel postPanel;
  private GroupClusterSlidingUpPanel clusterPanel;
  private GroupMemberPopup actionController;
  GroupBottomChatPanel chatPanel;
  private RelativeLayout bulletinContainer;
  private BulletinAdapter bulletinAdapter;
  private BulletinPanel bulletinPanel;
  private TextView titleView;
  private GroupLocationSearchView locationSearchView;
  private DetailDialogView chatPanelView;
  FNCropTextView cropTextView;
  private DrawingHelper dataStore;
  private CheckInListDialog infoPopup;
  private GroupView memberAdapter;

  /**
   * Starts with only bit 0 set, which the bulletin check in onChatReceived ignores.
   */
  int modeFlags = 1;
  /**
   * When true, routeList is handed to the media panel instead of routeMap's values.
   */
  boolean filterRoutes = false;
  /**
   * When true, drawingList is handed to the media panel instead of drawingMap's values.
   */
  boolean challengeSorted = false;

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
      GroupApi.load(currentGroup, chatQuery, chatListCallback);
      GroupQuery.Builder bulletinQueryBuilder = new GroupQuery.Builder();
      bulletinQueryBuilder.setBulletin(true);
      GroupQuery bulletinQuery = bulletinQueryBuilder.build();
      GroupApi.load(currentGroup, bulletinQuery, bulletinListCallback);
      GroupApi.load(currentGroup, null, pinListCallback);
      GroupApi.load(currentGroup, null, routeListCallback);
      GroupApi.load(currentGroup, null, drawingListCallback);
      GroupApi.load(currentGroup, null, postListCallback);
      GroupApi.load(currentGroup, null, challengeListCallback);
      // Both user-level loads pass callbacks with empty bodies, so their results and errors are
      // discarded.
      UserApi.load(groupInfo, new ContactListCallback<GroupInfo>() {
        @Override
        public void onResult(ApiError error, GroupInfo info, ArrayList<Contact> list) {}
      });
      UserApi.load(groupInfo, new AchievementListCallback<GroupInfo>() {
        @Override
        public void onResult(ApiError error, GroupInfo info, ArrayList<Achievement> list) {}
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
          GeoPoint location = member.getLocation();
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
        final GeoPoint location = member.getLocation();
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
    public void onLocationUpdate(long groupId, long userId, GeoPoint point) {
      ThreadChecker.checkMainThread();

      // A point without a valid speed only replaces a stored point that has one.
      if (point.getSpeed() >= 0) {
        lastLocationsById.put(userId, point);
      } else {
        // Stored speed 3.2 and new speed -1: the new point replaces it. Stored -1 and new -1: the
        // old point stays. Nothing stored and new -1: nothing is stored.
        GeoPoint gps = lastLocationsById.get(userId);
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
          bulletinPanel.setMinimize(false);
          bulletinPanel.setVisibility(View.VISIBLE);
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
          bulletinPanel.setVisibility(View.GONE);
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
      addPin(pin, true, true, true);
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
      addPin(pin, pin.isVisible(), true, true);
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

}
