package com.alrivel.doweing.groupmap2;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PinMedia;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.model.callback.CommentCallback;
import com.alrivel.doweing.challenge.callback.PairResultCallback;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupSharePopup;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.r0.SelectionTracker;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.notification.NotificationManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.screen.bulletin.BulletinBoard;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A map screen for one group. It keeps members, pins, chats, drawings, routes and media in maps
 * keyed by id, and passes them to the sliding panels whenever one of them changes.
 */
public class GroupMapFragment extends BaseFragment {
    FNCropTextView cropTextView;
    private ImageView imageView;
    private ImageView compassIcon;
    private FrameLayout chatLayout;
    private FrameLayout mapSwitchLayout;
    private FrameLayout positionLayout;
    private FrameLayout autoTrackingLayout;
    private GroupMemberPopup groupAdapter;
    private DrawingToolBar drawingToolBar;
    SelectionTracker routeManager;
    private boolean drawerOpen;
    private boolean clusterHideRequested;
    private CreateRouteView createRouteView;
    private GroupLocationSearchView locationSearchView;
    GroupInfo currentGroup;
    Group3 currentGroup2;
    private Group3 currentAccount;
    private GroupMedia currentMedia;
    private AutoScaler contentHost;
    private RelativeLayout bottomLayout;
    private ArrayList<Pin> pinList;
    private FNMapView mapView;
    private GroupPinSlidingUpPanel pinPanel;

    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    MapController map;
    GroupBottomChatPanel chatPanel;

    private AccountManager sessionManager = AccountManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    private NotificationManager notificationManager = NotificationManager.getInstance();
    CacheManager cacheManager = CacheManager.getInstance();

    HashMap<Long, Member> members = new HashMap<>();
    /**
     * The linked maps keep insertion order, so their values() reach the panels in the order items
     * were added. The plain HashMaps give no ordering.
     */
    LinkedHashMap<Long, Pin> pins = new LinkedHashMap<>();
    HashMap<Long, Chat> chats = new HashMap<>();
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();
    LinkedHashMap<Long, Route> routes = new LinkedHashMap<>();
    HashMap<Long, GroupMedia> mediaList = new HashMap<>();
    ArrayList<Route> routeList = new ArrayList<>();
    ArrayList<Drawing> drawingList = new ArrayList<>();
    private HashMap<Long, MapMarker> clusterItems = new HashMap<>();
    private HashMap<Long, MapMarker> chatMarkers = new HashMap<>();
    private HashMap<Long, GeoPoint> locationsById = new HashMap<>();

    /**
     * The filter flags decide whether the panels get the filtered lists or the full maps.
     */
    private boolean drawingFilterOn = false;
    boolean routeFilterOn = false;
    boolean drawingsFiltered = false;

    /**
     * Only state changes matter here; slide offsets are ignored.
     */
    private SlidingUpPanelLayout.PanelSlideListener bottomPanelListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            // Dragging is ignored so that intermediate drags do not toggle the layouts. Every
            // state other than expanded, dragging and hidden shows the panel.
            switch (newState) {
                case EXPANDED:
                    hideBottomLayout();
                    break;
                case DRAGGING:
                    break;
                case HIDDEN:
                    // Overlays are hidden only when the drawer is not open, so a hide caused by
                    // the drawer keeps them.
                    showPanel();
                    if (!drawerOpen) {
                        hideMapOverlays();
                    }
                    break;
                default:
                    showPanel();
                    break;
            }
        }
    };
    private SlidingUpPanelLayout.PanelSlideListener mediaPanelListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            // A hide that happens while the drawer flag is set reopens the panel anchored once.
            // The flag is cleared first, so the next hide falls through to the overlay branch.
            // While clusterHideRequested is set, a hide leaves the map overlays alone.
            switch (newState) {
                case HIDDEN:
                    if (drawerOpen) {
                        drawerOpen = false;
                        mediaPanel.showAnchored();
                    } else {
                        if (!clusterHideRequested) {
                            hideMapOverlays();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private GroupPinSlidingUpPanel.PinListener pinPanelListener = new GroupPinSlidingUpPanel.PinListener() {
        @Override
        public float getSpeed(long checkInLocationID) {
            // The speed is computed from the locations cached in locationsById for the given
            // check-in location id.
            return GroupViewManager.speedOf(locationsById, checkInLocationID);
        }

        @Override
        public void onPinMore(final GroupPinSlidingUpPanel panel, final Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();

                            PointShareApi.deletePin(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError err, Pin pin) {
                                    if (!isAdded()) return;

                                    if (err == null) {
                                        // The panels are refreshed only after removePin, so they
                                        // read the state it leaves. Both filter flags pick the
                                        // same sources used everywhere else: the filtered lists
                                        // when a filter is on, otherwise the full maps.
                                        removePin(pin, true);

                                        mediaPanel.setData(currentGroup, pins.values(), drawingsFiltered ? drawingList : drawings.values(),
                                                routeFilterOn ? routeList : routes.values(), mediaList.values(), members.values());

                                        chatPanel.setData(members.values(), chats.values(), pins, drawings, routes, mediaList);
                                        // The pin panel is hidden only if it is showing the
                                        // deleted pin. The null check comes first because equals
                                        // is called on the panel's current pin.
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(pin)) {
                                            pinPanel.hidePin();
                                        }
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), err);
                                    }
                                }
                            });
                        }
                    }).show();
        }

        @Override
        public void onPinCommentDelete(final GroupPinSlidingUpPanel panel, final Pin pin, CommentItem comment) {
            PointShareApi.deleteComment(pin, comment, new PairResultCallback<Pin, CommentItem>() {
                @Override
                public void onResult(ApiError err, Pin pin, CommentItem ci) {
                    if (!isAdded()) return;

                    if (err == null) {
                        pinPanel.updateMembers(pin, members.values());
                        String title = getString(R.string.delete_comment_title);
                        String message = getString(R.string.msg_delete_comment_successfully);
                        DialogHelper.showErrorDialog(requireContext(), title, message);
                    } else {
                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_comment_failed), err);
                    }
                }
            });
        }

        @Override
        public void onPinCheckInList(GroupPinSlidingUpPanel panel, Pin pin, PinMedia[] medias, PinMedia selectedMedia) {
            ThreadChecker.check();
            if (!isAdded()) return;
            ArrayList<PreviewItem> preItems = new ArrayList<>();
            // selectedIdx stays -1 when selectedMedia matches no element, for example when it is
            // null, because m.equals(null) is false. PreviewFragment then receives -1.
            int selectedIdx = -1;
            for (int i = 0; i < medias.length; i++) {
                PinMedia m = medias[i];
                GroupInfo g = GroupInfo.findById(pin.getGroupId());
                // groupName is null when no group matches the pin's group id.
                String groupName = g != null ? g.getName() : null;

                // For 3 medias, the second item gets the formatted time followed by " (2/3)"; the
                // index shown starts at 1.
                String pinTitle = TimeUtils.formatDate(m.getTime(), "yyyy-MM-dd HH:mm") + " (" + (i + 1) + "/" + medias.length + ")";
                PreviewItem item = new PreviewItem(i, groupName, pinTitle, pin.getCaption(), pin.getLocation(), m, false);
                preItems.add(item);
                if (m.equals(selectedMedia)) {
                    selectedIdx = i;
                }
            }

            // Ownership is decided by comparing the pin's owner id with currentGroup2's id.
            boolean isOwner = pin.getOwnerId() == currentGroup2.getId();
            PreviewFragment.show(selectedIdx, currentGroup2, isOwner, preItems.toArray(new PreviewItem[0]));
        }

        @Override
        public void onCheckInMembersClick(Pin pin) {
            ThreadChecker.check();
            showPinDetail(pin);
        }

        @Override
        public void onPinCheckIn(Pin pin, CommentItem comment) {
            Member me = members.get(comment.getUserId());
            // An unknown member id yields an empty name, so the message still carries the pin name
            // and the bracketed pin id.
            String name = me != null ? me.getName() : "";
            String msg = name + " 在「" + pin.getName() + "」手動簽到 [" + pin.getId() + "]";
            fetchRouteInBackground(currentGroup2.getId(), comment.getUserId(), msg);
        }

        @Override
        public boolean onPinReport(final GroupPinSlidingUpPanel panel, final Pin pin, String address, boolean editing) {
            ThreadChecker.check();
            if (!isAdded()) return false;
            // An empty address sends nothing and returns false. A return of true means a dialog or
            // request was started, not that it succeeded.
            if (address.length() == 0) {
                return false;
            }
            // When editing, the report dialog is opened. Otherwise the address text is posted as a
            // new comment on the pin.
            if (editing) {
                GroupViewManager.showReportDialog(requireContext(), pin, address, new GroupViewManager.PinCommentListener() {
                    @Override
                    public void onReported(Pin gp, final CommentItem comment) {
                        ThreadChecker.check();
                        pinPanel.updateMembers(gp, members.values());
                        Member me = members.get(comment.getUserId());
                        String name = me != null ? me.getName() : "";
                        String msg = name + " 在測速照相快速報錯 [" + gp.getId() + "]";
                        fetchRouteInBackground(currentGroup2.getId(), comment.getUserId(), msg);
                    }
                });
            } else {
                PointShareApi.addComment(pin, address, new CommentCallback<Pin>() {
                    @Override
                    public void onResult(ApiError err, Pin pin, CommentItem citem) {
                        ThreadChecker.check();
                        if (!isAdded()) return;

                        if (err == null) {
                            pinPanel.updateMembers(pin, members.values());
                            Member me = members.get(citem.getUserId());
                            String name = me != null ? me.getName() : "";
                            String msg = name + " 在📍創建一個新的評論 [" + pin.getId() + "]";
                            fetchRouteInBackground(currentGroup2.getId(), citem.getUserId(), msg);
                        } else {
                            DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_add_group_pin_comment_failed), err);
                        }
                    }
                });
            }
            return true;
        }

        @Override
        public void onPinShare(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;

            GroupSharePopup popup = new GroupSharePopup(requireContext(), contentHost, currentGroup2, currentGroup, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    // The "others" choice shares only the pin's share link as plain text, through
                    // the system chooser.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, pin.getShareLink());

                    startActivity(Intent.createChooser(intent, getString(R.string.point_share_link_title)));
                }
            });

            popup.show(getView());
        }

        @Override
        public void onPinEdit(GroupPinSlidingUpPanel panel, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;
            drawPinInfo(pin);
        }
    };
    private GroupClusterSlidingUpPanel.ClusterListener clusterPanelListener = new GroupClusterSlidingUpPanel.ClusterListener() {
        @Override
        public void onPinDelete(final GroupClusterSlidingUpPanel panel, final Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();

                            PointShareApi.deletePin(pin, new PinCallback<Pin>() {
                                @Override
                                public void onResult(ApiError err, Pin pin) {
                                    if (!isAdded()) return;

                                    if (err == null) {
                                        // This works the same as the pin panel's delete, except
                                        // that the point is also dropped from the cluster panel so
                                        // it no longer appears there.
                                        removePin(pin, true);
                                        clusterPanel.removePoint(pin);

                                        mediaPanel.setData(currentGroup, pins.values(), drawingsFiltered ? drawingList : drawings.values(),
                                                routeFilterOn ? routeList : routes.values(), mediaList.values(), members.values());
                                        chatPanel.setData(members.values(), chats.values(), pins, drawings, routes, mediaList);
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(pin)) {
                                            pinPanel.hidePin();
                                        }
                                    } else {
                                        DialogHelper.showResolvedDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), err);
                                    }
                                }
                            });
                        }
                    }).show();
        }

        @Override
        public boolean hasPin(long pointId) {
            return routeManager.isPinned(pointId);
        }

        @Override
        public void onPinEdit(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;

            // The cluster panel is hidden after drawPinInfo, so the edit view is not covered by
            // it.
            drawPinInfo(pin);
            clusterPanel.hidePanel();
        }

        @Override
        public void onPinShare(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;

            GroupSharePopup popup = new GroupSharePopup(requireContext(), contentHost, currentGroup2, currentGroup, pin, new GroupSharePopup.OnOthersClickListener() {
                @Override
                public void onOthersClicked() {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    intent.putExtra(Intent.EXTRA_TEXT, pin.getShareLink());

                    startActivity(Intent.createChooser(intent, getString(R.string.point_share_link_title)));
                }
            });

            popup.show(getView());
        }

        @Override
        public void onPinClick(GroupClusterSlidingUpPanel panel, Pin pin) {
            ThreadChecker.check();
            if (!isAdded()) return;

            // Pins that routeManager reports as pinned open anchored; the others pass a null
            // state.
            boolean selected = routeManager.isPinned(pin.getId());
            showPinInfo(pin, false, selected ? SlidingUpPanelLayout.PanelState.ANCHORED : null, true);
        }
    };
    private GroupBottomChatPanel.ChatPanelListener chatPanelListener = new GroupChatPanelListener();
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ThreadChecker.check();

            int id = v.getId();
            // Back is handled before the other ids and returns, so none of the branches below run
            // for it.
            if (id == R.id.fl_back) {
                handleBackPress(false);
                return;
            }

            if (id == R.id.fl_show_all_member) {
                zoomToMembers();
            } else if (id == R.id.fl_position) {
                // The member and its marker are both looked up by currentGroup's id. If either is
                // missing, the click does nothing.
                long memberID = currentGroup.getId();
                Member m = members.get(memberID);
                if (m == null) return;
                MapMarker marker = clusterItems.get(memberID);
                if (marker == null) return;
                // If the id is already selected, the click toggles north-up instead of calling
                // removeMember.
                if (routeManager.isSelected(memberID)) {
                    setNorthUp(!isFlagSet());
                } else {
                    removeMember(m, true, false);
                }
            } else if (id == R.id.fl_more) {
                chatPanel.closeMenu();
                mediaPanel.showAnchored();
            } else if (id == R.id.fl_position_sharing) {
                toggleSubscription();
            } else if (id == R.id.fl_check_in) {
                showMemberList();
            } else if (id == R.id.fl_search_loc) {
                locationSearchView.setVisibility(View.VISIBLE);
                refreshActionBar();
            } else if (id == R.id.fl_audio_guide) {
                showPostPicker();
            } else if (id == R.id.fl_map_switch) {
                toggleMapType();
            } else if (id == R.id.img_bulletin_board) {
                BulletinBoard.show(currentGroup, currentGroup2, false);
            } else if (id == R.id.fl_auto_tracking) {
                // The tracking button is hidden once tracking is enabled.
                enableAutoTracking();
                autoTrackingLayout.setVisibility(View.GONE);
            } else if (id == R.id.fl_chat) {
                // In this condition && binds tighter than ||, so the chat closes when it is
                // already showing, or when the group is a channel and the role is neither owner
                // nor administrator.
                MemberStatus role = currentGroup2.getRole();
                // In a channel only the owner and administrators can open the chat
                if (chatPanel.isShowing()
                        || currentGroup2.getType() == GroupType.CHANNEL && role != MemberStatus.OWNER && role != MemberStatus.ADMINISTRATOR) {
                    // Closing also clears the new-message indicator and hides the crop text view.
                    chatPanel.hide();
                    chatPanel.setNewMsgIndicator(false);
                    cropTextView.setVisibility(View.GONE);
                } else {
                    chatPanel.show();
                    refreshActionBar();
                }
            }
        }
    };
    private GroupMemberPopup.OnMemberSelectListener pinLoadListener = new GroupMemberPopup.OnMemberSelectListener() {
        @Override
        public void onMemberSelected(GroupMemberPopup pop, Member member) {
            ThreadChecker.check();

            // Members without a marker are ignored, and the popup then stays open. It is dismissed
            // only when a marker exists.
            MapMarker m = clusterItems.get(member.getId());
            if (m == null) {
                return;
            }
            groupAdapter.dismiss();
            removeMember(member, true, false);
        }
    };
}
