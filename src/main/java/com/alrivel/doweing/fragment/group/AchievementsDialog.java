/*
 * Lists a challenge's achievements in a full-screen dialog. Each achievement is marked unlocked or
 * locked once, when the dialog is built, by comparing a MissionGrid count against that
 * achievement's threshold. The adapter greys out locked covers and shows the claim deadline and
 * the remaining time. It also sets a redeem button that opens AchievementRedeemDialog for that
 * row. After a successful redemption the adapter rebinds its rows so the button labels are
 * recomputed.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Dialog;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.AchievementCache;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.fragment.group.clustering.MissionGrid;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;

import java.util.ArrayList;
import java.util.List;

public class AchievementsDialog extends Dialog {
    private AutoScaler scaler;

    private ImageView backButton;
    private RecyclerView itemList;

    public AchievementsDialog(Context context, MissionGrid missionGrid, Challenge challenge,
                              List<AchievementCache> achievements) {
        super(context, R.style.FullScreenDialogRightStyle);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_challenge_achievements, null);
        scaler = new AutoScaler(context, 1080, 1920, 0);

        scaler.scaleView(view);

        backButton = view.findViewById(R.id.img_back);
        itemList = view.findViewById(R.id.rv_items);

        ArrayList<AchievementItem> items = new ArrayList<>();

        AchievementItem item;

        // The first non-null threshold decides which grid count is compared: mission-group count
        // against selected nodes, then mission count against selected items, then bingo count
        // against selected clusters. For example, if the group count is null, the mission count is
        // 3 and 4 items are selected, then 4 >= 3 and the row is unlocked. If all three thresholds
        // are null, no row is made.
        for (AchievementCache achievement : achievements) {
            // Reset on each pass, so an item from the previous achievement is never added again.
            item = null;

            Integer requiredCount = achievement.getMissionGroupCompletedCount();
            if (requiredCount != null) {
                item = new AchievementItem(challenge, achievement,
                        missionGrid.countSelectedNodes() >= requiredCount);
            } else {
                requiredCount = achievement.getMissionCompletedCount();
                if (requiredCount != null) {
                    item = new AchievementItem(challenge, achievement,
                            missionGrid.countSelectedItems() >= requiredCount);
                } else {
                    requiredCount = achievement.getBingoCount();
                    if (requiredCount != null) {
                        item = new AchievementItem(challenge, achievement,
                                missionGrid.countSelectedClusters() >= requiredCount);
                    }
                }
            }

            if (item != null) {
                items.add(item);
            }
        }

        // Rows keep the order of the given achievements, minus those without any threshold.
        itemList.setAdapter(new AchievementAdapter(items));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(view);
    }

    private static class AchievementViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mask;

        ImageView cover;

        TextView title;
        TextView message;
        TextView date;
        TextView dateRemain;
        TextView redeemButton;

        public AchievementViewHolder(View itemView) {
            super(itemView);

            mask = (ConstraintLayout) itemView.findViewById(R.id.cl_mask);

            cover = itemView.findViewById(R.id.img_cover);

            title = itemView.findViewById(R.id.txt_title);
            message = itemView.findViewById(R.id.txt_message);
            date = itemView.findViewById(R.id.txt_date);
            dateRemain = itemView.findViewById(R.id.txt_date_remain);
            redeemButton = itemView.findViewById(R.id.txt_redeem);
        }
    }

    /**
     * scaler and imageLoader are created in onAttachedToRecyclerView. RecyclerView calls that when
     * setAdapter runs, which is before any view holder is created, so onCreateViewHolder can rely
     * on scaler.
     */
    private static class AchievementAdapter extends RecyclerView.Adapter<AchievementViewHolder> {
        private AutoScaler scaler;
        private ImageLoaderManager imageLoader;

        private List<AchievementItem> items;

        AchievementAdapter(List<AchievementItem> items) {
            this.items = items;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            scaler = new AutoScaler(recyclerView.getContext(), 1080, 1920, 0);

            if (!recyclerView.isInEditMode()) {
                imageLoader = ImageLoaderManager.getInstance();
            }
        }

        @Override
        public AchievementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_challenge_achievement, parent, false);
            scaler.scaleView(view);
            return new AchievementViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AchievementViewHolder holder, int position) {
            Context context = holder.itemView.getContext();

            final AchievementItem item = items.get(position);

            if (item.achievement.getPicture() != null && imageLoader != null &&
                    imageLoader.displayItem(item.achievement.getPicture(), holder.cover)) {
            } else {
                holder.cover.setImageResource(R.drawable.default_image_background);
            }

            // Views are recycled, so the unlocked branch must clear any mask and grey filter left
            // over from a locked row bound earlier.
            if (item.unlocked) {
                holder.mask.setVisibility(View.GONE);
                holder.cover.clearColorFilter();
            } else {
                holder.title.setText("成就未解鎖");
                holder.message.setText(item.achievement.getMessage());
                holder.mask.setVisibility(View.VISIBLE);

                // A saturation of 0 turns the cover grayscale for locked achievements.
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                holder.cover.setColorFilter(filter);
            }

            final Long endTime = item.challenge.getExpiredAt();
            holder.date.setText(endTime != null ?
                    ("領獎期限：" + TimeUtils.formatTimestamp(endTime, "yyyy-MM-dd")) :
                    "領獎期限：無期限");

            // The deadline has three states. With no deadline both texts stay enabled. When now >=
            // endTime the texts read as expired and are disabled. Otherwise the remaining time is
            // shown.
            if (endTime == null) {
                holder.dateRemain.setText("剩餘：無期限");
                holder.date.setEnabled(true);
                holder.dateRemain.setEnabled(true);
            } else if (System.currentTimeMillis() >= endTime) {
                holder.dateRemain.setText("已過期");
                holder.date.setEnabled(false);
                holder.dateRemain.setEnabled(false);
            } else {
                holder.dateRemain.setText("剩餘：" + TimeUtils.formatRemainingTime(context, endTime));
                holder.date.setEnabled(true);
                holder.dateRemain.setEnabled(true);
            }

            // Being redeemed takes priority. The button is offered only while there is no deadline
            // or now < endTime, which is the exact complement of the expiry test.
            if (item.achievement.getBonusId() != null) {
                holder.redeemButton.setText("已兌換");
                holder.redeemButton.setEnabled(false);
            } else if (endTime == null || System.currentTimeMillis() < endTime) {
                holder.redeemButton.setText("前往兌換");
                holder.redeemButton.setEnabled(true);
            } else {
                holder.redeemButton.setText("無法領取");
                holder.redeemButton.setEnabled(false);
            }

            // The click listener is replaced on every bind, so it always captures the item of the
            // row currently shown.
            holder.redeemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AchievementRedeemDialog(v.getContext(),
                            item.challenge,
                            item.achievement,
                            new AchievementRedeemDialog.OnRedeemedListener() {
                        @Override
                        public void onRedeemed(AchievementCache achievement) {
                            // Rebinds every row, so the redeem button states are recomputed after
                            // the redemption.
                            notifyDataSetChanged();
                        }
                    }).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * unlocked is fixed when the dialog is built and is not recomputed when a row is rebound.
     */
    private static class AchievementItem {
        final Challenge challenge;
        final AchievementCache achievement;
        final boolean unlocked;

        AchievementItem(Challenge challenge, AchievementCache achievement, boolean unlocked) {
            this.challenge = challenge;
            this.achievement = achievement;
            this.unlocked = unlocked;
        }
    }
}
