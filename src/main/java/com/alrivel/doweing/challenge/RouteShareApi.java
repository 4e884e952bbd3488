package com.alrivel.doweing.challenge;

import app.client.core.api.ApiClient;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.callback.ChangeCallback;
import com.alrivel.doweing.challenge.callback.RouteCreateCallback;
import com.alrivel.doweing.challenge.callback.RouteResultCallback;
import com.alrivel.doweing.challenge.callback.RouteUpdateCallback;
import com.zenlavik.fnmapkit.model.GeoPoint;

import org.json.JSONException;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * A route on the server: read, change, delete and share to another group. What the server
 * answers is stored; the callback runs on the main thread.
 */
public class RouteShareApi extends ApiBase {

    /**
     * Reads a route by id from the server and stores it.
     */
    public static void fetch(final long routeId, final RouteResultCallback<Route> callback) {
        request("get_route", new Call<Route>() {
            @Override
            Route run(String token) throws Failure, JSONException, ParseException {
                return storeRoute(new app.api.model.Route(data(ApiClient.getRoute(token,
                        String.valueOf(routeId), ""))));
            }
        }, new Done<Route>() {
            @Override
            public void onDone(ApiError error, Route route) {
                callback.onResult(error, route);
            }
        });
    }

    /**
     * Changes the route's fields; a null field stays as it is. points null keeps the route's
     * points.
     */
    public static void updateRoute(final Route route, final String title, final String description,
                                   final Integer trackingDuration, final String color, final List<GeoPoint> points,
                                   final RouteUpdateCallback<Route> callback) {
        request("update_route", new Call<Route>() {
            @Override
            Route run(String token) throws Failure, JSONException, ParseException {
                return storeRoute(new app.api.model.Route(data(ApiClient.updateRoute(token,
                        String.valueOf(route.getId()), title, description, trackingDuration, color,
                        points != null ? GroupApi.coordinates(points) : null))));
            }
        }, new Done<Route>() {
            @Override
            public void onDone(ApiError error, Route result) {
                callback.onResult(error, error == null ? result : route);
            }
        });
    }

    /**
     * The same with the points as an array (what the route editor hands out).
     */
    public static void updateRoute(Route route, String title, String description, Integer trackingDuration, String color,
                                   GeoPoint[] points, RouteUpdateCallback<Route> callback) {
        updateRoute(route, title, description, trackingDuration, color, points != null ? Arrays.asList(points) : null, callback);
    }

    public static void update(Route route, String title, String description, Integer trackingDuration, String color,
                              List<GeoPoint> points, RouteUpdateCallback<Route> callback) {
        updateRoute(route, title, description, trackingDuration, color, points, callback);
    }

    /**
     * Deletes the route on the server and here.
     */
    public static void delete(final Route route, final ChangeCallback<Route> callback) {
        request("delete_route", new Call<Route>() {
            @Override
            Route run(String token) throws Failure {
                data(ApiClient.deleteRoute(token, String.valueOf(route.getId())));
                route.delete();
                return route;
            }
        }, new Done<Route>() {
            @Override
            public void onDone(ApiError error, Route result) {
                callback.onResult(error, route);
            }
        });
    }

    /**
     * Shares the route to another group: the server makes a copy there, which is stored.
     */
    public static <G extends Group2> void share(final Route route, final G group,
                                               final RouteCreateCallback<G> callback) {
        request("share_route", new Call<Route>() {
            @Override
            Route run(String token) throws Failure, JSONException, ParseException {
                return GroupApi.storeRoute(new app.api.model.Route(data(ApiClient.shareRoute(token,
                        String.valueOf(route.getId()), String.valueOf(group.getId())))), group);
            }
        }, new Done<Route>() {
            @Override
            public void onDone(ApiError error, Route result) {
                callback.onResult(error, group, result);
            }
        });
    }

    /** Stores a route in the group it belongs to (when that group is stored here). */
    static Route storeRoute(app.api.model.Route route) {
        return GroupApi.storeRoute(route, Group2.findById(route.groupId, null));
    }
}
