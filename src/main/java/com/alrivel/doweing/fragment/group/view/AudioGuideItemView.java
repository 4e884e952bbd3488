/*
 * Shows the audio guide pins as rows inside a card built by the dialog base, calling refresh
 * whenever the list changes. The pins are copied into a list owned by the view, so later changes
 * to the caller's list do not show. The busy flag is stored apart from the spinner, so a
 * startAnimation before the first bind, or across a rebind, still shows the spinner that bind
 * creates. Taps and closing go to one listener, and each pair of start and stop method names ends
 * in the same two calls.
 */
package com.alrivel.doweing.fragment.group.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Pin;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The audio guides in range: one row per audio guide pin with its distance. Tapping a row reports
 * the pin; a spinner in the title shows while a guide's audio is being fetched or played
 * (startAnimation / stopAnimation).
 */
public class AudioGuideItemView extends DetailDialogView {

    /**
     * The events of the list under the names the map screens use.
     */
    public interface AudioGuideListener {
        /**
         * Forwards to onItemClick, so an implementer may override either name; overriding neither
         * makes a tap do nothing.
         */
        default void onPinSelected(Pin pin) {
            onItemClick(pin);
        }

        default void onItemClick(Pin pin) {
        }

        default void onDismiss() {
        }
    }

    public interface Listener extends AudioGuideListener {
    }

    public interface ItemListener extends AudioGuideListener {
    }

    /**
     * Owned copy: setPins clears and refills it, and addPin edits it in place.
     */
    private final ArrayList<Pin> pins = new ArrayList<>();
    private AudioGuideListener listener;
    /**
     * Remembered so that a spinner created by a later bind starts in the right state; spinner
     * stays null until bind first runs.
     */
    private boolean busy;
    private ProgressBar spinner;

    public AudioGuideItemView(Context context) {
        super(context);
    }

    public void setListener(AudioGuideListener listener) {
        this.listener = listener;
    }

    public void setCallback(AudioGuideListener listener) {
        setListener(listener);
    }

    public void setPins(ArrayList<Pin> pins) {
        this.pins.clear();
        this.pins.addAll(pins);
        refresh();
    }

    /**
     * Adds a guide that came into range while the list is open; one already listed is replaced.
     */
    public void addPin(Pin pin) {
        // Matching by id keeps a replaced pin at its old position, so the rows do not reorder when
        // a guide is updated.
        for (int i = 0; i < pins.size(); i++) {
            if (pins.get(i).getId() == pin.getId()) {
                pins.set(i, pin);
                refresh();
                return;
            }
        }
        pins.add(pin);
        refresh();
    }

    public void startAnimation() {
        busy = true;
        if (spinner != null) spinner.setVisibility(VISIBLE);
    }

    public void stopAnimation() {
        busy = false;
        if (spinner != null) spinner.setVisibility(GONE);
    }

    /**
     * All these names set the same flag, so mixing them, for example onDownloadStart followed by
     * hideDownloading, ends with the spinner hidden.
     */
    public void onDownloadStart() {
        startAnimation();
    }

    public void onDownloadIdle() {
        stopAnimation();
    }

    public void showDownloading() {
        startAnimation();
    }

    public void hideDownloading() {
        stopAnimation();
    }

    @Override
    protected void bind() {
        LinearLayout card = buildCard(getResources().getString(R.string.pin_type_audio_guide));
        // A new spinner is made on each bind and placed in the card's first child right after its
        // first view; its visibility comes from busy.
        spinner = new ProgressBar(getContext());
        spinner.setVisibility(busy ? VISIBLE : GONE);
        ((LinearLayout) card.getChildAt(0)).addView(spinner, 1, new LinearLayout.LayoutParams(80, 80));

        for (final Pin item : pins) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 20, 0, 20);
            row.addView(text(item.getTitle(), 42, R.color.dw_gray1),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // A negative distance leaves the row without a distance label; otherwise the value is
            // rounded to a whole number, so 12.6 gives "13", followed by the unit string.
            float distance = GroupViewManager.computeDistance(item.getLocation());
            if (distance >= 0) {
                TextView distanceText = text(String.format(Locale.getDefault(), "%.0f", distance)
                        + getResources().getString(R.string.label_m), 38, R.color.dw_gray4);
                row.addView(distanceText);
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the tapped pin in the inherited pin field before the listener runs.
                    pin = item;
                    if (listener != null) listener.onPinSelected(item);
                }
            });
            card.addView(row);
        }
    }

    @Override
    protected void onClosed() {
        // Closing is reported only to the listener set at that moment; with none set it goes
        // unreported.
        if (listener != null) listener.onDismiss();
    }
}
