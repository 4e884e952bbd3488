/*
 * Wraps a Dialog with no title that the user cannot cancel, whose content is a rounded,
 * translucent panel holding an optional spinner above a TextView that cycles through one, two and
 * three dots. A close button, hidden at first, sits in the top end corner. show() shows the dialog
 * and runs the dot ticker, which reposts itself while the dialog is showing; dismiss() removes
 * pending ticks before closing. setStyle only switches the spinner, so the dots appear in both
 * styles.
 */
package com.alrivel.doweing.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrivel.doweing.R;

/**
 * A modal "busy" dialog for work of unknown length. ICON_TEXT (the default) shows a spinner above
 * a line of running dots; TEXT shows the running dots alone. The close button, when made
 * visible, lets the user dismiss the dialog; otherwise only the caller can.
 */
public class ProgressDialogHelper {

    public enum DialogStyle {
        TEXT,
        ICON_TEXT
    }

    /**
     * Milliseconds between dot steps.
     */
    private static final long DOT_INTERVAL = 400;

    private final Dialog dialog;
    private final ProgressBar spinner;
    private final TextView dotsText;
    private final ImageView closeButton;
    /**
     * This is not reset between shows, so a later show continues the cycle where the last one
     * stopped.
     */
    private int dotCount = 0;

    private final Runnable dotTicker = new Runnable() {
        @Override
        public void run() {
            // Cycles 0→1, 1→2, 2→3, and 3→1 because 3 % 3 is 0.
            dotCount = dotCount % 3 + 1;
            StringBuilder dots = new StringBuilder();
            for (int i = 0; i < dotCount; i++) {
                dots.append('.');
            }
            dotsText.setText(dots);
            // Once the dialog is no longer showing, the chain of reposts ends by itself.
            if (dialog.isShowing()) {
                dotsText.postDelayed(this, DOT_INTERVAL);
            }
        }
    };

    public ProgressDialogHelper(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        AutoScaler scaler = new AutoScaler(context, 1080, 1920, 0);
        FrameLayout root = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(context.getResources().getColor(R.color.dw_gray1_op50));
        background.setCornerRadius(scaler.scaleDimension(24));
        root.setBackground(background);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(60, 60, 60, 60);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        content.addView(spinner, new LinearLayout.LayoutParams(150, 150));
        dotsText = new TextView(context);
        dotsText.setTextColor(context.getResources().getColor(R.color.dw_white));
        dotsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
        dotsText.setGravity(Gravity.CENTER);
        // Keeps the text at least 150 px wide while the dot count changes, so the panel does not
        // shrink to fit a single dot.
        dotsText.setMinWidth(150);
        content.addView(dotsText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.ic_basic_close_normal);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the helper's dismiss rather than the dialog's, so pending dot ticks are
                // removed as well.
                dismiss();
            }
        });
        root.addView(closeButton, new FrameLayout.LayoutParams(80, 80, Gravity.TOP | Gravity.END));

        scaler.scaleView(root);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setStyle(DialogStyle.ICON_TEXT);
    }

    public void setStyle(DialogStyle style) {
        spinner.setVisibility(style == DialogStyle.ICON_TEXT ? View.VISIBLE : View.GONE);
    }

    public void setCloseVisible(boolean visible) {
        closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void show() {
        // Returning early avoids showing the dialog again and restarting the dot cycle.
        if (dialog.isShowing()) {
            return;
        }
        // The dialog must be showing before the first tick, because the ticker reposts itself only
        // while isShowing() is true.
        dialog.show();
        // Removing any queued tick before running one directly leaves a single chain of reposts.
        dotsText.removeCallbacks(dotTicker);
        dotTicker.run();
    }

    public void dismiss() {
        // Callbacks are removed even if the dialog is already hidden, so a queued tick cannot
        // change the text later.
        dotsText.removeCallbacks(dotTicker);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
