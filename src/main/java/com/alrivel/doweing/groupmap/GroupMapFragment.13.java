package com.alrivel.doweing.groupmap;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.alert.AlertItem;
import com.alrivel.doweing.fragment.group.alert.AlertManager;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.fragment.group.view.SpeedCamDetailView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundThread;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.MediaUploader;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MemberLocation;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.callback.FileCallback;
import com.alrivel.doweing.challenge.ChatSendResult;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.pin.create.CreatePinFragment;
import com.alrivel.doweing.groupmap2.CreatePostContentFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    private static final int MODE_NORTH = 0x20;

    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();

    private GroupViewManager groupViewManager = GroupViewManager.getInstance();

    private AlertManager alertManager;

    MapController map;
    private MarkerLayer markerLayer;

    /**
     * A media item queued for upload; the caption is filled in once it is uploaded.
     */
    private static class PendingMessage {
        String caption;
        final boolean enabled;
        final GroupMedia message;

        PendingMessage(boolean enabled, GroupMedia message) {
            this.enabled = enabled;
            this.message = message;
        }
    }

    // view instances
    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;

    private FNMapView mapView;
    private TextView statusText;
    private GroupPinSlidingUpPanel pinPanel;
    private ImageView bulletinImage;
    private FrameLayout audioGuideContainer, alertLayout;
    private FrameLayout autoTrackingLayout;
    private CreateTrackingView trackingView;
    private DetailDialogView detailView;
    private RelativeLayout bottomBar;
    private GroupLocationSearchView locationSearchView;
    private DrawingToolBar drawingToolBar;
    private GroupPostSlidingUpPanel postPanel;

    private TextView titleView;

    private View activeOverlay;
    private Pin pendingPin;

    // data instances
    GroupInfo groupInfo;
    Group currentGroup;
    HashMap<Long, Pin> pinMap = new HashMap<>();
    HashMap<Long, Chat> chatMap = new HashMap<>();
    private HashMap<Long, MapMarker> mapMarkers = new HashMap<>();
    private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();
    private MultiValueMap<Long, MapPolyline> routeLayers = new MultiValueMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    HashMap<Long, Challenge> challengeMap = new HashMap<>();
    HashMap<Long, Member> memberMap = new HashMap<>();
    HashMap<Long, Drawing> drawingMap = new HashMap<>();
    HashMap<Long, Route> routeMap = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private ArrayList<Pin> pinList;
    private ArrayList<GroupMedia> attachments = new ArrayList<>();
    private ArrayList<AlertItem> alertItems = new ArrayList<>();

    private AutoScaler actionSheetHost;

    // UI states
    int modeFlags = 1;
    boolean filterRoutes = false;
    boolean filterDrawings = false;
    private boolean hasPendingNewMsg;
    private boolean isRefreshing;
    private boolean chatExpanded;
    private boolean animating;

    private Long focusPinId;
    private Long focusTrackId;
    private Long focusRouteId;
    private Long pendingClusterId;
    private Long challengeIdFilter;
    private Long clusterIdFilter;

    /**
     * Sets or clears only the MODE_NORTH bit in modeFlags and leaves the other bits alone. The map
     * follows only when it exists, but both icons are always updated.
     */
    private void setNorthUp(boolean mode) {
        ThreadChecker.check();
        if (mode) {
            modeFlags |= MODE_NORTH;
        } else {
            modeFlags &= ~MODE_NORTH;
        }
        if (map != null) {
            map.setNorthUp(mode);
        }
        // The two conditions are written the opposite way round but pick the same icon. Both views
        // show the north needle in north-up mode and the position icon otherwise.
        bulletinImage.setImageResource(isNorthUp() ? R.drawable.icon_img_north_niddie : R.drawable.icon_img_my_position);
        trackingView.setPositionIcon(!isNorthUp() ? R.drawable.icon_img_my_position : R.drawable.icon_img_north_niddie);
    }

    public static void openGroupMap(boolean animated, GroupInfo groupInfo, Group currentGroup, boolean hasPendingNewMsg,
                                    boolean isRefreshing, Long focusPinId, Long focusTrackId, Long focusRouteId,
                                    Long pendingClusterId, Long challengeIdFilter, Long clusterIdFilter) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.groupInfo = groupInfo;
        fragment.currentGroup = currentGroup;
        fragment.hasPendingNewMsg = hasPendingNewMsg;
        fragment.isRefreshing = isRefreshing;
        fragment.focusPinId = focusPinId;
        fragment.focusTrackId = focusTrackId;
        fragment.focusRouteId = focusRouteId;
        fragment.pendingClusterId = pendingClusterId;
        fragment.challengeIdFilter = challengeIdFilter;
        fragment.clusterIdFilter = clusterIdFilter;

        // Expand the chat only when nothing else is to be shown first
        fragment.chatExpanded = !hasPendingNewMsg && !isRefreshing && focusPinId == null && focusTrackId == null && focusRouteId == null && pendingClusterId == null;
        // The chat rule above is decided once, here, from the arguments given.
        FragmentNavigator.getInstance().show(fragment, animated);
    }

    private boolean isPointOffScreen(GeoPoint point) {
        int[] location = new int[]{0, 0};
        mapView.getLocationOnScreen(location);
        if (map != null) {
            Point screen = map.getProjection().toScreen(point);
            // A point counts as visible only when the projection returns a screen point inside the
            // view's width. The y value is also compared against the view's height after adding or
            // subtracting the view's vertical offset on screen.
            return !(screen != null && screen.x >= 0 && screen.x <= mapView.getWidth() &&
                    screen.y + location[1] >= 0 && screen.y - location[1] <= mapView.getHeight());
        }
        // Without a map there is no projection, so every point is treated as off screen.
        return true;
    }

    private void removeSpeedCamById(long id) {
        AlertItem match = null;
        // The loop does not stop at the first hit. With duplicate ids the last matching item is
        // removed, and only one item is removed per call.
        for (AlertItem item : alertItems) {
            if (item.id == id) {
                match = item;
            }
        }
        if (match != null) {
            alertItems.remove(match);
            // The alert layout is hidden only once the list has become empty.
            if (alertLayout.getVisibility() == View.VISIBLE && !hasAlertItems()) {
                hideWithAnimation(alertLayout);
            }
        }
    }

    private void showWithScaleUp(final View view) {
        // Skips while another scale-up is running, so only one runs at a time. It also skips once
        // the fragment is detached, since requireContext would throw.
        if (animating || !isAdded()) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_up_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                // The view is made visible when the animation actually starts, not when
                // startAnimation is called.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    private void showSelectPinGrid(GeoPoint target) {
        // Only one overlay is shown at a time, so a second call while one is up does nothing.
        if (activeOverlay != null) {
            return;
        }
        activeOverlay = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_select_pin_grid, null);
        activeOverlay.setAlpha(0.90f);
        actionSheetHost.scaleView(activeOverlay);
        final LinearLayout normalLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_normal_point);
        final LinearLayout checkInLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_check_in_point);
        final LinearLayout audioGuideLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_audio_guide);
        final LinearLayout speedCamLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_speed_cam);
        final LinearLayout drawingLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_drawing);
        final LinearLayout routeLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_route);
        final LinearLayout postLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_post);
        final LinearLayout trackingLayout = (LinearLayout) activeOverlay.findViewById(R.id.ll_tracking);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                requireContext().getResources().getDisplayMetrics().heightPixels / 4
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.addView(activeOverlay, layoutParams);

        // Current camera, moved to the given point if there is one
        CameraPosition cameraPosition = null;
        if (map != null) {
            CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder(map.getCameraPosition());
            if (target != null) {
                builder.setTarget(target);
            }
            cameraPosition = builder.build();
        }
        // The camera is captured once when the grid opens, so a new pin uses that position even if
        // the map moves afterwards. It stays null when there is no map.
        final CameraPosition position = cameraPosition;
        normalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                CreatePinFragment.newCreateInstance(currentGroup, position, PinType.NORMAL);
            }
        });
        checkInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                CreatePinFragment.newCreateInstance(currentGroup, position, PinType.CHECK_IN);
            }
        });
        audioGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                CreatePinFragment.newCreateInstance(currentGroup, position, PinType.AUDIO_GUIDE);
                clearComposeViews();
            }
        });
        speedCamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                CreatePinFragment.newCreateInstance(currentGroup, position, PinType.SPEED_CAM);
            }
        });
        drawingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                startPinMode();
            }
        });
        routeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                startRouteMode();
            }
        });
        postLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                CreatePostContentFragment.startNewPost(GroupMapFragment.this, groupInfo, currentGroup);
            }
        });
        trackingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadChecker.check();
                clearComposeViews();
                startTracking();
            }
        });
    }

    private void showSpeedCamDetail(AlertItem item, float offset) {
        ThreadChecker.check();
        Pin pin = item.pin;
        // Callers must pass an item that holds a speed-cam pin; anything else throws.
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (pin.getType() != PinType.SPEED_CAM) {
            throw new IllegalArgumentException("pin is not speed cam");
        }
        // While the media panel is showing, no detail is shown and the item is not selected.
        if (isMediaPanelShowing()) {
            return;
        }
        SpeedCamDetailView speedCamView = new SpeedCamDetailView(requireContext(),
                groupViewManager.getCurrentGroupInfo(), groupViewManager.getCurrentGroup());
        speedCamView.setOnPinClickListener(new SpeedCamDetailView.OnPinClickListener() {
            @Override
            public void onPinClick(Pin selected) {
                setPinState(selected, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
            }
        });
        speedCamView.show();
        detailView = speedCamView;
        scrollToAlertItem(item, offset);
        item.setSelected(true);
    }

    private void editPin(Pin pin) {
        // Keeps the current camera settings but centres on the pin being edited.
        CameraPosition.CameraPositionBuilder builder = new CameraPosition.CameraPositionBuilder(map.getCameraPosition());
        builder.setTarget(pin.getLatLng());
        CameraPosition target = builder.build();
        CreatePinFragment.newEditInstance(currentGroup, pin, target);
    }

    private void removePin(Pin pin, boolean updateMap) {
        ThreadChecker.check();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        // Drops the pin from every place that holds it: the id map, its marker, whatever detachPin
        // clears, and the alert manager.
        pinMap.remove(pin.getId());
        removePinMarker(pin, updateMap);
        detachPin(pin);
        alertManager.remove(pin);
    }

    private void removeChallenge(Challenge challenge) {
        ThreadChecker.check();
        if (challenge == null) {
            throw new IllegalArgumentException("challenge == null");
        }
        challengeMap.remove(challenge.getId());
    }

    private void putPost(GroupPost post) {
        ThreadChecker.check();
        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }
        postsById.put(post.getId(), post);
    }

    /**
     * Update the marker shown for a route
     *
     * @param route Route to update
     */
    private void refreshRoute(Route route) {
        ThreadChecker.check();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        // With no map, no marker layer or no marker for this route, nothing changes.
        if (map == null || markerLayer == null) {
            return;
        }
        MapMarker marker = mapMarkers.get(route.getMarkerId());
        if (marker != null) {
            markerLayer.setRouteData(marker, route);
        }
    }

    private void removeRoute(Route route, boolean updateRemote) {
        ThreadChecker.check();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        // Without a map nothing is removed, and the remote update is skipped as well.
        if (map == null) {
            return;
        }
        ArrayList<MapPolyline> layers = routeLayers.get(route.getId());
        if (layers != null) {
            for (MapPolyline layer : layers) {
                layer.remove();
            }
        }
        if (updateRemote) {
            // setVisible(false) runs on a separate thread, after the local lines have already been
            // removed.
            new BackgroundThread(new BackgroundTask() {
                @Override
                public void run() {
                    route.setVisible(false);
                }
            }).start();
        }
    }

    /**
     * Update the marker shown for a drawing
     *
     * @param drawing Drawing to update
     */
    private void refreshDrawing(Drawing drawing) {
        ThreadChecker.check();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        // With no map, no marker layer or no marker for this drawing, nothing changes.
        if (map == null || markerLayer == null) {
            return;
        }
        MapMarker marker = mapMarkers.get(drawing.getMarkerId());
        if (marker != null) {
            markerLayer.setData(marker, drawing);
        }
    }

    private void removeDrawing(Drawing drawing, boolean updateRemote) {
        ThreadChecker.check();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map == null) {
            return;
        }
        // The entry is taken out of drawingOverlays too, so a second call finds nothing to clear.
        MapOverlay overlay = drawingOverlays.remove(drawing.getId());
        if (overlay != null) {
            overlay.clear();
        }
        if (updateRemote) {
            new BackgroundThread(new BackgroundTask() {
                @Override
                public void run() {
                    drawing.setVisible(false);
                }
            }).start();
        }
    }

    private void refreshPosts(Group group, ArrayList<GroupPost> posts) {
        ThreadChecker.check();
        ThreadChecker.Logger logger = ThreadChecker.getLogger();
        if (posts == null) {
            throw new IllegalArgumentException("posts == null");
        }
        // clear the posts of that group which are no longer listed
        HashMap<Long, GroupPost> postMap = new HashMap<>(postsById);
        for (GroupPost post : posts) {
            GroupPost current = postMap.remove(post.getId());
            // Posts already held are kept as they are and are not replaced by the incoming object.
            if (current == null) {
                putPost(post);
            }
        }
        for (GroupPost post : postMap.values()) {
            // Leftovers from other groups are kept. Only posts of this group that are no longer
            // listed are removed.
            if (post.getGroupId() == group.getId()) {
                removePost(post);
            }
        }
        // When a filter is on, the filtered list is passed; otherwise everything held is passed.
        mediaPanel.update(groupInfo, pinMap.values(), filterDrawings ? drawingList : drawingMap.values(),
                filterRoutes ? routeList : routeMap.values(), postsById.values(), challengeMap.values(), memberMap.values());
        chatPanel.update(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);

        logger.log(TAG, "refreshPostsView: postSize(): " + posts.size());
    }

    private void removeMember(Member member, boolean updateMap) {
        ThreadChecker.check();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        memberMap.remove(member.getId());
        removeMemberMarker(member, updateMap);
    }

    private void addMember(Member member, boolean show, boolean updateMap) {
        ThreadChecker.check();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        // A member with the same id replaces the previous entry.
        memberMap.put(member.getId(), member);
        if (show) {
            MemberLocation loc = member.getLocation();
            // A marker is added only when requested and only when the member has a location.
            if (loc != null) addMemberMarker(member, loc, updateMap);
        }
    }

    private void refreshChat(Chat chat) {
        ThreadChecker.check();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        // Chat markers need only the marker layer, not the map.
        if (markerLayer == null) {
            return;
        }
        MapMarker marker = mapMarkers.get(chat.getMarkerId());
        if (marker != null) {
            markerLayer.setData(marker, chat);
        }
    }

    private void sendChatMessage(Chat chat, boolean send) {
        // When send is false, nothing goes out. The chat is marked FAIL on a separate thread, and
        // the panel is redrawn through runOnUiThread.
        if (send) {
            GroupApi.sendChat(currentGroup, false, ChatSendType.TEXT, chat.getContent(), null, new ChatSendCallback(this, chat));
        } else {
            new BackgroundThread(new BackgroundTask() {
                @Override
                public void run() {
                    chat.setSendResult(ChatSendResult.FAIL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatPanel.update(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);
                        }
                    });
                }
            }).start();
        }
    }

    // Update the alert list
    private void addAlertItems(ArrayList<AlertItem> speedCams) {
        // New items go to the front of the list and keep their own order.
        alertItems.addAll(0, speedCams);
        if (alertLayout.getVisibility() != View.VISIBLE && hasAlertItems()) {
            showWithScaleUp(alertLayout);
        }

    }

    /**
     * Uploads the messages one at a time, starting the next only from the previous upload's
     * completion. A failed upload stops the chain, so later items are never uploaded and nothing
     * is sent. An empty list goes straight to sending.
     */
    private void uploadPinImages(final ArrayList<PendingMessage> messages, final int iteration, final int nominator, final int denominator) {
        ThreadChecker.check();
        if (messages.size() == 0) {
            sendPendingMessages(messages, 0, 0, messages.size());
            return;
        }
        final PendingMessage pendingMessage = messages.get(iteration);
        MediaUploader.uploadFile(requireContext(), pendingMessage.message.getFilePath(), new FileCallback() {
            @Override
            public void onProgress(int percentage) {
                ThreadChecker.check();
                // Each finished file adds 100 to nominator, so with denominator equal to 100 times
                // the file count the progress tops out at 90. For three files with the second at
                // 50%, (100 + 50) * 90 / 300 = 45. Integer division drops any fraction.
                updateProgress((nominator + percentage) * 90 / denominator);
            }

            @Override
            public void onComplete(ApiError error, File file, GroupMedia uploadedImage) {
                ThreadChecker.check();
                // The upload can finish after the fragment has been detached, and requireContext
                // and getString below would then throw.
                if (!isAdded()) return;
                if (error == null) {
                    // The caption of the uploaded copy is kept on the pending entry, which is what
                    // sendPendingMessages is handed.
                    pendingMessage.caption = uploadedImage.getCaption();
                    // iteration counts from 0, so the last entry is messages.size() - 1. After
                    // that entry, sending starts again from index 0.
                    if (iteration < messages.size() - 1) {
                        uploadPinImages(messages, iteration + 1, nominator + 100, denominator);
                    } else {
                        sendPendingMessages(messages, 0, 0, messages.size());
                    }
                } else {
                    hideLoading();
                    DialogHelper.showResolvedDialog(requireContext(),
                            getString(R.string.msg_edit_group_pin_failed), error);
                }
            }
        });
    }
}
