package com.alrivel.doweing.fragment.group;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.groupmap2.CreatePostContentFragment;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.DrawingShareApi;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.data.Group3Info;
import com.alrivel.doweing.data.GroupEvent;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.PostRepository;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.callback.ChallengeCallback;
import com.alrivel.doweing.challenge.callback.ChangeCallback;
import com.alrivel.doweing.challenge.callback.ChatItem;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.item.GroupMemberInfo;
import com.alrivel.doweing.fragment.group.tracker.ClusterTracker2;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.util.DateUtils;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHost;
import com.alrivel.doweing.widget.ErrorAlert;
import com.alrivel.doweing.widget.MultiMap;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Group map screen: the map plus the media, pin, post and chat panels, kept in step with the
 * per-id maps of members, pins, messages, drawings, routes and posts.
 */
public class GroupMapFragment extends BaseFragment {
    /**
     * 1 << 3 is 8. onRouteEdit assigns it to actionMode, replacing the starting value of 1.
     */
    private static final int MODE_ROUTE = 1 << 3;

    private RelativeLayout mapContainer;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupPostSlidingUpPanel postPanel;
    GroupBottomChatPanel chatPanel;
    private CreateRouteView createRouteView;
    private GroupLocationSearchView locationSearchView;
    private DrawingHelper groupController;
    private TextView titleText;
    private FNMapView mapView;
    /**
     * Being static, this one group is shared by every instance of the fragment and stays set
     * beyond any single view.
     */
    public static Group3 currentGroup;
    private GroupMedia currentUser;
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager cacheManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private CacheManager preferenceManager = CacheManager.getInstance();
    ClusterTracker2 clusterTracker;
    private Bundle savedState;
    private GroupViewManager clusterManager = GroupViewManager.getInstance();
    /**
     * The maps below hold the group's items keyed by id. The panels are always refilled from these
     * maps, or from the two lists when a flag selects them.
     */
    HashMap<Long, Member> membersById = new HashMap<>();
    HashMap<Long, Pin> pinsById = new HashMap<>();
    HashMap<Long, Chat> messagesById = new HashMap<>();
    private HashMap<Long, Chat> bulletinItemsById = new HashMap<>();
    HashMap<Long, Drawing> drawings = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    /**
     * This list and drawingList replace the routesById and drawings maps in the media panel only
     * while useRouteList or showDrawings is set.
     */
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private MultiMap<Long, MapPolyline> routeOverlays = new MultiMap<>();
    private Pin selectedPin;
    private Route editingRoute;
    private String pendingText;
    MapController map;
    Group3Info groupInfo;
    private View rootView;
    private GroupMapPresenter presenter;
    /**
     * Starts at 1 and is set to MODE_ROUTE when a route edit begins.
     */
    int actionMode = 1; // current edit mode
    private DialogHost dialogHost;
    private boolean blinkOn = false, showRoutes = false, pendingUpdate = false;
    boolean useRouteList = false;
    boolean showDrawings = false;


    /**
     * Receives the media panel's actions. Every handler that touches the view first checks the
     * main thread and that the fragment is still added.
     */
    private GroupMediaSlidingUpPanel.GroupMediaListener mediaPanelListener = new GroupMediaSlidingUpPanel.GroupMediaListener() {

        @Override
        public void onMemberClick(
                GroupMediaSlidingUpPanel panel, GroupMemberInfo member) {
            new TrackingInfoPopup2(requireContext(), dialogHost,
                    savedState, member).showPopup(getView());
        }

        @Override
        public void onFilterChanged(boolean showPin, boolean showRoute,
                      boolean showDrawing, boolean showShoutout, long startTime, long endTime,
                      ArrayList<String> filters) {
            // The field is stored before applyDisplayFlags() so it already holds the new route
            // flag when that call runs. The field, not the parameter, is passed on.
            showRoutes = showRoute;
            // The same value 15 is passed to applyFilters() by the date and keyword paths.
            applyDisplayFlags(15,
                    showPin,
                    showRoutes,
                    showDrawing,
                    showShoutout,
                    startTime,
                    endTime,
                    filters);
        }

        @Override
        public void onKeywordSearchClick() {
            new Event(requireContext(), dialogHost, mMediaAddedListener)
                    .show(getView());
        }

        @Override
        public void onDateFilterClick() {
            DateFilterPanel filterPanel = new DateFilterPanel(
                requireContext(),
                dialogHost,
                (startTime, endTime) -> {
                    ThreadChecker.checkMainThread();

                    // The picker may report after the fragment is detached. In that case
                    // requireContext() and getString() would throw, so the callback returns first.
                    if (!isAdded()) return;

                    // only one date range filter is kept at a time
                    FilterItem filter = null;
                    // Only the first date filter found is removed, relying on at most one being
                    // present at any time.
                    for (FilterItem f : mediaPanel.getSearchItems()) {
                        if (f.getType().equals(FilterItem.FilterType.TYPE_DATE)) {
                            filter = f;
                            break;
                        }
                    }

                    if (filter != null) mediaPanel.removeSearchItem(filter);

                    // Both ends are formatted as "MM.dd", so a range from March 5 to March 12
                    // shows as the chip "03.05-03.12".
                    String startString = DateUtils.format(startTime, "MM.dd");
                    String endString = DateUtils.format(endTime, "MM.dd");

                    // The date chip replaces any earlier one before the filters are applied again.
                    FilterItem item = new FilterItem(startString + "-" + endString, startTime, endTime, true, true);
                    mediaPanel.addSearchItem(item);

                    applyFilters(15);
                }
            );

            filterPanel.show(getView());
        }

        @Override
        public void onPinMediaClick(GroupMediaSlidingUpPanel panel, Pin pin,
                      GroupMedia media) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            openPinDetail(pin, false, null, true);
        }

        @Override
        public void onPinMediaPreview(GroupMediaSlidingUpPanel panel, Pin pin,
                      GroupMedia media, AlbumItem[] imageList) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            ArrayList<PreviewItem> previewList = new ArrayList<>();
            // Stays -1 when the tapped media is not found in imageList, and PreviewFragment.show
            // then receives -1 as the start index.
            int index = -1;

            for (int i = 0; i < imageList.length; i++) {
                GroupMedia mediaIndex = imageList[i].getMedia();
                String date = DateUtils.format(mediaIndex.getTime(), "yyyy-MM-dd HH:mm");
                // The counter is 1-based: the second of five images gets the suffix " (2/5)" after
                // its "yyyy-MM-dd HH:mm" timestamp.
                date += " (" + (i + 1) + "/" + imageList.length + ")";
                Member member = membersById.get(imageList[i].getMemberId());
                // A member missing from membersById gives a null name, and the preview item is
                // still added.
                String memberName = member != null ? member.getName() : null;
                previewList.add(new PreviewItem(i, memberName, date, imageList[i].getPath(),
                        imageList[i].getThumbnailPath(), mediaIndex, false));

                if (mediaIndex.equals(media)) {
                    index = i;
                }
            }

            // getCreatorId() is unboxed with longValue(), so a pin without a creator id throws a
            // NullPointerException here. isSystem is true only when the pin's creator is the group
            // owner.
            boolean isSystem = pin.getCreatorId().longValue() == currentGroup.getOwnerId();

            PreviewFragment.show(
                index,
                currentGroup,
                isSystem,
                previewList.toArray(new PreviewItem[0])
            );
        }

        @Override
        public void onPostEdit(GroupMediaSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            CreatePostContentFragment.startEditPost(GroupMapFragment.this, groupInfo, currentGroup, post);
        }

        @Override
        public void onPinFocus(
                GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            focusPin(pin);
            mediaPanel.hidePanel();
        }

        @Override
        public void onPinDelete(
                GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            FNAlertDialog alertDialog = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog fnAlertDialog) {
                            fnAlertDialog.dismissWithAnimation();
                            PointShareApi.delete(pin, new PinCallback<Pin>() {
                                @Override
                                public void onComplete(ApiError apiError, Pin pin) {
                                    // The delete result arrives asynchronously, after the dialog
                                    // is gone. When the fragment is detached by then, the result
                                    // is dropped and the maps are left unchanged.
                                    if (!isAdded()) return;

                                    if (apiError == null) {
                                        // The pin is removed before the panels are refilled.
                                        // setItems and updateItems read the maps, so reversing the
                                        // order would list the deleted pin again.
                                        removePin(pin, true);
                                        // Drawings come from drawingList when showDrawings is set
                                        // and from the drawings map otherwise. Routes come from
                                        // routeList only when useRouteList is set. Every delete
                                        // path uses this same choice.
                                        mediaPanel.setItems(groupInfo,
                                                pinsById.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                useRouteList ? routeList : routesById.values(),
                                                postsById.values(),
                                                membersById.values());
                                        chatPanel.updateItems(
                                                membersById.values(),
                                                messagesById.values(),
                                                pinsById,
                                                drawings,
                                                routesById,
                                                postsById);

                                        // The detail panel is closed only when it is open on the
                                        // deleted pin. The null check comes before equals()
                                        // because the panel may have no pin.
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(pin)) {
                                            pinPanel.hidePin();
                                        }
                                    } else {
                                        ErrorAlert.show(requireContext(),
                                                getString(R.string.msg_delete_group_pin_failed),
                                                apiError);
                                    }
                                }
                            });
                        }
                    });

            alertDialog.show();
        }

        @Override
        public boolean isMemberShown(long id) {
            // Members are never reported as shown in the media panel.
            return false;
        }

        @Override
        public boolean isPinShown(long id) {
            return clusterTracker.isPinShown(id);
        }

        @Override
        public boolean isRouteShown(long id) {
            return clusterTracker.isRouteShown(id);
        }

        @Override
        public boolean isPostShown(long id) {
            return clusterTracker.isPostShown(id);
        }

        @Override
        public boolean isDrawingShown(long id) {
            return clusterTracker.isDrawingShown(id);
        }

        @Override
        public Long getFocusedPinId() {
            return clusterTracker.getFocusedPinId();
        }

        @Override
        public Long getFocusedRouteId() {
            return clusterTracker.getFocusedRouteId();
        }

        @Override
        public Long getFocusedMemberId() {
            // No member ever counts as focused from this listener.
            return null;
        }

        @Override
        public Long getFocusedDrawingId() {
            return clusterTracker.getFocusedDrawingId();
        }

        @Override
        public Long getFocusedPostId() {
            return clusterTracker.getFocusedPostId();
        }

        @Override
        public void onPinShow(GroupMediaSlidingUpPanel panel, Pin point) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            boolean showOnMap = clusterTracker.isPinShown(point.getId());
            // The detail opens ANCHORED only when the pin is drawn on the map. Otherwise the state
            // passed is null.
            SlidingUpPanelLayout.PanelState state = showOnMap ? SlidingUpPanelLayout.PanelState.ANCHORED : null;
            openPinDetail(point, false, state, true);
        }

        @Override
        public void onDrawingDelete(GroupMediaSlidingUpPanel panel, Drawing drawing) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            // Deletion works on the stored drawing found by id, and unknown ids do nothing. The
            // map is updated from the instance returned by the server callback.
            Drawing existing = drawings.get(drawing.getId());
            if (existing == null) return;

            //Showing delete alert for confirm to delete drawing
            FNAlertDialog alert = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_drawing_delete_title))
                    .setContentText(getString(R.string.alert_drawing_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog fnAlertDialog) {
                            fnAlertDialog.dismissWithAnimation();

                            DrawingShareApi.delete(existing, new ChatItem<Drawing>() {
                                @Override
                                public void onComplete(ApiError error, Drawing groupItem) {
                                    if (!isAdded()) return;

                                    if (error == null) {
                                        // The panels are refilled only after the drawing has left
                                        // the maps, for the same reason as in the pin delete.
                                        removeDrawing(groupItem);
                                        mediaPanel.setItems(groupInfo,
                                                pinsById.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                useRouteList ? routeList : routesById.values(),
                                                postsById.values(),
                                                membersById.values());
                                        chatPanel.updateItems(
                                                membersById.values(),
                                                messagesById.values(),
                                                pinsById,
                                                drawings,
                                                routesById,
                                                postsById);
                                    } else {
                                        ErrorAlert.show(requireContext(),
                                                getString(R.string
                                                        .msg_delete_group_drawing_failed),
                                                error);
                                    }
                                }
                            });
                        }
                    });

            alert.show();
        }

        @Override
        public void onPostShare(GroupMediaSlidingUpPanel panel, GroupPost groupPost) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            GroupSharePopup popup = new GroupSharePopup(requireContext(), dialogHost, currentGroup, groupInfo,groupPost,
                    () -> {
                        // A plain-text share through the system chooser carries only the item's
                        // share link. The subject and the chooser title use the same string.
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_link_title));
                        share.putExtra(Intent.EXTRA_TEXT, groupPost.getShareLink());
                        startActivity(Intent.createChooser(share, getString(R.string.route_share_link_title)));
                    }
            );

            popup.show(getView());
        }

        @Override
        public void onRouteShare(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            // The share link is read from the stored route, not from the panel's copy. A route no
            // longer stored shows no popup.
            Route route2 = routesById.get(route.getId());
            if (route2 == null) return;

            GroupSharePopup popup =
                    new GroupSharePopup(requireContext(), dialogHost, currentGroup, groupInfo, route2,
                            () -> {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_link_title));
                                share.putExtra(Intent.EXTRA_TEXT, route2.getShareLink());
                                startActivity(Intent.createChooser(share, getString(R.string.route_share_link_title)));
                            }
                    );

            popup.show(getView());
        }

        @Override
        public void onPinShare(GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            GroupSharePopup popup =
                    new GroupSharePopup(requireContext(), dialogHost, currentGroup, groupInfo, pin,
                            () -> {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                                share.putExtra(Intent.EXTRA_TEXT, pin.getShareLink());
                                startActivity(Intent.createChooser(share, getString(R.string.point_share_link_title)));
                            }
                    );

            popup.show(getView());
        }

        @Override
        public void onRouteToggle(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            Route route2 = routesById.get(route.getId());
            if (route2 == null) return;

            long id = route2.getId();
            // This toggles visibility: a route already drawn is hidden, any other route is added.
            if (clusterTracker.isRouteShown(id)) {
                hideRoute(route2);
            } else {
                addRoute(route2);
            }
        }

        @Override
        public void onRouteDelete(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            Route route2 = routesById.get(route.getId());
            if (route2 == null) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_route_delete_title))
                    .setContentText(getString(R.string.alert_route_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(fnAlertDialog -> {
                        fnAlertDialog.dismissWithAnimation();

                        // The cast gives the lambda its target type, ChangeCallback<Route>.
                        RouteShareApi.delete(route2, (ChangeCallback<Route>) (error, result) -> {
                            if (!isAdded()) return;

                            if (error == null) {
                                removeRoute(result);
                                mediaPanel.setItems(
                                        groupInfo,
                                        pinsById.values(),
                                        showDrawings ? drawingList : drawings.values(),
                                        useRouteList ? routeList : routesById.values(),
                                        postsById.values(),
                                        membersById.values()
                                );

                                chatPanel.updateItems(
                                        membersById.values(),
                                        messagesById.values(),
                                        pinsById,
                                        drawings,
                                        routesById,
                                        postsById
                                );
                            } else {
                                ErrorAlert.show(requireContext(),
                                        getString(R.string.msg_delete_group_route_failed), error);
                            }
                        });
                    }).show();
        }

        @Override
        public void onRouteEdit(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            // Edits act on the stored instance looked up by id, not on the object the panel passed
            // in. An id no longer in routesById is ignored.
            Route route2 = routesById.get(route.getId());
            if (route2 == null) return;

            editingRoute = route2;
            clearSelection();
            // hide the route's own overlays while it is being edited
            ArrayList<MapPolyline> overlayList = routeOverlays.getAll(route2.getId());
            // getAll can return null for a route with no overlays, so nothing is hidden in that
            // case.
            if (overlayList != null) {
                for (MapPolyline overlay : overlayList) {
                    overlay.setVisible(false);
                }
            }

            createRouteView.reset();
            try {
                int color = Color.parseColor(route2.getColor());
                createRouteView.setRouteColor(color);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            ArrayList<GeoPoint> points = route2.getPoints();
            // The points are copied into an array for setRoutePoints(). The same loop feeds every
            // point into the bounds builder used for the camera move below.
            GeoPoint[] originPoints = new GeoPoint[points.size()];
            for (int i = 0; i < points.size(); i++) {
                originPoints[i] = points.get(i);
                builder.include(originPoints[i]);
            }
            createRouteView.setRoutePoints(originPoints);
            // The route's name is held here while it is being edited.
            pendingText = route2.getName();
            // The mode is switched before refreshPanels() so the panels are rebuilt for route
            // editing rather than for the previous mode.
            actionMode = MODE_ROUTE;
            refreshPanels();
            mediaPanel.hidePanel();

            // The bounds are collected whether or not the map is ready. When map is still null the
            // edit view is set up but the camera stays where it is.
            if (map != null) {
                LatLngBounds bounds = builder.build();
                // Camera padding is one fifth of the map's shorter side. On a 1080 x 1920 view
                // that is 1080 / 5 = 216 pixels on every edge around the route's bounds.
                int size = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, size));
            }
        }

        @Override
        public void onDrawingToggle(GroupMediaSlidingUpPanel panel, Drawing drawing) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            Drawing existing = drawings.get(drawing.getId());
            if (existing == null) return;

            long id = existing.getId();
            // Works like the route toggle, on drawings stored by id.
            if (clusterTracker.isDrawingShown(id)) {
                clearDrawing(existing);
            } else {
                addDrawing(existing);
            }
        }

        @Override
        public void onDrawingShare(GroupMediaSlidingUpPanel panel, Drawing drawing) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            Drawing existing = drawings.get(drawing.getId());
            if (existing == null) return;

            GroupSharePopup popup =
                    new GroupSharePopup(requireContext(), dialogHost, currentGroup, groupInfo,existing,
                    () -> {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.drawing_share_link_title));
                        share.putExtra(Intent.EXTRA_TEXT, existing.getShareLink());
                        startActivity(Intent.createChooser(share, getString(R.string.drawing_share_link_title)));
                    }
            );

            popup.show(getView());
        }

        @Override
        public void onPostToggle(GroupMediaSlidingUpPanel panel, GroupPost groupPost) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            long id = groupPost.getId();
            // A post already shown goes to applyPendingItem(). Any other post opens its detail
            // with false.
            if (clusterTracker.isPostShown(id)) {
                applyPendingItem(groupPost);
            } else {
                openPostDetail(groupPost, false);
            }
        }

        @Override
        public void onPostOpen(GroupMediaSlidingUpPanel panel, GroupPost groupPost) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            openPostDetail(groupPost, true);
        }

        @Override
        public void onPostDelete(GroupMediaSlidingUpPanel panel, GroupPost groupPost) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            FNAlertDialog alertDialog = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_post_delete_title))
                    .setContentText(getString(R.string.alert_post_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog fnAlertDialog) {
                            fnAlertDialog.dismissWithAnimation();
                            PostRepository.delete(groupPost, new ChallengeCallback<GroupPost>() {

                                @Override
                                public void onComplete(ApiError error, GroupPost groupItem) {
                                    if (!isAdded()) return;

                                    if (error == null) {
                                        // The post leaves the maps before setItems and updateItems
                                        // read them again.
                                        removePostView(groupItem);
                                        mediaPanel.setItems(groupInfo,
                                                pinsById.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                useRouteList ? routeList : routesById.values(),
                                                postsById.values(),
                                                membersById.values());
                                        chatPanel.updateItems(
                                                membersById.values(),
                                                messagesById.values(),
                                                pinsById,
                                                drawings,
                                                routesById,
                                                postsById);

                                        // The post panel is hidden only when it is showing the
                                        // deleted post.
                                        if (!postPanel.isHidden() && postPanel.getCurrentPost() != null && postPanel.getCurrentPost().equals(groupItem)) {
                                            postPanel.hidePanel();
                                        }
                                    } else
                                        ErrorAlert.show(requireContext(),
                                                getString(R.string
                                                        .msg_delete_post_failed),
                                                error);
                                }
                            });
                        }
                    });

            alertDialog.show();
        }

        // The event actions are accepted and ignored on this screen.
        @Override
        public void onEventEdit(GroupMediaSlidingUpPanel panel, GroupEvent event) {}

        @Override
        public void onEventShare(GroupMediaSlidingUpPanel panel, GroupEvent event) {}

        @Override
        public void onEventToggle(GroupMediaSlidingUpPanel panel, GroupEvent event) {}

        @Override
        public void onEventOpen(GroupMediaSlidingUpPanel panel, GroupEvent event) {}

        @Override
        public void onEventDelete(GroupMediaSlidingUpPanel panel, GroupEvent event) {}
    };

    /**
     * A keyword entered in the search popup becomes a text filter chip, and the filters are
     * applied again with the same value 15.
     */
    private Event.MediaUploadListener mMediaAddedListener = new Event.MediaUploadListener() {
        @Override
        public void onTextEntered(String fileName) {
            ThreadChecker.checkMainThread();

            if (!isAdded()) return;

            FilterItem item = new FilterItem(fileName, true, true);
            mediaPanel.addSearchItem(item);
            applyFilters(15);
        }
    };
}
