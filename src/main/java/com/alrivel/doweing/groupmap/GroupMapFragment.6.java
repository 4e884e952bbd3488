package com.alrivel.doweing.groupmap;

import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.cluster.ClusterNode;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.TrackPoint;
import com.alrivel.doweing.challenge.callback.CurrentGroup;
import com.alrivel.doweing.challenge.callback.ResultCallback2;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupView;
import com.alrivel.doweing.fragment.group.listener.MediaUploadListener;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.fragment.group.markers.GroupClusterItem;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.manager.tracking.MapTrackingListener;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout.PanelState;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows a group's members, pins, routes, drawings, posts and challenges on one map. It reacts to
 * map, marker, cluster and tracking events and keeps each data kind in a map keyed by id.
 */
public class GroupMapFragment extends BaseFragment
{
    static final String TAG = GroupMapFragment.class.getSimpleName();

    // GROUP ITEM
    GroupInfo groupInfo = null;
    Group3 currentGroup;
    GroupBottomChatPanel chatPanel;
    GroupMediaSlidingUpPanel mediaPanel;

    // ENGINE AND HELPER
    private com.alrivel.doweing.fragment.group.media.DrawingHelper dataStore;
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private com.alrivel.doweing.fragment.group.view.GroupViewManager groupViewManager = com.alrivel.doweing.fragment.group.view.GroupViewManager.getInstance();

    // MAP VIEW
    private FNMapView mapView;
    private FrameLayout drawingPanelLayout;
    private TextView titleView;
    MapController map;
    GroupClusterItem mapOverlayController;

    // GROUP OVERLAYS
    HashMap<Long, Member> memberMap = new HashMap<>();
    HashMap<Long, Pin> pinMap = new HashMap<>();
    HashMap<Long, Chat> chatMap = new HashMap<>();
    HashMap<Long, Drawing> drawingMap = new HashMap<>();
    HashMap<Long, Route> routeMap = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    HashMap<Long, com.alrivel.doweing.challenge.Challenge> challengeMap = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private ArrayList<GroupMedia> attachments = new ArrayList<>();
    private com.alrivel.doweing.challenge.Group2 activeTrackingSession = null;

    // MAP MODE
    private boolean isFittingMap = false;
    /**
     * Bit flags. Bit 1 must be set for long click, cluster and cluster-item clicks to act. Bit 2
     * keeps the drawing panel hidden on camera moves. Bit 16 is set while the user drags the
     * camera and cleared when it goes idle.
     */
    int modeFlags = 1;
    private boolean isTracking = false;
    private boolean isSearching = false;
    boolean filterRoutes = false;
    boolean challengeSorted = false;
    private boolean isUpdating = false;

    // ID
    private Long focusPinId = null;
    private Long focusTrackId = null;
    private Long focusRouteId = null;
    private Long pendingClusterId = null;
    private Long challengeIdFilter = null;
    private Long clusterIdFilter = null;

    // TOOL BAR VIEW
    private DrawingToolBar drawingToolBar;
    private View actionBarView;
    private ImageView bulletinImage;
    private CreateTrackingView trackingView;
    private boolean chatExpanded;
    private boolean clusterPanelPending;

    // SLIDING PANEL
    private GroupClusterSlidingUpPanel clusterPanel;
    private GroupPostSlidingUpPanel postPanel;
    private GroupChallengeSlidingUpPanel challengePanel;
    private GroupPinSlidingUpPanel pinPanel;

    // MARKER LAYERS
    private MarkerLayer markerLayer;
    private MarkerLayer challengeAdapter;

    // VIEW
    private Vibrator vibrator;
    private GroupView memberAdapter;
    private GroupLocationSearchView locationSearchView;

    // ARRAY LIST
    private ArrayList<Pin> pinList;

    // SEARCH CALLBACK
    private MediaUploadListener searchListener = new MediaUploadListener()
    {
        @Override
        public void onSearch(String keyword)
        {
            // Every data callback asserts the main thread and drops results arriving after the
            // fragment is detached, since the panels and maps are only valid while attached.
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            mediaPanel.addFilter(new FilterItem(keyword, true, true));
            // 15 is 1|2|4|8, the sum of the values the pin (1), route (2), drawing (4) and
            // post/challenge (8) callbacks pass, so a keyword search refilters every kind.
            applyFilters(15);
        }
    };

    // MEMBER CALLBACK
    private CurrentGroup<Group3, Member> memberCallback = new CurrentGroup<Group3, Member>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Member> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            // On error the member map is left as it was.
            if(error == null) refreshMembers(list);
        }
    };

    // CHAT CALLBACK
    private com.alrivel.doweing.challenge.callback.PinListListener<Group3> postCallback = new com.alrivel.doweing.challenge.callback.PinListListener<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Chat> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshChats(list);
        }
    };

    // CHAT CALLBACK
    private com.alrivel.doweing.challenge.callback.PinListListener<Group3> postListCallback = new com.alrivel.doweing.challenge.callback.PinListListener<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Chat> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshBulletins(list);
        }
    };

    // PIN CALLBACK
    private com.alrivel.doweing.challenge.callback.PinReloadListener<Group3> pinCallback = new com.alrivel.doweing.challenge.callback.PinReloadListener<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Pin> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;

            if(error == null) refreshPins(list);

            // The search filter runs after the refresh so it covers the pins just loaded.
            if(isSearching) applyFilters(1);

            // The focus pin is applied after the refresh so the lookup sees the new pins. It needs
            // a map to show on, so it stays pending while map is null.
            if(focusPinId != null && map != null)
            {
                for(Pin pin : pinMap.values())
                {
                    if(pin.getId() == focusPinId)
                    {
                        // Cleared before showing so later pin reloads do not reopen the same pin.
                        focusPinId = null;
                        showPin(pin, false, PanelState.COLLAPSED, true);
                        break;
                    }
                }
            }
        }
    };

    // MEDIA CALLBACK
    private com.alrivel.doweing.challenge.callback.DrawingList<Group3> mediaCallback = new com.alrivel.doweing.challenge.callback.DrawingList<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Route> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshRoutes(list);
            // Route results refilter with value 2 when route filtering is on, whether or not the
            // load succeeded.
            if(filterRoutes) applyFilters(2);

            if(focusTrackId != null && map != null)
            {
                for(Route route : routeMap.values())
                {
                    if(route.getId() == focusTrackId)
                    {
                        focusTrackId = null;
                        showRoute(route);
                        break;
                    }
                }
            }
        }
    };

    // DRAWING CALLBACK
    private com.alrivel.doweing.model.callback.CommentCallback<Group3> eventCallback = new com.alrivel.doweing.model.callback.CommentCallback<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Drawing> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshDrawings(list);
            // Drawing results refilter with value 4.
            if(challengeSorted) applyFilters(4);

            if(focusRouteId != null && map != null)
            {
                for(Drawing drawing : drawingMap.values())
                {
                    if(drawing.getId() == focusRouteId)
                    {
                        focusRouteId = null;
                        showDrawing(drawing);
                        break;
                    }
                }
            }
        }
    };

    // POST CALLBACK
    private com.alrivel.doweing.challenge.callback.MediaCallback2<Group3> clusterCallback= new com.alrivel.doweing.challenge.callback.MediaCallback2<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<GroupPost> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshPosts(group, list);
            if(isUpdating) applyFilters(8);

            // Unlike pins, routes and drawings, the pending post is shown even while map is null.
            if(pendingClusterId != null)
            {
                for(GroupPost post : postsById.values())
                {
                    if(post.getId() == pendingClusterId)
                    {
                        pendingClusterId = null;
                        showPost(post, true);
                        break;
                    }
                }
            }
        }
    };

    // CHALLENGE CALLBACK
    private com.alrivel.doweing.challenge.callback.MemberEntry<Group3> trackingCallback = new com.alrivel.doweing.challenge.callback.MemberEntry<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<com.alrivel.doweing.challenge.Challenge> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshChallenges(group, list);
            // Challenges share value 8 with posts, so either result reapplies the same filter
            // while updating.
            if(isUpdating) applyFilters(8);

            com.alrivel.doweing.challenge.Challenge challenge = null;
            Long missionId = null;

            // The loop stops at the first challenge matched by either id. A mission id that
            // belongs to a different challenge than the challenge id stays set and waits for a
            // later result.
            if(challengeIdFilter != null || clusterIdFilter != null)
            {
                for(com.alrivel.doweing.challenge.Challenge item : challengeMap.values())
                {
                    // Each id is cleared once matched, so a later reload does not open the same
                    // challenge again.
                    if(challengeIdFilter != null && item.getId() == challengeIdFilter)
                    {
                        challengeIdFilter = null;
                        challenge = item;
                    }

                    if(clusterIdFilter != null)
                    {
                        for(MissionProxy mission : item.getMissions())
                        {
                            if(mission.getId() == clusterIdFilter)
                            {
                                missionId = clusterIdFilter;
                                clusterIdFilter = null;
                                challenge = item;
                                break;
                            }
                        }
                    }

                    if(challenge != null) break;
                }
            }

            if(challenge != null)
            {
                updateChallenge(challenge, true);
            }

            // missionId is only set together with challenge, so challenge is non-null here and the
            // mission map opens for the challenge that owns the mission.
            if(missionId != null)
            {
                com.alrivel.doweing.action.map.GroupChallengeMapFragment.open(groupInfo, currentGroup, challenge, missionId, true);
            }
        }
    };

    // ==================================== LIST CALLBACK ====================================

    // PIN LIST CALLBACK
    private com.alrivel.doweing.challenge.callback.PinReloadListener<Group3> pinListCallback = new com.alrivel.doweing.challenge.callback.PinReloadListener<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Pin> pins)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshPins(pins);
        }
    };

    // MEDIA LIST CALLBACK
    private com.alrivel.doweing.challenge.callback.DrawingList<Group3> mediaListCallback = new com.alrivel.doweing.challenge.callback.DrawingList<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Route> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;

            if(error == null)
            {
                // Paged list results are appended, not replaced, so routeList grows across every
                // result this callback receives.
                routeList.addAll(list);
                refreshSearchRoutes(list);
            }
        }
    };

    // DRAWING LIST CALLBACK
    private com.alrivel.doweing.model.callback.CommentCallback<Group3> eventListCallback = new com.alrivel.doweing.model.callback.CommentCallback<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Drawing> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;

            if(error == null)
            {
                // Appended like routeList; drawingList keeps every page delivered so far.
                drawingList.addAll(list);
                refreshSearchDrawings(list);
            }
        }
    };

    // POST LIST CALLBACK
    private com.alrivel.doweing.challenge.callback.MediaCallback2<Group3> clusterListCallback = new com.alrivel.doweing.challenge.callback.MediaCallback2<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<GroupPost> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshPosts(group, list);
        }
    };

    // CHALLENGE LIST CALLBACK
    private com.alrivel.doweing.challenge.callback.MemberEntry<Group3> trackingListCallback = new com.alrivel.doweing.challenge.callback.MemberEntry<Group3>()
    {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<com.alrivel.doweing.challenge.Challenge> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null) refreshChallenges(group, list);
        }
    };

    // LOAD GROUP CALLBACK
    private ResultCallback2<GroupInfo> groupCallback = new ResultCallback2<GroupInfo>()
    {
        @Override
        public void onResult(ApiError error, GroupInfo obj2, ArrayList<com.alrivel.doweing.challenge.Group2> list)
        {
            ThreadChecker.checkMainThread();
            if(!isAdded()) return;
            if(error == null)
            {
                for(com.alrivel.doweing.challenge.Group2 group : list)
                {
                    // Takes the first Group3 marked default. If none is, or on error,
                    // activeTrackingSession keeps its previous value.
                    if(group instanceof Group3 && ((Group3) group).isDefault())
                    {
                        activeTrackingSession = group;
                        break;
                    }
                }
            }
        }
    };

    // TRACKING LISTENER
    private MapTrackingListener trackingListener = new MapTrackingListener()
    {
        @Override
        public void onTrackingStopped(long id)
        {
            // Unlike the data callbacks, this does not check the thread or whether the fragment is
            // attached.
            trackingView.stopTracking(id);
        }

        @Override
        public void onTrackingLocation(TrackPoint location, float orientation, long id)
        {
            // state 1: tracking in progress
            if(location != null && trackingView.getTrackingState() == 1)
            {
                trackingView.updateLocation(false, new GeoPoint(location.getLatitude(), location.getLongitude()));
                trackingView.setSpeed(location.getSpeed());
                trackingView.setOrientation(orientation);
            }
        }
    };

    // MAP CLICK LISTENER
    private MapController.OnMapClickListener mapClickListener = new MapController.OnMapClickListener()
    {
        @Override
        public void onMapClick(GeoPoint point)
        {
            ThreadChecker.checkMainThread();
            Logger.log(TAG, "onMapClick: " + point);

            // The shared dismissal is skipped while chat is expanded or a cluster panel is
            // pending, so those panels survive a map tap.
            if(!chatExpanded && !clusterPanelPending)
            {
                dismissPanels();
            }

            if(!chatExpanded)
            {
                mediaPanel.hide();
            }

            if(!clusterPanelPending)
            {
                clusterPanel.hide();
            }

            pinPanel.hide();

            // The first tap collapses an expanded chat panel. A later tap hides it and restores
            // the action bar.
            if(chatPanel.isExpanded())
            {
                chatPanel.collapse();
            }
            else
            {
                chatPanel.hide();
                updateActionBar();
            }

            postPanel.hide();
            clearComposeViews();
        }
    };

    // MAP LONG CLICK LISTENER
    private MapController.OnMapLongClickListener mapLongClickListener = new MapController.OnMapLongClickListener()
    {
        @Override
        public void onMapLongClick(GeoPoint point)
        {
            ThreadChecker.checkMainThread();
            // Long press acts only with mode bit 1 set and only for owners and administrators.
            // currentGroup must already be set here, as it is read without a null check.
            if((modeFlags & 1) != 1) return;
            MemberStatus status = currentGroup.getMemberStatus();
            if(status != MemberStatus.OWNER && status != MemberStatus.ADMINISTRATOR) return;

            // Nothing is placed until the challenge marker layer exists.
            if(challengeAdapter != null)
            {
                clearComposeViews();
                // The overlay is paused and the pending cluster item is created before state is
                // reset and panels collapse, so the pin picker opens at the pressed point.
                pauseOverlay();
                mapOverlayController = new GroupClusterItem(point);
                resetState();
                collapseAllPanels();
                showSelectPinGrid(point);
                // Vibrator.vibrate takes milliseconds, so this is a 30 ms haptic tick.
                vibrator.vibrate(30);
            }
        }
    };

    // CAMERA MOVE LISTENER
    private MapController.OnCameraMoveStartedListener cameraMoveListener = new MapController.OnCameraMoveStartedListener()
    {
        @Override
        public void onCameraMoveStarted(int reason)
        {
            ThreadChecker.checkMainThread();

            // reason 1: moved by a user gesture
            if(reason == 1)
            {
                stopOverlay();
                addCameraFlags(16);
                updateActionBar();
                if(map != null) map.setMyLocationFollowing(false);
            }
            else if(isNorthUp()) return;

            // The drawing panel is shown on camera moves unless a fit-to-bounds is running or mode
            // bit 2 is set.
            if(!isFittingMap && (modeFlags & 2) != 2)
                drawingPanelLayout.setVisibility(View.VISIBLE);
        }
    };

    // CAMERA IDLE LISTENER
    private MapController.OnCameraIdleListener cameraIdleListener = new MapController.OnCameraIdleListener()
    {
        @Override
        public void onCameraIdle()
        {
            ThreadChecker.checkMainThread();
            resetState();
            // -17 is ~16 in two's complement, so this clears only the user-gesture bit set in
            // onCameraMoveStarted. For example, flags 17 (1|16) & -17 give 1.
            maskCameraFlags(-17);
            if(!isNorthUp()) updateActionBar();
            // While tracking, every camera stop refilters all four kinds, as in the search
            // callback.
            if(isTracking) applyFilters(15);
        }
    };

    // MARKER CLICK LISTENER
    private MapController.OnMapTapListener markerClickListener = new MapController.OnMapTapListener()
    {
        @Override
        public boolean onMapTap(com.zenlavik.fnmapkit.model.MapMarker marker)
        {
            // The challenge layer gets first chance at the marker. Returning false when neither
            // layer consumes it leaves the tap to the map.
            if(challengeAdapter != null && challengeAdapter.onMarkerClick(marker)) return true;
            return markerLayer != null && markerLayer.onMarkerClick(marker);

        }
    };

    // CLUSTER NODE CLICK LISTENER
    private ClusterManager.ClusterClickListener<GroupClusterItem> clusterClickListener = new ClusterManager.ClusterClickListener<GroupClusterItem>()
    {
        @Override
        public boolean onClusterClick(ClusterNode<GroupClusterItem> clusterNode)
        {
            Logger.log(TAG, "onClusterClick: " + clusterNode);
            // Returns true even when the mode bit is off, so the click is consumed rather than
            // passed to default cluster handling.
            if((modeFlags & 1) != 1) return true;

            pauseOverlay();

            ArrayList<Pin> pins = new ArrayList<>();

            for(GroupClusterItem mapMarker : clusterNode.getItems())
            {
                if(mapMarker.getPin() != null) pins.add(mapMarker.getPin());
            }

            // Only items carrying a pin are listed. A cluster without pins leaves the cluster
            // panel closed, but the other panels still close.
            if(pins.size() > 0)
            {
                clusterPanel.setData(currentGroup, groupInfo, pins, memberMap.values());
                clusterPanel.show();
            }

            chatPanel.collapse();
            mediaPanel.hide();
            pinPanel.hide();
            postPanel.hide();
            return true;
        }
    };

    // CLUSTER ITEM CLICK LISTENER
    private ClusterManager.ClusterItemClickListener<GroupClusterItem> clusterItemClickListener = new ClusterManager.ClusterItemClickListener<GroupClusterItem>()
    {
        @Override
        public boolean onClusterItemClick(GroupClusterItem item)
        {
            Logger.log(TAG, "onClusterItemClick: " + item);
            // Consumed even when ignored, matching the cluster click handler.
            if((modeFlags & 1) != 1) return true;

            switch(item.type)
            {
                case TYPE_MEMBER:
                    removeMember(item.member, false, true);
                    break;

                case TYPE_PIN:
                    showPin(item.getPin(), false, PanelState.COLLAPSED, true);
                    break;
            }

            return true;
        }
    };

}
