/*
 * Receives the server's answer to redeeming an achievement. On success a RedeemAchievementTask on
 * a RealmThread applies the returned redeemed_time, and RedeemAchievementLogTask reports
 * afterwards. A failure reaches the listener at once with a null achievement.
 */
package com.alrivel.doweing.challenge;

import app.social.Achievements;
import app.api.model.ApiError;
import app.api.model.JsonTimeConverter;
import com.alrivel.doweing.challenge.callback.RedeemAchievementListener;

class RedeemAchievementCallback implements Achievements.FinishListener {

    final AchievementCache achievement;
    final Challenge challenge;
    final RedeemAchievementListener listener;

    RedeemAchievementCallback(AchievementCache achievement, Challenge challenge, RedeemAchievementListener listener) {
        this.achievement = achievement;
        this.challenge = challenge;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success, JsonTimeConverter result, ApiError error) {
        if (success) {
            new RealmThread(new RedeemAchievementTask(this, result)).start();
        } else {
            // The listener gets the wrapped error and the challenge, and the local achievement is
            // left as it was.
            listener.onResult(com.alrivel.doweing.api.ApiError.of(error), challenge, null);
        }
    }
}
