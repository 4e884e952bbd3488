/*
 * Receives the server's answer to receiving an achievement. On success a ReceiveAchievementTask on
 * a RealmThread applies the returned received_time, and ReceiveAchievementLogTask reports
 * afterwards. A failure goes to the listener at once with a null achievement.
 */
package com.alrivel.doweing.challenge;

import app.social.Achievements;
import app.api.model.ApiError;
import app.api.model.JsonTimeConverter;
import com.alrivel.doweing.challenge.callback.AwardCallback;

class ReceiveAchievementCallback implements Achievements.StartListener {

    final AchievementCache achievement;
    final Challenge challenge;
    final AwardCallback listener;

    ReceiveAchievementCallback(AchievementCache achievement, Challenge challenge, AwardCallback listener) {
        this.achievement = achievement;
        this.challenge = challenge;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success, JsonTimeConverter result, ApiError error) {
        if (success) {
            new RealmThread(new ReceiveAchievementTask(this, result)).start();
        } else {
            // This failure call is made directly from onResult, not posted through a background
            // task.
            listener.onResult(com.alrivel.doweing.api.ApiError.of(error), challenge, null);
        }
    }
}
