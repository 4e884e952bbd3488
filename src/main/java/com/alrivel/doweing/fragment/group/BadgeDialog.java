/*
 * Shows one mission's badge in a dialog and lets the user collect it by tapping the cover. A tap
 * runs collectBadge, which checks collection state and range, opens a PieProgressDialog, and hands
 * it to BadgeConnectionCallback along with this dialog and the mission. That callback chain loads
 * the challenge, starts the mission when it has no parent, and ends in collectSeries.
 * collectSeries repaints the badge, awards achievements whose thresholds are met, and notifies the
 * OnBadgeCollectListener. Every error branch along the chain hides the shared progress dialog
 * before showing its message.
 */
package com.alrivel.doweing.fragment.group;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.AchievementCache;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.ChallengeService;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.challenge.callback.AwardCallback;
import com.alrivel.doweing.challenge.callback.FinishMissionListener;
import com.alrivel.doweing.fragment.group.clustering.ClusterGrid;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ToastHelper;

public class BadgeDialog extends Dialog {
    private AutoScaler screenScaler;
    private TextView hintText;
    private TextView titleText;
    private TextView descriptionText;
    private ImageLoaderManager imageLoader;
    private RelativeLayout coverLayout;
    private FNCropImageView coverImage;
    /**
     * May be null; it is told only after a successful collectMission call in collectSeries.
     */
    private OnBadgeCollectListener listener;

    /**
     * Receives the mission handed to collectMission's listener, not necessarily the object passed
     * to the constructor.
     */
    public interface OnBadgeCollectListener {
        void onBadgeCollected(MissionProxy mission);
    }

    @SuppressLint("ClickableViewAccessibility")
    public BadgeDialog(Context context, MissionProxy mission, OnBadgeCollectListener listener, boolean isCollect) {
        super(context);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_challenge_badges, null);
        screenScaler = new AutoScaler(context, 1080, 1920, 0);
        // In a layout-editor preview the loader stays null, which sends the cover to the gray
        // fallback further down.
        if (!content.isInEditMode()) {
            imageLoader = ImageLoaderManager.getInstance();
        }
        this.listener = listener;

        screenScaler.scale(content);

        hintText = content.findViewById(R.id.txt_hint);
        titleText = content.findViewById(R.id.txt_title);
        descriptionText = content.findViewById(R.id.txt_description);
        coverLayout = content.findViewById(R.id.rl_cover);
        coverImage = content.findViewById(R.id.img_cover);

        descriptionText.setText(mission.getTitle());
        titleText.setText("徽章");

        // Must run after coverImage is looked up, since it sets or clears the grayscale filter on
        // that view.
        updateBadgeView(mission);
        coverImage.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);

        // Shrinks the cover to 0.833 scale on press and restores it on release. Returning false
        // leaves the event unconsumed, so the click listener below still fires.
        coverLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setScaleX(0.833f);
                        view.setScaleY(0.833f);

                        break;
                    case MotionEvent.ACTION_UP:
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                        break;
                }
                return false;
            }
        });

        coverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collectBadge(mission);
            }
        });

        Certificate image = mission.getImage();
        // Falls back to a gray fill when the mission has no image, no loader exists, or
        // displayItem reports that it could not show the item.
        if (image == null || imageLoader == null || !imageLoader.displayItem(image, coverImage)) {
            coverImage.setImageResource(R.color.dw_gray6);
        }

        setContentView(content);

        Window window = getWindow();
        if (window != null) {
            // Replaces the default dialog window background so only the inflated layout is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Placed last so that every view the collection flow updates already exists.
        if (isCollect) collectBadge(mission);
    }

    /**
     * A non-null start time marks the mission as collected: the hint shows the done state and the
     * cover keeps full color. Otherwise the hint invites a tap and the cover is drawn in
     * grayscale.
     */
    private void updateBadgeView(MissionProxy mission) {
        if (mission.getStartTime() != null) {
            hintText.setText("已完成");
            hintText.setTextColor(getContext().getResources().getColor(R.color.dw_safe));

            coverImage.clearColorFilter();
        } else {
            hintText.setText("點擊圖標蒐集");
            hintText.setTextColor(getContext().getResources().getColor(R.color.dw_primary));

            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 removes all color, marking the badge as not yet collected.
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            coverImage.setColorFilter(filter);
        }
    }

    private void autoCollectBadges(Challenge challenge) {
        // A null expiry means no deadline; an expiry time in milliseconds already past the current
        // clock skips every award.
        if (challenge.getExpiredAt() != null && challenge.getExpiredAt() < System.currentTimeMillis())
            return;

        ClusterGrid grid = challenge.getMissionGrid();

        // awards every uncollected achievement that has at least one reached threshold
        for (AchievementCache item : challenge.getAchievements()) {
            // A non-null reward id means the achievement was already awarded, so it is skipped.
            if (item.getRewardId() != null) continue;

            // Thresholds are tried as groups, then missions, then bingos, and a null threshold
            // counts as not reached. Example: group 3 with 2 nodes selected fails, a null mission
            // threshold fails, and bingo 1 with 1 cluster selected succeeds, so the achievement is
            // collected.
            Integer groupCount = item.getMissionGroupCompletedCount();
            if (groupCount == null || grid.countSelectedNodes() < groupCount) {
                Integer missionCount = item.getMissionCompletedCount();
                if (missionCount == null || grid.countSelectedItems() < missionCount) {
                    Integer bingoCount = item.getBingoCount();
                    if (bingoCount == null || grid.countSelectedClusters() < bingoCount)
                        continue;
                }
            }
            // Each qualifying achievement goes out in its own collectAchievement request.
            collectBadgeItem(challenge, item);
        }
    }

    /**
     * Called by BadgeSeriesCallback and BadgeItemCallback with the progress dialog opened in
     * collectBadge. The listener's challenge and mission, not this method's arguments, drive the
     * refresh.
     */
    final void collectSeries(Challenge challenge, MissionProxy mission, PieProgressDialog dialog) {
        ChallengeService
                .collectMission(
                        challenge,
                        mission,
                        new FinishMissionListener<Challenge, MissionProxy>() {
                            @Override
                            public void onMissionFinished(ApiError error, Challenge challenge, MissionProxy mission) {
                                if (error != null) {
                                    dialog.hideProgress();

                                    DialogHelper.showResolvedDialog(
                                            getContext(),
                                            "集章失敗",
                                            error
                                    );
                                } else {
                                    dialog.hideProgress();
                                    // Repaints from the mission returned to the listener, so a
                                    // collected mission switches to full color and the done hint.
                                    updateBadgeView(mission);
                                    // Uses the challenge handed to the listener when checking
                                    // achievement thresholds.
                                    autoCollectBadges(challenge);

                                    ToastHelper.makeText(getContext(), "集章成功", Toast.LENGTH_SHORT).show();

                                    if (listener != null) listener.onBadgeCollected(mission);
                                }
                            }
                        }
                );
    }

    private void collectBadgeItem(Challenge challenge, AchievementCache achievement) {
        ChallengeService.collectAchievement(challenge, achievement, new AwardCallback<Challenge, AchievementCache>() {
            @Override
            public void onAwarded(ApiError error, Challenge challenge, AchievementCache achievementCache) {
            }
        });
    }

    /**
     * Both guards return before any progress dialog or connectivity check, so a repeat or
     * out-of-range tap only shows a toast.
     */
    private void collectBadge(MissionProxy mission) {
        if (mission.getStartTime() != null) {
            ToastHelper.makeText(getContext(), "已搜集此集章", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!GroupViewManager.isInRange(mission)) {
            ToastHelper.makeText(getContext(), getContext().getString(R.string.point_checkin_card_not_in_range), Toast.LENGTH_SHORT).show();
            return;
        }

        // A fresh progress dialog is made for each attempt and travels down the callback chain,
        // where each branch hides it.
        PieProgressDialog dialog = new PieProgressDialog(getContext());
        dialog.showProgress();

        ConnectionReceiver
                .notifyConnectionState(
                        getContext(),
                        new BadgeConnectionCallback(
                                this,
                                mission,
                                dialog
                        )
                );
    }
}
