/*
 * Shows a searchable list of groups from which the user picks targets for a pin, route or drawing,
 * then sends one share request per picked group. show() sets the current user, group query,
 * initial rows and shared item before the fragment is created. onCreate wraps those rows in the
 * adapter, and onCreateView wires the list, search box and confirm button. Each search keystroke
 * runs a group query whose callback refills and re-sorts the rows. The selection listener keeps
 * selectedCount and the button's look in step with checked rows, and the confirm click uses that
 * count to know when every share callback has returned.
 */
package com.alrivel.doweing.fragment.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.fragment.group.item.GroupItem;
import com.alrivel.doweing.fragment.group.item.SharingListAdapter;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.DrawingShareApi;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.RealmBackedCache;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.callback.PointShareCallback;
import com.alrivel.doweing.challenge.callback.ResultCallback;
import com.alrivel.doweing.challenge.callback.ResultCallback2;
import com.alrivel.doweing.challenge.callback.RouteCreateCallback;
import com.alrivel.doweing.model.filter.GroupFilter;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.model.type.MemberRole;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNListView;
import com.alrivel.doweing.widget.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupSharingFragment extends BaseFragment {

    private static final String TAG = GroupSharingFragment.class.getSimpleName();

    private AutoScaler screenScaler;
    private FNListView groupListView;
    private View emptyView;
    private View searchEmptyView;
    private EditText searchEditText;
    private TextView confirmButton;

    /**
     * Built in onCreate over the groupItems list as it stands then, so rows must be refilled in
     * that list rather than replaced by a new one.
     */
    private SharingListAdapter groupAdapter;
    /**
     * Raw result of the last successful group query, including the current user's own entry, which
     * groupItems leaves out.
     */
    private ArrayList<Group2> groups = new ArrayList<>();
    /**
     * Rows shown in the list; starts as the list handed to show() and is cleared and refilled in
     * place by groupsCallback.
     */
    private ArrayList<GroupItem> groupItems = new ArrayList<>();
    private GroupInfo groupQuery;
    private Group2 currentUser;

    /**
     * Recomputed by the selection listener; the confirm click reads it both to choose between
     * sharing and closing and as the number of callbacks to wait for.
     */
    private int selectedCount = 0;
    /**
     * Null means no search is active, which makes refreshGroupsView use the plain empty view
     * instead of the search-empty one.
     */
    private String searchKeyword = null;

    /**
     * Its runtime type (Pin, Route or Drawing) picks which share API the confirm click calls; any
     * other type sends nothing.
     */
    private RealmBackedCache shareSource;


    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ThreadChecker.checkMainThread();

                    GroupItem gi = groupItems.get(position);
                }
            };

    private ResultCallback2<GroupInfo> groupsCallback = new ResultCallback2<GroupInfo>() {
        @Override
        public void onResult(ApiError error, GroupInfo stats, ArrayList<Group2> result) {
            ThreadChecker.checkMainThread();

            // Query responses can arrive after the fragment is detached, when requireContext() and
            // the views are no longer usable, so late results are dropped.
            if (!GroupSharingFragment.this.isAdded()) {
                return;
            }

            if (error == null) {
                groups.clear();
                groups.addAll(result);
                // Cleared and refilled instead of reassigned so the adapter built in onCreate
                // keeps seeing the same list.
                groupItems.clear();
                for (Group2 g : result) {
                    // Rows are built from the query result by id, skipping the current user's
                    // entry, and each new row is created with false.
                    if (g.getId() != currentUser.getId()) {
                        groupItems.add(new GroupItem(g, false));
                    }
                }
                refreshGroupsView();
                // Passing null only triggers a recount over the rebuilt rows so the confirm button
                // matches the new selection state; the listener ignores its argument.
                selectionListener.onSelectionChanged(null);
            } else {
                // On error the previous rows and empty views stay as they were.
                ToastHelper.makeText(requireContext(), error.message, Toast.LENGTH_SHORT).show();
            }

        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text becomes null so clearing the box returns to the unfiltered query and the
            // plain empty view; typing "a", "ab", then deleting both sends "a", "ab", "a", null.
            String searchText = null;
            if (searchEditText.getText() != null && searchEditText.getText().length() > 0) {
                searchText = searchEditText.getText().toString();
            }

            // Each change issues its own query; results land in groupsCallback, which reads
            // searchKeyword at response time.
            searchGroups(searchText);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private SharingListAdapter.SelectionListener selectionListener =
            new SharingListAdapter.SelectionListener() {
                @Override
                public void onSelectionChanged(GroupItem item) {

                    // Recounted from scratch over every adapter row rather than adjusted by the
                    // changed item, so the count cannot drift after the list is rebuilt.
                    selectedCount = 0;

                    for (GroupItem groupItem : groupAdapter.getItems()) {

                        if (groupItem.selected) {
                            selectedCount++;
                        }
                    }

                    // With at least one row checked the button becomes a solid confirm button;
                    // with none it turns into a lighter cancel button, matching the click handler
                    // closing without sharing.
                    if (selectedCount > 0) {
                        confirmButton.setBackgroundColor(
                                getResources().getColor(R.color.dw_primary));
                        confirmButton.setTextColor(
                                getResources().getColor(R.color.dw_white));
                        confirmButton.setText(R.string.confirm_confirm);
                    } else {
                        confirmButton.setBackgroundColor(
                                getResources().getColor(R.color.dw_primary_light));
                        confirmButton.setTextColor(
                                getResources().getColor(R.color.dw_primary));
                        confirmButton.setText(R.string.confirm_cancel);
                    }
                }
            };

    /**
     * Fields are assigned directly instead of through arguments, so they must be set here before
     * the navigator creates the view; onCreate relies on groupItems already being the passed list.
     */
    public static void show(Group2 currentUser,
                            GroupInfo query,
                            boolean replaceRoot,
                            ArrayList<GroupItem> passedItems,
                            RealmBackedCache shareSrc) {
        final GroupSharingFragment fragment = new GroupSharingFragment();
        fragment.currentUser = currentUser;
        fragment.groupQuery = query;
        fragment.groupItems = passedItems;
        fragment.shareSource = shareSrc;

        FragmentNavigator.getInstance().showFragment(fragment, replaceRoot);
    }

    private void searchGroups(String keyword) {
        // Stored before the query so buildGroupFilter and the later refreshGroupsView both see the
        // new keyword.
        searchKeyword = keyword;
        ChannelRepository.queryGroups(groupQuery, buildGroupFilter(), groupsCallback);

    }

    private GroupFilter buildGroupFilter() {

        GroupFilter.GroupFilterBuilder builder = new GroupFilter.GroupFilterBuilder();
        builder.setTypes(GroupType.OPEN, GroupType.CLOSED, GroupType.SECRET);
        // A null keyword yields an empty keyword array, so the query then filters only by the
        // three group types.
        builder.setKeywords(searchKeyword != null ? new String[]{searchKeyword} : new String[]{});

        return builder.build();
    }

    private void refreshGroupsView() {

        ThreadChecker.checkMainThread();

        ThreadChecker.Logger logger = ThreadChecker.newLogger();

        {
            // Newest first, then pending requests, then invitations, then by name
            Collections.sort(groupItems, new Comparator<GroupItem>() {
                @Override
                public int compare(GroupItem lhs, GroupItem rhs) {
                    if (lhs.group == null || rhs.group == null) {
                        return 0;
                    }
                    // A missing update time counts as 0, placing such groups after any group with
                    // a time.
                    long lmts = 0, rmts = 0;
                    if (rhs.group.getUpdatedAt() != null) {
                        rmts = rhs.group.getUpdatedAt();
                    }
                    if (lhs.group.getUpdatedAt() != null) {
                        lmts = lhs.group.getUpdatedAt();
                    }
                    // Arguments are reversed for descending order: lhs at 200 and rhs at 100 give
                    // Long.compare(100, 200) = -1, so the newer lhs sorts first.
                    int re = Long.compare(rmts, lmts);

                    // Role tie-breaks apply only when update times are equal; if either side is
                    // EXPECTANT that rule decides before the INVITEE check is reached.
                    boolean le = lhs.group.getRole() == MemberRole.EXPECTANT || rhs.group.getRole() == MemberRole.EXPECTANT;
                    boolean li = lhs.group.getRole() == MemberRole.INVITEE || rhs.group.getRole() == MemberRole.INVITEE;
                    if (re != 0) {
                        return re;
                    } else if (le) {
                        return lhs.group.getRole() == rhs.group.getRole() ? 0 : lhs.group.getRole() == MemberRole.EXPECTANT ? -1 : 1;
                    } else if (li) {
                        return lhs.group.getRole() == rhs.group.getRole() ? 0 : lhs.group.getRole() == MemberRole.INVITEE ? -1 : 1;
                    } else {
                        return lhs.group.getName().compareTo(rhs.group.getName());
                    }
                }
            });
            // Sorting happens in the list the adapter holds, so only a data-changed notification
            // is needed to redraw.
            groupAdapter.notifyDataSetChanged();
        }

        // The list handed over by GroupSharePopup starts with its row without a group; a search
        // result has none. Only rows with a group count.
        boolean empty = true;
        for (GroupItem item : groupItems) {
            if (item.group != null) empty = false;
        }
        // Exactly one empty view can show: the plain one when browsing, the search one when a
        // keyword is active, and neither when a row with a group exists.
        if (searchKeyword == null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            searchEmptyView.setVisibility(View.GONE);
        } else {
            searchEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        logger.log(TAG, "refreshGroupsView");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reference layout size 1080 by 1920 used by scale() on the inflated root below.
        screenScaler = new AutoScaler(requireContext(), 1080, 1920, 0);
        // Needs groupItems already set by show(); the adapter reports selection changes back
        // through selectionListener.
        groupAdapter = new SharingListAdapter(requireContext(), groupItems, selectionListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setTitle(getString(R.string.title_select_share_groups), Gravity.CENTER, null);
        actionBar.setLeftButton(R.drawable.btn_nav_x_close_black, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ThreadChecker.checkMainThread();

                // The close button leaves without sending anything, whatever rows are checked.
                close();
            }
        });
        actionBar.show();

        View rootView = inflater.inflate(R.layout.fragment_group_sharing_list, container, false);
        screenScaler.scale(rootView);

        groupListView = rootView.findViewById(R.id.lv_groups);
        emptyView = rootView.findViewById(R.id.group_empty);
        searchEmptyView = rootView.findViewById(R.id.search_group_empty);
        searchEditText = rootView.findViewById(R.id.et_search);
        confirmButton = rootView.findViewById(R.id.txt_button);

        // Transparent cache hint and selector with no dividers leave row highlighting and spacing
        // to the row layouts.
        groupListView.setCacheColorHint(0);
        groupListView.setSelector(R.color.transparent);
        groupListView.setDividerHeight(0);
        groupListView.setOnItemClickListener(itemClickListener);

        groupListView.setAdapter(groupAdapter);

        // Added after the adapter is attached because every text change immediately runs a query
        // whose callback refreshes the list.
        searchEditText.addTextChangedListener(searchWatcher);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending share requests and successful shares, updated from the callbacks
                final int[] countDown = new int[]{selectedCount};
                // Counts are held in one-element arrays because the anonymous callbacks below can
                // only capture effectively final variables but must update them.
                final int[] success = new int[]{0};

                // With nothing selected the button shows cancel and simply closes.
                if (selectedCount > 0) {
                    for (GroupItem item : groupAdapter.getItems()) {
                        // Only selected rows of type TYPE_NONE are shared; the countdown still
                        // starts from selectedCount, so closing waits for that many callbacks.
                        if (item.selected &&
                                (item.type.equals(GroupItem.ItemType.TYPE_NONE))) {
                            if (shareSource != null) {
                                // The share API is chosen by the shared item's runtime type; all
                                // three callbacks follow the same count-down and close sequence.
                                if (shareSource instanceof Pin) {
                                    PointShareApi.share((Pin) shareSource,
                                            item.group,
                                            new PointShareCallback<Group2>() {
                                                @Override
                                                public void onResult(ApiError error, Group2 group, Pin pin) {
                                                    if (!GroupSharingFragment.this.isAdded()) {
                                                        return;
                                                    }
                                                    // Decremented for success and failure alike so the
                                                    // dialog closes once every request has answered; a
                                                    // detached fragment returns before counting.
                                                    countDown[0]--;

                                                    if (error == null) {
                                                        success[0]++;
                                                    } else {
                                                        ToastHelper.makeText(requireContext(),
                                                                getString(R.string.msg_share_point_fail) + "(" + error.message + ")",
                                                                Toast.LENGTH_SHORT).show();
                                                    }

                                                    // Example: three groups selected, one fails; after
                                                    // the third callback countDown is 0 and success is
                                                    // 2, so one failure toast and a success toast with
                                                    // ${NUM} replaced by 2 appear before closing.
                                                    if (countDown[0] <= 0) {
                                                        // When every request failed only the failure toasts
                                                        // are shown before closing.
                                                        if (success[0] > 0) {
                                                            int successNum = success[0];
                                                            ToastHelper.makeText(requireContext(),
                                                                    getString(R.string.msg_share_point_success).replace("${NUM}", String.valueOf(successNum)),
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                        close();
                                                    }
                                                }
                                            });
                                } else if (shareSource instanceof Route) {
                                    // Same counting as the pin branch, with route-specific
                                    // messages.
                                    RouteShareApi.share((Route) shareSource,
                                            item.group,
                                            new RouteCreateCallback<Group2>() {
                                                @Override
                                                public void onResult(ApiError error, Group2 group, Route route) {
                                                    if (!GroupSharingFragment.this.isAdded()) {
                                                        return;
                                                    }
                                                    countDown[0]--;


                                                    if (error == null) {
                                                        success[0]++;
                                                    } else {
                                                        ToastHelper.makeText(requireContext(),
                                                                getString(R.string.msg_share_route_fail) + "(" + error.message + ")",
                                                                Toast.LENGTH_SHORT).show();
                                                    }

                                                    if (countDown[0] <= 0) {
                                                        int successNum = success[0];
                                                        if (successNum > 0) {
                                                            ToastHelper.makeText(requireContext(),
                                                                    getString(R.string.msg_share_route_success).replace("${NUM}", String.valueOf(successNum)),
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                        close();
                                                    }
                                                }
                                            });
                                } else if (shareSource instanceof Drawing) {
                                    // Same counting as the pin branch, with drawing-specific
                                    // messages.
                                    DrawingShareApi.share((Drawing) shareSource,
                                            item.group,
                                            new ResultCallback<Group2>() {
                                                @Override
                                                public void onResult(ApiError error, Group2 group, Drawing resource) {
                                                    if (!GroupSharingFragment.this.isAdded()) {
                                                        return;
                                                    }
                                                    countDown[0]--;

                                                    if (error == null) {
                                                        success[0]++;
                                                    } else {
                                                        ToastHelper.makeText(requireContext(),
                                                                getString(R.string.msg_share_drawing_fail) + "(" + error.message + ")",
                                                                Toast.LENGTH_SHORT).show();
                                                    }

                                                    if (countDown[0] <= 0) {
                                                        int successNum = success[0];
                                                        if (successNum > 0) {
                                                            ToastHelper.makeText(requireContext(),
                                                                    getString(R.string.msg_share_drawing_success).replace("${NUM}", String.valueOf(successNum)),
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                        close();
                                                    }
                                                }
                                            });
                                }
                            }
                        }
                    }
                } else {
                    close();
                }
            }
        });

        // Draws the rows handed in by show() and sets the empty views; no query is made until the
        // search text changes.
        refreshGroupsView();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
