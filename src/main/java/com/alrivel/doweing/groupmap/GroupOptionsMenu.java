/*
 * Builds a bottom sheet for one group in code each time show is called and displays it in a
 * PopupWindow. show stacks the name, an optional description and two centered action rows in a
 * vertical layout, scales the whole tree, then wraps it in a focusable popup. The popupWindow
 * field tracks the sheet most recently shown, and dismiss closes and forgets it. Both action rows
 * call dismiss; only "Add" then calls the listener.
 */
package com.alrivel.doweing.groupmap;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * A sheet at the bottom of the screen for a group or channel: its name and description, "Add" to
 * join it and "Cancel". Choosing "Add" is reported through GroupOptionListener.
 */
public class GroupOptionsMenu {

    /**
     * Called only from the "Add" row, with the same Group instance that was passed to show.
     */
    public interface GroupOptionListener {
        void onGroupOptionSelected(Group group);
    }

    private final Activity activity;
    private final AutoScaler scaler;
    /**
     * Null while no sheet is tracked. show sets it and only dismiss() resets it, so each new show
     * call replaces the reference.
     */
    private PopupWindow popupWindow;

    public GroupOptionsMenu(Activity activity, AutoScaler scaler) {
        this.activity = activity;
        this.scaler = scaler;
    }

    public void show(View anchor, final Group group, final GroupOptionListener listener) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(activity, R.color.dw_white));
        // Padding and text sizes here are raw pixel values (COMPLEX_UNIT_PX), and the finished
        // layout goes through scaler.scale before it is shown.
        layout.setPadding(48, 48, 48, 48);

        TextView nameText = new TextView(activity);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 52);
        nameText.setTypeface(Typeface.DEFAULT_BOLD);
        nameText.setTextColor(ContextCompat.getColor(activity, R.color.dw_gray1));
        nameText.setText(group.getName());
        layout.addView(nameText);

        // The description row is added only for a non-null, non-empty description, so a group
        // without one shows just its name and the two action rows.
        String description = group.getDescription();
        if (description != null && !description.isEmpty()) {
            TextView descriptionText = new TextView(activity);
            descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            descriptionText.setTextColor(ContextCompat.getColor(activity, R.color.dw_gray4));
            descriptionText.setText(description);
            layout.addView(descriptionText);
        }

        TextView addText = createItem(R.string.confirm_add, R.color.dw_primary);
        addText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is closed before the listener runs, and the listener receives the
                // group captured by this show call.
                dismiss();
                listener.onGroupOptionSelected(group);
            }
        });
        layout.addView(addText);

        TextView cancelText = createItem(R.string.confirm_cancel, R.color.dw_gray4);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(cancelText);

        // Scaling runs after every child is added, so the optional description and both action
        // rows are covered.
        scaler.scale(layout);

        // The fourth argument makes the popup focusable. With the background drawable and
        // outside-touchable flag set below, a touch outside the sheet also closes it, but that
        // path leaves popupWindow set.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.dw_white)));
        popupWindow.setOutsideTouchable(true);
        // BOTTOM with zero offsets puts the sheet at the bottom of the anchor's window; anchor is
        // used only to find that window.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Does nothing when no sheet is tracked, so a second call after the sheet has closed has no
     * effect.
     */
    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Builds a full-width row with centered text and 36px of vertical padding; textResId is a
     * string resource and colorResId a color resource resolved through ContextCompat.
     */
    private TextView createItem(int textResId, int colorResId) {
        TextView item = new TextView(activity);
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        item.setTextColor(ContextCompat.getColor(activity, colorResId));
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, 36, 0, 36);
        item.setText(textResId);
        item.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return item;
    }
}
