package com.alrivel.doweing.home;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * Home page 2: the signed-in user's account, by name and user name.
 */
public class PersonalCenterFragment extends BaseFragment {

    private GroupInfo groupInfo;
    private TextView nameText;
    private TextView usernameText;

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
        showAccount();
    }

    private void showAccount() {
        if (nameText == null || groupInfo == null) {
            return;
        }
        nameText.setText(groupInfo.getDisplayName());
        usernameText.setText(groupInfo.getUsername());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(48, 96, 48, 48);

        nameText = new TextView(requireContext());
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
        nameText.setTypeface(Typeface.DEFAULT_BOLD);
        nameText.setTextColor(ContextCompat.getColor(requireContext(), R.color.dw_gray1));
        layout.addView(nameText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        usernameText = new TextView(requireContext());
        usernameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        usernameText.setTextColor(ContextCompat.getColor(requireContext(), R.color.dw_gray4));
        layout.addView(usernameText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new AutoScaler(requireContext(), 1080, 1920, 0).scale(layout);
        showAccount();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nameText = null;
        usernameText = null;
    }
}
