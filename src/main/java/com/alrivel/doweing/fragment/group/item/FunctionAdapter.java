/*
 * Feeds a list of FunctionItem tools to an AdapterView grid, building each cell in code as a
 * vertical column with the icon above the title. getView creates a cell only when no recycled view
 * is offered. On every call it then sets the icon and title by child index, so new and reused
 * cells are filled the same way.
 */
package com.alrivel.doweing.fragment.group.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.List;

/**
 * The cells of the group drawer's function grid: each tool's icon above its title. Taps are
 * handled by the grid's item click listener, which reads the tool with getItem.
 */
public class FunctionAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held by reference and read directly by getCount and getView, so a change to it shows only
     * after notifyDataSetChanged.
     */
    private final List<FunctionItem> items;
    private final AutoScaler scaler;

    public FunctionAdapter(Context context, List<FunctionItem> items, AutoScaler scaler) {
        this.context = context;
        this.items = items;
        this.scaler = scaler;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FunctionItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they mean nothing across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is a cell this method built earlier, so the cast holds; null
        // means a new cell has to be built.
        LinearLayout cell = (LinearLayout) convertView;
        if (cell == null) {
            cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            // AbsListView.LayoutParams because the cell goes straight into the grid.
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setPadding(10, 40, 10, 40);

            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.addView(icon, new LinearLayout.LayoutParams(120, 120));

            TextView title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);
            title.setTextColor(context.getResources().getColor(R.color.dw_gray3));
            title.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = 15;
            cell.addView(title, titleParams);

            // Only new cells go through the scaler; a reused cell went through it when it was
            // built.
            if (scaler != null) {
                scaler.scaleView(cell);
            }
        }
        // The children are found by index, 0 the icon and 1 the title, matching the order they
        // were added above, so reordering those addView calls breaks this.
        FunctionItem item = items.get(position);
        ((ImageView) cell.getChildAt(0)).setImageResource(item.iconRes);
        ((TextView) cell.getChildAt(1)).setText(item.title);
        return cell;
    }
}
