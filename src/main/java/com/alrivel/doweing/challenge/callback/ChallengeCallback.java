package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives the post an operation was made on: a null error and the post, or an error.
 * Implementations override onResult or onComplete.
 */
public interface ChallengeCallback<T> {
    default void onResult(ApiError error, T post) {
        onComplete(error, post);
    }

    default void onComplete(ApiError error, T post) {
    }
}
