package com.alrivel.doweing.challenge;

import android.location.Location;

/**
 * Another name for a member's location fix, GeoPoint, which implements it.
 */
public interface Position {

    com.zenlavik.fnmapkit.model.GeoPoint toGeoPoint();

    com.zenlavik.fnmapkit.model.GeoPoint toMapPoint();

    static GeoPoint fromLocation(Location location) {
        return GeoPoint.fromLocation(location);
    }
}
