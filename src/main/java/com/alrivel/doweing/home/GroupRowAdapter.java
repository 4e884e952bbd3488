/*
 * Feeds a list view with one row per group, each built in code as a vertical pair of text views
 * for the name and the description. setGroups replaces the whole backing list and setSelectedId
 * marks one group, and both call notifyDataSetChanged so the list redraws. getView reuses a
 * recycled row when it gets one and builds and scales a new row only otherwise. It then fills the
 * row's two children for that position and tints the background when the group's id matches the
 * selected id. Row ids are group ids, and indexOf turns an id back into a position.
 */
package com.alrivel.doweing.home;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of groups for the home pages and the group search: the name, and the description under
 * it. The selected group's row is highlighted.
 */
public class GroupRowAdapter extends BaseAdapter {

    private final Context context;
    private final AutoScaler scaler;
    /**
     * setGroups copies the caller's items into this list, so later changes to the caller's list
     * are not shown until setGroups is called again.
     */
    private final ArrayList<Group2> groups = new ArrayList<>();
    /**
     * Null means nothing is selected, and then no row is highlighted.
     */
    private Long selectedId;

    public GroupRowAdapter(Context context, AutoScaler scaler) {
        this.context = context;
        this.scaler = scaler;
    }

    public void setGroups(List<? extends Group2> list) {
        groups.clear();
        groups.addAll(list);
        notifyDataSetChanged();
    }

    public void setSelectedId(Long id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    /**
     * The row of the group with this id, -1 when it is not listed.
     */
    public int indexOf(long groupId) {
        // Scans in list order, so when two groups share an id the first one's position is
        // returned.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getId() == groupId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Group2 getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return groups.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convertView is always a row this adapter built earlier, so the cast holds and child 0
        // is the name and child 1 the description.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(48, 36, 48, 36);
            row.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            TextView nameText = new TextView(context);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
            nameText.setTypeface(Typeface.DEFAULT_BOLD);
            nameText.setTextColor(ContextCompat.getColor(context, R.color.dw_gray1));
            row.addView(nameText, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView descriptionText = new TextView(context);
            descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);
            descriptionText.setTextColor(ContextCompat.getColor(context, R.color.dw_gray4));
            row.addView(descriptionText, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Runs only for new rows and after both children are added, so a reused row is never
            // scaled a second time.
            scaler.scale(row);
        }

        Group2 group = groups.get(position);
        TextView nameText = (TextView) row.getChildAt(0);
        TextView descriptionText = (TextView) row.getChildAt(1);
        nameText.setText(group.getName());
        String description = group.getDescription();
        descriptionText.setText(description);
        // GONE rather than INVISIBLE, so a group with a null or empty description gets a row that
        // holds only its name. Visibility is set again on every bind, so a reused row does not
        // keep the previous group's state.
        descriptionText.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);

        // The background is set on every bind, not only for the selected row, so a recycled row
        // that was highlighted goes back to white.
        boolean selected = selectedId != null && selectedId == group.getId();
        row.setBackgroundColor(ContextCompat.getColor(context, selected ? R.color.dw_primary_light : R.color.dw_white));
        return row;
    }
}
