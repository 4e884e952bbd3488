package com.alrivel.doweing.challenge;

import android.location.Location;

/**
 * Another name for a member's location fix, GeoPoint, which implements it. (The server's own
 * location object is app.api.model.UserLocation.)
 */
public interface UserLocation {

    double getLatitude();

    double getLongitude();

    float getSpeed();

    com.zenlavik.fnmapkit.model.GeoPoint toGeoPoint();

    static GeoPoint fromLocation(Location location) {
        return GeoPoint.fromLocation(location);
    }

    static GeoPoint fromGeoPoint(com.zenlavik.fnmapkit.model.GeoPoint point) {
        return GeoPoint.fromGeoPoint(point);
    }
}
