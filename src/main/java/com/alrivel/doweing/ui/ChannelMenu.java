/*
 * Searches open groups, closed groups and channels by a typed keyword, lists the matches, and
 * joins the one chosen from a row's options sheet. Each edit of the keyword starts a query through
 * ChannelRepository, and the shared searchCallback replaces the list with the answer. A successful
 * join searches again. The view can be destroyed and made again while this screen is covered, so
 * the keyword and the results live in fields and are put back into the new views.
 */
package com.alrivel.doweing.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.challenge.callback.ChannelSubscribeCallback;
import com.alrivel.doweing.challenge.callback.ResultCallback2;
import com.alrivel.doweing.groupmap.GroupOptionsMenu;
import com.alrivel.doweing.home.GroupRowAdapter;
import com.alrivel.doweing.model.filter.GroupFilter;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNActionBar;

import java.util.ArrayList;

/**
 * The home "+" screen: finds groups and channels by a keyword and joins the one picked, through
 * its options sheet.
 */
public class ChannelMenu extends BaseFragment {

    /**
     * Set by show before the navigator adds the screen, and passed to every repository call.
     */
    private GroupInfo groupInfo;
    /**
     * Kept across view rebuilds so the input is refilled and the same search runs again.
     */
    private String keyword = "";
    /**
     * Outlives the view, so a rebuilt list shows the last results before the new query answers.
     */
    private final ArrayList<Group2> groups = new ArrayList<>();
    private GroupRowAdapter adapter;
    private TextView emptyText;
    private AutoScaler scaler;

    /**
     * One callback for every query. Answers that come after onDestroyView find adapter null and
     * are dropped. An error keeps the previous list.
     */
    private final ResultCallback2<GroupInfo> searchCallback = new ResultCallback2<GroupInfo>() {
        @Override
        public void onResult(ApiError error, GroupInfo user, ArrayList<Group2> result) {
            ThreadChecker.checkMainThread();
            if (error != null || adapter == null) {
                return;
            }
            groups.clear();
            groups.addAll(result);
            adapter.setGroups(groups);
            // The no-match text shows only when the query answered with an empty list.
            emptyText.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
        }
    };

    public static void show(GroupInfo groupInfo, boolean replaceRoot) {
        ChannelMenu fragment = new ChannelMenu();
        fragment.groupInfo = groupInfo;
        FragmentNavigator.getInstance().show(fragment, replaceRoot);
    }

    private void search() {
        GroupFilter.GroupFilterBuilder builder = new GroupFilter.GroupFilterBuilder();
        builder.setTypes(GroupType.OPEN, GroupType.CLOSED, GroupType.CHANNEL);
        // A blank input sends no keyword at all, rather than a one-element array.
        builder.setKeywords(keyword.isEmpty() ? new String[]{} : new String[]{keyword});
        ChannelRepository.queryGroups(groupInfo, builder.build(), searchCallback);
    }

    /**
     * The callback can arrive after the screen is gone, so isAdded is checked first;
     * requireContext would throw once the screen is detached.
     */
    private void join(final Group group) {
        ChannelRepository.subscribe(groupInfo, group, new ChannelSubscribeCallback<GroupInfo, Group>() {
            @Override
            public void onResult(ApiError error, GroupInfo user, Group joined) {
                ThreadChecker.checkMainThread();
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    DialogHelper.showSuccess(requireContext(), getString(R.string.alert_reminder_title),
                            getString(R.string.dialog_channel_subscribed));
                    // Runs the current keyword again so the list reflects the join.
                    search();
                } else {
                    DialogHelper.showError(requireContext(), getString(R.string.alert_reminder_title), error);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        scaler = new AutoScaler(requireContext(), 1080, 1920, 0);

        FNActionBar actionBar = getActionBar();
        // The action bar is shared by every screen, so whatever the previous screen set is cleared
        // before this screen configures it.
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkMainThread();
                // Goes through the Back dispatch, so an override of onBackPressed still runs
                // before the screen closes.
                onBackPressed();
            }
        });
        actionBar.setTitle(getString(R.string.label_search_groups), Gravity.CENTER, null);
        actionBar.show();

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        EditText keywordInput = new EditText(requireContext());
        keywordInput.setSingleLine(true);
        keywordInput.setHint(R.string.label_search_groups);
        keywordInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
        // Set before the watcher is added, so restoring the keyword starts no search; the first
        // search runs at the end of onCreateView.
        keywordInput.setText(keyword);
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so "  ab " searches "ab". Every edit starts a new query.
                keyword = s.toString().trim();
                search();
            }
        });
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputParams.setMargins(48, 24, 48, 24);
        layout.addView(keywordInput, inputParams);

        emptyText = new TextView(requireContext());
        emptyText.setText(R.string.label_no_matching_groups);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setPadding(0, 48, 0, 48);
        emptyText.setVisibility(View.GONE);
        layout.addView(emptyText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // A new adapter for each view, handed the kept results.
        adapter = new GroupRowAdapter(requireContext(), scaler);
        adapter.setGroups(groups);
        ListView listView = new ListView(requireContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupOptionsMenu menu = new GroupOptionsMenu(requireActivity(), scaler);
                menu.show(view, (Group) adapter.getItem(position), new GroupOptionsMenu.GroupOptionListener() {
                    @Override
                    public void onGroupOptionSelected(Group group) {
                        join(group);
                    }
                });
            }
        });
        // Height 0 with weight 1 lets the list take all the space left below the input and the
        // no-match text.
        layout.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Runs once every child is in the layout.
        scaler.scale(layout);
        search();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // searchCallback checks adapter for null, so late answers never touch the destroyed views.
        // groups and keyword stay for when the view is made again.
        adapter = null;
        emptyText = null;
    }
}
