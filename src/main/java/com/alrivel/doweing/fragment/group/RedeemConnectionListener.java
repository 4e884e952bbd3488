/*
 * Handles the connectivity result for a redemption started in AchievementRedeemDialog. When
 * connected, an achievement without a reward id is first received through ChallengeService, and
 * RedeemExchangeCallback continues from there. An achievement that already has a reward id goes
 * straight to performExchange. When offline, the progress dialog is dismissed and a no-network
 * message is shown. The fields are package-visible so that RedeemExchangeCallback can reach the
 * dialog and the progress dialog.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.AchievementCache;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.ChallengeService;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.PieProgressDialog;

class RedeemConnectionListener implements ConnectionReceiver.ConnectionListener {
    final AchievementRedeemDialog dialog;
    final AchievementCache achievement;
    final Challenge challenge;
    final PieProgressDialog progressDialog;

    RedeemConnectionListener(AchievementRedeemDialog dialog, AchievementCache achievement,
                             Challenge challenge, PieProgressDialog progressDialog) {
        this.dialog = dialog;
        this.achievement = achievement;
        this.challenge = challenge;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (connected) {
            if (achievement.getRewardId() == null) {
                ChallengeService.receiveChallengeAchievement(challenge, achievement,
                        new RedeemExchangeCallback(this));
            } else {
                dialog.performExchange(challenge, achievement, progressDialog);
            }
        } else {
            progressDialog.dismiss();
            DialogHelper.showMessageDialog(dialog.getContext(),
                    "兌換失敗", dialog.getContext().getString(R.string.msg_no_network));
        }
    }
}
