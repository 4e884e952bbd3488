package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives the route an operation was made on: a null error and the route, or an error.
 */
public interface ChangeCallback<T> {
    void onResult(ApiError error, T route);
}
