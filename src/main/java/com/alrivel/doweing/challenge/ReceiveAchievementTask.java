/*
 * Applies the received_time from a start-achievement response to the local achievement on a
 * background thread, then posts ReceiveAchievementLogTask.
 */
package com.alrivel.doweing.challenge;

import app.api.model.JsonTimeConverter;
import com.alrivel.doweing.util.ThreadChecker;

class ReceiveAchievementTask extends BackgroundTask {

    final ReceiveAchievementCallback callback;
    final JsonTimeConverter converter;

    ReceiveAchievementTask(ReceiveAchievementCallback callback, JsonTimeConverter converter) {
        this.callback = callback;
        this.converter = converter;
    }

    @Override
    public void run() {
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // If the key is absent, nothing is updated. A value of -1, which is also optLong's
        // fallback, is passed as null, while for example 2000 becomes Long 2000.
        if (converter.json.has("received_time")) {
            long l = converter.json.optLong("received_time", -1L);
            Long time = (l == -1L) ? null : l;
            // A true return from updateRewardId is what triggers notifyChanged and the challenge
            // save.
            if (callback.achievement.updateRewardId(time)) {
                notifyChanged();
                callback.challenge.save();
            }
        }
        postToMainThread(new ReceiveAchievementLogTask(this, logger));
    }
}
