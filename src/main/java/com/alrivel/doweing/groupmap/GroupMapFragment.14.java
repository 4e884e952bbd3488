package com.alrivel.doweing.groupmap;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupController;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupView;
import com.alrivel.doweing.fragment.group.drawing.DrawingController;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.screens.bulletin.widget.MinimizableBulletinView;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.ThreadChecker.Logger;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/*
 * Map screen of a group: keeps the pins, members, chats, routes, drawings, challenges and
 * posts of the group in sync with the map and the sliding panels.
 */
public class GroupMapFragment extends BaseFragment {

  static final String TAG = GroupMapFragment.class.getSimpleName();

  private SessionManager sessionManager = SessionManager.getInstance();
  private AccountManager accountManager = AccountManager.getInstance();
  private GpsManager gpsManager = GpsManager.getInstance();
  ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
  private GroupViewManager groupViewManager = GroupViewManager.getInstance();
  private NotificationManager notificationManager = NotificationManager.getInstance();

  HashMap<Long, Member> memberMap = new HashMap<>();

  private HashMap<Long, Chat> bulletinMap = new HashMap<>();
  HashMap<Long, Chat> chatMap = new HashMap<>();
  HashMap<Long, Pin> pinMap = new HashMap<>();
  HashMap<Long, Drawing> drawingMap = new HashMap<>();
  HashMap<Long, Route> routeMap = new HashMap<>();
  HashMap<Long, GroupPost> postsById = new HashMap<>();
  HashMap<Long, Challenge> challengeMap = new HashMap<>();
  SelectionTracker trackingManager;

  ArrayList<Route> routeList = new ArrayList<>();
  ArrayList<Drawing> drawingList = new ArrayList<>();

  Group currentGroup;
  private GroupView memberAdapter;
  private GroupController groupController;

  private FNMapView mapView;
  MapController map;
  private MarkerLayer markerLayer;
  GroupMediaSlidingUpPanel mediaPanel;
  GroupBottomChatPanel chatPanel;
  private MarkerLayer challengeAdapter;

  GroupInfo groupInfo;

  private MapOverlay activeOverlay2;
  private GroupMemberPopup actionController;

  private PieProgressDialog loadingDialog;

  private DetailDialogView challengeView;

  private CheckInListDialog infoPopup;
  private GroupChallengeSlidingUpPanel challengePanel;
  private GroupPostSlidingUpPanel postPanel;

  private GroupPinSlidingUpPanel pinPanel;

  private GroupLocationSearchView locationSearchView;
  private TextView headerTextView;
  FNCropTextView cropTextView;
  private DrawingController drawingController;
  private BulletinAdapter bulletinAdapter;
  private MinimizableBulletinView minimizableView;
  private RelativeLayout bulletinContainer;

  private HashMap<Long, MapMarker> memberMarkers = new HashMap<>();

  private HashMap<Long, MapMarker> mediaMarkers = new HashMap<>();
  private HashMap<Long, MapMarker> activeMarkersById = new HashMap<>();

  private HashMap<Long, MapOverlay> routeOverlays = new HashMap<>();

  private MultiValueMap<Long, MapPolyline> routeLayers = new MultiValueMap<>();

  int modeFlags = 1;
  private boolean isTracking = false;
  // When set, the media panel shows the route search results instead of all routes.
  boolean routeSearchActive = false;
  // When set, the media panel shows the drawing search results instead of all drawings.
  boolean drawingSearchActive = false;
  private boolean isShowingDetails = false;

  /**
   * Markers are added or removed on every call, but labels and state are reset only when the
   * visibility actually changes. POST_PHOTO pins are never touched here.
   */
  private void setPinsVisible(boolean visible) {
    ThreadChecker.checkMainThread();

    Iterator<Pin> iterator = pinMap.values().iterator();
    if (visible) {
      while (iterator.hasNext()) {
        Pin pin = iterator.next();
        // Skips pins that already have an active marker, so showing twice adds no duplicates.
        if (!activeMarkersById.containsKey(pin.getId())) {
          GeoPoint location = pin.getLocation();
          // Pins without a location get no marker.
          if (location != null && pin.getType() != PinType.POST_PHOTO) {
            this.addPinMarker(pin, location, false);
          }
        }
      }
    } else {
      while (iterator.hasNext()) {
        Pin pin = iterator.next();
        if (pin.getType() != PinType.POST_PHOTO) {
          this.removePinMarker(pin, false);
        }
      }
    }

    if (isShowingDetails == visible) {
      return;
    }

    isShowingDetails = visible;
    this.refreshPointLabel();
    resetState();
  }

  private void updateChallenge(Challenge challenge) {
    ThreadChecker.checkMainThread();

    if (challenge == null) {
      throw new IllegalArgumentException("challenge == null");
    }

    long challengeId = challenge.getId();
    // Replaces any entry with the same id.
    challengeMap.remove(challengeId);
    challengeMap.put(challengeId, challenge);
  }

  private void addPinMarker(Pin pin) {
    ThreadChecker.checkMainThread();

    if (pin == null) {
      throw new IllegalArgumentException("pin == null");
    }

    // Does nothing once destroyMapFeatures has cleared the map or the layer, or when no marker
    // exists for the pin.
    if (map != null && markerLayer != null) {
      long markerId = pin.getMarkerId();
      // The marker is looked up in memberMarkers by the pin's marker id, not by the pin id.
      MapMarker marker = memberMarkers.get(markerId);
      if (marker != null) {
        markerLayer.attach(marker, pin);
      }
    }
  }

  private void removePost(GroupPost post) {
    ThreadChecker.checkMainThread();

    if (post == null) {
      throw new IllegalArgumentException("post == null");
    }

    this.postsById.remove(post.getId());
  }

  private void removeRouteMarker(Route route) {
    ThreadChecker.checkMainThread();

    if (route == null) {
      throw new IllegalArgumentException("route == null");
    }

    // Does nothing without a map, a layer, or a marker for the route's marker id.
    if (map != null && markerLayer != null) {
      long markerId = route.getMarkerId();
      MapMarker marker = memberMarkers.get(markerId);
      if (marker != null) {
        markerLayer.detach(marker, route);
      }
    }
  }

  private void removeDrawing(Drawing drawing) {
    ThreadChecker.checkMainThread();

    if (drawing == null) {
      throw new IllegalArgumentException("drawing == null");
    }

    long drawingId = drawing.getId();
    this.drawingMap.remove(drawingId);
    // The focus is cleared before the drawing's overlay is removed and shown again.
    trackingManager.setFocused(drawingId, false);
    this.removeDrawing(drawing, false);
    this.showDrawing(drawing);
  }

  private void removeChat(Chat chat) {
    ThreadChecker.checkMainThread();

    if (chat == null) {
      throw new IllegalArgumentException("chat == null");
    }

    this.chatMap.remove(chat.getId());
    this.showChatMarker(chat);
  }

  private void refreshBulletins(ArrayList<Chat> bulletins) {
    ThreadChecker.checkMainThread();
    Logger logger = ThreadChecker.createLogger();
    if (bulletins == null) {
      throw new IllegalArgumentException("bulletins == null");
    }
    bulletinMap.clear();
    // Ids are unique in the map, so for duplicate ids the last chat in the list wins.
    for (Chat chat : bulletins) {
      bulletinMap.put(chat.getId(), chat);
    }
    final ArrayList<Chat> list = new ArrayList(bulletinMap.values());
    // An empty list clears the map but returns before touching the views, so the bulletin views
    // keep their previous content.
    if (list.size() == 0) {
      return;
    }
    // Newest bulletin first.
    Collections.sort(list, new Comparator<Chat>() {
      @Override
      public int compare(Chat next, Chat prev) {
        // The arguments are swapped (prev before next), so the sort is by descending created time.
        return Long.compare(prev.getCreatedTime(), next.getCreatedTime());
      }
    });
    minimizableView.setMinimize(false);
    minimizableView.setVisibility(View.VISIBLE);
    bulletinContainer.setVisibility(View.GONE);
    // The adapter gets the unsorted map values. Only the title uses the sorted order.
    bulletinAdapter.setItems(bulletinMap.values());
    // The limit of 2 splits once, so only the first line is kept. Content with no newline is used
    // whole.
    String firstLine = list.get(0).getContent().split("\n", 2)[0];
    minimizableView.setTitle(firstLine.length() > 0 ? firstLine : "");
    logger.debug(TAG, "refreshBulletinView: bulletinSize(): " + bulletins.size());
  }

  private void applyFilters(int showType) {
    long startTime = -1;
    long endTime = -1;
    boolean showMine = false, showActive = false, showToday = false;
    ArrayList<String> filterLabel = new ArrayList<>();
    // The four named filters are matched by their localized titles and set their flags whether
    // selected or not. Any other item counts only when selected.
    for (FilterItem item : mediaPanel.getSearchItems()) {
      if (item.getLabel().equals(getResources().getString(R.string.filter_mine_title))) {
        showMine = item.isSelected();
      } else if (item.getLabel().equals(getResources().getString(R.string.filter_visible_title))) {
        // This writes the field, so the visibility choice outlives the call.
        isTracking = item.isSelected();
      } else if (item.getLabel().equals(getResources().getString(R.string.fitler_activated_title))) {
        showActive = item.isSelected();
      } else if (item.getLabel().equals(getResources().getString(R.string.filter_today_title))) {
        showToday = item.isSelected();
      } else if (item.isSelected()) {
        if (item.getType().equals(FilterItem.FilterType.TYPE_DATE)) {
          // If several date items are selected, the last one wins. With none, both times stay -1.
          startTime = item.getStartTime();
          endTime = item.getEndTime();
        } else {
          filterLabel.add(item.getLabel());
        }
      }
    }
    requestData(showType, showMine, isTracking, showActive, startTime, endTime, showToday,
        filterLabel);
  }

  private void removePinMarker(Pin pin) {
    ThreadChecker.checkMainThread();

    if (pin == null) {
      throw new IllegalArgumentException("pin == null");
    }

    // Does nothing without a map, a layer, or a marker for the pin's marker id.
    if (map != null && markerLayer != null) {
      long markerId = pin.getMarkerId();
      MapMarker marker = memberMarkers.get(markerId);
      if (marker != null) {
        markerLayer.detach(marker, pin);
      }
    }
  }

  private void updatePost(GroupPost post) {
    ThreadChecker.checkMainThread();

    if (post == null) {
      throw new IllegalArgumentException("post == null");
    }

    long postId = post.getId();
    // Replaces any entry with the same id.
    this.postsById.remove(postId);
    this.postsById.put(postId, post);
  }

  private void removeRoute(Route route) {
    ThreadChecker.checkMainThread();

    if (route == null) {
      throw new IllegalArgumentException("route == null");
    }

    long routeId = route.getId();
    this.routeMap.remove(routeId);
    // The hidden flag is cleared before the route's overlay is removed and refreshed.
    trackingManager.setHidden(routeId, false);
    this.removeRoute(route, false);
    this.refreshRoute(route);
  }

  private void removeDrawingLayer(Drawing drawing) {
    ThreadChecker.checkMainThread();

    // Unlike the other remove methods, null is ignored here instead of rejected.
    if (drawing == null) {
      return;
    }

    long drawingId = drawing.getId();
    trackingManager.removeFocused(drawingId);
  }

  private void refreshChatBubbles(Chat chat) {
    openPhotosAlbum(this.chatMap.values(), chat);
  }

  private void refreshChats(ArrayList<Chat> chats) {
    ThreadChecker.checkMainThread();
    Logger logger = ThreadChecker.createLogger();
    if (chats == null) {
      throw new IllegalArgumentException("chats == null");
    }

    // Add new chats.
    HashMap<Long, Chat> updatedMap = new HashMap<>(chatMap);
    for (Chat chat : chats) {
      long chatId = chat.getId();
      if (updatedMap.remove(chatId) == null) {
        addChat(chat, false);
      }
    }

    // Remove chats that do not exist anymore.
    for (Chat chat : updatedMap.values()) {
      removeChat(chat);
    }

    // Runs after adds and removals so the panel sees the final maps.
    chatPanel.updateContent(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap,
        postsById);

    logger.debug(TAG, "refreshChatsView: chatSize(): " + chats.size());
  }

  private void selectToolbarItem(int pieIndex) {
    ThreadChecker.checkMainThread();

    // Read into a local so the null check and the call use the same instance.
    PieProgressDialog loadingDialog = this.loadingDialog;
    if (loadingDialog != null) {
      loadingDialog.setPercent(pieIndex);
    }
  }

  private void showPinDialog(Pin pin) {
    // No pin dialog opens while the loading dialog is up.
    if (isLoadingDialogShowing()) {
      return;
    }
    // A new dialog is created on each call, and infoPopup only holds the latest one.
    infoPopup = new CheckInListDialog(requireContext());
    infoPopup.setData(memberMap.values(), pin);
    infoPopup.show();
  }

  private void focusRoute(Route route) {
    ThreadChecker.checkMainThread();

    if (route == null) {
      return;
    }
    pauseOverlay();
    long routeId = route.getId();
    // The tracker is updated before the map check, so selection state is kept even while the map
    // is gone.
    trackingManager.addHidden(routeId);
    if (this.map == null) {
      return;
    }

    // Fit the camera to all route points that have a position.
    boolean anyRoutePoint = false;
    PinFilter.LatLngBoundsBuilder bounds = new PinFilter.LatLngBoundsBuilder();
    for (GeoPoint point : route.getPoints()) {
      double latitude = point.latitude;
      double longitude = point.longitude;
      // A point with either coordinate exactly 0.0 counts as unset. This also drops real points on
      // the equator or the prime meridian.
      if (latitude == 0.0D || longitude == 0.0D) {
        continue;
      }

      anyRoutePoint = true;
      bounds.include(point);
    }
    // If no point qualifies, the camera stays where it is, but the route stays in the hidden set
    // added above.
    if (anyRoutePoint) {
      PinFilter filter = bounds.build();
      int size = Math.min(this.mapView.getWidth(), this.mapView.getHeight());
      // Example: a 1080×1920 view gives size 1080 and padding 216 px on each side.
      int padding = size / 5;
      this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(filter, padding));
    }
  }

  private void focusDrawing(Drawing drawing) {
    ThreadChecker.checkMainThread();

    if (drawing == null) {
      return;
    }
    pauseOverlay();
    long drawingId = drawing.getId();
    // The tracker is updated before the map check, so the focus is recorded even without a map.
    this.trackingManager.addFocused(drawingId);
    if (this.map == null) {
      return;
    }

    // The fourth corner completes the parallelogram spanned by the other three.
    GeoPoint cornerA = drawing.getCornerA();
    GeoPoint cornerB = drawing.getCornerB();
    GeoPoint cornerC = drawing.getCornerC();
    // D = B + C − A, the corner opposite A. Example: A (10, 20), B (11, 20), C (10, 21) give D
    // (11, 21). No corner is null-checked, so a drawing missing any corner throws here.
    GeoPoint cornerD = new GeoPoint(
        cornerB.latitude + (cornerC.latitude - cornerA.latitude),
        cornerC.longitude - (cornerA.longitude - cornerB.longitude));

    PinFilter.LatLngBoundsBuilder bounds = new PinFilter.LatLngBoundsBuilder();
    bounds.include(cornerA);
    bounds.include(cornerB);
    bounds.include(cornerC);
    bounds.include(cornerD);

    PinFilter filter = bounds.build();
    // Padding 0 lets the four corners touch the map edges, unlike routes, which get a fifth of the
    // shorter side.
    this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(filter, 0));
  }

  private void refreshDrawings(ArrayList<Drawing> drawings) {
    ThreadChecker.checkMainThread();
    Logger logger = ThreadChecker.createLogger();
    if (drawings == null) {
      throw new IllegalArgumentException("drawings == null");
    }

    // Add new drawings.
    HashMap<Long, Drawing> updatedMap = new HashMap<>(drawingMap);
    for (Drawing drawing : drawings) {
      long drawingId = drawing.getId();

      if (updatedMap.remove(drawingId) == null) {
        addDrawing(drawing, false, false);
      }
    }

    // Remove drawings that do not exist anymore.
    for (Drawing drawing : updatedMap.values()) {
      removeDrawing(drawing);
    }

    mediaPanel.updateContent(groupInfo, pinMap.values(),
        drawingSearchActive ? drawingList : drawingMap.values(),
        routeSearchActive ? routeList : routeMap.values(),
        postsById.values(), challengeMap.values(), memberMap.values());
    chatPanel.updateContent(memberMap.values(), chatMap.values(), pinMap, drawingMap,
        routeMap, postsById);
    logger.debug(TAG, "refreshDrawingsView: drawingSize(): " + drawings.size());
  }

  private void refreshMembers(ArrayList<Member> members) {
    ThreadChecker.checkMainThread();
    Logger logger = ThreadChecker.createLogger();
    if (members == null) {
      throw new IllegalArgumentException("members == null");
    }

    // Add new members and refresh existent ones.
    HashMap<Long, Member> updatedMap = new HashMap<>(memberMap);
    // Members are matched against the id of groupInfo to find the current user.
    long userId = groupInfo.getId();
    for (Member member : members) {
      // Applicants are skipped before the diff. An applicant already in memberMap stays in the
      // copy and is removed below.
      if (member.getStatus() == MemberStatus.EXPECTANT) {
        continue;
      } // Don't show applicants.

      long memberId = member.getId();
      Member existingMember = updatedMap.remove(memberId);
      if (existingMember == null) {
        addMember(member, true, false);
        // The panels get the user's member only when it is first added, not when it is refreshed.
        if (memberId == userId) {
          pinPanel.setUserMember(member);
          actionController.setSelected(member);
          chatPanel.setUserMember(member);
          memberAdapter.setSelfMember(member);
          postPanel.setUserMember(member);
          challengePanel.setUserMember(member);
          //call updateActionBar later;
        }
      } else {
        existingMember.refresh();
      }
    }

    for (Member member : updatedMap.values()) {
      removeMember(member, false);
    }
    // Clusters and the popup are rebuilt only once all adds and removals are done.
    updateMemberClusters();
    if (actionController.isShowing()) {
      actionController.updateItems(currentGroup, memberMap.values());
    }
    memberAdapter.setMembers(memberMap.values());
    updateActionBar();
    logger.debug(TAG, "refreshMembersView: memberSize(): " + members.size());
  }

  private void refreshPins(ArrayList<Pin> pins) {
    ThreadChecker.checkMainThread();
    Logger logger = ThreadChecker.createLogger();
    if (pins == null) {
      throw new IllegalArgumentException("pins == null");
    }

    HashMap<Long, Pin> updatedMap = new HashMap<>(pinMap);
    for (Pin pin : pins) {
      long pinId = pin.getId();
      if (updatedMap.remove(pinId) == null) {
        addPin(pin, true, false, false);
      }
    }

    for (Pin pin : updatedMap.values()) {
      removePin(pin, false);
    }
    // Runs once after the whole diff rather than once per pin.
    resetState();
    mediaPanel.updateContent(groupInfo, pinMap.values(),
        drawingSearchActive ? drawingList : drawingMap.values(),
        routeSearchActive ? routeList : routeMap.values(),
        postsById.values(), challengeMap.values(), memberMap.values());
    chatPanel.updateContent(memberMap.values(), chatMap.values(), pinMap, drawingMap,
        routeMap, postsById);
    logger.debug(TAG, "refreshPinsView: pinSize(): " + pins.size());
  }

  private void refreshRoutes(ArrayList<Route> routes) {
    ThreadChecker.checkMainThread();
    Logger logger = ThreadChecker.createLogger();
    if (routes == null) {
      throw new IllegalArgumentException("routes == null");
    }

    HashMap<Long, Route> updatedMap = new HashMap<>(routeMap);
    for (Route route : routes) {
      long routeId = route.getId();
      if (updatedMap.remove(routeId) == null) {
        addRoute(route, false, false);
      }
    }

    for (Route route : updatedMap.values()) {
      removeRoute(route);
    }
    mediaPanel.updateContent(groupInfo, pinMap.values(),
        drawingSearchActive ? drawingList : drawingMap.values(),
        routeSearchActive ? routeList : routeMap.values(),
        postsById.values(), challengeMap.values(), memberMap.values());
    chatPanel.updateContent(memberMap.values(), chatMap.values(), pinMap, drawingMap,
        routeMap, postsById);
    logger.debug(TAG, "refreshRoutesView: routeSize(): " + routes.size());
  }

  private void refreshSearchDrawings(ArrayList<Drawing> drawings) {
    ThreadChecker.checkMainThread();
    Logger logger = ThreadChecker.createLogger();
    if (drawings == null) {
      throw new IllegalArgumentException("drawings == null");
    }

    // The argument is used only for the log count. The panel shows drawingList or drawingMap,
    // depending on drawingSearchActive.
    mediaPanel.updateContent(groupInfo, pinMap.values(),
        drawingSearchActive ? drawingList : drawingMap.values(),
        routeSearchActive ? routeList : routeMap.values(),
        postsById.values(), challengeMap.values(), memberMap.values());
    logger.debug(TAG, "refreshSearchRoutesView: routeSize(): " + drawings.size());
  }

  private void clearRouteOverlay() {
    MapOverlay activeOverlay = this.activeOverlay2;
    if (activeOverlay != null) {
      activeOverlay.remove();
      // Clearing the field makes a second call a no-op.
      activeOverlay2 = null;
    }
  }

  private void refreshSearchRoutes(ArrayList<Route> routes) {
    ThreadChecker.checkMainThread();
    Logger logger = ThreadChecker.createLogger();
    if (routes == null) {
      throw new IllegalArgumentException("routes == null");
    }

    // The argument is used only for the log count. The panel shows routeList or routeMap,
    // depending on routeSearchActive.
    mediaPanel.updateContent(groupInfo, pinMap.values(),
        drawingSearchActive ? drawingList : drawingMap.values(),
        routeSearchActive ? routeList : routeMap.values(),
        postsById.values(), challengeMap.values(), memberMap.values());

    logger.debug(TAG, "refreshSearchRoutesView: routeSize(): " + routes.size());
  }

  private void dismissDetailView() {
    ThreadChecker.checkMainThread();

    DetailDialogView detailView = this.challengeView;
    if (detailView != null) {
      if (detailView.isShowing()) {
        detailView.dismiss();
      }
      // The reference is dropped even when the dialog was not showing, so the next detail view
      // starts fresh.
      this.challengeView = null;
    }
  }

  private void destroyMapFeatures() {
    ThreadChecker.checkMainThread();
    Logger logger = ThreadChecker.createLogger();
    // With map and markerLayer null, every add and remove marker method turns into a no-op until
    // they are set again.
    map = null;
    markerLayer = null;
    mediaMarkers.clear();
    challengeAdapter = null;
    this.memberMarkers.clear();
    this.activeMarkersById.clear();
    this.routeOverlays.clear();
    this.routeLayers.clear();
    logger.debug(TAG, "destroyMapFunction");
  }

  private void showCallOwnerDialog() {
    FNAlertDialog dialog = new FNAlertDialog(requireContext())
        .setTitleText(getString(R.string.alert_channel_call_owner_title))
        .setContentText(getString(R.string.alert_channel_call_owner_title))
        .setCancelText(getString(R.string.confirm_cancel))
        .setConfirmText(getString(R.string.confirm_yes))
        .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(FNAlertDialog sweetAlertDialog) {
            sweetAlertDialog.dismiss();
            // ACTION_DIAL only opens the dialer with the number filled in. It places no call and
            // needs no call permission.
            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:0900000000"));
            startActivity(intent);
          }
        });
    dialog.show();
  }
}
