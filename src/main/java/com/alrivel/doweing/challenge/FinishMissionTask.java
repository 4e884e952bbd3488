/*
 * Applies the completed_time from a finish-mission response to the local mission on a background
 * thread, then posts FinishMissionLogTask.
 */
package com.alrivel.doweing.challenge;

import app.api.model.JsonTimeConverter;
import com.alrivel.doweing.util.ThreadChecker;

class FinishMissionTask extends BackgroundTask {

    final FinishMissionCallback callback;
    final JsonTimeConverter converter;

    FinishMissionTask(FinishMissionCallback callback, JsonTimeConverter converter) {
        this.callback = callback;
        this.converter = converter;
    }

    @Override
    public void run() {
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // If the key is missing, the mission is left untouched. A value of -1, which is also
        // optLong's fallback here, is passed on as null, while for example 1500 becomes Long 1500.
        if (converter.json.has("completed_time")) {
            long l = converter.json.optLong("completed_time", -1L);
            Long time = (l == -1L) ? null : l;
            // A true return from setStartTime is what triggers notifyChanged and the challenge
            // save.
            if (callback.mission.setStartTime(time)) {
                notifyChanged();
                callback.challenge.save();
            }
        }
        postToMainThread(new FinishMissionLogTask(this, logger));
    }
}
