package com.alrivel.doweing.fragment.group;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.ui.bulletin.view.BulletinPanel;
import com.alrivel.doweing.base.post.EditorLauncher;
import com.alrivel.doweing.base.post.GroupMapFragment2;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.tracking.SelectableMarkerTracker;
import com.alrivel.doweing.gps.LocationTracker;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.manager.DataStore;
import com.alrivel.doweing.manager.PreferenceManager;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PostRepository;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.callback.ChallengeCallback;
import com.alrivel.doweing.model.callback.CommentCallback2;
import com.alrivel.doweing.challenge.callback.GroupObserver;
import com.alrivel.doweing.util.ImageLoader;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropTextView;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map screen for one group. The id-keyed maps hold the group's members, pins, chats, drawings,
 * routes and posts, and are handed to the panels whenever they refresh.
 */
public class GroupMapFragment extends BaseFragment {
    public static Group3 currentGroup;
    FNCropTextView cropTextView;
    private ImageView bulletinBoardImage;
    private FrameLayout containerFrame;
    private FrameLayout bottomLayout;
    private FrameLayout chatLayout;
    private FrameLayout autoTrackingLayout;
    private FrameLayout audioGuideLayout;
    private GroupMemberPopup memberPopup;
    private GroupPinPopup pinPopup;
    private View contentView;
    SelectableMarkerTracker clusterTracker;
    private BulletinAdapter bulletinAdapter;
    private BulletinPanel minimizeView;
    private boolean bulletinSkipFlag;
    private boolean bulletinRefreshFlag;
    private GroupLocationSearchView locationSearchView;
    private TextView titleText;
    GroupInfo groupInfo;
    private DrawingHelper groupController;
    private GroupPost selectedPost;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    GroupBottomChatPanel chatPanel;
    private GroupPostSlidingUpPanel postPanel;
    private RelativeLayout bulletinContainer;
    private MapController mapController;
    private CacheManager cacheManager = CacheManager.getInstance();
    private LocationTracker locationManager = LocationTracker.getInstance();
    ImageLoader imageLoader = ImageLoader.getInstance();
    private PreferenceManager preferenceManager = PreferenceManager.getInstance();
    private DataStore dataStore = DataStore.getInstance();
    HashMap<Long, Member> membersById = new HashMap<>();
    HashMap<Long, Pin> pinsById = new HashMap<>();
    HashMap<Long, Chat> messagesById = new HashMap<>();
    private HashMap<Long, Chat> bulletinItemsById = new HashMap<>();
    HashMap<Long, Drawing> drawings = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private HashMap<Long, Group3> groupById = new HashMap<>();
    private HashMap<Long, MapMarker> pinMarkersById = new HashMap<>();
    /**
     * mapReady and dataLoaded record whether the map and the group data are each ready.
     */
    private boolean mapReady = false;
    private boolean dataLoaded = false;
    /**
     * When set, routeList is used instead of routesById.values(); showDrawings does the same for
     * drawingList and drawings.
     */
    boolean useRouteList = false;
    boolean showDrawings = false;
    private boolean allPinsVisible = false;
    /**
     * Callbacks from the post panel; each one that touches views or resources first checks that it
     * runs on the main thread and that the fragment is still added.
     */
    private GroupPostSlidingUpPanel.Listener postPanelListener = new GroupPostSlidingUpPanel.Listener() {
        @Override
        public void onMediaListRequested(GroupPostSlidingUpPanel panel, long groupId, long postId,
                                         GroupMedia[] items, GroupMedia selectedItem) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;
            ArrayList<PreviewItem> previewItems = new ArrayList<>();
            // Stays -1 when selectedItem is not among items, and is passed to the preview as is.
            int selectedPosition = -1;
            for (int i = 0; i < items.length; i++) {
                GroupMedia item = items[i];
                GroupInfo group = GroupInfo.findById(postId);
                String title = null;
                if (group != null)
                    title = group.getName();
                String timeStr = TimeUtils.formatTimestamp(item.getCreatedTime(), "yyyy-MM-dd HH:mm");
                // The subtitle adds the 1-based position to the timestamp, e.g. the third of five
                // items gets " (3/5)".
                previewItems.add(new PreviewItem(i, title, timeStr + " (" + (i + 1) + "/" + (items.length) + ")", null, null, item, false));
                if (item.equals(selectedItem))
                    selectedPosition = i;
            }
            // isMyopic is true only when the requested group is currentGroup; currentGroup is
            // static and must be set before this runs.
            boolean isMyopic = groupId == currentGroup.getId();
            PreviewFragment.show(selectedPosition, currentGroup, isMyopic,
                    previewItems.toArray(new PreviewItem[0]));
        }

        @Override
        public void onPinMediaRequested(GroupPostSlidingUpPanel panel, Pin pin, GroupMedia[] items,
                                        GroupMedia selectedItem) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;
            ArrayList<PreviewItem> previewItems = new ArrayList<>();
            int selectedPosition = -1;
            for (int i = 0; i < items.length; i++) {
                GroupMedia item = items[i];
                GroupInfo group = GroupInfo.findById(pin.getGroupId());
                String title = null;
                if (group != null)
                    title = group.getName();
                String timeStr = TimeUtils.formatTimestamp(item.getCreatedTime(), "yyyy-MM-dd HH:mm");
                // Unlike group media, each pin preview carries the pin's title and location.
                previewItems.add(new PreviewItem(i, title, timeStr + " (" + (i + 1) + "/" + (items.length) + ")", pin.getTitle(), pin.getLocation(), item, false));
                if (item.equals(selectedItem))
                    selectedPosition = i;
            }
            boolean isMyopic = pin.getOwnerId() == currentGroup.getId();
            PreviewFragment.show(selectedPosition, currentGroup, isMyopic,
                    previewItems.toArray(new PreviewItem[0]));
        }

        @Override
        public void onPostDeleteRequested(GroupPostSlidingUpPanel panel, final GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_post_delete_title))
                    .setContentText(getString(R.string.alert_post_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            // The confirm dialog is dismissed before the delete request starts, so
                            // a failure shows its own dialog.
                            sweetAlertDialog.dismissWithAnimation();
                            PostRepository.deletePost(post, new ChallengeCallback<GroupPost>() {
                                @Override
                                public void onResult(ApiError error, GroupPost mutated) {
                                    // The delete result can arrive after the fragment is detached;
                                    // requireContext() and getString() would throw then, so stop
                                    // early.
                                    if (!isAdded()) return;
                                    if (error == null) {
                                        removePostView(mutated);
                                        // The media panel is rebuilt from every map after the
                                        // removal; showDrawings and useRouteList choose the list
                                        // over the map's values, so the panel matches the map's
                                        // current mode.
                                        mediaPanel.setData(groupInfo, pinsById.values(),
                                                showDrawings ? drawingList : drawings.values(),
                                                useRouteList ? routeList : routesById.values(),
                                                postsById.values(),
                                                membersById.values());
                                        chatPanel.updateData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);
                                        // The panel is hidden only when it is collapsed and still
                                        // showing the post that was just deleted; an expanded
                                        // panel stays open.
                                        if (!postPanel.isExpanded() && postPanel.getCurrentPost() != null && postPanel.getCurrentPost().equals(mutated)) {
                                            postPanel.hidePanel();
                                        }
                                    } else
                                        DialogHelper.showResolvedDialog(requireContext(),
                                                getString(R.string.msg_delete_post_failed), error);
                                }
                            });
                        }
                    }).show();
        }

        @Override
        public void onCommentDeleteRequested(GroupPostSlidingUpPanel panel, final GroupPost post, final CommentItem comment) {
            PostRepository.deleteComment(post, comment, new GroupObserver<GroupPost, CommentItem>() {
                @Override
                public void onResult(ApiError error, GroupPost mutated, CommentItem subject) {
                    // The request starts without an isAdded() check, so the result checks it
                    // before touching views or resources.
                    if (!isAdded()) return;
                    if (error == null) {
                        // On success the panel is refreshed with the returned post before the
                        // confirmation dialog is shown.
                        postPanel.setPost(mutated, membersById.values());
                        DialogHelper.showErrorDialog(requireContext(),
                                getString(R.string.delete_comment_title),
                                getString(R.string.msg_delete_comment_successfully));
                        return;
                    }
                    // Error.
                    DialogHelper.showResolvedDialog(requireContext(),
                            getString(R.string.msg_delete_comment_failed), error);
                }
            });
        }

        @Override
        public void onPostClicked(GroupPost post) {
            // The owning group is currentGroup itself when the ids match, otherwise it is looked
            // up in groupById; with no known owner the click does nothing.
            Long postId = post.getOwnerId();
            Group3 owner = null;
            if (postId == currentGroup.getId())
                owner = currentGroup;
            else
                owner = groupById.get(postId);
            if (owner == null)
                return;
            GroupMapFragment2.newInstance(groupInfo, currentGroup, post, owner);
        }

        @Override
        public void onPostPinClicked(GroupPost post, Pin pin) {
            Long postId = post.getOwnerId();
            Group3 owner = null;
            if (postId == currentGroup.getId())
                owner = currentGroup;
            else
                owner = groupById.get(postId);
            if (owner == null)
                return;
            GroupMapFragment2.newInstance(groupInfo, currentGroup, post, owner, pin);
        }

        @Override
        public void onPostRouteClicked(GroupPost post, Route route) {
            Long postId = post.getOwnerId();
            Group3 owner = null;
            if (postId == currentGroup.getId())
                owner = currentGroup;
            else
                owner = groupById.get(postId);
            if (owner == null)
                return;
            GroupMapFragment2.newInstance(groupInfo, currentGroup, post, owner, route);
        }

        @Override
        public void onPostDrawingClicked(GroupPost post, Drawing drawing) {
            Long postId = post.getOwnerId();
            Group3 owner = null;
            if (postId == currentGroup.getId())
                owner = currentGroup;
            else
                owner = groupById.get(postId);
            if (owner == null)
                return;
            GroupMapFragment2.newInstance(groupInfo, currentGroup, post, owner, drawing);
        }

        @Override
        public boolean onCommentSubmitted(GroupPostSlidingUpPanel panel, final GroupPost post,
                                          String message) {
            ThreadChecker.assertMainThread();
            // An empty message is rejected with false; true only means the request was sent, and
            // the result is handled in the callback.
            if (!isAdded() || message.length() == 0)
                return false;
            PostRepository.addComment(post, message, new CommentCallback2<GroupPost>() {
                @Override
                public void onResult(ApiError error, GroupPost mutated, CommentItem comment) {
                    ThreadChecker.assertMainThread();
                    if (!isAdded()) return;
                    if (error == null) {
                        // Refresh the post with the new comment.
                        postPanel.setPost(mutated, membersById.values());
                        Member member = membersById.get(comment.getId());
                        String memberName = (member != null ? member.getName() : "");
                        // The member name is empty when the commenter is not in membersById, so
                        // the text then starts with a space.
                        String content = memberName + " 在貼文創建一個新的評論 [" + mutated.getContent() + "]";
                        openPostDetail(currentGroup.getId(), comment.getId(), content);
                        return;
                    }
                    // Error.
                    DialogHelper.showResolvedDialog(requireContext(),
                            getString(R.string.msg_add_group_pin_comment_failed), error);
                }
            });
            return true;
        }

        @Override
        public void onPostEditRequested(GroupPostSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.assertMainThread();
            if (!isAdded()) return;
            EditorLauncher.startEditPost(GroupMapFragment.this, groupInfo,
                    currentGroup, post);
        }
    };
    /**
     * One click listener for all map controls, dispatched by view id on the main thread.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ThreadChecker.assertMainThread();
            int id = v.getId();
            if (id == R.id.txt_pin_visible_group) {
                togglePinVisibility(!allPinsVisible);
            } else if (id == R.id.fl_audio_guide) {
                showPinSelector();
            } else if (id == R.id.fl_create) {
                // The create button resets the map: route overlay, selection, open panels, then
                // the location marker.
                clearRouteOverlay();
                clearSelection();
                collapseSlidingPanels();
                removeLocationMarker((GeoPoint) null);
            } else if (id == R.id.fl_auto_tracking) {
                startTracking();
                // The auto-tracking button is hidden once tracking starts.
                autoTrackingLayout.setVisibility(View.GONE);
            } else if (id == R.id.fl_chat) {
                // Collapsing chat also clears the new-message indicator and hides the cropped text
                // preview; expanding refreshes the other panels instead.
                if (chatPanel.isExpanded()) {
                    chatPanel.collapse();
                    chatPanel.setNewMsgIndicator(false);
                    cropTextView.setVisibility(View.GONE);
                } else {
                    chatPanel.expand();
                    refreshPanels();
                }
            } else if (id == R.id.fl_check_in) {
                showMemberSelector();
            } else if (id == R.id.img_bulletin_board) {
                // The bulletin board opens only when there is at least one bulletin item; an empty
                // board ignores the tap.
                if (bulletinItemsById.size() > 0) {
                    minimizeView.setMinimize(false);
                    bulletinContainer.setVisibility(View.GONE);
                    // Deferred with post() so the adapter is filled after the visibility changes
                    // above are applied; both bulletin flags are cleared before the items are set.
                    minimizeView.post(new Runnable() {
                        @Override
                        public void run() {
                            bulletinRefreshFlag = false;
                            bulletinSkipFlag = false;
                            collapseSlidingPanels();
                            bulletinAdapter.setItems(bulletinItemsById.values());
                        }
                    });
                }
            } else if (id == R.id.fl_show_all_member) {
                fitMembersInView();
            } else if (id == R.id.fl_map_switch) {
                toggleMapType();
            } else if (id == R.id.fl_more) {
                // The chat panel is hidden before the media panel is shown anchored, so the two
                // are not open together.
                chatPanel.hide();
                mediaPanel.showAnchored();
            } else if (id == R.id.fl_search_loc) {
                locationSearchView.setVisibility(View.VISIBLE);
                refreshPanels();
            } else if (id == R.id.fl_position) {
                long memberId = groupInfo.getId();
                final Member member = membersById.get(memberId);
                // Does nothing unless the member is known and has a marker on the map.
                if (member == null || pinMarkersById.get(memberId) == null) return;
                // A second tap on an already selected member toggles compass mode instead of
                // centring again.
                if (clusterTracker.isSelected(memberId))
                    updateCompassMode(!isFlagSet());
                else
                    showMember(member, true, false);
            }
        }
    };
    /**
     * A member without a map marker is ignored and the popup stays open.
     */
    private GroupMemberPopup.OnMemberSelectListener memberSelectListener = new GroupMemberPopup.OnMemberSelectListener() {
        @Override
        public void onMemberSelected(GroupMemberPopup helper, Member member) {
            ThreadChecker.assertMainThread();
            if (pinMarkersById.get(member.getId()) != null) {
                // Update the UI.
                memberPopup.dismiss();
                showMember(member, true, false);
            }
        }
    };
}
