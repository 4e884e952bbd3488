package com.zenlavik.fnmapkit;

import android.location.Location;

import com.zenlavik.fnmapkit.model.GeoPoint;

/**
 * Distances on the ground.
 */
public class MapUtils {

    /**
     * Distance in metres between two points along the WGS84 ellipsoid.
     */
    public static double distance(GeoPoint from, GeoPoint to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    public static double distanceBetween(GeoPoint from, GeoPoint to) {
        return distance(from, to);
    }
}
