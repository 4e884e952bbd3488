/*
 * Shows a full-screen popup for choosing the voice-message duration from the preset values. Each
 * showing inflates a fresh view and adapter over the shared options list. populateOptions then
 * reads the saved value and marks the matching preset. Picking an option only updates the static
 * selectedDuration. Confirm writes that value to AppPreferences and closes the popup, while back
 * closes it without saving. Every entry point checks that it runs on the main or UI thread.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.AppPreferences;
import com.alrivel.doweing.R;
import com.alrivel.doweing.fragment.group.item.VoiceOption;
import com.alrivel.doweing.fragment.group.item.VoiceSettingsAdapter;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.ArrayList;

public class VoiceMessageSettingsPopup {
    /**
     * The array order is the list order, and the first entry is the default when nothing is saved.
     */
    private static final int[] presetDurations = new int[] {5, 10, 15, 30};
    /**
     * Static, so it is shared by every instance and kept between showings. Confirm saves this
     * value, and populateOptions resets it from the saved setting on every showing.
     */
    private static int selectedDuration = presetDurations[0];

    private Context context;
    private AutoScaler scaler;

    private PopupWindow popupWindow;

    private ImageView backButton;
    private TextView confirmButton;
    private RecyclerView optionList;

    private ArrayList<VoiceOption> options = new ArrayList<>();
    private VoiceSettingsAdapter adapter;
    private VoiceSettingsAdapter.VoiceOptionListener selectionListener =
            new VoiceSettingsAdapter.VoiceOptionListener() {
        @Override
        public void onOptionSelected(VoiceOption option) {
            selectedDuration = option.getDuration();
        }
    };

    public VoiceMessageSettingsPopup(Context context, AutoScaler scaler) {
        this.context = context;
        this.scaler = scaler;
    }

    /**
     * Must run after adapter is assigned, because it ends with notifyDataSetChanged. If the saved
     * value is not a preset, for example 20, no row is marked but selectedDuration still holds 20,
     * so confirming without a pick saves 20 again.
     */
    private void populateOptions() {
        ThreadChecker.checkOnUiThread();

        int savedDuration = AppPreferences.getInt("voice_message_send_settings",
                presetDurations[0]);
        selectedDuration = savedDuration;

        // options is reused across showings. Without the clear, a second showing would list eight
        // rows instead of four.
        options.clear();

        for (int i = 0; i < presetDurations.length; i++) {
            options.add(new VoiceOption(presetDurations[i], presetDurations[i] == savedDuration));
        }

        adapter.notifyDataSetChanged();
    }

    public void dismissPopup() {
        ThreadChecker.checkMainThread();

        // Safe to call before the first showing, when popupWindow is still null.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void showPopup(View anchorView) {
        ThreadChecker.checkMainThread();

        View view = LayoutInflater.from(context).inflate(R.layout.view_group_voice_msg_settings, null);
        scaler.scaleView(view);

        optionList = view.findViewById(R.id.rv_info);
        backButton = view.findViewById(R.id.img_back);
        confirmButton = view.findViewById(R.id.txt_confirm);

        adapter = new VoiceSettingsAdapter(options, scaler, selectionListener);
        optionList.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopup();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value saved is whatever selectedDuration holds: the last pick, or the saved
                // value that populateOptions loaded.
                AppPreferences.putInt("voice_message_send_settings", selectedDuration);
                dismissPopup();
            }
        });

        // The span-size lookup always returns 1 on a one-span grid, so the options lay out as a
        // single column.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        optionList.setLayoutManager(layoutManager);

        // Called only once the adapter and layout manager are set, so the refreshed rows have
        // somewhere to bind.
        populateOptions();

        view.setSoundEffectsEnabled(false);

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.popup_animation);
        // The popup is focusable and outside-touchable, so touches outside its content go to the
        // popup rather than to the views behind it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }
}
