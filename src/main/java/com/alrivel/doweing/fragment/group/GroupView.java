/*
 * Drives a fragment's group side drawer. It looks up the drawer's views, switches between the
 * function, member, sharing and channel pages, and routes taps to role changes, removals, link
 * sharing and other screens. bindGroup supplies the Group; its type and the caller's role decide
 * which pages and action rows appear, and most handlers read it, so binding comes first.
 * setMembers and setChannels rebuild their backing lists in place around header rows and notify an
 * adapter only while its list is visible. Results leave through GroupCallback, and a main-looper
 * handler ticks the sharing panel once a second while that page shows.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.ChannelInfo;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.SettingsHelper;
import com.alrivel.doweing.challenge.callback.KickCallback;
import com.alrivel.doweing.challenge.callback.RoleChangeCallback;
import com.alrivel.doweing.fragment.group.item.ChannelItem;
import com.alrivel.doweing.fragment.group.item.ChannelListAdapter;
import com.alrivel.doweing.fragment.group.item.FunctionAdapter;
import com.alrivel.doweing.fragment.group.item.FunctionItem;
import com.alrivel.doweing.fragment.group.item.MemberListAdapter;
import com.alrivel.doweing.fragment.group.item.SharingResult;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.GroupSettingsFragment;
import com.alrivel.doweing.ui.bulletin.BulletinBoardFragment;
import com.alrivel.doweing.home.HomeFragment;
import com.alrivel.doweing.ui.member.AddMemberFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNGridView;
import com.alrivel.doweing.widget.FNListView;
import com.alrivel.doweing.widget.FNSwitch;
import com.alrivel.doweing.widget.ProgressDialogHelper;

import java.util.ArrayList;
import java.util.Collection;

public class GroupView {
    private static final String TAG = "d0";

    /**
     * Receives what the drawer reports. onChannelsChanged fires each time the drawer closes.
     * onMembersChanged fires after a role change or removal succeeds. onDrawerOpened fires after
     * the placeholder has been re-decided on opening. Only onFunctionSelected has a default body,
     * so implementers must supply the other three.
     */
    public interface GroupCallback {
        void onChannelsChanged(ArrayList<Group> channels);
        void onMembersChanged();
        void onDrawerOpened();

        /**
         * A tile of the function grid was tapped; the map starts its job.
         */
        default void onFunctionSelected(FunctionType type) {
        }
    }

    /**
     * Kinds of grid tile. buildFunctionItems makes one tile per value, and the tapped tile's value
     * is what onFunctionSelected receives.
     */
    public enum FunctionType {
        FUNCTION_DASHCAM, FUNCTION_DRAW_LINE, FUNCTION_SEARCH_LOCATION
    }

    /**
     * Drawer pages. The tab handler only ever stores the first four in currentTab; the bulletin
     * board opens another screen instead of becoming the current tab.
     */
    public enum Tab {
        TAB_FUNCTION, TAB_MEMBERS, TAB_SHARING, TAB_CHANNEL, TAB_BULLETIN_BOARD
    }

    /**
     * Static, so the last chosen page is shared by every instance and outlives any one GroupView.
     * refreshGroupType reads it to show the add, approve and share-link rows only while the member
     * page is current. The initial value is the member page.
     */
    private static Tab currentTab = Tab.TAB_MEMBERS;

    private Context context;
    private Activity activity;
    private View anchorView;
    private AutoScaler host;

    /**
     * Singletons. accountManager yields the ids counted as online for a group, locationProvider
     * gives this device's last location for distances, imageLoader draws the avatar, and
     * guideHelper shows the guide bubbles on drawer views.
     */
    private SessionManager accountManager = SessionManager.getInstance();
    private GpsManager locationProvider = GpsManager.getInstance();
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private CacheManager guideHelper = CacheManager.getInstance();

    private GroupCallback callback;

    private DrawerLayout drawerLayout;

    private FNCropImageView groupAvatar;
    private ImageView functionTabIcon;
    private ImageView memberTabIcon;
    private TextView groupNameText;
    private TextView memberTabText;
    private TextView sharingTabText;
    private TextView channelTabText;
    private FNGridView functionGrid;
    private FNListView memberList;
    private FNListView channelList;
    private ImageView settingIcon;
    private LinearLayout addMemberLayout;
    private LinearLayout approveMemberLayout;
    private LinearLayout shareLinkLayout;
    private ImageView addMemberIcon;
    private ImageView sharingTabIcon;
    private ImageView channelTabIcon;
    private ImageView bulletinBoardIcon;
    private ImageView newApproveIcon;
    /**
     * Page of the sharing tab, ticked once a second by refreshHandler while it is visible and
     * reports itself active.
     */
    private GroupSharingControlPanel sharingPanel;

    /**
     * One placeholder shared by the member and channel pages; updateEmptyView fills its icon,
     * texts and link for whichever tab asked.
     */
    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyTitleText;
    private TextView emptySubtitleText;
    private LinearLayout memberLayout;
    private LinearLayout channelLayout;

    private RelativeLayout groupTypeLayout;
    private TextView groupTypeText;
    private TextView groupTypeBgText;

    private FunctionAdapter functionAdapter;
    private MemberListAdapter memberAdapter;
    private ChannelListAdapter channelAdapter;

    /**
     * Set by bindGroup and read by nearly every handler, tab branch and list builder here, so
     * bindGroup has to run before the drawer is used or members are set.
     */
    private Group group;
    private GroupInfo groupInfo;
    /**
     * The caller's own member, when known; setMembers puts its row first in the online section
     * with distance -1.
     */
    private Member selfMember;

    /**
     * Non-null exactly while a progress dialog is up; showLoading and hideLoading bracket each
     * role or removal request.
     */
    private ProgressDialogHelper loadingDialog;

    /**
     * Rows behind the member list: a header, the online members, a second header, then the offline
     * members. The list object itself stays the same for the adapter's life and is only cleared
     * and refilled by setMembers.
     */
    private ArrayList<SharingResult> memberItems = new ArrayList<>();
    /**
     * Rows behind the channel list; setChannels puts one extra item built from a string at index
     * 0, ahead of the channels.
     */
    private ArrayList<ChannelItem> channelItems = new ArrayList<>();

    /**
     * Message 0 ticks the sharing panel and reposts itself one second later, so the chain stops by
     * itself once the panel is hidden or inactive. Every place that starts the chain removes
     * pending 0 messages first, which keeps at most one chain alive; without that, each start
     * would add another tick per second.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what ==0) {
                if (sharingPanel.getVisibility() == View.VISIBLE && sharingPanel.isActive()) {
                    sharingPanel.tick();
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    };

    /**
     * One listener for the header, the tab icons and the action rows, told apart by view id. Tab
     * branches swap icon and label highlighting, show one page, record currentTab and fall through
     * to refreshGroupType. Navigation branches close the drawer, open another screen and return
     * early. Taps on the avatar or name, and any unknown id, also return without effect. selectTab
     * calls this directly with a tab icon.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ThreadChecker.assertMainThread();

            int id = v.getId();
            if (id == R.id.group_avatar || id == R.id.group_name) {
                return;
            } else if (v.getId() == R.id.img_group_function) {
                functionTabIcon.setImageResource(R.drawable.group_functionlist_selected);
                memberTabIcon.setImageResource(R.drawable.group_memberlist);
                sharingTabIcon.setImageResource(R.drawable.group_position_signal);
                channelTabIcon.setImageResource(R.drawable.group_channel);
                memberTabText.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                channelTabText.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                sharingTabText.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                functionGrid.setVisibility(View.VISIBLE);
                functionAdapter.notifyDataSetChanged();
                memberList.setVisibility(View.GONE);
                channelList.setVisibility((View.GONE));
                // The grid never uses the placeholder, so it is hidden outright here rather than
                // through updateEmptyView.
                emptyView.setVisibility(View.GONE);
                sharingPanel.setVisibility(View.GONE);

                currentTab = Tab.TAB_FUNCTION;
            } else if (v.getId() == R.id.img_group_member) {
                functionTabIcon.setImageResource(R.drawable.group_functionlist);
                memberTabIcon.setImageResource(R.drawable.group_memberlist_selected);
                sharingTabIcon.setImageResource(R.drawable.group_position_signal);
                channelTabIcon.setImageResource(R.drawable.group_channel);
                memberTabText.setTextColor(activity.getResources().getColor(R.color.dw_primary));
                channelTabText.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                sharingTabText.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                memberList.setVisibility(View.VISIBLE);
                memberAdapter.notifyDataSetChanged();
                functionGrid.setVisibility(View.GONE);
                channelList.setVisibility(View.GONE);
                sharingPanel.setVisibility(View.GONE);
                // Once setMembers has run, memberItems always holds its two section headers, so
                // more than 3 rows means at least two members. With only the caller listed (3
                // rows), or before any load (0 rows), the placeholder shows instead.
                updateEmptyView(memberItems.size() > 3 ? false : true, Tab.TAB_MEMBERS);

                currentTab = Tab.TAB_MEMBERS;
            } else if (v.getId() == R.id.img_group_sharing) {
                functionTabIcon.setImageResource(R.drawable.group_functionlist);
                memberTabIcon.setImageResource(R.drawable.group_memberlist);
                sharingTabIcon.setImageResource(R.drawable.group_position_signal_selected);
                channelTabIcon.setImageResource(R.drawable.group_channel);
                memberTabText.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                channelTabText.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                sharingTabText.setTextColor(activity.getResources().getColor(R.color.dw_primary));
                memberList.setVisibility(View.GONE);
                functionGrid.setVisibility(View.GONE);
                channelList.setVisibility((View.GONE));
                emptyView.setVisibility(View.GONE);
                // The panel is refreshed on every switch to this page; the tick chain is then
                // restarted only if the panel reports itself active.
                sharingPanel.refresh();
                sharingPanel.setVisibility(View.VISIBLE);

                refreshHandler.removeMessages(0);
                if (sharingPanel.isActive()) {
                    refreshHandler.sendEmptyMessageDelayed(0, 1000);
                }

                currentTab = Tab.TAB_SHARING;
            } else if (v.getId() == R.id.img_group_channel) {
                functionTabIcon.setImageResource(R.drawable.group_functionlist);
                memberTabIcon.setImageResource(R.drawable.group_memberlist);
                sharingTabIcon.setImageResource(R.drawable.group_position_signal);
                channelTabIcon.setImageResource(R.drawable.group_channel_selected);
                memberTabText.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                channelTabText.setTextColor(activity.getResources().getColor(R.color.dw_primary));
                sharingTabText.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                memberList.setVisibility(View.GONE);
                functionGrid.setVisibility(View.GONE);
                sharingPanel.setVisibility(View.GONE);
                channelList.setVisibility(View.VISIBLE);
                channelAdapter.notifyDataSetChanged();
                // Posted so the list has laid out its rows before getChildView(1) is read; row 1
                // is the first channel after the leading item that setChannels adds. The guide
                // bubble goes on that row's switch, and the placeholder is decided in the same
                // pass: a single row means only the leading item is present, so there are no
                // channels.
                channelList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (channelItems.size() > 1 && channelList.getChildView(1) != null) {
                            View channelSwitch = channelList.getChildView(1).findViewById(R.id.sw_channel);
                            if (channelSwitch != null) {
                                guideHelper.showGuide(activity, channelSwitch, 5, 1);
                            }
                        }
                        updateEmptyView(channelItems.size() > 1 ? false : true, Tab.TAB_CHANNEL);
                    }
                });

                currentTab = Tab.TAB_CHANNEL;
            } else if (v.getId() == R.id.group_setting) {
                // Settings, add member, bulletin board, approve and share link all close the
                // drawer first, then return before refreshGroupType.
                closeDrawer();
                GroupSettingsFragment.newInstance(false, groupInfo, group);
                return;
            } else if (v.getId() == R.id.ll_group_addmember) {
                closeDrawer();
                AddMemberFragment.newInstance(false, group);
                return;
            } else if (v.getId() == R.id.img_group_bulletin_board) {
                closeDrawer();
                BulletinBoardFragment.newInstance(groupInfo, group, false);
                return;
            } else if (v.getId() == R.id.ll_group_approvemember) {
                closeDrawer();
                ApproveMemberFragment.newInstance(false, group);
                return;
            } else if (v.getId() == R.id.ll_group_share_link) {
                closeDrawer();

                // Plain-text share of the group's link through the system chooser, using the same
                // string as subject and chooser title.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.group_share_link_title));
                intent.putExtra(Intent.EXTRA_TEXT, group.getShareLink());
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.group_share_link_title)));
                return;
            } else {
                return;
            }

            // Reached only by the four tab branches; the action rows depend on currentTab, which
            // each of them has just updated.
            refreshGroupType();
        }
    };

    /**
     * The row's more button opens the role and removal sheet for that member.
     */
    private MemberListAdapter.OnMoreClickListener memberMoreListener = new MemberListAdapter.OnMoreClickListener() {
        @Override
        public void onMoreClick(MemberListAdapter adapter, View itemView, int position, Member member) {
            Logger.debug(TAG, "onMemberMoreClick(" + position + "): " + member);
            ThreadChecker.assertMainThread();
            showMemberMenu(member);
        }
    };

    /**
     * Share clicks are only logged. Display toggles hand the visibility change to a
     * BackgroundTask2 started for each matching item.
     */
    private ChannelListAdapter.ChannelListener channelListener = new ChannelListAdapter.ChannelListener() {
        @Override
        public void onShareClick(ChannelListAdapter adapter, View itemView, int position, ChannelInfo channel) {
            Logger.debug(TAG, "onChannelShareClick(" + position + "): " + channel);
            ThreadChecker.assertMainThread();
        }

        @Override
        public void onDisplayEnabledChanged(final ChannelInfo channel, final FNSwitch itemView, final boolean enabled) {
            Logger.debug(TAG, "onChannelDisplayEnabled(" + enabled + "): " + channel);
            ThreadChecker.assertMainThread();

            // Items are matched with equals on their channel, and items whose channel is null are
            // skipped. Each matching item starts its own task, so a channel listed twice would be
            // updated twice.
            for (final ChannelItem channelItem : channelItems) {
                if (channelItem.channel != null && channelItem.channel.equals(channel)) {
                    (new BackgroundTask2(new BackgroundTask() {
                        @Override
                        public void run() {
                            group.setChannelVisible(channelItem.channel, enabled);
                        }
                    })).start();
                }
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ThreadChecker.assertMainThread();

            // One listener serves all three lists, so the list that is currently visible decides
            // how the position is read. Function items go to the callback, which starts them on
            // the map.
            if (functionGrid.getVisibility() == View.VISIBLE) {
                FunctionItem item = functionAdapter.getItem(position);
                Logger.debug(TAG, "onItemClick(" + position + "): " + item.type);
                if (callback != null) callback.onFunctionSelected(item.type);
            } else if (memberList.getVisibility() == View.VISIBLE) {
                SharingResult result = memberAdapter.getItem(position);
                Logger.debug(TAG, "onItemClick(" + position + "): " + result.point);

                MemberDialog dialog = new MemberDialog(context, host);
                dialog.show(anchorView, result.point, new MemberDialog.OnMemberActionListener() {
                    @Override
                    public void onMemberAction(Member member) {
                        closeDrawer();
                    }
                });
            }
        }
    };

    /**
     * Sends the role change for one member. The callback first closes the loading dialog opened by
     * the confirm step, then shows a success or failure dialog. On success it fires
     * onMembersChanged; the rows here change only when setMembers is called again.
     */
    private void changeMemberRole(Member member, GroupRoles.MemberStatus role) {
        GroupApi.setMemberRole(group, member, role, new RoleChangeCallback<Group, Member>() {
            @Override
            public void onComplete(ApiError error, Group result, Member object) {
                ThreadChecker.assertMainThread();
                hideLoading();
                {
                    if (error == null) {
                        DialogHelper.showMessageDialog(context,
                                activity.getResources().getString(R.string.group_edit_role_title),
                                activity.getResources().getString(R.string.msg_group_edit_role_successfully));
                        callback.onMembersChanged();
                    } else {
                        DialogHelper.showResolvedDialog(context,
                                activity.getResources().getString(R.string.msg_group_edit_role_failed),
                                error);
                    }
                }
            }

        });
    }

    /**
     * Fills the shared placeholder for the member or channel page. Any other tab leaves it
     * untouched, so the branches for those pages hide it themselves.
     */
    private void updateEmptyView(boolean isEmpty, Tab tab) {
        switch (tab) {
            case TAB_MEMBERS:
                if (isEmpty) {
                    GroupRoles.GroupType groupType = group.getGroupType();
                    GroupRoles.MemberStatus selfRole = group.getSelfRole();
                    // The add-member link shows for owners and administrators of a CLOSED group,
                    // or for any role in a SECRET group. Example: the owner of an OPEN group sees
                    // the title but no link.
                    boolean hasApproverAuthority = ((groupType == GroupRoles.GroupType.CLOSED) && ((selfRole == GroupRoles.MemberStatus.ADMINISTRATOR) || (selfRole == GroupRoles.MemberStatus.OWNER))) || (groupType == GroupRoles.GroupType.SECRET);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyIcon.setImageResource(R.drawable.empty_com_memberlist);
                    emptyTitleText.setText(R.string.title_group_member_list_empty);
                    emptySubtitleText.setText(R.string.subtitle_group_member_list_empty);
                    emptySubtitleText.setVisibility(hasApproverAuthority ? View.VISIBLE : View.GONE);
                    emptySubtitleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    emptySubtitleText.getPaint().setAntiAlias(true);
                    // The listener is replaced on every call, so the link always acts for the page
                    // that drew the placeholder last.
                    emptySubtitleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeDrawer();
                            AddMemberFragment.newInstance(false, group);
                        }
                    });
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
            case TAB_CHANNEL:
                if (isEmpty) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyIcon.setImageResource(R.drawable.empty_functionlist_channel);
                    emptyTitleText.setText(R.string.title_group_channel_list_empty);
                    emptySubtitleText.setText(R.string.subtitle_group_channel_list_empty);
                    emptySubtitleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    emptySubtitleText.getPaint().setAntiAlias(true);
                    // The channel link closes the drawer and opens the home screen for the default
                    // group taken from settings.
                    emptySubtitleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeDrawer();
                            HomeFragment.newInstance(true, SettingsHelper.getInstance().getDefaultGroup(), false, false);
                        }
                    });
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The three role confirmations differ only in their message and target role. Confirm shows the
     * loading dialog before the request, and changeMemberRole's callback hides it; cancel only
     * dismisses.
     */
    private void confirmAssignAdmin(final Member member) {
        ThreadChecker.assertMainThread();

        final String message = activity.getString(R.string.group_edit_role_admin);
        new FNAlertDialog(activity, 3)
                .setTitleText(activity.getString(R.string.dialog_are_you_sure))
                .setContentText(message)
                .setCancelText(activity.getString(R.string.dialog_cancel))
                .setConfirmText(activity.getString(R.string.confirm_yes))
                .showCancelButton(true)
                .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog dialog) {
                        dialog.dismiss();
                        showLoading();
                        changeMemberRole(member, GroupRoles.MemberStatus.ADMINISTRATOR);
                    }
                }).show();
    }

    /**
     * Same flow as confirmAssignAdmin, with MEMBER as the target role.
     */
    private void confirmAssignMember(final Member member) {
        ThreadChecker.assertMainThread();

        final String message = activity.getString(R.string.group_edit_role_member);
        new FNAlertDialog(activity, 3)
                .setTitleText(activity.getString(R.string.dialog_are_you_sure))
                .setContentText(message)
                .setCancelText(activity.getString(R.string.dialog_cancel))
                .setConfirmText(activity.getString(R.string.confirm_yes))
                .showCancelButton(true)
                .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog dialog) {
                        dialog.dismiss();
                        showLoading();
                        changeMemberRole(member, GroupRoles.MemberStatus.MEMBER);
                    }
                }).show();
    }

    /**
     * Same flow as confirmAssignAdmin, with OWNER as the target role.
     */
    private void confirmAssignOwner(final Member member) {
        ThreadChecker.assertMainThread();

        final String message = activity.getString(R.string.group_edit_role_owner);
        new FNAlertDialog(activity, 3)
                .setTitleText(activity.getString(R.string.dialog_are_you_sure))
                .setContentText(message)
                .setCancelText(activity.getString(R.string.dialog_cancel))
                .setConfirmText(activity.getString(R.string.confirm_yes))
                .showCancelButton(true)
                .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog dialog) {
                        dialog.dismiss();
                        showLoading();
                        changeMemberRole(member, GroupRoles.MemberStatus.OWNER);
                    }
                }).show();
    }

    /**
     * Removes the member from the group. Its callback mirrors changeMemberRole: close the loading
     * dialog, report the outcome, and fire onMembersChanged only on success.
     */
    private void kickMember(final Member member) {
        GroupApi.removeMember(group, member, new KickCallback<Group, Member>() {
            @Override
            public void onComplete(ApiError error, Group result, Member object) {
                ThreadChecker.assertMainThread();
                hideLoading();
                if (error == null) {
                    DialogHelper.showMessageDialog(context,
                            activity.getResources().getString(R.string.group_kick_member_title),
                            activity.getResources().getString(R.string.msg_group_kick_member_successfully));
                    callback.onMembersChanged();
                } else {
                    DialogHelper.showResolvedDialog(context,
                            activity.getResources().getString(R.string.msg_group_kick_member_failed),
                            error);
                }
            }
        });
    }

    private void confirmKickMember(final Member member) {
        ThreadChecker.assertMainThread();

        // Every ${MEMBER} in the message template is replaced with the member's name.
        final String message = activity.getString(R.string.alert_kick_member_confirm_message).replace("${MEMBER}", member.getName());
        new FNAlertDialog(activity, 3)
                .setTitleText(activity.getString(R.string.dialog_are_you_sure))
                .setContentText(message)
                .setCancelText(activity.getString(R.string.dialog_cancel))
                .setConfirmText(activity.getString(R.string.confirm_remove))
                .showCancelButton(true)
                .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog dialog) {
                        dialog.dismiss();
                        showLoading();
                        kickMember(member);
                    }
                }).show();
    }

    /**
     * Fixed tiles in grid order: dashcam, draw line, then search location, each with its label and
     * icon. The grid has three columns, so all of them fill one row.
     */
    private ArrayList<FunctionItem> buildFunctionItems() {
        ThreadChecker.assertMainThread();

        ArrayList<FunctionItem> list = new ArrayList<>();

        list.add(new FunctionItem(FunctionType.FUNCTION_DASHCAM, "行車紀錄器", R.drawable.group_dashcam));

        list.add(new FunctionItem(FunctionType.FUNCTION_DRAW_LINE, "畫路線", R.drawable.group_drawline));

        list.add(new FunctionItem(FunctionType.FUNCTION_SEARCH_LOCATION, "搜尋地點", R.drawable.group_searchloctaion));

        return list;
    }

    /**
     * Bottom sheet of role actions for one member, enabled by the caller's own role. Only an owner
     * may assign owner, administrator or member, while an owner or administrator may remove.
     * Disabled rows are drawn in dw_gray6 and ignore taps, leaving the sheet open. Enabled rows
     * close it and open the matching confirmation.
     */
    private void showMemberMenu(final Member member) {
        final Dialog dialog = new Dialog(context, R.style.BottomDialog);
        View selectView = LayoutInflater.from(context).inflate(R.layout.dialog_assign_member_role, null);

        GroupRoles.MemberStatus role = group.getSelfRole();
        final boolean ownerEnabled = (role == GroupRoles.MemberStatus.OWNER);
        final boolean adminEnabled = (role == GroupRoles.MemberStatus.OWNER);
        final boolean memberEnabled = (role == GroupRoles.MemberStatus.OWNER);
        final boolean removeMemberEnabled = (role == GroupRoles.MemberStatus.OWNER || role == GroupRoles.MemberStatus.ADMINISTRATOR);

        host.scaleView(selectView);
        dialog.setContentView(selectView);

        final TextView assignOwner = selectView.findViewById(R.id.txt_assign_owner);
        final TextView assignAdmin = selectView.findViewById(R.id.txt_assign_admin);
        final TextView assignMember = selectView.findViewById(R.id.txt_assign_member);
        final TextView kickOut = selectView.findViewById(R.id.txt_kick_out);
        final TextView cancel = selectView.findViewById(R.id.txt_cancel);

        assignOwner.setTextColor(activity.getResources().getColor((ownerEnabled ? R.color.dw_gray3 : R.color.dw_gray6)));
        assignAdmin.setTextColor(activity.getResources().getColor((adminEnabled ? R.color.dw_gray3 : R.color.dw_gray6)));
        assignMember.setTextColor(activity.getResources().getColor((memberEnabled ? R.color.dw_gray3 : R.color.dw_gray6)));
        kickOut.setTextColor(activity.getResources().getColor((removeMemberEnabled ? R.color.dw_gray3 : R.color.dw_gray6)));

        // Stretches the sheet to the full display width.
        ViewGroup.LayoutParams params = selectView.getLayoutParams();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        params.width = metrics.widthPixels;
        selectView.setLayoutParams(params);

        // Anchors the window to the bottom edge with the sheet animation; a tap outside cancels
        // it.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialogWindow.setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();

        assignOwner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                if (ownerEnabled) {
                    dialog.dismiss();

                    confirmAssignOwner(member);
                }
            }
        });

        assignAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                if (adminEnabled) {
                    dialog.dismiss();

                    confirmAssignAdmin(member);
                }
            }
        });

        assignMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                if (memberEnabled) {
                    dialog.dismiss();

                    confirmAssignMember(member);
                }
            }
        });

        kickOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                if (removeMemberEnabled) {
                    dialog.dismiss();

                    confirmKickMember(member);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.assertMainThread();
                dialog.dismiss();
            }
        });

    }

    /**
     * Recomputes which pages and action rows show from the group type, the caller's role and
     * currentTab, then styles the type badge. It runs on every bind and after every tab switch.
     */
    private void refreshGroupType() {
        com.alrivel.doweing.challenge.GroupType groupType = group.getGroupType();
        GroupRoles.MemberStatus selfRole = group.getSelfRole();

        // The member page hides only when a CHANNEL group is viewed by someone who is neither
        // owner nor administrator. Example: CHANNEL with MEMBER gives false, while CHANNEL with
        // OWNER, or any OPEN group, gives true.
        boolean memberEnabled = !(selfRole != GroupRoles.MemberStatus.OWNER && selfRole != GroupRoles.MemberStatus.ADMINISTRATOR && groupType == GroupRoles.GroupType.CHANNEL);
        boolean approvedEnabled = (groupType == GroupRoles.GroupType.CLOSED) && ((selfRole == GroupRoles.MemberStatus.OWNER) || (selfRole == GroupRoles.MemberStatus.ADMINISTRATOR));
        boolean addMemberEnabled = ((groupType == GroupRoles.GroupType.CLOSED) && ((selfRole == GroupRoles.MemberStatus.OWNER) || (selfRole == GroupRoles.MemberStatus.ADMINISTRATOR)) || groupType == GroupRoles.GroupType.SECRET);
        // Share link applies to CLOSED, OPEN and CHANNEL groups, never to SECRET ones.
        boolean shareLinkEnabled = (groupType == GroupRoles.GroupType.CLOSED || groupType == GroupRoles.GroupType.OPEN || groupType == GroupRoles.GroupType.CHANNEL);

        memberLayout.setVisibility(memberEnabled ? View.VISIBLE : View.GONE);
        // CHANNEL groups hide the channel page for every role.
        channelLayout.setVisibility(groupType == GroupRoles.GroupType.CHANNEL ? View.GONE: View.VISIBLE);
        approveMemberLayout.setVisibility((currentTab == Tab.TAB_MEMBERS) && approvedEnabled ? View.VISIBLE : View.GONE);
        addMemberLayout.setVisibility((currentTab == Tab.TAB_MEMBERS) && addMemberEnabled ? View.VISIBLE : View.GONE);
        shareLinkLayout.setVisibility((currentTab == Tab.TAB_MEMBERS) && shareLinkEnabled ? View.VISIBLE : View.GONE);

        // OPEN and CLOSED get the primary colour and the open background; SECRET and CHANNEL get
        // the danger colour and the security background; any other type hides the badge.
        switch (groupType) {
            case OPEN:
                groupTypeLayout.setVisibility(View.VISIBLE);
                groupTypeText.setTextColor(activity.getResources().getColor(R.color.dw_primary));
                groupTypeText.setText(R.string.group_type_public_title);
                groupTypeBgText.setBackgroundResource(R.drawable.open_closed_group_bg);
                break;
            case CLOSED:
                groupTypeLayout.setVisibility(View.VISIBLE);
                groupTypeText.setTextColor(activity.getResources().getColor(R.color.dw_primary));
                groupTypeText.setText(R.string.group_type_closed_title);
                groupTypeBgText.setBackgroundResource(R.drawable.open_closed_group_bg);
                break;
            case SECRET:
                groupTypeLayout.setVisibility(View.VISIBLE);
                groupTypeText.setTextColor(activity.getResources().getColor(R.color.dw_danger));
                groupTypeText.setText(R.string.group_type_private_title);
                groupTypeBgText.setBackgroundResource(R.drawable.security_group_bg);
                break;
            case CHANNEL:
                groupTypeLayout.setVisibility(View.VISIBLE);
                groupTypeText.setTextColor(activity.getResources().getColor(R.color.dw_danger));
                groupTypeText.setText(R.string.channel_official_title);
                groupTypeBgText.setBackgroundResource(R.drawable.security_group_bg);
                break;
            default:
                groupTypeLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A second call while a dialog is up does nothing, so overlapping requests share one dialog.
     * hideLoading clears the field, so the next call creates a fresh one.
     */
    private void showLoading() {
        ThreadChecker.assertMainThread();
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialogHelper(context);
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        ThreadChecker.assertMainThread();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Looks up every drawer view from the fragment's root at once, so the fragment's view, drawer
     * and activity must already exist; requireActivity throws otherwise. bindGroup has to follow
     * before the drawer is used.
     */
    public GroupView(BaseFragment fragment, View anchorView, AutoScaler host) {
        context = fragment.getContext();
        activity = fragment.requireActivity();
        this.anchorView = anchorView;
        this.host = host;

        drawerLayout = fragment.getDrawerLayout();

        View rootView = fragment.getRootView();
        // A clickable root consumes touches that land between its children instead of letting them
        // reach views underneath.
        rootView.setClickable(true);

        groupAvatar = (FNCropImageView) rootView.findViewById(R.id.group_avatar);
        functionTabIcon = (ImageView) rootView.findViewById(R.id.img_group_function);
        memberTabIcon = (ImageView) rootView.findViewById(R.id.img_group_member);
        groupNameText = (TextView) rootView.findViewById(R.id.group_name);
        memberTabText = (TextView) rootView.findViewById(R.id.text_group_member);
        TextView addMemberText = (TextView) rootView.findViewById(R.id.text_group_addmember);
        sharingTabText = (TextView) rootView.findViewById(R.id.text_group_sharing);
        channelTabText = (TextView) rootView.findViewById(R.id.text_group_channel);
        TextView bulletinText = (TextView) rootView.findViewById(R.id.text_group_bulletin_board);
        functionGrid = (FNGridView) rootView.findViewById(R.id.gridview_group_function);
        memberList = (FNListView) rootView.findViewById(R.id.listview_group_member);
        channelList = (FNListView) rootView.findViewById(R.id.listview_group_channel);
        settingIcon = (ImageView) rootView.findViewById(R.id.group_setting);
        addMemberLayout = (LinearLayout) rootView.findViewById(R.id.ll_group_addmember);
        approveMemberLayout = (LinearLayout) rootView.findViewById(R.id.ll_group_approvemember);
        shareLinkLayout = (LinearLayout) rootView.findViewById(R.id.ll_group_share_link);
        addMemberIcon = (ImageView) rootView.findViewById(R.id.img_group_addmember);
        sharingTabIcon = (ImageView) rootView.findViewById(R.id.img_group_sharing);
        channelTabIcon = (ImageView) rootView.findViewById(R.id.img_group_channel);
        bulletinBoardIcon = (ImageView) rootView.findViewById(R.id.img_group_bulletin_board);
        newApproveIcon = (ImageView) rootView.findViewById(R.id.img_new_approve);
        sharingPanel = (GroupSharingControlPanel) rootView.findViewById(R.id.group_sharing_control_panel);
        emptyView = rootView.findViewById(R.id.view_empty);
        emptyIcon = (ImageView) rootView.findViewById(R.id.img_empty_icon);
        emptyTitleText = (TextView) rootView.findViewById(R.id.txt_empty_title);
        emptySubtitleText = (TextView) rootView.findViewById(R.id.txt_empty_subtitle);
        LinearLayout functionLayout = (LinearLayout) rootView.findViewById(R.id.ll_group_function);
        memberLayout = (LinearLayout) rootView.findViewById(R.id.ll_group_member);
        channelLayout = (LinearLayout) rootView.findViewById(R.id.ll_group_channel);
        LinearLayout sharingLayout = (LinearLayout) rootView.findViewById(R.id.ll_group_sharing);
        LinearLayout bulletinBoardLayout = (LinearLayout) rootView.findViewById(R.id.ll_group_bulletin_board);
        groupTypeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_group_type);
        groupTypeText = (TextView) rootView.findViewById(R.id.txt_group_type);
        groupTypeBgText = (TextView) rootView.findViewById(R.id.txt_group_type_bg);

        groupAvatar.setCircleClip(0.5f, 0.5f, 0.5f, Path.Direction.CW);

        // Ties the tick chain to the panel's window. On attach the chain restarts if the panel is
        // visible and active; on detach pending ticks are dropped, so no message reaches a
        // detached panel.
        sharingPanel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                refreshHandler.removeMessages(0);
                if (sharingPanel.getVisibility() == View.VISIBLE && sharingPanel.isActive()) {
                    refreshHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                refreshHandler.removeMessages(0);
            }
        });

        // function
        functionAdapter = new FunctionAdapter(fragment.getContext(), buildFunctionItems(), host);
        functionGrid.setNumColumns(3);
        functionGrid.setAdapter(functionAdapter);
        // Cache colour 0 and a transparent selector leave the items as drawn, with no pressed
        // highlight; the same settings recur for both lists below.
        functionGrid.setCacheColorHint(0);
        functionGrid.setSelector(R.color.transparent);
        functionGrid.setDividerHeight(0);
        functionGrid.setOnItemClickListener(itemClickListener);

        // member list
        memberAdapter = new MemberListAdapter(fragment.getContext(), memberItems, host);
        memberAdapter.setMoreClickListener(memberMoreListener);
        memberList.setAdapter(memberAdapter);
        memberList.setCacheColorHint(0);
        memberList.setSelector(R.color.transparent);
        memberList.setDividerHeight(0);
        memberList.setOnItemClickListener(itemClickListener);

        // channel list
        channelAdapter = new ChannelListAdapter(fragment.getContext(), channelItems, host);
        channelAdapter.setChannelListener(channelListener);
        channelList.setAdapter(channelAdapter);
        channelList.setCacheColorHint(0);
        channelList.setSelector(R.color.transparent);
        channelList.setDividerHeight(0);
        channelList.setOnItemClickListener(itemClickListener);

        // The header, the tab icons and the action rows all share tabClickListener.
        groupNameText.setOnClickListener(tabClickListener);
        groupAvatar.setOnClickListener(tabClickListener);
        functionTabIcon.setOnClickListener(tabClickListener);
        memberTabIcon.setOnClickListener(tabClickListener);
        sharingTabIcon.setOnClickListener(tabClickListener);
        channelTabIcon.setOnClickListener(tabClickListener);
        settingIcon.setOnClickListener(tabClickListener);
        addMemberLayout.setOnClickListener(tabClickListener);
        shareLinkLayout.setOnClickListener(tabClickListener);
        approveMemberLayout.setOnClickListener(tabClickListener);
        bulletinBoardIcon.setOnClickListener(tabClickListener);

        // setDrawerListener replaces any listener already set on this drawer layout.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Re-decides the placeholder with the same thresholds as the tab handler, since
                // the lists may have changed while the drawer was closed.
                if (currentTab.equals(Tab.TAB_MEMBERS)) {
                    updateEmptyView(memberItems.size() > 3 ? false : true, Tab.TAB_MEMBERS);
                } else if (currentTab.equals(Tab.TAB_CHANNEL)) {
                    updateEmptyView(channelItems.size() > 1 ? false : true, Tab.TAB_CHANNEL);
                }

                if (callback != null) {
                    callback.onDrawerOpened();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (callback != null) {
                    // Gathers the channel of every item, including the leading one setChannels
                    // adds, and reports it on each close when a callback is set, whether or not
                    // anything changed.
                    ArrayList<Group> channels = new ArrayList<>();
                    if (channelItems != null) {
                        for (ChannelItem item : channelItems) {
                            channels.add(item.channel);
                        }
                    }
                    callback.onChannelsChanged(channels);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    public void closeDrawer() {
        ThreadChecker.assertMainThread();
        drawerLayout.closeDrawers();
    }

    /**
     * Guide step 1 points at the add-member icon and step 2 at the channel tab icon; any other
     * number shows nothing. The trailing arguments are passed to guideHelper unchanged.
     */
    public void showGuide(int serialNumber) {
        if (activity == null) return;

        if (addMemberIcon != null && serialNumber == 1) {
            guideHelper.showGuide(activity, addMemberIcon, 4, 1);
        } else if (channelTabIcon != null && serialNumber == 2) {
            guideHelper.showGuide(activity, channelTabIcon, 4, 2);
        }
    }

    /**
     * Reuses the tab handler so a programmatic switch looks the same as a tap, then opens the
     * drawer. TAB_BULLETIN_BOARD has no case and only opens the drawer; a null tab does nothing at
     * all.
     */
    public void selectTab(Tab tab) {
        ThreadChecker.assertMainThread();
        if (tab != null) {
            switch (tab) {
                case TAB_FUNCTION:
                    tabClickListener.onClick(functionTabIcon);
                    break;
                case TAB_MEMBERS:
                    tabClickListener.onClick(memberTabIcon);
                    break;
                case TAB_SHARING:
                    tabClickListener.onClick(sharingTabIcon);
                    break;
                case TAB_CHANNEL:
                    tabClickListener.onClick(channelTabIcon);
                    break;
            }

            drawerLayout.openDrawer(GravityCompat.END);
        }
    }

    public void setCallback(GroupCallback cb) {
        callback = cb;
    }

    /**
     * Must run before setMembers, channel toggles or any tab tap, since those read group. When the
     * group has no avatar, or the loader reports it could not display it, the guest image is shown
     * instead.
     */
    public void bindGroup(GroupInfo groupInfo, Group group) {
        ThreadChecker.assertMainThread();

        this.groupInfo = groupInfo;
        this.group = group;

        groupNameText.setText(group.getName());

        Certificate avatar = group.getAvatar();
        if (avatar == null || !imageLoader.displayItem(avatar, groupAvatar)) {
            groupAvatar.setImageResource(R.drawable.group_avatar_guest);
        }

        sharingPanel.bind(activity, group);

        refreshGroupType();

        memberAdapter.setGroup(group);

        channelAdapter.setGroup(group);
    }

    /**
     * Takes effect at the next setMembers call; rows already built keep their old placement.
     */
    public void setSelfMember(Member self) {
        selfMember = self;
    }

    /**
     * Rebuilds memberItems from scratch: online members first in the given order, except that the
     * caller moves to the top; then offline members in the given order; a header goes before each
     * section. Trace with self A online, B offline and C online: [A], then [A,B], then [A,C,B].
     * The offline header at index 2 and the online header at 0 then give [online, A, C, offline,
     * B].
     */
    public void setMembers(Collection<Member> members) {
        ThreadChecker.assertMainThread();

        memberItems.clear();

        int onlineIndex = 0;
        ArrayList<Long> onlineMemberIds = accountManager.getMemberIds(group);

        for (Member member : members) {
            long memberId = member.getId();
            boolean isOnline = onlineMemberIds.contains(member.getId());
            if (isOnline) {
                // Distance in metres from this device to the member. It stays 0 when either
                // location is unknown; the caller's own row uses -1 instead.
                float distance = 0;
                GeoPoint point = member.getLocation();
                Location location = locationProvider.getLastKnownLocation();
                float[] results = new float[1];
                if (point != null && location != null) {
                    Location.distanceBetween(point.getLatitude(), point.getLongitude(), location.getLatitude(), location.getLongitude(), results);
                    distance = results[0];
                }

                if (selfMember != null && selfMember.getId() == memberId) {
                    memberItems.add(0, new SharingResult(member, true, -1, false));
                } else {
                    memberItems.add(onlineIndex, new SharingResult(member, true, distance, false));
                }
                onlineIndex++;
            } else {
                memberItems.add(new SharingResult(member, false, 0, false));
            }
        }

        // onlineIndex counts online members, so the offline header lands right after them. It is
        // inserted before the online header so that index is still valid.
        memberItems.add(onlineIndex, new SharingResult(context.getString(R.string.group_member_offline_title)));
        memberItems.add(0, new SharingResult(context.getString(R.string.group_member_online_title)));

        if (memberList.getVisibility() == View.VISIBLE) {
            memberAdapter.notifyDataSetChanged();
        }

        // When the sharing page is showing, it is refreshed too and its tick chain restarted.
        if (sharingPanel.getVisibility() == View.VISIBLE) {
            sharingPanel.refresh();
            refreshHandler.removeMessages(0);
            if (sharingPanel.isActive()) {
                refreshHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    public void setNewApproveVisible(boolean isNew) {
        newApproveIcon.setVisibility(isNew ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the channel rows. The string-built item always goes first, so empty input still
     * leaves one row, which the tab and drawer handlers treat as no channels.
     */
    public void setChannels(Collection<Group> channels) {
        ThreadChecker.assertMainThread();

        channelItems.clear();
        for (Group channel : channels) {
            channelItems.add(new ChannelItem(channel, false));
        }

        channelItems.add(0, new ChannelItem(context.getString(R.string.text_new)));

        if (channelList.getVisibility() == View.VISIBLE) {
            channelAdapter.notifyDataSetChanged();
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.END);
    }

    /**
     * Returns true when the press closed the drawer, meaning the caller should stop handling it;
     * false leaves the back press to the caller.
     */
    public boolean handleBackPress() {
        ThreadChecker.assertMainThread();

        if (isDrawerOpen()) {
            closeDrawer();
            return true;
        }

        return false;
    }

    /**
     * Opens on the END side, the same side isDrawerOpen checks.
     */
    public void openDrawer() {
        ThreadChecker.assertMainThread();
        drawerLayout.openDrawer(GravityCompat.END);
    }

    // The screens name these drawer operations in their own words.

    public boolean isMenuShown() {
        return isDrawerOpen();
    }

    public boolean isShowing() {
        return isDrawerOpen();
    }

    /**
     * The guide steps shown from here point into the drawer, so it is active while open.
     */
    public boolean isActive() {
        return isDrawerOpen();
    }

    public void showMenu() {
        openDrawer();
    }

    public void show() {
        openDrawer();
    }

    public void hideMenu() {
        closeDrawer();
    }

    public void hide() {
        closeDrawer();
    }

    /**
     * Same result as handleBackPress: true means the press was consumed.
     */
    public boolean onBackPressed() {
        return handleBackPress();
    }

    public boolean handleBack() {
        return handleBackPress();
    }

    public void showTab(Tab tab) {
        selectTab(tab);
    }

    /**
     * Moves the drawer guide to the given step, as showGuide.
     */
    public void setState(int serialNumber) {
        showGuide(serialNumber);
    }

    /**
     * Alias of bindGroup, with the same precondition of running before the drawer is used.
     */
    public void setGroup(GroupInfo groupInfo, Group group) {
        bindGroup(groupInfo, group);
    }

    /**
     * Every group object is a Group, whatever type the caller holds it under.
     */
    public void bind(GroupInfo groupInfo, Group3 group) {
        bindGroup(groupInfo, (Group) group);
    }

    /**
     * Alias of setSelfMember; it changes placement only from the next setMembers call.
     */
    public void setUserMember(Member self) {
        setSelfMember(self);
    }
}
