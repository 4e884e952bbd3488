/*
 * Builds a full-screen dialog for one mission. It shows either a single cover or a scrolling
 * picture list, plus the avatar, title and text content. The action button opens a BadgeDialog
 * whose collect callback replaces the stored mission, restyles the button and notifies the
 * listener. The description starts empty and is filled only when refreshDescription is called.
 * Tapping any picture opens a PreviewDialog.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.action.dialog.PreviewDialog;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.ItemSource;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MissionDetailDialog extends Dialog {
    public interface OnMissionChangedListener {
        void onMissionChanged(MissionProxy mission);
    }

    /**
     * This stays null in layout-editor preview. Each image load below checks it and falls back to
     * a default drawable.
     */
    private ImageLoaderManager imageLoader;
    private AutoScaler scaler;
    private OnMissionChangedListener listener;
    private RecyclerView pictureList;
    private ImageView backButton;
    private ImageView coverImage;
    private FNCropImageView avatarImage;
    private TextView titleText;
    private TextView descriptionText;
    private TextView actionText;
    private TextView contentText;
    private MissionPictureAdapter pictureAdapter;
    /**
     * The BadgeDialog callback replaces this field, so later button taps, refreshDescription and
     * the range check read the updated mission.
     */
    private MissionProxy mission;

    public MissionDetailDialog(@NonNull Context context, MissionProxy mission, OnMissionChangedListener listener) {
        super(context, R.style.FullScreenDialogBottomStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.dialog_mission_large, null);

        if (!rootView.isInEditMode()) {
            imageLoader = ImageLoaderManager.getInstance();
        }

        this.mission = mission;
        scaler = new AutoScaler(context, 1080, 1920, 0);
        this.listener = listener;

        scaler.scaleView(rootView);
        pictureList = rootView.findViewById(R.id.rv_items);
        backButton = rootView.findViewById(R.id.img_back);
        coverImage = rootView.findViewById(R.id.img_single_cover);
        avatarImage = rootView.findViewById(R.id.img_avatar);
        titleText = rootView.findViewById(R.id.txt_title);
        descriptionText = rootView.findViewById(R.id.txt_description);
        actionText = rootView.findViewById(R.id.txt_action);
        contentText = rootView.findViewById(R.id.txt_content);

        avatarImage.setCropCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);

        pictureAdapter = new MissionPictureAdapter(new MissionPictureAdapter.OnPictureClickListener() {
            @Override
            public void onPictureClick(Certificate[] allPictures, Certificate picture) {
                PreviewDialog dialog = new PreviewDialog(MissionDetailDialog.this.getContext(), allPictures, picture);
                dialog.show();
            }
        });
        pictureList.setAdapter(pictureAdapter);

        List<Certificate> certificates = new ArrayList<>();
        String content = "";
        // When several blocks share a type, the last ListSource and the last TextSource win.
        // content stays empty if there is no TextSource.
        for (ItemSource itemSource : mission.getBlocks()) {
            if (itemSource instanceof ItemSource.ListSource) {
                certificates = ((ItemSource.ListSource)itemSource).items;
            } else if (itemSource instanceof ItemSource.TextSource) {
                content = ((ItemSource.TextSource)itemSource).text;
            }
        }

        // Two or more certificates go into the list and the cover is hidden. One certificate
        // becomes the cover, and zero certificates leave the default background.
        if (certificates.size() > 1) {
            coverImage.setVisibility(View.GONE);
            pictureAdapter.setPictures(certificates);
        } else {
            final Certificate cover = certificates.size() == 1 ? certificates.get(0) : null;
            if (cover == null || imageLoader == null || !imageLoader.displayObject(cover, coverImage)) {
                coverImage.setImageResource(R.drawable.default_image_background);
            }

            // Only an actual cover is tappable; its preview gets a one-element array.
            if (cover != null) {
                coverImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new PreviewDialog(MissionDetailDialog.this.getContext(), new Certificate[] { cover }, cover).show();
                    }
                });
            }
        }

        final Certificate avatar = mission.getImage();
        if (avatar == null || imageLoader == null || !imageLoader.displayObject(avatar, avatarImage)) {
            avatarImage.setImageResource(R.drawable.group_avatar_guest);
        }

        titleText.setText(mission.getTitle());
        descriptionText.setText("");
        actionText.setText("集章");
        updateActionStyle(mission);

        contentText.setText(content);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the current mission field, not the constructor argument, so a
                // second tap sees the state from the last collect callback.
                BadgeDialog dialog = new BadgeDialog(v.getContext(), MissionDetailDialog.this.mission, new BadgeDialog.OnBadgeCollectListener() {
                    @Override
                    public void onBadgeCollected(MissionProxy mission) {
                        MissionDetailDialog.this.mission = mission;
                        updateActionStyle(mission);

                        if (MissionDetailDialog.this.listener != null) {
                            MissionDetailDialog.this.listener.onMissionChanged(mission);
                        }
                    }
                }, false);
                dialog.show();

                // Warn when the check-in point is out of range.
                MissionProxy current = MissionDetailDialog.this.mission;
                // The toast shows only while getStartTime is null and GroupViewManager reports the
                // mission out of range.
                if (current.getStartTime() == null && !GroupViewManager.isInRange(current)) {
                    ToastHelper.makeText(
                            getContext(),
                            getContext().getString(R.string.point_checkin_card_not_in_range),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.setContentView(rootView);
    }

    /**
     * A non-null getStartTime gives grey text and outline, otherwise the primary colour. It runs
     * at construction and after each collect callback.
     */
    private void updateActionStyle(MissionProxy mission) {
        if (mission.getStartTime() != null) {
            actionText.setTextColor(actionText.getContext().getResources().getColor(R.color.dw_gray3));
            actionText.setBackgroundResource(R.drawable.rectangle_stroke_3_gary_3_corners_14);
        } else {
            actionText.setTextColor(actionText.getContext().getResources().getColor(R.color.dw_primary));
            actionText.setBackgroundResource(R.drawable.rectangle_stroke_3_primary_corners_14);
        }
    }

    /**
     * Reads the mission field, so after a collect callback it measures the updated mission.
     */
    public void refreshDescription() {
        descriptionText.setText("徽章．" + formatDistance(mission));
    }

    /**
     * Values below 1000 print in metres and others in kilometres, both with two decimals in the
     * default locale, where the separator may be a comma. For example, 523.456 gives 523.46 m and
     * 2500 gives 2.50 km. A value of -1 or less means unknown and gives ?? km.
     */
    private static String formatDistance(MissionProxy mission) {
        float diff = GroupViewManager.getDistance(mission);

        if (diff > -1) {
            if (diff < 1000) {
                return String.format(Locale.getDefault(), "%.2f m", diff);
            } else {
                return String.format(Locale.getDefault(), "%.2f km", diff / 1000f);
            }
        } else {
            return "?? km";
        }
    }

    private static class MissionPictureAdapter extends RecyclerView.Adapter<MissionPictureAdapter.PictureViewHolder> {
        public interface OnPictureClickListener {
            void onPictureClick(Certificate[] allCertificates, Certificate certificate);
        }

        /**
         * Both are set in onAttachedToRecyclerView, which RecyclerView calls when the adapter is
         * set and before any holder is created. imageLoader stays null in edit mode.
         */
        private AutoScaler scaler;
        private ImageLoaderManager imageLoader;
        /**
         * Empty until setPictures, so getItemCount returns 0 before that.
         */
        private List<Certificate> pictures;
        private OnPictureClickListener clickListener;

        MissionPictureAdapter(OnPictureClickListener listener) {
            super();
            this.pictures = new ArrayList<>();
            this.clickListener = listener;
        }

        @Override
        public void onBindViewHolder(@NonNull PictureViewHolder holder, final int position) {
            final Certificate picture = pictures.get(position);
            if (picture == null || imageLoader == null || !imageLoader.displayObject(picture, holder.coverImage)) {
                holder.coverImage.setImageResource(R.drawable.default_image_background);
            }

            // The listener is set on every bind because holders are reused for other positions;
            // each listener captures its own position's picture.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // Each tap copies the current list into a new array, so the preview gets
                        // every picture in list order.
                        clickListener.onPictureClick(pictures.toArray(new Certificate[0]), picture);
                    }
                }
            });
        }

        void setPictures(List<Certificate> pictures) {
            // Keeps the caller's list itself, not a copy, and then redraws every row.
            this.pictures = pictures;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return pictures.size();
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            scaler = new AutoScaler(recyclerView.getContext(), 1080, 1920, 0);
            if (!recyclerView.isInEditMode()) {
                imageLoader = ImageLoaderManager.getInstance();
            }
        }

        @NonNull
        @Override
        public PictureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_mission_picture, parent, false);
            // Uses the scaler created in onAttachedToRecyclerView.
            scaler.scaleView(rootView);
            return new PictureViewHolder(rootView);
        }

        static class PictureViewHolder extends RecyclerView.ViewHolder {
            ImageView coverImage;

            public PictureViewHolder(@NonNull View itemView) {
                super(itemView);
                coverImage = itemView.findViewById(R.id.img_cover);
            }
        }
    }
}
