package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a redeemed achievement of a challenge: a null error, the challenge and the achievement,
 * or an error. Implementations override onResult or onRedeemResult.
 */
public interface RedeemAchievementListener<C, A> {
    default void onResult(ApiError error, C challenge, A achievement) {
        onRedeemResult(error, challenge, achievement);
    }

    default void onRedeemResult(ApiError error, C challenge, A achievement) {
    }
}
