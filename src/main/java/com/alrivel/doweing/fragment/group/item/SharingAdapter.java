/*
 * Shows GroupItems in a RecyclerView as round avatars with titles and a selected mark. TYPE_ENABLE
 * and TYPE_DISABLE items are fixed multiple-groups entries drawn with their own icons, while any
 * other item shows its Group2 avatar and title when it has a group. Tapping an avatar flips
 * selection only for TYPE_NONE items and reports every tap, with its position, to the listener.
 * The caller supplies the AutoScaler, which is applied to each new row.
 */
package com.alrivel.doweing.fragment.group.item;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;

import java.util.ArrayList;

public class SharingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<GroupItem> items;
    private AutoScaler imageLoader;
    private SharingItemListener listener;
    private ImageLoaderManager imageCache;

    public interface SharingItemListener {
        public void onItemSelected(int position, GroupItem item);
    }

    public SharingAdapter(Context context, ArrayList<GroupItem> items, AutoScaler imageLoader, SharingItemListener listener) {
        this.imageCache = ImageLoaderManager.getInstance();

        this.context     = context;
        this.items       = items;
        this.imageLoader = imageLoader;
        this.listener    = listener;
    }

    /**
     * Replaces the list reference outright and redraws every row; the caller's list is then read
     * directly.
     */
    public void setItems(ArrayList<GroupItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final GroupItem item = items.get(position);
        SharingViewHolder sharingHolder = (SharingViewHolder) holder;

        if (item.type.equals(GroupItem.ItemType.TYPE_ENABLE)) {
            sharingHolder.title.setText(sharingHolder.title.getResources().getString(R.string.title_multiple_groups));
            sharingHolder.avatar.setImageResource(R.drawable.btn_actionsheet_multiple_group_choose_normal);
        } else if (item.type.equals(GroupItem.ItemType.TYPE_DISABLE)){
            sharingHolder.title.setText(sharingHolder.title.getResources().getString(R.string.title_multiple_groups));
            sharingHolder.avatar.setImageResource(R.drawable.btn_actionsheet_multiple_group_choose_disable);
        } else {
            final Group2 group = item.group;
            if (group != null) {
                Certificate certificate = group.getAvatar();
                if (certificate == null || !imageCache.displayItem(certificate, sharingHolder.avatar)) {
                    sharingHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }
                sharingHolder.title.setText(item.group.getTitle());
            }
        }

        // Set on every bind because holders are reused across items.
        sharingHolder.selectedIcon.setVisibility(item.selected ? View.VISIBLE : View.GONE);

        sharingHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mark is flipped before the flag, so a selected item hides it and then
                // becomes unselected, and the reverse.
                if (item.type.equals(GroupItem.ItemType.TYPE_NONE)) {

                    sharingHolder.selectedIcon.setVisibility(item.selected ? View.GONE : View.VISIBLE);
                    item.selected = !item.selected;
                }

                // Called for every type, the two fixed entries included, and after any toggle so
                // the listener sees the new selected value.
                if (listener != null) {
                    listener.onItemSelected(position, item);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_group_sharing_item, parent, false);

        // Scaling happens once per created row, not on each bind.
        imageLoader.scaleView(view);

        return new SharingViewHolder(view);
    }

    /**
     * Holds one row's views, and the avatar is clipped to a circle as soon as the holder is built.
     */
    private class SharingViewHolder extends RecyclerView.ViewHolder {
        FNCropImageView avatar;
        TextView title;
        ImageView selectedIcon;

        SharingViewHolder(View view) {
            super(view);

            avatar = view.findViewById(R.id.img_avatar);
            title = view.findViewById(R.id.txt_title);
            selectedIcon = view.findViewById(R.id.img_selected);

            avatar.setCircleClip(.5f,.5f,.5f, Path.Direction.CW);
        }
    }
}
