/*
 * Edits a group's name and description. newInstance hands the Group straight to a new fragment
 * before navigation, and onCreateView fills two inputs from it and puts a Save action in the
 * action bar. save sends the trimmed text through GroupApi.updateGroup. The reply comes back
 * through a callback that closes the screen on success or shows an error dialog, and it acts only
 * while the fragment is still added.
 */
package com.alrivel.doweing.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.callback.GroupResultCallback;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNActionBar;

/**
 * A group's settings, opened from the group drawer: its name and description, saved with
 * "Save" in the action bar.
 */
public class GroupSettingsFragment extends BaseFragment {

    /**
     * Set directly by newInstance rather than through arguments; onCreateView reads its name and
     * description, so it must be non-null by the time the view is built.
     */
    private Group group;
    private EditText nameInput;
    private EditText descriptionInput;

    /**
     * replaceRoot is passed on to FragmentNavigator.show unchanged; the group is attached before
     * show so it is in place when the view is created.
     */
    public static void newInstance(boolean replaceRoot, GroupInfo groupInfo, Group group) {
        GroupSettingsFragment fragment = new GroupSettingsFragment();
        fragment.group = group;
        FragmentNavigator.getInstance().show(fragment, replaceRoot);
    }

    /**
     * A name that is empty after trimming, such as "   ", sends nothing and gives no message; the
     * description may be empty. It reads both inputs, so it works only while the view exists,
     * which is when the Save action can be tapped.
     */
    private void save() {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            return;
        }
        String description = descriptionInput.getText().toString().trim();
        GroupApi.updateGroup(group, name, description, new GroupResultCallback<Group>() {
            @Override
            public void onResult(ApiError error, Group updated) {
                ThreadChecker.checkMainThread();
                // The reply can arrive after the user has left; without this check requireContext
                // and close would run on a fragment that is no longer attached.
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    close();
                } else {
                    DialogHelper.showError(requireContext(), getString(R.string.msg_group_info_update_failed), error);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locked closed so the drawer cannot be swiped open over this form.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        // Clears whatever the previous screen set before this screen adds its own buttons and
        // title; show comes last, once everything is configured.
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
        // The title is the group's name when the view is built and does not follow edits in the
        // name input.
        actionBar.setTitle(group.getName(), Gravity.CENTER, null);
        actionBar.setRightText(getString(R.string.confirm_save),
                ContextCompat.getColor(requireContext(), R.color.dw_primary), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        save();
                    }
                });
        actionBar.show();

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);

        nameInput = new EditText(requireContext());
        nameInput.setSingleLine(true);
        nameInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        nameInput.setText(group.getName());
        layout.addView(nameInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        descriptionInput = new EditText(requireContext());
        descriptionInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        descriptionInput.setMinLines(3);
        descriptionInput.setGravity(Gravity.TOP | Gravity.START);
        descriptionInput.setText(group.getDescription());
        layout.addView(descriptionInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The pixel sizes above go through the AutoScaler built with 1080 by 1920; it runs after
        // both inputs are added so they are part of the layout it scales.
        new AutoScaler(requireContext(), 1080, 1920, 0).scale(layout);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released with the view so the fragment holds no destroyed widgets; a later onCreateView
        // creates new ones.
        nameInput = null;
        descriptionInput = null;
    }
}
