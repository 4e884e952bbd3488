/*
 * Handles the loaded challenge for one badge collection attempt and picks the next step. A load
 * error hides the progress dialog and shows the resolved error.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.ChallengeService;
import com.alrivel.doweing.challenge.callback.BadgeSeriesResultCallback;
import com.alrivel.doweing.widget.DialogHelper;

class BadgeSeriesCallback implements BadgeSeriesResultCallback<Challenge> {
    final BadgeConnectionCallback connection;

    BadgeSeriesCallback(BadgeConnectionCallback connection) {
        this.connection = connection;
    }

    @Override
    public void onChallengeLoaded(ApiError error, Challenge challenge) {
        if (error != null) {
            connection.progress.hideProgress();
            DialogHelper.showResolvedDialog(
                    connection.dialog.getContext(),
                    "集章失敗",
                    error
            );
        } else if (connection.mission.getParentId() == null) {
            ChallengeService
                    .startMission(
                            challenge,
                            connection.mission,
                            new BadgeItemCallback(this)
                    );
        } else {
            connection.dialog.collectSeries(challenge, connection.mission, connection.progress);
        }
    }
}
