package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives the pin an operation was made on: a null error and the pin, or an error.
 * Implementations override onResult or onComplete.
 */
public interface PinCallback<T> {
    default void onResult(ApiError error, T pin) {
        onComplete(error, pin);
    }

    default void onComplete(ApiError error, T pin) {
    }
}
