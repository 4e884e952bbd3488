/*
 * Builds the member grid's cells in code, one vertical cell per MemberItem, and refills a recycled
 * cell on each call. getView creates the avatar, name and status views once per new cell and keeps
 * them in a CellHolder set as the cell's tag. On reuse it reads them back from the tag. Every call
 * then resets the avatar, both texts and the alpha, so nothing from the cell's previous member is
 * left showing.
 */
package com.alrivel.doweing.fragment.group.item;

import android.content.Context;
import android.graphics.Path;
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
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The cells of the member grid: avatar, name and a status line. A located member shows its
 * distance in metres (the selected member, distance -1, shows "Selected"); the others show
 * "Offline" and are faded. The list is kept by reference.
 */
public class MemberAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<MemberItem> items;
    private final AutoScaler scaler;

    public MemberAdapter(Context context, ArrayList<MemberItem> items, AutoScaler scaler) {
        this.context = context;
        this.items = items;
        this.scaler = scaler;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MemberItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids come from the member rather than the position, so an id stays with its member when the
     * list is reordered; two items for the same member would share an id.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).member.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellHolder holder;
        // A new cell is built only when the grid has no view to recycle; otherwise the views are
        // found through the holder in the tag.
        if (convertView == null) {
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            // Sizes, paddings and text sizes here are raw pixels; when a scaler is given it runs
            // once on the finished cell, after every child has been added.
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setPadding(20, 30, 20, 30);

            FNCropImageView avatar = new FNCropImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setCircleCrop(.5f, .5f, .5f, Path.Direction.CW);
            cell.addView(avatar, new LinearLayout.LayoutParams(150, 150));

            TextView nameText = new TextView(context);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            nameText.setTextColor(context.getResources().getColor(R.color.dw_gray1));
            nameText.setSingleLine(true);
            nameText.setGravity(Gravity.CENTER);
            cell.addView(nameText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView statusText = new TextView(context);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34);
            statusText.setTextColor(context.getResources().getColor(R.color.dw_gray4));
            statusText.setSingleLine(true);
            statusText.setGravity(Gravity.CENTER);
            cell.addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (scaler != null) {
                scaler.scaleView(cell);
            }
            // The holder is stored as the tag so the else branch below can cast it back without
            // searching the view tree.
            holder = new CellHolder(avatar, nameText, statusText);
            cell.setTag(holder);
            convertView = cell;
        } else {
            holder = (CellHolder) convertView.getTag();
        }

        MemberItem item = items.get(position);
        Certificate avatar = item.member.getAvatar();
        // The guest picture is used when the member has no avatar or when the loader's displayItem
        // returns false.
        if (avatar == null || !ImageLoaderManager.getInstance().displayItem(avatar, holder.avatar)) {
            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
        }
        holder.nameText.setText(item.member.getName());
        // Checks run in order: an unlocated member shows offline whatever its distance; a located
        // one with a negative distance (the selected member, -1) shows the selected label; any
        // other shows metres.
        if (!item.located) {
            holder.statusText.setText(R.string.group_member_offline_title);
        } else if (item.distance < 0) {
            holder.statusText.setText(R.string.basic_selected);
        } else {
            // Math.round turns, for example, 12.6 into 13, giving "13 " plus the label_m string;
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
            holder.statusText.setText(String.format(Locale.ENGLISH, "%d %s",
                    Math.round(item.distance), context.getString(R.string.label_m)));
        }
        // Alpha is set on every bind, not only when fading, so a recycled cell does not keep the
        // half opacity of an offline member.
        convertView.setAlpha(item.located ? 1f : 0.5f);
        return convertView;
    }

    /**
     * Holds the three child views of one cell so each bind reaches them directly.
     */
    static class CellHolder {
        final FNCropImageView avatar;
        final TextView nameText;
        final TextView statusText;

        CellHolder(FNCropImageView avatar, TextView nameText, TextView statusText) {
            this.avatar = avatar;
            this.nameText = nameText;
            this.statusText = statusText;
        }
    }
}
