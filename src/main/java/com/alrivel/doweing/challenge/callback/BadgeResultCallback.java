package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a started mission of a challenge: a null error, the challenge and the mission, or an
 * error. Implementations override onResult or onBadgeResult.
 */
public interface BadgeResultCallback<C, M> {
    default void onResult(ApiError error, C challenge, M mission) {
        onBadgeResult(error, challenge, mission);
    }

    default void onBadgeResult(ApiError error, C challenge, M mission) {
    }
}
