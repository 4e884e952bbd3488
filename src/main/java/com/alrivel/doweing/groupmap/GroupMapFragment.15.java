package com.alrivel.doweing.groupmap;

import android.annotation.SuppressLint;
import android.location.Location;
import android.widget.ImageView;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.R;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Position;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ThreadChecker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    MapController map;
    SelectionTracker trackingManager;
    GroupInfo groupInfo;
    GroupBottomChatPanel chatPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    HashMap<Long, Member> memberMap = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();

    private FNMapView mapView;

    private ImageView imageView;
    private CreateTrackingView trackingView;
    private GroupPinSlidingUpPanel pinPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    private GroupPostSlidingUpPanel postPanel;
    private GroupChallengeSlidingUpPanel challengePanel;
    CacheManager cacheManager = CacheManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    private GroupViewManager groupViewManager = GroupViewManager.getInstance();

    private MarkerLayer challengeAdapter;

    private HashMap<Long, MapMarker> memberMarkers = new HashMap<>();
    private HashMap<Long, MapMarker> mediaMarkers = new HashMap<>();
    private MarkerLayer markerLayer;
    private HashMap<Long, MapMarker> activeMarkersById = new HashMap<>();
    /**
     * These threads are never started. They give the first interrupt call a target, so no null
     * check is needed.
     */
    private Thread challengeThread = new Thread();
    private Thread memberThread = new Thread();
    private ArrayList<MediaItem> memberItems = new ArrayList<>();
    private DetailDialogView chatPanelView;
    private DetailDialogView audioGuidePanel;
    private DetailDialogView challengeView;

    private CheckInListDialog infoPopup;

    int modeFlags = 1;

    /**
     * Returns null when there is no GPS fix and the account holder has no member entry or no
     * stored location.
     */
    private GeoPoint getCurrentCenter() {
        ThreadChecker.checkThread();

        Member user = memberMap.get(groupInfo.getAccountId());
        GeoPoint center = null;
        Position location = null;
        // Prefer the GPS fix; fall back to the member's last reported location.
        Location currentLocation = gpsManager.getLastKnownLocation();
        if (currentLocation != null) {
            location = Position.fromLocation(currentLocation);
        }
        if (location == null && user != null) {
            location = user.getLocation();
        }
        // Every call writes the chosen location back to the account holder's member entry,
        // including a fresh GPS fix.
        if (user != null && location != null) {
            updateMemberLocation(user, location);
        }
        if (location != null) {
            center = location.toMapPoint();
        }
        return center;
    }

    private void toggleMapType() {
        // The tag holds the drawable id currently shown. Any other tag leaves the map type and
        // icons unchanged. The street-view icon goes with map type 2 and the satellite icon with
        // type 1.
        if (imageView.getTag().equals(R.drawable.icon_img_satellite)) {
            imageView.setImageResource(R.drawable.icon_img_street_view);
            imageView.setTag(R.drawable.icon_img_street_view);
            map.setMapType(2);
            trackingView.setSwitchMapIcon(R.drawable.icon_img_street_view);
        } else if (imageView.getTag().equals(R.drawable.icon_img_street_view)) {
            imageView.setImageResource(R.drawable.icon_img_satellite);
            imageView.setTag(R.drawable.icon_img_satellite);
            map.setMapType(1);
            trackingView.setSwitchMapIcon(R.drawable.icon_img_satellite);
        }
    }

    private void collapseAllPanels() {
        pinPanel.hidePin();
        postPanel.hidePanel();
        clusterPanel.hidePanel();
        mediaPanel.hidePanel();
        chatPanel.hide();
    }

    /**
     * Each of these panel checks returns false while its view is still null.
     */
    private boolean isPinPanelShowing() {
        return audioGuidePanel != null && audioGuidePanel.isExpanded();
    }

    private boolean isChatPanelShowing() {
        return chatPanelView != null && chatPanelView.isExpanded();
    }

    private boolean isLoadingDialogShowing() {
        return infoPopup != null && infoPopup.isShowing();
    }

    private boolean isNorthUp() {
        // Only bit 0x20 is tested. With the initial flags of 1 this returns false.
        return (modeFlags & 0x20) == 32;
    }

    private boolean isMediaPanelShowing() {
        return challengeView != null && challengeView.isExpanded();
    }

    private boolean hasInactiveMember() {
        // An empty list gives false.
        for (MediaItem item : memberItems) {
            if (!groupViewManager.isVisible(item.owner.getId())) {
                return true;
            }
        }
        return false;
    }

    private void updateMemberClusters() {
        ThreadChecker.checkThread();

        // Cancels any earlier diff run so only the newest one should post changes. Interruption is
        // cooperative: a run already past its last check still publishes and posts its result.
        memberThread.interrupt();

        // The layer is captured now, so the posted update targets this layer even if markerLayer
        // is replaced later.
        final MarkerLayer layer = markerLayer;

        if (map != null && layer != null) {
            memberThread = new Thread(new Runnable() {
                @SuppressLint("UseSparseArrays")
                @Override
                public void run() {
                    ThreadChecker.Logger logger = ThreadChecker.getLogger();

                    Thread thisThread = Thread.currentThread();
                    final ArrayList<MapMarker> removeItems = new ArrayList<>();
                    final ArrayList<MapMarker> updateItems = new ArrayList<>();
                    final ArrayList<MapMarker> addItems = new ArrayList<>();
                    // The diff works on copies taken on the worker thread. Keys still left in
                    // oldMarkers after the loop are the markers to remove.
                    final HashMap<Long, MapMarker> oldMarkers = new HashMap<>(mediaMarkers);
                    HashMap<Long, MapMarker> oldMemberMarkers = new HashMap<>(memberMarkers);
                    HashMap<Long, MapMarker> newMarkers = new HashMap<>();
                    // Markers already shown are updated, new ones added; what is left over is removed.
                    Set<Map.Entry<Long, MapMarker>> markerEntrySet = oldMemberMarkers.entrySet();
                    for (Map.Entry<Long, MapMarker> entry : markerEntrySet) {
                        if (thisThread.isInterrupted()) {
                            logger.log(TAG, "memberCluster stop");
                            return;
                        }
                        Long key = entry.getKey();
                        MapMarker value = entry.getValue();
                        // Removing the key marks it as still present. For example, shown {1,2} and
                        // members {2,3} give update 2, add 3 and remove 1.
                        MapMarker oldMarker = oldMarkers.remove(key);
                        if (oldMarker != null) {
                            updateItems.add(value);
                        } else {
                            addItems.add(value);
                        }
                        newMarkers.put(key, value);
                    }
                    removeItems.addAll(oldMarkers.values());
                    // This is the last cancellation point. After it, the new map is always
                    // published and the change is always posted.
                    if (thisThread.isInterrupted()) {
                        logger.log(TAG, "memberCluster stop");
                        return;
                    }
                    // mediaMarkers is replaced here on the worker thread, before the layer itself
                    // is changed on the handler.
                    mediaMarkers = newMarkers;
                    refreshHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ThreadChecker.Logger logger = ThreadChecker.getLogger();

                            // Markers are removed, updated and added first, then notified once, so
                            // the layer refreshes once per run.
                            layer.removeMarkers(removeItems);
                            layer.updateMarkers(updateItems);
                            layer.addMarkers(addItems);
                            layer.notifyDataChanged();

                            logger.log(TAG, "memberCluster: removeItems: " + removeItems.size() +
                                    ", updateItems: " + updateItems.size() + ", addItems: " + addItems.size() +
                                    ", position: " + (updateItems.size() > 0 ? updateItems.get(0).getPosition() : null));
                        }
                    });
                    logger.log(TAG, "memberCluster process: " + addItems.size());
                }
            });
            memberThread.start();
        }
    }

    private void resetState() {
        ThreadChecker.checkThread();

        // The earlier filter run is interrupted before a new one starts, as in the member diff.
        challengeThread.interrupt();

        final MarkerLayer l = challengeAdapter;

        if (map != null && l != null) {
            // Markers, pinned ids, zoom and the visible-region filter are read here on the checked
            // thread. They are handed to the runnable as a snapshot.
            ArrayList<MapMarker> markers = new ArrayList<>(activeMarkersById.values());
            ArrayList<Long> pinnedIds = trackingManager.getPinnedIds();
            // Only a zoom strictly below 18.640644 counts as zoomed out; exactly that value does
            // not.
            boolean isZoomedOut = map.getCameraPosition().zoom < 18.640644;
            PinFilter filter = map.getProjection().getVisibleRegion().filter;
            challengeThread = new Thread(new PinClusterFilterRunnable(this, markers, pinnedIds, filter, l, isZoomedOut));
            challengeThread.start();
        }
    }
}
