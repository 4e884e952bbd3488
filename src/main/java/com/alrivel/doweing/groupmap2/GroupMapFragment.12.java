package com.alrivel.doweing.groupmap2;

import android.graphics.Point;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.alert.CircleController;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.view.ClosableDetailView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.DetailView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.fragment.group.view.MapInfoView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.challenge.AudioCache;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.model.MediaAttachment;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.model.MemberPosition;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.callback.MediaCallback;
import com.alrivel.doweing.challenge.callback.RouteCreateCallback;
import com.alrivel.doweing.model.enums.ChatType;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.pin.create.CreatePinFragment;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PopupView;
import com.alrivel.doweing.widget.panel.SlidingPanelLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Map screen of one group. Members, pins, chats, drawings and routes are kept by id, and their
 * markers are kept beside them; the methods that change this state assert that they run on the
 * main thread.
 */
public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    private FNMapView mapView;
    private ImageView imageView, bottomIcon;
    private FrameLayout bottomPanelContainer;
    private FrameLayout clusterContainer, audioGuideLayout;
    FNCropTextView cropTextView;
    private View overlayView;
    private MarkerLayer commentLayer;
    private DrawingToolBar drawingToolBar;
    DrawerView drawerView;
    PopupView popupView;
    private CreateRouteView createRouteView;
    private DetailView speedCamView;
    private GroupLocationSearchView locationSearchView;
    private MapInfoView mapInfoView;
    private CircleController circleController;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    MapController map;
    GroupBottomChatPanel chatPanel;
    private Route editingRoute;
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager sessionManager2 = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();

    GroupInfo currentGroup;
    Group3 currentGroup2;
    HashMap<Long, Member> members = new HashMap<>();
    /**
     * Insertion order is kept so pins, drawings and routes are listed in the order they were
     * added.
     */
    LinkedHashMap<Long/*id*/, Pin> pins = new LinkedHashMap<>();
    HashMap<Long, Chat> chats = new HashMap<>();
    LinkedHashMap<Long/*id*/, Drawing> drawings = new LinkedHashMap<>();
    LinkedHashMap<Long/*id*/, Route> routes = new LinkedHashMap<>();
    HashMap<Long, GroupMedia> mediaMap = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    HashMap<Long, Pin> pinCache = new HashMap<>();

    /**
     * Keyed by member id; chat, drawing and route overlays look up their marker here.
     */
    private HashMap<Long, MapMarker> clusterItems = new HashMap<>();
    private HashMap<Long, MapMarker> chatMarkers = new HashMap<>();
    private HashMap<Long, MapMarker> pinMarkers = new HashMap<>();
    /**
     * Route id to the polylines drawn for that route; used to show them again after route editing
     * ends.
     */
    private MultiValueMap<Long, MapPolyline> markerCache = new MultiValueMap<>();

    private ArrayList<MediaItem> firstSearchList = new ArrayList<>();
    private ArrayList<MediaItem> drawingOverlays = new ArrayList<>();
    // 群組地圖模式，BIT-MAP 方式組合
    // NORMAL = 1, DRAWING = 2, DOWNLOADING = 4, CREATE_ROUTE = 8, ROUTE_OVERLAY = 0x40
    int mapMode = NORMAL;
    // 是否顯示路線
    boolean showRoutes = false;
    // 是否顯示手繪地圖
    boolean showDrawings = false;
    private boolean animating = false;

    // 群組地圖
    private static final int NORMAL = 1;
    private static final int DRAWING = 1 << 1;
    private static final int DOWNLOADING = 1 << 2;
    private static final int CREATE_ROUTE = 1 << 3;
    /**
     * ROUTE_OVERLAY is bit 0x40, so the bits 0x10 and 0x20 are not used by any mode.
     */
    private static final int ROUTE_OVERLAY = 0x40;

    private void createRoute(String name, Integer deadline, String content, GeoPoint[] points) {
        GroupApi.createRoute(currentGroup2, name, null, deadline, content, points, new RouteCreateCallback<Group3>() {
            @Override
            public void onResult(ApiError err, Group3 group, Route route) {
                ThreadChecker.assertMainThread();
                // The request can finish after the fragment is detached; returning early keeps
                // requireContext() and the views from being used then.
                if (!isAdded()) {
                    return;
                }

                if (err == null) {
                    // The route is stored before pins are reordered and before the panels refresh,
                    // so both panels see the new route.
                    addRoute(route, true);
                    reorderPinItems();
                    mediaPanel.refresh(currentGroup, pins.values(), showDrawings ? drawingList : drawings.values(),
                            showRoutes ? routeList : routes.values(), mediaMap.values(), members.values());
                    chatPanel.refresh(members.values(), chats.values(), pins, drawings, routes, mediaMap);
                    createRouteView.reset();

                    // Pins left without a marker during route creation get their markers back;
                    // pins without a location stay without one.
                    for (Pin item : pins.values()) {
                        if (!pinMarkers.containsKey(item.getId())) {
                            GeoPoint p = item.getLocation();
                            if (p != null) {
                                addPinMarker(item, p, false);
                            }
                        }
                    }
                    refreshMarkers();
                    mapMode = NORMAL;
                    refreshActionBar();
                    // The blocking dialog is closed on both success and failure.
                    dismissBlockingDialog();
                    DialogHelper.showMessage(requireContext(), getString(R.string.title_create_route), getString(R.string.msg_create_route_success));
                } else {
                    dismissBlockingDialog();
                    DialogHelper.showError(requireContext(), getString(R.string.msg_create_route_failed), err);
                }
            }
        });
    }

    private void enqueueSegments(ArrayList<MediaItem> list) {
        // New items go in front of the queued ones, so the latest batch comes first.
        drawingOverlays.addAll(0, list);
        // The guide layout is faded in only when it is hidden and something is queued.
        if (audioGuideLayout.getVisibility() != View.VISIBLE && drawingOverlays.size() > 0) {
            fadeInView(audioGuideLayout);
        }
    }

    /**
     * enabled and item are fixed at creation; caption can be set later and is sent as the chat
     * content.
     */
    static private class UploadItem {
        final boolean enabled;
        final MediaAttachment item;
        String caption;

        UploadItem(boolean enabled, MediaAttachment item) {
            this.enabled = enabled;
            this.item = item;
        }
    }

    /**
     * Uploads items one at a time: each next item is sent only from the success callback of the
     * previous one, so any error stops the chain and later items are never sent. An empty list
     * just closes the loading dialog.
     */
    private void sendNextSegment(final ArrayList<UploadItem> items, final int index, final int done, final int total) {
        ThreadChecker.assertMainThread();

        if (items.size() == 0) {
            hideLoadingDialog();
            return;
        }

        // index must be within items; only GroupMember, Certificate and AudioCache items are sent,
        // and any other type leaves the chain without a callback.
        final UploadItem upload = items.get(index);
        final MediaAttachment item = upload.item;
        MediaCallback<Group3> callback = null;

        if (item instanceof GroupMember) {
            // A disabled item returns here without sending and without advancing to the next item.
            if (!upload.enabled) return;
            callback = new MediaCallback<Group3>() {
                @Override
                public void onResult(ApiError err, Group3 data, Chat chat) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) {
                        return;
                    }

                    if (err == null) {
                        if (index < items.size() - 1) {
                            // Maps upload progress into the 90–100 range, so earlier stages are
                            // assumed to have used 0–90; for example done=0 and total=4 gives 0.25
                            // * 10 + 90 = 92.5, shown as 92.
                            setProgress((int) ((done + 1.0f) / total * 10.0f + 90.0f));
                            sendNextSegment(items, index + 1, done + 1, total);
                        } else {
                            // all upload done now
                            hideLoadingDialog();
                        }
                    } else {
                        hideLoadingDialog();
                        DialogHelper.showError(requireContext(), getString(R.string.msg_edit_group_pin_failed), err);
                    }
                }
            };
            GroupApi.sendChat(currentGroup2, false, ChatType.VIDEO_SEND, null,
                    upload.caption, callback);
        } else if (item instanceof Certificate) {
            if (!upload.enabled) return;
            callback = new MediaCallback<Group3>() {
                @Override
                public void onResult(ApiError err, Group3 data, Chat chat) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) {
                        return;
                    }

                    if (err == null) {
                        if (index < items.size() - 1) {
                            setProgress((int) ((done + 1.0f) / total * 10.0f + 90.0f));
                            sendNextSegment(items, index + 1, done + 1, total);
                        } else {
                            // all upload done now
                            hideLoadingDialog();
                        }

                        // Unlike member uploads, picture uploads also add the returned chat to the
                        // chat panel and show the new-message indicator.
                        resendChat(chat, true);
                        chatPanel.refresh(members.values(), chats.values(), pins, drawings, routes, mediaMap);
                        chatPanel.setNewMsgIndicator(true);
                        cropTextView.setVisibility(View.VISIBLE);
                    } else {
                        hideLoadingDialog();
                        DialogHelper.showError(requireContext(), getString(R.string.msg_create_group_pin_failed), err);
                    }
                }
            };
            GroupApi.sendChat(currentGroup2, false, ChatType.PICTURE_SEND, null,
                    upload.caption, callback);
        } else if (item instanceof AudioCache) {
            if (!upload.enabled) return;
            callback = new MediaCallback<Group3>() {
                @Override
                public void onResult(ApiError err, Group3 data, Chat chat) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) {
                        return;
                    }

                    if (err == null) {
                        if (index < items.size() - 1) {
                            setProgress((int) ((done + 1.0f) / total * 10.0f + 90.0f));
                            sendNextSegment(items, index + 1, done + 1, total);
                        } else {
                            // all upload done now
                            hideLoadingDialog();
                        }

                        resendChat(chat, true);
                        chatPanel.refresh(members.values(), chats.values(), pins, drawings, routes, mediaMap);
                        chatPanel.setNewMsgIndicator(true);
                        cropTextView.setVisibility(View.VISIBLE);
                    } else {
                        hideLoadingDialog();
                        DialogHelper.showError(requireContext(), getString(R.string.msg_create_group_pin_failed), err);
                    }
                }
            };
            GroupApi.sendChat(currentGroup2, false, ChatType.AUDIO_SEND, null,
                    upload.caption, callback);
        }
    }

    private void openPhotoAlbum(final Collection<Chat> chatCol, final Chat c) {
        ThreadChecker.assertMainThread();
        ThreadChecker.Logger threadLog = ThreadChecker.newLogger();

        final ArrayList<Chat> photos = new ArrayList<>(chatCol);
        final ArrayList<PreviewItem> items = new ArrayList<>();
        // Sorts newest first by creation time.
        Collections.sort(photos, new Comparator<Chat>() {
            @Override
            public int compare(Chat first, Chat second) {
                return Long.compare(second.getCreatedAt(), first.getCreatedAt());
            }
        });
        // index counts only picture chats, so it matches positions in the preview list;
        // targetIndex stays -1 when c is not one of the pictures.
        int index = 0, targetIndex = -1;
        for (Chat photo : photos) {
            if (photo.getType() == ChatType.PICTURE_SEND) {
                Member m = members.get(photo.getMemberId());
                String name = m.getName();
                String time = TimeUtils.format(photo.getCreatedAt(), "yyyy-MM-dd HH:mm");
                items.add(new PreviewItem(index, name, time, null, null, photo.getContent(), false));
                if (photo.equals(c)) {
                    targetIndex = index;
                }
                index++;
            }
        }
        PreviewFragment.show(targetIndex, null, false, items.toArray(new PreviewItem[0]));

        threadLog.log(TAG, "openChatPhotosAlbum");
    }

    /**
     * @param panelProcessable true if on back pressed can be processed by panels
     */
    private void handleBackPress(boolean panelProcessable) {
        ThreadChecker.assertMainThread();
        ThreadChecker.Logger threadLog = ThreadChecker.newLogger();

        // Open panels and the search view get the back press first; the first one that consumes it
        // ends handling.
        if (panelProcessable) {
            if (pinPanel.handleBackPressed() || mediaPanel.handleBackPressed()
                    || clusterPanel.handleBackPressed() || locationSearchView.handleBackPressed()) {
                return;
            }
        }

        // Modes are checked in a fixed order, so if several bits are set, DRAWING wins over
        // DOWNLOADING, which wins over CREATE_ROUTE and then ROUTE_OVERLAY. Each branch resets
        // mapMode before refreshing the action bar so the bar reflects the new mode.
        if ((mapMode & DRAWING) == DRAWING) {
            mapMode = NORMAL;
            refreshActionBar();
            return;
        } else if ((mapMode & DOWNLOADING) == DOWNLOADING) {
            // Leaving the download step returns to drawing rather than to normal mode, so the
            // drawing tool bar has to be shown again.
            mapMode = DRAWING;
            refreshActionBar();
            drawingToolBar.show();
            return;
        } else if ((mapMode & CREATE_ROUTE) == CREATE_ROUTE) {
            // Cancelling route creation re-adds markers for pins that have a location but no
            // marker, then shows the edited route's cached polylines again and clears
            // editingRoute.
            createRouteView.reset();

            for (Pin item : pins.values()) {
                if (!pinMarkers.containsKey(item.getId())) {
                    GeoPoint p = item.getLocation();
                    if (p != null) {
                        addPinMarker(item, p, false);
                    }
                }
            }
            refreshMarkers();

            if (editingRoute != null) {
                ArrayList<MapPolyline> oldPolylines = markerCache.get(editingRoute.getId());
                if (oldPolylines != null) {
                    for (MapPolyline polyline : oldPolylines) {
                        polyline.setVisible(true);
                    }
                }
                editingRoute = null;
            }

            mapMode = NORMAL;
            refreshActionBar();
            return;
        } else if ((mapMode & ROUTE_OVERLAY) == ROUTE_OVERLAY) {
            for (Pin item : pins.values()) {
                if (!pinMarkers.containsKey(item.getId())) {
                    GeoPoint p = item.getLocation();
                    if (p != null) {
                        addPinMarker(item, p, false);
                    }
                }
            }
            refreshMarkers();

            if (editingRoute != null) {
                ArrayList<MapPolyline> oldPolylines = markerCache.get(editingRoute.getId());
                if (oldPolylines != null) {
                    for (MapPolyline polyline : oldPolylines) {
                        polyline.setVisible(true);
                    }
                }
                editingRoute = null;
            }

            mapMode = NORMAL;
            refreshActionBar();
            return;
        } else if ((mapMode & NORMAL) == NORMAL) {
            // In normal mode the chat panel is asked next, then an open route overlay is removed;
            // only when neither applies does the back press reach the base fragment.
            if (panelProcessable && chatPanel.handleBackPressed()) {
                return;
            }

            if (overlayView != null) {
                removeRouteOverlay();
                return;
            }
        }

        // super
        threadLog.log(TAG, "onBackPressed");
        super.onBackPressed();
    }

    private boolean isPointOffScreen(GeoPoint p) {
        int[] loc = {0, 0};
        mapView.getLocationOnScreen(loc);
        // Without a map the point always counts as off-screen, as does a point the projection
        // cannot place.
        if (map == null) {
            return true;
        }
        Point p2 = map.getProjection().toScreenLocation(p);
        if (p2 == null || (p2.x < 0 || p2.x > mapView.getWidth()) || (p2.y + loc[1] < 0 || p2.y - loc[1] > mapView.getHeight())) {
            return true;
        }
        return false;
    }

    private void removeSegmentById(final long id) {
        MediaItem target = null;
        // Keeps the last matching item, so only one item is removed even if the id appears more
        // than once.
        for (MediaItem item : firstSearchList) {
            if (item.id == id) {
                target = item;
            }
        }
        if (target != null) {
            firstSearchList.remove(target);
            // The bottom panel fades out only once no unsettled items remain.
            if (bottomPanelContainer.getVisibility() == View.VISIBLE && !hasUnsettledItems()) {
                fadeOutView(bottomPanelContainer);
            }
        }
    }

    private void fadeInView(final View v) {
        // A fade requested while another animation runs is dropped, not queued.
        if (animating || !isAdded()) {
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_up_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                animating = true;
                // The view is made visible when the animation starts, so it stays hidden if the
                // animation never runs.
                v.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationEnd(Animation animation) {
                animating = false;
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        v.startAnimation(anim);
    }

    private void showSpeedCamPopup(final MediaItem item, float speed) {
        ThreadChecker.assertMainThread();

        final Pin pin = item.pin;
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (pin.getType() != PinType.SPEED_CAM) {
            throw new IllegalArgumentException("pin is not speed cam");
        }
        // When a confirm dialog is already open, nothing is shown and the item is not marked as
        // shown, so it can be shown later.
        if (isConfirmDialogShowing()) {
            return;
        }

        // show dialog
        ClosableDetailView dv = new ClosableDetailView(requireContext(), viewManager.getDisplaySettings(), viewManager.getImageSettings());
        dv.setOnPinSelectedListener(new ClosableDetailView.OnPinSelectedListener() {
            @Override
            public void onPinSelected(Pin p) {
                showPinPanel(p, false, SlidingPanelLayout.PanelState.COLLAPSED, true);
            }
        });
        dv.show();
        speedCamView = dv;
        showSpeedCamInfo(item, speed);

        // Marked shown only after the popup is created.
        item.setShown(true);
    }

    private void drawPinInfo(Pin p) {
        // Starts from the current camera position and replaces only its target with the pin
        // location.
        CameraPosition.Builder pb = new CameraPosition.Builder(map.getCameraPosition());
        pb.target(p.getLocation());
        CameraPosition pos = pb.build();
        CreatePinFragment.newEditInstance(currentGroup2, p, pos);
    }

    private void removePin(Pin p, boolean removeMarker) {
        ThreadChecker.assertMainThread();
        if (p == null) {
            throw new IllegalArgumentException("pin == null");
        }

        // Removes the pin from the map of pins, its marker, its attachment and its circle, in that
        // order; p must not be null.
        pins.remove(p.getId());
        removePinMarker(p, removeMarker);
        detachPin(p);
        circleController.remove(p);
    }

    private void updateRouteOverlay(Route route) {
        ThreadChecker.assertMainThread();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        // Does nothing until both the map and the comment layer exist, or when the route's member
        // has no marker.
        if (map == null || commentLayer == null) {
            return;
        }

        MapMarker marker = clusterItems.get(route.getMemberId());
        if (marker != null) {
            commentLayer.removeMarker(marker, route);
        }
    }

    private void updateDrawingOverlay(Drawing drawing) {
        ThreadChecker.assertMainThread();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map == null || commentLayer == null) {
            return;
        }

        // Markers are looked up by member id, so a drawing whose member has no marker is not
        // shown.
        MapMarker marker = clusterItems.get(drawing.getMemberId());
        if (marker != null) {
            commentLayer.setData(marker, drawing);
        }
    }

    private void refreshRoutesView(Group3 group, ArrayList<Route> newItems) {
        ThreadChecker.assertMainThread();
        ThreadChecker.Logger threadLog = ThreadChecker.newLogger();

        if (newItems == null) {
            throw new IllegalArgumentException("routes == null");
        }

        // 1. detect created & deleted routes
        HashMap<Long, Route> deleted = new HashMap<>(routes);
        Route route;
        for (Route item : newItems) {
            route = deleted.remove(item.getId());
            if (route == null) {
                // New route added
                addRoute(item, false);
            }
        }

        // 2. delete routes of this group that don't exist anymore
        for (Route item : deleted.values()) {
            // Only routes belonging to this group are deleted; leftover routes of other groups
            // stay in routes.
            if (item.getGroupId().longValue() == group.getId()) {
                deleteRoute(item);
            }
        }

        reorderPinItems();

        mediaPanel.refresh(currentGroup, pins.values(), showDrawings ? drawingList : drawings.values(),
                showRoutes ? routeList : routes.values(), mediaMap.values(), members.values());
        chatPanel.refresh(members.values(), chats.values(), pins, drawings, routes, mediaMap);

        threadLog.log(TAG, "refreshRoutesView: routeSize(): " + newItems.size());
    }

    private void removeMember(Member m, boolean removeMarker) {
        ThreadChecker.assertMainThread();
        if (m == null) {
            throw new IllegalArgumentException("member == null");
        }

        // removeMarker is passed on to removeMemberMarker unchanged.
        members.remove(m.getId());
        removeMemberMarker(m, removeMarker);
    }

    private void addMember(Member m, boolean noAnimation, boolean removeMarker) {
        ThreadChecker.assertMainThread();
        if (m == null) {
            throw new IllegalArgumentException("member == null");
        }

        members.put(m.getId(), m);
        // A marker is added only when noAnimation is true and the member has a position; otherwise
        // the member is only stored in members.
        if (noAnimation) {
            MemberPosition p = m.getPosition();
            if (p != null) {
                addMemberMarker(m, p, removeMarker);
            }
        }
    }

    private void updateChatMessage(Chat chat) {
        ThreadChecker.assertMainThread();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        if (commentLayer == null) {
            return;
        }

        // MapMarker might be null
        MapMarker marker = clusterItems.get(chat.getMemberId());
        if (marker != null) {
            commentLayer.setData(marker, chat);
        }
    }
}
