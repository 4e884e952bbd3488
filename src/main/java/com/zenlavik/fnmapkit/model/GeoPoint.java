package com.zenlavik.fnmapkit.model;

/**
 * An immutable map coordinate in degrees. Latitude is clamped to -90..90 and longitude is wrapped
 * into -180..180 (180 itself becomes -180). lat and lng are the same values under shorter names.
 */
public class GeoPoint {
    public final double latitude;
    public final double longitude;
    public final double lat;
    public final double lng;

    public GeoPoint(double latitude, double longitude) {
        if (-180 <= longitude && longitude < 180) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180) % 360 + 360) % 360 - 180;
        }
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.lat = this.latitude;
        this.lng = this.longitude;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeoPoint)) {
            return false;
        }
        GeoPoint other = (GeoPoint) obj;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "GeoPoint(" + latitude + ", " + longitude + ")";
    }
}
