package com.alrivel.doweing.tracking.listener;

import com.zenlavik.fnmapkit.model.GeoPoint;

import java.util.ArrayList;

/**
 * The recorded track when a recording ends: its points, length in metres, average speed in
 * metres per second and recorded time in milliseconds (pauses left out), as routes store it.
 */
public interface RouteCalcCallback {
    void onRouteCalculated(ArrayList<GeoPoint> points, double distance, float speed, long duration);
}
