package com.alrivel.doweing.fragment.group.view;

import android.content.Context;

import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Pin;

/**
 * The channel map's speed camera card (ClosableDetailView), made for the screen's user and group;
 * the card itself needs neither. Its listener is told of a tap on the camera as onPinClick.
 */
public class SpeedCamDetailView extends ClosableDetailView {

    public interface OnPinClickListener extends OnPinSelectedListener {
        void onPinClick(Pin pin);

        @Override
        default void onPinSelected(Pin pin) {
            onPinClick(pin);
        }
    }

    public SpeedCamDetailView(Context context, GroupInfo user, GroupInfo group) {
        super(context, context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
    }

    public void setOnPinClickListener(OnPinClickListener listener) {
        setListener(listener);
    }
}
