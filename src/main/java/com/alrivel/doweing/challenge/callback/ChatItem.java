package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives the drawing an operation was made on: a null error and the drawing, or an error.
 * Implementations override onResult or onComplete.
 */
public interface ChatItem<T> {
    default void onResult(ApiError error, T item) {
        onComplete(error, item);
    }

    default void onComplete(ApiError error, T item) {
    }
}
