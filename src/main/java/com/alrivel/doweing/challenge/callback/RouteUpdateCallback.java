package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives an updated route: a null error and the route, or an error. Implementations override
 * onResult or onComplete.
 */
public interface RouteUpdateCallback<T> {
    default void onResult(ApiError error, T route) {
        onComplete(error, route);
    }

    default void onComplete(ApiError error, T route) {
    }
}
