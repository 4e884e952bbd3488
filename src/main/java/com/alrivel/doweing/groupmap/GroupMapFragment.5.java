package com.alrivel.doweing.groupmap;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.DrawingShareApi;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupInfo;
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
import com.alrivel.doweing.fragment.group.DateFilterPanel;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupInfoPopup;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupSharePopup;
import com.alrivel.doweing.fragment.group.LocationSearchPopup;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.TrackingInfoPopup2;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.item.GroupMemberInfo;
import com.alrivel.doweing.fragment.group.GroupView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.groupmap2.CreatePostContentFragment;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Group map screen. It keeps the group's members, pins, chats, drawings, routes, posts and
 * challenges in maps keyed by id and feeds them to the sliding panels and the map.
 */
public class GroupMapFragment extends BaseFragment {
    private com.alrivel.doweing.account.AccountManager accountManager = com.alrivel.doweing.account.AccountManager.getInstance();
    private SessionManager sessionManager = SessionManager.getInstance();
    private com.alrivel.doweing.gps.GpsManager gpsManager = com.alrivel.doweing.gps.GpsManager.getInstance();

    com.alrivel.doweing.util.ImageLoaderManager utilHelper = com.alrivel.doweing.util.ImageLoaderManager.getInstance();
    com.alrivel.doweing.cache.CacheManager accountManager2 = com.alrivel.doweing.cache.CacheManager.getInstance();
    private com.alrivel.doweing.notification.NotificationManager notificationManager = com.alrivel.doweing.notification.NotificationManager.getInstance();
    private com.alrivel.doweing.fragment.group.view.GroupViewManager groupViewManager = com.alrivel.doweing.fragment.group.view.GroupViewManager.getInstance();
    private FNMapView mapView;
    MapController map;
    private TextView titleView;
    private ArrayList<Pin> pinList;

    /**
     * These maps are keyed by item id. Deletes remove entries here before the panels are
     * refreshed.
     */
    HashMap<Long, Member> memberMap = new HashMap();
    HashMap<Long, Pin> pinMap = new HashMap();
    HashMap<Long, Chat> chatMap = new HashMap();
    HashMap<Long, Drawing> drawingMap = new HashMap();
    HashMap<Long, Route> routeMap = new HashMap();
    HashMap<Long, GroupPost> postsById = new HashMap();
    HashMap<Long, Challenge> challengeMap = new HashMap();
    /**
     * The panels are given these ordered lists instead of the maps when filterRoutes or
     * challengeSorted is set.
     */
    ArrayList<Route> routeList = new ArrayList();
    ArrayList<Drawing> drawingList = new ArrayList();
    /**
     * One route id can map to several polylines.
     */
    private MultiValueMap<Long, MapPolyline> routeLayers = new MultiValueMap();

    GroupBottomChatPanel chatPanel;
    private GroupInfoPopup groupInfoPopup;
    private DrawingToolBar drawingToolBar;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupPostSlidingUpPanel postPanel;
    private GroupChallengeSlidingUpPanel challengePanel;
    private CreateRouteView createRouteView;

    private String pendingGroupName;

    Group3 currentGroup;
    GroupInfo groupInfo;
    private Route editingRoute;

    private Bundle savedState;

    private AutoScaler actionSheetHost;
    private GroupView memberAdapter;

    /**
     * The mode starts at 1, and showing a route for editing sets it to 8.
     */
    int modeFlags = 1;
    private boolean blinkOn = false;

    private boolean isFittingMap = false;
    private boolean isTracking = false;

    SelectionTracker trackingManager;

    boolean filterRoutes = false;
    boolean challengeSorted = false;

    private GroupLocationSearchView locationSearchView;

    /**
     * Handles actions raised from the media panel: opening items, toggling their map layers,
     * sharing, deleting after confirmation, and reloading data with filters.
     */
    private GroupMediaSlidingUpPanel.GroupMediaListener mediaPanelListener2 = new GroupMediaSlidingUpPanel.GroupMediaListener() {
        @Override
        public void onChallengeSelected(GroupMediaSlidingUpPanel panel, Challenge challenge) {

        }

        @Override
        public void openChallenge(GroupMediaSlidingUpPanel panel, Challenge challenge) {
            // Every UI callback asserts the main thread and returns when the fragment is not
            // added, because requireContext(), getString() and the panels need an attached
            // fragment.
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            updateChallenge(challenge, true);
        }

        @Override
        public void onChallengeClosed(GroupMediaSlidingUpPanel panel, Challenge challenge) {

        }

        @Override
        public void confirmDeleteChallenge(GroupMediaSlidingUpPanel panel, Challenge challenge) {

        }

        @Override
        public void onPinClosed(GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            // The map focuses the pin before the media panel is hidden.
            focusPin(pin);
            mediaPanel.hidePanel();
        }

        @Override
        public void loadData(boolean withChallenges, boolean sortByDistance, boolean hasData, boolean location, long startTime, long endTime, ArrayList<String> filters) {
            // The sort flag is stored in isTracking before the request, and that field is what
            // gets passed on. Location is passed after the time range, which is not the order this
            // method receives its parameters in.
            isTracking = sortByDistance;
            requestData(15, withChallenges, isTracking, hasData, startTime, endTime, location, filters);
        }

        @Override
        public boolean shouldHide(long id) {
            // This listener never asks the panel to hide an id.
            return false;
        }

        @Override
        public boolean isActive(long id) {
            // These state queries are answered by trackingManager, so it must be set before the
            // panel calls any of them.
            return trackingManager.isActive(id);
        }

        @Override
        public boolean isFocused(long id) {
            return trackingManager.isFocused(id);
        }

        @Override
        public boolean isPinned(long id) {
            return trackingManager.isPinned(id);
        }

        @Override
        public boolean isHidden(long id) {
            return trackingManager.isHidden(id);
        }

        @Override
        public Long getLastActiveId() {
            return trackingManager.getLastActiveId();
        }

        @Override
        public Long getLastFocusedId() {
            return trackingManager.getLastFocusedId();
        }

        @Override
        public Long getLastPinnedId() {
            return trackingManager.getLastPinnedId();
        }

        @Override
        public Long getLastHiddenId() {
            return trackingManager.getLastHiddenId();
        }

        @Override
        public Long getDefaultId() {
            // No default id is provided.
            return null;
        }

        @Override
        public void openLocationSearch() {

            LocationSearchPopup popup = new LocationSearchPopup(requireContext(), actionSheetHost, searchListener);
            popup.show(getView());
        }



        @Override
        public void showPinMedia(GroupMediaSlidingUpPanel panel, Pin pin, GroupMedia selectedMedia, MediaItem[] mediaItems) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            ArrayList previewItems;
            int i;
            GroupMedia media;
            int selectedIndex;
            previewItems = new ArrayList();
            i = 0;
            selectedIndex = -1;
            while (i < mediaItems.length) {
                media = mediaItems[i].getMedia();
                // Each title is the creation time followed by a one-based position. The third of
                // five items ends in " (3/5)".
                StringBuilder titleBuilder = new StringBuilder();
                titleBuilder.append(TimeUtils.formatDate(media.getCreatedTime(), "yyyy-MM-dd HH:mm"));
                titleBuilder.append(" (");
                titleBuilder.append(i + 1);
                titleBuilder.append("/");
                titleBuilder.append(mediaItems.length);
                titleBuilder.append(")");

                String memberName = null;
                // A media item whose member id is not in memberMap gets a null member name instead
                // of being skipped.
                Member member = memberMap.get(mediaItems[i].getMemberId());
                if (member != null) {
                    memberName = member.getName();
                }
                previewItems.add(new PreviewItem(i, memberName, titleBuilder.toString(), mediaItems[i].getThumbnail(), mediaItems[i].getSource(), media, false));
                // If more than one item equals selectedMedia, the last match sets selectedIndex.
                if (media.equals(selectedMedia)) {
                    selectedIndex = i;
                }
                i++;
            }
            // The third argument is true only when the pin belongs to the group in groupInfo.
            // getGroupId() must not be null here, because longValue() on a null Long throws.
            // selectedIndex stays -1 when selectedMedia matches none of the items.
            PreviewFragment.show(selectedIndex, groupInfo, pin.getGroupId().longValue() == groupInfo.getId(), (PreviewItem[]) previewItems.toArray(new PreviewItem[]{}));
        }

        @Override
        public void showPostPanel(GroupMediaSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            showGroupRouteFor(post, true);
        }

        @Override
        public void showPinPanel(GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            // The panel opens ANCHORED only for pinned pins. For other pins null is passed, and
            // focusPinFor() chooses the state.
            boolean isPinned = trackingManager.isPinned(pin.getId());
            focusPinFor(pin, false, isPinned ? SlidingUpPanelLayout.PanelState.ANCHORED : null, true);
        }

        @Override
        public void showDateFilter() {
            DateFilterPanel popup = new DateFilterPanel(requireContext(), actionSheetHost, new DateFilterPanel.DateRangeListener() {
                @Override
                public void onDateRangeSelected(long startDate, long endDate) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) {
                        return;
                    }
                    FilterItem dateItem = null;
                    // Only the first date filter found is removed, so at most one date filter is
                    // assumed to be present before the new one is added.
                    for (FilterItem item : mediaPanel.getSearchItems()) {
                        if (item.getType().equals(FilterItem.FilterType.TYPE_DATE)) {
                            dateItem = item;
                            break;
                        }
                    }
                    if (dateItem != null) {
                        mediaPanel.removeSearchItem(dateItem);
                    }


                    String startLabel = TimeUtils.formatDate(startDate, "MM.dd");
                    String endLabel = TimeUtils.formatDate(endDate, "MM.dd");
                    // The label is the two MM.dd values joined by a hyphen. The same start and end
                    // times are stored in the filter item for the query.
                    String label = startLabel + "-" + endLabel;
                    mediaPanel.addSearchItem(new FilterItem(label, startDate, endDate, true, true));

                    // The filters are applied again after the swap so the data follows the new
                    // date range at once.
                    applyFilters(15);
                }
            });
            popup.show(getView());
        }

        @Override
        public void showTrackingInfo(GroupMediaSlidingUpPanel panel, GroupMemberInfo member) {
            // The popup receives the fragment's savedState together with the chosen member.
            TrackingInfoPopup2 popup = new TrackingInfoPopup2(requireContext(), actionSheetHost, savedState, member);
            popup.showPopup(getView());
        }

        @Override
        public void toggleRoute(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            // Routes are looked up by id in routeMap. An id that is no longer there, for example
            // after a delete, is ignored.
            Route r = routeMap.get(route.getId());
            if (r == null) {
                return;
            }

            long id = r.getId();
            if (trackingManager.isHidden(id)) {
                hideRoute(r);
            } else {
                showRouteFor(r);
            }
        }

        @Override
        public void showRouteOnMap(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            Route r = routeMap.get(route.getId());
            if (r == null) {
                return;
            }

            // editingRoute keeps the instance from routeMap, not the one the panel passed in, so
            // later edits act on the fragment's own copy.
            editingRoute = r;

            pauseOverlay();

            // The route's own polylines are hidden while its editable copy is shown in
            // createRouteView, so the route is not drawn twice. routeLayers can hold several lines
            // for one route id, and a route with no entry is skipped.
            ArrayList<MapPolyline> layers = routeLayers.get(r.getId());
            if (layers != null) {
                for (MapPolyline line : layers) {
                    line.setVisible(false);
                }
            }

            createRouteView.clear();
            try {
                // If the stored color string throws NumberFormatException, the trace is printed
                // and the route is still loaded with the view's current color.
                createRouteView.setRouteColor(Color.parseColor(r.getColor()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            PinFilter.LatLngBoundsBuilder builder = new PinFilter.LatLngBoundsBuilder();
            ArrayList<GeoPoint> points = r.getPoints();
            GeoPoint[] geoPoints = new GeoPoint[points.size()];
            // One pass fills the point array for the editor and extends the camera bounds, so both
            // always cover the same points.
            for (int i = 0; i < points.size(); i++) {
                geoPoints[i] = points.get(i);
                builder.include(geoPoints[i]);
            }
            createRouteView.setRoutePoints(geoPoints);

            // Both values are assigned before updateActionBar() runs, so the action bar is rebuilt
            // with the route name and the new mode.
            pendingGroupName = r.getName();
            modeFlags = 8;
            updateActionBar();

            mediaPanel.hidePanel();

            // The camera moves only once the map controller exists. Without one, the route is
            // still loaded into the editor and the media panel is still hidden.
            if (map != null) {
                PinFilter bounds = builder.build();
                // The padding is one fifth of the map's shorter side. On a 1080 x 1920 view that
                // is 1080 / 5 = 216 pixels around the route bounds.
                int py = Math.min(mapView.getWidth(), mapView.getHeight());
                int padding = py / 5;
                map.animate(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            }
        }

        @Override
        public void shareRouteLink(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            Route r = routeMap.get(route.getId());
            if (r == null) {
                return;
            }

            GroupSharePopup popup = new GroupSharePopup(requireContext(), actionSheetHost, groupInfo, currentGroup, r, new GroupSharePopup.OnOthersClickListener() {

                @Override
                public void onOthersClicked() {

                    // The generic share goes through a chooser, so the user picks the target app
                    // each time. The text is the item's share link.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, r.getShareLink());
                    startActivity(Intent.createChooser(intent, getString(R.string.route_share_link_title)));
                }
            });
            popup.show4(getView());
        }

        @Override
        public void confirmDeleteRoute(GroupMediaSlidingUpPanel panel, Route route) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            Route r = routeMap.get(route.getId());
            if (r == null) {
                return;
            }

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_route_delete_title))
                    .setContentText(getString(R.string.alert_route_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            // The delete request sends the map's instance. The route passed to
                            // removeRoute() is the one the callback returns.
                            RouteShareApi.delete(r, new ChangeCallback<Route>() {
                                @Override
                                public void onResult(ApiError error, Route route) {
                                    // The delete result arrives after the dialog is gone, so the
                                    // fragment may already be detached. requireContext() and
                                    // getString() would then throw, so the callback returns early.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (error == null) {
                                        // The local map is updated before the panels are refreshed
                                        // so that neither panel still lists the deleted route.
                                        removeRoute(route);

                                        // The drawing source is drawingList when challengeSorted
                                        // is set and drawingMap otherwise. Routes come from
                                        // routeList when filterRoutes is set and routeMap
                                        // otherwise. Every delete path refreshes with the same
                                        // arguments.
                                        mediaPanel.refreshPanels(currentGroup, pinMap.values(), challengeSorted ? drawingList : drawingMap.values(), filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());
                                        chatPanel.refreshPanels(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_group_route_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        @Override
        public void confirmDeleteDrawing(GroupMediaSlidingUpPanel panel, Drawing drawing) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            Drawing d = drawingMap.get(drawing.getId());
            if (d == null) {
                return;
            }

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_drawing_delete_title))
                    .setContentText(getString(R.string.alert_drawing_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            DrawingShareApi.delete(d, new ChatItem<Drawing>() {

                                @Override
                                public void onResult(ApiError error, Drawing drawing) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (error == null) {
                                        removeDrawing(drawing);

                                        mediaPanel.refreshPanels(currentGroup, pinMap.values(), challengeSorted ? drawingList : drawingMap.values(), filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());
                                        chatPanel.refreshPanels(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_group_drawing_failed), error);
                                    }

                                }
                            });
                        }
                    }).show();
        }

        @Override
        public void shareDrawing(GroupMediaSlidingUpPanel panel, Drawing drawing) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            Drawing d = drawingMap.get(drawing.getId());
            if (d == null) {
                return;
            }

            GroupSharePopup popup = new GroupSharePopup(requireContext(), actionSheetHost, groupInfo, currentGroup, d, new GroupSharePopup.OnOthersClickListener() {

                @Override
                public void onOthersClicked() {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.drawing_share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, d.getShareLink());
                    startActivity(Intent.createChooser(intent, getString(R.string.drawing_share_link_title)));
                }
            });
            popup.show4(getView());
        }

        @Override
        public void toggleDrawing(GroupMediaSlidingUpPanel panel, Drawing drawing) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            // Drawings are resolved through drawingMap, so a drawing removed from the map makes
            // this toggle do nothing.
            Drawing d = drawingMap.get(drawing.getId());
            if (d == null) {
                return;
            }

            long id = d.getId();
            // The drawing's focused state in trackingManager decides whether its layer is removed
            // or shown.
            if (trackingManager.isFocused(id)) {
                removeDrawingLayer(d);
            } else {
                showDrawingFor(d);
            }
        }

        @Override
        public void togglePost(GroupMediaSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            // Unlike routes and drawings, the post is used directly and is not looked up in
            // postsById. Its active state chooses the branch.
            long id = post.getId();
            if (trackingManager.isActive(id)) {
                addCluster(post);
            } else {
                showGroupRouteFor(post, false);
            }
        }

        @Override
        public void sharePostLink(GroupMediaSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            GroupSharePopup popup = new GroupSharePopup(requireContext(), actionSheetHost, groupInfo, currentGroup, post, new GroupSharePopup.OnOthersClickListener() {

                @Override
                public void onOthersClicked() {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, post.getShareLink());
                    startActivity(Intent.createChooser(intent, getString(R.string.route_share_link_title)));
                }
            });
            popup.show4(getView());
        }

        @Override
        public void confirmDeletePost(GroupMediaSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_post_delete_title))
                    .setContentText(getString(R.string.alert_post_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            PostRepository.delete(post, new ChallengeCallback<GroupPost>() {
                                @Override
                                public void onResult(ApiError error, GroupPost post) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (error == null) {
                                        removePost(post);

                                        mediaPanel.refreshPanels(currentGroup, pinMap.values(), challengeSorted ? drawingList : drawingMap.values(), filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());
                                        chatPanel.refreshPanels(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                                        // The post panel closes only when it is open on the
                                        // deleted post. A panel showing another post, or none,
                                        // stays as it is.
                                        if (!postPanel.isHidden() && postPanel.getCurrentPost() != null && postPanel.getCurrentPost().equals(post)) {
                                            postPanel.hidePanel();
                                        }
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_post_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        @Override
        public void editPost(GroupMediaSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            // This fragment is passed as the host that starts the post editor.
            CreatePostContentFragment.startEditPost(GroupMapFragment.this, currentGroup, groupInfo, post);
        }

        @Override
        public void confirmDeletePin(GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            PointShareApi.delete(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError error, Pin p) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (error == null) {
                                        // The true flag is passed on to removePin() unchanged.
                                        removePin(p, true);

                                        mediaPanel.refreshPanels(currentGroup, pinMap.values(), challengeSorted ? drawingList : drawingMap.values(), filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());
                                        chatPanel.refreshPanels(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                                        // The pin panel closes only when it is showing the deleted
                                        // pin. The null check runs first because equals() is
                                        // called on the current pin.
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(p)) {
                                            pinPanel.hidePin();
                                        }
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), error);
                                    }
                                }
                            });
                        }
                    }).show();
        }

        @Override
        public void sharePin(GroupMediaSlidingUpPanel panel, Pin pin) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            GroupSharePopup popup = new GroupSharePopup(requireContext(), actionSheetHost, groupInfo, currentGroup, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, pin.getShareLink());
                    startActivity(Intent.createChooser(intent, getString(R.string.point_share_link_title)));
                }
            });
            popup.show4(getView());
        }

        @Override
        public void shareChallenge(GroupMediaSlidingUpPanel panel, Challenge challenge) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }

            GroupSharePopup popup = new GroupSharePopup(requireContext(), actionSheetHost, groupInfo, currentGroup, challenge, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, challenge.getShareLink());
                    startActivity(Intent.createChooser(intent, getString(R.string.share_link_title)));
                }
            });
            popup.show4(getView());
        }

        @Override
        public void focusPinFromPanel(GroupMediaSlidingUpPanel panel, Pin pin, GroupMedia media) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) {
                return;
            }
            focusPinFor(pin, false, null, true);
        }
    };

}
