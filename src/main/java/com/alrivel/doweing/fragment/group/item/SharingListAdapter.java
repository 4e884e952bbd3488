/*
 * Backs a selectable list of GroupItems, each row showing a group's avatar, title, subtitle and a
 * select icon. getView reuses rows through a SharingListViewHolder kept in the view tag. Tapping
 * the icon flips the item's selected flag in place, redraws only that icon and tells the
 * SelectionListener. getItems returns the same list the adapter reads, so callers see the flags
 * that taps have set.
 */
package com.alrivel.doweing.fragment.group.item;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.BaseSelectAdapter;
import com.alrivel.doweing.widget.FNCropImageView;

import java.util.ArrayList;

public class SharingListAdapter extends BaseSelectAdapter {
    private Context context;

    private final ArrayList<GroupItem> items;
    private SelectionListener listener;
    private AutoScaler imageLoader;
    private ImageLoaderManager imageCache;

    public interface SelectionListener {
        public void onSelectionChanged(GroupItem item);
    }

    public SharingListAdapter(Context context, ArrayList<GroupItem> items, SelectionListener listener) {
        // The scaler is created here rather than passed in, and is applied once to each newly
        // inflated row.
        this.imageLoader = new AutoScaler(context, 1080, 1920, 0);
        this.imageCache = ImageLoaderManager.getInstance();
        this.context = context;
        this.items   = items;
        this.listener = listener;
    }

    public ArrayList<GroupItem> getItems() {
        return items;
    }

    /**
     * Answers false for every position, whatever the item's selection state.
     */
    @Override
    public boolean isItemEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        SharingListViewHolder holder;
        // The item is read before the view check so the click listener below can capture it.
        final GroupItem item = items.get(position);

        // Inflation, scaling, view lookups and circle clipping happen only when no recycled row is
        // given.
        if(view == null) {
            holder = new SharingListViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.adapter_group_sharing_list_item, parent, false);

            imageLoader.scaleView(view);

            holder.title = (TextView) view.findViewById(R.id.txt_title);
            holder.subtitle = (TextView) view.findViewById(R.id.txt_subtitle);
            holder.avatar = (FNCropImageView) view.findViewById(R.id.img_avatar);
            holder.selectIcon = (ImageView) view.findViewById(R.id.img_select);
            holder.itemLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
            holder.avatar.setCircleClip(.5f,.5f,.5f, Path.Direction.CW);

            view.setTag(holder);
        }
        else {
            holder = (SharingListViewHolder) view.getTag();
        }
        // Made visible on each bind, whatever state the recycled row had.
        holder.itemLayout.setVisibility(View.VISIBLE);
        final Group2 group = item.group;
        if (group != null) {
            Certificate certificate = group.getAvatar();
            if (certificate == null || !imageCache.displayItem(certificate, holder.avatar)) {
                holder.avatar.setImageResource(R.drawable.group_avatar_guest);
            }
            holder.title.setText(group.getTitle());
            holder.subtitle.setText(group.getSubtitle());

            // The icon shows the stored flag on bind; the click handler below flips the flag and
            // the icon together, so an unselected item becomes selected on the first tap.
            holder.selectIcon.setImageResource(item.selected ? R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
            holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.selected = !item.selected;
                    holder.selectIcon.setImageResource(item.selected ? R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                    if (listener != null) {
                        listener.onSelectionChanged(item);
                    }
                }
            });
        } else {
            // Without a group the row is blanked and its click listener removed, so a recycled row
            // cannot toggle the item it showed before.
            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
            holder.title.setText(null);
            holder.subtitle.setText(null);
            holder.selectIcon.setOnClickListener(null);
        }
        return view;
    }

    /**
     * Plain holder for one row's views, stored as the row's tag.
     */
    private class SharingListViewHolder {
        private TextView title;
        private TextView subtitle;
        private FNCropImageView avatar;
        private RelativeLayout itemLayout;
        private ImageView selectIcon;
    }
}
