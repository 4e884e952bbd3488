package com.alrivel.doweing.groupmap2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.challenge.Account;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.DrawingShareApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.callback.ChangeCallback;
import com.alrivel.doweing.challenge.callback.ChatItem;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.fragment.group.DateFilterPanel;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupAddPopup;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupSharePopup;
import com.alrivel.doweing.fragment.group.PinMediaItem;
import com.alrivel.doweing.fragment.group.TrackingInfoPopup2;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.item.GroupMemberInfo;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Map screen for one group. It keeps members, pins, chats, drawings, routes and posts in maps
 * keyed by id, and drives the map and the sliding panels from them.
 */
public class GroupMapFragment extends BaseFragment {

    // shared singletons
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();

    // data container
    HashMap<Long, Member> members = new HashMap<>();
    /**
     * Pins, drawings and routes use insertion-ordered maps, so values() hands the panels their
     * items in the order they were added.
     */
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<>();
    HashMap<Long, Chat> chats = new HashMap<>();

    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();
    LinkedHashMap<Long, Route> routes = new LinkedHashMap<>();
    HashMap<Long, GroupPost> mediaMap = new HashMap<>();

    /**
     * Filtered lists used in place of the full map values when showRoutes or showDrawings is true.
     */
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();

    Account loginAccount;
    private Account currentAccount;
    GroupInfo currentGroup;

    private Bundle savedState;

    // map operator

    private DrawingHelper circleController;
    SelectionTracker routeManager;
    private Route editingRoute;

    // view
    private ImageView imageView;

    private AutoScaler contentHost;

    private FNMapView mapView;
    MapController map;
    /**
     * One route id can own several polylines. They are looked up here to hide or show a route as a
     * whole.
     */
    private MultiValueMap<Long, MapPolyline> markerCache = new MultiValueMap<>();

    // ui controller
    private GroupLocationSearchView locationSearchView;

    private RelativeLayout bottomLayout;

    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    private DrawingToolBar drawingToolBar;
    private CreateRouteView createRouteView;

    // current data
    int mapMode = 1;

    /**
     * Mirrors the last showPins value received from the media panel filter.
     */
    private boolean pinsLoaded = false;
    private boolean drawingFilterOn = false;

    // bottom panel filter
    boolean showRoutes = false;
    boolean showDrawings = false;

    private String actionBarTitle;
    private Long focusRouteId = null;

    /**
     * Bridge between the media panel and the map. Visibility and selection queries are answered by
     * routeManager, and actions act on the id-keyed maps of this fragment.
     */
    private GroupMediaSlidingUpPanel.GroupMediaListener mediaListener = new GroupMediaSlidingUpPanel.GroupMediaListener() {

        @Override
        public void onDateFilterClicked() {
            new DateFilterPanel(requireContext(), contentHost, new DateFilterPanel.DateRangeListener() {
                @Override
                public void onDateRangeSelected(long startDate, long endDate) {
                    // The main-thread check comes first, then the attachment check. The picker can
                    // report after the fragment is detached, and mediaPanel and requireContext()
                    // must not be used then.
                    ThreadChecker.check();
                    if (!isAdded()) {
                        return;
                    }
                    // Only one date filter is kept at a time. The old date chip is removed before
                    // the new one is added, so picking a new range replaces it instead of
                    // stacking.
                    FilterItem existingDate = null;
                    for (FilterItem item : mediaPanel.getSearchItems()) {
                        if (item.getType().equals(FilterItem.FilterType.TYPE_DATE)) {
                            existingDate = item;
                            break;
                        }
                    }
                    if (existingDate != null) {
                        mediaPanel.removeSearchItem(existingDate);
                    }

                    // Both ends use month.day only, so the label carries no year. For example, 1
                    // March to 15 March reads "03.01-03.15", and the same days in another year
                    // read the same.
                    String startDateStr = TimeUtils.format(startDate, "MM.dd");
                    String endDateStr = TimeUtils.format(endDate, "MM.dd");
                    existingDate = new FilterItem(startDateStr + "-" + endDateStr, startDate, endDate, true, true);
                    mediaPanel.addSearchItem(existingDate);

                    applyFilters(7);
                }
            }).show(getView());

        }

        @Override
        public void onAddClicked() {
            new GroupAddPopup(requireContext(), contentHost, addPopupListener).show(getView());
        }

        @Override
        public void onMemberClicked(GroupMediaSlidingUpPanel source, GroupMemberInfo info) {
            // The popup receives savedState as held by this fragment, together with the clicked
            // member's info.
            new TrackingInfoPopup2(requireContext(), contentHost, savedState, info).show(getView());
        }

        // Route, pin, drawing and post shown and selected state comes from routeManager, so the
        // panel and the map agree.
        @Override
        public boolean isRouteShown(long id) {
            return routeManager.isRouteShown(id);
        }

        @Override
        public Long getSelectedPinId() {
            return routeManager.getSelectedPinId();
        }

        @Override
        public boolean isPostShown(long id) {
            return routeManager.isPostShown(id);
        }

        @Override
        public Long getSelectedRouteId() {
            return routeManager.getSelectedRouteId();
        }

        @Override
        public boolean isChallengeShown(long id) {
            return false;
        }

        @Override
        public Long getSelectedChallengeId() {
            return null;
        }

        @Override
        public boolean isDrawingShown(long id) {
            return routeManager.isDrawingShown(id);
        }

        @Override
        public Long getSelectedPostId() {
            return routeManager.getSelectedPostId();
        }

        @Override
        public Long getSelectedDrawingId() {
            return routeManager.getSelectedDrawingId();
        }

        @Override
        public boolean isPinShown(long id) {
            return routeManager.isPinShown(id);
        }

        @Override
        public void onChallengeClicked(GroupMediaSlidingUpPanel source, Challenge challenge) {}

        @Override
        public void onChallengeShareClicked(GroupMediaSlidingUpPanel source, Challenge challenge) {

        }

        @Override
        public void onChallengeDeleteClicked(GroupMediaSlidingUpPanel source, Challenge challenge) {

        }

        @Override
        public void onChallengeVisibilityClicked(GroupMediaSlidingUpPanel source, Challenge challenge) {

        }

        @Override
        public void onChallengeEditClicked(GroupMediaSlidingUpPanel source, Challenge challenge) {

        }

        @Override
        public void onPostClicked(GroupMediaSlidingUpPanel source, GroupPost groupPost) {

        }

        @Override
        public void onPostShareClicked(GroupMediaSlidingUpPanel source, GroupPost groupPost) {

        }

        @Override
        public void onPostDeleteClicked(GroupMediaSlidingUpPanel source, GroupPost groupPost) {

        }

        @Override
        public void onPostVisibilityClicked(GroupMediaSlidingUpPanel source, GroupPost groupPost) {

        }

        @Override
        public void onPostEditClicked(GroupMediaSlidingUpPanel source, GroupPost groupPost) {

        }

        @Override
        public void onPinMediaPreviewClicked(GroupMediaSlidingUpPanel source, Pin pin, GroupMedia selected,
                                             PinMediaItem[] items) {
            // Callbacks from the panel can run after the fragment is detached. Every handler here
            // returns early in that case.
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            ArrayList<PreviewItem> previewItems = new ArrayList<>();
            int startIndex = -1;

            for (int i = 0; i < items.length; i++) {
                GroupMedia media = items[i].getMedia();
                // Each label carries a 1-based position for display. For example, the third of
                // five items gets the suffix " (3/5)".
                String timeText = TimeUtils.format(media.getTime(), "yyyy-MM-dd HH:mm")
                        + " (" + (i + 1) + "/" + items.length + ")";
                // The uploader may not be in the members map, for example after leaving the group.
                // The preview then gets a null name instead of failing.
                Member member = members.get(items[i].getMemberId());
                String name;
                if (member != null) {
                    name = member.getName();
                } else {
                    name = null;
                }
                PreviewItem item = new PreviewItem(i,
                        name,
                        timeText,
                        items[i].getMediaUrl(),
                        items[i].getPreviewUrl(),
                        media,
                        false);
                previewItems.add(item);

                // Selection is matched with equals() and the loop does not stop at a match, so if
                // several items equal the selected media, the last one wins. If none matches,
                // startIndex stays -1 and is passed to the preview as it is.
                if (media.equals(selected)) {
                    startIndex = i;
                }
            }
            // The viewer counts as leader only when the pin's creator id equals the logged-in user
            // id. loginAccount must already be set when a preview is opened.
            boolean isLeader = pin.getCreatorId().longValue() == loginAccount.getUserId();

            // The items are passed as an array in list order, so startIndex refers to the same
            // positions.
            PreviewFragment.show(startIndex, loginAccount, isLeader, previewItems.toArray(new PreviewItem[0]));
        }

        @Override
        public void onFilterChanged(boolean showDrawings,
                                    boolean showPins,
                                    boolean showRoutes,
                                    boolean showMedia,
                                    long drawingId,
                                    long routeId,
                                    ArrayList<String> types) {
            // The last requested pin visibility is kept in pinsLoaded, and that stored value is
            // what goes to loadMapData.
            pinsLoaded = showPins;
            loadMapData(7,
                    showDrawings,
                    pinsLoaded,
                    showRoutes,
                    showMedia,
                    drawingId,
                    routeId,
                    types);
        }

        @Override
        public void onPinClicked(GroupMediaSlidingUpPanel source, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            drawPinInfo(pin);
            // The pin's info is drawn before the media panel is hidden.
            mediaPanel.hidePanel();
        }

        @Override
        public void onPinMediaClicked(GroupMediaSlidingUpPanel source, Pin pin, GroupMedia groupMedia) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            drawPinInfo(pin, false, null, true);
        }

        @Override
        public void onPinLocateClicked(GroupMediaSlidingUpPanel source, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            // A pin already shown on the map opens its panel anchored. Otherwise no state is
            // forced and drawPinInfo chooses.
            boolean showed = routeManager.isPinShown(pin.getId());
            drawPinInfo(pin, false, showed ? SlidingUpPanelLayout.PanelState.ANCHORED : null, true);
        }

        @Override
        public void onPinDeleteClicked(GroupMediaSlidingUpPanel source, final Pin pin) {
            ThreadChecker.check();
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
                                public void onResult(ApiError error, Pin pin) {

                                    // The delete result arrives after the dialog and a network
                                    // call, when the fragment may be detached. It returns early
                                    // because requireContext() and the panels are not usable then.
                                    if (!isAdded()) {
                                        return;
                                    }

                                    // On success the local data is updated first. Both panels are
                                    // then rebuilt from the same collections, so the list and the
                                    // chat references stay consistent.
                                    if (error == null) {
                                        removePin(pin, true);
                                        // When showDrawings or showRoutes is set, the panel gets
                                        // the filtered lists instead of every drawing or route in
                                        // the maps.
                                        mediaPanel.setData(
                                                currentGroup,
                                                pins.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                showRoutes ? routeList : routes.values(),
                                                mediaMap.values(),
                                                members.values());
                                        chatPanel.setData(members.values(),
                                                chats.values(),
                                                pins,
                                                drawings,
                                                routes,
                                                mediaMap);
                                        // The pin panel is closed only if it is open and showing
                                        // the pin that was just deleted. Other pins stay on
                                        // screen.
                                        if (!pinPanel.isPanelHidden()) {
                                            Pin currentPin =
                                                    pinPanel.getCurrentPin();
                                            if (currentPin != null && currentPin.equals(pin)) {
                                                pinPanel.hidePanel();
                                            }
                                        }
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(),
                                                getString(R.string.msg_delete_group_pin_failed),
                                                error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        @Override
        public void onPinShareClicked(GroupMediaSlidingUpPanel source, final Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            // "Others" opens the system chooser with a plain-text send intent that carries the
            // pin's share URL.
            new GroupSharePopup(requireContext(), contentHost, loginAccount, currentGroup, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, pin.getShareUrl());
                    // The chooser lets the user pick any app that accepts plain text, with the
                    // link title as subject.
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.point_share_link_title)));
                }
            }).show(getView());
        }

        @Override
        public void onRouteEditClicked(GroupMediaSlidingUpPanel source, final Route original) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            // The route is read again by id from the local map instead of using the panel's
            // object. If it is no longer held, for example after a delete, the click does nothing.
            final Route route = routes.get(original.getId());
            if (route == null) {
                return;
            }

            // The route is recorded as the one being edited, and its drawn polylines are hidden.
            // Without that, the editor's copy would be drawn over the old one.
            editingRoute = route;
            hideMapOverlays();

            // A route may have no cached polylines, in which case nothing is hidden.
            ArrayList<MapPolyline> cache = markerCache.get(route.getId());
            if (cache != null) {
                for (MapPolyline polyline : cache) {
                    polyline.setVisible(false);
                }
            }

            createRouteView.reset();
            // A malformed hex color throws NumberFormatException. That is caught so editing still
            // opens, only without the route color applied.
            try {
                createRouteView.setRouteColor(Color.parseColor(route.getColor()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // One pass copies the points into the array for the editor and also feeds the bounds
            // used for the camera fit below.
            PinFilter.LatLngBoundsBuilder builder = new PinFilter.LatLngBoundsBuilder();
            ArrayList<GeoPoint> routePoints = route.getPoints();
            GeoPoint[] points = new GeoPoint[routePoints.size()];
            for (int j = 0; j < routePoints.size(); j++) {
                points[j] = routePoints.get(j);
                builder.include(points[j]);
            }
            // The editor receives the same points, in the same order, as the stored route.
            createRouteView.setRoutePoints(points);

            // Title and mode are assigned first so they are already in place when the action bar
            // is refreshed.
            actionBarTitle = route.getName();
            mapMode = 8;
            refreshActionBar();

            // The media panel is hidden while the route editor is active.
            mediaPanel.hidePanel();

            // get best fit
            if (map != null) {
                PinFilter filter = builder.build();
                // Bounds padding is one fifth of the smaller map side. For example, a 1080x1920
                // view gives 216 px. The camera move is skipped while the map is not ready.
                int reference = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;

                map.moveCamera(CameraUpdateFactory.newLatLngBounds(filter, reference));

            }
        }

        @Override
        public void onRouteShareClicked(GroupMediaSlidingUpPanel source, Route route) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            final Route target = routes.get(route.getId());
            if (target == null) {
                return;
            }

            new GroupSharePopup(requireContext(), contentHost, loginAccount, currentGroup, target, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_link_title));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, target.getShareUrl());
                    // The link shared is the one on the locally held route.
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.route_share_link_title)));
                }
            }).show(getView());
        }

        @Override
        public void onRouteDeleteClicked(GroupMediaSlidingUpPanel source, final Route route) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            // The route is resolved from the local map by id. A route the fragment no longer holds
            // cannot be deleted from here.
            final Route target = routes.get(route.getId());
            if (target == null) {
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
                            RouteShareApi.delete(target, new ChangeCallback<Route>() {
                                @Override
                                public void onResult(ApiError error, Route route) {

                                    if (!isAdded()) {
                                        return;
                                    }

                                    // deleteRoute gets the route returned by the server call, not
                                    // the local target.
                                    if (error == null) {
                                        deleteRoute(route);
                                        mediaPanel.setData(
                                                currentGroup,
                                                pins.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                showRoutes ? routeList : routes.values(),
                                                mediaMap.values(),
                                                members.values());
                                        chatPanel.setData(members.values(),
                                                chats.values(),
                                                pins,
                                                drawings,
                                                routes,
                                                mediaMap);
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(),
                                                getString(R.string.msg_delete_group_route_failed),
                                                error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        @Override
        public void onRouteVisibilityClicked(GroupMediaSlidingUpPanel source, Route route) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            // The visibility toggle acts on the locally held route, not on the object passed in by
            // the panel.
            final Route original = routes.get(route.getId());
            if (original == null) {
                return;
            }

            long id = original.getId();

            // This toggles route visibility: a shown route has its markers removed, otherwise they
            // are drawn.
            if (routeManager.isRouteShown(id)) {
                removeRouteMarker(original);
            } else {
                showRouteMarker(original);
            }

        }

        @Override
        public void onDrawingDeleteClicked(GroupMediaSlidingUpPanel source, Drawing drawing) {

            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            // Like routes, drawings are looked up by id and ignored when they are not held
            // locally.
            final Drawing target = drawings.get(drawing.getId());
            if (target == null) {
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
                            DrawingShareApi.delete(target, new ChatItem<Drawing>() {
                                @Override
                                public void onResult(ApiError error, Drawing chatItem) {

                                    if (!isAdded()) {
                                        return;
                                    }

                                    if (error == null) {
                                        // The drawing returned by the delete call is removed
                                        // locally before both panels are refreshed.
                                        deleteDrawing(chatItem);
                                        mediaPanel.setData(
                                                currentGroup,
                                                pins.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                showRoutes ? routeList : routes.values(),
                                                mediaMap.values(),
                                                members.values());
                                        chatPanel.setData(members.values(),
                                                chats.values(),
                                                pins,
                                                drawings,
                                                routes,
                                                mediaMap);
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(),
                                                getString(R.string.msg_delete_group_drawing_failed),
                                                error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        @Override
        public void onDrawingVisibilityClicked(GroupMediaSlidingUpPanel source, Drawing drawing) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }

            Drawing target = drawings.get(drawing.getId());
            if (target == null) {
                return;
            }

            long id = target.getId();

            // This toggles drawing visibility: a shown drawing is unhighlighted, otherwise it is
            // highlighted.
            if (routeManager.isDrawingShown(id)) {
                unhighlightDrawing(target);
            } else {
                highlightDrawing(target);
            }
        }

        @Override
        public void onDrawingShareClicked(GroupMediaSlidingUpPanel source, Drawing drawing) {
            ThreadChecker.check();
            if (!isAdded()) {
                return;
            }
            // The share target comes from the local map, so the shared URL is the one held by this
            // fragment.
            final Drawing target = drawings.get(drawing.getId());
            if (target == null) {
                return;
            }

            new GroupSharePopup(requireContext(), contentHost, loginAccount, currentGroup, target, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.drawing_share_link_title));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, target.getShareUrl());
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.drawing_share_link_title)));
                }
            }).show(getView());
        }
    };

}
