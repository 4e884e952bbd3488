package com.alrivel.doweing.fragment.group;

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
import com.zenlavik.fnmapkit.model.CameraPosition.CameraPositionBuilder;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.AudioCache;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.GroupPicture;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.callback.MediaCallback;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.view.ClosableDetailView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.DistanceLabel;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.pin.create.CreatePinFragment;
import com.alrivel.doweing.groupmap2.CreatePostContentFragment;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout.PanelState;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    GroupInfo groupInfo;
    /**
     * This field is static, so it is shared by every instance of this fragment. Each call to
     * show() replaces it.
     */
    public static Group currentGroup;
    private GroupMedia currentUser;
    HashMap<Long, Member> membersById = new HashMap<>();
    HashMap<Long, Pin> pinsById = new HashMap<>();
    HashMap<Long, Chat> messagesById = new HashMap<>();
    HashMap<Long, Drawing> drawings = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    private HashMap<Long, Group> groupById = new HashMap<>();

    private boolean isOwnerView;
    private boolean isReadOnly;
    private boolean bulletinSkipFlag;
    /**
     * One entry per media item for sendNext. A false flag ends the sending chain at that entry,
     * and caption is passed as the message text.
     */
    private static class GroupPendingState {
        final boolean flag;
        final GroupMedia owner;
        String caption;

        GroupPendingState(boolean flag, GroupMedia owner) {
            this.flag = flag;
            this.owner = owner;
        }
    }

    private AccountManager sessionManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private CacheManager cacheManager = CacheManager.getInstance();
    private GroupViewManager clusterManager = GroupViewManager.getInstance();

    GroupBottomChatPanel chatPanel;

    private GroupClusterSlidingUpPanel clusterPanel;
    FNCropTextView cropTextView;
    private DrawingHelper groupController;
    private RelativeLayout mapContainer;
    private AutoScaler dialogHost;
    private CreateTrackingView trackingView;
    private FrameLayout autoTrackingLayout;
    private FrameLayout audioGuideLayout;
    private FrameLayout audioGuideLayout2;

    private FNUnreadImageView unreadImage;

    private MarkerLayer routeOverlay;

    MapMarker mDroppedPinItem;

    private View pinGridView;
    private FNMapView mapView;
    MapController map;
    private MapController mapView2;
    private ImageView compassIcon;
    private DetailDialogView extraPanel;
    private TextView titleText;

    // Sends the pending media one after another; progress runs from 90 to 100.
    private void sendNext(ArrayList<GroupPendingState> arrayList, int index, int sentCount, int totalCount) {
        ThreadChecker.assertMainThread();
        // An empty list only closes the waiting dialog. Otherwise index must be a valid position
        // in arrayList.
        if(arrayList.size() == 0){
            hideWaitingDialog();
            return;
        }

        GroupPendingState pending = arrayList.get(index);
        GroupMedia media = pending.owner;
            // Only GroupMember, GroupPicture and AudioCache entries are sent. For any other type,
            // no request is made and no callback runs, so the chain ends here.
            if (media instanceof GroupMember) {
                // An entry whose flag is false stops the chain at this index. Later entries are
                // not sent.
                if(!pending.flag){
                    return;
                }

                MediaCallback<Group> callback = new MediaCallback<Group>() {
                    @Override
                    public void onResult(ApiError error, Group group, Chat chat) {
                        ThreadChecker.assertMainThread();
                        // The send finishes asynchronously and may arrive after the fragment is
                        // detached. requireContext() and getString() would then throw
                        // IllegalStateException, so the result is dropped.
                        if (!isAdded())
                            return;

                        if (error == null) {
                            // The next send starts only from this callback, so the stack does not
                            // grow and sends never overlap. Only the final entry hides the waiting
                            // dialog.
                            if (index < arrayList.size() - 1) {
                                // Progress example: with totalCount 4, the first success gives
                                // sentCount + 1 = 1, so 90 + (1 / 4) * 10 = 92.5, cast to 92. The
                                // last step gives 90 + (4 / 4) * 10 = 100. The float cast keeps 1
                                // / 4 from truncating to 0. totalCount must be positive.
                                setBadgeCount((int) (90 + (((float) sentCount + 1) / totalCount) * 10));
                                sendNext(arrayList, index + 1, sentCount + 1, totalCount);
                            } else {
                                hideWaitingDialog();
                            }
                        } else {
                            // A failed send ends the chain, so entries after this index are never
                            // sent.
                            hideWaitingDialog();
                            DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_edit_group_pin_failed), error);
                        }
                    }
                };
                // Unlike the picture and audio branches, this callback does not add the returned
                // chat to the chat panel.
                GroupApi.sendMessage(currentGroup, false, ChatSendType.VIDEO_SEND, null, pending.caption, callback);
            } else if (media instanceof GroupPicture) {
                if(!pending.flag){
                    return;
                }

                MediaCallback<Group> callback = new MediaCallback<Group>() {
                    @Override
                    public void onResult(ApiError error, Group group, Chat chat) {
                        ThreadChecker.assertMainThread();
                        if (!isAdded())
                            return;

                        if (error == null) {
                            if (index < arrayList.size() - 1) {
                                setBadgeCount((int) (90 + (((float) sentCount + 1) / totalCount) * 10));
                                sendNext(arrayList, index + 1, sentCount + 1, totalCount);
                            } else {
                                hideWaitingDialog();
                            }
                            // The chat is added after the next send has already been started. It
                            // is added whether or not more entries remain.
                            addChat(chat, true);
                            chatPanel.updateItems(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                            chatPanel.setNewMsgIndicator(true);
                            cropTextView.setVisibility(View.VISIBLE);
                        } else {
                            hideWaitingDialog();
                            DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_create_group_pin_failed), error);
                        }
                    }
                };
                GroupApi.sendMessage(currentGroup, false, ChatSendType.PICTURE_SEND, null, pending.caption, callback);
            } else if (media instanceof AudioCache) {
                if(!pending.flag){
                    return;
                }

                MediaCallback<Group> callback = new MediaCallback<Group>() {
                    @Override
                    public void onResult(ApiError error, Group group, Chat chat) {
                        ThreadChecker.assertMainThread();
                        if (!isAdded())
                            return;

                        if (error == null) {
                            if (index < arrayList.size() - 1) {
                                setBadgeCount((int) (90 + (((float) sentCount + 1) / totalCount) * 10));
                                sendNext(arrayList, index + 1, sentCount + 1, totalCount);
                            } else {
                                hideWaitingDialog();
                            }
                            addChat(chat, true);
                            chatPanel.updateItems(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                            chatPanel.setNewMsgIndicator(true);
                            cropTextView.setVisibility(View.VISIBLE);
                        } else {
                            hideWaitingDialog();
                            DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_create_group_pin_failed), error);
                        }
                    }
                };
                GroupApi.sendMessage(currentGroup, false, ChatSendType.AUDIO_SEND, null, pending.caption, callback);

            }
    }

    // Re-subscribes the listeners of the current group and drops the content of every other group.
    private void updatePins(Collection<Group> groups) {
        // currentGroup must be non-null here. Null entries in groups are skipped.
        for (Group group : groups) {
            if (group != null) {
                if (currentGroup.isSameGroup(group)) {
                    // Each listener is unsubscribed before it is subscribed again, so a repeated
                    // call does not leave a second registration of the same listener.
                    GroupApi.unsubscribe(group, null, mPinsListener);
                    GroupApi.unsubscribe(group, null, mTracksListener);
                    GroupApi.unsubscribe(group, null, mTopicsListener);
                    GroupApi.unsubscribe(group, null, mPostsListener);

                    GroupApi.subscribe(group, null, mPinsListener);
                    GroupApi.subscribe(group, null, mTracksListener);
                    GroupApi.subscribe(group, null, mTopicsListener);
                    GroupApi.subscribe(group, null, mPostsListener);
                } else {
                    removeChannelPins(group);
                    removeGroupDrawings(group);
                    removeChannelRoutes(group);
                    removeChannelPosts(group);
                }
            }
        }
    }

    /**
     * This is a bit set that starts at 1. Bit 0x20 is the compass flag set by updateCompassMode.
     */
    int actionMode = 1;
    private boolean animating = false;

    private void showPhotoAlbum(Collection<Chat> chats, Chat target) {
        ThreadChecker.assertMainThread();
        ThreadChecker.Logger log = ThreadChecker.getLogger();
        // The chats are copied so that sorting does not reorder the caller's collection.
        ArrayList<Chat> collection = new ArrayList<>(chats);
        ArrayList<PreviewItem> objects = new ArrayList<>();
        Collections.sort(collection, new Comparator<Chat>() {
            @Override
            public int compare(Chat o1, Chat o2) {
                // Sorts newest first. Long.compare avoids the overflow that subtracting two long
                // times and casting to int could cause.
                return Long.compare(o2.getTime(), o1.getTime());
            }
        });
        // index counts picture chats only, so targetIndex is the target's position among the
        // pictures. If target is absent or is not a picture, targetIndex stays -1.
        int index = 0, targetIndex = -1;
        for (Chat c : collection) {
            if (c.getSendType() == ChatSendType.PICTURE_SEND) {
                Member m = membersById.get(c.getMemberId());
                // Every picture chat's member id must be present in membersById. A missing entry
                // throws NullPointerException here.
                String fromName = m.getName();
                String timeText = TimeUtils.formatTimestamp(c.getTime(), "yyyy-MM-dd HH:mm");
                objects.add(new PreviewItem(index, fromName, timeText, null, null, c.getMedia(), false));
                if (c.equals(target)) {
                    targetIndex = index;
                }
                ++index;
            }
        }
        PreviewFragment.show(targetIndex, null, false, objects.toArray(new PreviewItem[0]));
        log.log(TAG, "openChatPhotosAlbum");
    }

    /**
     * Turns compass mode on or off and updates the position icons.
     *
     * @param enabled Compass is enabled or not.
     */
    private void updateCompassMode(boolean enabled) {
        ThreadChecker.assertMainThread();
        if (enabled) {
            actionMode |= 0x20;
        } else {
            actionMode &= ~0x20;
        }

        // The map may not be ready yet. The icons are updated in either case, so compassIcon and
        // trackingView must already exist.
        if (map != null) {
            map.setCompassEnabled(enabled);
        }
        compassIcon.setImageResource(isFlagSet()? R.drawable.icon_img_north_niddie : R.drawable.icon_img_my_position);
        trackingView.setPositionIcon(!isFlagSet()? R.drawable.icon_img_my_position : R.drawable.icon_img_north_niddie);
    }


    public static void show(boolean animate, GroupInfo groupInfo, Group selectedGroup, boolean isInputShow, boolean isReadOnly, Long filterUserId, Long filterPinId, Long filterPostId, Long filterRouteId) {
        GroupMapFragment instance = new GroupMapFragment();
        instance.groupInfo = groupInfo;
        // This assignment happens before the new fragment is shown, and any instance already on
        // screen sees the new group too.
        currentGroup = selectedGroup;
        instance.isOwnerView = isInputShow;
        instance.isReadOnly = isReadOnly;
        instance.filterUserId = filterUserId;
        instance.filterPinId = filterPinId;
        instance.filterPostId = filterPostId;
        instance.filterRouteId = filterRouteId;
        // True only when the fragment opens without input, is not read-only and has none of the
        // four filters set.
        instance.bulletinSkipFlag = !isInputShow && !isReadOnly &&
                        filterUserId == null &&
                filterPinId == null &&
                filterPostId == null &&
                filterRouteId == null;
        FragmentNavigator.getInstance().show(instance, animate);
    }

    // A point counts as off screen unless the map projects it inside the map view.
    private boolean isOffScreen(GeoPoint geoPoint) {
        int[] location = new int[2] ;
        mapView.getLocationOnScreen(location);
        if (map != null ) {
            android.graphics.Point point = map.getProjection().toScreenPoint(geoPoint);
            if (point != null) {
                // Only the vertical screen offset of mapView is applied. The x coordinate is
                // compared against the view width alone.
                return point.x < 0 || point.x > mapView.getWidth() ||
                        (point.y + location[1] < 0 || point.y -location[1] > mapView.getHeight());
            }
        }
        return true;
    }

    private DistanceLabel distanceDialog = null;

    private void removeChatById(long chatId) {
        MediaItem targetItem = null;
        // The loop does not stop at the first match. If ids repeat, only the last matching item is
        // removed.
        for (MediaItem item : clusterItems) {
            if (item.id == chatId) {
                targetItem = item;
            }
        }
        if (targetItem != null) {
            clusterItems.remove(targetItem);
            // This runs only when an item was actually removed, the second audio guide layout is
            // visible and no cluster item is pending.
            if (audioGuideLayout2.getVisibility() == View.VISIBLE) {
                if (!hasPendingClusterItem()) {
                    handleViewClick(audioGuideLayout2);
                }
            }
        }
    }


    private void handleViewSelect(View preview) {
        // This skips a new selection while an animation runs. It also stops requireContext() from
        // throwing once the fragment is detached.
        if (animating || !isAdded())
            return;
        Animation suAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_up_in);
        suAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The preview becomes visible only as the scale-up starts, so it does not appear
                // before the animation.
                animating = true;
                preview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        preview.startAnimation(suAnim);
    }


    private void removeLocationMarker( GeoPoint geoPoint) {
        // Only one pin grid is inflated at a time. Nothing in this method sets pinGridView back to
        // null.
        if (pinGridView != null) return;
        View dialogContentView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_select_pin_grid, null);
        pinGridView = dialogContentView;
        pinGridView.setAlpha(0.9f);
        dialogHost.scaleView(dialogContentView);
        LinearLayout llDistanceInfoSource = dialogContentView.findViewById(R.id.ll_distance_info_source);
        TextView distanceText = llDistanceInfoSource.findViewById(R.id.distance_text);   //距離數值

        LinearLayout llNormalPoint = dialogContentView.findViewById(R.id.ll_normal_point);
        LinearLayout llCheckInPoint = dialogContentView.findViewById(R.id.ll_check_in_point);
        LinearLayout llAudioGuide = dialogContentView.findViewById(R.id.ll_audio_guide);
        LinearLayout llSpeedCam = dialogContentView.findViewById(R.id.ll_speed_cam);
        LinearLayout llDrawing = dialogContentView.findViewById(R.id.ll_drawing);
        LinearLayout llRoute = dialogContentView.findViewById(R.id.ll_route);
        LinearLayout llPost = dialogContentView.findViewById(R.id.ll_post);
        LinearLayout llTracking = dialogContentView.findViewById(R.id.ll_tracking);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                requireContext().getResources().getDisplayMetrics().heightPixels / 4);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mapContainer.addView(dialogContentView, layoutParams);
        // This stays null when the map is not ready, and each create handler then receives a null
        // camera position. Otherwise it is the current camera, retargeted to geoPoint when one is
        // given.
        CameraPosition position = null;
        if(map != null) {
            CameraPositionBuilder builder = new CameraPositionBuilder(map.getPosition());
            if (geoPoint != null) {
                builder.target(geoPoint);
            }
            position = builder.build();
        }
        // The click listeners can only capture an effectively final local, and position is
        // reassigned above.
        final CameraPosition finalPosition = position;

        // The distance row is shown only while a distance label exists. Otherwise it is hidden.
        if (distanceDialog != null) {
            //顯示元件
            llDistanceInfoSource.setVisibility(View.VISIBLE);
            distanceDialog.setDistanceView(distanceText);
            distanceDialog.showDistance(mDroppedPinItem);
            //切換單位
            llDistanceInfoSource.findViewById(R.id.distance_units).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // distanceDialog is read again on each click because it may have been cleared
                    // after the grid was built.
                    if (distanceDialog == null) return;
                    distanceDialog.toggleUnit();
                    distanceDialog.showDistance(mDroppedPinItem);
                }
            });
        } else {
            llDistanceInfoSource.setVisibility(View.GONE);
        }

        llNormalPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay();
                CreatePinFragment.newCreateInstance(currentGroup, finalPosition, PinType.NORMAL);
            }
        });
        llCheckInPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay();
                CreatePinFragment.newCreateInstance(currentGroup, finalPosition, PinType.CHECK_IN);
            }
        });
        llAudioGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                CreatePinFragment.newCreateInstance(currentGroup, finalPosition, PinType.AUDIO_GUIDE);
                clearRouteOverlay();
            }
        });
        llSpeedCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay();
                CreatePinFragment.newCreateInstance(currentGroup, finalPosition, PinType.SPEED_CAM);
            }
        });
        llDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay();
                startSharing();
            }
        });
        llRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay();
                startCreatingRoute();
            }
        });
        llPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay();
                CreatePostContentFragment.startNewPost(GroupMapFragment.this, groupInfo, currentGroup);
            }
        });
        llTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                clearRouteOverlay();
                startTracking();
            }
        });
    }

    private void showSpeedCamDialog(MediaItem speed, float radius)  {
        ThreadChecker.assertMainThread();
        Pin pin = speed.pin;
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (pin.getType() != PinType.SPEED_CAM) {
            throw new IllegalArgumentException("pin is not speed cam");
        }
        // While a route popup is showing, the call returns without showing anything. The pin
        // checks above still throw first.
        if (isRoutePopupShowing())
            return;

        ClosableDetailView overlay = new ClosableDetailView(requireContext(), clusterManager.getWidth(), clusterManager.getHeight());
        overlay.setListener(new ClosableDetailView.OnPinSelectedListener() {
            @Override
            public void onPinSelected(Pin subspeed) {
                showPinPanel(subspeed, false, PanelState.COLLAPSED, true);
            }
        });
        overlay.show();
        extraPanel = overlay;
        showSpeedCamera(speed, radius);
        speed.setVisible(true);
    }
    private void openPinDetail(Pin pin) {
        // map must be non-null here, since this method does not check it the way
        // removeLocationMarker does.
        CameraPositionBuilder builder = new CameraPositionBuilder(map.getPosition());
        builder.target(pin.getLocation());
        CameraPosition position = builder.build();
        CreatePinFragment.newEditInstance(currentGroup, pin, position);
    }

    private void addPinToMap(Pin pin, boolean animateMove) {
        ThreadChecker.assertMainThread();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        // The stored pin and its marker are dropped before updatePin runs. After that, the pin is
        // removed from groupController.
        pinsById.remove(pin.getId());
        removePinMarker(pin, animateMove);
        updatePin(pin);

        groupController.removePin(pin);
    }
    private void addPost(GroupPost post) {
        ThreadChecker.assertMainThread();
        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }
        // A post with an id already in the map replaces the older entry.
        postsById.put(post.getId(), post);
    }
    private void addRoute(Route route) {
        ThreadChecker.assertMainThread();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (map != null && routeOverlay != null) {
            // The marker is looked up by the route id. Without a marker, a ready map and an
            // overlay, the route is not stored anywhere.
            MapMarker marker = pinMarkersById.get(route.getId());
            if (marker != null)
                routeOverlay.setData(marker, route);
        }
    }

    private HashMap<Long, MapMarker> pinMarkersById = new HashMap<>();
    private ArrayList<MediaItem> clusterItems = new ArrayList<>();

    /**
     * A null filter means that filter was not requested when show() was called.
     */
    private Long filterUserId = null;
    private Long filterPinId = null;
    private Long filterPostId = null;
    private Long filterRouteId = null;


}
