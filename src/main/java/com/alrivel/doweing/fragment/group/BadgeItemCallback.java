/*
 * Handles the result of starting a mission that has no parent, the step BadgeSeriesCallback takes
 * before collecting. On error it hides the shared progress dialog and shows the resolved error. On
 * success it passes the returned challenge and mission on to BadgeDialog.collectSeries. It reaches
 * the dialog and the progress dialog through seriesCallback.connection.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.challenge.callback.BadgeResultCallback;
import com.alrivel.doweing.widget.DialogHelper;

class BadgeItemCallback implements BadgeResultCallback<Challenge, MissionProxy> {
    final BadgeSeriesCallback seriesCallback;

    BadgeItemCallback(BadgeSeriesCallback seriesCallback) {
        this.seriesCallback = seriesCallback;
    }

    @Override
    public void onBadgeResult(ApiError error, Challenge challenge1, MissionProxy missionProxy) {
        if (error != null) {
            seriesCallback.connection.progress.hideProgress();
            DialogHelper.showResolvedDialog(
                    seriesCallback.connection.dialog.getContext(),
                    "集章失敗",
                    error
            );
        } else {
            seriesCallback.connection.dialog
                    .collectSeries(
                            challenge1,
                            missionProxy,
                            seriesCallback.connection.progress
                    );
        }
    }
}
