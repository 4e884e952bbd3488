/*
 * Stand-in for AMap's com.amap.api.maps.model.LatLng (the AMap SDK is not on this machine): only
 * the members the app's map layer uses. An immutable coordinate in degrees.
 */
package com.amap.api.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LatLng && Double.compare(latitude, ((LatLng) obj).latitude) == 0
                && Double.compare(longitude, ((LatLng) obj).longitude) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }
}
