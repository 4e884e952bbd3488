package com.alrivel.doweing.groupmap2;

import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.FNMap;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.FNProjection;
import com.zenlavik.fnmapkit.model.FNLatLng;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundThread;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.fragment.group.item.GroupItem;
import com.alrivel.doweing.data.GroupManager;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.data.Tracking;
import com.alrivel.doweing.challenge.User;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupNavigator;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.item.ClusterItem;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.markers.MarkerLayer;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.GroupInfoView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.sharing.SharingManager;
import com.alrivel.doweing.manager.callback.StopSharingCallback;
import com.alrivel.doweing.util.AppSettings;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.DebugLog;
import com.alrivel.doweing.widget.AlertHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    FNCropTextView cropTextView;
    private ImageView actionIcon;
    private ImageView shareLocationIcon;
    private FrameLayout drawingMenuLayout;
    MapMarker routeMarker;
    private FrameLayout extraLayout;
    private Route editingRoute;
    private FrameLayout groupButtonsLayout;
    private MarkerLayer markerLayer;
    private FrameLayout chatButtonLayout;
    private FrameLayout shareLocationLayout;
    private FrameLayout clusterLayout;
    private FrameLayout trackingLayout;
    private FrameLayout memberLayout;
    private FrameLayout mapToolsLayout;
    private GroupNavigator groupNavigator;
    private DrawingToolBar drawingToolBar;
    private View routeOverlayView;
    private View coverView;
    DrawerView drawerView;
    LoadingDialog loadingDialog;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    /**
     * Null until route or tracking mode first fills in the default title.
     */
    private String routeTitle;
    private GroupInfoView groupInfoView;
    private GroupLocationSearchView locationSearchView;
    User currentUser;
    Group group;
    private RelativeLayout mapContainer;
    private RelativeLayout rootLayout;
    private ArrayList<GroupItem> groupItems;
    private FNMapView mapView;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupClusterSlidingUpPanel clusterPanel;
    FNMap map;
    GroupBottomChatPanel chatPanel;
    private RelativeLayout headerLayout;
    private RelativeLayout functionLayout;
    private GroupManager groupManager = GroupManager.getInstance();
    private SharingManager sharingManager = SharingManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    AppSettings appSettings = AppSettings.getInstance();
    private GroupViewManager viewManager = GroupViewManager.getInstance();
    /**
     * Keyed by member id, the same key as memberMarkers.
     */
    HashMap<Long, Member> members = new HashMap<>();
    /**
     * A LinkedHashMap keeps drawings in insertion order.
     */
    LinkedHashMap<Long, Drawing> drawings = new LinkedHashMap<>();
    ArrayList<Route> routes = new ArrayList<>();
    private HashMap<Long, MapMarker> memberMarkers = new HashMap<>();
    private ArrayList<ClusterItem> clusterItems = new ArrayList<>();
    // bit flags: 1 group map, 2 select place, 4 drawing, 8 create route, 0x10 hidden, 0x40 tracking
    int mapMode = 1;
    /**
     * Null when no tracking is active. The tracking button is shown only for a tracking in this
     * group.
     */
    private Tracking activeTracking = null;
    /**
     * Any count above zero turns on the new approval indicator in the bar.
     */
    private int pendingApproveCount = 0;

    /**
     * Rebuilds the action bar and the overlay layouts from the mapMode bits, so it must run again
     * after every change to mapMode, panel state or group data. The hidden bit hides everything
     * except while a route is being created.
     */
    final void refreshActionBar() {
        boolean isHidden = (mapMode & 0x10) == 0x10;
        boolean isGroupMap = (mapMode & 1) == 1;
        boolean isSelectingPlace = (mapMode & 2) == 2;
        boolean isDrawing = (mapMode & 4) == 4;
        boolean isCreatingRoute = (mapMode & 8) == 8;
        boolean isTracking = (mapMode & 0x40) == 0x40;
        FNActionBar bar = getFNActionBar();
        bar.hideMenu();
        // Route creation keeps its bar even when the hidden bit is set, so a route can still be
        // confirmed or closed.
        if (isHidden && !isCreatingRoute) {
            hideBottomLayout();
            bar.hide();
            headerLayout.setVisibility(View.GONE);
            chatPanel.setVisibility(View.GONE);
            memberLayout.setVisibility(View.GONE);
            clusterLayout.setVisibility(View.GONE);
        } else {
            bar.show();
            bar.setNewApproveIndicator(pendingApproveCount > 0);
            // Group map mode shows the chat button; the other modes hide the cluster button. A
            // mode with no branch leaves the block early, so neither layout is touched.
            modeLayouts:
            {
                FrameLayout modeLayout;
                int modeLayoutVisibility;
                if (isGroupMap) {
                    bar.setBarColor(true, getResources().getColor(R.color.dw_white), 1.0F);
                    final long groupId = group.getId();
                    bar.setShareButton(true, groupId, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only the cancel-side button gets a listener. It carries the btn_ok
                            // label and is the one that stops sharing for this group.
                            new FNAlertDialog(requireContext(), 3)
                                    .setTitleText(getString(R.string.alert_reminder_title))
                                    .setContentText(getString(R.string.alert_sharing_stop_group_message))
                                    .setConfirmText(getString(R.string.confirm_cancel))
                                    .setCancelText(getString(R.string.btn_ok))
                                    .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(FNAlertDialog dialog) {
                                            dialog.dismiss();
                                            // done always runs. On success it runs on the main
                                            // thread after the local group is marked as not
                                            // sharing; on failure it runs at once on whatever
                                            // thread called back.
                                            sharingManager.stopSharing(Long.valueOf(groupId), new StopSharingCallback() {
                                                @Override
                                                public void onResult(boolean success, Runnable done) {
                                                    if (success) {
                                                        new BackgroundThread(new BackgroundTask() {
                                                            @Override
                                                            public void run() {
                                                                // The local flag is cleared only after the server
                                                                // call reports success, so a failed stop leaves the
                                                                // group shown as sharing.
                                                                GroupMapFragment.this.group.setSharing(false);
                                                                runOnMain(done);
                                                            }
                                                        }).start();
                                                    } else {
                                                        done.run();
                                                    }
                                                }
                                            });
                                        }
                                    }).show();
                        }
                    });
                    String title;
                    View.OnClickListener titleListener;
                    // Types other than PERSONAL, SECRET and CLOSED show only the member count, as
                    // "Name (8)". These three show sharing members over all members, as "Name
                    // (3/8)" when 3 of 8 share.
                    if (group.getType() != GroupType.PERSONAL
                            && group.getType() != GroupType.SECRET
                            && group.getType() != GroupType.CLOSED) {
                        title = group.getName() + " (" + members.size() + ")";
                        titleListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DebugLog.trace();
                                groupNavigator.showMembers(group, members.values());
                            }
                        };
                    } else {
                        title = group.getName() + " (" + groupManager.getSharingMembers(group).size() + "/" + members.size() + ")";
                        titleListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DebugLog.trace();
                                groupNavigator.showMembers(group, members.values());
                            }
                        };
                    }
                    bar.setTitleText(title, Gravity.START, titleListener);
                    bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DebugLog.trace();
                            onBackPressed();
                        }
                    });
                    functionLayout.setVisibility(View.VISIBLE);
                    memberLayout.setVisibility(canShowMemberButton() ? View.VISIBLE : View.GONE);
                    clusterLayout.setVisibility(clusterItems.size() > 0 ? View.VISIBLE : View.GONE);
                    groupButtonsLayout.setVisibility(View.VISIBLE);
                    mapToolsLayout.setVisibility(View.VISIBLE);
                    modeLayout = chatButtonLayout;
                    // The chat button gives way while the chat input is open.
                    modeLayoutVisibility = chatPanel.isInputOpen() ? View.GONE : View.VISIBLE;
                } else {
                    if (isSelectingPlace) {
                        bar.setBarColor(true, getResources().getColor(R.color.dw_white), 1.0F);
                        bar.setAllowIndicatorShown(false);
                        bar.setTitleText(getString(R.string.title_drawing_select_place), Gravity.CENTER, null);
                        bar.setHint(getString(R.string.drawing_select_place_message));
                        bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DebugLog.trace();
                                onBackPressed();
                            }
                        });
                        bar.setRightButton(getString(R.string.confirm_start),
                                getResources().getColor(R.color.dw_primary),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        DebugLog.trace();
                                        // The drawer is reset and set up before mapMode changes.
                                        // Setting mapMode to exactly 4 also clears the group map
                                        // and select place bits.
                                        drawerView.reset();
                                        drawerView.setDrawable(true);
                                        drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                                        drawerView.setOnDrawingListener(drawingListener);
                                        mapMode = 4;
                                        // The bar is refreshed before the toolbar appears, so the
                                        // drawer view is made visible by the mode change.
                                        refreshActionBar();
                                        drawingToolBar.show(getView());
                                        drawingToolBar.setListener(toolBarListener);
                                    }
                                });
                        groupButtonsLayout.setVisibility(View.GONE);
                        mapToolsLayout.setVisibility(View.GONE);
                        drawingMenuLayout.setVisibility(View.GONE);
                    } else if (isDrawing) {
                        bar.setBarColor(true, getResources().getColor(R.color.dw_white), 1.0F);
                        bar.setAllowIndicatorShown(false);
                        bar.setTitleText(getString(R.string.title_drawing_draw), Gravity.CENTER, null);
                        bar.setHint(getString(R.string.drawing_draw_message));
                        bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DebugLog.trace();
                                onBackPressed();
                            }
                        });
                        bar.setRightButton(getString(R.string.confirm_finish),
                                getResources().getColor(R.color.dw_primary),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        DebugLog.trace();
                                        // Loading is shown before the network check and hidden
                                        // here only when offline. When connected, createDrawing
                                        // takes over.
                                        showLoading();
                                        drawingToolBar.dismiss();
                                        ConnectionReceiver.check(requireContext(), new ConnectionReceiver.OnConnectionCheckListener() {
                                            @Override
                                            public void onChecked(boolean connected) {
                                                if (connected) {
                                                    createDrawing();
                                                } else {
                                                    hideLoading();
                                                    AlertHelper.show(requireContext(),
                                                            getString(R.string.title_create_drawing),
                                                            getString(R.string.msg_no_network));
                                                }
                                            }
                                        });
                                    }
                                });
                    } else {
                        int leftIcon;
                        View.OnClickListener leftListener;
                        if (isCreatingRoute) {
                            bar.setBarColor(true, getResources().getColor(R.color.dw_primary), 1.0F);
                            bar.setAllowIndicatorShown(false);
                            // This is rebuilt on every title keystroke so the button always
                            // matches the current point count.
                            final Runnable updateConfirmButton = new Runnable() {
                                @Override
                                public void run() {
                                    // A route needs at least two points. With fewer, the button is
                                    // grey and the click below does nothing.
                                    int color = getResources().getColor(createRouteView.getRoutePoints().length > 1
                                            ? R.color.dw_white
                                            : R.color.dw_gray5);
                                    bar.setRightButton(getString(R.string.confirm_confirm), color, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            DebugLog.trace();
                                            if (createRouteView.getRoutePoints().length > 1) {
                                                showLoading();
                                                ConnectionReceiver.check(requireContext(), new ConnectionReceiver.OnConnectionCheckListener() {
                                                    @Override
                                                    public void onChecked(boolean connected) {
                                                        if (connected) {
                                                            saveRoute();
                                                        } else {
                                                            hideLoading();
                                                            // The same failure alert covers both cases.
                                                            // editingRoute is null when creating a route and set
                                                            // when updating one.
                                                            int message = editingRoute == null
                                                                    ? R.string.msg_create_route_failed
                                                                    : R.string.msg_update_route_failed;
                                                            AlertHelper.show(requireContext(),
                                                                    getString(message),
                                                                    getString(R.string.msg_no_network));
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            };
                            String memberName = currentUser.getName();
                            // The default title is the title_member_route text with ${MEMBER}
                            // replaced by the current user's name.
                            String defaultTitle = getString(R.string.title_member_route).replace("${MEMBER}", memberName);
                            // routeTitle is kept across refreshes and only filled with the default
                            // when unset, so user edits survive a redraw.
                            if (routeTitle == null) {
                                routeTitle = defaultTitle;
                            }
                            bar.setEditableTitle(routeTitle, getResources().getColor(R.color.dw_white), defaultTitle,
                                    getResources().getColor(R.color.dw_gray7_50), Gravity.CENTER,
                                    new TextWatcher() {
                                        @Override
                                        public void afterTextChanged(Editable editable) {}

                                        @Override
                                        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                                        @Override
                                        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                                            // Every edit, including an empty one, becomes the
                                            // route title.
                                            routeTitle = sequence.toString();
                                            updateConfirmButton.run();
                                        }
                                    });
                            updateConfirmButton.run();
                            leftIcon = R.drawable.btn_nav_x_close_white;
                            leftListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    DebugLog.trace();
                                    onBackPressed();
                                    // After closing, the tracking button is recomputed with the
                                    // same rule used at the end of refreshActionBar.
                                    trackingLayout.setVisibility(createTrackingView.getTrackingState() != 0
                                            && createTrackingView.getVisibility() == View.GONE && activeTracking != null
                                            && activeTracking.getGroupId() == group.getId() ? View.VISIBLE : View.GONE);
                                }
                            };
                        } else {
                            if (!isTracking) {
                                // No mode bit this method knows is set. Skip the shared layout
                                // changes at the end of the block.
                                break modeLayouts;
                            }
                            bar.setBarColor(true, getResources().getColor(R.color.dw_primary), 1.0F);
                            bar.setAllowIndicatorShown(false);
                            final Runnable updateDetailButton = new Runnable() {
                                @Override
                                public void run() {
                                    int color = getResources().getColor(R.color.dw_white);
                                    bar.setRightButton(getString(R.string.btn_detail), color, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            DebugLog.trace();
                                            createTrackingView.showDetail();
                                        }
                                    });
                                }
                            };
                            String memberName = currentUser.getName();
                            String defaultTitle = getString(R.string.title_member_route).replace("${MEMBER}", memberName);
                            // Route and tracking modes share one routeTitle, so a title set in one
                            // carries into the other.
                            if (routeTitle == null) {
                                routeTitle = defaultTitle;
                            }
                            bar.setEditableTitle(routeTitle, getResources().getColor(R.color.dw_white), defaultTitle,
                                    getResources().getColor(R.color.dw_gray7_50), Gravity.CENTER,
                                    new TextWatcher() {
                                        @Override
                                        public void afterTextChanged(Editable editable) {}

                                        @Override
                                        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                                        @Override
                                        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                                            routeTitle = sequence.toString();
                                            updateDetailButton.run();
                                        }
                                    });
                            updateDetailButton.run();
                            leftIcon = R.drawable.ic_basic_arrow_left_dk_normal;
                            leftListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    DebugLog.trace();
                                    onBackPressed();
                                }
                            };
                        }
                        bar.setLeftButton(leftIcon, leftListener);
                    }
                    // All non-group modes hide the function, member and cluster layouts.
                    modeLayoutVisibility = View.GONE;
                    functionLayout.setVisibility(View.GONE);
                    memberLayout.setVisibility(View.GONE);
                    modeLayout = clusterLayout;
                }
                modeLayout.setVisibility(modeLayoutVisibility);
            }
            // A visible location search overrides whatever the mode set above: fixed title, no
            // right button, back on the left.
            if (locationSearchView.getVisibility() == View.VISIBLE) {
                bar.setCoverMode(false);
                bar.setAllowIndicatorShown(false);
                bar.setTitleText(getString(R.string.title_pin_place), Gravity.CENTER, null);
                bar.hideRightButton();
                bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DebugLog.trace();
                        onBackPressed();
                    }
                });
                functionLayout.setVisibility(View.GONE);
            }
            if (pinPanel.isExpanded() || chatPanel.isExpanded() || mediaPanel.isExpanded()
                    || pinPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                hideBottomLayout();
            }
            if (isGroupMap) {
                showBottomLayout();
            } else {
                hideBottomLayout();
                bar.hideMenu();
            }
            // The header stays only in group map and select place modes.
            headerLayout.setVisibility(!isGroupMap && !isSelectingPlace ? View.GONE : View.VISIBLE);
            chatPanel.setVisibility(isGroupMap ? View.VISIBLE : View.GONE);
            drawerView.setVisibility(isDrawing ? View.VISIBLE : View.GONE);
            createRouteView.setVisibility(isCreatingRoute ? View.VISIBLE : View.GONE);
            createTrackingView.setVisibility(isTracking ? View.VISIBLE : View.GONE);
            int trackingVisibility = View.GONE;
            // The tracking button shows only while a tracking is running, its creation view is
            // hidden and the active tracking belongs to this group.
            if (createTrackingView.getTrackingState() != 0 && createTrackingView.getVisibility() == View.GONE) {
                Tracking currentTracking = activeTracking;
                if (currentTracking != null && currentTracking.getGroupId() == group.getId()) {
                    trackingVisibility = View.VISIBLE;
                }
            }
            trackingLayout.setVisibility(trackingVisibility);
            // The icon reflects the sharing manager's live group ids, not the group's own flag.
            if (sharingManager.getSharingGroupIds().contains(group.getId())) {
                shareLocationIcon.setImageResource(R.drawable.share_location_animation_list);
                Drawable drawable = shareLocationIcon.getDrawable();
                if (drawable instanceof AnimationDrawable) {
                    AnimationDrawable animation = (AnimationDrawable) drawable;
                    // The animation is started only if it is not already running.
                    // setOneShot(false) makes it loop.
                    if (!animation.isRunning()) {
                        animation.setOneShot(false);
                        animation.run();
                    }
                }
            } else {
                shareLocationIcon.setImageResource(R.drawable.btn_nav_position_signal_off);
            }
            // The share location button is visible in every non-hidden mode.
            shareLocationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the route overlay view and route marker if present, then redraws the markers. Each
     * field is cleared even when its container or layer is missing, so a later call finds nothing
     * to remove.
     */
    private void removeRouteOverlay() {
        View overlay = routeOverlayView;
        if (overlay != null) {
            RelativeLayout container = this.mapContainer;
            if (container != null) {
                container.removeView(overlay);
            }
            routeOverlayView = null;
        }
        MapMarker marker = routeMarker;
        if (marker != null) {
            MarkerLayer layer = markerLayer;
            if (layer != null) {
                layer.removeMarker(marker);
            }
            routeMarker = null;
        }
        refreshMarkers();
    }

    /**
     * Captures the map area under the drawer as three corner coordinates and builds the drawing
     * off the main thread. Returns with no work when the map is not ready.
     */
    private void createDrawing() {
        DebugLog.trace();
        FNMap currentMap = map;
        if (currentMap == null) {
            return;
        }
        FNProjection projection = currentMap.getProjection();
        // Corners are taken in screen pixels from the drawer's size. For a 1080x1500 view, top
        // right is (1080, 0) and bottom left is (0, 1500). The fourth corner follows from these
        // three.
        FNLatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
        FNLatLng topRight = projection.fromScreenLocation(new Point(drawerView.getWidth(), 0));
        FNLatLng bottomLeft = projection.fromScreenLocation(new Point(0, drawerView.getHeight()));
        // The task takes the corners in the order top left, bottom left, top right, which differs
        // from the order they are computed in.
        new Thread(new CreateDrawingTask(this, topLeft, bottomLeft, topRight)).start();
    }

    /**
     * Copies each member marker's current position into that member's last location on a
     * background thread, and logs how long it took.
     */
    private void saveMembersLastLocation() {
        new BackgroundThread(new BackgroundTask() {
            @Override
            public void run() {
                DebugLog.Timer timer = DebugLog.startTimer();
                // The loop iterates over a copy of the marker map, so changes to memberMarkers
                // during the loop do not affect it.
                for (Map.Entry<Long, MapMarker> entry : new HashMap<>(GroupMapFragment.this.memberMarkers).entrySet()) {
                    long memberId = entry.getKey();
                    FNLatLng position = entry.getValue().getPosition();
                    Member member = GroupMapFragment.this.members.get(memberId);
                    // Markers with no matching member are skipped.
                    if (member != null) {
                        member.setLastLocation(GeoPoint.fromLatLng(position));
                    }
                }
                timer.end(GroupMapFragment.TAG, "saveMembersLastLocation");
            }
        }).start();
    }
}
