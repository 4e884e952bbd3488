package com.alrivel.doweing.groupmap2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.LatLng;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.ClosableDetailView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PostRepository;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.callback.GroupCallback;
import com.alrivel.doweing.challenge.callback.ItemCallback;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.page.pin.create.MapPinFactory;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.KeyedCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    private ImageView imageView;
    private FrameLayout contentFrame;
    private MarkerLayer cameraMarkerLayer;
    private MarkerLayer commentLayer;
    private Vibrator vibrator;
    MapPinFactory groupSettings;
    private MapOverlay mapOverlay;
    private Bundle savedState;
    SelectionTracker routeManager;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private DetailDialogView checkInView;
    private DetailDialogView audioGuideView;
    private DetailDialogView speedCamView;
    private CheckInListDialog dialog;
    GroupInfo currentGroup;
    private Group currentAccount;
    private GroupPost currentSettings;
    private DrawingHelper circleController;
    private AutoScaler contentHost;
    private RelativeLayout bottomLayout;
    private ArrayList<Pin> memberList;
    private FNMapView mapView;
    private GroupPinSlidingUpPanel pinPanel;
    private GroupMedia activeGroup;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    MapController map;
    GroupBottomChatPanel chatPanel;
    private RelativeLayout rootLayout;

    private AccountManager sessionManager2 = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();

    HashMap<Long, Member> members = new HashMap<>();
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<>();
    HashMap<Long, Chat> chats = new HashMap<>();
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();
    LinkedHashMap<Long, Route> routes = new LinkedHashMap<>();
    HashMap<Long, GroupPost> mediaMap = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private ArrayList<GroupMedia> mediaList = new ArrayList<>();
    HashMap<Long, Pin> activeMembers = new HashMap<>();

    private HashMap<Long, MapMarker> clusterItems = new HashMap<>();
    private HashMap<Long, MapMarker> chatMarkers = new HashMap<>();
    private HashMap<Long, MapMarker> pinMarkers = new HashMap<>();
    private HashMap<Long, MapOverlay> clusterMap = new HashMap<>();
    private KeyedCache<Long, MapPolyline> markerCache = new KeyedCache<>();

    /*
     *  Cluster area.
     */
    private Thread clusterThread = new Thread();
    private ArrayList<MediaItem> firstSearchList = new ArrayList<>();

    int mapMode = 1;
    boolean showRoutes = false;
    boolean showDrawings = false;

    private void focusDrawing(Drawing drawing) {
        ThreadChecker.check();
        if (drawing == null) {
            return;
        }
        hideMapOverlays();
        long drawingId = drawing.getId();
        routeManager.selectDrawing(drawingId);
        if (map != null) {
            LatLng origin = drawing.getOriginCorner();
            LatLng firstCorner = drawing.getFirstCorner();
            LatLng secondCorner = drawing.getSecondCorner();
            // The fourth corner completes the parallelogram opposite the origin corner
            LatLng oppositeCorner = new LatLng(firstCorner.latitude + (secondCorner.latitude - origin.latitude),
                    secondCorner.longitude - (origin.longitude - firstCorner.longitude));
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(origin);
            builder.include(firstCorner);
            builder.include(secondCorner);
            builder.include(oppositeCorner);
            LatLngBounds bounds = builder.build();
            // Padding 0 fits all four corners exactly to the map edges.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
        }
    }

    private void refreshDrawingsView(ArrayList<Drawing> drawings) {
        ThreadChecker.check();
        ThreadChecker.Logger log = ThreadChecker.getLogger();

        if (drawings == null) {
            throw new IllegalArgumentException("drawings == null");
        }
        // The collections passed in are not used for the panel; showDrawings and showRoutes choose
        // between the filtered lists and all stored values.
        Collection<Drawing> focused = showDrawings ? drawingList : this.drawings.values();
        Collection<Route> mapRoutes = showRoutes ? routeList : this.routes.values();
        mediaPanel.setData(currentGroup, pins.values(), focused, mapRoutes, mediaMap.values(), members.values());

        // The argument is used only for this size log.
        log.debug(TAG, "refreshSearchRoutesView: routeSize(): " + drawings.size());
    }

    private void refreshRoutesView(ArrayList<Route> routes) {
        ThreadChecker.check();
        ThreadChecker.Logger log = ThreadChecker.getLogger();

        if (routes == null) {
            throw new IllegalArgumentException("routes == null");
        }

        // Same selection as refreshDrawingsView, so both refreshes give the panel identical data.
        Collection<Drawing> focused = showDrawings ? drawingList : this.drawings.values();
        Collection<Route> mapRoutes = showRoutes ? routeList : this.routes.values();
        mediaPanel.setData(currentGroup, pins.values(), focused, mapRoutes, mediaMap.values(), members.values());

        log.debug(TAG, "refreshSearchRoutesView: routeSize(): " + routes.size());
    }

    private void clearOverlay() {
        if (mapOverlay != null) {
            // The field is nulled after clearing, so a second call does nothing.
            mapOverlay.clear();
            mapOverlay = null;
        }
    }

    private void dismissConfirmDialog() {
        ThreadChecker.check();

        if (speedCamView != null) {
            if (speedCamView.isShowing()) {
                ((ClosableDetailView) speedCamView).dismiss();
            }
            // The field is dropped even when the dialog was not showing, so a later call starts
            // from null.
            speedCamView = null;
        }
    }

    private void destroyMap() {
        ThreadChecker.check();
        ThreadChecker.Logger log = ThreadChecker.getLogger();
        // Marker caches are emptied along with the map, so markers are built again for the next
        // map instead of reusing old ones.
        map = null;
        commentLayer = null;
        cameraMarkerLayer = null;
        clusterItems.clear();
        chatMarkers.clear();
        pinMarkers.clear();
        clusterMap.clear();
        markerCache.clear();

        log.debug(TAG, "destroyMapFunction");
    }

    /**
     * Returns a new list each call; with no current settings it is empty, never null.
     */
    private ArrayList<Drawing> collectDrawings() {
        ArrayList<Drawing> drawings = new ArrayList<>();
        GroupPost settings = currentSettings;
        if (settings != null) {
            for (ContentItem item : settings.getContentItems()) {
                // Non-Drawing content items are skipped; collectMembers and collectRoutes filter
                // the same items by Pin and Route.
                if (item.getValue() instanceof Drawing) {
                    drawings.add((Drawing) item.getValue());
                }
            }
        }
        return drawings;
    }

    private ArrayList<Pin> collectMembers() {
        ArrayList<Pin> pins = new ArrayList<>();
        GroupPost settings = currentSettings;
        if (settings != null) {
            for (ContentItem item : settings.getContentItems()) {
                if (item.getValue() instanceof Pin) {
                    pins.add((Pin) item.getValue());
                }
            }
        }
        return pins;
    }

    private ArrayList<Route> collectRoutes() {
        ArrayList<Route> routes = new ArrayList<>();
        GroupPost settings = currentSettings;
        if (settings != null) {
            for (ContentItem item : settings.getContentItems()) {
                if (item.getValue() instanceof Route) {
                    routes.add((Route) item.getValue());
                }
            }
        }
        return routes;
    }

    /**
     * Prefers the last GPS fix over the member's stored location; returns null when neither
     * exists.
     */
    private LatLng resolveCurrentPoint() {
        ThreadChecker.check();
        // currentGroup must be set before this is called.
        Member user = members.get(currentGroup.getMemberId());
        Location location = gpsManager.getLastKnownLocation();
        LatLng mapPoint;
        GeoPoint geoPoint = (location != null) ? GeoPoint.fromLocation(location) : null;
        if ((geoPoint == null) && (user != null)) {
            geoPoint = user.getLocation();
        }
        // The stored member location is overwritten with whichever point was chosen, even when
        // that point came from the member itself.
        if ((user != null) && (geoPoint != null)) {
            updateMemberLocation(user, geoPoint);
        }
        mapPoint = (geoPoint != null) ? geoPoint.toMapPoint() : null;
        return mapPoint;
    }

    private void toggleMapType() {
        // The tag must already hold one of the two drawables; a null tag throws here, and any
        // other tag leaves the map unchanged.
        boolean isSatellite = imageView.getTag()
                .equals(R.drawable.icon_img_satellite);
        if (isSatellite) {
            imageView
                    .setImageResource(R.drawable.icon_img_street_view);

            // The tag is updated together with the icon because the next toggle reads the tag, not
            // the image.
            imageView.setTag(R.drawable.icon_img_street_view);
            // Map type 2 goes with the street view icon and type 1 with the satellite icon;
            // createTrackingView is switched to the same icon.
            map.setMapType(2);
            createTrackingView.setSwitchMapIcon(R.drawable.icon_img_street_view);
        } else if (imageView
                .getTag()
                .equals(R.drawable.icon_img_street_view)) {
            imageView.setImageResource(R.drawable.icon_img_satellite);
            imageView.setTag(R.drawable.icon_img_satellite);
            map.setMapType(1);
            createTrackingView.setSwitchMapIcon(R.drawable.icon_img_satellite);
        }
    }

    final void hidePanels() {
        pinPanel.hidePin();
        clusterPanel.hidePanel();
        mediaPanel.hidePanel();
        chatPanel.hide();
    }

    final void hideBottomLayout() {
        bottomLayout.setVisibility(View.GONE);
    }

    private boolean isLoadingDialogShowing() {
        return (audioGuideView != null) && audioGuideView.isShowing();
    }

    private boolean isProgressDialogShowing() {
        return (checkInView != null) && checkInView.isShowing();
    }

    private boolean isDialogShowing() {
        return (dialog != null) && dialog.isShowing();
    }

    private boolean isFlagSet() {
        // True when bit 0x20 (32) of mapMode is set; the starting mode 1 does not have it.
        return ((mapMode & 0x20) == 32);
    }

    private boolean isConfirmDialogShowing() {
        return (speedCamView != null) && speedCamView.isShowing();
    }

    private boolean hasUnsettledItems() {
        // Returns true at the first item viewManager rejects; an empty list gives false.
        for (MediaItem mediaItem : firstSearchList) {
            if (!viewManager.isValid(mediaItem.data.getData())) {
                return true;
            }
        }
        return false;
    }

    private void restartMemberCluster() {
        ThreadChecker.check();

        // Stops any earlier diff pass first; the initial field is an unstarted Thread, so the
        // first call interrupts nothing harmful.
        clusterThread.interrupt();
        // Captured locally so the posted UI step uses the layer seen now, even if destroyMap()
        // later nulls commentLayer.
        final MarkerLayer layer = commentLayer;

        if ((map != null) && (layer != null)) {
            clusterThread = new Thread(new Runnable() {
                @SuppressLint("UseSparseArrays")
                @Override
                public void run() {
                    ThreadChecker.Logger log = ThreadChecker.getLogger();
                    Thread thread = Thread.currentThread();
                    final ArrayList<MapMarker> updateItems = new ArrayList<>();
                    final ArrayList<MapMarker> insertItems = new ArrayList<>();
                    // Works on copies of both maps, so the background loop never iterates the live
                    // fields while they may be replaced.
                    HashMap<Long, MapMarker> oldItems = new HashMap<>(chatMarkers);
                    HashMap<Long, MapMarker> chatItems = new HashMap<>(clusterItems);
                    HashMap<Long, MapMarker> newItems = new HashMap<>();

                    // Diffs by key: ids present before and now are updated, new ids are inserted,
                    // and ids left in oldItems are removed afterwards.
                    for (Map.Entry<Long, MapMarker> entry : chatItems.entrySet()) {
                        if (thread.isInterrupted()) {
                            log.debug(TAG, "memberCluster stop");
                            return;
                        }
                        long key = entry.getKey();
                        MapMarker marker = entry.getValue();
                        // remove() also drops the key from oldItems, so after the loop oldItems
                        // holds only the markers to delete.
                        if (oldItems.remove(key) != null) {
                            updateItems.add(marker);
                        } else {
                            insertItems.add(marker);
                        }
                        newItems.put(key, marker);
                    }

                    final ArrayList<MapMarker> removeItems = new ArrayList<>(oldItems.values());

                    // Checked again before publishing, so an interrupted pass never replaces
                    // chatMarkers with a stale result.
                    if (thread.isInterrupted()) {
                        log.debug(TAG, "memberCluster stop");
                        return;
                    }

                    // Published before the layer changes run, so a following pass diffs against
                    // this result.
                    chatMarkers = newItems;

                    // The layer is touched only inside this posted runnable, never on the worker
                    // thread.
                    blinkHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ThreadChecker.Logger log = ThreadChecker.getLogger();
                            // Removals go first, then updates, then inserts, then one refresh for
                            // the whole batch.
                            layer.removeMarkers(removeItems);
                            layer.updateMarkers(updateItems);
                            layer.insertMarkers(insertItems);
                            layer.refresh();
                            log.debug(TAG, "memberCluster: removeItems: " + removeItems.size()
                                    + ", updateItems: " + updateItems.size()
                                    + ", addItems: " + insertItems.size()
                                    + ", position: " + ((updateItems.size() > 0) ? updateItems.get(0).getPosition() : null));
                        }
                    });

                    log.debug(TAG, "memberCluster process: " + insertItems.size());
                }
            });

            clusterThread.start();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1:
                    // Stepping i back after remove() keeps the element that shifted into slot i
                    // from being skipped.
                    for (int i = 0; i < mediaList.size(); i++) {
                        // Earlier GroupMember entries are dropped before the upload, so a new pick
                        // replaces them instead of adding to them.
                        if (mediaList.get(i) instanceof GroupMember) {
                            mediaList.remove(i);
                            i--;
                        }
                    }
                    String[] locationFilePaths = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                    ArrayList<File> locationFiles = new ArrayList<>();
                    for (String locationFilePath : locationFilePaths) {
                        locationFiles.add(new File(locationFilePath));
                    }
                    DrawingExporter.uploadMedia(locationFiles.toArray(new File[0]), new GroupCallback() {
                        @Override
                        public void onResult(ApiError error, ArrayList<GroupMedia> locations) {
                            // On error nothing is added and sendPendingPhotos() is not called, so
                            // the entries removed above stay removed.
                            if (error != null) {
                                return;
                            }
                            for (GroupMedia location2 : locations) {
                                // Only GroupMember results are kept; other GroupMedia types
                                // returned by the upload are ignored.
                                if (location2 instanceof GroupMember) {
                                    mediaList.add(location2);
                                }
                            }
                            sendPendingPhotos();
                        }
                    });
                    break;
                case 2:
                    // Same in-place removal as request 1, here for Certificate entries.
                    for (int i = 0; i < mediaList.size(); i++) {
                        if (mediaList.get(i) instanceof Certificate) {
                            mediaList.remove(i);
                            i--;
                        }
                    }
                    String[] certificateFilePaths = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                    ArrayList<File> certificateFiles = new ArrayList<>();
                    for (String certificateFilePath : certificateFilePaths) {
                        certificateFiles.add(new File(certificateFilePath));
                    }
                    DrawingExporter.uploadMedia(certificateFiles.toArray(new File[0]), new GroupCallback() {
                        @Override
                        public void onResult(ApiError error, ArrayList<GroupMedia> certificates) {
                            if (error != null) {
                                return;
                            }
                            for (GroupMedia certificate : certificates) {
                                // Only Certificate results are kept from the upload.
                                if (certificate instanceof Certificate) {
                                    mediaList.add(certificate);
                                }
                            }
                            sendPendingPhotos();
                        }
                    });
                    break;
                case 99:
                    // -1 is returned when the extra is absent, so only ids of 0 or more trigger a
                    // reload.
                    long reloadGroup = data.getLongExtra("EXTRA_POST_SAVE", -1L);
                    if (reloadGroup > -1L) {
                        PostRepository.getPost(reloadGroup, new ItemCallback<GroupPost>() {
                            @Override
                            public void onResult(ApiError error, GroupPost settings) {
                                ThreadChecker.check();
                                if (error != null) {
                                    return;
                                }
                                // Only the field is replaced; nothing here redraws from the new
                                // settings.
                                currentSettings = settings;
                            }
                        });
                    }
            }
        }
    }

    @Override
    public void navigateBack() {
        handleBackPress(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout scaling is computed against a 1080 x 1920 reference size.
        contentHost = new AutoScaler(requireContext(), 1080, 1920, 0);
        vibrator = (Vibrator) requireActivity()
                .getSystemService(Context.VIBRATOR_SERVICE);

        circleController = new DrawingHelper();
        circleController.setRadius(20.0F);
        circleController.setListener(circleListener);
        groupSettings = new MapPinFactory(activeGroup);
        // The saved state is kept for use after onCreate returns.
        savedState = savedInstanceState;
        // Needs mapSelectionListener to exist already, since the tracker is built with it.
        routeManager = new SelectionTracker(mapSelectionListener);
    }
}
