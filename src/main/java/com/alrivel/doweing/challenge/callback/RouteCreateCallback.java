package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Route;

/**
 * Receives a route made in a group (created or shared there): a null error, the group and the
 * route, or an error. Implementations override onResult, onRouteCreated or onComplete.
 */
public interface RouteCreateCallback<G> {
    default void onResult(ApiError error, G group, Route route) {
        onRouteCreated(error, group, route);
    }

    default void onRouteCreated(ApiError error, G group, Route route) {
        onComplete(error, group, route);
    }

    default void onComplete(ApiError error, G group, Route route) {
    }
}
