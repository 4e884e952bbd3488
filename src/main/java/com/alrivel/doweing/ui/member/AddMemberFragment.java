/*
 * Builds in code a screen with a search field above a scrolling list, and fills the list with
 * users who can still be added to the group. loadUsers asks GroupApi.loadCached for the group's
 * members, then loads users through UserApi for SettingsHelper's current group, keeping those
 * whose id is not an owner, administrator or member id. refreshList redraws the rows from that
 * list on every change of the search text. A tap calls addMember, which subscribes the user and,
 * on success, drops them from the list and redraws. onDestroyView clears the view fields, so the
 * asynchronous callbacks check them before touching the layout.
 */
package com.alrivel.doweing.ui.member;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.challenge.Contact;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.challenge.SettingsHelper;
import com.alrivel.doweing.challenge.UserApi;
import com.alrivel.doweing.challenge.callback.ChannelSubscribeCallback;
import com.alrivel.doweing.challenge.callback.ContactListCallback;
import com.alrivel.doweing.challenge.callback.CurrentGroup;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNActionBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Adds users to a group: the users who are not yet members, narrowed by the text typed above the
 * list. Tapping a user adds them to the group and takes them off the list.
 */
public class AddMemberFragment extends BaseFragment {

    /**
     * Set only by newInstance and not stored in the fragment's arguments, so it is null if the
     * fragment is created any other way.
     */
    private Group group;
    private AutoScaler scaler;
    /**
     * Candidates left after the member filter but before the search filter. refreshList reads this
     * list and addMember removes from it.
     */
    private final ArrayList<GroupInfo> users = new ArrayList<>();
    private EditText searchInput;
    private LinearLayout listLayout;

    public static void newInstance(boolean replaceRoot, Group group) {
        AddMemberFragment fragment = new AddMemberFragment();
        fragment.group = group;
        FragmentNavigator.getInstance().show(fragment, replaceRoot);
    }

    /**
     * Reads the group's stored members, then the users on the server, and lists the users who are
     * not owner, administrator or member of the group.
     */
    private void loadUsers() {
        GroupApi.loadCached(group, new CurrentGroup<Group, Member>() {
            @Override
            public void onResult(ApiError error, Group group, ArrayList<Member> members) {
                // Ids of everyone who is owner, administrator or member; users with any other
                // status stay addable. The error of this first step is not read, and a null member
                // list gives an empty set, so no loaded user is left out.
                final HashSet<Long> memberIds = new HashSet<>();
                if (members != null) {
                    for (Member member : members) {
                        MemberStatus status = member.getStatus();
                        if (status == MemberStatus.OWNER || status == MemberStatus.ADMINISTRATOR
                                || status == MemberStatus.MEMBER) {
                            memberIds.add(member.getId());
                        }
                    }
                }
                // The user list is requested only once the members are known, because the filter
                // below needs memberIds.
                UserApi.load(SettingsHelper.getInstance().getCurrentGroup(), new ContactListCallback<GroupInfo>() {
                    @Override
                    public void onResult(ApiError error, GroupInfo user, ArrayList<Contact> list) {
                        ThreadChecker.checkMainThread();
                        // The load can finish after the fragment is detached, or after its view is
                        // destroyed and listLayout nulled; in either case the result is dropped.
                        if (!isAdded() || listLayout == null) {
                            return;
                        }
                        if (error != null) {
                            DialogHelper.showError(requireContext(), getString(R.string.label_add_member), error);
                            return;
                        }
                        // Cleared first, so a repeated load replaces the list instead of adding to
                        // it. Only GroupInfo contacts outside memberIds are kept: contacts 1, 2
                        // and 3 with member 2 leave 1 and 3.
                        users.clear();
                        for (Contact contact : list) {
                            if (contact instanceof GroupInfo && !memberIds.contains(contact.getId())) {
                                users.add((GroupInfo) contact);
                            }
                        }
                        refreshList();
                    }
                });
            }
        });
    }

    private void refreshList() {
        // Trimmed, lower-cased text compared with Locale.ROOT, so matching ignores case. An empty
        // filter shows everyone. A user with no name is matched as an empty string, so that user
        // appears only while the filter is empty.
        String filter = searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        // All rows are rebuilt from scratch on each call, both after a load and on every
        // keystroke.
        listLayout.removeAllViews();
        for (final GroupInfo user : users) {
            String name = user.getName() != null ? user.getName() : "";
            if (!filter.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            TextView row = new TextView(requireContext());
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46);
            row.setTextColor(getResources().getColor(R.color.dw_gray1));
            row.setPadding(0, 36, 0, 36);
            row.setText(name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkMainThread();
                    // user is captured per row, so a tap adds exactly that user even if the list
                    // is rebuilt later.
                    addMember(user);
                }
            });
            listLayout.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // New rows carry raw pixel sizes, so the list is passed to the scaler again after each
        // rebuild.
        scaler.scaleView(listLayout);
    }

    private void addMember(final GroupInfo user) {
        ChannelRepository.subscribe(user, group, new ChannelSubscribeCallback<GroupInfo, Group>() {
            @Override
            public void onResult(ApiError error, GroupInfo added, Group group) {
                ThreadChecker.checkMainThread();
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    // Removal goes by equals. The list is redrawn only while the view still
                    // exists. On failure an error dialog is shown instead, and the user stays
                    // listed.
                    users.remove(user);
                    if (listLayout != null) {
                        refreshList();
                    }
                } else {
                    DialogHelper.showError(requireContext(), getString(R.string.label_add_member), error);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made once per fragment in onCreate, so it exists before onCreateView and every
        // refreshList use it.
        scaler = new AutoScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkMainThread();
                onBackPressed();
            }
        });
        actionBar.setTitle(getString(R.string.label_add_member), Gravity.CENTER, null);
        actionBar.show();

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 24);

        searchInput = new EditText(requireContext());
        searchInput.setSingleLine(true);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Redraws on every edit. Before the load finishes, users is empty and the list
                // simply stays blank.
                refreshList();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        layout.addView(searchInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(requireContext());
        listLayout = new LinearLayout(requireContext());
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listLayout, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        layout.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        scaler.scaleView(layout);
        // Started only after searchInput and listLayout both exist, because its callback ends in
        // refreshList, which reads both.
        loadUsers();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled so late load or subscribe callbacks find no view and skip redrawing.
        searchInput = null;
        listLayout = null;
    }
}
