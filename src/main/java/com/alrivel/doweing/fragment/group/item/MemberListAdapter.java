/*
 * Fills a list with two kinds of rows built in code: text headers and horizontal member rows.
 * getViewTypeCount and getItemViewType split entries by whether point is null. The list therefore
 * hands a recycled view only to an entry of the same kind, which lets getView cast convertView to
 * TextView or read a RowHolder from its tag. setGroup stores the group whose getSelfRole decides
 * the more button and redraws every row. The more click handler reads the listener field when
 * tapped, so setMoreClickListener may be called before or after rows exist.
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
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The member list of the group drawer. An entry without a member (the error form of
 * SharingResult) is a section header showing its text; a member row shows avatar, name, role
 * and, for an online member, the distance in metres (the user's own row, distance -1, shows
 * none). Owners and administrators of the group get a "more" button on each member row, which is
 * reported to the OnMoreClickListener. The list is kept by reference.
 */
public class MemberListAdapter extends BaseAdapter {

    /**
     * Receives the adapter, the row view, the row's position and its member when a row's more
     * button is tapped.
     */
    public interface OnMoreClickListener {
        void onMoreClick(MemberListAdapter adapter, View itemView, int position, Member member);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MEMBER = 1;

    private final Context context;
    private final ArrayList<SharingResult> items;
    private final AutoScaler scaler;
    /**
     * Null until setGroup is called; while it is null no row shows the more button.
     */
    private Group group;
    /**
     * Read at click time; while it is null a tap on the more button does nothing.
     */
    private OnMoreClickListener moreClickListener;

    public MemberListAdapter(Context context, ArrayList<SharingResult> items, AutoScaler scaler) {
        this.context = context;
        this.items = items;
        this.scaler = scaler;
    }

    public void setGroup(Group group) {
        this.group = group;
        notifyDataSetChanged();
    }

    public void setMoreClickListener(OnMoreClickListener listener) {
        this.moreClickListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SharingResult getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not follow a member when entries move.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers and member rows must get different types, or a recycled header TextView could
        // reach the member branch and fail the RowHolder cast.
        return items.get(position).point == null ? TYPE_HEADER : TYPE_MEMBER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false because some rows are disabled; with isEnabled below it keeps header rows
        // from being clicked or selected.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).point != null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SharingResult item = items.get(position);
        // Header branch: convertView, when present, is a recycled header because of the view types
        // above.
        if (item.point == null) {
            TextView header = (TextView) convertView;
            if (header == null) {
                header = new TextView(context);
                // Fixed 100 px height and raw pixel sizes; the scaler, when given, adjusts them
                // once when the header is created.
                header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.setPadding(46, 0, 46, 0);
                header.setTextSize(TypedValue.COMPLEX_UNIT_PX, 38);
                header.setTextColor(context.getResources().getColor(R.color.dw_gray4));
                header.setBackgroundColor(context.getResources().getColor(R.color.dw_gray7));
                if (scaler != null) {
                    scaler.scaleView(header);
                }
            }
            // A header's text is the entry's errorMessage.
            header.setText(item.errorMessage);
            return header;
        }

        RowHolder holder;
        // Member rows are built once and then refilled; the four child views go into a RowHolder
        // stored as the tag.
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 170));
            row.setPadding(46, 0, 20, 0);

            FNCropImageView avatar = new FNCropImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setCircleCrop(.5f, .5f, .5f, Path.Direction.CW);
            row.addView(avatar, new LinearLayout.LayoutParams(115, 115));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 makes the text column take all the width left between the
            // avatar and the more button.
            LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textsParams.leftMargin = 35;
            row.addView(texts, textsParams);

            TextView nameText = new TextView(context);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
            nameText.setTextColor(context.getResources().getColor(R.color.dw_gray1));
            nameText.setSingleLine(true);
            texts.addView(nameText);

            TextView detailText = new TextView(context);
            detailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34);
            detailText.setTextColor(context.getResources().getColor(R.color.dw_gray4));
            detailText.setSingleLine(true);
            texts.addView(detailText);

            ImageView moreButton = new ImageView(context);
            moreButton.setImageResource(R.drawable.ic_basic_more_dk_normal);
            moreButton.setScaleType(ImageView.ScaleType.CENTER);
            row.addView(moreButton, new LinearLayout.LayoutParams(115, 115));

            if (scaler != null) {
                scaler.scaleView(row);
            }
            holder = new RowHolder(avatar, nameText, detailText, moreButton);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        // point is non-null here, because entries with a null point returned from the header
        // branch above.
        final Member member = item.point;
        Certificate avatar = member.getAvatar();
        // The guest picture is used when the member has no avatar or when displayItem returns
        // false.
        if (avatar == null || !ImageLoaderManager.getInstance().displayItem(avatar, holder.avatar)) {
            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
        }
        holder.nameText.setText(member.getName());

        StringBuilder detail = new StringBuilder();
        // Distance text needs checked set and a distance of at least 0. For example, checked with
        // 0.4 gives "0 " plus the label_m string, while a distance of -1 or checked false leaves
        // the text empty.
        if (item.checked && item.distance >= 0) {
            detail.append(String.format(Locale.ENGLISH, "%d %s", Math.round(item.distance), context.getString(R.string.label_m)));
        }
        holder.detailText.setText(detail);
        // An empty detail line is hidden with GONE, so the name sits alone in the text column.
        holder.detailText.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);
        // Rows with checked false are drawn at half opacity; the alpha is set on every bind so
        // recycled rows reset.
        convertView.setAlpha(item.checked ? 1f : 0.5f);

        // Only an owner or administrator role gets the button; any other role, or no group, hides
        // it.
        boolean canManage = group != null && (group.getSelfRole() == MemberStatus.OWNER
                || group.getSelfRole() == MemberStatus.ADMINISTRATOR);
        holder.moreButton.setVisibility(canManage ? View.VISIBLE : View.GONE);
        final View itemView = convertView;
        // A new listener is set on every bind and captures this position and member, so a recycled
        // row never reports the entry it showed before.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreClickListener != null) {
                    moreClickListener.onMoreClick(MemberListAdapter.this, itemView, position, member);
                }
            }
        });
        return convertView;
    }

    /**
     * Holds the four child views of one member row so each bind reaches them directly.
     */
    static class RowHolder {
        final FNCropImageView avatar;
        final TextView nameText;
        final TextView detailText;
        final ImageView moreButton;

        RowHolder(FNCropImageView avatar, TextView nameText, TextView detailText, ImageView moreButton) {
            this.avatar = avatar;
            this.nameText = nameText;
            this.detailText = detailText;
            this.moreButton = moreButton;
        }
    }
}
