package com.alrivel.doweing.groupmap2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.ImageOverlayOptions;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.UserInfo;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.challenge.ChatSendResult;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupViewHelper;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Map screen for one group. It keeps members, pins, chats, drawings, routes and media keyed by id,
 * and the overlays drawn for them. Methods that call ThreadChecker.checkMainThread() must run on
 * the UI thread.
 */
public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    FNCropTextView cropTextView;
    private ImageView compassIcon;
    private ImageView iconView;
    private MarkerLayer commentLayer;
    private FrameLayout bottomPanelContainer;
    private FrameLayout overlayContainer;
    private GroupMemberPopup groupAdapter;
    private GroupViewHelper groupViewHelper;
    SelectionTracker routeManager;
    DrawerView drawerView;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private PieProgressDialog loadingDialog;
    private GroupLocationSearchView locationSearchView;
    private CheckInListDialog dialog;
    UserInfo currentUser;
    GroupInfo currentGroup;
    private DrawingHelper drawingHelper;
    private FNMapView mapView;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    MapController map;
    GroupBottomChatPanel chatPanel;
    private RelativeLayout rootLayout;

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager sessionManager2 = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();

    CacheManager cacheManager = CacheManager.getInstance();

    /**
     * Keyed by member id. Expectant members are never stored here; they are only counted in
     * expectantCount.
     */
    HashMap<Long, Member> members = new HashMap<>();
    /**
     * Linked maps keep insertion order, so panels fed from values() list items in the order they
     * were added.
     */
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<>();
    HashMap<Long, Chat> chats = new HashMap<>();
    private HashMap<Long, Chat> bulletins = new HashMap<>();

    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();
    LinkedHashMap<Long, Route> routes = new LinkedHashMap<>();

    HashMap<Long, GroupPost> mediaMap = new HashMap<>();

    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();

    /**
     * Map markers keyed by cluster or marker key. Pins and routes only change a marker that is
     * already here.
     */
    private HashMap<Long, MapMarker> clusterItems = new HashMap<>();
    private HashMap<Long, MapMarker> chatMarkers = new HashMap<>();
    /**
     * Image overlays keyed by drawing id. An entry means the drawing is on the map, and the
     * image-load listener relies on this.
     */
    private HashMap<Long, MapOverlay> clusterMap = new HashMap<>();
    /**
     * Route id to every polyline drawn for that route. One route can have several segments.
     */
    private MultiValueMap<Long, MapPolyline> markerCache = new MultiValueMap<>();
    private ArrayList<MediaItem> firstSearchList = new ArrayList<>();

    /**
     * Holds bit flags; see setNorthUp for bit 0x20.
     */
    int mapMode = 1;
    private boolean pinsLoaded = false;
    boolean showRoutes = false;
    boolean showDrawings = false;
    private int expectantCount = 0;


    /**
     * One file in an upload batch. caption starts empty and receives the exported media URL once
     * that file finishes.
     */
    private static class UploadItem {

        String caption;

        final boolean enabled;

        final GroupMedia item;

        UploadItem(boolean enabled, GroupMedia item) {
            this.enabled = enabled;
            this.item = item;
        }
    }

    /**
     * When isPositioning is true, the text is sent again. Otherwise the chat is only marked as
     * failed, and the panel is redrawn on the UI thread so the failed state shows.
     */
    private void resendChat(Chat chat, boolean isPositioning) {
        if (isPositioning) {

            GroupApi.sendChat(currentGroup, Boolean.valueOf(false), ChatSendType.TEXT, chat.getContent(), null,
                    new RecordUploadCallback(this, chat));

        } else {

            new BackgroundTask2(new BackgroundTask() {

                @Override
                public void run() {
                    chat.setSendResult(ChatSendResult.FAIL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            chatPanel.updateData(members.values(), chats.values(), pins, drawings, routes, mediaMap);
                        }
                    });
                }
            }).start();
        }
    }

    private void addMediaItems(ArrayList<MediaItem> items) {

        // New items go in front, so the newest batch comes first.
        firstSearchList.addAll(0, items);
        // The panel fades in only when it is hidden and there is something unsettled to show.
        if (bottomPanelContainer.getVisibility() != View.VISIBLE && hasUnsettledItems()) {
            fadeInView(bottomPanelContainer);
        }
    }


    /**
     * Exports files one at a time: each callback starts the next index, and only the last one
     * sends the batch. snumber must be a valid index unless the list is empty. An empty list skips
     * exporting and goes straight to sending.
     */
    private void uploadPins(final ArrayList<UploadItem> listitems, final int snumber, int baseProgress, final int total) {
        ThreadChecker.checkMainThread();
        final UploadItem uploadItem;
        if (listitems.size() == 0) {
            sendNextSegment(listitems, 0, 0, listitems.size());
            return;
        }

        uploadItem = listitems.get(snumber);

        DrawingExporter.export(requireContext(), uploadItem.item.getFilePath(), new FileCallback() {
            @Override
            public void onProgress(int progress) {
                ThreadChecker.checkMainThread();
                // Export takes up to 90% of the bar. With total 200 and the second item at 50%:
                // (100 + 50) * 90 / 200 = 67.
                setProgress((baseProgress + progress) * 90 / total);
            }

            @Override
            public void onComplete(ApiError error, File localFile, GroupMedia replace) {
                ThreadChecker.checkMainThread();
                // The fragment may have left its activity while exporting. requireContext() would
                // then throw, so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    uploadItem.caption = replace.getUrl();
                    if (snumber < listitems.size() - 1) {
                        // Each finished file adds 100 to the base, one full share of total.
                        uploadPins(listitems, snumber + 1, baseProgress + 100, total);
                    } else {
                        sendNextSegment(listitems, 0, 0, listitems.size());
                    }
                } else {
                    // The first failure stops the batch. Later files are not exported and nothing
                    // is sent.
                    hideLoadingDialog();
                    DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_edit_group_pin_failed), error);
                }
            }
        });
    }



    private void setNorthUp(boolean north) {
        ThreadChecker.checkMainThread();
        // Bit 0x20 of mapMode holds the north-up state.
        mapMode = north ? mapMode | 0x20 : mapMode & ~0x20;

        if (map != null) {
            map.setNorthUp(north);
        }

        // Both icons follow isFlagSet(), so the compass and the tracking view always show the same
        // drawable.
        compassIcon.setImageResource(isFlagSet() ?
                R.drawable.icon_img_north_niddie :
                R.drawable.icon_img_my_position);

        createTrackingView.setPositionIcon(!isFlagSet() ?
                R.drawable.icon_img_my_position :
                R.drawable.icon_img_north_niddie);
    }

    /**
     * Creates the image overlay for a drawing once and caches it by id. Later calls return the
     * cached overlay. Returns null when there is no map.
     */
    private MapOverlay getDrawingOverlay(Drawing drawing) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (map == null) {
            return null;
        }

        MapOverlay overlay;
        final long overlayId = drawing.getId();
        overlay = clusterMap.get(overlayId);

        if (overlay == null) {
            final GeoPoint start = drawing.getStartPoint();
            final GeoPoint end = drawing.getEndPoint();
            final GeoPoint mid = drawing.getMidPoint();

            final int midYLenth;
            final int xLength;

            final float[] results = new float[1];
            Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results);
            // Distances are in metres, truncated to whole numbers. For example, 12.7 m becomes 12.
            // results is reused for both calls.
            xLength = (int) results[0];
            Location.distanceBetween(start.latitude, start.longitude, mid.latitude, mid.longitude, results);
            midYLenth = (int) results[0];


            final ImageOverlayOptions options = new ImageOverlayOptions();
            options.anchor(0.5f, 0.5f);


            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(end);
            builder.include(mid);
            // Centred between the end and mid points. Size is the start-to-mid distance by the
            // start-to-end distance.
            options.position(builder.build().getCenter(), midYLenth, xLength);


            options.bearing(computeMidBearing(start, end, mid));


            // Until the image is loaded the overlay shows a 1x1 placeholder; the listener swaps it in.
            if (!imageLoader.displayObjectWithListener(
                    drawing.getMediaFile(),
                    new ImageView(requireContext()),
                    new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
                        @Override
                        public void onLoadingComplete(Certificate certificate, ImageView param, Bitmap bitmap, boolean isCache) {
                            options.image(BitmapDescriptor.fromBitmap(bitmap));
                            // The image is swapped in only if the drawing is still cached. A
                            // drawing removed meanwhile stays off the map.
                            MapOverlay updatedOverlay = clusterMap.get(overlayId);
                            if (updatedOverlay != null) {
                                updatedOverlay.remove();
                                if (map != null) {
                                    clusterMap.put(overlayId, map.addImageOverlay(options));
                                }
                            }
                        }

                        @Override
                        public void onLoadingStarted(Certificate certificate, ImageView param, boolean isCache) {
                        }

                        @Override
                        public void onLoadingFailed(Certificate certificate, ImageView param, boolean isCache) {
                        }

                        @Override
                        public void onLoadingCancelled(Certificate certificate, ImageView param, boolean isCache) {
                        }
                    },
                    null)) {
                options.image(BitmapDescriptor.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            }
            overlay = map.addImageOverlay(options);
            clusterMap.put(overlayId, overlay);
        }
        return overlay;
    }


    private void addPinMarker(Pin pin) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (map == null || commentLayer == null) {
            return;
        }

        final MapMarker mapMarker = clusterItems.get(pin.getClusterKey());
        if (mapMarker != null) {
            // Does nothing unless the pin's cluster already has a marker.
            commentLayer.removeMarker(mapMarker, pin);
        }
    }

    private void updateRouteMarker(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (map == null || commentLayer == null) {
            return;
        }

        final MapMarker mapMarker = clusterItems.get(route.getMarkerKey());
        if (mapMarker != null) {
            commentLayer.setData(mapMarker, route);
        }
    }


    private void removeChat(Chat chat) {
        ThreadChecker.checkMainThread();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        // The chat leaves the map before addChatMarker runs for it.
        chats.remove(chat.getId());
        addChatMarker(chat);
    }

    private void refreshBulletins(ArrayList<Chat> bulletinChats) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        if (bulletinChats == null) {
            throw new IllegalArgumentException("bulletins == null");
        }

        // Replaces the whole set. With duplicate ids, the last chat in the list wins.
        bulletins.clear();
        for (Chat chat : bulletinChats) {
            bulletins.put(chat.getId(), chat);
        }

        logger.log(TAG, "refreshBulletinView: bulletinSize(): " + bulletinChats.size());
    }

    /**
     * Polylines are built once per route id and then served from markerCache. Call
     * hideRouteOverlays to force a rebuild, for example after a color change.
     */
    private ArrayList<MapPolyline> getRouteOverlays(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map == null) {
            return null;
        }

        long key = route.getId();
        if (markerCache.get(key) == null) {
            int color;
            // Routes tracked by routeManager use the theme color and ignore their own color.
            // Color.parseColor throws on a string it cannot parse.
            if (routeManager.hasRoute(key)) {
                color = getResources().getColor(R.color.dw_secondary);
            } else {
                color = Color.parseColor(route.getColor());
            }

            ArrayList<GeoPoint> points = route.getPoints();
            PolylineOptions options = new PolylineOptions();
            options.width(9.0F);
            options.color(color);
            options.geodesic(true);

            // A (0, 0) point splits the route into separate polylines.
            for (GeoPoint point : points) {
                // A point with either coordinate equal to zero acts as a break, not only (0, 0).
                // For example, A, B, break, C gives two polylines: [A, B] and [C].
                if (point.latitude != 0 && point.longitude != 0) {
                    options.add(point);
                } else {
                    markerCache.put(key, map.addPolyline(options));
                    options = new PolylineOptions();
                    options.width(9.0F);
                    options.color(color);
                    options.geodesic(true);
                }
            }
            // Adds the last segment. This runs even when the points end on a break, in which case
            // the segment is empty.
            markerCache.put(key, map.addPolyline(options));
        }
        return markerCache.get(key);
    }


    /**
     * Filters are matched by their localized titles. The "visible" choice is kept in pinsLoaded.
     * Other fields exist only for this call.
     */
    private void applyFilters(final int snumber) {

        ArrayList<String> categories = new ArrayList<>();
        long startDate = -1, endDate = -1;
        boolean mine = false, today = false;
        boolean activated = false;

        for (FilterItem item : mediaPanel.getSearchItems()) {
            if (item.getTitle().equals(getResources().getString(R.string.filter_mine_title))) {
                mine = item.isSelected();
            } else if (item.getTitle().equals(getResources().getString(R.string.filter_visible_title))) {
                pinsLoaded = item.isSelected();
            } else if (item.getTitle().equals(getResources().getString(R.string.fitler_activated_title))) {
                activated = item.isSelected();
            } else if (item.getTitle().equals(getResources().getString(R.string.filter_today_title))) {
                today = item.isSelected();
            } else if (item.isSelected()) {
                // If several date filters are selected, the last one wins. -1 means no bound. Any
                // other selected item is treated as a category name.
                if (item.getType().equals(FilterItem.FilterType.TYPE_DATE)) {
                    startDate = item.getStart();
                    endDate = item.getEnd();
                } else {
                    categories.add(item.getTitle());
                }
            }
        }
        loadMapData(snumber, mine, pinsLoaded, activated, today, startDate, endDate, categories);
    }

    private void removePinMarker(Pin pin) {
        ThreadChecker.checkMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (map == null || commentLayer == null) {
            return;
        }

        final MapMarker mapMarker = clusterItems.get(pin.getClusterKey());
        if (mapMarker != null) {
            // Does nothing unless the pin's cluster already has a marker.
            commentLayer.setData(mapMarker, pin);
        }
    }

    private void removeDrawingOverlay(Drawing drawing) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (map == null) {
            return;
        }

        final MapOverlay overlay = clusterMap.remove(drawing.getId());
        if (overlay != null) {
            overlay.remove();
        }
    }


    private void removeChatFromMap(Chat data) {
        openPhotoAlbum(chats.values(), data);
    }


    /**
     * Diffs by id against the current chats. Unknown ids are added and missing ones removed. Chats
     * present in both lists are left as they are.
     */
    private void refreshChats(ArrayList<Chat> newChats) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        if (newChats == null) {
            throw new IllegalArgumentException("chats == null");
        }

        final HashMap<Long, Chat> tempMembers = new HashMap<>(chats);

        for (Chat chat : newChats) {
            if (tempMembers.remove(chat.getId()) == null) {
                addChat(chat, false);
            }
        }

        for (Chat chat : tempMembers.values()) {
            removeChat(chat);
        }

        // The panel is redrawn once, after all adds and removes.
        chatPanel.updateData(members.values(), chats.values(), pins, drawings, routes, mediaMap);

        logger.log(TAG, "refreshChatsView: chatSize(): " + newChats.size());
    }

    private void setProgress(int progress) {
        ThreadChecker.checkMainThread();
        if (loadingDialog != null) {
            loadingDialog.setPercent(progress);
        }
    }


    private void showPinDetail(Pin pin) {
        // Only one check-in dialog at a time.
        if (isDialogShowing()) {
            return;
        }
        dialog = new CheckInListDialog(requireContext());
        dialog.setData(members.values(), pin);
        dialog.show();
    }

    private void hideRouteOverlays(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map == null) {
            return;
        }

        long key = route.getId();
        // Drops the cache entry as well, so the next getRouteOverlays call draws the route again.
        ArrayList<MapPolyline> overlays = markerCache.remove(key);
        if (overlays != null) {
            for (MapPolyline polyline : overlays) {
                polyline.remove();
            }
        }
    }

    private void deleteDrawing(Drawing drawing) {
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }


        long id = drawing.getId();
        drawings.remove(id);
        // Focus is cleared before the overlay goes, so routeManager keeps no focus on a deleted
        // id.
        routeManager.setFocused(id, false);
        removeDrawingOverlay(drawing);
        addDrawingMarker(drawing);

    }

    /**
     * Diffs by id like refreshChats. Existing members only get update(). Their visibility is set
     * only when they are first added.
     */
    private void refreshMembers(ArrayList<Member> newMembers) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        if (newMembers == null) {
            throw new IllegalArgumentException("members == null");
        }

        final HashMap<Long, Member> tempMembers = new HashMap<>(members);
        final ArrayList<Long> authorizedMembers = sessionManager.getMemberIds(currentGroup);

        final long selfId = currentUser.getId();

        // Recounted on every refresh. Hidden expectant members are not counted.
        expectantCount = 0;

        for (Member member : newMembers) {
            if (member.getStatus() == MemberStatus.EXPECTANT) {
                if (!member.isHidden()) {
                    expectantCount++;
                }
            } else {
                // A known member who is now expectant stays in tempMembers and is removed below.
                Member tempMember = tempMembers.remove(member.getId());
                if (tempMember == null) {
                    final long memberId = member.getId();
                    final boolean hide;
                    // In non-public groups only the user and authorized members are shown.
                    if (currentGroup.getType() == GroupType.PERSONAL ||
                            currentGroup.getType() == GroupType.SECRET ||
                            currentGroup.getType() == GroupType.CLOSED) {
                        hide = selfId != memberId && !authorizedMembers.contains(memberId);
                    } else {
                        hide = false;
                    }
                    addMember(member, !hide, false);
                    // The user's own entry is handed to the panels and preselected in the member
                    // popup.
                    if (memberId == selfId) {

                        pinPanel.setUserMember(member);
                        groupAdapter.setSelected(member);
                        chatPanel.setUserMember(member);
                    }
                } else {
                    tempMember.update();
                }
            }
        }

        for (Member member : tempMembers.values()) {
            removeMember(member, false);
        }

        // Clustering restarts once, after all members are added and removed.
        restartMemberCluster();

        // The popup list is refreshed only while it is open.
        if (groupAdapter.isShowing()) {
            groupAdapter.updateItems(currentGroup, members.values());
        }
        refreshActionBar();

        logger.log(TAG, "refreshMembersView: memberSize(): " + newMembers.size());
    }

    private void deleteRoute(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        long id = route.getId();
        routes.remove(id);
        routeManager.setHidden(id, false);
        hideRouteOverlays(route);
        updateRouteOverlay(route);
    }

    private void unhighlightDrawing(Drawing drawing) {
        // Unlike the other drawing methods, null is ignored here, not rejected.
        ThreadChecker.checkMainThread();
        if (drawing == null) {
            return;
        }

        long id = drawing.getId();
        routeManager.removeFocused(id);
    }

    /**
     * Diffs by id like refreshChats. Markers and panels are refreshed once, after the whole list
     * is applied.
     */
    private void refreshPins(ArrayList<Pin> newPins) {
        ThreadChecker.checkMainThread();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        if (newPins == null) {
            throw new IllegalArgumentException("pins == null");
        }

        final HashMap<Long, Pin> tempPins = new HashMap<>(pins);

        for (Pin pin : newPins) {
            if (tempPins.remove(pin.getId()) == null) {
                addPin(pin, true, false, false);
            }
        }

        for (Pin pin : tempPins.values()) {
            removePin(pin, false);
        }

        reorderMemberItems();

        refreshMarkers();

        // When the show flags are set, the panel gets routeList or drawingList instead of every
        // stored route or drawing.
        mediaPanel.setData(currentUser, pins.values(),
                showDrawings ? drawingList : drawings.values(), showRoutes ? routeList : routes.values(),
                mediaMap.values(), members.values());

        chatPanel.updateData(members.values(), chats.values(), pins, drawings, routes, mediaMap);

        logger.log(TAG, "refreshPinsView: pinSize(): " + newPins.size());
    }

    private void showRoute(Route route) {
        ThreadChecker.checkMainThread();
        if (route == null) {
            return;
        }

        // Other overlays are hidden first, so only this route is highlighted.
        hideMapOverlays();

        long id = route.getId();


        // Recorded even when there is no map yet.
        routeManager.addHidden(id);

        if (map != null) {

            boolean hasPoint = false;
            ArrayList<GeoPoint> points = route.getPoints();

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (GeoPoint geoPoint : points) {
                // Break points are skipped so they do not pull the bounds toward zero.
                if (geoPoint.latitude != 0 && geoPoint.longitude != 0) {
                    builder.include(geoPoint);
                    hasPoint = true;
                }
            }
            // With no usable point, the camera does not move.
            if (hasPoint) {
                LatLngBounds bounds = builder.build();
                // Padding is a fifth of the shorter side. For example, a 1080x1920 view gives 216
                // px.
                int padding = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            }
        }
    }


}
