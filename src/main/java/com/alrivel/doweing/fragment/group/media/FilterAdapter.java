/*
 * Builds the filter chips in code and binds each FilterItem's title, date range, checked look and
 * enabled dimming. The adapter holds the caller's list by reference. A tap flips the checked flag
 * on the shared FilterItem object itself, so the caller's list changes too. It then redraws every
 * chip and passes that same list to the callback. updateFilters swaps the list without calling the
 * callback, so only taps reach it.
 */
package com.alrivel.doweing.fragment.group.media;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.fragment.group.item.FilterItem;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.ArrayList;

/**
 * The filter chips of the media panel. A checked chip is highlighted. A tap on an enabled chip
 * checks or unchecks it and hands every chip to the FilterCallback; a chip that is not enabled is
 * set by the app only and ignores taps. A date chip shows its range under its title.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ChipHolder> {

    public interface FilterCallback {
        void onFilterSelected(ArrayList<FilterItem> items);
    }

    /**
     * The caller's list, held by reference and replaced by updateFilters; taps write the checked
     * flag straight into these objects.
     */
    private ArrayList<FilterItem> items;
    private final AutoScaler scaler;
    private final FilterCallback callback;

    public FilterAdapter(ArrayList<FilterItem> items, AutoScaler scaler, FilterCallback callback) {
        this.items = items;
        this.scaler = scaler;
        this.callback = callback;
    }

    /**
     * Shows these chips (kept by reference) as they are now; the callback is not told.
     */
    public void updateFilters(ArrayList<FilterItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ChipHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        TextView chip = new TextView(context);
        // All sizes here are raw pixels (fixed 92 px height, 12 px margins, 35 px side padding, 36
        // px text), passed to the scaler afterwards when there is one.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 92);
        params.setMargins(12, 12, 12, 12);
        chip.setLayoutParams(params);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(35, 0, 35, 0);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);
        chip.setSingleLine(true);
        if (scaler != null) {
            scaler.scaleView(chip);
        }
        return new ChipHolder(chip);
    }

    @Override
    public void onBindViewHolder(@NonNull ChipHolder holder, int position) {
        final FilterItem item = items.get(position);
        TextView chip = (TextView) holder.itemView;
        String text = item.getTitle();
        if (item.getFilterType() == FilterItem.FilterType.TYPE_DATE) {
            String range = TimeUtils.formatTimestamp(item.getStartTime(), "yyyy/MM/dd") + " - "
                    + TimeUtils.formatTimestamp(item.getEndTime(), "yyyy/MM/dd");
            // A null or empty title leaves the date range alone; otherwise the title and range are
            // joined by one space.
            text = text != null && text.length() > 0 ? text + " " + range : range;
        }
        chip.setText(text);
        chip.setBackgroundResource(item.isChecked() ? R.drawable.filter_shape_border_pressed : R.drawable.filter_shape_border);
        chip.setTextColor(chip.getResources().getColor(item.isChecked() ? R.color.dw_gray1 : R.color.dw_gray3));
        // A disabled chip still gets a click listener; the listener's enabled check is what makes
        // it ignore the tap.
        chip.setAlpha(item.isEnabled() ? 1f : 0.6f);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!item.isEnabled()) {
                    return;
                }
                item.setChecked(!item.isChecked());
                // The whole list is redrawn so the toggled chip picks up its new background and
                // text colour on rebind.
                notifyDataSetChanged();
                if (callback != null) {
                    // The callback gets the full list rather than the tapped item, so the receiver
                    // reads every chip's checked flag to rebuild its filter.
                    callback.onFilterSelected(items);
                }
            }
        });
    }

    static class ChipHolder extends RecyclerView.ViewHolder {
        ChipHolder(View itemView) {
            super(itemView);
        }
    }
}
