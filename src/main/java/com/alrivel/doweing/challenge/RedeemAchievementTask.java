/*
 * Applies the redeemed_time from a finish-achievement response to the local achievement on a
 * background thread, then posts RedeemAchievementLogTask.
 */
package com.alrivel.doweing.challenge;

import app.api.model.JsonTimeConverter;
import com.alrivel.doweing.util.ThreadChecker;

class RedeemAchievementTask extends BackgroundTask {

    final RedeemAchievementCallback callback;
    final JsonTimeConverter converter;

    RedeemAchievementTask(RedeemAchievementCallback callback, JsonTimeConverter converter) {
        this.callback = callback;
        this.converter = converter;
    }

    @Override
    public void run() {
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // If the key is absent, nothing is updated. A value of -1, which is also optLong's
        // fallback, is passed as null, while for example 3000 becomes Long 3000.
        if (converter.json.has("redeemed_time")) {
            long l = converter.json.optLong("redeemed_time", -1L);
            Long time = (l == -1L) ? null : l;
            // A true return from updateBonusId is what triggers notifyChanged and the challenge
            // save.
            if (callback.achievement.updateBonusId(time)) {
                notifyChanged();
                callback.challenge.save();
            }
        }
        postToMainThread(new RedeemAchievementLogTask(this, logger));
    }
}
