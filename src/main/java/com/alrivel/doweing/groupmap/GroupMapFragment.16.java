package com.alrivel.doweing.groupmap;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.fnmapkit.FNMapView;
import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.account.callback.ActionCallback;
import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.fragment.group.DrawingToolBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupChallengeSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupView;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.bulletin.view.BulletinPanel;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoader;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Group map screen. Its action bar, drawer lock and overlay views are driven by the modeFlags bit
 * set through updateActionBar().
 */
public class GroupMapFragment extends BaseFragment {
    private FrameLayout mainActionsLayout;
    private FrameLayout drawingPanelLayout;
    private FrameLayout challengeContainer;
    private FrameLayout audioGuideLayout;
    private FrameLayout audioGuideLayout2;
    private FrameLayout secondaryActionsLayout;

    private FrameLayout autoTrackingLayout;
    private ImageView imageView;
    FNCropTextView cropTextView;
    private TextView titleView;
    private FNUnreadImageView unreadImageView;

    /**
     * Null while a new route is being created; non-null means an existing route is being updated.
     */
    private Route editingRoute;

    private GroupLocationSearchView locationSearchView;
    private FNMapView mapView;

    private View activeOverlay;
    private DrawingToolBar drawingToolBar;
    DrawerView drawerView;
    /**
     * Null until route creation or tracking mode first builds the title; afterwards it holds the
     * editable title text.
     */
    private String pendingGroupName;

    private CreateRouteView createRouteView;

    private GroupMemberPopup actionController;
    Group3 currentGroup;
    GroupInfo groupInfo;
    GroupMediaSlidingUpPanel mediaPanel;
    private GroupPinSlidingUpPanel pinPanel;

    GroupBottomChatPanel chatPanel;
    private GroupPostSlidingUpPanel postPanel;
    private GroupChallengeSlidingUpPanel challengePanel;


    private RelativeLayout bottomPanelLayout;
    private BulletinPanel minimizableView;
    private Pin onMapPin;
    private ArrayList<Pin> mPinList;

    private RelativeLayout bulletinContainer;


    private SessionManager sessionManager = SessionManager.getInstance();

    private AccountManager accountManager = AccountManager.getInstance();

    private GpsManager gpsManager = GpsManager.getInstance();

    ImageLoader utilHelper = ImageLoader.getInstance();

    private GroupViewManager groupViewManager =
            GroupViewManager.getInstance();

    private GroupView memberAdapter;
    private CreateTrackingView trackingView;

    /**
     * Its size is shown in the default-mode title.
     */
    HashMap<Long, Member> memberMap = new HashMap<>();
    HashMap<Long, Chat> chatMap = new HashMap<>();
    /**
     * Only its emptiness is read here; an empty map leaves the bulletin views untouched.
     */
    private HashMap<Long, Chat> bulletinMap = new HashMap<>();
    HashMap<Long, Challenge> challengeMap = new HashMap<>();

    /**
     * After tracking starts, items whose groupKey matches the current group have their sliding
     * panels removed.
     */
    private ArrayList<MediaItem> memberItems = new ArrayList<>();
    /**
     * When non-empty, the audio guide layout shows in default mode.
     */
    private ArrayList<MediaItem> pendingMediaItems = new ArrayList<>();

    // Bit set of the current screen modes
    int modeFlags = 1;

    /**
     * Null until a session is set. Compared by id with currentGroup to decide whether the floating
     * tracking layout shows.
     */
    private Group2 activeTrackingSession = null;

    /**
     * Rebuilds the action bar and overlay visibility from modeFlags. It must run again after every
     * change to modeFlags, the member map, bulletins or panel state, because titles, icons and
     * listeners are captured at call time. The bits are 1 default, 2 nearby place pick, 4 drawing,
     * 8 route creation, 0x10 full screen and 0x40 tracking. The mode branches form an else-if
     * chain tested in that order, default first. So with two mode bits set, only the earlier one
     * styles the bar, while the visibility block at the end tests each bit on its own.
     */
    final void updateActionBar() {
        boolean fullScreenMode = (modeFlags & 0x10) == 16;
        boolean nearbyMode = (modeFlags & 2) == 2;
        boolean drawMode = (modeFlags & 4) == 4;
        boolean createRouteMode = (modeFlags & 8) == 8;
        boolean defaultMode = (modeFlags & 1) == 1;
        boolean trackingMode = (modeFlags & 0x40) == 64;
        FNActionBar actionBar = getActionBar();
        // Full screen is ignored while creating a route. When it applies, only the bar and these
        // four containers are hidden. Every mode branch, the search override and the panel check
        // are skipped, so other views keep whatever visibility they had.
        if (fullScreenMode && !createRouteMode) {
            actionBar.hide();
            bottomPanelLayout.setVisibility(View.GONE);
            chatPanel.setVisibility(View.GONE);
            challengeContainer.setVisibility(View.GONE);
            audioGuideLayout.setVisibility(View.GONE);
        } else {
            actionBar.show();
            if (defaultMode) {
                actionBar.setStyle(true, getResources().getColor(R.color.dw_white), 1.0f);
                // The id is captured now, so the stop dialog acts on the group shown when the bar
                // was built even if currentGroup changes later.
                final long groupId = currentGroup.getId();
                actionBar.setSharingStyle(true, groupId, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                memberAdapter.selectTab(GroupView.Tab.TAB_SHARING);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Context context = requireContext();
                                FNAlertDialog dialog = new FNAlertDialog(context, 3);
                                dialog.setTitleText(getString(R.string.alert_reminder_title))
                                      .setContentText(getString(R.string.alert_sharing_stop_group_message))
                                      .setConfirmText(getString(R.string.confirm_cancel))
                                      .setCancelText(getString(R.string.btn_ok))
                                      .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                                          @Override
                                          public void onClick(FNAlertDialog sweetAlertDialog) {
                                              // The dialog is closed before the request is sent,
                                              // so it never stays open while the request runs.
                                              sweetAlertDialog.dismiss();
                                              // To stop share
                                              accountManager.stopTracking(groupId, new ActionCallback() {
                                                  @Override
                                                  public void onResult(boolean success,
                                                          final Runnable onDone) {
                                                      // Both outcomes must end in onDone. On success it is
                                                      // handed to finish after the group's tracking flag
                                                      // is cleared inside a BackgroundTask2; on failure it
                                                      // runs at once.
                                                      if (success) {
                                                          new BackgroundTask2(new BackgroundTask() {
                                                              @Override
                                                              public void run() {
                                                                  currentGroup.setTracking(false);
                                                                  finish(onDone);
                                                              }
                                                          }).start();
                                                      } else {
                                                          onDone.run();
                                                      }
                                                  }
                                              });
                                          }
                                      }).show();
                            }
                        }
                );
                // Default mode is the only one that unlocks the navigation drawer; every other
                // branch and the search override lock it closed.
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // The member count comes from memberMap.size() at build time, e.g. "Team (5)" for
                // five entries. It goes stale until the next rebuild.
                actionBar.setTitle(currentGroup.getName() + " (" + memberMap.size() + ")", Gravity.START, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.check();
                        actionController.show(currentGroup, memberMap.values());
                    }
                });
                actionBar.setLeftIcon(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.check();
                        onBackPressed();
                    }
                });
                // Only owners and administrators get the tracking toggle.
                if (currentGroup.isOwner() ||
                        currentGroup.getRole() == MemberStatus.ADMINISTRATOR) {
                    // The signal icon reflects the tracked ids at build time, so after a start or
                    // stop it changes only when this method runs again. The click handler re-reads
                    // the ids, so it toggles from the current state rather than from the icon.
                    actionBar.setRightIcon(accountManager.getTrackedIds()
                            .contains(currentGroup.getId())
                            ? R.drawable.btn_nav_position_signal_on
                            : R.drawable.btn_nav_position_signal_off, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ThreadChecker.check();
                                    if (accountManager.getTrackedIds()
                                            .contains(currentGroup.getId())) {
                                        accountManager.stopTracking(currentGroup.getId(),
                                                new ActionCallback() {
                                                    @Override
                                                    public void onResult(boolean success,
                                                            final Runnable onDone) {
                                                        if (success) {
                                                            new BackgroundTask2(new BackgroundTask() {
                                                                @Override
                                                                public void run() {
                                                                    currentGroup.setTracking(false);
                                                                    finish(onDone);
                                                                }
                                                            }).start();
                                                        } else {
                                                            onDone.run();
                                                        }
                                                    }
                                                });
                                    } else {
                                        // Tracking lasts a fixed 8 hours: 8 × 60 × 60 × 1000 =
                                        // 28,800,000 ms. The expiry is computed once here so the
                                        // value sent in StatusInfo and the one stored on the group
                                        // below are the same.
                                        final long expiry = System.currentTimeMillis() + 28800000L;
                                        StatusInfo statusInfo = new StatusInfo(currentGroup.getId(),
                                                expiry, currentGroup.getLatitude(),
                                                currentGroup.getLongitude());

                                        accountManager.startTracking(requireActivity(), statusInfo,
                                                new ActionCallback() {
                                                    @Override
                                                    public void onResult(boolean success,
                                                            final Runnable onDone) {
                                                        if (success) {
                                                            new BackgroundTask2(new BackgroundTask() {
                                                                @Override
                                                                public void run() {
                                                                    currentGroup.setTracking(true);
                                                                    // Duration and expiry repeat the constant and the
                                                                    // captured expiry; change them together with the
                                                                    // StatusInfo above.
                                                                    currentGroup.setTrackingDuration(28800000L);
                                                                    currentGroup.setTrackingExpiry(expiry);
                                                                    finish(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // onDone runs first, then every media item whose
                                                                            // groupKey matches this group has its sliding panel
                                                                            // removed.
                                                                            onDone.run();
                                                                            for (MediaItem item :
                                                                                    memberItems) {
                                                                                if (GroupViewManager
                                                                                        .isSameGroup(
                                                                                                item.groupKey,
                                                                                                groupInfo
                                                                                                        .getGroupId())) {
                                                                                    removeSlidingPanel(
                                                                                            item.groupKey);
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }).start();
                                                        } else {
                                                            onDone.run();
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                    );
                }
                boolean isAdmin = currentGroup.isOwner()
                        || currentGroup.getRole() == MemberStatus.ADMINISTRATOR;
                // Owners and administrators toggle the member drawer. Other members get the
                // sharing tab when the drawer is closed, and close it when it is open.
                actionBar.setRightIcon(R.drawable.btn_nav_more_vertical,
                        isAdmin ? new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.check();
                                if (memberAdapter.isDrawerOpen()) {
                                    memberAdapter.closeDrawer();
                                } else {
                                    memberAdapter.openDrawer();
                    }
                            }
                        } : new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.check();
                                if (memberAdapter.isDrawerOpen()) {
                                    memberAdapter.closeDrawer();
                                } else {
                                    memberAdapter.selectTab(GroupView.Tab.TAB_SHARING);
                                }
                            }
                        });

                // An empty bulletinMap leaves both bulletin views as they were. Otherwise the
                // container shows when the panel already holds bulletins, and the minimized view
                // shows alone when it does not.
                if (!bulletinMap.isEmpty()) {
                    if (minimizableView.hasBulletins()) {
                        bulletinContainer.setVisibility(View.VISIBLE);
                    } else {
                        minimizableView.setVisibility(View.VISIBLE);
                        bulletinContainer.setVisibility(View.GONE);
                    }
                }
                // The challenge container follows hasInactiveMember() on every rebuild in default
                // mode.
                if (hasInactiveMember()) {
                    challengeContainer.setVisibility(View.VISIBLE);
                } else {
                    challengeContainer.setVisibility(View.GONE);
                }
                // The audio guide shows only while pending media items exist.
                audioGuideLayout.setVisibility(pendingMediaItems.size() > 0 ? View.VISIBLE : View.GONE);
                mainActionsLayout.setVisibility(View.VISIBLE);
                audioGuideLayout2.setVisibility(View.VISIBLE);
                // The drawing panel layout is hidden whenever the chat is hidden.
                drawingPanelLayout.setVisibility(chatPanel.isChatHidden() ? View.GONE : View.VISIBLE);
            } else if (nearbyMode) {
                actionBar.setStyle(true, getResources().getColor(R.color.dw_white), 1.0f);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                actionBar.setTitle(getString(R.string.title_drawing_select_place),
                        Gravity.CENTER, null);
                actionBar.setHint(getString(R.string.drawing_select_place_message));
                actionBar.setLeftIcon(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.check();
                        onBackPressed();
                    }
                });
                actionBar.setRightText(getString(R.string.confirm_start),
                        getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.check();

                                // The canvas is reset and armed before the mode switch, so drawing
                                // starts empty with the primary pen colour.
                                drawerView.clearDrawing();
                                drawerView.setDrawable(true);
                                drawerView.setPenColor(
                                        getResources().getColor(R.color.dw_primary));
                                drawerView.setOnDrawingListener(drawerListener);
                                // Assigning 4 rather than OR-ing it in clears every other bit,
                                // including default, nearby and full screen, so the rebuild below
                                // shows the drawing layout alone. The rebuild runs before the
                                // toolbar is shown.
                                modeFlags = 4;
                                updateActionBar();
                                drawingToolBar.show(getView());
                                drawingToolBar.setCallback(drawingListener);
                            }
                        });
                mainActionsLayout.setVisibility(View.GONE);
                audioGuideLayout2.setVisibility(View.GONE);
                secondaryActionsLayout.setVisibility(View.GONE);
                minimizableView.setVisibility(View.GONE);
                bulletinContainer.setVisibility(View.GONE);
                challengeContainer.setVisibility(View.GONE);
                audioGuideLayout.setVisibility(View.GONE);
            } else if (drawMode) {
                actionBar.setStyle(true, getResources().getColor(R.color.dw_white), 1.0f);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                actionBar.setTitle(getString(R.string.title_drawing_draw),
                        Gravity.CENTER, null);
                actionBar.setHint(getString(R.string.drawing_draw_message));
                actionBar.setLeftIcon(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.check();
                        onBackPressed();
                    }
                });
                actionBar.setRightText(getString(R.string.confirm_finish),
                        getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.check();
                                // The progress dialog is shown before the connectivity check, and
                                // this code hides it only on the offline path. The toolbar is
                                // dismissed whatever the outcome.
                                ensureProgressDialog();
                                drawingToolBar.dismiss();
                                ConnectionReceiver.notifyConnectionState(
                                        requireContext(),
                                        new ConnectionReceiver.ConnectionListener() {
                                            @Override
                                            public void onConnectionChanged(boolean connected) {
                                                if (connected) {
                                                    captureMapBounds();
                                                } else {
                                                    hideProgressDialog();
                                                    DialogHelper.showMessageDialog(
                                                            requireContext(),
                                                            getString(R.string.title_create_drawing),
                                                            getString(R.string.msg_no_network));
                                                }
                                            }
                                        });

                            }
                        });
                minimizableView.setVisibility(View.GONE);
                bulletinContainer.setVisibility(View.GONE);
                challengeContainer.setVisibility(View.GONE);
                audioGuideLayout.setVisibility(View.GONE);
            } else if (createRouteMode) {
                titleView.setVisibility(View.GONE);
                actionBar.setStyle(true, getResources().getColor(R.color.dw_primary), 1.0f);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                final FNActionBar ab = actionBar;
                // Refreshes the confirm text on every title edit: white when the route has at
                // least two points, gray otherwise. The listener is attached in both states but
                // saves only with two or more points, so with one point the text is gray and a
                // click does nothing.
                final Runnable b = new Runnable() {
                  @Override
                  public void run() {
                      int textColor = getResources().getColor(
                              createRouteView.getRoutePoints().length > 1 ?
                                      R.color.dw_white : R.color.dw_gray5);
                      ab.setRightText(getString(R.string.confirm_confirm), textColor,
                              new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                      ThreadChecker.check();
                                      if (createRouteView.getRoutePoints().length > 1) {
                                          ensureProgressDialog();
                                          ConnectionReceiver.notifyConnectionState(
                                                  requireContext(),
                                                  new ConnectionReceiver.ConnectionListener() {
                                                      @Override
                                                      public void onConnectionChanged(boolean connected) {
                                                          if (connected) {
                                                              saveRoute();
                                                          } else {
                                                              hideProgressDialog();
                                                              DialogHelper.showMessageDialog(
                                                                      requireContext(),
                                                                      getString(editingRoute == null
                                                                            ? R.string.msg_create_route_failed
                                                                            : R.string.msg_update_route_failed),
                                                                      getString(R.string.msg_no_network));
                                                          }
                                                      }
                                                  });
                                      }
                                  }
                              });
                  }
                };
                // The placeholder is the member-route string with ${MEMBER} replaced by the group
                // name. pendingGroupName is seeded from it only while null, so a typed title
                // survives later rebuilds and is shared between route and tracking modes.
                String groupName = groupInfo.getGroupName();
                String placeHolder = getString(R.string.title_member_route)
                        .replace("${MEMBER}", groupName);
                if (pendingGroupName == null) {
                    pendingGroupName = placeHolder;
                }
                actionBar.setEditableTitle(pendingGroupName,
                        getResources().getColor(R.color.dw_white),
                        placeHolder, getResources().getColor(R.color.dw_gray7_50),
                        Gravity.CENTER, new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before,
                                    int count) {
                                // Every keystroke stores the text, including an empty one.
                                // Clearing the field keeps "" rather than falling back to the
                                // placeholder.
                                pendingGroupName = s.toString();
                                b.run();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                // Run once so the right-hand text is present before any edit.
                b.run();
                actionBar.setLeftIcon(R.drawable.btn_nav_x_close_white, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.check();
                        onBackPressed();
                    }
                });
                minimizableView.setVisibility(View.GONE);
                bulletinContainer.setVisibility(View.GONE);
                challengeContainer.setVisibility(View.GONE);
                audioGuideLayout.setVisibility(View.GONE);
            } else if (trackingMode) {
                titleView.setVisibility(View.GONE);
                actionBar.setStyle(true, getResources().getColor(R.color.dw_primary), 1.0f);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                final FNActionBar ab = actionBar;
                // The detail text and its colour do not depend on the title; rerunning this on
                // each edit only re-sets the same button.
                final Runnable b = new Runnable() {
                    @Override
                    public void run() {
                        int textColor = getResources().getColor(R.color.dw_white);
                        ab.setRightText(getString(R.string.btn_detail), textColor,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ThreadChecker.check();
                                        trackingView.openDetail();
                                    }
                                });
                    }
                };
                String groupName = groupInfo.getGroupName();
                String placeHolder = getString(R.string.title_member_route)
                        .replace("${MEMBER}", groupName);
                if (pendingGroupName == null) {
                    pendingGroupName = placeHolder;
                }
                actionBar.setEditableTitle(pendingGroupName,
                        getResources().getColor(R.color.dw_white),
                        placeHolder, getResources().getColor(R.color.dw_gray7_50),
                        Gravity.CENTER, new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count,
                                                          int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before,
                                                      int count) {
                                pendingGroupName = s.toString();
                                b.run();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                b.run();
                actionBar.setLeftIcon(R.drawable.ic_basic_arrow_left_dk_normal,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ThreadChecker.check();
                                // Same condition as the visibility block at the end of this
                                // method; keep both in step. The floating tracking layout shows
                                // only when the tracking state is non-zero, the tracking view is
                                // gone, and the active session belongs to the current group.
                                autoTrackingLayout.setVisibility(
                                        trackingView.getTrackingState() != 0
                                        && trackingView.getVisibility() == View.GONE
                                        && activeTrackingSession != null
                                        && activeTrackingSession.getId() == currentGroup.getId()
                                        ? View.VISIBLE : View.GONE);
                                onBackPressed();
                            }
                        });
                minimizableView.setVisibility(View.GONE);
                bulletinContainer.setVisibility(View.GONE);
                challengeContainer.setVisibility(View.GONE);
                audioGuideLayout.setVisibility(View.GONE);
            }

            // Runs after the mode branch, so an open location search overrides its title, left
            // icon and drawer lock.
            if (locationSearchView.getVisibility() == View.VISIBLE) {
                actionBar.setCoverMode(false);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                actionBar.setTitle(getString(R.string.title_pin_place), Gravity.CENTER, null);
                actionBar.setSearchMode();
                actionBar.setLeftIcon(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.check();
                        onBackPressed();
                    }
                });
                minimizableView.setVisibility(View.GONE);
                bulletinContainer.setVisibility(View.GONE);
            }

            // Sliding panel
            if (pinPanel.isExpanded() || chatPanel.isExpanded() || postPanel.isExpanded()
                    || challengePanel.isExpanded() || mediaPanel.isExpanded()) {
                // Any expanded sliding panel hides the bar again, even though it was shown above.
                actionBar.hide();
            } else {
                actionBar.showNavigation();
            }

            // From here each bit is tested on its own, so these views follow the flags even when
            // the else-if chain above picked a different branch. The bottom panel shows in default
            // and nearby modes.
            bottomPanelLayout.setVisibility(
                    (defaultMode || nearbyMode) ? View.VISIBLE : View.GONE);
            chatPanel.setVisibility(defaultMode ? View.VISIBLE : View.GONE);
            // Drawing canvas, route editor and tracking view each show only in their own mode.
            drawerView.setVisibility(drawMode ? View.VISIBLE : View.GONE);
            createRouteView.setVisibility(createRouteMode ? View.VISIBLE : View.GONE);
            trackingView.setVisibility(trackingMode ? View.VISIBLE : View.GONE);
            autoTrackingLayout.setVisibility(
                    (trackingView.getTrackingState() != 0
                    && trackingView.getVisibility() == View.GONE
                    && activeTrackingSession != null
                    && activeTrackingSession.getId() == currentGroup.getId())
                    ? View.VISIBLE : View.GONE);
        }
    }
}
