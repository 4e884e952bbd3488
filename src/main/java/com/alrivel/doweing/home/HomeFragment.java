/*
 * Runs the app's main screen: a three-page ViewPager (channel page, group list, personal center)
 * tied to a TabLayout whose tabs use custom icon-and-title views. An action bar is rebuilt for
 * whichever tab is selected. When handleIntent is set, onCreate reads the activity's launch
 * intent, either push extras or an ACTION_VIEW link, into pending id fields. setupViewPager hands
 * those ids to the child pages, and hasPendingAction opens the group list page. Child pages report
 * their selected group or channel through listener fields, which drive the action bar's start
 * button and a confirm-then-subscribe flow. A guide overlay moves through the tab views and the
 * first action-bar end image, following the cache manager's guide step for group 1.
 */
package com.alrivel.doweing.home;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupRepository;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.MapGroup;
import com.alrivel.doweing.challenge.callback.ChannelResultCallback;
import com.alrivel.doweing.challenge.callback.ChannelSubscribeCallback;
import com.alrivel.doweing.challenge.callback.GroupResultCallback;
import com.alrivel.doweing.fragment.group.GroupMapFragment;
import com.alrivel.doweing.cache.CacheManager;
import com.alrivel.doweing.guide.event.EventListener;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.ChannelMenu;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.groupmap.ChannelFragment;
import com.alrivel.doweing.groupmap.GroupOptionsMenu;
import com.alrivel.doweing.ui.home.adapter.MainPagerAdapter;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment registers itself as a ViewPager page listener in bindViews, so scroll-state changes
 * reach onPageScrollStateChanged. newInstance sets channelInfo and the intent flags directly on
 * the instance before it is shown.
 */
public class HomeFragment
        extends BaseFragment
        implements ViewPager.OnPageChangeListener
{

    // Project event manager
    private CacheManager eventManager = CacheManager.getInstance();

    // Launch setting
    private boolean handleIntent = false;
    /**
     * Set by the second newInstance overload or by handleLaunchIntent when a push or link names
     * something to open. onCreateView then switches the pager to page 1, the group list.
     */
    private boolean hasPendingAction = false;
    /**
     * Set only for a "message.created" push, and only after the group's "id" parses.
     * setupViewPager passes it to both list pages through setPendingMessage.
     */
    private boolean hasPendingMessage = false;
    /**
     * Boxed Longs, so null means "not given". setupViewPager forwards only the non-null ids. Their
     * values come from push extras or from link path segments.
     */
    private Long groupId = null;
    private Long pointId = null;
    private Long routeId = null;
    private Long drawingId = null;
    private Long postId = null;
    /**
     * challengeId and missionId are handed only to the channel page. The group list never receives
     * them.
     */
    private Long challengeId = null;
    private Long missionId = null;

    // Current select group and channel
    private Group selectedGroup = null;
    /**
     * Last values reported by the channel and group-list listeners. When either is non-null, tabs
     * 0 and 1 get a start button that opens the group map, preferring the channel. Both are cast
     * to MapGroup at that point.
     */
    private Group selectedChannel = null;

    /**
     * Set by newInstance before the fragment is shown. It is passed to every child page, the map,
     * the channel menu and the subscribe call. onCreateView calls reload() on it first thing, so
     * it must be set by then.
     */
    private GroupInfo channelInfo;

    // Layout
    private View rootView;
    /**
     * Created in onCreate with a 1080 by 1920 reference size. It scales the inflated layout, each
     * tab view and the options menus, so onCreate must run before any of them.
     */
    private AutoScaler viewFitter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Captured in bindViews from the root view's context, for use by createTabView.
     */
    private LayoutInflater inflater;

    // Group List, Channel and Personal page
    private GroupListFragment groupListFragment;
    /**
     * Child pages built once in setupViewPager. They are null until then, which is why the scroll
     * and refresh callbacks check them.
     */
    private ChannelFragment channelFragment;
    private PersonalCenterFragment middle;
    private MainPagerAdapter pagerAdapter;
    /**
     * Page order is fixed: 0 is the channel page, 1 the group list, 2 the personal center. The tab
     * arrays below, setupActionBar, showGuideOverlay, onPageScrollStateChanged and the
     * setCurrentItem(1) calls all rely on this order.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * The three resource arrays are indexed by tab position and must have one entry per page.
     * setupTabs loops over tabTitleResIds.length.
     */
    private int[] tabIconResIds = {
            R.drawable.icon_tabbar_channel,
            R.drawable.icon_tabbar_home,
            R.drawable.icon_tabbar_percenter,
    };
    private int[] tabSelectedIconResIds = {
            R.drawable.icon_tabbar_channel_selected,
            R.drawable.icon_tabbar_home_selected,
            R.drawable.icon_tabbar_percenter_selected,
    };
    private int[] tabTitleResIds = {
            R.string.title_channel,
            R.string.title_group_list,
            R.string.title_personal_center,
    };

    /**
     * Options on a group open a menu anchored at rootView, and choosing an option leads to
     * confirmSubscribe. An update stores the group and rebuilds the action bar, so the start
     * button can appear.
     */
    private GroupListFragment.GroupListListener groupListener = new GroupListFragment.GroupListListener()
    {
        @Override
        public void onGroupOptions(Group group)
        {
            GroupOptionsMenu menu = new GroupOptionsMenu(requireActivity(), viewFitter);
            menu.show(rootView, group, new GroupOptionsMenu.GroupOptionListener()
            {
                @Override
                public void onGroupOptionSelected(Group group)
                {
                    confirmSubscribe(group);
                }

            });
        }

        @Override
        public void onGroupUpdated(Group group)
        {
            selectedGroup = group;
            // The bar is rebuilt for the currently selected tab rather than a fixed one, so it
            // matches whatever page is showing.
            setupActionBar(tabLayout.getSelectedTabPosition());
        }
    };

    /**
     * Mirrors groupListener for the channel page: options lead to confirmSubscribe, and an update
     * stores the channel and rebuilds the bar.
     */
    private ChannelFragment.ChannelListener channelListener = new ChannelFragment.ChannelListener()
    {
        @Override
        public void onChannelOptions(Group channel)
        {
            GroupOptionsMenu menu = new GroupOptionsMenu(requireActivity(), viewFitter);
            menu.show(rootView, channel, new GroupOptionsMenu.GroupOptionListener()
            {
                @Override
                public void onGroupOptionSelected(Group channel)
                {
                    confirmSubscribe(channel);
                }
            });
        }

        @Override
        public void onChannelUpdated(Group channel)
        {
            selectedChannel = channel;
            setupActionBar(tabLayout.getSelectedTabPosition());
        }
    };

    /**
     * Registered only between onResume and onPause. An event for group 1 re-runs showGuideOverlay
     * so the next guide step can appear. The event number itself is not read.
     */
    private EventListener refreshListener = new EventListener()
    {
        @Override
        public void onEvent(int group, final int event)
        {
            if (group == 1)
            {
                showGuideOverlay();
            }
        }
    };


    private void bindViews(View view)
    {
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Registers this fragment for scroll-state callbacks. setupViewPager adds a second
        // listener that keeps the tabs in step.
        viewPager.addOnPageChangeListener(this);
        this.inflater = LayoutInflater.from(view.getContext());
    }

    /**
     * Builds one tab view for position 0 to 2, using the selected or normal icon as the image
     * background and the title from tabTitleResIds. Because it inflates with a null parent, the
     * root's layout params are not applied. It needs inflater from bindViews and viewFitter from
     * onCreate.
     */
    private View createTabView(int position, boolean selected)
    {
        View view = inflater.inflate(R.layout.tab_item_main, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.tab_imageview);
        TextView textView = (TextView) view.findViewById(R.id.tab_textview);

        imageView.setBackgroundResource(selected ? tabSelectedIconResIds[position]
                : tabIconResIds[position]);
        textView.setText(getString(tabTitleResIds[position]));
        viewFitter.scale(view);

        return view;
    }

    /**
     * Rebuilds the shared action bar for a tab position: 0 channel, 1 group list, 2 personal
     * center. Any other value leaves the bar as it was. It returns early when the fragment is
     * detached, because getString and getActionBar need an attached fragment. onCreateView calls
     * it with 0 before the layout is inflated, which works because case 0 never touches tabLayout
     * or viewPager.
     */
    private void setupActionBar(int position)
    {
        if (!isAdded())
        {
            return;
        }

        FNActionBar actionbar = getActionBar();
        switch (position)
        {
            case 0:
                actionbar.setTitle(getString(R.string.title_channel), Gravity.CENTER, null);
                actionbar.clearEndImages();

                // The start button is shown only once a listener has reported a group or channel.
                // Otherwise it is hidden.
                if (selectedChannel != null || selectedGroup != null)
                {
                    getActionBar().setStartButton(true, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            ThreadChecker.check();
                            if (selectedChannel != null)
                            {
                                // The channel wins when both are set. The remaining options are
                                // passed as false and null.
                                com.alrivel.doweing.groupmap.GroupMapFragment.openGroupMap(false, channelInfo, (MapGroup) selectedChannel,
                                        false, false, null, null, null, null,
                                        null, null);
                            }
                            else if (selectedGroup != null)
                            {
                                GroupMapFragment.show(false, channelInfo, (MapGroup) selectedGroup,
                                        false, false, null, null, null, null, null);
                            }
                        }
                    });
                }
                else
                {
                    getActionBar().setStartButton(false, null);
                }
                break;
            case 1:
                actionbar.setTitle(getString(R.string.title_group_list), Gravity.CENTER, null);
                getActionBar().clearEndImages();

                // Unlike tab 0, this case has no branch that hides the start button, so the button
                // keeps whatever state the bar already had when nothing is selected.
                if (selectedChannel != null || selectedGroup != null)
                {
                    getActionBar().setStartButton(true, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            ThreadChecker.check();
                            if (selectedChannel != null)
                            {
                                com.alrivel.doweing.groupmap.GroupMapFragment.openGroupMap(false, channelInfo, (MapGroup) selectedChannel,
                                        false, false, null, null, null, null,
                                        null, null);
                            }
                            else if (selectedGroup != null)
                            {
                                GroupMapFragment.show(false, channelInfo, (MapGroup) selectedGroup,
                                        false, false, null, null, null, null, null);
                            }
                        }
                    });
                }
                // This plus image opens the channel menu for channelInfo. It is the only end image
                // added in this method, and guide step 3 anchors on it.
                actionbar.addEndImage(R.drawable.btn_com_plus_more, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ThreadChecker.check();
                        ChannelMenu.show(channelInfo, false);
                    }
                });

                // Deferred to a later pass of the UI thread, so the end image just added is in
                // place when showGuideOverlay reads getEndImage.
                actionbar.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showGuideOverlay();
                    }
                });

                break;
            case 2:
                // Tab 2's bar title uses a different string from tabTitleResIds[2].
                actionbar.setTitle(getString(R.string.user_account_title), Gravity.CENTER, null);
                actionbar.clearEndImages();
                break;
        }
    }

    /**
     * Reads the launch intent in two independent passes: first the "type" extra of a push payload,
     * then an ACTION_VIEW URI. Matches only record ids and flags on fields, except a plain group
     * link, which fetches the group straight away. A JSONException is printed and keeps any fields
     * set before it was thrown. NumberFormatException and IndexOutOfBoundsException are left to
     * reach onCreate.
     */
    private void handleLaunchIntent(Intent intent)
    {
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            String type = bundle.getString("type");
            if (type == null)
            {
                // A bundle without "type" matches none of the push types below, and the
                // ACTION_VIEW data is still examined.
                type = "";
            }

            // The group and inviter extras only need to parse as JSON. No id is kept, only
            // hasPendingAction, so the screen just opens on the group list.
            if (type.equals("user.invited"))
            {
                if (bundle.containsKey("group") && bundle.containsKey("inviter"))
                {
                    try
                    {
                        JSONObject group = new JSONObject(bundle.getString("group"));
                        JSONObject inviter = new JSONObject(bundle.getString("inviter"));

                        hasPendingAction = true;
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (type.equals("message.created"))
            {
                // The group id comes from the group JSON's "id". hasPendingMessage is set only
                // after that parses. If "id" is missing, getLong throws, groupId stays null and
                // the message block below is skipped.
                if (bundle.containsKey("group") && bundle.containsKey("user"))
                {
                    try
                    {
                        JSONObject group = new JSONObject(bundle.getString("group"));
                        JSONObject user = new JSONObject(bundle.getString("user"));

                        hasPendingAction = true;
                        groupId = group.getLong("id");
                        hasPendingMessage = true;
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // The message extra's "resource_type" decides which id field receives
                    // "resource_id". Any other type leaves only the group id set.
                    if (groupId != null)
                    {
                        try
                        {

                            JSONObject message = new JSONObject(bundle.getString("message"));
                            String resource_type = message.getString("resource_type");
                            if (resource_type.equals("point"))
                            {
                                pointId = message.getLong("resource_id");
                            }
                            else if (resource_type.equals("route"))
                            {
                                routeId = message.getLong("resource_id");
                            }
                            else if (resource_type.equals("drawing"))
                            {
                                drawingId = message.getLong("resource_id");
                            }
                            else if (resource_type.equals("post"))
                            {
                                postId = message.getLong("resource_id");
                            }
                            else if (resource_type.equals("challenge"))
                            {
                                challengeId = message.getLong("resource_id");
                            }


                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else if (type.equals("comment.created"))
            {
                // All three extras must be present. The commentable's "type" chooses whether its
                // "id" becomes the point, post or challenge id. Other types keep only the group
                // id.
                if (bundle.containsKey("group") && bundle.containsKey("user")
                        && bundle.containsKey("commentable"))
                {
                    try
                    {
                        JSONObject group = new JSONObject(bundle.getString("group"));
                        JSONObject user = new JSONObject(bundle.getString("user"));
                        JSONObject commentable = new JSONObject(bundle.getString("commentable"));

                        hasPendingAction = true;
                        groupId = group.getLong("id");

                        String commentableType = commentable.getString("type");

                        switch (commentableType)
                        {
                            case "point":
                                pointId = commentable.getLong("id");
                                break;
                            case "post":
                                postId = commentable.getLong("id");
                                break;
                            case "challenge":
                                challengeId = commentable.getLong("id");
                                break;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (type.equals("auto_check_in"))
            {
                // Plain long extras, with -1 meaning "absent", and both must be present. The
                // locals shadow the fields, hence the this. prefix below.
                long groupId = bundle.getLong("group_id", -1);
                long pointId = bundle.getLong("pin_id", -1);
                if (groupId != -1 && pointId != -1)
                {
                    hasPendingAction = true;
                    this.groupId = groupId;
                    this.pointId = pointId;
                }

            }
            else if (type.equals("share_group"))
            {
                // Needs only the group id, with -1 again meaning "absent".
                long groupId = bundle.getLong("group_id", -1);
                if (groupId != -1)
                {
                    hasPendingAction = true;
                    this.groupId = groupId;
                }
            }
        }

        // This pass runs even when the extras matched, so a link can overwrite ids that were set
        // from extras.
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null)
        {
            String cleanData = data.toString();
            // The query string is cut at the last "?", so "x/groups/12/points/34?a=b" yields "34"
            // rather than "34?a=b".
            if (cleanData.contains("?"))
            {
                cleanData = cleanData.substring(0, cleanData.lastIndexOf("?"));
            }

            // Branch order matters: the first keyword found wins. contains is a substring test on
            // the whole string, so "points" anywhere, even inside another segment, selects this
            // branch ahead of routes, posts and the others.
            if (cleanData.contains("points") && cleanData.contains("groups"))
            {
                // The id is the segment right after its key. For "x/groups/12/points/34" this
                // gives groupId 12 and pointId 34. A key in the last segment throws
                // IndexOutOfBoundsException, and a non-numeric id throws NumberFormatException.
                // onCreate catches both, and the link is then ignored.
                List<String> dataSplit = new ArrayList<>(Arrays.asList(cleanData.split("/")));

                long pointId = -1;
                long groupId = -1;
                for (int i = 0; i < dataSplit.size(); i++)
                {
                    if (dataSplit.get(i).equals("groups"))
                    {
                        groupId = Long.parseLong(dataSplit.get(i + 1));
                    }
                    else if (dataSplit.get(i).equals("points"))
                    {
                        pointId = Long.parseLong(dataSplit.get(i + 1));
                    }
                }

                // The pending state is set only when both ids were found, with -1 standing for
                // "not found". If "groups" appears more than once, the last occurrence wins.
                if (groupId != -1 && pointId != -1)
                {
                    hasPendingAction = true;
                    this.groupId = groupId;
                    this.pointId = pointId;
                }
            }
            else if (cleanData.contains("routes") && cleanData.contains("groups"))
            {
                // Same pattern as the points branch. For example, "x/groups/12/routes/56" gives
                // groupId 12 and routeId 56.
                List<String> dataSplit = new ArrayList<>(Arrays.asList(cleanData.split("/")));

                long routeId = -1;
                long groupId = -1;
                for (int i = 0; i < dataSplit.size(); i++)
                {
                    if (dataSplit.get(i).equals("groups"))
                    {
                        groupId = Long.parseLong(dataSplit.get(i + 1));
                    }
                    else if (dataSplit.get(i).equals("routes"))
                    {
                        routeId = Long.parseLong(dataSplit.get(i + 1));
                    }
                }

                if (groupId != -1 && routeId != -1)
                {
                    hasPendingAction = true;
                    this.groupId = groupId;
                    this.routeId = routeId;
                }
            }
            else if (cleanData.contains("posts") && cleanData.contains("groups"))
            {
                // Same pattern for post links. For example, "x/groups/12/posts/78" gives postId
                // 78.
                List<String> dataSplit = new ArrayList<>(Arrays.asList(cleanData.split("/")));

                long postId = -1;
                long groupId = -1;
                for (int i = 0; i < dataSplit.size(); i++)
                {
                    if (dataSplit.get(i).equals("groups"))
                    {
                        groupId = Long.parseLong(dataSplit.get(i + 1));
                    }
                    else if (dataSplit.get(i).equals("posts"))
                    {
                        postId = Long.parseLong(dataSplit.get(i + 1));
                    }
                }

                if (groupId != -1 && postId != -1)
                {
                    hasPendingAction = true;
                    this.groupId = groupId;
                    this.postId = postId;
                }
            }
            else if (cleanData.contains("challenges") && cleanData.contains("groups"))
            {
                // Same pattern for challenge links. The challenge id later reaches only the
                // channel page.
                List<String> dataSplit = new ArrayList<>(Arrays.asList(cleanData.split("/")));

                long challengeId = -1;
                long groupId = -1;
                for (int i = 0; i < dataSplit.size(); i++)
                {
                    if (dataSplit.get(i).equals("groups"))
                    {
                        groupId = Long.parseLong(dataSplit.get(i + 1));
                    }
                    else if (dataSplit.get(i).equals("challenges"))
                    {
                        challengeId = Long.parseLong(dataSplit.get(i + 1));
                    }
                }

                if (groupId != -1 && challengeId != -1)
                {
                    hasPendingAction = true;
                    this.groupId = groupId;
                    this.challengeId = challengeId;
                }
            }
            else if (cleanData.contains("missions") && cleanData.contains("groups"))
            {
                // Same pattern for mission links. Like challenges, the mission id reaches only the
                // channel page.
                List<String> dataSplit = new ArrayList<>(Arrays.asList(cleanData.split("/")));

                long missionId = -1;
                long groupId = -1;
                for (int i = 0; i < dataSplit.size(); i++)
                {
                    if (dataSplit.get(i).equals("groups"))
                    {
                        groupId = Long.parseLong(dataSplit.get(i + 1));
                    }
                    else if (dataSplit.get(i).equals("missions"))
                    {
                        missionId = Long.parseLong(dataSplit.get(i + 1));
                    }
                }

                if (groupId != -1 && missionId != -1)
                {
                    hasPendingAction = true;
                    this.groupId = groupId;
                    this.missionId = missionId;
                }
            }
            else if (cleanData.contains("groups"))
            {
                // Fallback for a link that has a groups segment but none of the resource keywords
                // checked above.
                List<String> dataSplit = new ArrayList<>(Arrays.asList(cleanData.split("/")));

                long groupId = -1;
                for (int i = 0; i < dataSplit.size(); i++)
                {
                    if (dataSplit.get(i).equals("groups"))
                    {
                        groupId = Long.parseLong(dataSplit.get(i + 1));
                    }
                }

                if (groupId != -1)
                {
                    // A plain group link is not stored as pending. The group is fetched and its
                    // options menu is offered right away. The reply is ignored if the fragment is
                    // no longer attached when it comes.
                    GroupApi.getGroup(groupId, new GroupResultCallback<Group>()
                    {
                        @Override
                        public void onResult(ApiError error, final Group group)
                        {
                            if (!isAdded())
                            {
                                return;
                            }

                            if (error == null)
                            {
                                // Offers the same options menu that the list pages use, so
                                // choosing an option leads to confirmSubscribe for the fetched
                                // group.
                                GroupOptionsMenu menu = new GroupOptionsMenu(requireActivity(), viewFitter);
                                menu.show(rootView, group, new GroupOptionsMenu.GroupOptionListener()
                                {
                                    @Override
                                    public void onGroupOptionSelected(Group group)
                                    {
                                        confirmSubscribe(group);
                                    }
                                });
                            }
                            else
                            {
                                // A failed fetch shows the "group does not exist" alert along with
                                // the API error.
                                DialogHelper.showError(requireContext(), getString(R.string.alert_group_not_exist), error);
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * Builds the fragment, sets its fields before handing it to the navigator, and shows it. The
     * fields are therefore in place before onCreate and onCreateView read them. Nothing is
     * returned.
     */
    public static void newInstance(boolean addToBackStack, final GroupInfo channelInfo, boolean handleIntent)
    {
        HomeFragment fragment = new HomeFragment();
        fragment.channelInfo = channelInfo;
        fragment.handleIntent = handleIntent;

        FragmentNavigator fragmentHelper = FragmentNavigator.getInstance();
        fragmentHelper.show(fragment, addToBackStack);
    }

    /**
     * Same as the overload above, but it also presets hasPendingAction. That opens the group list
     * page even when the intent sets nothing.
     */
    public static void newInstance(boolean addToBackStack, final GroupInfo channelInfo, boolean handleIntent, boolean hasPendingAction)
    {
        HomeFragment fragment = new HomeFragment();
        fragment.channelInfo = channelInfo;
        fragment.handleIntent = handleIntent;
        fragment.hasPendingAction = hasPendingAction;

        FragmentNavigator fragmentHelper = FragmentNavigator.getInstance();
        fragmentHelper.show(fragment, addToBackStack);
    }

    /**
     * Builds the child pages and adapter only once, guarded by the pagerAdapter null check. A new
     * view created for the same instance therefore reuses the same pages. The pending ids are
     * applied only on that first build. The adapter and tabs are reattached to the current
     * ViewPager and TabLayout on every call.
     */
    private void setupViewPager()
    {
        if(pagerAdapter == null) {
            channelFragment = new ChannelFragment();
            channelFragment.setGroupInfo(channelInfo);
            channelFragment.setListener(channelListener);
            channelFragment.setPendingMessage(hasPendingMessage);

            groupListFragment = new GroupListFragment();
            groupListFragment.setGroupInfo(channelInfo);
            groupListFragment.setListener(groupListener);
            groupListFragment.setPendingMessage(hasPendingMessage);

            if (groupId != null)
            {
                channelFragment.setGroupId(groupId);
                groupListFragment.setGroupId(groupId);
            }

            if (pointId != null)
            {
                channelFragment.setPointId(pointId);
                groupListFragment.setPointId(pointId);
            }

            if (routeId != null)
            {
                channelFragment.setRouteId(routeId);
                groupListFragment.setRouteId(routeId);
            }

            if (drawingId != null)
            {
                channelFragment.setDrawingId(drawingId);
                groupListFragment.setDrawingId(drawingId);
            }

            if (postId != null)
            {
                channelFragment.setPostId(postId);
                groupListFragment.setPostId(postId);
            }
            if (challengeId != null){
                channelFragment.setChallengeId(challengeId);
            }
            if (missionId != null){
                channelFragment.setMissionId(missionId);
            }

            middle = new PersonalCenterFragment();
            middle.setGroupInfo(channelInfo);

            fragments.clear();
            fragments.add(channelFragment);
            fragments.add(groupListFragment);
            fragments.add(middle);
            pagerAdapter = new MainPagerAdapter(getChildFragmentManager(), fragments);
        }

        // An offscreen limit equal to the page count, three, keeps all pages alive while swiping
        // between them.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(pagerAdapter);
        // The TabLayout listener makes tab selection follow swipes. setupWithViewPager creates the
        // tabs from the adapter, so setupTabs must run after this.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Needs the tabs created by setupWithViewPager, so it must run after setupViewPager. Tab 0
     * starts with its selected icon. Below, onTabReselected and onTabSelected set the selected icon,
     * onTabUnselected the normal one, and onTabSelected also rebuilds the action bar for that tab.
     */
    private void setupTabs()
    {
        // getTabAt(i) is non-null only while the adapter has at least as many pages as there are
        // titles.
        int count = tabTitleResIds.length;
        for (int i = 0; i < count; i++)
        {
            tabLayout.getTabAt(i).setCustomView(createTabView(i, i == 0));
        }

        // Called once the tab views exist, since guide steps 0 to 2 anchor on the tabs' custom
        // views.
        showGuideOverlay();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                View tabView = tab.getCustomView();
                ImageView tabImageView = (ImageView) tabView.findViewById(R.id.tab_imageview);
                tabImageView.setBackgroundResource(tabSelectedIconResIds[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                View tabView = tab.getCustomView();
                ImageView tabImageView = (ImageView) tabView.findViewById(R.id.tab_imageview);
                tabImageView.setBackgroundResource(tabIconResIds[tab.getPosition()]);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                View tabView = tab.getCustomView();
                ImageView tabImageView = (ImageView) tabView.findViewById(R.id.tab_imageview);
                tabImageView.setBackgroundResource(tabSelectedIconResIds[tab.getPosition()]);

                // Only a new selection rebuilds the action bar. Reselecting the current tab just
                // restores its icon.
                setupActionBar(tab.getPosition());
            }
        });
    }

    /**
     * Picks the anchor for the next group-1 guide from eventManager.getGuideStep(1). Step 0
     * anchors on tab 0, 1 on tab 1, 2 on tab 2 and 3 on the first action-bar end image, and 4 or
     * more shows nothing. source is the step plus one: step 2 with three tabs anchors on tab 2
     * with source 3. When the anchor is not present yet, nothing is shown. Later calls from
     * refreshListener or setupActionBar try again.
     */
    private void showGuideOverlay()
    {
        View itemView = null;
        int source = 0;

        int count = eventManager.getGuideStep(1);
        if (count < 1)
        {
            if (tabLayout.getTabCount() > 0)
            {
                itemView = tabLayout.getTabAt(0).getCustomView();
                source = 1;
            }
        }
        else if (count < 2)
        {
            if (tabLayout.getTabCount() > 1)
            {
                itemView = tabLayout.getTabAt(1).getCustomView();
                source = 2;
            }
        }
        else if (count < 3)
        {
            if (tabLayout.getTabCount() > 2)
            {
                itemView = tabLayout.getTabAt(2).getCustomView();
                source = 3;
            }
        }
        else if (count < 4)
        {
            // Only the group-list tab adds an end image, so step 3 can appear only while that
            // tab's bar is up.
            ArrayList<ImageView> imageViews = getActionBar().getEndImage();
            if (imageViews.size() > 0)
            {
                itemView = imageViews.get(0);
                source = 4;
            }
        }

        if (itemView != null)
        {
            eventManager.showGuide(requireActivity(), itemView, 1, source);
        }
    }


    //region Subscribe a group
    // ----------------------------------------------------------------------------------------------

    private void confirmSubscribe(final Group group)
    {
        ThreadChecker.check();
        // Cancel only dismisses the dialog. Confirm dismisses it first and then starts the
        // subscribe call.
        FNAlertDialog alert = new FNAlertDialog(requireActivity(), 0);

        alert.setTitleText(getString(R.string.dialog_are_you_sure));
        alert.setContentText(getString(R.string.dialog_subscribe_channel));
        alert.setCancelText(getString(R.string.dialog_cancel));
        alert.setConfirmText(getString(R.string.dialog_ok));
        alert.showCancelButton(true);
        alert.setCancelClickListener(new FNAlertDialog.OnSweetClickListener()
        {
            @Override
            public void onClick(FNAlertDialog sweetAlertDialog)
            {
                sweetAlertDialog.dismiss();
            }
        });
        alert.setConfirmClickListener(new FNAlertDialog.OnSweetClickListener()
        {
            @Override
            public void onClick(FNAlertDialog sweetAlertDialog)
            {
                sweetAlertDialog.dismiss();
                subscribeChannel(group);
            }
        });
        alert.show();
    }

    /**
     * Subscribes the group under channelInfo and branches on the member status of the group passed
     * in, not on the returned userChannel. On success it refreshes both list pages and shows a
     * dialog whose button scrolls the channel page to the group. EXPECTANT then switches to the
     * group list, and EMPTY stops there. On error, EMPTY shows the not-exist alert, and any other
     * status shows an already-a-member warning. Both paths can fall through to the group map.
     */
    private void subscribeChannel(final Group group)
    {
        ChannelRepository.subscribe(channelInfo, group, new ChannelSubscribeCallback<GroupInfo, Group>()
        {
            @Override
            public void onResult(ApiError error, GroupInfo channel, Group userChannel)
            {
                ThreadChecker.check();
                // The reply can arrive after the fragment has left the screen, and requireContext
                // would then throw, so the reply is dropped.
                if (!isAdded())
                {
                    return;
                }

                if (error == null)
                {
                    groupListFragment.refresh();
                    channelFragment.refresh();
                    DialogHelper.showSuccess(requireContext(), getString(R.string.alert_reminder_title), getString(R.string.dialog_channel_subscribed), new FNAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog)
                        {
                            channelFragment.scrollToChannel(group.getId());
                            sweetAlertDialog.dismiss();
                        }
                    });


                    // EXPECTANT sends the user to page 1, the group list, instead of opening the
                    // map.
                    if (group.getMemberStatus() == GroupRoles.MemberStatus.EXPECTANT)
                    {
                        viewPager.setCurrentItem(1);
                        return;
                    }
                    else if (group.getMemberStatus() == GroupRoles.MemberStatus.EMPTY)
                    {
                        return;
                    }
                }
                else
                {
                    if (group.getMemberStatus() == GroupRoles.MemberStatus.EMPTY)
                    {
                        DialogHelper.showError(requireContext(), getString(R.string.alert_group_not_exist), error);
                        return;
                    }
                    else
                    {
                        DialogHelper.showWarning(requireContext(), getString(R.string.alert_reminder_title), getString(R.string.alert_already_a_member_message));
                    }
                }

                // Reached after a success with a status other than EXPECTANT or EMPTY, or after an
                // error for a group that is not EMPTY. The cast requires the group to be a
                // MapGroup.
                GroupMapFragment.show(false, channelInfo, (MapGroup) group, false, false, null, null, null, null, null);
            }
        });
    }

    // ----------------------------------------------------------------------------------------------
    //endregion


    //region Callback Methods
    // ----------------------------------------------------------------------------------------------

    @Override
    public void onPageSelected(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    /**
     * The argument is the scroll state, despite its name. 0 equals ViewPager.SCROLL_STATE_IDLE, so
     * this runs when a swipe settles. It tells the channel page (0) or the group list (1) that it
     * is now the settled page. The personal page gets no call.
     */
    @Override
    public void onPageScrollStateChanged(int position)
    {
        if (position == 0)
        {
            int current = viewPager.getCurrentItem();

            if (current == 0 && channelFragment != null)
            {
                channelFragment.onPageSettled();
                return;
            }

            if (current == 1 && groupListFragment != null)
            {
                groupListFragment.onPageSettled();
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    //endregion

    @Override
    public void onPushMessage(com.google.firebase.messaging.RemoteMessage remoteMessage)
    {
        // Forwards the push only to child pages that are BaseFragments and are resumed. The local
        // list shadows the fragments field and comes from the child fragment manager.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments)
        {
            if (fragment instanceof BaseFragment && fragment.isResumed())
            {
                ((BaseFragment) fragment).onPushMessage(remoteMessage);
            }
        }
    }

    //region State Table
    // ----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Init scaling helper
        viewFitter = new AutoScaler(requireContext(), 1080, 1920, 0);

        // Handle push notification or deep link
        if (handleIntent)
        {
            // Intent parsing runs once, in onCreate, and only when newInstance set handleIntent.
            Intent intent = requireActivity().getIntent();
            if (intent != null)
            {
                // A bad link is caught here, so the screen still opens. Any state taken from the
                // extras before the link pass is kept.
                try
                {
                    handleLaunchIntent(intent);
                }
                catch (NumberFormatException | IndexOutOfBoundsException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // channelInfo is reloaded before any bar, page or callback uses it, so it must already be
        // set.
        channelInfo.reload();
        // Forces portrait, calling setRequestedOrientation only when the current request differs.
        if(requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The drawer stays locked closed while this screen is built.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Setup main aciton bar
        FNActionBar actionbar = getActionBar();
        // The bar is reset before tab 0's layout is applied. On the first view neither selection
        // is set, so the start button starts hidden.
        actionbar.reset();
        actionbar.setCoverMode(false);
        actionbar.setAllowIndicatorShown(true);
        setupActionBar(0);
        actionbar.show();

        // Inflate and bind views
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        rootView = view;
        viewFitter.scale(view);
        bindViews(view);

        // Setup Fragment View Pager
        setupViewPager();

        // Setup tabs
        setupTabs();

        // Done after setupTabs, so the tab selection listener is already registered when the pager
        // moves to the group list.
        if (hasPendingAction)
        {
            viewPager.setCurrentItem(1);
        }

        // On a successful refresh, the same channelInfo is passed again to the group list and
        // personal pages. The channel page is not updated here. The reply is dropped once the
        // fragment is detached.
        ChannelRepository.refresh(channelInfo, new ChannelResultCallback<GroupInfo>()
        {
            @Override
            public void onResult(ApiError error, GroupInfo object)
            {
                ThreadChecker.check();
                if (!isAdded())
                {
                    return;
                }

                if (error == null)
                {

                    if(groupListFragment != null){
                        groupListFragment.setGroupInfo(channelInfo);
                    }
                    if(middle != null){
                        middle.setGroupInfo(channelInfo);
                    }
                }
            }
        });

        GroupRepository.sync();

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with onResume, so guide events are handled only while the screen is resumed.
        eventManager.removeListener(refreshListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Added on every resume and removed on every pause, so the listener is registered only
        // while the screen is in the foreground.
        eventManager.addListener(refreshListener);
    }

    // ----------------------------------------------------------------------------------------------
    //endregion
}
