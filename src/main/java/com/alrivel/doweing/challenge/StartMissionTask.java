/*
 * Applies the started_time from a start-mission response to the local mission on a background
 * thread, then posts StartMissionLogTask.
 */
package com.alrivel.doweing.challenge;

import app.api.model.JsonTimeConverter;
import com.alrivel.doweing.util.ThreadChecker;

class StartMissionTask extends BackgroundTask {

    final StartMissionCallback callback;
    final JsonTimeConverter converter;

    StartMissionTask(StartMissionCallback callback, JsonTimeConverter converter) {
        this.callback = callback;
        this.converter = converter;
    }

    @Override
    public void run() {
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // If the key is missing, the mission is untouched. A value of -1, which is also optLong's
        // fallback, is passed as null, while for example 1200 becomes Long 1200.
        if (converter.json.has("started_time")) {
            long l = converter.json.optLong("started_time", -1L);
            Long time = (l == -1L) ? null : l;
            // A true return from setParentId is what triggers notifyChanged and the challenge
            // save.
            if (callback.mission.setParentId(time)) {
                notifyChanged();
                callback.challenge.save();
            }
        }
        postToMainThread(new StartMissionLogTask(this, logger));
    }
}
