/*
 * Builds and binds the tab row of the media panel: each TypeItem in the given list becomes a
 * single-line TextView created in code, with its label chosen from its kind. The adapter keeps no
 * selection of its own; on every bind it asks the listener whether the item is selected and picks
 * the background and text colour from the answer. A tap reports the item to the listener and then
 * rebinds every tab, so the highlight follows whatever the listener answers afterwards.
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
import com.alrivel.doweing.widget.AutoScaler;

import java.util.List;

/**
 * The type tabs of the media panel (photos, drawings, points, posts, routes). The tab the
 * listener reports as selected is highlighted; a tap is reported through onTypeSelected. The list
 * is kept by reference.
 */
public class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.TabHolder> {

    /**
     * Selection state lives with the implementer: isTypeSelected is asked for each tab on each
     * bind, so the highlight shows only what the implementer's own state says.
     */
    public interface TypeListener {
        void onTypeSelected(TypeItem typeItem);

        boolean isTypeSelected(TypeItem typeItem);
    }

    private final List<TypeItem> items;
    private final AutoScaler scaler;
    private final TypeListener listener;

    public TypeAdapter(List<TypeItem> items, AutoScaler scaler, TypeListener listener) {
        this.items = items;
        this.scaler = scaler;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public TabHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        TextView tab = new TextView(context);
        // Sizes, margins and padding are fixed pixel values; with a null scaler they are used
        // unchanged.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 92);
        params.setMargins(12, 12, 12, 12);
        tab.setLayoutParams(params);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(40, 0, 40, 0);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 38);
        tab.setSingleLine(true);
        // Scaling comes after every size is set, so the scaler receives the finished tab.
        if (scaler != null) {
            scaler.scaleView(tab);
        }
        return new TabHolder(tab);
    }

    @Override
    public void onBindViewHolder(@NonNull TabHolder holder, int position) {
        final TypeItem item = items.get(position);
        TextView tab = (TextView) holder.itemView;
        tab.setText(labelOf(item.type));
        // With a null listener no tab is highlighted, and a tap only rebinds the tabs.
        boolean selected = listener != null && listener.isTypeSelected(item);
        tab.setBackgroundResource(selected ? R.drawable.shadow_shape_pressed_bg : R.drawable.shadow_shape_bg);
        tab.setTextColor(tab.getResources().getColor(selected ? R.color.dw_gray1 : R.color.dw_gray3));
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTypeSelected(item);
                }
                // Rebinds all tabs rather than just two, since the adapter does not know which tab
                // was highlighted before the tap.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * TYPE_POST has no case of its own and reaches the default label, as would any kind added
     * later without a case.
     */
    private static int labelOf(TypeItem.Kind kind) {
        switch (kind) {
            case TYPE_PHOTO:
                return R.string.title_all_photos;
            case TYPE_DRAWING:
                return R.string.group_filter_show_drawing;
            case TYPE_PIN:
                return R.string.title_chat_tool_box_pin;
            case TYPE_ROUTE:
                return R.string.point_route_title;
            default:
                return R.string.label_post;
        }
    }

    static class TabHolder extends RecyclerView.ViewHolder {
        TabHolder(View itemView) {
            super(itemView);
        }
    }
}
