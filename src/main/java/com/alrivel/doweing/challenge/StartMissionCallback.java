/*
 * Receives the server's answer to starting a mission. On success a StartMissionTask on a
 * RealmThread applies the returned started_time, and StartMissionLogTask reports afterwards. A
 * failure goes to the listener at once with a null mission.
 */
package com.alrivel.doweing.challenge;

import app.social.sdk.core.Missions;
import app.api.model.ApiError;
import app.api.model.JsonTimeConverter;
import com.alrivel.doweing.challenge.callback.BadgeResultCallback;

class StartMissionCallback implements Missions.StartListener {

    final MissionProxy mission;
    final Challenge challenge;
    final BadgeResultCallback listener;

    StartMissionCallback(MissionProxy mission, Challenge challenge, BadgeResultCallback listener) {
        this.mission = mission;
        this.challenge = challenge;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success, JsonTimeConverter result, ApiError error) {
        if (success) {
            new RealmThread(new StartMissionTask(this, result)).start();
        } else {
            // This failure call is made directly from onResult, not posted through a background
            // task.
            listener.onResult(com.alrivel.doweing.api.ApiError.of(error), challenge, null);
        }
    }
}
