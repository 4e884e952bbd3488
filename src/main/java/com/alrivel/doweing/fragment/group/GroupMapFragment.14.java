package com.alrivel.doweing.fragment.group;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundThread;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MemberLocation;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.challenge.ChatSendResult;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.ui.bulletin.view.BulletinPanel;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.ThreadChecker.Logger;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.MultiValueMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps the group's members, pins, chats, posts, routes and drawings in id-keyed maps, mirrors
 * them as map markers and overlays, and pushes the same collections to the media panel and the
 * chat panel after each bulk change.
 */
public class GroupMapFragment extends BaseFragment {

    /**
     * Static, so one value is shared by every instance of this fragment; sendChatMessage sends to
     * whatever group is stored here at call time.
     */
    public static Group currentGroup = null;

    static final String TAG = GroupMapFragment.class.getSimpleName();

    MapController map;
    private MapController mapView2;
    private AccountManager cacheManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();

    HashMap<Long, Member> membersById = new HashMap<>();
    HashMap<Long, Pin> pinsById = new HashMap<>();
    HashMap<Long, Chat> messagesById = new HashMap<>();
    private HashMap<Long, Chat> bulletinItemsById = new HashMap<>();

    HashMap<Long, Drawing> drawings = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();

    private @Nullable View panelView;
    @Nullable FNCropTextView cropTextView;

    private ArrayList<Pin> pinList;
    private FNUnreadImageView unreadImage;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;

    private RelativeLayout bulletinContainer;
    @Nullable
    private FrameLayout audioGuideLayout2;
    private GroupMedia currentUser;

    private MarkerLayer routeOverlay;
    private HashMap<Long, MapMarker> pinMarkersById = new HashMap<>();
    private HashMap<Long, MapMarker> hiddenItems = new HashMap<>();
    private BulletinPanel minimizeView;
    private BulletinAdapter bulletinAdapter;
    private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();
    private MultiValueMap<Long, MapPolyline> routeOverlays = new MultiValueMap<>();
    private ArrayList<MediaItem> clusterItems = new ArrayList<>();
    SelectionTracker clusterTracker;
    GroupInfo groupInfo;
    int actionMode = 1;
    private boolean filterVisible = false;
    boolean showRoutes = false;
    boolean showDrawings = false;

    private boolean allPinsVisible = false;

    /**
     * Pending state for one item to be sent. isNew and owner are fixed when it is created; caption
     * is filled in only after the owner's file has been downloaded.
     */
    private static class GroupPendingState {
        String caption;
        final boolean isNew;
        final GroupMedia owner;

        GroupPendingState(boolean isNew, GroupMedia owner) {
            this.isNew = isNew;
            this.owner = owner;
        }
    }

    private void removeRouteView(@NonNull Route route, boolean persist) {
        ThreadChecker.check();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (map == null) {
            return;
        }

        // A route can be drawn as several polylines, and all of them are taken off the map.
        ArrayList<MapPolyline> overlays = routeOverlays.get(route.getId());
        if (overlays != null) {
            for (MapPolyline overlay : overlays) {
                overlay.remove();
            }
        }

        // The map view changes at once either way; only with persist is the hidden state also
        // written to the route, on a background thread.
        if (persist) {
            new BackgroundThread(new BackgroundTask() {
                @Override
                public void run() {
                    route.setVisible(false);
                }
            }).start();
        }
    }

    private void updateDrawingView(@NonNull Drawing drawing) {
        ThreadChecker.check();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (map == null) {
            return;
        }

        if (routeOverlay == null) {
            return;
        }

        MapMarker pinMarker = pinMarkersById.get(drawing.getMarkerId());
        if (pinMarker != null) {
            routeOverlay.setData(pinMarker, drawing);
        }
    }

    private void removeDrawingOverlay(@NonNull Drawing drawing, boolean persist) {
        ThreadChecker.check();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (map == null) {
            return;
        }

        // Removing the entry while fetching the overlay makes a second call for the same drawing a
        // no-op.
        MapOverlay overlay = drawingOverlays.remove(drawing.getId());
        if (overlay != null) {
            overlay.remove();
        }

        if (persist) {
            new BackgroundThread(new BackgroundTask() {
                @Override
                public void run() {
                    drawing.setVisible(false);
                }
            }).start();
        }
    }

    private void removeChannelPinsView(@NonNull Group group) {
        ThreadChecker.check();

        final Logger logger = ThreadChecker.getLogger();

        if (group == null) {
            throw new IllegalArgumentException("group == null");
        }

        long groupId = group.getId();
        // Iterates over a snapshot, so calls inside the loop can change pinsById without breaking
        // the iteration.
        Collection<Pin> list = new ArrayList<>(pinsById.values());
        for (Pin pin : list) {
            if (pin.getGroupId().equals(groupId)) {
                addPinToMap(pin, false);
            }
        }

        refreshDrawingCluster();

        // With showDrawings or showRoutes set, the panel gets drawingList or routeList instead of
        // every stored drawing or route.
        mediaPanel.updateData(
                groupInfo,
                pinsById.values(),
                (showDrawings) ? drawingList : drawings.values(),
                (showRoutes) ? routeList : routesById.values(),
                postsById.values(),
                membersById.values()
        );

        chatPanel.updateData(
                membersById.values(),
                messagesById.values(),
                pinsById, drawings,
                routesById,
                postsById
        );

        logger.log(TAG, "removeChannelPinsView: pinSize(): " + list.size());
    }

    private void refreshChannelPinsView(@NonNull Group group, @NonNull ArrayList<Pin> pins) {
        ThreadChecker.check();

        final Logger logger = ThreadChecker.getLogger();

        if (pins == null) {
            throw new IllegalArgumentException("pins == null");
        }

        // Works on a copy of the stored pins. Each incoming pin that is already stored is struck
        // off the copy, and a pin not found there is stored as new. For example, stored {1, 2, 3}
        // and incoming [2, 4] stores 4 and leaves {1, 3} in rest.
        HashMap<Long, Pin> rest = new HashMap<>(pinsById);
        for (Pin pin : pins) {
            if (rest.remove(pin.getId()) == null) {
                storePin(pin, true, false, false);
            }
        }

        // Only leftovers from this group are handled; stored pins of other groups are left as they
        // are.
        for (Pin pin : rest.values()) {
            if (pin.getGroupId() != group.getId()) {
                continue;
            }
            addPinToMap(pin, false);
        }

        refreshDrawingCluster();

        mediaPanel.updateData(
                groupInfo,
                pinsById.values(),
                (showDrawings) ? drawingList : drawings.values(),
                (showRoutes) ? routeList : routesById.values(),
                postsById.values(),
                membersById.values()
        );

        chatPanel.updateData(
                membersById.values(),
                messagesById.values(),
                pinsById, drawings,
                routesById,
                postsById
        );

        // Logs the size of the incoming list, not the number of stored pins.
        logger.log(TAG, "refreshPinsView: pinSize(): " + pins.size());
    }

    private void removeMember(@NonNull Member member, boolean persist) {
        ThreadChecker.check();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        membersById.remove(member.getId());
        removeMemberMarker(member, persist);
    }

    private void addMember(@NonNull Member member, boolean addMarker, boolean animate) {
        ThreadChecker.check();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        // Replaces any stored member with the same id. A marker is added only when asked for and
        // when a location is known; otherwise the member is stored without one.
        membersById.put(member.getId(), member);

        if (!addMarker) {
            return;
        }

        MemberLocation location = member.getLocation();
        if (location == null) {
            return;
        }

        addMemberMarker(member, location, animate);
    }

    private void updateChatView(@NonNull Chat message) {
        ThreadChecker.check();

        if (message == null) {
            throw new IllegalArgumentException("chat == null");
        }

        if (routeOverlay == null) {
            return;
        }

        MapMarker pinMarker = pinMarkersById.get(message.getMarkerId());
        if (pinMarker != null) {
            routeOverlay.setData(pinMarker, message);
        }
    }

    private void sendChatMessage(@NonNull Chat message, boolean send) {
        if (send) {
            GroupApi.sendChat(
                    currentGroup,
                    false,
                    ChatSendType.TEXT,
                    message.getText(),
                    null,
                    new PinLoadListener(this, message));
            return;
        }

        // When not sending, the message is marked as failed off the UI path. The chat panel
        // refresh is then posted back through runOnUiThread because it touches views.
        new BackgroundThread(new BackgroundTask() {
            @Override
            public void run() {
                message.setSendResult(ChatSendResult.FAIL);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatPanel.updateData(
                                membersById.values(),
                                messagesById.values(),
                                pinsById, drawings,
                                routesById,
                                postsById
                        );
                    }
                });
            }
        }).start();
    }

    private void addPendingItems(@NonNull ArrayList<MediaItem> items) {
        // New items go to the front of the list, keeping their own order.
        clusterItems.addAll(0, items);

        // start to display pending items unless the panel is already shown
        if (audioGuideLayout2.getVisibility() != View.VISIBLE && hasPendingClusterItem()) {
            handleViewSelect(audioGuideLayout2);
        }
    }

    // downloads the photo of each pending item in turn, then sends them all
    private void uploadPinPhotos(@NonNull final ArrayList<GroupPendingState> pending, final int index,
                                 final int base, final int total) {
        ThreadChecker.check();

        // An empty list skips downloading and goes straight to sendNext with nothing to send.
        if (pending.size() == 0) {
            sendNext(pending, 0, 0, pending.size());
            return;
        }

        // Items are downloaded one at a time: the next download starts only from the previous
        // one's onComplete, so index always moves forward by one.
        final GroupPendingState state = pending.get(index);

        DrawingExporter.download(requireContext(), state.owner.getUrl(), new FileCallback() {
            @Override
            public void onProgress(int progress) {
                ThreadChecker.check();

                // Progress is scaled into 0..90 across all items. For example, with total 300,
                // base 100 and progress 50 the badge shows (100 + 50) * 90 / 300 = 45. The
                // division means total must be non-zero once a download reports progress.
                setBadgeCount((base + progress) * 90 / total);
            }

            @Override
            public void onComplete(ApiError error, File file, GroupMedia media) {
                ThreadChecker.check();

                // The callback can arrive after the fragment has been detached; requireContext
                // below would then throw, so the result is dropped.
                if (!isAdded()) {
                    return;
                }

                if (error == null) {
                    // The caption is stored on the pending state so sendNext can use it once every
                    // download has finished.
                    state.caption = media.getCaption();

                    if (index < pending.size() - 1) {
                        // Each finished item adds 100 to base, so progress keeps counting up
                        // across items.
                        uploadPinPhotos(pending, index + 1, base + 100, total);
                        return;
                    }

                    sendNext(pending, 0, 0, pending.size());
                    return;
                }

                // A failed download ends the chain: the remaining items are not downloaded and
                // nothing is sent.
                hideWaitingDialog();

                DialogHelper.showResolvedDialog(
                        requireContext(),
                        getString(R.string.msg_edit_group_pin_failed),
                        error
                );
            }
        });
    }

    private void togglePinVisibility(boolean visible) {
        ThreadChecker.check();

        // POST_PHOTO pins are never added or removed here, and pins in hiddenItems or without
        // coordinates are not shown again.
        Iterator<Pin> iterator = pinsById.values().iterator();

        if (visible) {
            while (iterator.hasNext()) {
                Pin pin = iterator.next();
                if (hiddenItems.containsKey(pin.getId())) {
                    continue;
                }

                GeoPoint coord = pin.getLatLng();
                if (coord != null && pin.getType() != (PinType.POST_PHOTO)) {
                    addPinMarker(pin, coord, false);
                }
            }
        } else {
            while (iterator.hasNext()) {
                Pin pin = iterator.next();
                if (pin.getType() == (PinType.POST_PHOTO)) {
                    continue;
                }
                removePinMarker(pin, false);
            }
        }

        // Markers are reapplied on every call, but the map reset and the cluster refresh run only
        // when the overall visibility flag actually changes.
        if (allPinsVisible == visible) {
            return;
        }

        allPinsVisible = visible;

        resetMapState();
        refreshDrawingCluster();
    }

    private void updatePin(@NonNull Pin pin) {
        ThreadChecker.check();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (map == null) {
            return;
        }

        if (routeOverlay == null) {
            return;
        }

        MapMarker pinMarker = pinMarkersById.get(pin.getMarkerId());
        if (pinMarker != null) {
            routeOverlay.removeMarker(pinMarker, pin);
        }
    }

    private void removePostView(@NonNull GroupPost post) {
        ThreadChecker.check();

        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }

        postsById.remove(post.getId());
    }

    private void updateRouteView(@NonNull Route route) {
        ThreadChecker.check();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (map == null) {
            return;
        }

        if (routeOverlay == null) {
            return;
        }

        MapMarker pinMarker = pinMarkersById.get(route.getMarkerId());
        if (pinMarker != null) {
            routeOverlay.setData(pinMarker, route);
        }
    }

    private void addDrawing(@NonNull Drawing drawing) {
        ThreadChecker.check();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        long id = drawing.getId();

        drawings.remove(id);

        clusterTracker.setFocused(id, false);

        removeDrawingOverlay(drawing, false);

        removeDrawingItem(drawing);
    }

    private void removeChannelPostsView(@NonNull Group group) {
        ThreadChecker.check();

        final Logger logger = ThreadChecker.getLogger();

        if (group == null) {
            throw new IllegalArgumentException("group == null");
        }

        long groupId = group.getId();
        Collection<GroupPost> list = new ArrayList<>(postsById.values());
        for (GroupPost post : list) {
            if (post.getGroupId().equals(groupId)) {
                removePostView(post);
            }
        }

        mediaPanel.updateData(
                groupInfo,
                pinsById.values(),
                (showDrawings) ? drawingList : drawings.values(),
                (showRoutes) ? routeList : routesById.values(),
                postsById.values(),
                membersById.values()
        );

        chatPanel.updateData(
                membersById.values(),
                messagesById.values(),
                pinsById, drawings,
                routesById,
                postsById
        );

        logger.log(TAG, "removeChannelPostsView: postSize(): " + list.size());
    }

    private void refreshChannelPostsView(@NonNull Group group, @NonNull ArrayList<GroupPost> posts) {
        ThreadChecker.check();

        final Logger logger = ThreadChecker.getLogger();

        if (posts == null) {
            throw new IllegalArgumentException("posts == null");
        }

        // Same reconciliation as for pins: incoming posts not already stored are added, and stored
        // posts of this group missing from the list are removed.
        HashMap<Long, GroupPost> rest = new HashMap<>(postsById);
        for (GroupPost post : posts) {
            if (rest.remove(post.getId()) == null) {
                addPost(post);
            }
        }

        for (GroupPost post : rest.values()) {
            if (post.getGroupId() != group.getId()) {
                continue;
            }
            removePostView(post);
        }

        mediaPanel.updateData(
                groupInfo,
                pinsById.values(),
                (showDrawings) ? drawingList : drawings.values(),
                (showRoutes) ? routeList : routesById.values(),
                postsById.values(),
                membersById.values()
        );

        chatPanel.updateData(
                membersById.values(),
                messagesById.values(),
                pinsById, drawings,
                routesById,
                postsById
        );

        logger.log(TAG, "refreshPostsView: postSize(): " + posts.size());
    }

    private void removeChat(@NonNull Chat chat) {
        ThreadChecker.check();

        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }

        messagesById.remove(chat.getId());
        updateChatMarker(chat);
    }

    private void refreshBulletins(@NonNull ArrayList<Chat> items) {
        ThreadChecker.check();

        final Logger logger = ThreadChecker.getLogger();

        if (items == null) {
            throw new IllegalArgumentException("bulletins == null");
        }

        // The stored bulletins are replaced wholesale; if several items share an id, the last one
        // wins.
        bulletinItemsById.clear();
        for (Chat chat : items) {
            bulletinItemsById.put(chat.getId(), chat);
        }

        ArrayList<Chat> list = new ArrayList<>(bulletinItemsById.values());
        // An empty list clears the stored bulletins but leaves the bulletin views as they were.
        if (list.size() == 0) {
            return;
        }

        // newest first
        Collections.sort(list, new Comparator<Chat>() {
            @Override
            public int compare(final Chat l, final Chat r) {
                return Long.compare(r.getTime(), l.getTime());
            }
        });

        minimizeView.setMinimize(false);
        minimizeView.setVisibility(View.VISIBLE);

        bulletinContainer.setVisibility(View.GONE);
        // The adapter receives the map values in hash order; only the title below uses the
        // newest-first order.
        bulletinAdapter.setItems(bulletinItemsById.values());

        Chat firstItem = list.get(0);
        // Only the first line of the newest bulletin is used as the title; the limit of 2 stops
        // splitting after the first line break.
        String[] components = firstItem.getText().split("\n", 2);
        String text = (components.length > 0) ? components[0] : "";

        minimizeView.setTitle(text);

        logger.log(TAG, "refreshBulletinView: bulletinSize(): " + items.size());
    }

    private void applyFilters(int actionMode) {
        ArrayList<String> typeList = new ArrayList<>();

        long startDate = -1;
        long endDate = -1;

        boolean mineOnly = false;
        boolean activatedOnly = false;
        boolean todayOnly = false;

        // Filters are recognised by comparing their titles with localized string resources, so
        // changing one of those strings changes which branch a filter takes. The four named
        // filters set their flag whether checked or not; any other filter counts only when
        // checked.
        for (FilterItem filterItem : mediaPanel.getSearchItems()) {
            if (filterItem.getTitle().equals(getResources().getString(R.string.filter_mine_title))) {
                mineOnly = filterItem.isChecked();
            } else if (filterItem.getTitle().equals(getResources().getString(R.string.filter_visible_title))) {
                // filterVisible is a field, so its value carries over to later calls and to other
                // code reading it.
                filterVisible = filterItem.isChecked();
            } else if (filterItem.getTitle().equals(getResources().getString(R.string.fitler_activated_title))) {
                activatedOnly = filterItem.isChecked();
            } else if (filterItem.getTitle().equals(getResources().getString(R.string.filter_today_title))) {
                todayOnly = filterItem.isChecked();
            } else if (filterItem.isChecked()) {
                FilterItem.FilterType filterType = filterItem.getFilterType();

                if (filterType.equals(FilterItem.FilterType.TYPE_DATE)) {
                    // If several date filters are checked, the last one wins; -1 means no bound
                    // was chosen.
                    startDate = filterItem.getStart();
                    endDate = filterItem.getEnd();
                } else {
                    typeList.add(filterItem.getTitle());
                }
            }
        }

        applyDisplayFlags(actionMode, mineOnly, filterVisible, activatedOnly, todayOnly, startDate, endDate, typeList);
    }

    private void updatePinOverlay(@NonNull Pin pin) {
        ThreadChecker.check();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (map == null) {
            return;
        }

        if (routeOverlay == null) {
            return;
        }

        MapMarker pinMarker = pinMarkersById.get(pin.getMarkerId());
        if (pinMarker != null) {
            routeOverlay.setData(pinMarker, pin);
        }
    }

    private void updatePostView(@NonNull GroupPost post) {
        ThreadChecker.check();

        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }

        long id = post.getId();

        postsById.remove(id);
        postsById.put(id, post);
    }

    private void removeRoute(@NonNull Route route) {
        ThreadChecker.check();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        long id = route.getId();

        routesById.remove(id);

        clusterTracker.setHidden(id, false);
        removeRouteView(route, false);

        addRoute(route);
    }

    private void clearDrawing(Drawing drawing) {
        ThreadChecker.check();

        // A null drawing is ignored here, unlike the other methods, which throw.
        if (drawing == null) {
            return;
        }

        long id = drawing.getId();
        clusterTracker.removeFocused(id);
    }

    private void removeChannelRoutesView(@NonNull Group group) {
        ThreadChecker.check();

        final Logger logger = ThreadChecker.getLogger();

        if (group == null) {
            throw new IllegalArgumentException("channel == null");
        }

        long groupId = group.getId();
        Collection<Route> list = new ArrayList<>(routesById.values());
        for (Route route : list) {
            if (route.getGroupId().equals(groupId)) {
                removeRoute(route);
            }
        }

        mediaPanel.updateData(
                groupInfo,
                pinsById.values(),
                (showDrawings) ? drawingList : drawings.values(),
                (showRoutes) ? routeList : routesById.values(),
                postsById.values(),
                membersById.values()
        );

        chatPanel.updateData(
                membersById.values(),
                messagesById.values(),
                pinsById, drawings,
                routesById,
                postsById
        );

        logger.log(TAG, "removeChannelRoutesView: routeSize(): " + list.size());
    }

    private void refreshChannelRoutesView(
            @NonNull Group group, @NonNull ArrayList<Route> array) {

        ThreadChecker.check();

        final Logger logger = ThreadChecker.getLogger();

        if (array == null) {
            throw new IllegalArgumentException("routes == null");
        }

        // Same reconciliation as for pins: incoming routes not already stored go through
        // addRouteLine, and stored routes of this group missing from the list go through
        // removeRoute.
        HashMap<Long, Route> rest = new HashMap<>(routesById);
        for (Route route : array) {
            if (rest.remove(route.getId()) == null) {
                addRouteLine(route, false, false);
            }
        }

        for (Route route : rest.values()) {
            // Unboxes the group id, so a route with a null group id throws here.
            if (route.getGroupId().longValue() != group.getId()) {
                continue;
            }

            removeRoute(route);
        }

        mediaPanel.updateData(
                groupInfo,
                pinsById.values(),
                (showDrawings) ? drawingList : drawings.values(),
                (showRoutes) ? routeList : routesById.values(),
                postsById.values(),
                membersById.values()
        );

        chatPanel.updateData(
                membersById.values(),
                messagesById.values(),
                pinsById, drawings,
                routesById,
                postsById
        );

        logger.log(TAG, "refreshRoutesView: routeSize(): " + array.size());
    }

    private void refreshChatOverlay(@NonNull Chat chat) {
        updateChatOverlay(messagesById.values(), chat);
    }

}
