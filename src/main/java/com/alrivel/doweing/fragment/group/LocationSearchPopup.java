/*
 * Builds a full-width search bar in a focusable PopupWindow pinned to the top of the parent view:
 * a single-line field followed by a search icon and a close icon. The keyboard's search action and
 * the search icon both run search(), which trims the text and does nothing when it is blank.
 * Otherwise it dismisses the popup and then hands the keyword to the listener. Each show() builds
 * a new window and field and replaces the previous references, which isShowing() and dismiss()
 * then act on.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.fragment.group.listener.MediaUploadListener;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * The media panel's keyword search: a text field at the top of the screen. Searching hands the
 * typed keyword to the listener and closes the popup; an empty field searches nothing.
 */
public class LocationSearchPopup {

    private final Context context;
    private final AutoScaler scaler;
    private final MediaUploadListener listener;
    /**
     * Both are null until show() runs. A null popup counts as not showing, and dismiss() then
     * returns early, so input is never touched before it exists.
     */
    private PopupWindow popup;
    private EditText input;

    public LocationSearchPopup(Context context, AutoScaler scaler, MediaUploadListener listener) {
        this.context = context;
        this.scaler = scaler;
        this.listener = listener;
    }

    public void show(View parent) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(context.getResources().getColor(R.color.dw_white));
        layout.setPadding(30, 20, 30, 20);

        input = new EditText(context);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 42);
        // Only IME_ACTION_SEARCH is consumed; returning false for any other action leaves it to
        // the editor's default handling.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        // Width 0 with weight 1 lets the field take whatever width the two 110-pixel icons leave
        // over.
        layout.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageView searchButton = new ImageView(context);
        searchButton.setImageResource(R.drawable.lbl_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        layout.addView(searchButton, new LinearLayout.LayoutParams(110, 110));

        ImageView closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.ic_basic_close_dk_normal);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(closeButton, new LinearLayout.LayoutParams(110, 110));

        // When a scaler is given it is applied to the finished layout; without one the raw pixel
        // sizes and paddings above are used as they are.
        if (scaler != null) scaler.scaleView(layout);

        // The final true makes the window focusable, which the EditText needs to receive keyboard
        // input. The transparent background together with setOutsideTouchable lets a tap outside
        // close the popup.
        popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(parent, Gravity.TOP, 0, 0);
        input.requestFocus();
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (popup == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard while the field's window token is still valid, before the window goes
        // away.
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        popup.dismiss();
    }

    private void search() {
        String keyword = input.getText().toString().trim();
        // A blank or whitespace-only entry leaves the popup open and calls nothing.
        if (keyword.isEmpty()) return;
        // The popup closes before the listener hears the keyword, so it is already gone when the
        // search runs.
        dismiss();
        if (listener != null) listener.onSearch(keyword);
    }
}
