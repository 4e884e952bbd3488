/*
 * Builds the alert's views in code the first time the dialog is created and keeps the texts, the
 * cancel flag and both listeners in fields, so setters can run before or after show(). Each text
 * setter stores its value and calls updateViews, which copies every field onto the views once they
 * exist; before onCreate it does nothing, and onCreate calls it last so earlier values still
 * appear. A button with no listener runs dismissWithAnimation, which fades the content out before
 * dismissing.
 */
package com.alrivel.doweing.widget.FNAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * The app's alert: an optional icon, a title, a message and a confirm button, with an optional
 * cancel button. A button without a click listener closes the dialog; with a listener, the
 * listener decides. Setting cancel text shows the cancel button. The setters return the dialog so
 * they can be chained, and may be called before or after show().
 */
public class FNAlertDialog extends Dialog {

    /**
     * Only WARNING_TYPE changes anything: updateViews shows the icon for it and hides it for every
     * other type value, including NORMAL_TYPE.
     */
    private static final int NORMAL_TYPE = 0;
    private static final int WARNING_TYPE = 3;

    public interface OnSweetClickListener {
        void onClick(FNAlertDialog dialog);
    }

    private final int alertType;
    private String titleText;
    private String contentText;
    private String confirmText;
    private String cancelText;
    private boolean showCancel;
    private OnSweetClickListener confirmListener;
    private OnSweetClickListener cancelListener;

    private LinearLayout rootView;
    private ImageView iconView;
    private TextView titleView;
    private TextView contentView;
    private TextView confirmButton;
    private TextView cancelButton;

    /**
     * A plain alert with no icon and no cancel button, because showCancel starts false.
     */
    public FNAlertDialog(Context context) {
        this(context, NORMAL_TYPE);
    }

    public FNAlertDialog(Context context, int alertType) {
        super(context);
        this.alertType = alertType;
        // Default button labels from resources, so a caller only sets them to change them.
        this.confirmText = context.getString(R.string.dialog_ok);
        this.cancelText = context.getString(R.string.dialog_cancel);
        // Must be requested before onCreate calls setContentView, which is why it runs in the
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key closes the alert, a touch outside it does not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        AutoScaler scaler = new AutoScaler(context, 1080, 1920, 0);

        // Built here rather than in the constructor, so every view field stays null until the
        // dialog is first created; updateViews checks rootView for that reason.
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setGravity(Gravity.CENTER_HORIZONTAL);
        rootView.setPadding(60, 60, 60, 40);
        // The rounded white card is drawn by this background; it only shows rounded because the
        // window background is made transparent further down.
        GradientDrawable background = new GradientDrawable();
        background.setColor(context.getResources().getColor(R.color.dw_white));
        background.setCornerRadius(scaler.scaleDimension(24));
        rootView.setBackground(background);

        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.icon_sign_exclamationmark_error_red);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(160, 160);
        iconParams.bottomMargin = 30;
        rootView.addView(iconView, iconParams);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 54);
        titleView.setTextColor(context.getResources().getColor(R.color.dw_gray1));
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = 20;
        rootView.addView(titleView, titleParams);

        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42);
        contentView.setTextColor(context.getResources().getColor(R.color.dw_gray4));
        contentView.setGravity(Gravity.CENTER);
        rootView.addView(contentView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = 50;
        rootView.addView(buttons, buttonsParams);

        // Added before confirm, so cancel sits at the start of the row. Its listener replaces
        // dismissal: a cancel listener that wants the alert gone must dismiss it itself.
        cancelButton = createButton(context, scaler, context.getResources().getColor(R.color.dw_gray5));
        buttons.addView(cancelButton, buttonParams());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(FNAlertDialog.this);
                } else {
                    dismissWithAnimation();
                }
            }
        });

        // Same rule as cancel: with a confirm listener set, the alert stays open unless the
        // listener closes it.
        confirmButton = createButton(context, scaler, context.getResources().getColor(R.color.dw_primary));
        buttons.addView(confirmButton, buttonParams());
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(FNAlertDialog.this);
                } else {
                    dismissWithAnimation();
                }
            }
        });

        scaler.scaleView(rootView);
        setContentView(rootView);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window is 900 of the 1080 design pixels wide, scaled, and as tall as its
            // content.
            window.setLayout(scaler.scaleDimension(900), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Applies any values set before show(); the earlier setter calls returned early.
        updateViews();
    }

    private TextView createButton(Context context, AutoScaler scaler, int color) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45);
        button.setTextColor(Color.WHITE);
        button.setPadding(20, 30, 20, 30);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(scaler.scaleDimension(12));
        button.setBackground(background);
        return button;
    }

    private LinearLayout.LayoutParams buttonParams() {
        // Zero width with weight 1 makes the buttons share the row equally; when cancel is GONE it
        // takes no share, so confirm fills the whole row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = 15;
        params.rightMargin = 15;
        return params;
    }

    private void updateViews() {
        if (rootView == null) {
            return;
        }
        iconView.setVisibility(alertType == WARNING_TYPE ? View.VISIBLE : View.GONE);
        titleView.setText(titleText);
        // Only null hides the title; an empty string keeps the view visible with no text. The
        // message follows the same rule.
        titleView.setVisibility(titleText != null ? View.VISIBLE : View.GONE);
        contentView.setText(contentText);
        contentView.setVisibility(contentText != null ? View.VISIBLE : View.GONE);
        confirmButton.setText(confirmText);
        cancelButton.setText(cancelText);
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
    }

    public FNAlertDialog setTitleText(String text) {
        titleText = text;
        updateViews();
        return this;
    }

    public FNAlertDialog setContentText(String text) {
        contentText = text;
        updateViews();
        return this;
    }

    public FNAlertDialog setConfirmText(String text) {
        confirmText = text;
        updateViews();
        return this;
    }

    /**
     * A non-null text turns the cancel button on; null only blanks its label and leaves it shown
     * or hidden as it was, so showCancelButton(false) is the way to hide it.
     */
    public FNAlertDialog setCancelText(String text) {
        cancelText = text;
        if (text != null) {
            showCancel = true;
        }
        updateViews();
        return this;
    }

    public FNAlertDialog showCancelButton(boolean show) {
        showCancel = show;
        updateViews();
        return this;
    }

    /**
     * Listeners are read when a button is tapped, so no view update is needed and they may be set
     * at any time.
     */
    public FNAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    public FNAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelListener = listener;
        return this;
    }

    /**
     * Fades the alert out, then dismisses it. A dialog that is not showing is dismissed at once.
     */
    public void dismissWithAnimation() {
        // Before onCreate there is no view to fade, and a hidden alert has nothing to show, so
        // both go straight to dismiss.
        if (rootView == null || !isShowing()) {
            dismiss();
            return;
        }
        rootView.animate().alpha(0f).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                dismiss();
                // Restores full alpha after dismissing, so showing the same dialog again does not
                // bring back a fully transparent card.
                rootView.setAlpha(1f);
            }
        }).start();
    }
}
