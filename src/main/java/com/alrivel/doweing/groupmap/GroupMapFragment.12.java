package com.alrivel.doweing.groupmap;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.AudioCache;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Event;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MemberLocation;
import com.alrivel.doweing.challenge.PictureMedia;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.VideoMedia;
import com.alrivel.doweing.challenge.callback.MediaCallback;
import com.alrivel.doweing.challenge.callback.RouteCreateCallback;
import com.alrivel.doweing.challenge.ChatSendType;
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
import com.alrivel.doweing.fragment.group.MemberActionSheet;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNCropTextView;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

// Map screen of a group: shows members, pins, drawings, routes and chats on the map.
public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    /**
     * The enabled flag and the media are fixed at creation; the caption is set later and sent with
     * the chat.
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

    private FNMapView mapView;
    MapController map;
    private GroupLocationSearchView locationSearchView;
    private AutoScaler actionSheetHost;
    private TextView titleView;

    Group currentGroup;
    GroupInfo groupInfo;
    private GroupPinSlidingUpPanel pinPanel;
    private GroupPostSlidingUpPanel postPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    private GroupChallengeSlidingUpPanel challengePanel;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;
    private boolean chatExpanded;
    private boolean clusterPanelPending;

    private GroupMemberPopup actionController;

    private GroupView memberAdapter;
    private DrawingToolBar drawingToolBar;

    private CreateRouteView createRouteView;
    SelectionTracker trackingManager;
    private Challenge currentChallenge;
    private ArrayList<Event> pinList;

    FNCropTextView cropTextView;

    private GroupPost pendingCluster;

    /**
     * Starting mode; it is set back to 1 after a route is created.
     */
    int modeFlags = 1;
    boolean filterRoutes = false;

    boolean filterDrawings = false;
    private FrameLayout audioGuideLayout;
    private TextView statusText;

    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    private GroupViewManager groupViewManager = GroupViewManager.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();

    /**
     * All maps are keyed by the id of the stored item.
     */
    HashMap<Long, Member> memberMap = new HashMap<>();
    HashMap<Long, Event> pinMap = new HashMap<>();
    HashMap<Long, Chat> chatMap = new HashMap<>();
    HashMap<Long, Drawing> drawingMap = new HashMap<>();
    HashMap<Long, Route> routeMap = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    HashMap<Long, Challenge> challengeMap = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();

    private ArrayList<GroupMedia> attachments = new ArrayList<>();

    private MarkerLayer markerLayer;
    /**
     * Keyed by member id; comment, drawing and chat markers are looked up through the author's
     * member id.
     */
    private HashMap<Long, MapMarker> memberMarkers = new HashMap<>();
    private HashMap<Long, MapMarker> activeMarkersById = new HashMap<>();
    private HashMap<Long, MemberLocation> lastLocationsById = new HashMap<>();
    private ArrayList<MediaItem> pendingMediaItems = new ArrayList<>();

    private void showGroupRoute(GroupPost groupPost, boolean focus) {
        // Only the latest post is kept while the map is missing, and the focus flag is not stored.
        // This check runs before the null check, so a null post also replaces the one kept
        // earlier.
        if (map == null) {
            // The map is not ready yet; keep the post to show it later.
            pendingCluster = groupPost;
            return;
        }
        ThreadChecker.checkMainThread();
        if (groupPost == null) return;
        pauseOverlay();
        // The post is added to the tracker before the camera moves.
        trackingManager.addFeature(groupPost);
        if (map != null) {
            boolean hasPoints = false;
            PinFilter.LatLngBoundsBuilder builder = new PinFilter.LatLngBoundsBuilder();
            for (ContentItem item : groupPost.getItems()) {
                switch (item.getType()) {
                    case POINT: {
                        Event event = (Event) item.getData();
                        GeoPoint point = event.getPoint();
                        if (point != null) {
                            builder.include(point);
                            hasPoints = true;
                        }
                        break;
                    }
                    case ROUTE: {
                        Route route = (Route) item.getData();
                        for (GeoPoint point : route.getPoints()) {
                            // A route point with either coordinate exactly 0.0 is left out of the
                            // bounds; only points with both values non-zero count.
                            if (point.latitude != 0.0 && point.longitude != 0.0) {
                                builder.include(point);
                                hasPoints = true;
                            }
                        }
                        break;
                    }
                    case DRAWING: {
                        Drawing drawing = (Drawing) item.getData();
                        GeoPoint p1 = drawing.getPointA();
                        GeoPoint p2 = drawing.getPointB();
                        GeoPoint p3 = drawing.getPointC();
                        // Fourth corner of the parallelogram spanned by the three points
                        GeoPoint p4 = new GeoPoint(p2.latitude + (p3.latitude - p1.latitude),
                                p3.longitude - (p1.longitude - p2.longitude));
                        builder.include(p1);
                        builder.include(p2);
                        builder.include(p3);
                        builder.include(p4);
                        hasPoints = true;
                        break;
                    }
                    default:
                        break;
                }
            }
            // With no usable point the camera is left where it is, so an empty bounds is never
            // built.
            if (hasPoints) {
                PinFilter bounds = builder.build();
                // Padding is a fifth of the shorter view side, e.g. 1080 x 1920 gives 216 px, so
                // the shape stays clear of the edges in either orientation.
                int size = Math.min(mapView.getWidth(), mapView.getHeight());
                int padding = size / 5;
                map.moveCamera(CameraUpdateFactory.newBounds(bounds, padding));
            }
        }
        if (focus) {
            postPanel.showPost(groupPost, memberMap.values());
            if (!mediaPanel.isHidden()) {
                // Records that the media panel was open when the post took over.
                chatExpanded = true;
                mediaPanel.hidePanel();
            }
            if (!clusterPanel.isHidden()) {
                // Records that the cluster panel was open when the post took over.
                clusterPanelPending = true;
                clusterPanel.hidePanel();
            }
            if (!pinPanel.isHidden()) {
                pinPanel.hidePin();
            }
        }
    }

    /**
     * Does nothing until the map and the marker layer exist, or when the author has no marker.
     */
    private void showComment(CommentItem comment) {
        ThreadChecker.checkMainThread();
        if (comment == null) {
            throw new IllegalArgumentException("comment == null");
        }
        if (map == null) {
            return;
        }
        if (markerLayer == null) {
            return;
        }
        long memberId = comment.getMemberId();
        MapMarker marker = memberMarkers.get(memberId);
        if (marker != null) {
            markerLayer.removeMarker(marker, comment);
        }
    }

    /**
     * A null route is ignored here, while addRoute throws on null.
     */
    private void hideRoute(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            return;
        }
        long routeId = route.getId();
        trackingManager.removeHidden(routeId);
    }

    private void addRoute(Route route, boolean focus, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        long routeId = route.getId();
        routeMap.put(routeId, route);
        boolean locked = route.isLocked();
        // A focused or locked route is marked in the tracker. Its lines are visible only when it
        // is focused and not locked, so a locked route is drawn hidden. The route is stored in
        // routeMap in every case.
        if (focus || locked) {
            trackingManager.setHidden(routeId, true);
            boolean visible = focus && !locked;
            addRoutePolylines(route, visible);
        } else if (trackingManager.hasRoute(routeId)) {
            addRoutePolylines(route, false);
        }
        if (refresh) {
            refreshRoute(route);
        }
    }

    /**
     * Same guards as for comments: no map, no layer or no author marker means no change.
     */
    private void showDrawing(Drawing drawing) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map == null) {
            return;
        }
        if (markerLayer == null) {
            return;
        }
        long memberId = drawing.getMemberId();
        MapMarker marker = memberMarkers.get(memberId);
        if (marker != null) {
            markerLayer.removeMarker(marker, drawing);
        }
    }

    private void addDrawing(Drawing drawing, boolean focus, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        long drawingId = drawing.getId();
        drawingMap.put(drawingId, drawing);
        boolean locked = drawing.isLocked();
        // Same rule as for routes: visible only when focused and not locked, and always stored in
        // drawingMap.
        if (focus || locked) {
            trackingManager.setDrawingHidden(drawingId, true);
            boolean visible = focus && !locked;
            addDrawingOverlay(drawing, visible);
        } else if (trackingManager.hasDrawing(drawingId)) {
            addDrawingOverlay(drawing, false);
        }
        if (refresh) {
            refreshDrawing(drawing);
        }
    }

    private void refreshChallenges(Group group, ArrayList<Challenge> challenges) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.newLogger();
        if (challenges == null) {
            throw new IllegalArgumentException("challenges == null");
        }
        // Works on a copy. Whatever is left after the loop was not in the incoming list. Incoming
        // challenges that are already known are neither re-added nor replaced.
        HashMap<Long, Challenge> unchecked = new HashMap<>(challengeMap);
        for (Challenge challenge : challenges) {
            Challenge oldVal = unchecked.remove(challenge.getId());
            if (oldVal == null) {
                addChallenge(challenge);
            }
        }
        for (Challenge challenge : unchecked.values()) {
            // Stale challenges are removed only for this group, so entries of other groups in
            // challengeMap survive. The group must be non-null whenever stale entries exist.
            if (challenge.getGroupId().longValue() == group.getId()) {
                removeChallenge(challenge);
            }
        }
        // When a filter flag is set, the panel gets the filtered list instead of every drawing or
        // route.
        mediaPanel.refresh(groupInfo, pinMap.values(),
                filterDrawings ? drawingList : drawingMap.values(),
                filterRoutes ? routeList : routeMap.values(),
                postsById.values(), challengeMap.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
        logger.log(TAG, "refreshChallengesView: challengeSize(): " + challenges.size());
    }

    private void updateMemberLocation(Member member, MemberLocation location) {
        ThreadChecker.checkMainThread();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        if (location == null) {
            throw new IllegalArgumentException("location == null");
        }

        if (map == null) {
            return;
        }

        long memberId = member.getId();
        MapMarker marker = memberMarkers.get(memberId);
        GeoPoint latLng = new GeoPoint(location.getLatitude(), location.getLongitude());
        if (marker != null) {
            marker.setLatLng(latLng);
        } else {
            // The new marker is added without a cluster refresh, because the clusters are
            // refreshed just below on both branches.
            addMemberMarker(member, location, false);
        }
        updateMemberClusters();
        // The camera follows the new position only for the member being tracked.
        if (trackingManager.isTracking(memberId)) {
            animateToPosition(latLng, false);
        }
    }

    private void addMemberMarker(Member member, MemberLocation location, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        if (location == null) {
            throw new IllegalArgumentException("location == null");
        }
        if (map == null) {
            return;
        }

        long memberId = member.getId();
        MapMarker marker = memberMarkers.get(memberId);
        if (marker == null) {
            marker = new MapMarker(member, new GeoPoint(location.getLatitude(), location.getLongitude()), -1.0F, false);
            memberMarkers.put(memberId, marker);
            if (refresh) {
                updateMemberClusters();
            }
        }
    }

    private void removeMemberMarker(Member member, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        if (map == null) {
            return;
        }
        long memberId = member.getId();
        MapMarker marker = memberMarkers.remove(memberId);
        if (marker != null) {
            // Tracking ends with the marker, so the camera stops following a member who has no
            // marker.
            if (trackingManager.isTracking(memberId)) {
                trackingManager.stopTracking(memberId);
            }
            if (refresh) {
                updateMemberClusters();
            }
        }
    }

    private void focusMember(Member member, boolean center, boolean performAction) {
        ThreadChecker.checkMainThread();
        if (member == null) return;
        long memberId = member.getId();
        trackingManager.track(memberId);
        // The last live location wins over the one stored on the member. Tracking starts even when
        // neither location exists.
        MemberLocation location = lastLocationsById.get(memberId);
        if (location == null) location = member.getLocation();
        if (location != null) {
            GeoPoint latLng = location.toGeoPoint();
            if (latLng != null) {
                animateToPosition(latLng, center);
            }
        }
        if (!pinPanel.isHidden()) pinPanel.hidePin();
        if (!mediaPanel.isHidden()) mediaPanel.hidePanel();
        if (!clusterPanel.isHidden()) clusterPanel.hidePanel();
        if (performAction) {
            new MemberActionSheet(requireContext(), actionSheetHost).show(getView(), member, null);
        }
    }

    /**
     * Unlike the comment and drawing cases, this checks only the marker layer and not the map.
     */
    private void showChatMarker(Chat chat) {
        ThreadChecker.checkMainThread();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        if (markerLayer == null) {
            return;
        }
        long memberId = chat.getMemberId();
        MapMarker marker = memberMarkers.get(memberId);
        if (marker != null) {
            markerLayer.removeMarker(marker, chat);
        }
    }

    private void addChat(Chat chat, boolean refresh) {
        ThreadChecker.checkMainThread();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        // A chat with an id that is already present replaces the stored one.
        chatMap.put(chat.getId(), chat);
        if (refresh) {
            refreshChat(chat);
        }
    }

    private void createRoute(String name, final Integer privacy, String desc, GeoPoint[] points) {
        GroupApi.createRoute(currentGroup, name, null, privacy, desc, points, new RouteCreateCallback<Group>() {
            @Override
            public void onResult(final ApiError error, final Group group, final Route route) {
                ThreadChecker.checkMainThread();
                // The result can arrive after the fragment is detached. Past this point
                // requireContext and getString would fail.
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    addRoute(route, true, true);
                    mediaPanel.refresh(groupInfo, pinMap.values(),
                            filterDrawings ? drawingList : drawingMap.values(),
                            filterRoutes ? routeList : routeMap.values(),
                            postsById.values(), challengeMap.values(), memberMap.values());
                    chatPanel.refresh(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                    createRouteView.reset();
                    // Puts back a marker for every pin that has a point but no active marker after
                    // the route change.
                    for (Event event : pinMap.values()) {
                        long eventId = event.getId();
                        if (!activeMarkersById.containsKey(eventId)) {
                            GeoPoint point = event.getPoint();
                            if (point != null) {
                                addPinMarker(event, point, false);
                            }
                        }
                    }
                    resetState();
                    // Returns to the starting mode that the field is initialised with.
                    modeFlags = 1;
                    updateActionBar();
                    hideProgressDialog();
                    DialogHelper.showMessageDialog(requireContext(),
                            getString(R.string.title_create_route),
                            getString(R.string.msg_create_route_success));
                } else {
                    // The progress dialog is closed on both branches before any message dialog
                    // opens.
                    hideProgressDialog();
                    DialogHelper.showResolvedDialog(requireContext(),
                            getString(R.string.msg_create_route_failed),
                            error);
                }
            }
        });
    }

    private void queueMediaItems(ArrayList<MediaItem> items) {
        // New items go in front of those already queued, keeping their own order.
        pendingMediaItems.addAll(0, items);
        if (audioGuideLayout.getVisibility() != View.VISIBLE) {
            // The guide is shown only when it is not visible and something is queued. An empty
            // call on an empty queue shows nothing.
            if (pendingMediaItems.size() > 0) {
                showWithScaleUp(audioGuideLayout);
            }
        }
    }

    /**
     * Sends one entry at a time. The next request starts only after the previous one succeeds, and
     * an error stops the chain with the rest unsent. The index must be below the list size.
     */
    private void sendPendingMessages(final ArrayList<PendingMessage> pendingMessages, final int index, final int step, final int steps) {
        ThreadChecker.checkMainThread();
        // An empty list only closes the loading indicator.
        if (pendingMessages.size() == 0) {
            hideLoading();
            return;
        }
        PendingMessage pendingMessage = pendingMessages.get(index);
        GroupMedia message = pendingMessage.message;
        MediaCallback<Group> mediaCallback;
        if (message instanceof VideoMedia) {
            // A disabled entry ends the chain here, so later entries are not sent.
            if (!pendingMessage.enabled) return;
            mediaCallback = new MediaCallback<Group>() {
                @Override
                public void onResult(final ApiError error, final Group group, final Chat chat) {
                    ThreadChecker.checkMainThread();
                    if (!isAdded()) {
                        return;
                    }
                    if (error == null) {
                        if (index < pendingMessages.size() - 1) {
                            // Maps progress into 90 to 100. With steps = 4 and step = 1, (2 / 4) *
                            // 10 + 90 = 95.
                            updateProgress((int) ((step + 1.0F) / steps * 10.0F + 90.0F));
                            sendPendingMessages(pendingMessages, index + 1, step + 1, steps);
                        } else {
                            hideLoading();
                        }
                    } else {
                        hideLoading();
                        DialogHelper.showResolvedDialog(requireContext(),
                                getString(R.string.msg_edit_group_pin_failed),
                                error);
                    }
                }
            };
            GroupApi.sendChat(currentGroup, false, ChatSendType.VIDEO_SEND, null, pendingMessage.caption, mediaCallback);
        } else if (message instanceof PictureMedia) {
            if (!pendingMessage.enabled) return;
            mediaCallback = new MediaCallback<Group>() {
                @Override
                public void onResult(final ApiError error, final Group group, final Chat chat) {
                    ThreadChecker.checkMainThread();
                    if (!isAdded()) {
                        return;
                    }
                    if (error == null) {
                        if (index < pendingMessages.size() - 1) {
                            updateProgress((int) ((step + 1.0F) / steps * 10.0F + 90.0F));
                            sendPendingMessages(pendingMessages, index + 1, step + 1, steps);
                        } else {
                            hideLoading();
                        }
                        // For pictures and audio the next send starts before the returned chat is
                        // added. The video result adds no chat.
                        addChat(chat, true);
                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                        chatPanel.setNewMsgIndicator(true);
                        cropTextView.setVisibility(View.VISIBLE);
                    } else {
                        hideLoading();
                        DialogHelper.showResolvedDialog(requireContext(),
                                getString(R.string.msg_create_group_pin_failed),
                                error);
                    }
                }
            };
            GroupApi.sendChat(currentGroup, false, ChatSendType.PICTURE_SEND, null, pendingMessage.caption, mediaCallback);
        } else if (message instanceof AudioCache) {
            if (!pendingMessage.enabled) return;
            mediaCallback = new MediaCallback<Group>() {
                @Override
                public void onResult(final ApiError error, final Group group, final Chat chat) {
                    ThreadChecker.checkMainThread();
                    if (!isAdded()) {
                        return;
                    }
                    if (error == null) {
                        if (index < pendingMessages.size() - 1) {
                            updateProgress((int) ((step + 1.0F) / steps * 10.0F + 90.0F));
                            sendPendingMessages(pendingMessages, index + 1, step + 1, steps);
                        } else {
                            hideLoading();
                        }
                        addChat(chat, true);
                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                        chatPanel.setNewMsgIndicator(true);
                        cropTextView.setVisibility(View.VISIBLE);
                    } else {
                        hideLoading();
                        DialogHelper.showResolvedDialog(requireContext(),
                                getString(R.string.msg_create_group_pin_failed),
                                error);
                    }
                }
            };
            GroupApi.sendChat(currentGroup, false, ChatSendType.AUDIO_SEND, null, pendingMessage.caption, mediaCallback);
        }
    }

    private void openPhotosAlbum(Collection<Chat> chatCollection, Chat chat) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.newLogger();
        // Sorting a copy leaves the caller's collection in its order.
        ArrayList<Chat> dataPhotoAll = new ArrayList<>(chatCollection);
        ArrayList<PreviewItem> mediaList = new ArrayList<>();
        Collections.sort(dataPhotoAll, new Comparator<Chat>() {
            @Override
            public int compare(Chat o1, Chat o2) {
                // Newest first
                return Long.compare(o2.getTime(), o1.getTime());
            }
        });
        // Stays -1 when the given chat is not among the pictures.
        int focusedId = -1;
        int position = 0;
        // Position counts only picture chats, so it matches the index in mediaList.
        for (Chat tempChat : dataPhotoAll) {
            if (tempChat.getType() == ChatSendType.PICTURE_SEND) {
                // Every picture chat's member has to be in memberMap here.
                String name = memberMap.get(tempChat.getMemberId()).getName();
                String date = TimeUtils.formatTimestamp(tempChat.getTime(), "yyyy-MM-dd HH:mm");
                mediaList.add(new PreviewItem(position, name, date, null, null, tempChat.getUrl(), false));
                if (tempChat.equals(chat)) {
                    focusedId = position;
                }
                position++;
            }
        }
        PreviewFragment.show(focusedId, null, false, mediaList.toArray(new PreviewItem[0]));
        logger.log(TAG, "openChatPhotosAlbum");
    }

}
