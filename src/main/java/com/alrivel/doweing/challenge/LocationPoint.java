package com.alrivel.doweing.challenge;

/**
 * Another name for a member's location fix, GeoPoint, which implements it.
 */
public interface LocationPoint {

    double getLatitude();

    double getLongitude();

    static GeoPoint fromGeoPoint(com.zenlavik.fnmapkit.model.GeoPoint point) {
        return GeoPoint.fromGeoPoint(point);
    }
}
