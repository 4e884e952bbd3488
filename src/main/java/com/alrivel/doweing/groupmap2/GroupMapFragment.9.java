package com.alrivel.doweing.groupmap2;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupSharePopup;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.AudioGuideItemView;
import com.alrivel.doweing.fragment.group.view.CheckInItemView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.DetailDialogView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupDetail;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PostRepository;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.model.UserProfile;
import com.alrivel.doweing.challenge.callback.ChallengeCallback;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class GroupMapFragment extends BaseFragment {
    private ImageView imageView;
    private FrameLayout firstFrame;
    private FrameLayout mapSwitchLayout;
    private FrameLayout chatLayout;
    private FrameLayout autoTrackingLayout;
    private FrameLayout clusterContainer;
    private FrameLayout audioGuideLayout;
    private FrameLayout infoFrame;
    private FrameLayout bottomPanelContainer;
    private FrameLayout thumbnailLayout;
    private FrameLayout contentFrame;
    private FNUnreadImageView bulletinBoardImage;
    private GroupMemberPopup memberPopup;
    private DrawingToolBar drawingToolBar;
    SelectionTracker routeManager;
    private View overlayView;
    private View backView;
    DrawerView drawerView;
    PieProgressDialog blockingDialog;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private String actionBarTitle;
    private PieProgressDialog loadingDialog;
    private DetailDialogView checkInView;
    private DetailDialogView audioGuideView;
    UserProfile currentUser;
    GroupDetail currentGroupDetail;
    private GroupDetail otherGroupDetail;
    private GroupPost currentPost;
    private AutoScaler contentHost;
    private RelativeLayout bottomLayout;
    private ArrayList<Pin> pinList;
    private FNMapView mapView;
    private GroupPinSlidingUpPanel pinPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    MapController map;
    GroupBottomChatPanel chatPanel;
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();
    HashMap<Long, Member> members = new HashMap<>();
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<>();
    HashMap<Long, Chat> chats = new HashMap<>();
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();
    LinkedHashMap<Long, Route> routes = new LinkedHashMap<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private ArrayList<GroupMedia> mediaList = new ArrayList<>();
    private HashMap<Long, MapMarker> clusterItems = new HashMap<>();
    private ArrayList<MediaItem> checkInItems = new ArrayList<>();
    private ArrayList<MediaItem> audioGuideItems = new ArrayList<>();
    private boolean isAnimatingCamera = false;
    int mapMode = 1;
    private Long firstGroupId = null;
    private Group trackingGroup = null;

    /**
     * Pairs a media item with an enabled flag for an upload pass. Only caption can be changed
     * after construction.
     */
    private static class UploadItem {
        String caption;
        final boolean enabled;
        final GroupMedia item;

        UploadItem(boolean isActive, GroupMedia mediaItem) {
            this.enabled = isActive;
            this.item = mediaItem;
        }
    }

    private void sendPendingPhotos() {
        ThreadChecker.checkMainThread();
        showLoadingDialog();
        // The loading dialog is shown before the connectivity check, so the offline branch must
        // hide it again before reporting the failure.
        ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean isConnected) {
                if (isConnected) {
                    ArrayList<UploadItem> allItems = new ArrayList<>();
                    for (GroupMedia media : mediaList) {
                        allItems.add(new UploadItem(true, media));
                    }
                    // The total passed is 100 per item, so three photos give 300. An empty
                    // mediaList gives 0. Every item is queued as enabled.
                    uploadMedia(allItems, 0, 0, allItems.size() * 100);
                } else {
                    hideLoadingDialog();
                    DialogHelper.showMessageDialog(requireContext(), getString(R.string.msg_send_photo_failed),
                            getString(R.string.msg_no_network));
                }
            }
        });
    }

    private void zoomToMembers() {
        ThreadChecker.checkMainThread();

        hideMapOverlays();
        ArrayList<Long> accountIds = this.sessionManager.getMemberIds(this.currentGroupDetail);
        PinFilter.LatLngBoundsBuilder boundsBuilder = new PinFilter.LatLngBoundsBuilder();
        boolean hasBounds = false;

        // Personal, secret and closed groups take their ids from the session manager. Other group
        // types use the keys of the members map. Ids with no marker in clusterItems are skipped.
        if (this.currentGroupDetail.getType() == GroupType.PERSONAL || this.currentGroupDetail.getType() == GroupType.SECRET || this.currentGroupDetail.getType() == GroupType.CLOSED) {
            for (Long accountId : accountIds) {
                MapMarker mapMarker = this.clusterItems.get(accountId);
                if (mapMarker != null) {
                    boundsBuilder.include(new GeoPoint(mapMarker.getPosition().latitude, mapMarker.getPosition().longitude));
                    hasBounds = true;
                }
            }
        } else {
            for (Long memberId : this.members.keySet()) {
                MapMarker mapMarker2 = this.clusterItems.get(memberId);
                if (mapMarker2 != null) {
                    boundsBuilder.include(new GeoPoint(mapMarker2.getPosition().latitude, mapMarker2.getPosition().longitude));
                    hasBounds = true;
                }
            }
        }
        // With no marker found, the camera stays where it is, but firstFrame is still hidden
        // below.
        if (hasBounds) {
            this.isAnimatingCamera = true;
            PinFilter filter = boundsBuilder.build();
            // The padding is one fifth of the map's shorter side, so a 1080x1920 view gives 216
            // px.
            int padding = Math.min(this.mapView.getWidth(), this.mapView.getHeight()) / 5;
            // isAnimatingCamera is cleared on both cancel and finish, so an interrupted animation
            // cannot leave it set.
            this.map.animateCamera(CameraUpdateFactory.newBounds(filter, padding), new MapController.CameraCallback() {
                @Override
                public void onCancel() {
                    isAnimatingCamera = false;
                }

                @Override
                public void onFinish() {
                    isAnimatingCamera = false;
                }
            });
        }
        this.firstFrame.setVisibility(View.GONE);
    }

    private void showAudioGuideList() {
        ThreadChecker.checkMainThread();
        // Does nothing while the loading dialog is up or when there are no audio guide items.
        if (isLoadingDialogShowing() || audioGuideItems.size() == 0) {
            return;
        }
        AudioGuideItemView dialogView = new AudioGuideItemView(requireActivity());
        dialogView.setListener(new AudioGuideItemView.AudioGuideListener() {
            @Override
            public void onPinSelected(Pin pin) {
                ThreadChecker.checkMainThread();
                showPinInfo(pin, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
            }

            @Override
            public void onDismiss() {
                ThreadChecker.checkMainThread();
                // Visibility is recomputed from the current item count on dismiss, so the list may
                // have emptied while the dialog was open.
                audioGuideLayout.setVisibility(audioGuideItems.size() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        dialogView.show();
        this.audioGuideView = dialogView;
        ArrayList<Pin> pinList = new ArrayList<>();
        for (MediaItem item : this.audioGuideItems) {
            pinList.add(item.pin);
        }
        ((AudioGuideItemView) this.audioGuideView).setPins(pinList);
        // The entry point stays hidden while the dialog is open, and onDismiss restores it.
        this.audioGuideLayout.setVisibility(View.GONE);
    }

    private void showCheckInList() {
        ThreadChecker.checkMainThread();
        // The list is only offered when the current group's id is not among the account manager's
        // group ids.
        boolean hasAccount = AccountManager.getInstance().getGroupIds().contains(this.currentGroupDetail.getId());
        if (!hasAccount) {
            if (!isProgressDialogShowing() && hasUnsettledItems()) {
                CheckInItemView detailView = new CheckInItemView(requireContext(), currentUser, members.values());
                detailView.setListener(new CheckInItemView.CheckInListener() {
                    @Override
                    public void onPinSelected(Pin pin) {
                        ThreadChecker.checkMainThread();
                        GroupMapFragment.this.showPinInfo(pin, false, SlidingUpPanelLayout.PanelState.COLLAPSED, true);
                    }

                    @Override
                    public void onManualCheckIn(Pin pin, CommentItem comment) {
                        ThreadChecker.checkMainThread();
                        // The pin panel is refreshed only while it is showing. The segment is
                        // removed and the message sent either way.
                        if (!pinPanel.isHidden()) {
                            pinPanel.updatePinDetails(pin, members.values());
                            pinPanel.updateMembers(pin, members.values());
                            pinPanel.updateCheckInState(pin);
                        }
                        removeSegmentById(pin.getId());
                        Member member = members.get(comment.getMemberId());
                        // An unknown member id leaves the name part empty. The pin name and its id
                        // in brackets are always included.
                        String message = (member != null ? member.getName() : "") + " \u5728\u300c" + pin.getName()
                                + "\u300d\u624b\u52d5\u7c3d\u5230 [" + pin.getId() + "]";
                        sendCheckInMessage(currentGroupDetail.getId(), comment.getMemberId(), message);
                    }

                    @Override
                    public void onPinRemoved(Pin pin) {
                        ThreadChecker.checkMainThread();
                        removeSegmentById(pin.getId());
                    }

                    @Override
                    public void onPinDetail(Pin pin) {
                        ThreadChecker.checkMainThread();
                        showPinDetail(pin);
                    }

                    @Override
                    public void onDismiss() {
                        ThreadChecker.checkMainThread();
                        bottomPanelContainer.setVisibility(hasUnsettledItems() ? View.VISIBLE : View.GONE);
                    }
                });
                detailView.show();
                this.checkInView = detailView;
                ArrayList<Pin> pinList = new ArrayList<>();
                for (MediaItem item : this.checkInItems) {
                    // Pins already held by the view manager are left out of the dialog.
                    if (!this.viewManager.contains(item.pin.getId())) {
                        pinList.add(item.pin);
                    }
                }
                ((CheckInItemView) this.checkInView).setPins(pinList);
                // Stays hidden while the dialog is open, and onDismiss restores it only if
                // unsettled items remain.
                this.bottomPanelContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when no post is selected. Edit and delete are enabled for the group owner, an
     * administrator or the post's author. Anyone else sees them greyed out with no click action.
     */
    final void showPostMoreMenu() {
        GroupPost groupPost = this.currentPost;
        if (groupPost != null) {
            final Dialog dialog = new Dialog(requireContext(), R.style.BottomDialog);
            View contentView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.dialog_post_more_circle, null);

            this.contentHost.scale(contentView);
            dialog.setContentView(contentView);

            TextView editText = contentView.findViewById(R.id.txt_edit);
            TextView deleteText = contentView.findViewById(R.id.txt_delete);
            TextView shareText = contentView.findViewById(R.id.txt_share);
            TextView cancelText = contentView.findViewById(R.id.txt_cancel);

            // The layout params are read after setContentView, because the view was inflated with
            // a null root and has none before it is attached. The width is forced to the full
            // screen width.
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.width = getResources().getDisplayMetrics().widthPixels;
            contentView.setLayoutParams(params);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
            dialog.show();

            boolean isAuthorized = false;

            MemberStatus memberStatus = this.currentGroupDetail.getMemberRole();
            if ((memberStatus == MemberStatus.OWNER || memberStatus == MemberStatus.ADMINISTRATOR) || this.currentPost.getAuthorId().equals(Long.valueOf(this.currentUser.getId()))) {
                isAuthorized = true;
            }

            if (isAuthorized) {
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        dialog.dismiss();
                        CreatePostContentFragment.startEditPost(GroupMapFragment.this, GroupMapFragment.this.currentUser, GroupMapFragment.this.currentGroupDetail, GroupMapFragment.this.currentPost);
                    }
                });
                deleteText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        dialog.dismiss();
                        new FNAlertDialog(requireContext())
                                .setTitleText(getString(R.string.alert_post_delete_title))
                                .setContentText(getString(R.string.alert_post_delete_message))
                                .setCancelText(getString(R.string.confirm_cancel))
                                .setConfirmText(getString(R.string.confirm_delete))
                                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(FNAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        PostRepository.deletePost(GroupMapFragment.this.currentPost, new ChallengeCallback<GroupPost>() {
                                            @Override
                                            public void onResult(ApiError error, GroupPost data) {
                                                // The delete result can arrive after the fragment is
                                                // detached. requireContext() and navigation would
                                                // fail then, so the result is dropped.
                                                if (!GroupMapFragment.this.isAdded()) {
                                                    return;
                                                }
                                                if (error == null) {
                                                    GroupMapFragment.this.navigateBack();
                                                } else {
                                                    DialogHelper.showResolvedDialog(GroupMapFragment.this.requireContext(), GroupMapFragment.this.getString(R.string.msg_delete_post_failed), error);
                                                }
                                            }
                                        });
                                    }
                                })
                                .show();
                    }
                });
            } else {
                editText.setTextColor(getResources().getColor(R.color.dw_gray5));
                deleteText.setTextColor(getResources().getColor(R.color.dw_gray5));
            }
            // The cancel listener is set before the share check because that check can return
            // early.
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkMainThread();
                    dialog.dismiss();
                }
            });
            // Posts by other users can only be shared from groups that are not secret
            if (this.currentPost.getAuthorId().longValue() != this.currentUser.getId()) {
                Group group = this.currentGroupDetail;
                if (group == null || group.getType() == GroupType.SECRET) {
                    shareText.setTextColor(getResources().getColor(R.color.dw_gray5));
                    // Returning here leaves shareText without a listener and skips setVisibility
                    // below.
                    return;
                }
            }
            shareText.setVisibility(View.VISIBLE);
            shareText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkMainThread();
                    dialog.dismiss();
                    GroupSharePopup popup = new GroupSharePopup(requireContext(), contentHost, GroupMapFragment.this.currentGroupDetail, GroupMapFragment.this.currentUser, GroupMapFragment.this.currentPost, new GroupSharePopup.OnOthersClickListener() {
                        @Override
                        public void onOthersClicked() {
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.SUBJECT", getString(R.string.route_share_link_title));
                            // The plain-text share carries the post's share URL, with the same
                            // title used as subject and chooser title.
                            intent.putExtra("android.intent.extra.TEXT", GroupMapFragment.this.currentPost.getShareUrl());
                            GroupMapFragment.this.startActivity(Intent.createChooser(intent, GroupMapFragment.this.getString(R.string.route_share_link_title)));
                        }
                    });
                    popup.showOn(getView());
                }
            });
        }
    }

    final void showPanel() {
        this.bottomLayout.setVisibility(View.VISIBLE);
        getTitleBar().show();
    }

    final void reorderDrawings() {
        // Rebuilds the map so entries follow the order returned by collectDrawings() while keeping
        // the existing instances. Ids collected but not already present are skipped, not added.
        // Ids no longer collected are kept and appended after the rest in their previous order.
        // Example: previous order {3, 1, 7} and collected order [7, 3, 9] gives {7, 3, 1}.
        LinkedHashMap<Long, Drawing> previousDrawings = new LinkedHashMap<>(this.drawings);
        this.drawings.clear();
        for (Drawing updatedDrawing : collectDrawings()) {
            long drawingId = updatedDrawing.getId();
            // Removing the match here leaves previousDrawings holding only the ids that were not
            // collected, which the putAll below then appends.
            Drawing previousDrawing = previousDrawings.remove(Long.valueOf(drawingId));
            if (previousDrawing != null) {
                this.drawings.put(drawingId, previousDrawing);
            }
        }
        this.drawings.putAll(previousDrawings);
    }

    private void reorderPins() {
        // Same reordering rule as reorderDrawings: collected order first, pins not collected are
        // appended after, and newly collected ids are not inserted.
        LinkedHashMap<Long, Pin> previousPins = new LinkedHashMap<>(this.pins);
        this.pins.clear();
        for (Pin updatedPin : collectPins()) {
            long pinId = updatedPin.getId();
            Pin previousPin = previousPins.remove(Long.valueOf(pinId));
            if (previousPin != null) {
                this.pins.put(pinId, previousPin);
            }
        }
        this.pins.putAll(previousPins);
    }

    private void reorderRoutes() {
        // Same reordering rule as reorderDrawings, applied to routes.
        LinkedHashMap<Long, Route> previousRoutes = new LinkedHashMap<>(this.routes);
        this.routes.clear();
        for (Route updatedRoute : collectRoutes()) {
            long routeId = updatedRoute.getId();
            Route previousRoute = previousRoutes.remove(Long.valueOf(routeId));
            if (previousRoute != null) {
                this.routes.put(routeId, previousRoute);
            }
        }
        this.routes.putAll(previousRoutes);
    }

    final void startDrawingRoute() {
        this.chatPanel.hide();
        hideMapOverlays();
        this.mapMode = 2;
        refreshActionBar();
    }

    final void startDrawingPath() {
        this.chatPanel.hide();
        hideMapOverlays();
        // Unlike startDrawingRoute, this also resets the route editor and clears the custom title
        // before the action bar is refreshed.
        this.createRouteView.reset();
        this.actionBarTitle = null;
        this.mapMode = 8;
        refreshActionBar();
    }

    final void startTracking() {
        // Tracking can start when no group is tracking or when the tracking group is this one.
        if (this.trackingGroup == null || this.trackingGroup.getId() == this.currentGroupDetail.getId()) {
            this.chatPanel.hide();
            hideMapOverlays();
            this.actionBarTitle = null;
            this.mapMode = 64;
            refreshActionBar();
            return;
        }
        // Another group is already tracking
        ToastHelper.makeText(requireContext(), getResources().getString(R.string.alert_start_tracking_exist).replace("${GroupName}", this.trackingGroup.getName()), Toast.LENGTH_SHORT).show();
    }

    private void showLoadingDialog() {
        ThreadChecker.checkMainThread();
        // An existing dialog is reused and shown again. hideLoadingDialog nulls the field, so each
        // show after a hide creates a fresh dialog.
        if (this.loadingDialog == null) {
            PieProgressDialog loadingDialog = new PieProgressDialog(requireContext());
            loadingDialog.show();
            this.loadingDialog = loadingDialog;
            return;
        }
        this.loadingDialog.show();
    }

    private void showBlockingDialog() {
        ThreadChecker.checkMainThread();
        // Unlike showLoadingDialog, an existing blocking dialog is left as is and not shown again.
        if (this.blockingDialog == null) {
            PieProgressDialog blockingDialog = new PieProgressDialog(requireContext());
            blockingDialog.show();
            this.blockingDialog = blockingDialog;
        }
    }

    private void hideLoadingDialog() {
        ThreadChecker.checkMainThread();
        if (this.loadingDialog != null) {
            // Reset before dismissing. The reference is then dropped so the next showLoadingDialog
            // builds a new instance.
            this.loadingDialog.reset();
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    final void dismissBlockingDialog() {
        ThreadChecker.checkMainThread();
        if (this.blockingDialog != null) {
            this.blockingDialog.dismiss();
            this.blockingDialog = null;
        }
    }

    private void hideMapOverlays() {
        ThreadChecker.checkMainThread();
        routeManager.clearAll();
    }

    private void showMapOverlays() {
        ThreadChecker.checkMainThread();
        routeManager.clearPinned();
    }

    private void refreshMapOverlays() {
        ThreadChecker.checkMainThread();
        routeManager.clearSelected();
    }
}
