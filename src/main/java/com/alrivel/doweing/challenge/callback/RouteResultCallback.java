package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;

/**
 * Receives a route read from the server: a null error and the route, or an error and null.
 */
public interface RouteResultCallback<T> {
    void onResult(ApiError error, T route);
}
