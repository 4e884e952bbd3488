package com.alrivel.doweing.fragment.group;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.zenlavik.fnmapkit.MapController;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.data.AppDataStore;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.media.DrawingHelper;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.fragment.group.item.ClusterItem;
import com.alrivel.doweing.model.callback.CommentCallback;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout.PanelState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupMapFragment extends BaseFragment {
    /**
     * Static, so it is shared by every instance. The listeners dereference it without a null
     * check.
     */
    public static Group3 currentGroup;

    private GroupView presenter;
    private View rootView;

    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private CacheManager cacheManager = CacheManager.getInstance();
    private AppDataStore dataStore = AppDataStore.getInstance();

    private TextView titleText;

    SelectionTracker clusterTracker;

    private GroupPinSlidingUpPanel pinPanel;
    private GroupPostSlidingUpPanel postPanel;
    GroupMediaSlidingUpPanel mediaPanel;

    private GroupClusterSlidingUpPanel clusterPanel;
    GroupBottomChatPanel chatPanel;

    private MarkerLayer routeOverlay;
    private boolean blinkOn = false;

    private DrawingHelper groupController;

    private AutoScaler scaler;

    /**
     * Self-rescheduling blink timer on the main looper, so it reads and changes the location and
     * marker maps on the same thread as the UI code. It keeps rescheduling even while routeOverlay
     * is null.
     */
    Handler blinkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                blinkOn = !blinkOn;
                if (routeOverlay != null) {
                    // Copied before iterating because entries with a negative bearing are removed
                    // from locationsById inside the loop. Iterating the live map while removing
                    // from it would throw ConcurrentModificationException.
                    HashMap<Long, GeoPoint> list = new HashMap<>(locationsById);
                    for (Map.Entry<Long, GeoPoint> entry : list.entrySet()) {
                        long memberId = entry.getKey();
                        MapMarker marker = pinMarkersById.get(memberId);
                        float bearing = entry.getValue().getBearing();
                        if (marker != null) {
                            boolean increase = blinkOn;
                            // A negative bearing forces the marker to stop blinking and drops the
                            // member's location. Later ticks then skip that member until a new
                            // location is stored.
                            if (bearing < 0) {
                                increase = false;
                                locationsById.remove(memberId);
                            }

                            boolean stateChanged = false;
                            // The overlay is only redrawn when the bearing or the blink state
                            // actually differs. Unchanged markers still get update() but cost no
                            // overlay refresh.
                            if (marker.getBearing() != bearing || marker.isBlinking() != increase) {
                                stateChanged = true;
                            }

                            marker.update(bearing, increase);
                            if (stateChanged) {
                                routeOverlay.updateMarker(marker);
                            }
                        }
                    }
                }

                // Schedule the next toggle
                this.removeMessages(1);
                this.sendEmptyMessageDelayed(1, 2500); // 2.5s
            }
        }
    };

    // cached map data for use
    HashMap<Long, Member> membersById = new HashMap<>();
    HashMap<Long, Pin> pinsById = new HashMap<>();
    HashMap<Long, Chat> messagesById = new HashMap<>();
    HashMap<Long, Drawing> drawings = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    HashMap<Long, GroupPost> postsById = new HashMap<>();

    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();

    private GroupPost selectedPost;

    private MapController mapView2;

    /**
     * Keyed by member id. The blink timer looks up markers here for each id in locationsById.
     */
    private HashMap<Long, MapMarker> pinMarkersById = new HashMap<>();
    private HashMap<Long, GeoPoint> locationsById = new HashMap<>();
    GroupInfo groupInfo;

    /**
     * Panel Listener to layout group views
     */
    private SlidingUpPanelLayout.PanelSlideListener postSheetListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    getPanelHost().onPanelClosed();
                    // Reacts only once the post, media and cluster panels are all hidden. The
                    // refresh flag wins over the skip flag. Each flag is cleared before its panel
                    // is shown, so it fires once. With neither flag set, the selection is cleared.
                    if (postPanel.isHidden() && mediaPanel.isHidden() && clusterPanel.isHidden()) {
                        if (bulletinRefreshFlag) {
                            bulletinRefreshFlag = false;
                            clusterPanel.showPanel();
                        } else if (bulletinSkipFlag) {
                            bulletinSkipFlag = false;
                            mediaPanel.showPanel();
                        } else {
                            clearSelection();
                        }
                    }
                    break;

                // DRAGGING is ignored, so the host is not told opened or closed mid-drag.
                case DRAGGING:
                    break;

                // ANCHORED and EXPANDED both count as open.
                case ANCHORED:
                case EXPANDED:
                    getPanelHost().onPanelOpened();
                    break;

                default:
                    getPanelHost().onPanelClosed();
                    break;
            }
        }
    };

    private SlidingUpPanelLayout.PanelSlideListener mediaSheetListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    getPanelHost().onPanelClosed();
                    // The skip flag is left set here, so the listener that reopens the media panel
                    // can still consume it. The selection is kept while it is set.
                    if (!bulletinSkipFlag) {
                        clearSelection();
                    }
                    break;

                case DRAGGING:
                    break;

                // Only EXPANDED counts as open for this panel. ANCHORED falls through to the
                // default and reports closed.
                case EXPANDED:
                    getPanelHost().onPanelOpened();
                    break;

                default:
                    getPanelHost().onPanelClosed();
                    break;
            }
        }
    };

    private SlidingUpPanelLayout.PanelSlideListener clusterSheetListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            // Only HIDDEN is handled, and the panel host is never notified from this panel.
            switch (newState) {
                case HIDDEN:
                    // The skip flag is consumed here. A set refresh flag keeps the selection and
                    // stays set.
                    if (bulletinSkipFlag) {
                        bulletinSkipFlag = false;
                        // Show media panel
                        mediaPanel.showPanel();
                    }
                    else if (!bulletinRefreshFlag) {
                        clearSelection();
                    }
                    break;
            }
        }
    };

    private SlidingUpPanelLayout.PanelSlideListener pinSheetListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    getPanelHost().onPanelClosed();
                    // Same hand-off as the post panel, but with neither flag set the selection is
                    // kept rather than cleared.
                    if (pinPanel.isHidden() && mediaPanel.isHidden() && clusterPanel.isHidden()) {
                        if (bulletinRefreshFlag) {
                            bulletinRefreshFlag = false;
                            clusterPanel.showPanel();
                        } else if (bulletinSkipFlag) {
                            bulletinSkipFlag = false;
                            mediaPanel.showPanel();
                        }
                    }
                    break;

                case DRAGGING:
                    break;

                case EXPANDED:
                case ANCHORED:
                    getPanelHost().onPanelOpened();
                    break;

                default:
                    getPanelHost().onPanelClosed();
                    break;
            }
        }
    };

    private GroupPinSlidingUpPanel.PinListener pinPanelListener = new GroupPinSlidingUpPanel.PinListener() {
        @Override
        public float getSpeed(long pointId) {
            // The value comes from the stored bearing of the point's location, not from a speed
            // field.
            return GroupViewManager.getBearing(locationsById, pointId);
        }

        @Override
        public void onCommentDelete(GroupPinSlidingUpPanel panel, Pin pin, CommentItem comment) {
            PointShareApi.deleteComment(pin, comment, new CommentCallback<Pin, CommentItem>() {
                @Override
                public void onResult(ApiError error, Pin pin, CommentItem comment) {
                    // The request may finish after the fragment is detached, where
                    // requireContext() and getString() would throw.
                    if (!isAdded()) return;

                    if (error == null) {
                        // Refresh comment list
                        pinPanel.updateComments(pin, membersById.values());

                        // generic success message
                        DialogHelper.showSuccess(requireContext(), getString(R.string.delete_comment_title), getString(R.string.msg_delete_comment_successfully));
                    }
                    else {
                        DialogHelper.showError(requireContext(),
                                getString(R.string.msg_delete_comment_failed), error);
                    }
                }
            });
        }

        @Override
        public void onPinCheckIn(Pin pin, CommentItem comment) {
            Member sender = membersById.get(comment.getUserId());
            // An unknown sender leaves the name part empty instead of failing.
            String title = (sender != null ? sender.getName() : "") + " 在「"+ pin.getName() + "」手動簽到 [" + pin.getId() + "]";
            openPostDetail(currentGroup.getId(), comment.getUserId(), title);
        }

        @Override
        public void onCheckInListClick(GroupPinSlidingUpPanel sheet, Pin pin, GroupMedia[] medias, GroupMedia firstMedia) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;

            // Stays -1 when firstMedia is not among medias.
            int position = -1;
            ArrayList<PreviewItem> previewList = new ArrayList<>();
            for (int i = 0; i < medias.length; i++) {
                GroupMedia media = medias[i];
                GroupInfo group = GroupInfo.find(pin.getCreatorId());
                String locationName = group != null ? group.getName() : null;
                // The counter is 1-based: with 3 medias, index 0 is labelled "(1/3)".
                String time = TimeUtils.formatDate(media.getCreatedAt(), "yyyy-MM-dd HH:mm") + " (" + (i+1) + "/" + medias.length + ")";
                previewList.add(new PreviewItem(i, locationName, time, pin.getLatitude(), pin.getLongitude(), media, false));
                if (media.equals(firstMedia)) {
                    position = i;
                }
            }
            // Ownership compares the pin's owner id with the current group id.
            boolean isOwn = pin.getOwnerId() == currentGroup.getId();
            PreviewFragment.show(position, currentGroup, isOwn, previewList.toArray(new PreviewItem[]{}));
        }

        @Override
        public void onCheckInMembersClick(Pin pin) {
            ThreadChecker.checkMainThread();
            showPinDialog(pin);
        }

        @Override
        public boolean onPinReport(GroupPinSlidingUpPanel sheet, Pin pin, String message, boolean isReportingRadar) {
            ThreadChecker.checkMainThread();
            // An empty message sends nothing and returns false. Otherwise true is returned as soon
            // as a request is started, before its outcome is known.
            if (!isAdded() || message.length() == 0) return false; // nothing to do

            // Radar reports go through GroupViewManager. Other messages are added as ordinary pin
            // comments.
            if (isReportingRadar) {
                GroupViewManager.postRadarReport(requireContext(), pin, message, new GroupViewManager.PinCommentListener() {
                    @Override
                    public void onCommentPosted(Pin pin, CommentItem item) {
                        ThreadChecker.checkMainThread();
                        // Refresh comment list
                        pinPanel.updateComments(pin, membersById.values());

                        Member sender = membersById.get(item.getUserId());
                        String title = (sender != null ? sender.getName() : "") + " 在測速照相快速報錯 ["+ pin.getId() +"]";
                        openPostDetail(currentGroup.getId(), item.getUserId(), title);
                    }
                });
            } else {
                PointShareApi.addComment(pin, message, new ClusterItem<Pin>() {
                    @Override
                    public void onResult(ApiError error, Pin pin, CommentItem comment) {
                        ThreadChecker.checkMainThread();
                        if (!isAdded()) return;

                        if (error == null) {
                            // Refresh comment list
                            pinPanel.updateComments(pin, membersById.values());

                            Member sender = membersById.get(comment.getUserId());
                            String title = (sender != null ? sender.getName() : "") + " 在\uD83D\uDCCD創建一個新的評論 ["+ pin.getId() +"]";
                            openPostDetail(currentGroup.getId(), comment.getUserId(), title);
                        }
                        else {
                            DialogHelper.showError(requireContext(),
                                    getString(R.string.msg_add_group_pin_comment_failed), error);
                        }
                    }
                });
            }
            return true;
        }

        @Override
        public void onPinShare(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            // The share URL is only sent through the system chooser as plain text when the
            // "others" option is picked.
            new GroupSharePopup(requireContext(), scaler, currentGroup, groupInfo, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, pin.getShareUrl());
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.point_share_link_title)));
                }
            }).showAt(getView());
        }

        @Override
        public void onPinEdit(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            openPinDetail(pin);
        }

        @Override
        public void onPinMore(GroupPinSlidingUpPanel sheet, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            // Deletion only starts after the user confirms in the dialog.
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog dialog) {
                            dialog.dismissWithAnimation();
                            PointShareApi.deletePin(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError error, Pin data) {
                                    if (!isAdded()) return;
                                    if (error == null) {
                                        // The map is updated from the returned pin first, so the
                                        // panels below are rebuilt from maps that already reflect
                                        // the deletion.
                                        addPinToMap(data, true);

                                        // With showDrawings or showRoutes set, the filtered lists
                                        // are shown instead of every cached drawing or route.
                                        mediaPanel.setData(groupInfo, pinsById.values(),
                                                (showDrawings ? drawingList : drawings.values()),
                                                (showRoutes ? routeList : routesById.values()),
                                                postsById.values(),
                                                membersById.values());
                                        chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);

                                        // close pin panel if not yet closed
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(data)) {
                                            pinPanel.hidePanel();
                                        }
                                    } else {
                                        DialogHelper.showError(requireContext(),
                                                getString(R.string.msg_delete_group_pin_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }
    };

    /**
     * One-shot flags read when a panel reaches HIDDEN. Refresh reopens the cluster panel and skip
     * reopens the media panel. The listener that acts on a flag resets it.
     */
    private boolean bulletinSkipFlag;
    private boolean bulletinRefreshFlag;
    /**
     * Choose between the filtered route and drawing lists and the full caches when panel data is
     * built.
     */
    boolean showRoutes = false;
    boolean showDrawings = false;

    private GroupClusterSlidingUpPanel.ClusterListener clusterPanelListener = new GroupClusterSlidingUpPanel.ClusterListener() {
        @Override
        public void onPinClick(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            // Pins held by clusterTracker open anchored. Other pins pass no state.
            boolean isReport = clusterTracker.contains(pin.getId());
            showPinPanel(pin, false, isReport ? PanelState.ANCHORED : null, true);
        }

        @Override
        public boolean hasPin(long postId) {
            // Checks clusterTracker membership for the given id.
            return clusterTracker.contains(postId);
        }

        @Override
        public void onPinShare(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            new GroupSharePopup(requireContext(), scaler, currentGroup, groupInfo, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, pin.getShareUrl());
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.point_share_link_title)));
                }
            }).showAt(getView());
        }

        @Override
        public void onPinEdit(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            // The detail screen opens first, then the cluster panel is hidden.
            openPinDetail(pin);
            clusterPanel.hidePanel();
        }

        @Override
        public void onPinDelete(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.checkMainThread();
            if(!isAdded())return;
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog dialog) {
                            dialog.dismissWithAnimation();
                            PointShareApi.deletePin(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError error, Pin data) {
                                    if (!isAdded()) return;
                                    if (error == null) {
                                        addPinToMap(data, true);
                                        // Unlike the pin panel's delete, the deleted pin is also
                                        // removed from the cluster panel's list.
                                        clusterPanel.removePoint(data);

                                        mediaPanel.setData(groupInfo, pinsById.values(),
                                                (showDrawings ? drawingList : drawings.values()),
                                                (showRoutes ? routeList : routesById.values()),
                                                postsById.values(),
                                                membersById.values());
                                        chatPanel.setData(membersById.values(), messagesById.values(), pinsById, drawings, routesById, postsById);

                                        // close pin panel if not yet closed
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(data)) {
                                            pinPanel.hidePanel();
                                        }
                                    } else {
                                        DialogHelper.showError(requireContext(),
                                                getString(R.string.msg_delete_group_pin_failed), error);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }
    };

    private GroupBottomChatPanel.ChatPanelListener chatPanelListener = new GroupChatPanelListener(this); // Panel listener to layout group views
}
