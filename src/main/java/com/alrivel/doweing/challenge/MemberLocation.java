package com.alrivel.doweing.challenge;

/**
 * Another name for a member's location fix, GeoPoint, which implements it.
 */
public interface MemberLocation {

    double getLatitude();

    double getLongitude();

    float getSpeed();

    com.zenlavik.fnmapkit.model.GeoPoint toGeoPoint();

    com.zenlavik.fnmapkit.model.GeoPoint getPosition();
}
