package com.alrivel.doweing.challenge;

/**
 * Another name for a location fix, GeoPoint, which implements it (used for the fixes of a
 * tracking run).
 */
public interface TrackPoint {

    double getLatitude();

    double getLongitude();

    float getSpeed();

    double getAltitude();
}
