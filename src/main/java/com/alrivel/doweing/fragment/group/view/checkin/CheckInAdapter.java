/*
 * Builds every row view in code, with no layout file, and sizes it by a scale equal to the
 * screen's shorter side divided by 1080. On a 720 x 1280 screen the scale is 720 / 1080 ≈ 0.667,
 * so a 182-pixel row becomes (int) 121.3 = 121 pixels. getItemViewType passes each item's own
 * viewType to onCreateViewHolder. That method builds a member row or a single TextView.
 * onBindViewHolder then fills member rows and wires the tap on the details row.
 */
package com.alrivel.doweing.fragment.group.view.checkin;

import android.content.Context;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.FNCropImageView;

import java.util.List;

/**
 * The rows of a check-in list, by the item's viewType: 0 a member (avatar, name, check-in time
 * or "not checked in", and a mark for a manual (status 1) or automatic (status 2) check-in), 1 a
 * "details" row whose tap is reported to the AddListener, 2 the row shown when nobody matches
 * (five rows high). Rows are 182 design pixels high, as the panels that size the list expect.
 * The list is kept by reference.
 */
public class CheckInAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Called with no arguments when a row of viewType 1 is tapped.
     */
    public interface AddListener {
        void onAdd();
    }

    /**
     * These values must match the viewType numbers that CheckInItem uses.
     */
    private static final int TYPE_MEMBER = 0;
    private static final int TYPE_MORE = 1;
    private static final int TYPE_EMPTY = 2;
    /**
     * In 1080-wide design pixels; each size below is multiplied by the scale before use.
     */
    private static final int ROW_HEIGHT = 182;

    private final List<CheckInItem> items;
    private AddListener addListener;

    public CheckInAdapter(List<CheckInItem> items) {
        this.items = items;
    }

    public void setAddListener(AddListener listener) {
        this.addListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        float scale = Math.min(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels) / 1080f;
        if (viewType == TYPE_MEMBER) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The row is the RecyclerView's direct child, so it needs RecyclerView.LayoutParams;
            // the fixed height is what keeps every member row the same height.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (ROW_HEIGHT * scale)));
            row.setPadding((int) (46 * scale), 0, (int) (46 * scale), 0);

            FNCropImageView avatar = new FNCropImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setCircleCrop(.5f, .5f, .5f, Path.Direction.CW);
            int avatarSize = (int) (115 * scale);
            row.addView(avatar, new LinearLayout.LayoutParams(avatarSize, avatarSize));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            // With width 0 and weight 1, the text column takes the space left between the avatar
            // and the status mark, so a long single-line name is cut short instead of pushing the
            // mark out of the row.
            LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textsParams.leftMargin = (int) (35 * scale);
            row.addView(texts, textsParams);

            TextView nameText = new TextView(context);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44 * scale);
            nameText.setTextColor(context.getResources().getColor(R.color.dw_gray1));
            nameText.setSingleLine(true);
            texts.addView(nameText);

            TextView timeText = new TextView(context);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34 * scale);
            timeText.setTextColor(context.getResources().getColor(R.color.dw_gray4));
            timeText.setSingleLine(true);
            texts.addView(timeText);

            ImageView statusImage = new ImageView(context);
            statusImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int statusSize = (int) (69 * scale);
            row.addView(statusImage, new LinearLayout.LayoutParams(statusSize, statusSize));
            // The holder keeps the child views because they are built without ids and could not be
            // found later.
            return new MemberHolder(row, avatar, nameText, timeText, statusImage);
        }

        TextView text = new TextView(context);
        // The empty row is five rows high (910 design pixels, about 606 pixels at scale 0.667);
        // the details row is one row high.
        int height = viewType == TYPE_EMPTY ? ROW_HEIGHT * 5 : ROW_HEIGHT;
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * scale)));
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * scale);
        // The text of both plain rows is set here, once, and not when binding, so a TextHolder
        // needs no view references.
        if (viewType == TYPE_MORE) {
            text.setTextColor(context.getResources().getColor(R.color.dw_primary));
            text.setText(R.string.btn_detail);
        } else {
            text.setTextColor(context.getResources().getColor(R.color.dw_gray5));
            text.setText(R.string.label_not_checked_in);
        }
        return new TextHolder(text);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CheckInItem item = items.get(position);
        if (holder instanceof MemberHolder) {
            MemberHolder memberHolder = (MemberHolder) holder;
            // The guest image is shown when there is no avatar or when the loader's displayItem
            // returns false.
            if (item.avatar == null || !ImageLoaderManager.getInstance().displayItem(item.avatar, memberHolder.avatar)) {
                memberHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
            }
            // A null name becomes an empty string, so the row shows no name.
            memberHolder.nameText.setText(item.name != null ? item.name : "");
            // Status 0 keeps the mark INVISIBLE, not GONE, so its space stays reserved and the
            // text column keeps the same width.
            if (item.status == 0) {
                memberHolder.timeText.setText(R.string.label_not_checked_in);
                memberHolder.statusImage.setVisibility(View.INVISIBLE);
            } else {
                memberHolder.timeText.setText(TimeUtils.formatTimestamp(item.time, "yyyy-MM-dd HH:mm"));
                memberHolder.statusImage.setVisibility(View.VISIBLE);
                // Only status 2 gets the automatic check-in icon; any other non-zero status, 1
                // included, gets the selected mark.
                memberHolder.statusImage.setImageResource(item.status == 2
                        ? R.drawable.icon_img_auto_checkin_1 : R.drawable.ic_basic_choose_selected);
            }
            holder.itemView.setOnClickListener(null);
        } else if (item.viewType == TYPE_MORE) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so one set after binding is still used,
                    // and a tap with none set does nothing.
                    if (addListener != null) {
                        addListener.onAdd();
                    }
                }
            });
        } else {
            // The empty row gets no tap action.
            holder.itemView.setOnClickListener(null);
        }
    }

    static class MemberHolder extends RecyclerView.ViewHolder {
        final FNCropImageView avatar;
        final TextView nameText;
        final TextView timeText;
        final ImageView statusImage;

        MemberHolder(View itemView, FNCropImageView avatar, TextView nameText, TextView timeText, ImageView statusImage) {
            super(itemView);
            this.avatar = avatar;
            this.nameText = nameText;
            this.timeText = timeText;
            this.statusImage = statusImage;
        }
    }

    static class TextHolder extends RecyclerView.ViewHolder {
        TextHolder(View itemView) {
            super(itemView);
        }
    }
}
