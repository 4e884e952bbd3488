package com.alrivel.doweing.fragment.group;
import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import com.zenlavik.fnmapkit.MapController;
import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.DrawingExporter;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PostRepository;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.TrackingSession;
import com.alrivel.doweing.challenge.callback.GroupCallback;
import com.alrivel.doweing.challenge.callback.PostCallback;
import com.alrivel.doweing.fragment.group.media.MediaController;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.GroupOverlayView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.manager.callback.StopSharingCallback;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.BulletinAdapter;
import com.alrivel.doweing.ui.bulletin.view.MinimizeView;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.panel.SlidingPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import static android.view.View.GONE;

public class GroupMapFragment extends BaseFragment {

    public static Group currentGroup;
    private ImageView iconView;
    private FrameLayout containerFrame2;
    private FrameLayout containerFrame11;
    private FrameLayout bottomLayout;
    private FrameLayout chatLayout;
    private FrameLayout audioGuideLayout;
    private Route editingRoute;
    private FrameLayout autoTrackingLayout;
    private FrameLayout audioGuideLayout2;
    private FrameLayout containerFrame9;
    private FrameLayout bottomLayout3;
    private HeaderHelper headerHelper;
    private GroupView presenter;
    private DrawingToolBar drawingToolBar;
    private View contentView;
    DrawerView drawerView;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private BulletinAdapter bulletinAdapter;
    private MinimizeView minimizeView;
    private GroupOverlayView overlayView;
    private String pendingText;
    private GroupLocationSearchView locationSearchView;
    private TextView titleText;
    GroupInfo groupInfo;
    private MediaController mediaController;
    private RelativeLayout containerLayout;
    private ArrayList<Pin> pinList;
    private GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;
    private GroupMedia selectedMedia;
    private GroupPostSlidingUpPanel postPanel;
    private RelativeLayout bottomLayout2;
    private RelativeLayout bulletinContainer;
    private MapController mapController;
    private SessionManager sessionManager = SessionManager.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private CacheManager cacheManager = CacheManager.getInstance();
    HashMap<Long, Member> membersById = new HashMap<>();
    private HashMap<Long, Chat> bulletinItemsById = new HashMap<>();
    HashMap<Long, Route> routesById = new HashMap<>();
    private ArrayList<GroupMedia> chatList = new ArrayList<>();
    private HashMap<Long, Group> groupById = new HashMap<>();
    private ArrayList<MediaItem> drawingItems = new ArrayList<>();
    // Bit flags: 0x01 group, 0x02 place selection, 0x04 drawing, 0x08 route,
    // 0x10 cover mode, 0x40 tracking details.
    int actionMode = 1;
    private TrackingSession trackingSession = null;
    private int pendingApprovalCount = 0;

    /**
     * Rebuilds the action bar and the visibility of every overlay from actionMode and the current
     * panel states. Call it after any change to actionMode, the tracking session or a panel. In
     * group mode it reads currentGroup, and in route and details mode it reads groupInfo, so
     * whichever one the mode uses must be set first.
     */
    final void refreshPanels() {
        // Each flag is tested by OR-ing it in and checking that nothing changed, which holds only
        // when the bit is already set. For example, actionMode 0x11 makes both coverMode and
        // isNormal true, while 0x04 makes only isDrawing true.
        boolean coverMode = ((actionMode | 0x10) == actionMode);
        boolean isNormal = ((actionMode | 0x01) == actionMode);
        boolean isPlace = ((actionMode | 0x02) == actionMode);
        boolean isDrawing = ((actionMode | 0x04) == actionMode);
        boolean isRoute = ((actionMode | 0x08) == actionMode);
        boolean isDetails = ((actionMode | 0x40) == actionMode);

        FNActionBar bar = getActionBar();
        // Cover mode hides the bar and bottom overlays unless the route flag is also set. With
        // 0x18 the route editor keeps its bar, and with 0x11 everything is hidden.
        if(coverMode && !isRoute) {
            bar.hideBar();
            bottomLayout2.setVisibility(GONE);
            chatPanel.setVisibility(GONE);
            audioGuideLayout2.setVisibility(GONE);
            audioGuideLayout.setVisibility(GONE);
        } else {
            bar.showBar();
            bar.setNewApproveIndicator(pendingApprovalCount > 0);
            // The mode branches form an else-if chain, so if several bits are set only the first
            // match runs: group, then place, drawing, route and details.
            if(isNormal) {
                bar.setStyle(true, getResources().getColor(R.color.dw_white), 1);

                // The id is taken once per refresh, so the sharing callbacks below act on the
                // group that was current when the bar was built.
                final long groupId = currentGroup.getId();
                bar.setGroupActions(true, groupId, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.selectTab(GroupView.Tab.TAB_SHARING);
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In this dialog the cancel-side button carries the OK label, and it is
                        // the only one given a listener. That is the button that stops sharing.
                        new FNAlertDialog(requireContext(), 3)
                                .setTitleText(getString(R.string.alert_reminder_title))
                                .setContentText(getString(R.string.alert_sharing_stop_group_message))
                                .setConfirmText(getString(R.string.confirm_cancel))
                                .setCancelText(getString(R.string.btn_ok))
                                .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(FNAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        accountManager.stopSharing(groupId, new StopSharingCallback() {
                                            @Override
                                            public void onResult(boolean success, final Runnable next) {
                                                if (success) {
                                                    // The sharing flag is cleared inside a background
                                                    // task, and next is then handed to post. On failure
                                                    // next runs directly, so it runs exactly once on
                                                    // either path.
                                                    new BackgroundTask2(new BackgroundTask() {
                                                        @Override
                                                        public void run() {
                                                            currentGroup.setSharing(false);
                                                            post(next);
                                                        }
                                                    }).start();
                                                } else {
                                                    next.run();
                                                }
                                            }
                                        });
                                    }
                                }).show();
                    }
                });

                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                String title;
                OnClickListener listener;

                // Personal, secret and closed groups show approved over total members, for example
                // "Hike (3/5)". All other types show only the total, for example "Hike (5)". Both
                // variants open the same member header.
                if (!(currentGroup.getType() == GroupRoles.GroupType.PERSONAL
                        || currentGroup.getType() == GroupRoles.GroupType.SECRET
                        || currentGroup.getType() == GroupRoles.GroupType.CLOSED)) {
                    title = currentGroup.getName() + " (" + membersById.size() + ")";
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ThreadChecker.checkMainThread();
                            headerHelper.show(currentGroup, membersById.values());
                        }
                    };
                } else {
                    title = currentGroup.getName() + " (" + sessionManager.getApprovedMembers(currentGroup).size() + "/" + membersById.size() + ")";
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ThreadChecker.checkMainThread();
                            headerHelper.show(currentGroup, membersById.values());
                        }
                    };
                }

                bar.setTitle(title, Gravity.START, listener);

                bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        goBack();
                    }
                });
                setupActionBar();

                // Bulletin views are only touched when there are items. With an empty map they
                // keep whatever visibility they already had.
                if (bulletinItemsById.size() > 0) {
                    if (minimizeView.isExpanded()) {
                        bulletinContainer.setVisibility(View.VISIBLE);
                    } else {
                        minimizeView.setVisibility(View.VISIBLE);
                        bulletinContainer.setVisibility(GONE);
                    }
                }

                // Each audio guide strip is shown only while it has content: a pending cluster
                // item for one, and at least one drawing item for the other.
                audioGuideLayout2.setVisibility(hasPendingClusterItem() ? View.VISIBLE : GONE);
                audioGuideLayout.setVisibility(drawingItems.size() > 0 ? View.VISIBLE : GONE);

                bottomLayout.setVisibility(View.VISIBLE);
                containerFrame9.setVisibility(View.VISIBLE);
                // The chat layout follows the chat panel, so it is hidden while the panel is
                // collapsed.
                chatLayout.setVisibility(chatPanel.isCollapsed() ? GONE : View.VISIBLE);

            } else if(isPlace) {
                bar.setStyle(true, getResources().getColor(R.color.dw_white), 1);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                bar.setTitle(getString(R.string.title_drawing_select_place), Gravity.CENTER, null);
                bar.setHint(getString(R.string.drawing_select_place_message));
                bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        goBack();
                    }
                });
                bar.setRightButton(
                        getString(R.string.confirm_start),
                        getResources().getColor(R.color.dw_primary),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.checkMainThread();
                                drawerView.clear();
                                drawerView.setDrawable(true);
                                drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                                drawerView.setOnDrawingListener(drawerListener);
                                // Assigning 0x04 replaces every flag rather than adding one. The
                                // place and group bits are cleared, so the refresh that follows
                                // lands in the drawing branch.
                                actionMode = 0x04;
                                refreshPanels();
                                drawingToolBar.show(getView());
                                drawingToolBar.setCallback(drawerModeListener);
                            }
                        });

                bottomLayout.setVisibility(GONE);
                containerFrame9.setVisibility(GONE);
                containerFrame2.setVisibility(GONE);
                minimizeView.setVisibility(GONE);
                bulletinContainer.setVisibility(GONE);
                audioGuideLayout2.setVisibility(GONE);
                audioGuideLayout.setVisibility(View.GONE);
            } else if(isDrawing) {
                bar.setStyle(true, getResources().getColor(R.color.dw_white), 1);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                bar.setTitle(getString(R.string.title_drawing_draw), Gravity.CENTER, null);
                bar.setHint(getString(R.string.drawing_draw_message));
                bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        goBack();
                    }
                });
                bar.setRightButton(
                        getString(R.string.confirm_finish),
                        getResources().getColor(R.color.dw_primary),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.checkMainThread();
                                showProgressDialog();
                                drawingToolBar.dismiss();
                                // The drawing is created only once the connection is reported as
                                // up. On the offline path the progress dialog shown above is
                                // hidden here before the message appears.
                                ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectionReceiver.ConnectionListener() {
                                    @Override
                                    public void onConnectionChanged(boolean isConnected) {
                                        if(isConnected) {
                                            createDrawing();
                                        } else {
                                            hideProgress();
                                            DialogHelper.showMessageDialog(requireContext(),
                                                    getString(R.string.title_create_drawing),
                                                    getString(R.string.msg_no_network));
                                        }
                                    }
                                });
                            }
                        });
                minimizeView.setVisibility(GONE);
                bulletinContainer.setVisibility(GONE);
                audioGuideLayout2.setVisibility(GONE);
                audioGuideLayout.setVisibility(View.GONE);
            } else if(isRoute) {
                titleText.setVisibility(View.GONE);
                bar.setStyle(true, getResources().getColor(R.color.dw_primary), 1);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                // The right button is rebuilt on every text change. It turns white once the route
                // has at least two points and stays gray below that.
                final Runnable updateRightButton = new Runnable() {
                    @Override
                    public void run() {
                        final int hasPickedPoint;
                        hasPickedPoint = createRouteView.getRoutePoints().length > 1 ?
                                getResources().getColor(R.color.dw_white) :
                                getResources().getColor(R.color.dw_gray5);
                        bar.setRightButton(getString(R.string.confirm_confirm),
                                hasPickedPoint,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ThreadChecker.checkMainThread();
                                        // The button can be tapped whatever its color, so the
                                        // two-point minimum is checked again here. Taps with fewer
                                        // than two points do nothing.
                                        if(createRouteView.getRoutePoints().length > 1){
                                            showProgressDialog();
                                            ConnectionReceiver.notifyConnectionState(requireContext(), new ConnectionReceiver.ConnectionListener() {
                                                @Override
                                                public void onConnectionChanged(boolean isConnected) {
                                                    if(isConnected){
                                                        saveRoute();
                                                    } else {
                                                        hideProgress();
                                                        // The failure title depends on editingRoute: null
                                                        // means a new route is being created, and non-null
                                                        // means an existing one is being updated.
                                                        DialogHelper.showMessageDialog(requireContext(),
                                                                editingRoute==null?
                                                                        getString(R.string.msg_create_route_failed):
                                                                        getString(R.string.msg_update_route_failed),
                                                                getString(R.string.msg_no_network));
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                };
                String group = groupInfo.getName();
                // The "${MEMBER}" placeholder in the title string is replaced with the group name.
                String hint = getString(R.string.title_member_route).replace("${MEMBER}", group);
                // pendingText is seeded with the hint only when it is null. This lets text the
                // user typed survive later refreshes, because onTextChanged overwrites it.
                if(pendingText == null) {
                    pendingText = hint;
                }
                bar.setSearchField(pendingText,
                        getResources().getColor(R.color.dw_white),
                        hint,
                        getResources().getColor(R.color.dw_gray7_50),
                        Gravity.CENTER,
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                pendingText = s.toString();
                                updateRightButton.run();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                // Runs once right away so the button exists and has the correct color before any
                // text is typed.
                updateRightButton.run();

                bar.setLeftButton(R.drawable.btn_nav_x_close_white, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        goBack();
                        // After leaving the route editor, the tracking strip is shown only under
                        // three conditions. Tracking must be active (state not 0), the tracking
                        // view must be hidden, and the session must belong to the current group.
                        // This is the same rule applied at the end of refreshPanels.
                        autoTrackingLayout.setVisibility(createTrackingView.getTrackingState() == 0 ||
                                createTrackingView.getVisibility() != GONE ? GONE :
                                (trackingSession==null || trackingSession.getGroupId()!=currentGroup.getId()) ? GONE :
                                        View.VISIBLE);
                    }
                });

                minimizeView.setVisibility(GONE);
                bulletinContainer.setVisibility(GONE);
                audioGuideLayout2.setVisibility(GONE);
                audioGuideLayout.setVisibility(View.GONE);
            } else if(isDetails) {
                titleText.setVisibility(View.GONE);
                bar.setStyle(true, getResources().getColor(R.color.dw_primary), 1);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                final Runnable updateRightButton = new Runnable() {
                    @Override
                    public void run() {
                        final int hasPickedPoint;
                        // In details mode the button is always white and always opens the detail
                        // view. No point count is involved.
                        hasPickedPoint = getResources().getColor(R.color.dw_white);
                        bar.setRightButton(getString(R.string.btn_detail),
                                hasPickedPoint,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ThreadChecker.checkMainThread();
                                        createTrackingView.showDetail();
                                    }
                                });
                    }
                };
                String group = groupInfo.getName();
                String hint = getString(R.string.title_member_route).replace("${MEMBER}", group);
                if(pendingText == null) {
                    pendingText = hint;
                }
                bar.setSearchField(pendingText,
                        getResources().getColor(R.color.dw_white),
                        hint,
                        getResources().getColor(R.color.dw_gray7_50),
                        Gravity.CENTER,
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                pendingText = s.toString();
                                updateRightButton.run();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                updateRightButton.run();

                bar.setLeftButton(R.drawable.ic_basic_arrow_left_dk_normal, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        goBack();
                    }
                });

                minimizeView.setVisibility(GONE);
                bulletinContainer.setVisibility(GONE);
                audioGuideLayout2.setVisibility(GONE);
                audioGuideLayout.setVisibility(View.GONE);
            }

            // This check runs after the mode branch. While the location search is visible, its
            // title, left button and drawer lock override whatever the branch set.
            if(locationSearchView.getVisibility() == View.VISIBLE) {
                bar.setCoverMode(false);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                bar.setTitle(getString(R.string.title_pin_place), Gravity.CENTER, null);
                bar.hideSearch();
                bar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        goBack();
                    }
                });
                minimizeView.setVisibility(GONE);
                bulletinContainer.setVisibility(GONE);
            }

            // panels
            if(pinPanel.isExpanded() || chatPanel.isPanelExpanded() || postPanel.isExpanded() || mediaPanel.isExpanded() ||
                    pinPanel.getPanelState() == SlidingPanelLayout.PanelState.ANCHORED
                    || postPanel.getPanelState() == SlidingPanelLayout.PanelState.ANCHORED) {
                bar.hideBar();
            } else {
                bar.showFullBar();
            }

            // The bottom layout belongs to both group and place modes, but the chat panel belongs
            // to group mode only.
            bottomLayout2.setVisibility(isNormal || isPlace ? View.VISIBLE : GONE);
            chatPanel.setVisibility(isNormal ? View.VISIBLE : GONE);

            // Exactly one of the three editors is visible, matching the drawing, route or details
            // flag. If none of those flags is set, all three are hidden.
            drawerView.setVisibility(isDrawing? View.VISIBLE : GONE);
            createRouteView.setVisibility(isRoute? View.VISIBLE : GONE);
            createTrackingView.setVisibility(isDetails? View.VISIBLE : GONE);
            // The tracking strip needs four things: a non-zero tracking state, a hidden tracking
            // view, a session, and that session's group id equal to the current group's id.
            autoTrackingLayout.setVisibility(createTrackingView.getTrackingState() != 0 &&
                    createTrackingView.getVisibility() == GONE &&
                    trackingSession != null &&
                    trackingSession.getGroupId() == currentGroup.getId() ? View.VISIBLE : GONE);
        }
    }

    /**
     * Hands every bulletin item to the adapter, then shows the first line of the newest item as
     * the minimized title. An empty map leaves the title unchanged.
     */
    private void updateTitleFromLatestPost() {
        bulletinAdapter.setItems(bulletinItemsById.values());
        // Latest
        ArrayList<Chat> list = new ArrayList<>(bulletinItemsById.values());
        Collections.sort(list, new Comparator<Chat>() {
            @Override
            public int compare(Chat o1, Chat o2) {
                // The arguments are reversed so the sort is descending by creation time, with the
                // newest item at index 0.
                return Long.compare(o2.getCreatedTime(), o1.getCreatedTime());
            }
        });
        if(list.size() > 0) {
            Chat item = list.get(0);
            String title = item.getContent();
            // With a limit of 2, only the first line break splits the string. For example,
            // "A\nB\nC" gives "A" as the title.
            String[] parts = title.split("\n", 2);
            minimizeView.setTitle(parts.length > 0 ? parts[0] : "");
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. Canceled or failed requests fall through without
        // changing anything.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 99:
                    // -1 marks a missing post id. Any id of 0 or above is loaded.
                    long postId = data.getLongExtra("EXTRA_POST_SAVE", -1L);
                    if(postId > -1) {
                        PostRepository.loadPost(postId, new PostCallback<GroupPost>() {
                            @Override
                            public void onResult(ApiError error, GroupPost post) {
                                ThreadChecker.checkMainThread();
                                // If the load fails, the panels are left exactly as they were.
                                if(error != null) {
                                    return;
                                }
                                // Other sliding panels are collapsed before the media panel is
                                // anchored and the post is shown, so that only one panel is open.
                                collapseSlidingPanels();

                                mediaPanel.showAnchored();
                                showPost(post, true);
                            }
                        });
                    }
                    break;
                case 1:
                    // The index advances only when nothing is removed, because remove shifts the
                    // next element into slot i. This way adjacent matches are all removed. The
                    // earlier GroupMember entries are dropped so that the new selection replaces
                    // them instead of adding to them.
                    for(int i=0;i<chatList.size();) {
                        GroupMedia item = chatList.get(i);
                        if(item instanceof GroupMember) {
                            chatList.remove(i);
                        } else {
                            i++;
                        }
                    }
                    String[] filePaths = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                    ArrayList<File> list = new ArrayList<>();
                    // Each returned path becomes a File, in the same order as the result array.
                    for (String path : filePaths) {
                        list.add(new File(path));
                    }
                    DrawingExporter.loadMedia(list.toArray(new File[0]), new GroupCallback() {
                        @Override
                        public void onResult(ApiError error, ArrayList<GroupMedia> list) {
                            // On error nothing is added back and nothing is sent, even though the
                            // old entries were already removed above.
                            if (error != null) {
                                return;
                            }
                            // Only GroupMember items from the loaded media are kept. Any other
                            // type produced by the loader is discarded.
                            for (GroupMedia item : list) {
                                if (item instanceof GroupMember) {
                                    chatList.add(item);
                                }
                            }
                            sendPendingMessages();
                        }
                    });
                    break;
                case 2:
                    // Same remove-in-place loop as request 1, but for Certificate entries. Each
                    // request code replaces only its own type in chatList.
                    for(int i=0;i<chatList.size();) {
                        GroupMedia item = chatList.get(i);
                        if(item instanceof Certificate) {
                            chatList.remove(i);
                        } else {
                            i++;
                        }
                    }
                    String[] filePaths2 = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                    ArrayList<File> list2 = new ArrayList<>();
                    for (String path : filePaths2) {
                        list2.add(new File(path));
                    }
                    DrawingExporter.loadMedia(list2.toArray(new File[0]), new GroupCallback() {
                        @Override
                        public void onResult(ApiError error, ArrayList<GroupMedia> list) {
                            if (error != null) {
                                return;
                            }

                            // Only Certificate items are kept, and the pending messages are then
                            // sent with the updated list.
                            for (GroupMedia item : list) {
                                if (item instanceof Certificate) {
                                    chatList.add(item);
                                }
                            }
                            sendPendingMessages();
                        }
                    });
                    break;
            }
        }
    }
}
