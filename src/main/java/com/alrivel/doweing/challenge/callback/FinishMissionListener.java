package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a finished mission of a challenge: a null error, the challenge and the mission, or an
 * error. Implementations override onResult or onMissionFinished.
 */
public interface FinishMissionListener<C, M> {
    default void onResult(ApiError error, C challenge, M mission) {
        onMissionFinished(error, challenge, mission);
    }

    default void onMissionFinished(ApiError error, C challenge, M mission) {
    }
}
