package com.alrivel.doweing.groupmap;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.DataManager;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupSharePopup;
import com.alrivel.doweing.fragment.group.view.GroupMapHelper;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.challenge.callback.PinCommentCallback;
import com.alrivel.doweing.fragment.group.item.ClusterItem;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.notification.NotificationHelper;
import com.alrivel.doweing.sync.SyncManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.util.AppState;
import com.alrivel.doweing.util.DateUtils;
import com.alrivel.doweing.util.ThreadUtils;
import com.alrivel.doweing.widget.ActionSheetHost;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout.PanelState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Group map screen: keeps the group's members, pins, chats, drawings, routes, posts and challenges
 * in id-keyed maps, and coordinates the sliding panels, the gesture lock and the member-marker
 * blinking.
 */
public class GroupMapFragment extends BaseFragment {

    private SessionManager sessionManager = SessionManager.getInstance();

    private DataManager dataManager = DataManager.getInstance();

    private GpsManager gpsManager = GpsManager.getInstance();

    AppState appState = AppState.getInstance();

    private GroupMapHelper mapHelper = GroupMapHelper.getInstance();

    private NotificationHelper notificationHelper = NotificationHelper.getInstance();

    SyncManager syncManager = SyncManager.getInstance();

    private TextView titleView;
    private ActionSheetHost actionSheetHost;

    GroupInfo groupInfo;
    Group3 currentGroup;

    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    GroupBottomChatPanel chatPanel;
    private GroupPostSlidingUpPanel postPanel;
    private GroupChallengeSlidingUpPanel challengePanel;

    HashMap<Long, Member>    memberMap    = new HashMap<>();
    HashMap<Long, Pin>       pinMap       = new HashMap<>();
    HashMap<Long, Chat>      chatMap      = new HashMap<>();
    HashMap<Long, Drawing>   drawingMap   = new HashMap<>();
    HashMap<Long, Route>     routeMap     = new HashMap<>();
    HashMap<Long, GroupPost> postsById    = new HashMap<>();
    HashMap<Long, Challenge> challengeMap = new HashMap<>();

    /**
     * Ordered alternatives to drawingMap and routeMap values, used when challengeSorted or
     * filterRoutes is set.
     */
    ArrayList<Route>   routeList   = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();

    private ArrayList<GroupMedia>                             attachments        = new ArrayList<>();
    private HashMap<Long, com.alrivel.doweing.fragment.group.markers.MapMarker> memberMarkers     = new HashMap<>();
    /**
     * Latest location per member id. Entries with a negative heading are removed on the next blink
     * tick.
     */
    private HashMap<Long, GeoPoint>                           lastLocationsById  = new HashMap<>();

    private com.alrivel.doweing.fragment.group.markers.MarkerLayer            markerLayer;
    private DrawingToolBar                                 drawingToolBar;
    private com.alrivel.doweing.fragment.group.GroupView                      memberAdapter;
    private GroupLocationSearchView                        locationSearchView;

    private boolean isFittingMap = false;
    private boolean blinkOn = false;
    /**
     * When set, the next qualifying panel hide re-anchors the media panel instead of pausing the
     * overlay, and the flag is cleared.
     */
    private boolean chatExpanded;
    // Set to re-show the cluster panel once the other panels are hidden.
    private boolean clusterPanelPending;

    boolean filterRoutes = false;
    boolean challengeSorted = false;

    // Toggles the marker state every 2.5 s and refreshes the markers that changed.
    Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Each tick flips this, and it becomes the draggable state of every marker
                    // whose heading is not negative.
                    blinkOn = !blinkOn;
                    if (markerLayer != null) {
                        // Iterates over a copy because the loop removes entries from
                        // lastLocationsById, and removing from the map being iterated would throw
                        // ConcurrentModificationException.
                        for (Map.Entry<Long, GeoPoint> next :
                                new HashMap<>(lastLocationsById).entrySet()) {
                            long memberId = next.getKey();
                            com.alrivel.doweing.fragment.group.markers.MapMarker marker = memberMarkers.get(memberId);
                            float  heading  = next.getValue().getHeading();
                            if (marker != null) {
                                boolean draggable = blinkOn;
                                // A negative heading drops the member from lastLocationsById after
                                // this tick and forces the marker non-draggable, so it stops
                                // toggling from the next tick on.
                                if (heading < 0) {
                                    lastLocationsById.remove(memberId);
                                    draggable = false;
                                }

                                // Must be computed before setHeadingAndDraggable, which would
                                // otherwise make both sides equal and the result always false.
                                // Only changed markers are re-added, so unchanged ones cost no
                                // layer work on each tick.
                                boolean changed = marker.getHeading() != heading ||
                                        marker.isDraggable() != draggable;

                                marker.setHeadingAndDraggable(heading, draggable);
                                if (changed) {
                                    markerLayer.addMarker(marker);
                                }
                            }
                        }
                    }

                    // Clearing pending ticks before re-posting keeps at most one tick queued, so
                    // repeated sends of message 1 never stack into faster blinking. Once started,
                    // the loop re-arms itself every 2500 ms.
                    removeMessages(1);
                    sendEmptyMessageDelayed(1, 2500);
                    break;
            }
        }
    };

    /**
     * EXPANDED and ANCHORED lock map gestures, and other states except DRAGGING unlock them. On
     * HIDDEN, a follow-up runs only when all four sliding panels are hidden, in this priority: the
     * pending cluster panel, then re-anchoring the media panel after a chat expand, otherwise
     * pausing the overlay.
     */
    private PanelSlideListener fullPanelListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {}

        @Override
        public void onPanelStateChanged(View view, PanelState s0, PanelState s1) {
            switch (s1) {
                case EXPANDED:
                case ANCHORED:
                    getGestureLock().lock();
                    break;
                case DRAGGING:
                    break;
                case HIDDEN:
                    getGestureLock().unlock();
                    if (challengePanel.isHidden()
                            && postPanel.isHidden()
                            && mediaPanel.isHidden()
                            && clusterPanel.isHidden()) {
                        if (clusterPanelPending) {
                            // Cleared before showPanel so any state callback raised by showing the
                            // panel sees the flag as already consumed and cannot show it twice.
                            clusterPanelPending = false;
                            clusterPanel.showPanel();
                        } else if (chatExpanded) {
                            // Cleared before showAnchored so the next HIDDEN of the media panel
                            // does not re-anchor it again in a loop.
                            chatExpanded = false;
                            mediaPanel.showAnchored();
                        } else {
                            pauseOverlay();
                        }
                    }
                    break;
                default:
                    getGestureLock().unlock();
                    break;
            }
        }
    };
    /**
     * Unlike the other listeners, only EXPANDED locks gestures; ANCHORED falls to default and
     * unlocks. Hiding pauses the overlay unless a chat expand is waiting to restore the media
     * panel.
     */
    private PanelSlideListener pinPanelListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {}

        @Override
        public void onPanelStateChanged(View view, PanelState s0, PanelState s1) {
            switch (s1) {
                case EXPANDED:
                    getGestureLock().lock();
                    break;
                case DRAGGING:
                    break;
                case HIDDEN:
                    getGestureLock().unlock();
                    if (!chatExpanded) {
                        pauseOverlay();
                    }
                    break;
                default:
                    getGestureLock().unlock();
                    break;
            }
        }
    };
    /**
     * This listener never touches the gesture lock. On HIDDEN it re-anchors itself once if chat
     * was expanded, and skips pausing the overlay while the cluster panel is pending so the
     * overlay stays up for it.
     */
    private PanelSlideListener mediaPanelListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {}
        @Override
        public void onPanelStateChanged(View view, PanelState s0, PanelState s1) {
            switch (s1) {
                case HIDDEN:
                    if (chatExpanded) {
                        chatExpanded = false;
                        mediaPanel.showAnchored();
                    } else if (!clusterPanelPending) {
                        pauseOverlay();
                    }
                    break;
            }
        }
    };
    /**
     * Same follow-up order as fullPanelListener, but with no pauseOverlay fallback when nothing is
     * pending.
     */
    private PanelSlideListener clusterPanelListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {}

        @Override
        public void onPanelStateChanged(View view, PanelState s0, PanelState s1) {
            switch (s1) {
                case EXPANDED:
                case ANCHORED:
                    getGestureLock().lock();
                    break;
                case DRAGGING:
                    break;
                case HIDDEN:
                    getGestureLock().unlock();
                    if (challengePanel.isHidden()
                            && postPanel.isHidden()
                            && mediaPanel.isHidden()
                            && clusterPanel.isHidden()) {
                        if (clusterPanelPending) {
                            clusterPanelPending = false;
                            clusterPanel.showPanel();
                        } else if (chatExpanded) {
                            chatExpanded = false;
                            mediaPanel.showAnchored();
                        }
                    }
                    break;
                default:
                    getGestureLock().unlock();
                    break;
            }
        }
    };
    /**
     * Same handling as clusterPanelListener: gestures lock while expanded or anchored, and a
     * HIDDEN state with every sliding panel hidden may show the pending cluster panel or re-anchor
     * the media panel.
     */
    private PanelSlideListener chatPanelListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {}

        @Override
        public void onPanelStateChanged(View view, PanelState s0, PanelState s1) {
            switch (s1) {
                case EXPANDED:
                case ANCHORED:
                    getGestureLock().lock();
                    break;
                case DRAGGING:
                    break;
                case HIDDEN:
                    getGestureLock().unlock();
                    if (challengePanel.isHidden()
                            && postPanel.isHidden()
                            && mediaPanel.isHidden()
                            && clusterPanel.isHidden()) {
                        if (clusterPanelPending) {
                            clusterPanelPending = false;
                            clusterPanel.showPanel();
                        } else if (chatExpanded) {
                            chatExpanded = false;
                            mediaPanel.showAnchored();
                        }
                    }
                    break;
                default:
                    getGestureLock().unlock();
                    break;
            }
        }
    };

    private GroupPinSlidingUpPanel.PinListener pinPanelCallback = new GroupPinSlidingUpPanel.PinListener() {
        @Override
        public float getSpeed(long memberId) {
            // Speed is looked up from the latest known locations, keyed by member id.
            return GroupMapHelper.getSpeedForMember(lastLocationsById, memberId);
        }
        @Override
        public void onPinMore(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadUtils.assertMainThread();
            // requireContext throws IllegalStateException when the fragment is detached, so
            // callbacks bail out first.
            if (!isAdded()) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            PointShareApi.deletePin(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError error, Pin pin) {
                                    // The delete result can arrive after the fragment has been
                                    // detached, so the same guard repeats here.
                                    if (!isAdded()) return;
                                    if (error == null) {
                                        removePin(pin, true);

                                        // Both panels are refilled from the maps after removal so
                                        // neither keeps listing the deleted pin. Drawings and
                                        // routes come from the sorted or filtered lists when
                                        // challengeSorted or filterRoutes is set.
                                        mediaPanel.setData(
                                                groupInfo,
                                                pinMap.values(),
                                                (challengeSorted ? drawingList : drawingMap.values()),
                                                (filterRoutes ? routeList : routeMap.values()),
                                                postsById.values(),
                                                challengeMap.values(),
                                                memberMap.values());

                                        chatPanel.setData(
                                                memberMap.values(),
                                                chatMap.values(),
                                                pinMap,
                                                drawingMap,
                                                routeMap,
                                                postsById
                                        );

                                        // Hides the pin panel only when it is open on the pin that
                                        // was just deleted.
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(pin)) {
                                            pinPanel.hidePin();
                                        }
                                    } else {
                                        DialogHelper.showErrorDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }
        @Override
        public void onPinDeleteComment(GroupPinSlidingUpPanel panel, Pin pin, CommentItem comment) {
            PointShareApi.deleteComment(pin, comment, new ClusterItem<Pin, CommentItem>() {
                @Override
                public void onDeleteComment(ApiError error, Pin pin, CommentItem comment) {
                    if (!isAdded()) return;
                    if (error == null) {
                        pinPanel.updateMembers(pin, memberMap.values());
                        DialogHelper.showMessageDialog(requireContext(),
                                getString(R.string.delete_comment_title),
                                getString(R.string.msg_delete_comment_successfully)
                        );
                    } else {
                        DialogHelper.showErrorDialog(requireContext(),
                                getString(R.string.msg_delete_comment_failed),
                                error
                        );
                    }
                }
            });
        }
        @Override
        public void onPinShowMedia(GroupPinSlidingUpPanel panel, Pin pin, GroupMedia[] all, GroupMedia selected) {
            ThreadUtils.assertMainThread();
            if (!isAdded()) return;

            ArrayList<PreviewItem> list = new ArrayList<>();

            // Stays -1 when selected is not among all.
            int currentIndex = -1;
            for (int i = 0; i < all.length; i++) {
                // This local shadows the groupInfo field; the name shown comes from the pin's own
                // group.
                GroupInfo groupInfo = GroupInfo.findById(pin.getGroupId().longValue());
                String n = groupInfo != null ? groupInfo.getName() : null;
                String t = DateUtils.formatDate(all[i].getCreatedAt(), "yyyy-MM-dd HH:mm");
                // Caption is the media's creation time plus its position, e.g. the first of three
                // items ends in " (1/3)".
                list.add(new PreviewItem(i,
                        n, t + " (" + (i + 1) + "/" + all.length + ")",
                        pin.getMedia(),
                        pin.getUri(),
                        all[i],
                        false
                ));

                if(all[i].equals(selected)) {
                    currentIndex = i;
                }
            }

            // Admin here means the pin's owner is also the current group's owner.
            boolean isAdmin = pin.getOwnerId().longValue() == currentGroup.getOwnerId();
            PreviewFragment.show(
                    currentIndex,
                    currentGroup,
                    isAdmin,
                    list.toArray(new PreviewItem[0]));
        }

        @Override
        public void onCheckInMembersClick(Pin currentPin) {
            ThreadUtils.assertMainThread();

            showPinDialog(currentPin);
        }

        @Override
        public void onPinCheckIn(Pin pin, CommentItem comment) {
            // A comment from a member missing from memberMap yields an empty name in the message.
            Member member = memberMap.get(comment.getMemberId());
            String memberName = (member != null ? member.getName() : "");
            String adminMessage = memberName + " 在「" + pin.getTitle() + "」手動簽到 ["+ pin.getName() + "]";
            // The message is passed with the group owner's id and the id of the member who checked
            // in.
            startBackgroundTask(currentGroup.getOwnerId(), comment.getMemberId(), adminMessage);
        }

        @Override
        public boolean onPinReport(GroupPinSlidingUpPanel panel, Pin pin, String message, boolean isSlideCamera) {
            ThreadUtils.assertMainThread();
            if (!isAdded()) return false;
            // An empty message sends nothing and returns false. True only means a request was
            // started, not that it succeeded.
            if (message.length() == 0) {
                return false;
            }

            // Slide-camera reports go through GroupMapHelper instead of adding a plain comment;
            // both paths refresh the panel and pass a message with the group owner's id.
            if(isSlideCamera) {
                GroupMapHelper.reportPin(requireContext(), pin, message, new GroupMapHelper.OnPinReportedListener() {
                    @Override
                    public void onPinReported(Pin pin, CommentItem comment) {
                        ThreadUtils.assertMainThread();
                        pinPanel.updateMembers(pin, memberMap.values());

                        Member member = memberMap.get(comment.getMemberId());
                        String memberName = (member != null ? member.getName() : "");
                        String adminMessage = memberName + " 在測速照相快速報錯 [" + pin.getName() + "]";
                        startBackgroundTask(currentGroup.getOwnerId(), comment.getMemberId(), adminMessage);
                    }
                });
            }
            else {
                // 新增評論
                PointShareApi.addComment(pin, message, new PinCommentCallback<Pin>() {
                    @Override
                    public void onResult(ApiError error, Pin pin, CommentItem item) {
                        ThreadUtils.assertMainThread();
                        if (!isAdded()) return;

                        if (error == null) {

                            pinPanel.updateMembers(pin, memberMap.values());

                            Member member = memberMap.get(item.getMemberId());
                            String memberName = (member != null ? member.getName() : "");
                            String adminMessage = memberName + " 在📍創建一個新的評論 [" + pin.getName() + "]";
                            startBackgroundTask(currentGroup.getOwnerId(), item.getMemberId(), adminMessage);
                        } else {
                            DialogHelper.showErrorDialog(requireContext(), getString(R.string.msg_add_group_pin_comment_failed), error);
                        }
                    }
                });
            }
            return true;
        }

        @Override
        public void onPinShare(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadUtils.assertMainThread();
            if (!isAdded()) return;

            GroupSharePopup popup = new GroupSharePopup(requireContext(),
                    actionSheetHost,
                    currentGroup,
                    groupInfo,
                    pin,
                    new GroupSharePopup.OnOthersClickListener() {
                        @Override
                        public void onOthersClicked() {
                            // Falls back to the system chooser, sharing the pin's share URL as
                            // plain text.
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, pin.getShareUrl());
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.point_share_link_title)));
                        }
                    });
            popup.show(getView());
        }

        @Override
        public void onPinEdit(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadUtils.assertMainThread();
            if (!isAdded()) return;

            // Editing a pin starts by focusing it on the map.
            focusPin(pin);
        }
    };

}
