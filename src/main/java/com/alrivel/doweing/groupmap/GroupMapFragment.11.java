package com.alrivel.doweing.groupmap;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.fnmapkit.CameraUpdate;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.MapUtils;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.CheckInPin;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MemberLocation;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.ShareTypeHelper;
import com.alrivel.doweing.challenge.TrackingSession;
import com.alrivel.doweing.challenge.callback.CheckInCallback;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupController;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.markers.PinOverlayRenderer;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.ClosableDetailView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.notification.NotificationAction;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map screen for one group. Members, pins, drawings, routes and challenges are kept in maps keyed
 * by id, and markers are built from those maps once a map controller exists. Most methods begin
 * with ThreadChecker.check().
 */
public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();
    MapController map;
    private MapController mapLayer;
    private CameraPosition cameraPosition;
    private MarkerLayer challengeAdapter;
    private MarkerLayer markerLayer;
    private GroupController groupController;
    SelectionTracker trackingManager;
    private CreateRouteView createRouteView;
    private CreateTrackingView trackingView;
    private FrameLayout autoTrackingLayout;
    private boolean chatExpanded;
    private boolean clusterPanelPending;
    private DetailDialogView challengeView;
    private GroupLocationSearchView locationSearchView;
    private TextView titleView;
    private DrawingHelper dataStore;
    private FNMapView mapView;
    private FNMapView mapFnViewSecondary;
    GroupInfo groupInfo;
    Group currentGroup;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    private GroupPost pendingCluster;
    GroupBottomChatPanel chatPanel;
    private GroupPostSlidingUpPanel postPanel;
    private GroupChallengeSlidingUpPanel challengePanel;
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GroupViewManager groupViewManager = GroupViewManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();
    private AppDataStore appDataStore = AppDataStore.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();
    HashMap<Long, Member> memberMap = new HashMap<>();
    /**
     * Holds every pin by id, including pins with no position and POST_PHOTO pins that never get a
     * marker.
     */
    HashMap<Long, Pin> pinMap = new HashMap<>();
    /**
     * Holds POST_PHOTO pins with a position. These pins get no marker in activeMarkersById.
     */
    private HashMap<Long, Pin> groupMarkerMap = new HashMap<>();
    HashMap<Long, Drawing> drawingMap = new HashMap<>();
    HashMap<Long, Route> routeMap = new HashMap<>();
    HashMap<Long, Challenge> challengeMap = new HashMap<>();
    private ArrayList<GroupMedia> attachments = new ArrayList<>();
    /**
     * Tracks check-in pins that already have a PinImageConnectionReceiver, so each pin id
     * registers only once.
     */
    HashMap<Long, Pin> groupMapItems = new HashMap<>();
    private HashMap<Long, MapMarker> activeMarkersById = new HashMap<>();
    private HashMap<Long, MemberLocation> lastLocationsById = new HashMap<>();
    private boolean isUpdating = false;
    /**
     * These focus ids are consumed by initMap. Each is cleared as soon as its item is found, so
     * the focus happens only once.
     */
    private Long focusPinId = null;
    private Long focusTrackId = null;
    private Long focusRouteId = null;
    private TrackingSession activeTrackingSession = null;
    /**
     * True while a forced zoom animation runs. Pan-only moves are skipped until the animation
     * finishes or is cancelled.
     */
    private boolean cameraAnimating = false;
    /**
     * Order matters here: marker layers are built before any marker is added, and all markers and
     * overlays exist before any focus or cluster is shown.
     */
    private void initMap(final MapController controller) {
        ThreadChecker.check();
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        MapSettings settings = controller.getSettings();
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomGesturesEnabled(false);
        createRouteView.attachMap(mapView, controller);
        trackingView.attachMap(mapView, controller);
        // Shown only while tracking runs in the background for this group's session
        autoTrackingLayout.setVisibility(
                trackingView.getTrackingState() != 0
                && trackingView.getVisibility() == 8
                && activeTrackingSession != null
                && activeTrackingSession.getId() == currentGroup.getId() ?
                        View.VISIBLE : View.GONE);
        // Camera fallback order is the saved position, then the current center, then a fixed
        // point, all at zoom 8.
        CameraPosition position = cameraPosition;
        if(position == null){
            GeoPoint center = getCurrentCenter();
            if(center == null){
                center = new GeoPoint(25.040038, 121.560245);
            }
            CameraPosition.CameraPositionBuilder builder;
            builder = new CameraPosition.CameraPositionBuilder();
            builder.setTarget(center);
            builder.setZoom(8.0F);
            position = builder.build();
        }
        controller.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        controller.setOnMapClickListener(mapClickListener);
        controller.setOnMapLongClickListener(mapLongClickListener);
        controller.setOnCameraMoveListener(cameraMoveListener);
        controller.setOnCameraIdleListener(cameraIdleListener);
        controller.setOnMarkerClickListener(markerClickListener);
        controller.setInfoWindowAdapter(infoWindowAdapter);
        challengeAdapter = new MarkerLayer(requireContext(), controller);
        challengeAdapter.setRenderer(new PinOverlayRenderer(requireContext(), controller, challengeAdapter));
        challengeAdapter.setClusterClickListener(clusterClickListener);
        challengeAdapter.setClusterItemClickListener(clusterItemClickListener);
        markerLayer = new MarkerLayer(requireContext(), controller);
        markerLayer.setRenderer(new PinOverlayRenderer(requireContext(), controller, markerLayer, false));
        markerLayer.setClusterClickListener(clusterClickListener);
        markerLayer.setClusterItemClickListener(clusterItemClickListener);
        // Members with no location get no marker. Clusters are updated once after the loop instead
        // of once per member.
        for (Member member : memberMap.values()) {
            MemberLocation point = member.getLocation();
            if(point != null){
                addMemberMarker(member, point, false);
            }
        }
        updateMemberClusters();
        Pin pinToFocus = null;
        // A pin can become the focus target even when it gets no marker, such as a POST_PHOTO pin
        // or a pin with no position.
        for (Pin pin : pinMap.values()) {
            if(focusPinId != null && focusPinId.longValue() == pin.getId()){
                focusPinId = null;
                pinToFocus = pin;
            }
            GeoPoint pos = pin.getPosition();
            if(pos != null && pin.getType() != PinType.POST_PHOTO){
                addPinMarker(pin, pos, false);
            }
        }
        // One refresh after the whole batch, because each addPinMarker call above passes
        // resetState=false.
        resetState();
        Drawing drawingToFocus = null;
        for (Drawing drawing : drawingMap.values()) {
            long id = drawing.getId();
            if(focusRouteId != null && focusRouteId == id){
                focusRouteId = null;
                drawingToFocus = drawing;
            }
            // A drawing is drawn only when trackingManager reports it focused or holding it. Other
            // drawings stay in drawingMap without an overlay.
            if(trackingManager.isFocused(id) || trackingManager.hasDrawing(id)){
                addDrawingOverlay(drawing, false);
            }
        }
        Route routeToFocus = null;
        for (Route route : routeMap.values()) {
            long id = route.getId();
            if(focusTrackId != null && focusTrackId == id){
                focusTrackId = null;
                routeToFocus = route;
            }
            // A route gets polylines only when trackingManager.isHidden or hasRoute is true for
            // its id.
            if(trackingManager.isHidden(id) || trackingManager.hasRoute(id)){
                addRoutePolylines(route, false);
            }
        }
        if(isNorthUp()){
            controller.setNorthUp(true);
        }
        // A cluster requested before the map was ready is shown now and then cleared.
        if(pendingCluster != null){
            showGroupRoute(pendingCluster, false);
            pendingCluster = null;
        }
        // Focus runs last so it sees every marker. It collapses the chat panel and opens the pin
        // panel collapsed.
        if(pinToFocus != null){
            focusPin(pinToFocus, false,
                    SlidingUpPanelLayout.PanelState.COLLAPSED, true);
        }
        if(drawingToFocus != null){
            focusDrawing(drawingToFocus);
        }
        if(routeToFocus != null){
            focusRoute(routeToFocus);
        }
        logger.log(TAG, "initMapFunction: memberSize()" + ": " + memberMap.values().size() + ", pinSize()" + ": " + pinMap.size());
    }
    /**
     * When map is null this does nothing. Worked case: a forced call at zoom 9 animates to the
     * target at zoom 15. A forced call at zoom 14 falls through to the plain pan check.
     */
    private void animateToPosition(GeoPoint position, boolean forceAnimate){
        ThreadChecker.check();
        MapController controller = map;
        if(controller == null){
            return;
        }
        CameraPosition lastPosition = controller.getCameraPosition();
        CameraUpdate update = null;
        MapController.CameraCallback callback = null;
        // A forced move also zooms in when the current zoom is out of range; otherwise only pan when the target moved
        if(forceAnimate && (lastPosition.zoom < 11.0F
                || lastPosition.zoom > 19.0F)){
            // Both onCancel and onFinish clear the flag. If either left it set, every later pan
            // would be blocked.
            cameraAnimating = true;
            update = CameraUpdateFactory.newLatLngZoom(position, 15.0F);
            callback = new MapController.CameraCallback() {
                @Override
                public void onCancel() {
                    cameraAnimating = false;
                }
                @Override
                public void onFinish() {
                    cameraAnimating = false;
                }
            };
        }else if(!cameraAnimating && MapUtils.distanceBetween(lastPosition.target, position) > 1.0){
            update = CameraUpdateFactory.newLatLng(position);
        }
        if(update != null){
            if(callback != null){
                map.animateCameraWithCallback(update, callback);
            }else{
                map.animateCamera(update);
            }
        }
    }
    /**
     * Requires layer.pin to be non-null and of type SPEED_CAM, otherwise it throws
     * IllegalArgumentException. When the media panel is not showing it returns without drawing.
     */
    private void showSpeedCamInfo(MediaItem layer, float speed){
        ThreadChecker.check();
        Pin pin = layer.pin;
        if(pin == null){
            throw new IllegalArgumentException("pin == null");
        }
        if(pin.getType() != PinType.SPEED_CAM){
            throw new IllegalArgumentException("pin is not speed cam");
        }
        if(!isMediaPanelShowing()){
            return;
        }
        GroupViewManager.showSpeedCam(requireContext(), layer, mapLayer, speed);
        // challengeView must be a ClosableDetailView here, or the cast throws ClassCastException.
        ClosableDetailView detailView = (ClosableDetailView) challengeView;
        detailView.showDetail(pin, mapFnViewSecondary, GroupViewManager.getLastLocations(lastLocationsById, groupInfo.getGroupId()), speed);
    }
    private void registerPinReceiver(Pin pin) {
        // Only CheckInPin instances register, and only the first time their id is seen.
        if(pin instanceof CheckInPin && groupMapItems.get(pin.getId()) == null){
            groupMapItems.put(pin.getId(), pin);
            ConnectionReceiver.notifyConnectionState(requireContext(), new PinImageConnectionReceiver(this, pin));
        }
    }
    /**
     * Null arguments throw, while a missing map is a silent no-op. If a marker already exists for
     * the id, it is left untouched, including its position. updatePin is the path that moves it.
     */
    private void addPinMarker(Pin pin, GeoPoint position, boolean resetState){
        ThreadChecker.check();
        if(pin == null){
            throw new IllegalArgumentException("pin == null");
        }
        if(position == null){
            throw new IllegalArgumentException("position == null");
        }
        MapController controller = map;
        if(controller == null){
            return;
        }
        long id = pin.getId();
        MapMarker marker = activeMarkersById.get(id);
        if(marker == null){
            marker = new MapMarker(pin, position);
            // A pinned or point-tracked pin starts hidden, and the adapter marks it selected or
            // highlighted instead.
            if(trackingManager.isPinned(id)){
                marker.setVisible(false);
                challengeAdapter.setSelected(marker, true);
            }
            if(trackingManager.hasPoint(id)){
                marker.setVisible(false);
                challengeAdapter.setHighlighted(marker, true);
            }
            activeMarkersById.put(id, marker);
            // Batch callers pass false and refresh once at the end.
            if(resetState){
                resetState();
            }
        }
    }
    /**
     * Stores the new pin data. If no marker exists yet, one is added, unless the pin is
     * POST_PHOTO. An existing marker takes the new pin, and moves only when updateMarker is true.
     */
    private void updatePin(Pin pin, GeoPoint position, boolean updateMarker, boolean resetState){
        ThreadChecker.check();
        if(pin == null){
            throw new IllegalArgumentException("pin == null");
        }
        if(position == null){
            throw new IllegalArgumentException("position == null");
        }
        MapController controller = map;
        MarkerLayer adapter = challengeAdapter;
        if(controller == null || adapter == null){
            return;
        }
        long id = pin.getId();
        pinMap.remove(id);
        pinMap.put(id, pin);
        MapMarker marker = activeMarkersById.get(id);
        if(marker == null){
            if(pin.getType() != PinType.POST_PHOTO){
                addPinMarker(pin, position, false);
            }else{
                groupMarkerMap.put(pin.getId(), pin);
            }
        }else{
            marker.setPin(pin);
            if(updateMarker){
                marker.setLatLng(position);
            }
            // Here resetState only controls re-adding the marker to the adapter. The refresh below
            // always runs.
            if(resetState){
                adapter.addMarker(marker);
            }
        }
        resetState();
    }
    /**
     * Only the first certificate's image is used as the large icon. The id is reserved before
     * loading, so both action intents and the shown notification share it.
     */
    private void showPinNotification(Pin pin, String title, String message){
        ArrayList<Certificate> certificates = pin.getCertificates();
        Certificate certificate = certificates.size() > 0 ?
                certificates.get(0) : null;
        int notificationId = notificationManager.nextId();
        PendingIntent later = NotificationManager.createLaterIntent(requireContext(), notificationId);
        PendingIntent checkin = NotificationManager.createCheckInIntent(requireContext(), notificationId, pin.getId(), groupInfo.getGroupId());
        NotificationAction[] actions = new NotificationAction[]{
                new NotificationAction(getString(R.string.btn_later), later),
                new NotificationAction(getString(R.string.title_check_in), checkin),
        };
        if(certificate != null){
            utilHelper.displayItemWithListener(certificate, new ImageView(requireContext()), new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
                @Override
                public void onLoadingComplete(Certificate certificate, ImageView view, Bitmap bitmap, boolean isLoadBySelf) {
                    // The notification is shown from the complete or failed callback. The failed
                    // path shows it without a bitmap.
                    notificationManager.showWithActions(notificationId, false, title, message, bitmap, null, actions);
                }
                @Override
                public void onLoadingCancelled(Certificate certificate, ImageView view, boolean isLoadBySelf) {
                }
                @Override
                public void onLoadingFailed(Certificate certificate, ImageView view, boolean isLoadBySelf) {
                    notificationManager.showWithActions(notificationId, false, title, message, null, null, actions);
                }
                @Override
                public void onLoadingStarted(Certificate certificate, ImageView view, boolean isLoadBySelf) {

                }
            }, null);
        }else{
            notificationManager.showWithActions(notificationId, false, title, message, null, null, actions);
        }
    }
    /**
     * A null map is a silent no-op. Removing the pinned pin also clears the pinned state and the
     * route overlay.
     */
    private void removePinMarker(Pin pin, boolean resetState){
        ThreadChecker.check();
        if(pin == null){
            throw new IllegalArgumentException("pin == null");
        }
        MapController controller = map;
        if(controller == null){
            return;
        }
        long id = pin.getId();
        MapMarker marker = activeMarkersById.remove(id);
        if(marker != null){
            if(trackingManager.isPinned(id)){
                trackingManager.removePinned(id);
                clearRouteOverlay();
            }
            if(resetState){
                resetState();
            }
        }
    }
    /**
     * When posAccurate is false, no API call is made and only the failure path runs. Either way
     * the toast always shows, the pending notice is cleared, and the event is recorded. The system
     * notification is shown only while MainActivity is not in the foreground.
     */
    private void checkIn(Pin pin, boolean posAccurate, Bitmap bitmap) {
        // A null place name becomes an empty string in the ${PLACE} substitution.
        String placeName = pin.getPlaceName() != null ? pin.getPlaceName() : "";
        final String successMessage = getString(R.string.msg_auto_check_in_success)
                .replace("${PLACE}", placeName);
        final String failMessage = getString(R.string.msg_check_in_failed);
        // The id and intent are fixed before the async call, so the callback reuses them.
        final int notificationId = notificationManager.nextId();
        final PendingIntent intent = NotificationManager.createPinIntent(requireActivity(), currentGroup.getId(), pin.getId());
        if(posAccurate){
            PointShareApi.shareCheckIn(pin, ShareTypeHelper.fromValue(ShareTypeHelper.values[1]),
                    new CheckInCallback<Pin>() {
                        @Override
                        public void onResult(ApiError error, Pin pin, CommentItem comment) {
                            ThreadChecker.check();
                            String message = error == null ? successMessage : failMessage;
                            ToastHelper.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                            if(appDataStore.hasPendingNotice()){
                                appDataStore.clearPendingNotice();
                            }
                            appDataStore.recordEvent(AppDataStore.DownloadType.CHECK_IN, message);
                            if(!MainActivity.isForeground()){
                                notificationManager.show(notificationId, false, pin.getPlaceName(), message, bitmap, intent);
                            }
                            // The pin panel is refreshed with the returned pin only if it is
                            // visible.
                            if(!pinPanel.isHidden()){
                                pinPanel.updatePinDetails(pin, memberMap.values());
                                pinPanel.updateMembers(pin, memberMap.values());
                                pinPanel.updateCheckInState(pin);
                            }
                            // On success the speed-cam entry for this pin is removed. The member
                            // id taken from comment drives both the name lookup and the background
                            // task. An unknown member gives an empty name.
                            if (error == null){
                                removeSpeedCamById(pin.getId());
                                Member member = memberMap.get(comment.getId());
                                String memberName = member != null ? member.getDisplayName() : "";
                                String log = memberName + " 在「"
                                        + pin.getPlaceName() + "」自動簽到 ["
                                        + pin.getId() + "]";
                                startBackgroundTask(currentGroup.getId(), comment.getId(), log);
                            }
                        }
                    });
        }else{
            ToastHelper.makeText(requireContext(),
                    getString(R.string.msg_check_in_failed), Toast.LENGTH_SHORT).show();
            if(appDataStore.hasPendingNotice()){
                appDataStore.clearPendingNotice();
            }
            appDataStore.recordEvent(AppDataStore.DownloadType.CHECK_IN, failMessage);
            if(!MainActivity.isForeground()){
                notificationManager.show(notificationId, false, pin.getPlaceName(), failMessage, bitmap, intent);
            }
        }
    }
    /**
     * A null pin is ignored. The camera moves when animate is true or when the pin is off screen.
     * A null or HIDDEN state leaves every panel as it is.
     */
    private void focusPin(Pin pin, boolean animate, SlidingUpPanelLayout.PanelState state, boolean collapseChat){
        ThreadChecker.check();
        if(pin == null){
            return;
        }
        long id = pin.getId();
        trackingManager.setPinned(id);
        GeoPoint position = pin.getPosition();
        if(position != null && (animate || isPointOffScreen(position))){
            animateToPosition(position, animate);
        }
        if(state != null && state != SlidingUpPanelLayout.PanelState.HIDDEN){
            pinPanel.showPin(pin, memberMap.values(), state);
            // Closing the media or cluster panel sets chatExpanded or clusterPanelPending,
            // recording that the panel was open.
            if(!mediaPanel.isHidden()){
                chatExpanded = true;
                mediaPanel.hidePanel();
            }
            if(!clusterPanel.isHidden()){
                clusterPanelPending = true;
                clusterPanel.hidePanel();
            }
            if(!postPanel.isHidden()){
                postPanel.hidePanel();
            }
            if(!challengePanel.isHidden()){
                challengePanel.hidePanel();
            }
        }
        // The chat collapses only when asked and when it is expanded.
        if(collapseChat && chatPanel.isExpanded()){
            chatPanel.collapse();
        }
    }
    /**
     * The pin always goes into pinMap. Only a shown pin with a position becomes a marker and is
     * registered with dataStore. A POST_PHOTO pin goes to groupMarkerMap instead.
     */
    private void addPinToMap(Pin pin, boolean showPin, boolean notifyAdded, boolean resetState) {
        ThreadChecker.check();
        if(pin == null){
            throw new IllegalArgumentException("pin == null");
        }
        pinMap.put(pin.getId(), pin);
        if(showPin){
            GeoPoint position = pin.getPosition();
            if(position != null){
                if(pin.getType() != PinType.POST_PHOTO){
                    addPinMarker(pin, position, resetState);
                    dataStore.register(pin);
                }else{
                    groupMarkerMap.put(pin.getId(), pin);
                }
            }
        }
        if(notifyAdded){
            onPinAdded(pin);
        }
    }
    /**
     * A challenge with the same id replaces the earlier one. No map object is drawn here.
     */
    private void addChallenge(Challenge challenge){
        ThreadChecker.check();
        if(challenge == null){
            throw new IllegalArgumentException("challenge == null");
        }
        challengeMap.put(challenge.getId(), challenge);
    }
    /**
     * Does nothing when changePanel is false. Otherwise it hides the other panels the same way
     * focusPin does, recording the media and cluster panels that were open.
     */
    private void updateChallenge(Challenge challenge, boolean changePanel){
        if(changePanel){
            challengePanel.setChallenge(challenge, memberMap.values());
            if(!mediaPanel.isHidden()){
                chatExpanded = true;
                mediaPanel.hidePanel();
            }
            if(!clusterPanel.isHidden()){
                clusterPanelPending = true;
                clusterPanel.hidePanel();
            }
            if(!pinPanel.isHidden()){
                pinPanel.hidePin();
            }
        }
    }
    /**
     * A null cluster is ignored. Otherwise the cluster is passed to trackingManager.removeFeature.
     */
    private void addCluster(GroupPost cluster){
        ThreadChecker.check();
        if(cluster == null){
            return;
        }
        trackingManager.removeFeature(cluster);
    }
}
