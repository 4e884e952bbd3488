/*
 * Receives the tracking events GpsManager relays: elapsed-time ticks, each new location with
 * average speed, location fixes, and route updates with distance.
 */
package com.alrivel.doweing.gps;

import android.location.Location;

import com.zenlavik.fnmapkit.model.GeoPoint;

import java.util.ArrayList;

public interface GpsListener {
    void onTick(long elapsedTime);

    void onLocationChanged(Location location, float avgSpeed, long startTime);

    void onLocationFix(Location location, boolean onLocation);

    void onRouteUpdated(ArrayList<GeoPoint> routes, double distance, float avgSpeed, long startTime);
}
