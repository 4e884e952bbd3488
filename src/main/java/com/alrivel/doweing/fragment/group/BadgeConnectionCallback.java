/*
 * Receives the connectivity result for one badge collection attempt started by
 * BadgeDialog.collectBadge. When connected, it loads the mission's challenge by id and continues
 * in BadgeSeriesCallback, which reads this object's fields. When offline, it hides the progress
 * dialog and shows the no-network failure message.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.ChallengeService;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.PieProgressDialog;

class BadgeConnectionCallback implements ConnectionReceiver.ConnectionListener {
    /**
     * BadgeSeriesCallback and BadgeItemCallback read these three fields directly further down the
     * chain.
     */
    final BadgeDialog dialog;
    final MissionProxy mission;
    final PieProgressDialog progress;

    BadgeConnectionCallback(BadgeDialog dialog, MissionProxy mission, PieProgressDialog progress) {
        this.dialog = dialog;
        this.mission = mission;
        this.progress = progress;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (connected) {
            ChallengeService.getChallenge((long)mission.getChallengeId(), new BadgeSeriesCallback(this));
        } else {
            progress.hideProgress();
            DialogHelper.showMessageDialog(
                    dialog.getContext(),
                    "集章失敗",
                    dialog.getContext().getString(R.string.msg_no_network)
            );
        }
    }
}
