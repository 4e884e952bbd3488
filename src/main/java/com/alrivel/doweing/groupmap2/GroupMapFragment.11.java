package com.alrivel.doweing.groupmap2;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CheckInTypes;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.UserLocation;
import com.alrivel.doweing.challenge.callback.CheckInCallback;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMapPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.MemberInfoDialog;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.notification.NotificationAction;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    FNCropTextView titleView;
    private MarkerLayer cameraMarkerLayer;
    private MarkerLayer commentLayer;
    private FrameLayout mapContainer;
    private GroupMapPanel groupMapPanel;
    SelectionTracker routeManager;
    private boolean drawerOpen;
    private boolean clusterHideRequested;
    private CheckInListDialog checkInListDialog;
    GroupInfo currentGroup;
    Group3 currentGroup2;
    private Group3 currentAccount;
    private GroupPost currentSettings;
    private DrawingHelper circleController;
    private AutoScaler autoScaler;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    MapController map;
    GroupBottomChatPanel chatPanel;
    private RelativeLayout rootLayout;

    // Data Managers
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager sessionManager2 = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();
    private AppDataStore dataManager = AppDataStore.getInstance();

    // Markers Data
    HashMap<Long, Member> members = new HashMap<>();
    /**
     * 儲存所有的Pin Object
     */
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<>();

    HashMap<Long, Chat> chats = new HashMap<>();
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();  // Ordered
    LinkedHashMap<Long, Route> routes = new LinkedHashMap<>();  // Ordered
    HashMap<Long, GroupPost> mediaMap = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private HashMap<Long, MapMarker> clusterItems = new HashMap<>();
    private HashMap<Long, MapMarker> chatMarkers = new HashMap<>();
    private HashMap<Long, MapMarker> pinMarkers = new HashMap<>();
    private HashMap<Long, UserLocation> locationsById = new HashMap<>();
    boolean showRoutes = false;
    boolean showDrawings = false;

    private Long firstGroupId = null;
    private Long focusRouteId = null;
    private Long drawingIdToFocus = null;

    //===============Add Marker Helper methods=================

    private void addPinMarker(Pin pin, GeoPoint position, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        } else if (position == null) {
            throw new IllegalArgumentException("position == null");
        } else if (this.map == null) {
            return;
        }

        long PinId = pin.getId();
        MapMarker marker = pinMarkers.get(PinId);
        // An existing marker is left as it is and refresh is skipped, so a duplicate add is
        // ignored. A new marker for a pinned pin, or a pin with a point, starts hidden and is
        // flagged on the camera layer.
        if (marker == null) {
            marker = new MapMarker(pin, position);
            if (routeManager.isPinned(PinId)) {
                marker.setVisible(false);
                cameraMarkerLayer.setSelected(marker, true);
            }
            if (routeManager.hasPoint(PinId)) {
                marker.setVisible(false);
                cameraMarkerLayer.setHighlighted(marker, true);
            }
            pinMarkers.put(PinId, marker);
            if (refresh) refreshMarkers();
        }
    }

    private void updatePin(Pin pin, GeoPoint position, boolean moveMarker, boolean updateMarker) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        } else if (position == null) {
            throw new IllegalArgumentException("position == null");
        } else if (this.map == null || this.cameraMarkerLayer == null) {
            // If the map or camera layer is not ready, this returns before the pins map is
            // touched. In that case the stored pin keeps its old value.
            return;
        }

        long PinId = pin.getId();
        // The pins map keeps insertion order, so removing before putting moves this pin to the end
        // of that order. A plain put on an existing key would keep its old slot, and listings
        // built from pins.values() would not show it last.
        pins.remove(PinId);
        pins.put(PinId, pin);  //replace
        MapMarker marker = pinMarkers.get(PinId);
        if (marker != null) {
            marker.setPin(pin);
            if (moveMarker) {
                marker.setLatLng(position);
            }
            if (updateMarker) {
                cameraMarkerLayer.addMarker(marker);
            }
        } else {
            // Refresh is off here because refreshMarkers runs below in both branches.
            addPinMarker(pin, position, false);
        }
        refreshMarkers();
    }

    private void showCheckInNotification(Pin pin, String title, String description) {
        final ArrayList<Certificate> certificates = pin.getImages();
        // Only the first image is used. An empty image list gives a notification without a
        // picture.
        final Certificate certificate = certificates.size() > 0 ? certificates.get(0) : null;
        // One id is shared by the notification and both action intents, so either action refers to
        // this notification.
        final int notificationId = notificationManager.nextId();
        final NotificationAction buttons[] = {
                new NotificationAction(getString(R.string.btn_later),
                        NotificationManager.createLaterIntent(requireContext(), notificationId)),
                new NotificationAction(getString(R.string.title_check_in),
                        NotificationManager.createCheckInIntent(requireContext(), notificationId, pin.getId(), currentGroup.getId()))
        };
        if (certificate != null) {
            // The ImageView is only a load target. The notification is posted from the complete or
            // failed callbacks, so a cancelled load posts nothing.
            imageLoader.displayItemWithListener(certificate, new ImageView(requireContext()), new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
                @Override
                public void onLoadingComplete(Certificate item, ImageView container, Bitmap bitmap, boolean checkInPosition) {
                    notificationManager.showWithActions(notificationId, false, title, description, bitmap, null, buttons);
                }

                @Override
                public void onLoadingFailed(Certificate item, ImageView container, boolean checkInPosition) {
                    notificationManager.showWithActions(notificationId, false, title, description, null, null, buttons);
                }

                @Override public void onLoadingStarted(Certificate item, ImageView container, boolean checkInPosition) { }
                @Override public void onLoadingCancelled(Certificate item, ImageView container, boolean checkInPosition) { }
            }, null);
        } else {
            notificationManager.showWithActions(notificationId, false, title, description, null, null, buttons);
        }
    }

    private void removePinMarker(Pin pin, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        } else if (this.map == null) {
            return;
        }

        long PinId = pin.getId();
        // When no marker was tracked for this pin, nothing else changes and no refresh happens.
        MapMarker marker = pinMarkers.remove(PinId);
        if (marker != null) {
            // If the removed pin was pinned, its pinned state and overlay are cleared so nothing
            // still refers to the removed marker.
            if (routeManager.isPinned(PinId)) {
                routeManager.removePinned(PinId);
                clearOverlay();
            }
            if (refresh) refreshMarkers();
        }
    }

    private void checkInPin(Pin pin, boolean auto, final Bitmap bitmap) {
        // A missing name becomes empty, so the placeholder is replaced with nothing rather than
        // the text "null".
        String placeName = pin.getName() != null ? pin.getName() : "";
        final String successMessage = getString(R.string.msg_auto_check_in_success).replace("${PLACE}", placeName);
        final String failMessage = getString(R.string.msg_check_in_failed);

        // The id is reserved before the request, so the notification shown from the callback uses
        // this same id.
        final int notificationId = this.notificationManager.nextId();

        // PendingIntent
        final PendingIntent intent = NotificationManager.createPinIntent(requireActivity(), this.currentGroup2.getId(), pin.getId());
        // When auto is false no request is sent, and the check-in is reported as failed straight
        // away.
        if (auto) {
            PointShareApi.checkIn(pin, CheckInTypes.of(CheckInTypes.TYPES[1]), new CheckInCallback<Pin>() {
                @Override
                public void onResult(ApiError error, final Pin pin, final CommentItem comment) {
                    ThreadChecker.checkMainThread();
                    String message = (error == null) ? successMessage : failMessage;
                    ToastHelper.makeText(GroupMapFragment.this.requireContext(), message, Toast.LENGTH_SHORT).show();
                    // Any pending message is cleared first, so the check-in result replaces it.
                    if (GroupMapFragment.this.dataManager.hasMessage()) GroupMapFragment.this.dataManager.clearMessage();
                    GroupMapFragment.this.dataManager.postMessage(AppDataStore.DownloadType.CHECK_IN, message);

                    // The system notification appears only while the activity is not in the
                    // foreground. The toast covers the foreground case.
                    if (!MainActivity.isForeground()) {
                        GroupMapFragment.this.notificationManager.show(notificationId, false, pin.getName(), message, bitmap, intent);
                    }

                    // Show Item Information
                    if (!GroupMapFragment.this.pinPanel.isHidden()) {
                        GroupMapFragment.this.pinPanel.updateCheckIns(pin, GroupMapFragment.this.members.values());
                        GroupMapFragment.this.pinPanel.updateComments(pin, GroupMapFragment.this.members.values());
                        GroupMapFragment.this.pinPanel.refreshPin(pin);
                    }

                    // Segment removal and the route fetch happen only after a successful check-in.
                    if (error == null) {
                        GroupMapFragment.this.removeSegmentById(pin.getId());
                        GroupInfo member = GroupMapFragment.this.members.get(comment.getMemberId());
                        String memberName = (member != null) ? member.getName() : "";
                        String content = memberName + " 在「" + pin.getName() + "」自動簽到 [" + pin.getId() + "]";
                        GroupMapFragment.this.fetchRouteInBackground(GroupMapFragment.this.currentGroup2.getId(), comment.getMemberId(), content);
                    }
                }
            });
        } else {
            ToastHelper.makeText(requireContext(), getString(R.string.msg_check_in_failed), Toast.LENGTH_SHORT).show();
            if (this.dataManager.hasMessage()) this.dataManager.clearMessage();
            this.dataManager.postMessage(AppDataStore.DownloadType.CHECK_IN, failMessage);

            if (!MainActivity.isForeground()) {
                notificationManager.show(notificationId, false, pin.getName(), failMessage, bitmap, intent);
            }
        }
    }

    /**
     * 顯示 Pin Panel
     *
     * @param animate - 是否動畫顯示
     */
    private void showPinInfo(final Pin pin, boolean animate, final SlidingUpPanelLayout.PanelState state, boolean preview) {
        ThreadChecker.checkMainThread();
        // A null pin is ignored here, while the add and update methods throw on null.
        if (pin == null) return;

        long pinId = pin.getId();
        // The pin is marked pinned before any panel work, so selection state is set even when no
        // panel is shown.
        routeManager.setPinned(pinId);

        GeoPoint position = pin.getPosition();
        // The camera moves only when animation is asked for or the point is off screen. A visible
        // pin with animate false leaves the camera still.
        if (position != null && (animate || isPointOffScreen(position))) {
            moveCameraTo(position, animate);
        }

        // A null or HIDDEN state still pins the pin and may move the camera, but no panel is shown
        // or hidden.
        if (state != null && state != SlidingUpPanelLayout.PanelState.HIDDEN) {
            this.pinPanel.showPin(pin, this.members.values(), state);

            // Hide media panel and cluster panel
            if (!this.mediaPanel.isHidden()) {
                // These flags record that this call hid the media and cluster panels.
                this.drawerOpen = true;
                this.mediaPanel.hidePanel();
            }
            if (!this.clusterPanel.isHidden()) {
                this.clusterHideRequested = true;
                this.clusterPanel.hidePanel();
            }
        }

        if (preview && this.chatPanel.isExpanded()) {
            this.chatPanel.collapse();
        }
    }

    private void addPin(Pin pin, boolean addMarker, boolean updateMap, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        // The pin is stored whether or not a marker is added.
        this.pins.put(pin.getId(), pin);

        if (addMarker) {
            GeoPoint position = pin.getPosition();
            // Pins without a position stay in pins but get no marker and no circle.
            if (position != null) {
                addPinMarker(pin, position, refresh);
                this.circleController.addPinCircle(pin);
            }
        }
        if (updateMap) {
            refreshPinItem(pin);
        }
    }

    //===============Comment=================
    private void addCommentMarker(CommentItem comment) {
        ThreadChecker.checkMainThread();
        if (comment == null) {
            throw new IllegalArgumentException("comment == null");
        } else if (this.map == null || this.commentLayer == null) {
            return;
        }

        // The lookup uses the comment's member id. The comment is shown only next to an existing
        // member marker and is dropped otherwise.
        long id = comment.getMemberId();
        MapMarker existing = this.clusterItems.get(id);
        if (existing != null) {
            this.commentLayer.showComment(existing, comment);
        }
    }

    private void removeRouteMarker(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            return;
        }

        final long routeId = route.getId();
        // Only the hidden flag in routeManager is cleared. The routes map keeps the route.
        this.routeManager.removeHidden(routeId);
    }

    private void addRoute(Route route, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        long routeId = route.getId();
        routes.put(routeId, route);
        // A newly added route starts hidden.
        routeManager.setHidden(routeId, true);
        getRouteOverlays(route);
        if (refresh) updateRouteMarker(route);
    }

    private void addDrawingMarker(Drawing drawing) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        } else if (this.map == null || this.commentLayer == null) {
            return;
        }

        // Drawings attach to their member's marker the same way comments do, and nothing is shown
        // if there is no marker.
        long id = drawing.getMemberId();
        MapMarker existing = this.clusterItems.get(id);
        if (existing != null) {
            this.commentLayer.showDrawing(existing, drawing);
        }
    }

    private void addDrawing(Drawing drawing, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        long drawingId = drawing.getId();
        drawings.put(drawingId, drawing);
        // A newly added drawing is marked focused.
        routeManager.setFocused(drawingId, true);
        getDrawingOverlay(drawing);
        if (refresh) updateDrawingOverlay(drawing);
    }

    /**
     * The fragment is opened through the navigator rather than returned. Its state is set on
     * fields before it opens.
     */
    public static void newInstance(GroupInfo group, Group3 recordarium, GroupPost settings, Group3 account) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.currentGroup = group;
        fragment.currentGroup2 = recordarium;
        fragment.currentSettings = settings;
        fragment.currentAccount = account;
        FragmentNavigator.getInstance().open(fragment, false);
    }

    public static void newInstance(GroupInfo group, Group3 recordarium, GroupPost settings,
                                   Group3 recordariumAccount, Pin pin) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.currentGroup = group;
        fragment.currentGroup2 = recordarium;
        fragment.currentSettings = settings;
        fragment.currentAccount = recordariumAccount;
        // This overload stores the pin's id in firstGroupId, and the pin must not be null.
        fragment.firstGroupId = pin.getId();
        FragmentNavigator.getInstance().open(fragment, false);
    }

    public static void newInstance(GroupInfo group, Group3 recordarium, GroupPost settings,
                                   Group3 recordariumAccount, Route route) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.currentGroup = group;
        fragment.currentGroup2 = recordarium;
        fragment.currentSettings = settings;
        fragment.currentAccount = recordariumAccount;
        // The route must not be null, since its id is read here.
        fragment.focusRouteId = route.getId();
        FragmentNavigator.getInstance().open(fragment, false);
    }

    public static void newInstance(GroupInfo group, Group3 recordarium, GroupPost settings,
                                   Group3 recordariumAccount, Drawing drawing) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.currentGroup = group;
        fragment.currentGroup2 = recordarium;
        fragment.currentSettings = settings;
        fragment.currentAccount = recordariumAccount;
        // The drawing must not be null, since its id is read here.
        fragment.drawingIdToFocus = drawing.getId();
        FragmentNavigator.getInstance().open(fragment, false);
    }

    private void refreshDrawings(Group3 recordarium, ArrayList<Drawing> drawings) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.newLogger();
        if (drawings == null) {
            throw new IllegalArgumentException("drawings == null");
        }

        // This is a working copy of the known drawings. Each incoming drawing is removed from it,
        // so whatever remains was not in the new list. For example, with known {1, 2, 3} and
        // incoming {2, 4}, drawing 4 is added and {1, 3} remain.
        HashMap<Long, Drawing> existing = new HashMap<>(this.drawings);

        // Add drawings not yet known
        for (Drawing drawing : drawings) {
            if (existing.remove(drawing.getId()) == null) {
                // Refresh is off here because the panels are rebuilt once after both loops.
                addDrawing(drawing, false);
            }
        }

        // Remove drawings of this group that are no longer in the list
        for (Drawing drawing : existing.values()) {
            long recordariumId = drawing.getGroupId();
            if (recordariumId == recordarium.getId()) {
                deleteDrawing(drawing);
            }
        }

        this.reorderChatItems();
        // The media panel takes drawingList and routeList when their show flags are set, and the
        // map values otherwise.
        this.mediaPanel.setItems(this.currentGroup, this.pins.values(),
                this.showDrawings ? this.drawingList : this.drawings.values(),
                this.showRoutes ? this.routeList : this.routes.values(),
                this.mediaMap.values(), this.members.values());

        this.chatPanel.setItems(
                this.members.values(), this.chats.values(),
                this.pins, this.drawings, this.routes, this.mediaMap);

        logger.log(TAG, "refreshDrawingsView: drawingSize(): " + drawings.size());
    }

    private void updateMemberLocation(Member member, UserLocation location) {
        ThreadChecker.checkMainThread();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        } else if (location == null) {
            throw new IllegalArgumentException("location == null");
        } else if (this.map == null) {
            return;
        }

        long memberId = member.getId();
        // An existing marker is simply moved. A missing one is created without a cluster restart,
        // because the restart runs once below.
        MapMarker marker = clusterItems.get(memberId);

        GeoPoint latLng = new GeoPoint(location.getLatitude(),
                location.getLongitude());
        if (marker != null) {
            marker.setLatLng(latLng);
        } else {
            if (currentGroup2.getType() == GroupType.PERSONAL
                    && currentGroup2.getType() == GroupType.SECRET
                    && currentGroup2.getType() == GroupType.CLOSED) {
                if (this.currentGroup.getId() != memberId && !this.sessionManager.getMemberIds(this.currentGroup2).contains(memberId)) {
                    return;
                }
            }

            // Add new member
            addMemberMarker(member, location, false);
        }
        restartMemberCluster();

        // Auto-follow
        if (routeManager.isSelected(memberId)) {
            moveCameraTo(latLng, false);
        }
    }

    //======================Member Marker======================
    private void addMemberMarker(Member member, UserLocation location, boolean cluster) {
        ThreadChecker.checkMainThread();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        } else if (location == null) {
            throw new IllegalArgumentException("location == null");
        } else if (this.map == null) {
            return;
        }

        long memberId = member.getId();
        MapMarker existing = this.clusterItems.get(memberId);
        if (existing == null) {
            MapMarker marker = new MapMarker(member,
                    new GeoPoint(location.getLatitude(), location.getLongitude()), -1.0F, false);
            this.clusterItems.put(memberId, marker);
            // Clustering restarts only on request, so callers adding many members can restart it
            // once.
            if (cluster) restartMemberCluster();
        }
    }

    private void removeMemberMarker(Member member, boolean update) {
        ThreadChecker.checkMainThread();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        } else if (this.map == null) {
            return;
        }

        long memberId = member.getId();
        MapMarker marker = this.clusterItems.remove(memberId);
        if (marker != null) {
            // A removed member is deselected so the auto-follow in updateMemberLocation cannot
            // target them.
            if (this.routeManager.isSelected(memberId)) this.routeManager.removeSelected(memberId);
            if (update) restartMemberCluster();
        }
    }

    private void showMemberInfo(Member member, boolean animate, boolean dialog) {
        ThreadChecker.checkMainThread();
        if (member == null) return;

        long memberId = member.getId();
        routeManager.select(memberId);
        // The last recorded location is preferred, and the member's own location is the fallback.
        // With neither, the camera stays put.
        UserLocation location = this.locationsById.get(memberId);
        if (location == null) location = member.getLocation();
        if (location != null) {
            GeoPoint latlng = location.toGeoPoint();
            if (latlng != null) {
                moveCameraTo(latlng, animate);
            }
        }

        // Hide panel on selection changed
        if (!this.pinPanel.isHidden()) this.pinPanel.hidePin();
        if (!this.mediaPanel.isHidden()) this.mediaPanel.hidePanel();
        if (!this.clusterPanel.isHidden()) this.clusterPanel.hidePanel();

        if (dialog) {
            MemberInfoDialog popup = new MemberInfoDialog(requireContext(), this.autoScaler);
            popup.show(getView(), member, null);
        }
    }

    //======================ChatRoom======================
    private void addChatMarker(Chat chat) {
        ThreadChecker.checkMainThread();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        } else if (this.commentLayer == null) {
            return;
        }

        // The key is the chat's member id, matching the member markers, while chats are stored by
        // chat id.
        long chatId = chat.getMemberId();
        MapMarker existing = this.clusterItems.get(chatId);
        if (existing != null) {
            this.commentLayer.showChat(existing, chat);
        }
    }

    private void addChat(Chat chat, boolean update) {
        ThreadChecker.checkMainThread();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        // Chats are keyed by their own id, so a chat with a repeated id replaces the earlier one.
        long mid = chat.getId();
        chats.put(mid, chat);
        if (update) this.updateChatMessage(chat);
    }
}
