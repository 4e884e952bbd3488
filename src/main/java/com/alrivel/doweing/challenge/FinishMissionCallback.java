/*
 * Receives the server's answer to finishing a mission. On success a FinishMissionTask on a
 * RealmThread applies the returned completed_time, and FinishMissionLogTask reports afterwards. A
 * failure is passed to the listener at once with a null mission.
 */
package com.alrivel.doweing.challenge;

import app.social.sdk.core.Missions;
import app.api.model.ApiError;
import app.api.model.JsonTimeConverter;
import com.alrivel.doweing.challenge.callback.FinishMissionListener;

class FinishMissionCallback implements Missions.FinishListener {

    final MissionProxy mission;
    final Challenge challenge;
    final FinishMissionListener listener;

    FinishMissionCallback(MissionProxy mission, Challenge challenge, FinishMissionListener listener) {
        this.mission = mission;
        this.challenge = challenge;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success, JsonTimeConverter result, ApiError error) {
        if (success) {
            new RealmThread(new FinishMissionTask(this, result)).start();
        } else {
            // This failure call is made directly from onResult, not posted through a background
            // task.
            listener.onResult(com.alrivel.doweing.api.ApiError.of(error), challenge, null);
        }
    }
}
