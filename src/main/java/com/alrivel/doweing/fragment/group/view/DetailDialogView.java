package com.alrivel.doweing.fragment.group.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * A card that the map screens lay over the bottom of the map (the check-in list, the audio guide
 * list, the speed camera card). It opens with show() and closes with its close button or
 * dismiss(); the map under it stays usable. getPin() is the pin the card shows, or, for a list,
 * the pin last acted on.
 */
public abstract class DetailDialogView extends FrameLayout {

    protected final AutoScaler scaler;
    protected Pin pin;
    private PopupWindow popup;

    public DetailDialogView(Context context) {
        super(context);
        scaler = new AutoScaler(context, 1080, 1920, 0);
        setBackgroundColor(getResources().getColor(R.color.dw_white));
    }

    /**
     * Builds the card's views from its current data.
     */
    protected abstract void bind();

    /**
     * Called once when the card has closed, by whatever means.
     */
    protected void onClosed() {
    }

    public void show() {
        if (isShowing()) return;
        removeAllViews();
        bind();
        scaler.scaleView(this);
        popup = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setAnimationStyle(R.style.popup_animation);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup = null;
                onClosed();
            }
        });
        popup.showAtLocation(rootOf(getContext()), Gravity.BOTTOM, 0, 0);
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public boolean isOpen() {
        return isShowing();
    }

    public boolean isExpanded() {
        return isShowing();
    }

    public void dismiss() {
        if (popup != null) popup.dismiss();
    }

    public void close() {
        dismiss();
    }

    public Pin getPin() {
        return pin;
    }

    /**
     * Rebuilds the card from its data, e.g. after its pins changed.
     */
    public void refresh() {
        removeAllViews();
        bind();
        scaler.scaleView(this);
    }

    /**
     * A vertical card with a title and a close button at the top, added to this view. Returns the
     * card, to which the caller adds the body; sizes are in 1080-wide design pixels.
     */
    protected LinearLayout buildCard(CharSequence title) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(40, 20, 40, 40);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = text(title, 46, R.color.dw_gray1);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView closeButton = new ImageView(getContext());
        closeButton.setImageResource(R.drawable.btn_nav_x_close_black);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        header.addView(closeButton, new LinearLayout.LayoutParams(100, 100));
        card.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));

        addView(card, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    protected TextView text(CharSequence value, int sizePx, int colorRes) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        view.setTextColor(getResources().getColor(colorRes));
        view.setText(value);
        return view;
    }

    /**
     * A tappable text in the primary colour, as used for the cards' actions.
     */
    protected TextView action(int textRes, OnClickListener listener) {
        TextView view = text(getResources().getString(textRes), 40, R.color.dw_primary);
        view.setPadding(24, 16, 24, 16);
        view.setOnClickListener(listener);
        return view;
    }

    private static View rootOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return ((Activity) context).getWindow().getDecorView();
    }
}
