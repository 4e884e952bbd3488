/*
 * Shows a group challenge on a map: mission pins, live member positions, one search pin and a
 * dashed route from a single selected mission to the user's own marker, plus the mission pager,
 * mission list, sharing sheet and action bar around the map. Member and mission data live in
 * id-keyed maps that outlive the view. Marker maps and the three MarkerLayer instances exist only
 * between onMapReady and destroyMapFunction, and most map-dependent methods return early while map
 * is null. Incoming member and mission lists are diffed against what is loaded, and re-clustering
 * runs on background threads that post their results back through blinkHandler on the main looper.
 * SelectionTracker holds selected member ids and highlighted mission ids, and selectionListener
 * turns each change into marker state, while session callbacks and a repeating handler tick keep
 * member positions, speed and blink state current.
 */
package com.alrivel.doweing.action.map;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmapkit.CameraUpdate;
import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.MapUtils;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.Dash;
import com.zenlavik.fnmapkit.model.Gap;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.Marker;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.AchievementCache;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.challenge.NodeFactory;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.UserLocation;
import com.alrivel.doweing.challenge.callback.CurrentGroup;
import com.alrivel.doweing.challenge.listener.GroupListener;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.fragment.group.AchievementsDialog;
import com.alrivel.doweing.fragment.group.BadgeDialog;
import com.alrivel.doweing.fragment.group.CertificateDialog;
import com.alrivel.doweing.fragment.group.GroupChallengeMissionViewPager;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupView;
import com.alrivel.doweing.fragment.group.MemberPopup;
import com.alrivel.doweing.fragment.group.MissionListView;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.geofence.GeofenceListener;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.item.ChallengeAdapter;
import com.alrivel.doweing.fragment.group.item.SharingItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.markers.PinOverlayRenderer;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.sharing.listener.GroupChangeListener;
import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupChallengeMapFragment extends BaseFragment {
    /**
     * Also used by MissionsClusterTask and MissionsClusterDoneTask in this package for their trace
     * logs.
     */
    static final String TAG = GroupChallengeMapFragment.class.getSimpleName();

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager sharingManager = AccountManager.getInstance();
    /**
     * Created in onCreate. It scales the inflated views and the route line's width, dash and gap.
     */
    private AutoScaler screenAdapter;

    private GroupInfo challenge;
    private Group3 group;
    private Challenge challengeData;
    private GpsManager locationManager = GpsManager.getInstance();

    /**
     * Group members by user id, filled by refreshMembersView. destroyMapFunction leaves this map
     * alone, so initMapFunction can rebuild markers from each member's stored location after the
     * view is recreated.
     */
    private HashMap<Long, Member> members = new HashMap<>();
    /**
     * Missions whose highlight one map tap cleared and the next tap restores. Null when nothing is
     * stashed.
     */
    private List<MissionProxy> pendingMissions;

    /**
     * Every mission handed to refreshMissionsView, with or without a marker. initMapFunction
     * creates mission markers from it once the map is ready.
     */
    private HashMap<Long, MissionProxy> missionsById = new HashMap<>();
    /**
     * Markers of members that have a location, by user id. Cleared in destroyMapFunction.
     */
    private HashMap<Long, MapMarker> memberMarkers = new HashMap<>();
    /**
     * Member markers as of the last published diff pass. refreshMemberClusters compares against it
     * to split current markers into add, update and remove lists.
     */
    private HashMap<Long, MapMarker> previousMemberMarkers = new HashMap<>();
    private HashMap<Long, MapMarker> missionMarkers = new HashMap<>();
    /**
     * Latest live location per user from the session listener. The blink tick reads speeds from
     * here, and focusMember prefers it over the member's stored location.
     */
    private HashMap<Long, UserLocation> memberLocations = new HashMap<>();
    /**
     * Threads of the latest clustering passes. Each refresh interrupts the previous thread before
     * starting a new one, and the initial unstarted Thread gives the first interrupt call a
     * non-null target.
     */
    private Thread missionsClusterThread = new Thread();
    private Thread memberClusterThread = new Thread();
    /**
     * Collect dialogs opened on geofence entry, by mission id, so leaving the area can dismiss the
     * matching one.
     */
    private HashMap<Long, BadgeDialog> openDialogs = new HashMap<>();

    private RelativeLayout functionLayout;
    private ImageView positionImage;
    private FrameLayout showAllMemberButton;
    private FrameLayout positionButton;
    private FrameLayout searchLocButton;
    private FrameLayout mapSwitchButton;
    private FrameLayout positionSharingButton;
    private ImageView mapSwitchImage;
    private ImageView positionSharingImage;
    GroupChallengeMissionViewPager missionPager;
    private FNMapView mapView;
    private DrawingHelper nearbyNotifier;
    /**
     * True while the show-all camera animation runs. It keeps that animation's own camera move
     * from bringing the show-all button back.
     */
    private boolean showingAll = false;

    private MapController map;
    /**
     * Camera saved in onDestroyView. initMapFunction restores it when the view is created again.
     */
    private CameraPosition lastCameraPosition;

    private MarkerLayer missionsCluster;
    private MarkerLayer membersCluster;
    private MarkerLayer searchCluster;
    /**
     * Created on the first route draw, then only its points change until it is removed.
     */
    private MapPolyline routeLine;
    /**
     * The single search pin, or null. showSearchPin replaces it and clearSearchPin removes it.
     */
    private MapMarker selectedSearchMarker;

    private GroupView sharingSheet;

    private GroupLocationSearchView locationSearchView;

    private RecyclerView missionList;
    private ChallengeAdapter listAdapter;

    /**
     * Bit set of the STATE_ flags below, starting with only the show-all bit. The hide bit is set
     * while a gesture moves the camera and cleared on camera idle. The follow bit tracks
     * follow-my-location mode.
     */
    private int mapState = STATE_SHOW_ALL_ACTION_BAR;
    private static final int STATE_FOLLOW_MODE          = 0x04;
    private static final int STATE_HIDE_ACTION_BAR      = 0x02;
    private static final int STATE_SHOW_ALL_ACTION_BAR  = 0x01;

    /**
     * Flipped on every blink tick and applied to the heading blink of moving members.
     */
    private boolean blinkState = false;

    /**
     * Missions to focus once loaded, as given to open. initMapFunction clears this only after
     * finding all of them, and showMission focuses a single pending id as soon as that mission
     * arrives.
     */
    private List<Long> focusMissionIds = null;
    /**
     * One-shot flag: the first focusMission call after opening shows the collect dialog and clears
     * it.
     */
    private boolean showMissionDialogOnLoad = false;
    /**
     * Set while moveCamera's zoom-in animation runs. Plain pans are skipped meanwhile so they do
     * not cut it short.
     */
    private boolean animatingToPosition = false;

    /**
     * Selected ids are member user ids and highlighted ids are mission ids. selectionListener
     * applies each change to the member or mission layer.
     */
    private SelectionTracker selection;

    /**
     * Toggled by the navigation item of a NameNode section. It picks that item's label and is the
     * value the bingo item reports as complete.
     */
    private boolean allMissionsCollapsed = false;

    private MissionListView missionListPanel;

    /**
     * Runs once the map is ready. It places the camera, wires the map listeners, builds the three
     * marker layers, and creates markers for members and missions loaded while the map was absent.
     */
    private void initMapFunction(MapController map) {
        ThreadChecker.assertMainThread();
        ThreadChecker.Trace logger = ThreadChecker.startTrace();

        MapSettings settings = map.getSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setCompassEnabled(false);
        settings.setMapToolbarEnabled(false);

        CameraUpdate cameraUpdate;
        // The camera is chosen in this order: the position saved when the view was destroyed, the
        // bounds of all missions with a position, the user's own position at zoom 8, and finally a
        // fixed coordinate.
        CameraPosition cameraPosition = this.lastCameraPosition;
        if (cameraPosition == null) {
            PinFilter.LatLngBoundsBuilder boundsBuilder = new PinFilter.LatLngBoundsBuilder();
            boolean hasPin = false;
            for (MissionProxy p : this.challengeData.getMissions()) {
                GeoPoint center = p.getPosition();
                if (center != null) {
                    hasPin = true;
                    boundsBuilder.include(center);
                }
            }

            if (hasPin) {
                PinFilter bounds = boundsBuilder.build();
                // Padding is a fifth of the shorter map side. For example, a 1080 by 1920 view
                // gets 1080 / 5 = 216 around the pins.
                int padding = Math.min(this.mapView.getWidth(), this.mapView.getHeight()) / 5;
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            } else {
                // getMyPosition may already put the own marker into memberMarkers. Its re-cluster
                // returns early because the layers do not exist yet, and refreshMemberClusters
                // below places it.
                GeoPoint center = getMyPosition();
                if (center == null) {
                    // Fixed center, used only when there are no mission pins and no own location.
                    center = new GeoPoint(25.040038, 121.560245);
                }

                CameraPosition.CameraPositionBuilder positionBuilder = new CameraPosition.CameraPositionBuilder();
                positionBuilder.target(center);
                positionBuilder.zoom(8.0f);
                cameraPosition = positionBuilder.build();
                cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            }
        } else cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);

        map.moveCamera(cameraUpdate);

        // Tap, camera-start, camera-idle and marker-tap events drive selection, action bar state
        // and re-clustering.
        map.setOnMapClickListener(this.mapClickListener);
        map.setOnCameraMoveStartedListener(this.cameraMoveStartListener);
        map.setOnCameraIdleListener(this.cameraIdleListener);
        map.setOnMapTapListener(this.markerClickListener);

        // Separate layers keep missions, members and the search pin apart, so each can be
        // re-clustered or cleared on its own. All three share clusterItemClickListener.
        this.missionsCluster = new MarkerLayer(requireContext(), map);
        this.missionsCluster.setRenderer(new PinOverlayRenderer(requireContext(), map, this.missionsCluster, false));
        this.missionsCluster.setOnClusterItemClickListener(this.clusterItemClickListener);

        this.membersCluster = new MarkerLayer(requireContext(), map);
        this.membersCluster.setRenderer(new PinOverlayRenderer(requireContext(), map, this.membersCluster, false));
        this.membersCluster.setOnClusterItemClickListener(this.clusterItemClickListener);

        this.searchCluster = new MarkerLayer(requireContext(), map);
        this.searchCluster.setRenderer(new PinOverlayRenderer(requireContext(), map, this.searchCluster, false));
        this.searchCluster.setOnClusterItemClickListener(this.clusterItemClickListener);

        // Members already loaded get markers without per-marker clustering. The single
        // refreshMemberClusters call below covers them all, including an own marker added by
        // getMyPosition, since addMemberMarker skips ids that already have one.
        for (Member m : this.members.values()) {
            UserLocation p = m.getLocation();
            if (p != null) {
                addMemberMarker(m, p, false);
            }
        }

        refreshMemberClusters();

        // Collects the loaded missions named in focusMissionIds while mission markers are created.
        // A mission without a position can still be focused but gets no marker.
        List<MissionProxy> focusMissions = new ArrayList<>();
        for (MissionProxy m : this.missionsById.values()) {
            if (this.focusMissionIds != null) {
                for (Long id : this.focusMissionIds) {
                    if (id == m.getId()) focusMissions.add(m);
                }
            }

            GeoPoint center = m.getPosition();
            if (center != null) {
                addMissionMarker(m, center, false);
            }
        }

        // Pending ids are dropped only when every one was found. For example, ids [5, 9] with only
        // 5 loaded focus mission 5 and keep the list, so showMission can still react when a single
        // pending id arrives.
        if (this.focusMissionIds != null) {
            if (this.focusMissionIds.size() == focusMissions.size()) {
                this.focusMissionIds = null;
            }
        }

        refreshMissionClusters();
        if (isFollowMode()) {
            map.setFollowMyLocation(true);
        }

        // foreFocus false moves the camera only when the target is off screen, so a restored or
        // bounds-fitted camera is not overridden for a visible mission.
        if (focusMissions.size() == 1) {
            focusMission(focusMissions.get(0), false);
        } else if (focusMissions.size() > 1) {
            focusMissions(focusMissions, false);
        }

        logger.log(TAG, "initMapFunction" +
                ": memberSize(): " + this.members.values().size() +
                ", missionSize(): " + this.missionsById.size());
    }

    /**
     * Centers the map on point. An animated request from a zoom outside 11 to 19 zooms to 15 with
     * a callback. Otherwise the camera pans at the current zoom, and only when the target is more
     * than 1.0 from the current center by MapUtils.distance.
     */
    private void moveCamera(GeoPoint point, boolean animate) {
        ThreadChecker.assertMainThread();

        MapController map = this.map;
        if (map == null) return;

        CameraPosition cameraPos = map.getCameraPosition();

        CameraUpdate cameraUpdate = null;
        MapController.CancelableCallback callback = null;
        // For example, animate at zoom 8 goes to zoom 15 and sets animatingToPosition until the
        // animation finishes or is cancelled. The same call at zoom 13 falls through to a plain
        // pan.
        if (animate && (cameraPos.zoom < 11.0f || cameraPos.zoom > 19.0f)) {
            this.animatingToPosition = true;
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(point, 15.0f);
            callback = new MapController.CancelableCallback() {
                @Override
                public void onCancel() {
                    animatingToPosition = false;
                }

                @Override
                public void onFinish() {
                    animatingToPosition = false;
                }
            };
        } else if (!this.animatingToPosition && MapUtils.distance(cameraPos.target, point) > 1.0d) {
            // Pans are skipped while the zoom-in animation still runs, so a follow update from
            // updateMemberPosition does not cancel it.
            cameraUpdate = CameraUpdateFactory.newLatLng(point);
        }

        if (cameraUpdate != null) {
            if (callback != null) map.animateCamera(cameraUpdate, callback);
            else map.animateCamera(cameraUpdate);
        }
    }

    // add MissionMarker
    private void addMissionMarker(MissionProxy mission, GeoPoint position, boolean clusterNow) {
        // Creates a mission marker only if none exists for the id, so an existing marker keeps its
        // old position. Throws on a null mission or position, and does nothing while the map is
        // absent.
        ThreadChecker.assertMainThread();

        if (mission == null) {
            throw new IllegalArgumentException("mission == null");
        }

        if (position == null) {
            throw new IllegalArgumentException("position == null");
        }

        MapController map = this.map;
        if (map == null) return;

        long missionId = mission.getId();
        MapMarker missionMarker = this.missionMarkers.get(missionId);
        if (missionMarker == null) {
            missionMarker = new MapMarker(mission, position);
            // A mission already highlighted starts hidden and selected in the layer, the same
            // state onHighlightedChanged gives markers that existed when they were highlighted.
            if (this.selection.isHighlighted(missionId)) {
               missionMarker.setVisible(false);
               this.missionsCluster.setSelected(missionMarker, true);
            }

            this.missionMarkers.put(missionId, missionMarker);

            // Callers adding many markers pass false and re-cluster once at the end.
            if (clusterNow) {
                refreshMissionClusters();
            }
        }
    }

    /**
     * Highlights every given mission and shows them. With more than one positioned mission the
     * camera animates to their bounds, otherwise the single position is handled as in
     * focusMission. foreFocus forces the move and makes it animated.
     */
    private void focusMissions(List<MissionProxy> missions, boolean foreFocus) {
        ThreadChecker.assertMainThread();

        if (missions == null) return;

        PinFilter.LatLngBoundsBuilder boundsBuilder = new PinFilter.LatLngBoundsBuilder();
        GeoPoint position = null;
        // filledPoints counts missions with a position. With three pins the camera fits their
        // bounds, with one it centers on that pin when forced or off screen, and with none it
        // stays put.
        int filledPoints = 0;

        ArrayList<Long> missionIds = new ArrayList<>(missions.size());
        for (MissionProxy m : missions) {
            missionIds.add(m.getId());
            GeoPoint p = m.getPosition();
            if (p != null) {
                boundsBuilder.include(p);
                position = p;
                ++filledPoints;
            }
        }

        // Changes come back through onHighlightedChanged, which hides and selects the matching
        // mission markers and re-clusters.
        this.selection.setHighlighted(missionIds);

        MapController map = this.map;
        if (filledPoints > 1) {
            PinFilter bounds = boundsBuilder.build();
            int padding = Math.min(this.mapView.getWidth(), this.mapView.getHeight()) / 5;
            if (map != null) map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        } else if (position != null) {
            if (foreFocus || isOutOfView(position)) {
                moveCamera(position, foreFocus);
            }
        }

        this.missionListPanel.scrollToIds(missionIds);
    }

    /**
     * Highlights one mission, moves the camera to it when forced or off screen, and points the
     * pager and list panel at its id.
     */
    private void focusMission(MissionProxy mission, boolean foreFocus) {
        ThreadChecker.assertMainThread();

        if (mission == null) return;

        long missionId = mission.getId();
        this.selection.setHighlighted(missionId);

        GeoPoint position = mission.getPosition();
        if (position != null) {
            if (foreFocus || isOutOfView(position)) {
                moveCamera(position, foreFocus);
            }
        }

        // scroll missionPager currentItem to focusMission
        this.missionPager.setCurrentMission(missionId);
        this.missionListPanel.scrollToId(missionId);

        // The dialog requested by open appears once, for the first mission focused after opening.
        // Its collect callback refreshes the count, the pager and the list so the collected state
        // shows everywhere.
        if (this.showMissionDialogOnLoad) {
            this.showMissionDialogOnLoad = false;
            BadgeDialog dialog = new BadgeDialog(requireContext(), mission, collected -> {
                this.missionListPanel.updateCount();
                this.missionPager.refresh();
                this.listAdapter.notifyDataSetChanged();
            }, false);
            dialog.show();
        }
    }

    /**
     * Registers the mission by id. When show is set and the mission has a position, it adds the
     * marker and hands uncollected missions to nearbyNotifier for proximity checks.
     */
    private void showMission(MissionProxy mission, boolean show, boolean clusterNow) {
        ThreadChecker.assertMainThread();
        if (mission == null) {
            throw new IllegalArgumentException("mission == null");
        }

        this.missionsById.put(mission.getId(), mission);
        if (show) {
            GeoPoint position = mission.getPosition();
            if (position != null) {
                addMissionMarker(mission, position, clusterNow);
                if (mission.getCollectedAt() == null) {
                    this.nearbyNotifier.addMission(mission);
                }
            }
        }

        // A single pending focus id is honored as soon as that mission arrives, even before the
        // map is ready. In that case moveCamera returns early, and initMapFunction focuses the
        // mission again with a real camera.
        if (this.focusMissionIds != null && this.focusMissionIds.size() == 1 &&
                this.focusMissionIds.get(0) == mission.getId()) {
            focusMission(mission, false);
        }
    }

    /**
     * Builds the fragment with its data set directly on the new instance and shows it. A null
     * focus id means no mission is focused.
     */
    public static void open(GroupInfo challenge, Group3 group, Challenge challengeData, Long focusMissionId, boolean showMissionDialog) {
        GroupChallengeMapFragment fragment = new GroupChallengeMapFragment();
        fragment.challenge = challenge;
        fragment.group = group;
        fragment.challengeData = challengeData;
        fragment.focusMissionIds = focusMissionId != null ?
                Collections.singletonList(focusMissionId) : null;
        fragment.showMissionDialogOnLoad = showMissionDialog;
        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * Same as the single-id overload, with the list used as given. Null means nothing is focused.
     */
    public static void open(GroupInfo challenge, Group3 group, Challenge challengeData, List<Long> focusMissionIds, boolean showMissionDialog) {
        GroupChallengeMapFragment fragment = new GroupChallengeMapFragment();
        fragment.challenge = challenge;
        fragment.group = group;
        fragment.challengeData = challengeData;
        fragment.focusMissionIds = focusMissionIds;
        fragment.showMissionDialogOnLoad = showMissionDialog;
        FragmentNavigator.getInstance().show(fragment, false);
    }

    // MemberMarker
    private void updateMemberPosition(Member member, UserLocation position) {
        // Moves the member's marker to a new location, creating it when missing, then re-clusters.
        // Throws on null arguments and does nothing while the map is absent.
        ThreadChecker.assertMainThread();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        if (position == null) {
            throw new IllegalArgumentException("location == null");
        }

        MapController map = this.map;
        if (map == null) return;

        long userId = member.getUserId();
        MapMarker memberMarker = this.memberMarkers.get(userId);
        GeoPoint newPosition = new GeoPoint(position.getLatitude(), position.getLongitude());
        if (memberMarker != null) {
            memberMarker.setPosition(newPosition);
        } else {
            addMemberMarker(member, position, false);
        }

        refreshMemberClusters();
        // A selected member keeps the camera on them with an unanimated pan on every location
        // update.
        if (this.selection.isSelected(userId)) {
            moveCamera(newPosition, false);
        }

        // The user's own move refreshes the mission pager.
        if (member.getUserId() == this.challenge.getUserId()) {
            this.missionPager.refresh();
        }
    }

    /**
     * Creates a member marker only when none exists for the user id. Throws on null arguments and
     * does nothing while the map is absent.
     */
    private void addMemberMarker(Member member, UserLocation position, boolean clusterNow) {
        ThreadChecker.assertMainThread();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        if (position == null) {
            throw new IllegalArgumentException("location == null");
        }

        MapController map = this.map;
        if (map == null) return;

        long userId = member.getUserId();
        MapMarker memberMarker = this.memberMarkers.get(userId);
        if (memberMarker == null) {
            memberMarker = new MapMarker(
                    member,
                    new GeoPoint(position.getLatitude(), position.getLongitude()), -1.0f, false);
            this.memberMarkers.put(userId, memberMarker);

            if (clusterNow) {
                refreshMemberClusters();
            }
        }

        // Runs for the own user even when the marker already existed.
        if (member.getUserId() == this.challenge.getUserId()) {
            this.missionPager.refresh();
        }
    }

    /**
     * Removes only the marker; the member stays in members. Throws on null and does nothing while
     * the map is absent.
     */
    private void removeMemberMarker(Member member, boolean clusterNow) {
        ThreadChecker.assertMainThread();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        MapController map = this.map;
        if (map == null) return;

        long userId = member.getUserId();
        MapMarker memberMarker = this.memberMarkers.remove(userId);
        if (memberMarker != null) {
            // Drops the user from the selection so no selected id points to a missing marker.
            if (this.selection.isSelected(userId)) {
                this.selection.removeSelected(userId);
            }
            if (clusterNow) {
                refreshMemberClusters();
            }
        }
    }

    /**
     * Selects the member, moves the camera to them when a location is known, and with menu set
     * opens the member popup.
     */
    private void focusMember(Member member, boolean foreFocus, boolean menu) {
        ThreadChecker.assertMainThread();

        if (member == null) return;

        long userId = member.getUserId();
        this.selection.setSelected(userId, true, false);

        // The live location from the session is used before the member's stored one. With neither,
        // only the selection and the popup change.
        UserLocation position = this.memberLocations.get(userId);
        if (position != null || (position = member.getLocation()) != null) {
            GeoPoint p = position.toGeoPoint();
            if (p != null) {
                moveCamera(p, foreFocus);
            }
        }

        // Opened from marker taps, not from the position button, which passes menu false.
        if (menu) new MemberPopup(requireContext(), this.screenAdapter).show(getView(), member, null);
    }

    /**
     * Forgets the member and removes their marker. Throws on null.
     */
    private void removeMember(Member member, boolean clusterNow) {
        ThreadChecker.assertMainThread();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        this.members.remove(member.getUserId());
        removeMemberMarker(member, clusterNow);
    }

    /**
     * Registers the member by user id and, when show is set and a location is stored, adds their
     * marker. Throws on null.
     */
    private void addMember(Member member, boolean show, boolean clusterNow) {
        ThreadChecker.assertMainThread();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        this.members.put(member.getUserId(), member);

        if (show) {
            UserLocation location = member.getLocation();
            if (location != null) {
                addMemberMarker(member, location, clusterNow);
            }
        }
    }

    /**
     * Applies a fresh member list as a diff. For example, loaded {1, 2} and a list [2, 3] add
     * member 3, refresh member 2, and remove member 1, then re-cluster once and update the sheet
     * and action bar. Throws on a null list.
     */
    private void refreshMembersView(ArrayList<Member> members) {
        ThreadChecker.assertMainThread();
        ThreadChecker.Trace logger = ThreadChecker.startTrace();

        if (members == null) {
            throw new IllegalArgumentException("members == null");
        }

        // members left in this map after the loop are no longer in the group
        HashMap<Long, Member> loadedMembers = new HashMap<>(this.members);

        long myId = this.challenge.getUserId();
        for (Member m : members) {
            // Members with EXPECTANT status are skipped, so a previously loaded one with that
            // status is removed by the loop below.
            if (m.getStatus() == MemberStatus.EXPECTANT) {
                continue;
            }

            Member removedMember;
            // A known member keeps its existing object and only has refresh called on it; the
            // instance from the new list is not stored.
            if ((removedMember = loadedMembers.remove(m.getUserId())) == null) {
                long userId = m.getUserId();
                addMember(m, true, false);
                // The sheet learns the own member only when that member is newly added.
                if (userId == myId) {
                    this.sharingSheet.setSelfMember(m);
                }
            } else {
                removedMember.refresh();
            }
        }

        // Passing false to removeMember defers re-clustering to the single call below.
        for (Member m : loadedMembers.values()) {
            removeMember(m, false);
        }

        // One pass covers all additions and removals from the loops above.
        refreshMemberClusters();

        this.sharingSheet.setMembers(this.members.values());
        updateActionBar();

        logger.log(TAG, "refreshMembersView" +
                ": memberSize(): " + members.size());
    }

    // Mission
    private void removeMissionMarker(MissionProxy mission, boolean clusterNow) {
        // Removes the mission's marker and drops its id from the highlighted set. Throws on null
        // and does nothing while the map is absent.
        ThreadChecker.assertMainThread();

        if (mission == null) {
            throw new IllegalArgumentException("mission == null");
        }

        MapController map = this.map;
        if (map == null) return;

        long missionId = mission.getId();
        if (this.missionMarkers.remove(missionId) != null) {
            if (this.selection.isHighlighted(missionId)) {
               this.selection.removeHighlighted(missionId);
            }

            if (clusterNow) {
                refreshMissionClusters();
            }
        }
    }

    /**
     * Removing from nearbyNotifier stops proximity dialogs for a mission that is gone. Throws on
     * null.
     */
    private void removeMission(MissionProxy mission, boolean clusterNow) {
        ThreadChecker.assertMainThread();

        if (mission == null) {
            throw new IllegalArgumentException("mission == null");
        }

        this.missionsById.remove(mission.getId());
        removeMissionMarker(mission, clusterNow);
        this.nearbyNotifier.removeMission(mission);
    }

    /**
     * Returns true while the map is not ready. The bottom test shifts the projected y by the map
     * view's top offset on screen.
     */
    private boolean isOutOfView(GeoPoint position) {
        int[] mapPos = new int[] {0, 0};
        this.mapView.getLocationOnScreen(mapPos);
        boolean outOfView = true;
        MapController map = this.map;
        if (map != null) {
            Point p = map.getProjection().toScreenLocation(position);
            // Edges count as in view: x equal to 0 or to the view width is treated as visible.
            if (p != null && p.x >= 0 && p.x <= this.mapView.getWidth() &&
                    p.y >= 0 && p.y - mapPos[1] <= this.mapView.getHeight()) {
                outOfView = false;
            }
        }
        return outOfView;
    }

    /**
     * Applies a fresh mission list as a diff. For example, loaded {1, 2} and a list [2, 3] show
     * mission 3, leave 2 as it is, and remove 1, then re-cluster once and hand the full list to
     * the pager and the list panel. Throws on a null list.
     */
    private void refreshMissionsView(ArrayList<MissionProxy> missions) {
        ThreadChecker.assertMainThread();
        ThreadChecker.Trace logger = ThreadChecker.startTrace();
        if (missions == null) {
            throw new IllegalArgumentException("missions == null");
        }

        // Ids left in this copy after the first loop are missions no longer in the list.
        HashMap<Long, MissionProxy> loadedMissions = new HashMap<>(this.missionsById);

        for (MissionProxy m : missions) {
            if ((loadedMissions.remove(m.getId())) == null) {
                showMission(m, true, false);
            }
        }

        for (MissionProxy m : loadedMissions.values()) {
            removeMission(m, false);
        }

        refreshMissionClusters();
        this.missionPager.setMissions(missions);

        this.missionListPanel.setMissions(missions);

        logger.log(TAG, "refreshMissionsView" +
                ": missionSize(): " + missions.size());
    }

    /**
     * Clears the selected member ids, which unmarks member markers and can end follow mode through
     * onSelectedChanged.
     */
    private void resetSelection() {
        ThreadChecker.assertMainThread();
        this.selection.clearSelected();
    }

    /**
     * Clears the highlighted mission ids, which returns mission pins to their normal state through
     * onHighlightedChanged.
     */
    private void clearSelection() {
        ThreadChecker.assertMainThread();
        this.selection.clearHighlighted();
    }

    /**
     * No-op when no pin is shown. The layer is re-clustered only when it still exists.
     */
    private void clearSearchPin() {
        if (selectedSearchMarker != null) {
            if (this.searchCluster != null) {
                this.searchCluster.removeItem(selectedSearchMarker);
                this.searchCluster.cluster();
            }
            selectedSearchMarker = null;
        }
    }

    /**
     * Replaces any earlier search pin with a selected pin at geoPoint. Does nothing before the map
     * layers exist.
     */
    public void showSearchPin(GeoPoint geoPoint) {
        if (this.searchCluster == null) return;

        clearSearchPin();
        selectedSearchMarker = new MapMarker(geoPoint);
        this.searchCluster.putItem(selectedSearchMarker);
        this.searchCluster.setSelected(selectedSearchMarker, true);
        this.searchCluster.cluster();
    }

    /**
     * Sets or clears the follow bit, tells the map to follow or not, and swaps the position button
     * icon to match.
     */
    private void setFollowMode(boolean followMode) {
        ThreadChecker.assertMainThread();
        this.mapState = followMode ? (this.mapState | STATE_FOLLOW_MODE) :
                (this.mapState & ~STATE_FOLLOW_MODE);

        if (this.map != null) {
            this.map.setFollowMyLocation(followMode);
        }

        this.positionImage.setImageResource(isFollowMode() ?
                R.drawable.icon_img_north_niddie :
                R.drawable.icon_img_my_position);
    }

    /**
     * True only while the follow bit is set in mapState.
     */
    private boolean isFollowMode() {
        return (this.mapState & STATE_FOLLOW_MODE) == STATE_FOLLOW_MODE;
    }

    // MarkersCluster
    private void refreshMemberClusters() {
        // Diffs the current member markers against previousMemberMarkers on a background thread,
        // then applies the add, update and remove lists to membersCluster on the main looper and
        // redraws the route.
        ThreadChecker.assertMainThread();

        // Interrupting comes before the map check, so a running pass stops even when the map is
        // gone.
        this.memberClusterThread.interrupt();
        MapController map = this.map;
        MarkerLayer memberCluster = this.membersCluster;
        if (map == null || memberCluster == null) return;

        // The background thread works on copies, so main-thread changes to the marker maps do not
        // affect a running pass.
        HashMap<Long, MapMarker> previousMemberMarkers = new HashMap<>(this.previousMemberMarkers);
        HashMap<Long, MapMarker> memberMarker = new HashMap<>(this.memberMarkers);
        (this.memberClusterThread = new Thread(new Runnable() {
            @SuppressLint("UseSparseArrays")
            @Override
            public void run() {
                ThreadChecker.Trace logger = ThreadChecker.startTrace();
                Thread thread = Thread.currentThread();
                ArrayList<MapMarker> removeItems = new ArrayList<>();
                ArrayList<MapMarker> updateItems = new ArrayList<>();
                ArrayList<MapMarker> addItems = new ArrayList<>();
                HashMap<Long, MapMarker> currMemberMarkers = new HashMap<>();
                MapMarker currMarker;
                for (Map.Entry<Long, MapMarker> entry : memberMarker.entrySet()) {
                    if (thread.isInterrupted()) {
                        logger.log(TAG, "memberCluster stop");
                        return;
                    }
                    long userId = entry.getKey();
                    currMarker = entry.getValue();

                    // For example, previous {1, 2} and current {2, 3} give update [2] and add [3],
                    // and the leftover 1 goes to removeItems.
                    if (previousMemberMarkers.remove(userId) != null) {
                        updateItems.add(currMarker);
                    } else {
                        addItems.add(currMarker);
                    }

                    currMemberMarkers.put(userId, currMarker);
                }
                removeItems.addAll(previousMemberMarkers.values());
                // This final check keeps an interrupted pass from publishing its diff or posting
                // its lists.
                if (thread.isInterrupted()) {
                    logger.log(TAG, "memberCluster stop");
                    return;
                }

                // Published before the main-thread apply, so the next pass diffs against this
                // pass's result.
                GroupChallengeMapFragment.this.previousMemberMarkers = currMemberMarkers;
                // blinkHandler runs on the main looper, so the layer is only changed from the main
                // thread.
                GroupChallengeMapFragment.this.blinkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ThreadChecker.Trace logger = ThreadChecker.startTrace();
                        // Removals, updates and additions are applied in that order, followed by a
                        // single cluster call.
                        memberCluster.removeItems(removeItems);
                        memberCluster.updateItems(updateItems);
                        memberCluster.addItems(addItems);
                        memberCluster.cluster();
                        // The own marker may have moved, so the route to the selected mission is
                        // redrawn.
                        updateRoute();

                        logger.log(TAG, "memberCluster" +
                                ": removeItems: " + removeItems.size() +
                                ", updateItems: " + updateItems.size() +
                                ", addItems: " + addItems.size() +
                                ", position: " + (updateItems.size() > 0 ? updateItems.get(0).getPosition() : null));
                    }
                });

                logger.log(TAG, "memberCluster process" +
                        ": " + addItems.size());
            }
        })).start();
    }

    /**
     * Snapshots the mission markers, the highlighted ids and the visible bounds on the main
     * thread, then filters them in MissionsClusterTask. MissionsClusterDoneTask applies the
     * result.
     */
    private void refreshMissionClusters() {
        ThreadChecker.assertMainThread();
        this.missionsClusterThread.interrupt();
        MapController map = this.map;
        MarkerLayer missionCluster = this.missionsCluster;
        if (map == null || missionCluster == null) return;

        // A copy, because MissionsClusterTask removes the markers it filters out from this list.
        ArrayList<MapMarker> missions = new ArrayList<>(this.missionMarkers.values());
        ArrayList<Long> missionIds = this.selection.getHighlightedIds();
        PinFilter pinFilter = map.getProjection().getVisibleRegion().latLngBounds;
        (this.missionsClusterThread = new Thread(new MissionsClusterTask(this, missions, missionIds, pinFilter, missionCluster))).start();
    }

    // positionSharingButton
    private void togglePositionSharing() {
        // Stops sharing when this group is in the shared list, and starts it otherwise. In both
        // branches a positive result updates the group on a BackgroundTask2 thread and then runs
        // the completion callback on the main thread. A negative result runs the callback at once.
        List<Long> sharedGroupIds = sharingManager.getSharingGroupIds();
        if (sharedGroupIds.contains(this.group.getId())) {
            sharingManager.stopSharing(this.group.getId(), (removeShare, onDone) -> {
                if (removeShare) {
                    new BackgroundTask2(new BackgroundTask() {
                        @Override
                        public void run() {
                            group.setSharing(false);
                            runOnMainThread(onDone);
                        }
                    }).start();
                } else {
                    onDone.run();
                }
            });
        } else {
            // 8 * 60 * 60 * 1000 = 28,800,000 ms. The expiry is that long after now, and the same
            // duration and expiry are stored on the group.
            long sharingDuration = 8 * 60 * 60 * 1000L;
            long expiry = System.currentTimeMillis() + sharingDuration;
            StatusInfo info = new StatusInfo(this.group.getId(),
                    expiry,
                    this.group.getShareOption(),
                    this.group.getShareTarget());
            sharingManager.startSharing(requireActivity(), info, (share, onShareDone) -> {
                if (share) {
                    new BackgroundTask2(new BackgroundTask() {
                        @Override
                        public void run() {
                            group.setSharing(true);
                            group.setSharingDuration(sharingDuration);
                            group.setSharingExpiry(expiry);
                            runOnMainThread(onShareDone);
                        }
                    }).start();
                } else {
                    onShareDone.run();
                }
            });
        }
    }

    // showAllMemberButton
    private void showAllMembers() {
        // Clears the member selection and animates the camera to fit every member that has a
        // marker.
        ThreadChecker.assertMainThread();
        resetSelection();
        PinFilter.LatLngBoundsBuilder boundsBuilder = new PinFilter.LatLngBoundsBuilder();
        boolean hasPin = false;

        // Members without a marker are left out of the bounds. With none at all, the camera stays
        // put.
        for (Long memberId : this.members.keySet()) {
            MapMarker memberMarker = this.memberMarkers.get(memberId);
            if (memberMarker != null) {
                hasPin = true;
                boundsBuilder.include(new GeoPoint(memberMarker.getPosition().latitude, memberMarker.getPosition().longitude));
            }
        }

        if (hasPin) {
            this.showingAll = true;
            PinFilter bounds = boundsBuilder.build();
            int padding = Math.min(this.mapView.getWidth(), this.mapView.getHeight()) / 5;
            // Both outcomes reset showingAll, so later camera moves can show the button again.
            this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), new MapController.CancelableCallback() {
                @Override
                public void onCancel() {
                    showingAll = false;
                }

                @Override
                public void onFinish() {
                    showingAll = false;
                }
            });
        }
        // Hidden even when no member has a marker.
        this.showAllMemberButton.setVisibility(View.GONE);
    }

    // Cleanup
    private void destroyMapFunction() {
        // Drops the map, the layers and the marker maps so map-dependent methods return early
        // until the next onMapReady. members, missionsById and memberLocations stay so markers can
        // be rebuilt then.
        ThreadChecker.assertMainThread();
        ThreadChecker.Trace logger = ThreadChecker.startTrace();

        this.memberClusterThread.interrupt();
        this.map = null;
        this.membersCluster = null;
        this.missionsCluster = null;
        this.searchCluster = null;
        this.previousMemberMarkers.clear();
        this.memberMarkers.clear();
        this.missionMarkers.clear();

        logger.log(TAG, "destroyMapFunction");
    }

    // my position from gps first, then the member's last location
    private GeoPoint getMyPosition() {
        // Returns the GPS last location when known, else the own member's stored location, else
        // null.
        ThreadChecker.assertMainThread();

        Member myMember = this.members.get(this.challenge.getUserId());

        // get gps location for the most instant location
        Location androidLocation = this.locationManager.getLastLocation();
        UserLocation location = androidLocation != null ?
                UserLocation.fromLocation(androidLocation) : null;
        if (location == null) {
            if (myMember != null) {
                location = myMember.getLocation();
            }
        }

        // As a side effect, the own marker is moved to the chosen location.
        if (myMember != null && location != null) {
            updateMemberPosition(myMember, location);
        }

        return location != null ? location.toGeoPoint() : null;
    }

    // mapSwitchButton
    private void toggleMapType() {
        // The tag holds the resource id of the icon currently shown, set first in onCreateView.
        // The icon names the type the next tap switches to.
        if (this.mapSwitchImage.getTag().equals(R.drawable.icon_img_satellite)) {
            this.mapSwitchImage.setImageResource(R.drawable.icon_img_street_view);
            this.mapSwitchImage.setTag(R.drawable.icon_img_street_view);
            // satellite map
            this.map.setMapType(2);
        } else if (this.mapSwitchImage.getTag().equals(R.drawable.icon_img_street_view)) {
            this.mapSwitchImage.setImageResource(R.drawable.icon_img_satellite);
            this.mapSwitchImage.setTag(R.drawable.icon_img_satellite);
            // normal map
            this.map.setMapType(1);
        }
    }

    /**
     * Keeps a dashed line between the single selected mission and the user's own marker.
     */
    final void updateRoute() {
        MapController map = this.map;
        if (map == null) return;

        ArrayList<MapMarker> missions = this.missionsCluster.getSelectedItems();
        MapMarker myMarker = this.memberMarkers.get(this.challenge.getUserId());

        // A line is drawn only for exactly one selected mission and a known own marker. With zero
        // or several selected missions, any existing line is removed.
        if (missions.size() == 1 && myMarker != null) {
            // An existing line is reused by replacing its two points.
            if (this.routeLine != null) {
                this.routeLine.setPoints(
                        Arrays.asList(missions.get(0).getPosition(), myMarker.getPosition()));
            } else {
                PolylineOptions options = new PolylineOptions();
                options.color(getResources().getColor(R.color.dw_primary));
                // Width, dash and gap are scaled by screenAdapter so the line looks the same
                // across screen sizes.
                options.width((float) this.screenAdapter.scaleDimension(8.6f));
                options.pattern(Arrays.asList(
                        new Dash(this.screenAdapter.scaleDimension(25.8f)),
                        new Gap(this.screenAdapter.scaleDimension(17.2f))
                ));
                options.add(missions.get(0).getPosition(), myMarker.getPosition());
                this.routeLine = map.addPolyline(options);
            }
        } else if (this.routeLine != null) {
            this.routeLine.remove();
            this.routeLine = null;
        }
    }

    /**
     * Writes the positions currently shown for members back to each Member on a background thread,
     * so initMapFunction can start from them later.
     */
    private void saveMemberLocations() {
        // The snapshot is taken on the main thread before the background work starts.
        HashMap<Long, MapMarker> markers = new HashMap<>(this.memberMarkers);
        new BackgroundTask2(new BackgroundTask() {
            @Override
            public void run() {
                ThreadChecker.Trace logger = ThreadChecker.startTrace();
                for (Map.Entry<Long, MapMarker> entry : markers.entrySet()) {
                    long memberId = entry.getKey();
                    GeoPoint pos = entry.getValue().getPosition();
                    // Markers of members no longer in members are skipped.
                    Member m = GroupChallengeMapFragment.this.members.get(memberId);
                    if (m != null) {
                        UserLocation p = UserLocation.fromGeoPoint(pos);

                        m.setLocation(p);
                    }
                }
                logger.log(TAG, "saveMembersLastLocation");
            }
        }).start();
    }

    /**
     * Rebuilds the action bar and the floating buttons from mapState, the search view's visibility
     * and the sharing state.
     */
    private void updateActionBar() {
        boolean hideActionBar = (this.mapState & STATE_HIDE_ACTION_BAR) == STATE_HIDE_ACTION_BAR;
        boolean showAllActionBar = (this.mapState & STATE_SHOW_ALL_ACTION_BAR) == STATE_SHOW_ALL_ACTION_BAR;
        FNActionBar actionBar = getActionBar();

        actionBar.setAllowIndicatorShown(false);

        // The hide bit wins: the bar and the function layout are hidden and nothing else is
        // touched.
        if (hideActionBar) {
            actionBar.hide();
            this.functionLayout.setVisibility(View.GONE);
        } else {
            actionBar.show();

            if (showAllActionBar) {
                actionBar.setBackground(true, getResources().getColor(R.color.dw_primary), 1f);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                actionBar.setTitle(
                        this.challengeData.getTitle(),
                        getResources().getColor(R.color.dw_white),
                        Gravity.START, null);
                actionBar.setLeftButton(
                        R.drawable.ic_basic_arrow_left_dk_normal,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.assertMainThread();
                                onBackPressed();
                            }
                        });
                // Owners and administrators toggle the full sharing sheet. Other members open it
                // on the sharing tab.
                actionBar.setRightButton(R.drawable.ic_basic_more_dk_normal,
                        this.group.isOwner() || this.group.getRole() == MemberStatus.ADMINISTRATOR ?
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ThreadChecker.assertMainThread();
                                        if (sharingSheet.isShowing()) {
                                            sharingSheet.hide();
                                        } else {
                                            sharingSheet.show();
                                        }
                                    }
                                } :
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ThreadChecker.assertMainThread();
                                        if (sharingSheet.isShowing()) {
                                            sharingSheet.hide();
                                        } else {
                                            sharingSheet.showTab(GroupView.Tab.TAB_SHARING);
                                        }
                                    }
                                });
                this.mapSwitchButton.setVisibility(View.VISIBLE);
            }

            // Search mode replaces the title and left button, hides the right button, locks the
            // drawer closed and hides the mission list panel.
            if (this.locationSearchView.getVisibility() == View.VISIBLE) {
                actionBar.setCoverMode(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                actionBar.setCenterTitle(getString(R.string.title_pin_place),
                        Gravity.CENTER, null);
                actionBar.hideRightButton();
                actionBar.setLeftButton(R.drawable.btn_nav_arrow_left_back,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.assertMainThread();
                                onBackPressed();
                            }
                        });

                missionListPanel.setVisibility(View.GONE);
            } else {
                missionListPanel.setVisibility(View.VISIBLE);
            }

            actionBar.update();
            // The floating function buttons show only while the show-all bit is set.
            this.functionLayout.setVisibility(showAllActionBar ? View.VISIBLE : View.GONE);

            // When this group is shared, the sharing button plays a looping animation. The
            // isRunning check keeps repeated updates from restarting it.
            List<Long> sharedGroups = this.sharingManager.getSharingGroupIds();
            if (sharedGroups.contains(this.group.getId())) {
                this.positionSharingImage.setImageResource(R.drawable.share_location_animation_list);

                Drawable drawable = this.positionSharingImage.getDrawable();
                if (drawable instanceof AnimationDrawable) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.setOneShot(false);
                        animationDrawable.run();
                    }
                }
            } else {
                this.positionSharingImage.setImageResource(R.drawable.btn_nav_position_signal_off);
            }

            this.positionSharingButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // These objects are created once per fragment and survive view recreation, unlike the
        // views and map set up in onCreateView.
        this.screenAdapter = new AutoScaler(requireContext(), 1080, 1920, 0);
        this.nearbyNotifier = new DrawingHelper();
        // Proximity radius used by nearbyNotifier to raise enter and exit events for uncollected
        // missions.
        this.nearbyNotifier.setRadius(20.0f);
        this.nearbyNotifier.setListener(this.missionDialogListener);
        this.selection = new SelectionTracker(this.selectionListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        ThreadChecker.Trace logger = ThreadChecker.startTrace();
        // Refreshes the group and challenge objects before the views bind to them.
        this.challenge.refresh();
        this.group.refresh();

        // Forces portrait only when another orientation is requested.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        final FNActionBar actionBar = getActionBar();
        // Marks this group as current in the sharing manager. onDestroyView sets it back to null.
        this.sharingManager.setCurrentGroup(this.group.getId());
        // Registers for presence and location events. onDestroyView removes the listener again.
        this.sessionManager.addListener(this.onlineListener);

        View rootView = inflater.inflate(R.layout.fragment_challenge, container, false);
        this.screenAdapter.scale(rootView);
        this.mapView = rootView.findViewById(R.id.map_group);
        this.functionLayout = rootView.findViewById(R.id.rl_function);
        this.positionImage = rootView.findViewById(R.id.img_position);
        this.showAllMemberButton = rootView.findViewById(R.id.fl_show_all_member);
        this.positionButton = rootView.findViewById(R.id.fl_position);
        this.searchLocButton = rootView.findViewById(R.id.fl_search_loc);
        this.mapSwitchButton = rootView.findViewById(R.id.fl_map_switch);
        this.positionSharingButton = rootView.findViewById(R.id.fl_position_sharing);
        this.mapSwitchImage = rootView.findViewById(R.id.img_map_switch);
        this.positionSharingImage = rootView.findViewById(R.id.img_position_sharing);
        this.missionPager = rootView.findViewById(R.id.vp_missions);
        this.locationSearchView = rootView.findViewById(R.id.searchview_search_location);
        this.missionList = rootView.findViewById(R.id.rv_mission_list);
        // The list panel goes into the action bar's container, which is cleared first here and
        // again in onDestroyView.
        this.missionListPanel = new MissionListView(requireContext());
        this.screenAdapter.scale(this.missionListPanel);

        actionBar.clearContainer();
        actionBar.getContainer().addView(this.missionListPanel,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        this.missionListPanel.setListener(new MissionListView.MissionListener() {
            @Override
            public void onCountClick() {
                // The count tap toggles the mission list between visible and invisible.
                missionList.setVisibility(missionList.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onMissionClick(MissionProxy mission) {
                focusMission(mission, false);
            }
        });

        this.sharingSheet = new GroupView(this, rootView, this.screenAdapter);

        this.mapSwitchImage.setImageResource(R.drawable.icon_img_satellite);
        this.mapSwitchImage.setTag(R.drawable.icon_img_satellite);

        // Stays hidden until MissionsClusterDoneTask finds exactly one selected mission.
        this.missionPager.setVisibility(View.INVISIBLE);
        this.missionPager.setListener(collected -> {
            this.missionListPanel.updateCount();
            this.listAdapter.notifyDataSetChanged();
        });
        this.missionPager.addOnPageChangeListener(this.missionPageListener);

        // index numbers the navigation items in order. GroupNode adds a navigation item and a
        // collection, NameNode a toggle item and a bingo board, CallNode a navigation item and
        // achievements, and AccessNode a certificate with no navigation item.
        int index = 0;
        ArrayList<SharingItem> sharingItems = new ArrayList<>();
        for (NodeFactory node : this.challengeData.getNodes()) {
            if (node instanceof NodeFactory.GroupNode) {
                NodeFactory.GroupNode groupNode = (NodeFactory.GroupNode) node;
                sharingItems.add(SharingItem.navigation(index++, groupNode.name, null));
                sharingItems.add(SharingItem.collection(((NodeFactory.GroupNode) node).options));
            } else if (node instanceof NodeFactory.NameNode) {
                NodeFactory.NameNode nameNode = (NodeFactory.NameNode) node;
                sharingItems.add(SharingItem.navigation(index++, nameNode.name,
                        new SharingItem.NavigationItem.NavigationAction() {
                    @Override
                    public String getLabel() {
                        // One of two fixed labels, chosen by allMissionsCollapsed.
                        return allMissionsCollapsed ? "全部收合" : "所有集章";
                    }

                    @Override
                    public void bindView(View source, SharingItem.NavigationItem item) {
                        // Each tap flips the flag and rebinds the list, so both the label and the
                        // bingo item's completion follow it.
                        allMissionsCollapsed = !allMissionsCollapsed;
                        listAdapter.notifyDataSetChanged();
                    }
                }));
                sharingItems.add(SharingItem.bingoCollection(
                        this.challengeData.getBoard(),
                        new SharingItem.BingoCollectionItem.BingoChecker() {
                            @Override
                            public boolean isComplete() {
                                return allMissionsCollapsed;
                            }
                        }));
            } else if (node instanceof NodeFactory.CallNode) {
                NodeFactory.CallNode callNode = (NodeFactory.CallNode) node;
                sharingItems.add(SharingItem.navigation(index++, callNode.name, null));
                sharingItems.add(SharingItem.achievements(callNode.arguments));
            } else if (node instanceof NodeFactory.AccessNode) {
                NodeFactory.AccessNode accessNode = (NodeFactory.AccessNode) node;
                sharingItems.add(SharingItem.certificate((Certificate) accessNode.operand));
            }
        }
        this.missionList.setAdapter(this.listAdapter = new ChallengeAdapter(
                sharingItems,
                new ChallengeAdapter.ChallengeListener() {
            @Override
            public void onGroupClick(CommentItem rootComment) {

            }

            @Override
            public boolean onSendComment(String content) {
                return false;
            }

            @Override
            public void onPhotoClick(Certificate certificate) {
                // Complete only when every mission is collected, so an empty mission list also
                // counts as complete. The display name is passed only when complete.
                boolean complete = true;
                for (MissionProxy m : challengeData.getMissions()) {
                    if (m.getCollectedAt() == null) {
                        complete = false;
                        break;
                    }
                }

                new CertificateDialog(
                        requireContext(),
                        certificate, complete ? challenge.getDisplayName() : null)
                        .show();
            }

            @Override
            public void onPhotoItemClick(Certificate[] certificates, Certificate certificate) {

            }

            @Override
            public void onAchievementsClick(List<AchievementCache> achievements) {
                AchievementsDialog dialog = new AchievementsDialog(requireContext(), challengeData.getBoard(), challengeData, achievements);
                dialog.show();
            }

            @Override
            public void onCollectiblesClick(List<MissionProxy> missions) {
                // The list is hidden before focusing so the map and pins can be seen.
                missionList.setVisibility(View.INVISIBLE);
                if (missions.size() == 1) {
                    focusMission(missions.get(0), false);
                } else if (missions.size() > 1) {
                    focusMissions(missions, false);
                }
            }

            @Override
            public void onCollectibleClick(MissionProxy mission) {
                missionList.setVisibility(View.INVISIBLE);
                focusMission(mission, false);
            }

            @Override
            public void onMoreCommentsClick() {

            }
        }));

        this.sharingSheet.bind(this.challenge, this.group);
        this.sharingSheet.setCallback(this.sharingSheetListener);

        // Before the map is ready this fills missionsById and nearbyNotifier only. Markers are
        // created later in initMapFunction.
        refreshMissionsView(this.challengeData.getMissions());
        updateActionBar();
        this.mapView.onCreate(bundle);
        this.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapController map) {
                // The map may become ready after the fragment is detached. In that case nothing is
                // set up.
                if (!isAdded()) return;
                GroupChallengeMapFragment.this.map = map;
                initMapFunction(map);
            }
        });

        this.positionButton.setOnClickListener(this.buttonClickListener);
        this.showAllMemberButton.setOnClickListener(this.buttonClickListener);
        this.mapSwitchButton.setOnClickListener(this.buttonClickListener);
        this.searchLocButton.setOnClickListener(this.buttonClickListener);
        this.positionSharingButton.setOnClickListener(this.buttonClickListener);
        this.locationSearchView.setListener(this.locationSearchListener);

        // Members kept from an earlier view are pushed to the sheet right away, before the reload
        // result arrives.
        GroupApi.reloadMembers(this.group, this.membersLoadCallback);
        if (this.members.size() > 0) {
            for (Member m : this.members.values()) {
                if (m.getUserId() == this.challenge.getUserId()) {
                    this.sharingSheet.setSelfMember(m);
                }
            }
            this.sharingSheet.setMembers(this.members.values());
        }
        this.sharingManager.addListener(this.sharingStatusListener);

        logger.log(TAG, "onCreateView");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        ThreadChecker.Trace logger = ThreadChecker.startTrace();
        getActionBar().clearContainer();
        // Clearing follow mode here means a recreated view starts without following.
        setFollowMode(false);
        if (this.map != null) {
            // Saved before destroyMapFunction drops the map, so initMapFunction can restore the
            // camera.
            this.lastCameraPosition = this.map.getCameraPosition();
            this.destroyMapFunction();
        }

        this.sharingManager.setCurrentGroup(null);
        this.sessionManager.removeListener(this.onlineListener);
        this.mapView.onDestroy();
        this.sharingManager.removeListener(this.sharingStatusListener);
        logger.log(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        ThreadChecker.Trace logger = ThreadChecker.startTrace();
        // Stops the blink ticks. onResume restarts them.
        this.blinkHandler.removeMessages(1);
        // save last Member positions
        saveMemberLocations();

        // Marks the group as no longer viewed, off the main thread.
        new BackgroundTask2(new BackgroundTask() {
            @Override
            public void run() {
                group.setViewing(false);
            }
        }).start();

        if (this.map != null) {
            this.map.setFollowMyLocation(false);
        }

        this.mapView.onPause();
        logger.log(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ThreadChecker.Trace logger = ThreadChecker.startTrace();
        // Reloads members on every resume so changes made while paused appear.
        GroupApi.loadMembers(this.group, this.membersLoadCallback);

        this.mapView.onResume();
        this.sessionManager.reconnect();
        // Follow-my-location is turned off in onPause and restored here only when the follow bit
        // is still set.
        if (this.map != null && isFollowMode()) {
            this.map.setFollowMyLocation(true);
        }
        // First blink tick after 2500 ms. Each tick schedules the next one.
        this.blinkHandler.sendEmptyMessageDelayed(1, 2500);
        logger.log(TAG, "onResume");
    }

    @Override
    public void onBackPressed() {
        ThreadChecker.assertMainThread();
        ThreadChecker.Trace logger = ThreadChecker.startTrace();
        // Back closes the mission list first, then the sharing sheet, then the search view, and
        // only then leaves the screen.
        if (this.missionList.getVisibility() == View.VISIBLE) {
            this.missionList.setVisibility(View.INVISIBLE);
            return;
        } else if (this.sharingSheet.handleBack() || this.locationSearchView.handleBack()) {
            return;
        }

        logger.log(TAG, "onBackPressed");
        super.onBackPressed();
    }

    private GroupListener onlineListener = new GroupListener() {
        @Override
        public void onUserOffline(long groupId, long userId) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            // The live location is forgotten and the marker removed, but the member stays in
            // members.
            memberLocations.remove(userId);
            sharingSheet.setMembers(members.values());
            Member member = members.get(userId);
            if (member != null) {
                removeMemberMarker(member, true);
            }
            updateActionBar();
        }

        @Override
        public void onUserLocation(long groupId, long userId, UserLocation location) {
            ThreadChecker.assertMainThread();
            // A negative or NaN speed is stored only when the previous entry had a valid speed, so
            // a moving member's entry is replaced once. The next blink tick then clears that entry
            // and stops the blink.
            if (!(location.getSpeed() >= 0.0f)) {
                UserLocation previous = memberLocations.get(userId);
                if (previous != null && previous.getSpeed() >= 0.0f) {
                    memberLocations.put(userId, location);
                }
            } else {
                memberLocations.put(userId, location);
            }

            // The location is stored even while detached, so it is ready when the view returns.
            if (!isAdded()) return;

            Member member = members.get(userId);
            if (member == null) return;

            updateMemberPosition(member, location);
            if (userId == challenge.getUserId()) {
                // Only the user's own location reaches nearbyNotifier, which raises geofence
                // events for nearby uncollected missions.
                Location androidLocation = new Location("");
                androidLocation.setLongitude(location.getLongitude());
                androidLocation.setLatitude(location.getLatitude());
                androidLocation.setSpeed(location.getSpeed());
                nearbyNotifier.updateLocation(androidLocation);
            }
        }

        @Override
        public void onUsersOnlineInit(long groupId, long[] userIds) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            ThreadChecker.Trace logger = ThreadChecker.startTrace();
            sharingSheet.setMembers(members.values());
            boolean missingMember = false;
            // Online members with a stored location get markers, clustered once after the loop. An
            // unknown user id marks the list as stale.
            for (long userId : userIds) {
                Member member = members.get(userId);
                if (member != null) {
                    UserLocation location = member.getLocation();
                    if (location != null) {
                        addMemberMarker(member, location, false);
                    }
                } else {
                    missingMember = true;
                }
            }
            refreshMemberClusters();
            // reload the member list when an online user is not known yet
            if (missingMember && members.size() > 0) {
                GroupApi.loadMembers(group, membersLoadCallback);
            }
            updateActionBar();
            logger.log(TAG, "onUsersOnlineInit: userSize: " + userIds.length);
        }

        @Override
        protected Long[] getGroupIds() {
            // Limits the session events to this group.
            return new Long[]{group.getId()};
        }

        @Override
        public void onUserOnline(long groupId, long userId) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;

            sharingSheet.setMembers(members.values());
            Member member = members.get(userId);
            if (member != null) {
                UserLocation location = member.getLocation();
                if (location != null) {
                    // A single addition, so it is clustered immediately.
                    addMemberMarker(member, location, true);
                }
            } else if (members.size() > 0) {
                GroupApi.loadMembers(group, membersLoadCallback);
            }
            updateActionBar();
        }

        @Override
        protected Long[] getUserIds() {
            return null;
        }

        @Override
        public void onReconnected() {
            // Members are reloaded after the session reconnects.
            GroupApi.loadMembers(group, membersLoadCallback);
        }
    };

    private MapController.OnMapTapListener markerClickListener = new MapController.OnMapTapListener() {
        @Override
        public boolean onMarkerTap(Marker mapMarker) {
            // Taps are offered to the mission, member and search layers in that order. The first
            // layer that consumes the tap ends the chain.
            return GroupChallengeMapFragment.this.missionsCluster != null && GroupChallengeMapFragment.this.missionsCluster.onMarkerTap(mapMarker) ||
                    GroupChallengeMapFragment.this.membersCluster != null && GroupChallengeMapFragment.this.membersCluster.onMarkerTap(mapMarker) ||
                    GroupChallengeMapFragment.this.searchCluster != null && GroupChallengeMapFragment.this.searchCluster.onMarkerTap(mapMarker);
        }
    };

    private MapController.OnMapClickListener mapClickListener =
            new MapController.OnMapClickListener() {
                @Override
                public void onMapClick(GeoPoint geoPoint) {
                    ThreadChecker.assertMainThread();
                    Logger.debug(TAG, "onMapClick: " + geoPoint);

                    // Two-step tap on empty map. The first tap clears the search pin or, when
                    // missions are highlighted, stashes them and clears the highlight. The next
                    // tap with nothing highlighted restores the stash, for example refocusing the
                    // two missions cleared by the first tap.
                    if (selectedSearchMarker != null) {
                        clearSearchPin();
                    } else {
                        ArrayList<MapMarker> selectedMissions = missionsCluster.getSelectedItems();
                        if (selectedMissions.size() > 0) {
                            // cache selected missions for the next map click
                            pendingMissions = new ArrayList<>(selectedMissions.size());
                            for (MapMarker marker : selectedMissions) {
                                pendingMissions.add(marker.getMission());
                            }
                            clearSelection();
                        } else if (pendingMissions != null) {
                            // One stashed mission goes back through focusMission, so the pager and
                            // dialog logic apply. Several go through focusMissions.
                            if (pendingMissions.size() == 1) {
                                focusMission(pendingMissions.get(0), false);
                            } else if (pendingMissions.size() > 1) {
                                focusMissions(pendingMissions, false);
                            }
                            pendingMissions = null;
                        }

                        updateActionBar();
                    }
                }
            };

    private MapController.OnCameraMoveStartedListener cameraMoveStartListener =
            new MapController.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    ThreadChecker.assertMainThread();

                    // 1: moved by a user gesture
                    if (reason == 1) {
                        // A gesture clears the member selection, which also ends follow mode when
                        // the user was selected. It hides the action bar until the camera is idle
                        // and stops map following.
                        resetSelection();
                        mapState |= STATE_HIDE_ACTION_BAR;
                        updateActionBar();
                        if (map != null) {
                            map.setFollowMyLocation(false);
                        }
                    } else if (isFollowMode()) {
                        // Programmatic moves while following do not bring back the show-all
                        // button.
                        return;
                    }

                    // The button stays hidden during showAllMembers' own animation.
                    if (!showingAll) showAllMemberButton.setVisibility(View.VISIBLE);
                }
            };

    private MapController.OnCameraIdleListener cameraIdleListener =
            new MapController.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    ThreadChecker.assertMainThread();

                    // Each idle re-clusters against the new visible bounds, so pins outside the
                    // view leave the layer.
                    refreshMissionClusters();
                    // Clears the hide bit set by a gesture. The bar is rebuilt only when not
                    // following.
                    mapState &= ~STATE_HIDE_ACTION_BAR;
                    if (!isFollowMode()) {
                        updateActionBar();
                    }
                }
            };

    Handler blinkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is used. It is sent from onResume and by each tick itself.
            if (msg.what == 1) {
                blinkState = !blinkState;
                if (membersCluster != null) {
                    for (Map.Entry<Long, UserLocation> entry : new HashMap<>(memberLocations).entrySet()) {
                        long userId = entry.getKey();
                        MapMarker memberMarker = memberMarkers.get(userId);
                        float speed = entry.getValue().getSpeed();
                        if (memberMarker != null) {
                            boolean isHeadingBlinking = blinkState;
                            // A negative speed ends blinking for that member and removes its live
                            // entry, so later ticks skip it.
                            if (speed < 0f) {
                                memberLocations.remove(userId);
                                isHeadingBlinking = false;
                            }
                            // Markers are put back into the layer only when speed or blink state
                            // changed, which avoids redrawing every member on every tick.
                            boolean needRedraw = memberMarker.getSpeed() != speed ||
                                    memberMarker.isBlinking() != isHeadingBlinking;
                            memberMarker.setSpeed(speed, isHeadingBlinking);
                            if (needRedraw) {
                                membersCluster.putItem(memberMarker);
                            }
                        }
                    }
                }

                // Removing first leaves at most one tick pending.
                removeMessages(1);
                sendEmptyMessageDelayed(1, 2500);
            }
        }
    };

    private SelectionTracker.Listener selectionListener = new SelectionTracker.Listener() {
        @Override
        public void onHiddenChanged(ArrayList<Long> foregroundIds, ArrayList<Long> removedForegroundIds) {

        }

        @Override
        public void onSelectedChanged(ArrayList<Long> selectedIds, ArrayList<Long> removedSelectedIds) {
            // mark new selected member markers
            for (Long id : selectedIds) {
                MapMarker marker = memberMarkers.get(id);
                if (marker != null) {
                    if (!marker.isSelected()) {
                        membersCluster.setSelected(marker, true);
                    }
                }
            }

            // unmark removed selected member markers
            for (Long id : removedSelectedIds) {
                MapMarker marker = memberMarkers.get(id);
                if (marker != null) {
                    if (marker.isSelected()) {
                        membersCluster.setSelected(marker, false);
                    }
                }
            }

            // Losing the own user's selection ends follow mode, since following is tied to the own
            // marker being selected.
            if (!selection.isSelected(challenge.getUserId()) && isFollowMode()) {
                setFollowMode(false);
            }
        }

        @Override
        public void onHighlightedChanged(ArrayList<Long> highlightedIds, ArrayList<Long> removedHighlightedIds) {
            // Re-clustering happens once, and only when at least one mission marker changed state.
            boolean needReClustering = false;

            // mark new highlighted mission markers
            for (Long id : highlightedIds) {
                MapMarker marker = missionMarkers.get(id);
                if (marker != null) {
                    if (!marker.isSelected()) {
                        // A highlighted mission's normal pin is hidden, and the layer shows it as
                        // selected.
                        marker.setVisible(false);
                        missionsCluster.setSelected(marker, true);
                        needReClustering = true;
                    }
                }
            }

            // unmark removed highlighted mission markers
            for (Long id : removedHighlightedIds) {
                MapMarker marker = missionMarkers.get(id);
                if (marker != null) {
                    if (marker.isSelected()) {
                        // Undoes the hide applied on highlight.
                        marker.restoreVisibility();
                        missionsCluster.setSelected(marker, false);
                        needReClustering = true;
                    }
                }
            }

            if (needReClustering) {
                refreshMissionClusters();
            }
        }

        @Override
        public void onFocusedChanged(ArrayList<Long> markedIds, ArrayList<Long> removedMarkedIds) {

        }

        @Override
        public void onPinnedChanged(ArrayList<Long> markedBoundsIds, ArrayList<Long> removedMarkedBoundsIds) {

        }

        @Override
        public void onFeaturesChanged(ArrayList<Long> allSelectedIds, ArrayList<Long> foregroundIds, ArrayList<Long> removedForegroundIds, ArrayList<Long> showInfoIds, ArrayList<Long> hideInfoIds, ArrayList<Long> focusIds, ArrayList<Long> markedIds, ArrayList<Long> removedMarkedIds) {

        }
    };

    private ClusterManager.OnClusterItemClickListener<MapMarker> clusterItemClickListener =
            new ClusterManager.OnClusterItemClickListener<MapMarker>() {
                @Override
                public boolean onClusterItemClick(MapMarker marker) {
                    Logger.debug(TAG, "onClusterItemClick: " + marker);
                    // Taps act only while the show-all bit is set. The tap is always consumed.
                    if ((mapState & STATE_SHOW_ALL_ACTION_BAR) == STATE_SHOW_ALL_ACTION_BAR) {
                        switch (marker.type) {
                            case TYPE_MISSION:
                                focusMission(marker.getMission(), false);
                                break;
                            case TYPE_MEMBER:
                                focusMember(marker.member, false, true);
                                break;
                        }
                    }
                    return true;
                }
            };

    private GroupChangeListener sharingStatusListener = new GroupChangeListener() {
        @Override
        public void onSharingStopped(ArrayList<Long> starting) {
            updateActionBar();
            GroupChallengeMapFragment.this.sharingSheet.setMembers(members.values());
            // The toast appears only when this group's sharing stopped.
            if (starting.contains(group.getId())) {
                ToastHelper.makeText(requireContext(),
                        getString(R.string.toast_sharing_stop), Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        public void onSharingStarted(ArrayList<Long> started) {
            updateActionBar();
            GroupChallengeMapFragment.this.sharingSheet.setMembers(members.values());
            if (started.contains(group.getId())) {
                // The placeholder in the string resource is replaced with the group name.
                ToastHelper.makeText(requireContext(), getString(R.string.toast_sharing_add_8h)
                                .replace("${GROUP_NAME}", group.getName()),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        public void onSharingExpired(HashMap<Long, StatusInfo> expired) {
            // Expiry only refreshes the sheet, with no toast.
            GroupChallengeMapFragment.this.sharingSheet.setMembers(members.values());
        }
    };

    private CurrentGroup<Group3, Member> membersLoadCallback =
            new CurrentGroup<Group3, Member>() {
                @Override
                public void onResult(ApiError e, Group3 currentGroup, ArrayList<Member> data) {
                    ThreadChecker.assertMainThread();
                    if (isAdded()) {
                        // Load errors are ignored, and results are dropped while detached.
                        if (e == null) {
                            refreshMembersView(data);
                        }
                    }
                }
            };

    private GroupView.GroupCallback sharingSheetListener =
            new GroupView.GroupCallback() {
                @Override
                public void onChannelsChanged(ArrayList<com.alrivel.doweing.challenge.Group> removedGroups) {

                }

                @Override
                public void onDrawerOpened() {

                }

                @Override
                public void onMembersChanged() {
                    // Membership changes made in the sheet trigger a member reload.
                    GroupApi.reloadMembers(group, membersLoadCallback);
                }
            };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ThreadChecker.assertMainThread();
            switch (view.getId()) {
                case R.id.fl_position:
                    // The position button needs the own member and marker. A first tap selects and
                    // animates to the own marker, and later taps while selected toggle follow
                    // mode.
                    long myUserId = challenge.getUserId();
                    Member myMember = members.get(myUserId);
                    if (myMember != null) {
                        MapMarker marker = memberMarkers.get(myUserId);
                        if (marker == null) return;
                        if (selection.isSelected(myUserId)) {
                            setFollowMode(!isFollowMode());
                        } else {
                            focusMember(myMember, true, false);
                        }
                    }
                    break;
                case R.id.fl_search_loc:
                    // Showing the search view switches the action bar into search mode.
                    locationSearchView.setVisibility(View.VISIBLE);
                    updateActionBar();
                    break;
                case R.id.fl_show_all_member:
                    showAllMembers();
                    break;
                case R.id.fl_map_switch:
                    toggleMapType();
                    break;
                case R.id.fl_position_sharing:
                    togglePositionSharing();
                    break;
            }
        }
    };

    private GroupLocationSearchView.LocationSearchListener locationSearchListener =
            new GroupLocationSearchView.LocationSearchListener() {
                @Override
                public void onLocationSelected(String keyword, GeoPoint location) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) return;
                    resetSelection();
                    locationSearchView.setVisibility(View.GONE);
                    updateActionBar();
                    moveCamera(location, true);
                    clearSearchPin();
                    showSearchPin(location);
                }

                @Override
                public void onDismiss() {
                    updateActionBar();
                }
            };

    private ViewPager.OnPageChangeListener missionPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Swiping the pager focuses the mission on that page.
            MissionProxy m = missionPager.getMission(position);
            if (m != null) focusMission(m, false);
        }
    };

    private GeofenceListener<MediaItem> missionDialogListener = new GeofenceListener<MediaItem>() {
        @Override
        public void onExit(ArrayList<MediaItem> exited) {
            for (MediaItem i : exited) {
                // Leaving a mission's area dismisses its collect dialog.
                BadgeDialog dialog = openDialogs.remove(i.mission.getId());
                if (dialog != null) dialog.dismiss();
            }
        }

        @Override
        public void onDwell(ArrayList<MediaItem> data) {

        }

        @Override
        public void onEnter(ArrayList<MediaItem> entered) {
            ThreadChecker.assertMainThread();
            for (MediaItem i : entered) {
                // Entering the area of an uncollected mission opens its collect dialog.
                if (i.mission.getCollectedAt() == null) {
                    BadgeDialog dialog = openDialogs.get(i.mission.getId());
                    // A new dialog is made only when none is showing for that mission, so repeated
                    // enter events do not stack dialogs.
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = new BadgeDialog(requireContext(), i.mission, new BadgeDialog.OnBadgeCollectListener() {
                            @Override
                            public void onBadgeCollected(MissionProxy collected) {
                                missionListPanel.updateCount();
                                missionPager.refresh();
                                listAdapter.notifyDataSetChanged();
                            }
                        }, true);
                        openDialogs.put(i.mission.getId(), dialog);
                        dialog.show();
                    }
                }
            }
        }
    };

}
