package com.alrivel.doweing.fragment.group;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.zenlavik.fnmapkit.model.MapPoint;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.callback.RouteCreateCallback;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This fragment keeps id-keyed maps of members, pins, chats, drawings, routes and posts, and
 * mirrors them on the map and in the panels. Most methods call ThreadChecker.check first, and
 * those touching markers return early while map is null.
 */
public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();
    public static Group3 currentGroup;
    private SessionManager sessionManager = SessionManager.getInstance();

    private AutoScaler dialogHost;
    MapController map;
    private MapController mapView2;
    private FNMapView mapView;
    private GroupClusterSlidingUpPanel clusterPanel;

    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;
    private GroupPostSlidingUpPanel postPanel;
    private GroupPinSlidingUpPanel pinPanel;
    private GroupView presenter;
    private GroupController controller;
    private View rootView;
    GroupInfo groupInfo;

    private AccountManager cacheManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    private CacheManager preferenceManager = CacheManager.getInstance();
    private AppDataStore dataStore = AppDataStore.getInstance();

    HashMap<Long, Member> membersById = new HashMap<>();
    HashMap<Long, Pin> pinsById = new HashMap<>();
    HashMap<Long, Chat> messagesById = new HashMap<>();
    private HashMap<Long, Chat> bulletinItemsById = new HashMap<>();
    HashMap<Long, Drawing> drawings = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();

    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();

    private HashMap<Long, MapMarker> pinMarkersById = new HashMap<>();
    private HashMap<Long, MapMarker> hiddenItems = new HashMap<>();
    private HashMap<Long, GeoPoint> locationsById = new HashMap<>();
    private ArrayList<MediaItem> drawingItems = new ArrayList<>();

    private GroupPost selectedPost;

    private CreateRouteView createRouteView;
    private TextView titleText;
    private MarkerLayer routeOverlay;

    private FrameLayout audioGuideLayout;
    SelectionTracker clusterTracker;
    private boolean bulletinRefreshFlag;
    private boolean bulletinSkipFlag;
    int actionMode = 1;
    boolean showRoutes = false;
    boolean showDrawings = false;

    private void showRoute(final GroupPost post, boolean anchor)
    {
        // map not ready yet: keep the post for later
        if (map == null)
        {
            // A null post is stored too, replacing any post kept earlier. The thread check below
            // is not run on this path.
            selectedPost = post;
            return;
        }
        ThreadChecker.check();

        // A null post is ignored here, while the other methods reject null arguments with an
        // exception.
        if (post == null) return;

        clearSelection();

        clusterTracker.addFeature(post);

        if (map != null)
        {
            boolean hasRegion = false;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (ContentItem item : post.getItems())
            {
                Drawing drawing;
                switch (item.getType()) {

                    case POINT:
                        Pin pin = (Pin) item.getValue();
                        MapPoint point = pin.getLatLng();
                        if (point != null) {
                            builder.include(point);
                            hasRegion = true;
                        }
                        break;
                    case ROUTE:
                        Route route = (Route) item.getValue();
                        for (MapPoint pos : route.getPoints()) {
                            // Only points with both coordinates nonzero widen the bounds. A point
                            // with latitude or longitude exactly 0.0 is left out.
                            if (pos.latitude != 0.0 && pos.longitude != 0.0) {
                                builder.include(pos);
                                hasRegion = true;
                            }
                        }
                        break;
                    case DRAWING:
                        drawing = (Drawing) item.getValue();
                        // p4 is p2 + p3 - p1, the corner opposite p1 of a parallelogram. For
                        // example, p1 (10, 20), p2 (10, 30) and p3 (15, 20) give p4 (15, 30).
                        // Unlike the POINT case, none of p1 to p3 may be null here.
                        MapPoint p1 = drawing.getFirstPoint();
                        MapPoint p2 = drawing.getSecondPoint();
                        MapPoint p3 = drawing.getThirdPoint();

                        // fourth corner completing the drawing's outline
                        MapPoint p4 = new MapPoint(p2.latitude + (p3.latitude - p1.latitude), p3.longitude - (p1.longitude - p2.longitude));
                        builder.include(p1);
                        builder.include(p2);
                        builder.include(p3);
                        builder.include(p4);
                        hasRegion = true;
                        break;
                    default:
                }
            }
            // build() is reached only after at least one point was included, so the bounds never
            // come from an empty builder.
            if (hasRegion)
            {
                LatLngBounds bounds = builder.build();
                int size = Math.min(mapView.getWidth(), mapView.getHeight());
                // The padding is one fifth of the shorter side. For a 1080 x 1920 view that is 216
                // px. Before layout both sides are 0, so the padding is 0.
                int margin = size / 5;
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, margin));
            }
        }

        if (anchor)
        {
            postPanel.showAnchoredPost(post, membersById.values());

            // Each flag is set only when its panel was open and is closed by this call.
            if (!mediaPanel.isHidden()) {
                bulletinSkipFlag = true;
                mediaPanel.hidePanel();

            }

            if (!clusterPanel.isExpanded()) {
                bulletinRefreshFlag = true;
                clusterPanel.hidePanel();
            }

            if (!pinPanel.isHidden()) {
                pinPanel.hidePanel();
            }
        }
    }

    private void showComment(final CommentItem comment)
    {
        ThreadChecker.check();

        if (comment == null) throw new IllegalArgumentException("comment == null");
        if(map==null) return;
        if(routeOverlay ==null) return;
        // pinMarkersById is keyed by member id, as addMemberMarker fills it. The comment's target
        // id is therefore looked up as a member id.
        MapMarker marker = pinMarkersById.get(comment.getTargetId());

        if (marker != null)
        {
            routeOverlay.removeMarker(marker, comment);
        }
    }

    private void hideRoute(Route route)
    {
        ThreadChecker.check();

        // Only the tracker entry is dropped. The route stays in routesById.
        if (route == null) return;

        long id = route.getId();
        clusterTracker.removeHidden(id);
    }

    private void addRoute(Route route, boolean refresh, boolean show)
    {
        ThreadChecker.check();

        if (route == null) throw new IllegalArgumentException("route == null");

        long id = route.getId();
        routesById.put(id, route);
        boolean hidden = route.isHidden();

        // A refresh or a hidden route is marked hidden in the tracker. Its line is added with true
        // only for a refresh of a route that is not hidden. Otherwise the line is redrawn only if
        // the tracker already holds the route.
        if (refresh || hidden) {
            clusterTracker.setHidden(id, true);
            addRouteLine(route, refresh && !hidden);
        } else if (clusterTracker.hasRoute(id)) {
            addRouteLine(route, false);
        }

        // update & show

        if (show)
        {
            updateRouteView(route);
        }
    }

    private void addDrawing(Drawing drawing, boolean refresh, boolean show)
    {
        ThreadChecker.check();

        if (drawing == null) throw new IllegalArgumentException("drawing == null");

        long id = drawing.getId();
        drawings.put(id, drawing);
        boolean hidden = drawing.isHidden();

        // This follows the same rule as addRoute, but it marks the drawing focused instead of
        // hidden.
        if (refresh || hidden)
        {
            clusterTracker.setFocused(id, true);
            addDrawingOverlay(drawing, refresh && !hidden);
        } else if (clusterTracker.hasDrawing(id)) {
            addDrawingOverlay(drawing, false);
        }

        // update & show
        if (show) {
            updateDrawingView(drawing);
        }
    }

    private void updateDrawingMarker(Drawing drawing)
    {
        ThreadChecker.check();

        if (drawing == null) throw new IllegalArgumentException("drawing == null");
        if(map==null) return;
        if(routeOverlay ==null) return;
        // The drawing's owner id is used as the member id key into pinMarkersById.
        MapMarker marker = pinMarkersById.get(drawing.getOwnerId());

        if (marker != null)
        {
            routeOverlay.removeMarker(marker, drawing);
        }
    }

    private void removeGroupDrawings(Group3 group)
    {
        ThreadChecker.check();

        ThreadChecker.Logger logger = ThreadChecker.getLogger();

        if (group == null) throw new IllegalArgumentException("group == null");

        long groupId = group.getId();
        // Iterating over a copy lets removeDrawing change drawings during the loop without
        // disturbing the iteration.
        Collection<Drawing> values = new ArrayList<>(drawings.values());
        Iterator<Drawing> it = values.iterator();
        while (it.hasNext())
        {
            Drawing drawing = it.next();
            Long gId = drawing.getGroupId();
            // groupId is boxed to Long for equals(). A drawing whose getGroupId() is null throws
            // here.
            if (gId.equals(groupId))
            {
                removeDrawing(drawing);
            }
        }
        // The panels get drawingList and routeList only while the matching show flag is set,
        // otherwise every known drawing and route.
        mediaPanel.setData(groupInfo, pinsById.values(), showDrawings?drawingList:drawings.values(), showRoutes?routeList:routesById.values(), postsById.values(), membersById.values());
        chatPanel.updateData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        logger.log(TAG, "removeChannelDrawingsView: drawingSize(): " + values.size());
    }

    private void refreshDrawings(Group3 group, ArrayList<Drawing> drawings2)
    {
        ThreadChecker.check();

        ThreadChecker.Logger logger = ThreadChecker.getLogger();

        if (drawings2 == null) throw new IllegalArgumentException("drawings == null");
        // Every id found in drawings2 is struck from this copy. Whatever is left is known locally
        // but no longer listed, and it is removed only when it belongs to this group.
        HashMap<Long, Drawing> garbageCollect = new HashMap<>(drawings);

        for (Drawing drawing : drawings2)
        {
            // remove() returns null only for ids not yet in drawings, so only new drawings are
            // added. Known ones are left unchanged, not replaced by the incoming instance.
            if (garbageCollect.remove(drawing.getId()) == null)
            {
                addDrawing(drawing, false, false);
            }
        }

        for (Drawing drawing : garbageCollect.values())
        {
            if (drawing.getGroupId().longValue() == group.getId())
            {
                removeDrawing(drawing);
            }
        }
        mediaPanel.setData(groupInfo, pinsById.values(), showDrawings?drawingList:drawings.values(), showRoutes?routeList:routesById.values(), postsById.values(), membersById.values());
        chatPanel.updateData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
        logger.log(TAG, "refreshDrawingsView: drawingSize(): " + drawings2.size());
    }

    private void updateMemberLocation(Member member, GeoPoint location)
    {
        ThreadChecker.check();

        if (member == null) throw new IllegalArgumentException("member == null");
        if (location == null) throw new IllegalArgumentException("location == null");
        if(map==null) return;
        long id = member.getId();
        MapMarker marker = pinMarkersById.get(id);
        MapPoint point = new MapPoint(location.getLatitude(), location.getLongitude());

        if (marker != null)
        {
            marker.setLatLng(point);
        }
        else
        {
            // restricted groups only show the own user and group members
            if(currentGroup.getType() == GroupRoles.GroupType.PERSONAL || currentGroup.getType() == GroupRoles.GroupType.SECRET || currentGroup.getType() == GroupRoles.GroupType.CLOSED){
                // A member outside these ids gets no marker and the method returns early. The
                // cluster refresh, camera move and distance update are then skipped.
                if(groupInfo.getId() == id || sessionManager.getMemberIds(currentGroup).contains(id)){
                    addMemberMarker(member, location, false);
                } else{
                    return;
                }
            } else {
                addMemberMarker(member, location, false);
            }

        }
        // The marker was added with update false, so the cluster is refreshed once here for both
        // the move and the add path.
        refreshMemberCluster();

        if (clusterTracker.isSelected(id))
        {
            moveCamera(point, false);
        }

        if(DistanceIndicator.visible)
        {
            DistanceIndicator.refreshDistance();
            // The indicator is updated only when the moved member is the route's member or has the
            // groupInfo id.
            if(id==DistanceIndicator.getRoute().member.getId()||id==groupInfo.getId())
                DistanceIndicator.update();
        }

    }

    private void addMemberMarker(Member member, GeoPoint location, boolean update)
    {
        ThreadChecker.check();

        if (member == null) throw new IllegalArgumentException("member == null");
        if (location == null) throw new IllegalArgumentException("location == null");
        if(map==null) return;
        long id = member.getId();
        MapMarker marker = pinMarkersById.get(id);

        if (marker == null)
        {
            marker = new MapMarker(member, new MapPoint(location.getLatitude(), location.getLongitude()), -1.0F, false);
            pinMarkersById.put(id, marker);

            if (update)
            {
                refreshMemberCluster();
            }
        }
    }

    private void removeMemberMarker(Member member, boolean update)
    {
        ThreadChecker.check();

        if (member == null) throw new IllegalArgumentException("member == null");
        if(map==null) return;
        long id = member.getId();
        // The marker is removed first. The member is deselected only if a marker existed.
        MapMarker marker = pinMarkersById.remove(id);

        if (marker != null)
        {
            if (clusterTracker.isSelected(id))
            {
                clusterTracker.removeSelected(id);
            }
            if (update)
            {
                refreshMemberCluster();
            }
        }
    }

    private void showMember(Member member, boolean move, boolean show)
    {
        ThreadChecker.check();
        if(member == null) return;
        long id = member.getId();
        clusterTracker.select(id);
        // A stored location takes precedence over the member's own location.
        GeoPoint location = locationsById.get(id);
        if(location==null) location = member.getLocation();
        if (location != null)
        {
            MapPoint pos = location.toMapPoint();
            if (pos != null)
            {
                moveCamera(pos, move);
            }
        }

        if(!pinPanel.isHidden())
        {
            pinPanel.hidePanel();
        }
        if(!mediaPanel.isHidden())
        {
            mediaPanel.hidePanel();
        }
        if (!clusterPanel.isExpanded()) {
            clusterPanel.hidePanel();
        }

        if (show)
        {
            MemberDetailPopup popup = new MemberDetailPopup(requireContext(), dialogHost);
            popup.show(getView(), member, null, pinMarkersById.get(id));
        }
    }

    private void updateChatMarker(Chat message)
    {
        ThreadChecker.check();
        if (message == null) throw new IllegalArgumentException("chat == null");
        // Unlike the other marker methods, this one does not check map, only routeOverlay.
        if(routeOverlay ==null) return;
        MapMarker marker = pinMarkersById.get(message.getTargetId());

        if (marker != null)
        {
            routeOverlay.removeMarker(marker, message);
        }
    }

    private void addChat(Chat message, boolean show)
    {
        ThreadChecker.check();
        if (message == null) throw new IllegalArgumentException("chat == null");
        messagesById.put(message.getId(), message);

        if (show)
        {
            updateChatView(message);
        }
    }

    private void createRoute(String name, Integer groupId, String share, MapPoint[] points)
    {
        GroupApi.createRoute(currentGroup, name, null, groupId, share, points, new RouteCreateCallback<Group3>()
        {
            @Override
            public void onRouteCreated(ApiError error, Group3 mapBoxMembers, Route route)
            {
                ThreadChecker.check();

                // The callback can arrive after the fragment is detached. getString and
                // requireContext need it attached, so nothing is done then.
                if (!isAdded()) return;

                if (error == null)
                {
                    addRoute(route, true, true);
                    mediaPanel.setData(groupInfo, pinsById.values(), showDrawings?drawingList:drawings.values(), showRoutes?routeList:routesById.values(), postsById.values(), membersById.values());
                    chatPanel.updateData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                    createRouteView.reset();
                    // Pin markers are added again for every pin not listed in hiddenItems and
                    // having a location.
                    for(Pin pin: pinsById.values()){
                        if(!hiddenItems.containsKey(pin.getId())){
                            MapPoint location = pin.getLatLng();
                            if (location != null)
                            {
                                addPinMarker(pin, location, false);
                            }
                        }
                    }
                    refreshDrawingCluster();
                    // The action mode returns to its initial value of 1 before the panels are
                    // refreshed.
                    actionMode = 1;
                    refreshPanels();
                    hideProgress();

                    String title = getString(R.string.title_create_route);
                    String message = getString(R.string.msg_create_route_success);

                    DialogHelper.showErrorDialog(requireContext(), title, message);
                }
                else
                {
                    hideProgress();

                    String message = getString(R.string.msg_create_route_failed);

                    DialogHelper.showResolvedDialog(requireContext(), message, error);
                }
            }
        });
    }

    private void addMapItems(ArrayList<MediaItem> items) {
        // New items are put in front. For example, [a, b] plus [c, d] becomes [c, d, a, b].
        drawingItems.addAll(0, items);

        // The view is selected only when the layout is not visible and there is at least one item.
        if(this.audioGuideLayout.getVisibility() != View.VISIBLE) {
            if (this.drawingItems.size() > 0) {
                handleViewSelect(this.audioGuideLayout);
            }
        }
    }
}
