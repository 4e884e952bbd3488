package com.alrivel.doweing.fragment.group.item;

import android.content.Context;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.ChannelInfo;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNSwitch;

import java.util.ArrayList;

/**
 * The channel list of the group drawer. An entry without a channel shows its label (the "new
 * channel" entry); a channel row shows avatar and name, a share button reported through
 * ChannelListener.onShareClick, and a switch (id sw_channel) that shows whether the channel's
 * items are displayed on the group's map; a change of the switch is reported through
 * onDisplayEnabledChanged. The list is kept by reference.
 */
public class ChannelListAdapter extends BaseAdapter {

    public interface ChannelListener {
        void onShareClick(ChannelListAdapter adapter, View itemView, int position, ChannelInfo channel);

        void onDisplayEnabledChanged(ChannelInfo channel, FNSwitch itemView, boolean enabled);
    }

    private static final int TYPE_LABEL = 0;
    private static final int TYPE_CHANNEL = 1;

    private final Context context;
    private final ArrayList<ChannelItem> items;
    private final AutoScaler scaler;
    private Group group;
    private ChannelListener channelListener;

    public ChannelListAdapter(Context context, ArrayList<ChannelItem> items, AutoScaler scaler) {
        this.context = context;
        this.items = items;
        this.scaler = scaler;
    }

    public void setGroup(Group group) {
        this.group = group;
        notifyDataSetChanged();
    }

    public void setChannelListener(ChannelListener listener) {
        this.channelListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChannelItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).channel == null ? TYPE_LABEL : TYPE_CHANNEL;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChannelItem item = items.get(position);
        if (item.channel == null) {
            TextView label = (TextView) convertView;
            if (label == null) {
                label = new TextView(context);
                label.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
                label.setGravity(Gravity.CENTER_VERTICAL);
                label.setPadding(46, 0, 46, 0);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
                label.setTextColor(context.getResources().getColor(R.color.dw_primary));
                if (scaler != null) {
                    scaler.scaleView(label);
                }
            }
            label.setText(item.label);
            return label;
        }

        RowHolder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 170));
            row.setPadding(46, 0, 30, 0);
            // Keeps the row clickable for the list while the switch and button take their own
            // taps.
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            FNCropImageView avatar = new FNCropImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setCircleCrop(.5f, .5f, .5f, Path.Direction.CW);
            row.addView(avatar, new LinearLayout.LayoutParams(115, 115));

            TextView nameText = new TextView(context);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
            nameText.setTextColor(context.getResources().getColor(R.color.dw_gray1));
            nameText.setSingleLine(true);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            nameParams.leftMargin = 35;
            row.addView(nameText, nameParams);

            ImageView shareButton = new ImageView(context);
            shareButton.setImageResource(R.drawable.lbl_share);
            shareButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            shareButton.setPadding(23, 23, 23, 23);
            row.addView(shareButton, new LinearLayout.LayoutParams(115, 115));

            FNSwitch displaySwitch = new FNSwitch(context);
            displaySwitch.setId(R.id.sw_channel);
            row.addView(displaySwitch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (scaler != null) {
                scaler.scaleView(row);
            }
            holder = new RowHolder(avatar, nameText, shareButton, displaySwitch);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        final Group channel = item.channel;
        Certificate avatar = channel.getAvatar();
        if (avatar == null || !ImageLoaderManager.getInstance().displayItem(avatar, holder.avatar)) {
            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
        }
        holder.nameText.setText(channel.getName());

        final View itemView = convertView;
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (channelListener != null) {
                    channelListener.onShareClick(ChannelListAdapter.this, itemView, position, channel);
                }
            }
        });

        // The listener is removed while the stored state is applied, so only a user's change is
        // reported.
        final FNSwitch displaySwitch = holder.displaySwitch;
        displaySwitch.setOnCheckedChangeListener(null);
        displaySwitch.setChecked(group == null || group.isChannelVisible(channel));
        displaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (channelListener != null) {
                    channelListener.onDisplayEnabledChanged(channel, displaySwitch, isChecked);
                }
            }
        });
        return convertView;
    }

    static class RowHolder {
        final FNCropImageView avatar;
        final TextView nameText;
        final ImageView shareButton;
        final FNSwitch displaySwitch;

        RowHolder(FNCropImageView avatar, TextView nameText, ImageView shareButton, FNSwitch displaySwitch) {
            this.avatar = avatar;
            this.nameText = nameText;
            this.shareButton = shareButton;
            this.displaySwitch = displaySwitch;
        }
    }
}
