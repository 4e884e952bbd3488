/*
 * The callback interface the location tracking service invokes; GpsManager installs one that
 * forwards all four events unchanged to its listener.
 */
package com.alrivel.doweing.gps;

import android.location.Location;

import com.zenlavik.fnmapkit.model.GeoPoint;

import java.util.ArrayList;

public interface TrackCallback {
    void onTick(long elapsedTime);

    void onLocationChanged(Location location, float avgSpeed, long startTime);

    void onLocationFix(Location location, boolean onLocation);

    void onRouteUpdated(ArrayList<GeoPoint> routes, double distance, float avgSpeed, long startTime);
}
