/*
 * Shows the account's display name and user name from a GroupInfo, with a tappable row under them
 * that opens the voice message length popup. The GroupInfo can arrive before or after the view
 * exists. setGroupInfo stores it, onCreateView calls showAccount again, and showAccount does
 * nothing until both the text views and the info are present. onDestroyView clears the text view
 * fields, so a setGroupInfo call made while there is no view only stores the info.
 */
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
import com.alrivel.doweing.fragment.group.VoiceMessageSettingsPopup;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * Home page 2: the signed-in user's account, by name and user name, and the row that opens the
 * voice message length setting.
 */
public class PersonalCenterFragment extends BaseFragment {

    /**
     * Kept across view rebuilds, so a recreated view shows the last account passed in.
     */
    private GroupInfo groupInfo;
    private TextView nameText;
    private TextView usernameText;

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
        showAccount();
    }

    private void showAccount() {
        // Whichever of setGroupInfo and onCreateView runs first, the texts end up filled. Checking
        // nameText alone also covers usernameText, because the two are set and cleared together.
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

        // The click listener captures this one scaler and hands it to every popup it builds, so
        // the popups and this layout use the same scaler.
        final AutoScaler scaler = new AutoScaler(requireContext(), 1080, 1920, 0);
        TextView voiceRow = new TextView(requireContext());
        voiceRow.setText(R.string.title_voice_message_length);
        voiceRow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        voiceRow.setTextColor(ContextCompat.getColor(requireContext(), R.color.dw_gray1));
        voiceRow.setPadding(0, 96, 0, 48);
        voiceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap and shown from the tapped row.
                new VoiceMessageSettingsPopup(requireContext(), scaler).showPopup(v);
            }
        });
        layout.addView(voiceRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Runs after all three children are added and before the account texts are filled.
        scaler.scale(layout);
        // Fills the texts when setGroupInfo ran before this view existed.
        showAccount();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With both fields null, showAccount skips until the next onCreateView sets them again.
        nameText = null;
        usernameText = null;
    }
}
