package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a received achievement of a challenge: a null error, the challenge and the achievement,
 * or an error. Implementations override onResult, onAwarded or onExchangeResult.
 */
public interface AwardCallback<C, A> {
    default void onResult(ApiError error, C challenge, A achievement) {
        onAwarded(error, challenge, achievement);
    }

    default void onAwarded(ApiError error, C challenge, A achievement) {
        onExchangeResult(error, challenge, achievement);
    }

    default void onExchangeResult(ApiError error, C challenge, A achievement) {
    }
}
