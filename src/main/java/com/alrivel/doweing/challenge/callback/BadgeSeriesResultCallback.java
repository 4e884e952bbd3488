package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a challenge read from the server or the local store: a null error and the challenge, or
 * an error and null. Implementations override onResult or onChallengeLoaded.
 */
public interface BadgeSeriesResultCallback<C> {
    default void onResult(ApiError error, C challenge) {
        onChallengeLoaded(error, challenge);
    }

    default void onChallengeLoaded(ApiError error, C challenge) {
    }
}
