package com.alrivel.doweing.ui.groupmap;

import android.content.Intent;
import android.widget.TextView;

import com.zenlavik.fnmapkit.FNMapView;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.groupmap2.CreatePostContentFragment;
import com.alrivel.doweing.ui.post.PostMapFragment;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupSharePopup;
import com.alrivel.doweing.fragment.group.DateFilterPanel;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.ChallengeService;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Event;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.PostRepository;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.callback.ChallengeCallback;
import com.alrivel.doweing.challenge.callback.PostCommentCallback;
import com.alrivel.doweing.challenge.callback.DeleteCommentListener;
import com.alrivel.doweing.challenge.callback.GroupObserver;
import com.alrivel.doweing.challenge.callback.NewCommentListener;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.panel.SlidingPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Group map screen. It keeps id-keyed maps of pins, chats, drawings, routes, posts and challenges,
 * and refreshes its sliding panels from them when panel listeners report deletes, edits and
 * comments.
 */
public class GroupMapFragment extends BaseFragment {
private GroupPinSlidingUpPanel pinPanel;
    private GroupPostSlidingUpPanel postPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    private GroupChallengeSlidingUpPanel challengePanel;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;
    private AutoScaler actionSheetHost;
    private GroupLocationSearchView locationSearchView;
    private DateFilterPanel filterPanel;
    private TextView titleView;

    GroupInfo groupInfo;
    Group currentGroup;
    private Challenge currentChallenge;

    private ArrayList<GroupMedia> attachments = new ArrayList<>();
    /**
     * Lookup maps keyed by id. The media and chat panels are always rebuilt from these after a
     * delete, so removals must reach them first.
     */
    HashMap<Long, Member> memberMap = new HashMap<>();
    HashMap<Long, Event> pinMap = new HashMap<>();
    HashMap<Long, Chat> chatMap = new HashMap<>();
    HashMap<Long, Drawing> drawingMap = new HashMap<>();
    HashMap<Long, Route> routeMap = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();
    HashMap<Long, Challenge> challengeMap = new HashMap<>();
    /**
     * Passed to the media panel instead of routeMap.values() only while filterRoutes is true.
     */
    ArrayList<Route> routeList = new ArrayList<>();
    /**
     * Passed to the media panel instead of drawingMap.values() only while challengeSorted is true.
     */
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private boolean isFittingMap = false;
    private boolean clusterPanelPending = false;


    private boolean blinkOn;
    boolean filterRoutes = false;
    boolean challengeSorted = false;

    private FNMapView mapView;

    SelectionTracker trackingManager;

    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GroupViewManager groupViewManager = GroupViewManager.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();

    private GroupClusterSlidingUpPanel.ClusterListener clusterListener = new GroupClusterSlidingUpPanel.ClusterListener() {
        @Override
        public void onPinDelete(GroupClusterSlidingUpPanel panel, final Event pin) {
            ThreadChecker.checkThread();
            // Listener calls can arrive while the fragment is not attached. The dialog needs
            // requireContext, which throws in that state.
            if (!isAdded()) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sDialog) {
                            // The confirm dialog closes before the delete request starts. The
                            // result is handled on its own, without it.
                            sDialog.dismissWithAnimation();
                            // Inside the callback, the parameter named pin shadows the clicked
                            // pin, so the removal and panel updates use the object the request
                            // returns.
                            PointShareApi.deletePin(pin, new PinCallback<Event>() {
                                @Override
                                public void onResult(ApiError error, Event pin) {
                                    // The delete result arrives after the dialog has closed, when
                                    // the fragment may already be detached. requireContext and
                                    // getString would then throw, so the result is dropped.
                                    if (!isAdded()) return;

                                    // Every panel is refreshed before the pin panel checks below,
                                    // because those checks return early. Keep new refreshes above
                                    // them or they are skipped whenever the pin panel is hidden or
                                    // empty.
                                    if (error == null) {
                                        // 刪除地點成功
                                        removePin(pin, true);

                                        // update cluster
                                        clusterPanel.removePoint(pin);

                                        // update media panel
                                        mediaPanel.setData(groupInfo, pinMap.values(),
                                                challengeSorted ? drawingList : drawingMap.values(),
                                                filterRoutes ? routeList : routeMap.values(),
                                                postsById.values(), challengeMap.values(), memberMap.values());

                                        // update chat panel
                                        chatPanel.setData(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);

                                        // update pin panel
                                        if (pinPanel.isHidden()) return;
                                        // Null check before equals below. A shown panel may hold
                                        // no pin.
                                        if (pinPanel.getCurrentPin() == null) return;

                                        // Hide the pin panel only when it shows the pin just
                                        // deleted. Otherwise it stays on the unrelated pin it
                                        // shows.
                                        if (pinPanel.getCurrentPin().equals(pin)) {
                                            pinPanel.hidePin();
                                        }
                                    } else {
                                        // 刪除地點失敗
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();

        }

        @Override
        public boolean hasPin(long pinId) {
            // Shares the tracker check with onPinClick, so the cluster panel and focusing agree on
            // which pins are held.
            return trackingManager.isPinned(pinId);
        }

        @Override
        public void onPinEdit(GroupClusterSlidingUpPanel panel, Event pin) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;

            editPin(pin);
            // The cluster panel is hidden after editPin has run, so editing replaces the cluster
            // view.
            clusterPanel.hidePanel();
        }

        @Override
        public void onPinShare(GroupClusterSlidingUpPanel panel, final Event pin) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;

            // The popup is built over actionSheetHost and shown on the fragment's root view. Its
            // "others" choice falls back to the system share sheet.
            new GroupSharePopup(requireContext(), actionSheetHost, currentGroup, groupInfo, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, pin.getShareLink());
                    // The chooser uses the same string for its title as the share subject. The
                    // body text is the pin's share link.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.point_share_link_title)));
                }
            }).show(getView());
        }

        @Override
        public void onPinClick(GroupClusterSlidingUpPanel panel, Event pin) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;

            // A pin held by the tracker opens with the panel ANCHORED. For any other pin no state
            // is passed to focusPin.
            boolean hasAdded = trackingManager.isPinned(pin.getId());
            SlidingPanelLayout.PanelState state = hasAdded ? SlidingPanelLayout.PanelState.ANCHORED : null;

            focusPin(pin, false, state, true);
        }
    };

    /**
     * Chat panel callbacks are handled outside this class, in a listener bound to this fragment.
     */
    private GroupBottomChatPanel.ChatPanelListener chatListener = new GroupPanelListener(this);

    private GroupPostSlidingUpPanel.Listener postListener = new GroupPostSlidingUpPanel.Listener() {
        @Override
        public void onMediaSelected(GroupPostSlidingUpPanel panel, long postId, long groupId, GroupMedia[] media, GroupMedia selected) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;

            ArrayList<PreviewItem> items = new ArrayList<>();
            // Stays -1 when selected matches none of the media. It is passed to PreviewFragment
            // unchanged.
            int position = -1;
            for(int i=0; i<media.length; i++) {
                int index = i;
                GroupMedia item = media[i];
                // Looked up again on each pass with the same id. If no group is found, name is
                // null and every item carries a null name.
                GroupInfo group = GroupInfo.findById(groupId);
                String name = group != null ? group.getName() : null;
                String createdAt = TimeUtils.formatDate(item.getCreatedAt(), "yyyy-MM-dd HH:mm");

                // The position is one-based, so the third of five items gets the suffix " (3/5)"
                // after its formatted time.
                String date = createdAt + " (" + (index + 1) + "/" + media.length + ")";

                // Post media carry no caption or location, so both are null here, unlike the pin
                // preview.
                PreviewItem previewItem = new PreviewItem(i, name, date, null, null, item, false);
                items.add(previewItem);

                // If selected equals more than one item, the last match wins.
                if (item.equals(selected)) position = index;
            }

            boolean canReport = postId == currentGroup.getId();

            PreviewFragment.show(position, currentGroup, canReport, items.toArray(new PreviewItem[0]));
        }

        @Override
        public void onPinMediaSelected(GroupPostSlidingUpPanel panel, Event pin, GroupMedia[] media, GroupMedia selected) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;


            ArrayList<PreviewItem> items = new ArrayList<>();
            int position = -1;
            for(int i=0; i<media.length; i++) {
                int index = i;
                GroupMedia item = media[i];
                // Every item takes its group name, caption and location from the pin, not from the
                // media item.
                GroupInfo group = GroupInfo.findById(pin.getGroupId());
                String name = group != null ? group.getName() : null;
                String createdAt = TimeUtils.formatDate(item.getCreatedAt(), "yyyy-MM-dd HH:mm");

                String date = createdAt + " (" + (index + 1) + "/" + media.length + ")";
                String caption = pin.getCaption();
                String location = pin.getLocation();

                PreviewItem previewItem = new PreviewItem(i, name, date, caption, location, item, false);
                items.add(previewItem);

                if (item.equals(selected)) position = index;
            }

            boolean canReport = pin.getOwnerId() == currentGroup.getId();

            PreviewFragment.show(position, currentGroup, canReport, items.toArray(new PreviewItem[0]));
        }

        @Override
        public void onPostDelete(GroupPostSlidingUpPanel panel, final GroupPost post) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_post_delete_title))
                    .setContentText(getString(R.string.alert_post_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            PostRepository.deletePost(post, new ChallengeCallback<GroupPost>() {
                                @Override
                                public void onResult(ApiError error, GroupPost obj) {
                                    if (!isAdded()) return;

                                    // Every panel is refreshed before the post panel checks below,
                                    // because those checks return early. Keep new refreshes above
                                    // them or they are skipped whenever the post panel is hidden
                                    // or empty.
                                    if (error == null) {
                                        // remove post success
                                        removePost(obj);

                                        // update media panel
                                        mediaPanel.setData(groupInfo, pinMap.values(),
                                                challengeSorted ? drawingList : drawingMap.values(),
                                                filterRoutes ? routeList : routeMap.values(),
                                                postsById.values(), challengeMap.values(), memberMap.values());

                                        // update chat panel
                                        chatPanel.setData(memberMap.values(), chatMap.values(), pinMap, drawingMap, routeMap, postsById);

                                        // update post panel
                                        if (postPanel.isHidden()) return;
                                        // Null check before equals below. A shown panel may hold
                                        // no post.
                                        if (postPanel.getCurrentPost() == null) return;
                                        // Close the post panel only when it shows the deleted
                                        // post.
                                        if (postPanel.getCurrentPost().equals(obj)) {
                                            postPanel.hidePanel();
                                        }
                                    } else {
                                        // remove post failed
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_post_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }

        @Override
        public void onCommentDelete(GroupPostSlidingUpPanel panel, GroupPost post, CommentItem comment) {
            PostRepository.deleteComment(post, comment, new GroupObserver<GroupPost, CommentItem>() {
                @Override
                public void onResult(ApiError error, GroupPost groupPost, CommentItem commentItem) {
                    // Results that arrive after the fragment is detached are dropped, because the
                    // dialogs below need requireContext.
                    if (!isAdded()) return;

                    if (error == null) {
                        // post panel data refresh
                        postPanel.setPost(groupPost, memberMap.values());
                        DialogHelper.showErrorDialog(requireContext(), getString(R.string.delete_comment_title), getString(R.string.msg_delete_comment_successfully));
                    } else {
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_comment_failed), error);
                    }
                }
            });
        }

        @Override
        public void onPostOpenMap(GroupPost post) {
            PostMapFragment.newInstance(groupInfo, currentGroup, post, currentGroup);
        }

        @Override
        public void onPinOpenMap(GroupPost post, Event pin) {
            PostMapFragment.newInstance(groupInfo, currentGroup, post, currentGroup, pin);
        }

        @Override
        public void onRouteOpenMap(GroupPost post, Route route) {
            PostMapFragment.newInstance(groupInfo, currentGroup, post, currentGroup, route);
        }

        @Override
        public void onDrawingOpenMap(GroupPost post, Drawing drawing) {
            PostMapFragment.newInstance(groupInfo, currentGroup, post, currentGroup, drawing);
        }

        @Override
        public boolean onCommentSubmit(GroupPostSlidingUpPanel panel, final GroupPost post, String comment) {
            ThreadChecker.checkThread();
            if (!isAdded()) return false;

            // An empty comment sends no request, and false is returned.
            if (comment.length() == 0) return false;

            PostRepository.addComment(post, comment, new PostCommentCallback<GroupPost>() {
                @Override
                public void onResult(ApiError error, GroupPost o, CommentItem commentItem) {
                    ThreadChecker.checkThread();
                    if (!isAdded()) return;

                    if (error == null) {
                        // refresh
                        postPanel.setPost(o, memberMap.values());

                        // The commenting member may be missing from memberMap. The name then falls
                        // back to the empty string, and the title starts with the fixed text.
                        Member member = memberMap.get(commentItem.getMemberId());
                        String memberName = member != null ? member.getName() : "";
                        // The title joins the member name, fixed text and the post title in
                        // brackets. It is passed with the group id and the commenter's id to
                        // startBackgroundTask.
                        String title = memberName + " 在貼文創建一個新的評論 [" + o.getTitle() + "]";
                        startBackgroundTask(currentGroup.getId(), commentItem.getMemberId(), title);
                    } else {
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_add_group_pin_comment_failed), error);
                    }
                }
            });
            // True means only that the request was sent. Failure is reported later through a
            // dialog.
            return true;
        }

        @Override
        public void onPostEdit(GroupPostSlidingUpPanel panel, GroupPost post) {
            ThreadChecker.checkThread();
            if (!isAdded()) return;

            CreatePostContentFragment.startEditPost(GroupMapFragment.this, groupInfo, currentGroup, post);
        }

    };

    private GroupChallengeSlidingUpPanel.PanelListener challengeListener = new GroupChallengeSlidingUpPanel.PanelListener() {
        @Override
        public void onMenuAction(GroupChallengeSlidingUpPanel panel, Challenge challenge, CommentItem item) {
            ChallengeService.deleteChallengeComment(challenge, item, new DeleteCommentListener<Challenge, CommentItem>() {
                @Override
                public void onResult(ApiError error, Challenge challenge, CommentItem deletedComment) {
                    // Results that arrive after the fragment is detached are dropped, because the
                    // dialogs below need requireContext.
                    if (!isAdded()) return;

                    if (error == null) {
                        // refresh
                        challengePanel.bindChallengeMembers(challenge, memberMap.values());
                        DialogHelper.showErrorDialog(requireContext(), getString(R.string.delete_comment_title), getString(R.string.msg_delete_comment_successfully));
                    } else {
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_comment_failed), error);
                    }
                }
            });
        }

        @Override
        public boolean onKeywordSubmit(GroupChallengeSlidingUpPanel panel, final Challenge challenge, String keyword) {
            ThreadChecker.checkThread();
            if (!isAdded()) return false;

            // An empty keyword sends no request, and false is returned.
            if (keyword.length() == 0) return false;

            ChallengeService.newChallengeComment(challenge, keyword, new NewCommentListener<Challenge>() {
                @Override
                public void onResult(ApiError error, Challenge challenge, CommentItem item) {
                    ThreadChecker.checkThread();
                    if (!isAdded()) return;

                    if (error == null) {
                        // Rebinding with the returned challenge is what makes the new comment
                        // appear.
                        challengePanel.bindChallengeMembers(challenge, memberMap.values());
                    } else {
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_add_group_pin_comment_failed), error);
                    }
                }
            });
            // True means only that the request was sent. The panel is rebound, or an error dialog
            // is shown, when the result arrives.
            return true;
        }
    };

}
