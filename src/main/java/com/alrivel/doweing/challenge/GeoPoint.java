package com.alrivel.doweing.challenge;

import android.location.Location;

/**
 * One location fix of a member: where they were, how fast (m/s, -1 when unknown) and which way
 * (degrees, 0 when unknown), at what time. Not stored by itself: Member keeps its last fix in its
 * record. UserLocation, MemberLocation, Position, TrackPoint and LocationPoint are other names for
 * this same thing.
 */
public class GeoPoint implements UserLocation, MemberLocation, Position, TrackPoint, LocationPoint {
    private final double latitude;
    private final double longitude;
    private final float speed;
    private final float heading;
    private final double altitude;
    private final long time;

    public GeoPoint(double latitude, double longitude, float speed, float heading, double altitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.heading = heading;
        this.altitude = altitude;
        this.time = time;
    }

    /** A fix the server sent for a member; it carries no heading. */
    public static GeoPoint from(app.api.model.UserLocation location) {
        return new GeoPoint(location.latitude, location.longitude, location.speed, 0, 0, System.currentTimeMillis());
    }

    /** A fix from the device's own location provider. */
    public static GeoPoint fromLocation(Location location) {
        return new GeoPoint(location.getLatitude(), location.getLongitude(),
                location.hasSpeed() ? location.getSpeed() : -1,
                location.hasBearing() ? location.getBearing() : 0,
                location.getAltitude(), location.getTime());
    }

    /** A fix at a map position, with no speed known. */
    public static GeoPoint fromGeoPoint(com.zenlavik.fnmapkit.model.GeoPoint point) {
        return new GeoPoint(point.latitude, point.longitude, -1, 0, 0, System.currentTimeMillis());
    }

    public static GeoPoint fromLatLng(com.zenlavik.fnmapkit.model.GeoPoint point) {
        return fromGeoPoint(point);
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    public float getHeading() {
        return heading;
    }

    public float getBearing() {
        return getHeading();
    }

    @Override
    public double getAltitude() {
        return altitude;
    }

    public long getTime() {
        return time;
    }

    /** The map position of this fix. */
    @Override
    public com.zenlavik.fnmapkit.model.GeoPoint toGeoPoint() {
        return new com.zenlavik.fnmapkit.model.GeoPoint(latitude, longitude);
    }

    @Override
    public com.zenlavik.fnmapkit.model.GeoPoint toMapPoint() {
        return toGeoPoint();
    }

    public com.zenlavik.fnmapkit.model.GeoPoint getGeoPoint() {
        return toGeoPoint();
    }

    @Override
    public com.zenlavik.fnmapkit.model.GeoPoint getPosition() {
        return toGeoPoint();
    }

    @Override
    public String toString() {
        return "GeoPoint[" + latitude + ", " + longitude + ", speed: " + speed + "]";
    }
}
