/*
 * Shows one achievement's cover and a button that starts its redemption. A tap on the button opens
 * a confirmation alert. Confirming shows a PieProgressDialog and asks ConnectionReceiver for the
 * network state through RedeemConnectionListener. That listener, directly or through
 * RedeemExchangeCallback, calls back into performExchange. The same progress dialog is passed
 * along this whole chain, and every outcome handled in these callbacks dismisses it. After a
 * successful redemption the button is refreshed, a toast appears and the optional
 * OnRedeemedListener is told.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.AchievementCache;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.ChallengeService;
import com.alrivel.doweing.challenge.callback.RedeemAchievementListener;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;

public class AchievementRedeemDialog extends Dialog {
    private AutoScaler scaler;
    private ImageLoaderManager imageLoader;

    private OnRedeemedListener listener;

    private ImageView backButton;
    private ImageView coverImage;
    private TextView redeemText;

    public AchievementRedeemDialog(Context context, final Challenge challenge, final AchievementCache achievement,
                                   OnRedeemedListener listener) {
        super(context, R.style.FullScreenDialogRightStyle);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_challenge_achievement_redeem, null);
        scaler = new AutoScaler(context, 1080, 1920, 0);

        // In layout-editor previews imageLoader stays null, so the cover below falls back to the
        // default background.
        if (!view.isInEditMode()) {
            imageLoader = ImageLoaderManager.getInstance();
        }

        this.listener = listener;

        scaler.scaleView(view);

        backButton = view.findViewById(R.id.img_back);
        coverImage = view.findViewById(R.id.img_cover);
        redeemText = view.findViewById(R.id.txt_redeem);

        // The empty branch is intended. The default background shows when there is no picture, no
        // loader, or displayItem returns false.
        if (achievement.getPicture() != null && imageLoader != null &&
                imageLoader.displayItem(achievement.getPicture(), coverImage)) {
        } else {
            coverImage.setImageResource(R.drawable.default_image_background);
        }

        // The label and enabled state are set before the click listeners are attached, so a
        // redeemed or expired achievement shows a disabled button from the start.
        updateRedeemButton(challenge, achievement);

        redeemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog(challenge, achievement);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(view);
    }

    /**
     * The progress dialog is shown before the connection check, and ownership passes down the
     * callback chain. Each callback that ends the flow is responsible for dismissing it.
     */
    private void checkNetworkAndExchange(final Challenge challenge, final AchievementCache achievement) {
        final PieProgressDialog progressDialog =
                new PieProgressDialog(getContext());
        progressDialog.show();
        ConnectionReceiver.notifyConnectionState(getContext(), new RedeemConnectionListener(this, achievement,
                challenge, progressDialog));
    }

    /**
     * Package-private so that RedeemConnectionListener and RedeemExchangeCallback can call it. On
     * error the progress dialog is dismissed and a resolved error dialog is shown, and the button
     * and listener are left untouched.
     */
    final void performExchange(Challenge challenge, AchievementCache achievement,
                         final PieProgressDialog progressDialog) {

        ChallengeService.redeemChallengeAchievement(challenge, achievement, new RedeemAchievementListener<Challenge, AchievementCache>() {
            @Override
            public void onRedeemResult(ApiError error, Challenge challenge, AchievementCache achievement) {
                if (error != null) {
                    progressDialog.dismiss();
                    DialogHelper.showResolvedDialog(getContext(), "兌換失敗", error);
                    return;
                }

                progressDialog.dismiss();
                // The parameters here shadow the constructor's values, so the button is recomputed
                // from the challenge and achievement the service returned.
                updateRedeemButton(challenge, achievement);
                ToastHelper.makeText(getContext(), "兌換成功", Toast.LENGTH_SHORT).show();

                // The listener may be null. If so, success only updates this dialog.
                if (listener != null) {
                    listener.onRedeemed(achievement);
                }
            }
        });
    }

    /**
     * Being redeemed (a non-null bonus id) outranks expiry. Expiry is reached once now >=
     * expiredAt. For example, with expiredAt 1000 and now 1000 the achievement counts as expired.
     * A null expiredAt never expires.
     */
    private void updateRedeemButton(Challenge challenge, AchievementCache achievement) {
        final Long endTime = challenge.getExpiredAt();

        if (achievement.getBonusId() != null) {
            redeemText.setText("已兌換");
            redeemText.setEnabled(false);
        } else if (endTime != null && System.currentTimeMillis() >= endTime) {
            redeemText.setText("已過期");
            redeemText.setEnabled(false);
        } else {
            redeemText.setText("確認兌換");
            redeemText.setEnabled(true);
        }
    }

    private void showConfirmDialog(final Challenge challenge, final AchievementCache achievement) {
        new FNAlertDialog(getContext())
                .setTitleText(("兌換獎品"))
                .setContentText("請確認您在工作人員旁邊，出示畫面以兌獎，點選「立即兌換」後，將不能再領取")
                .setCancelText("暫不兌換")
                .setConfirmText("確認兌換")
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();

                        // Only the confirm action starts the network check and the redemption.
                        checkNetworkAndExchange(challenge, achievement);
                    }
                })
                .show();
    }

    /**
     * Called only after a successful redemption, with the achievement passed back by the service.
     */
    public interface OnRedeemedListener {
        void onRedeemed(AchievementCache achievement);
    }
}
