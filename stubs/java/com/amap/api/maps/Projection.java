/*
 * Stand-in for AMap's com.amap.api.maps.Projection (the AMap SDK is not on this machine): only
 * the members the app's map layer calls (com.zenlavik.fnmapkit.amap.AmapProjection). It is a
 * linear mapping between a lat/lng box and a view of the given size, north up.
 */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {
    private final LatLngBounds bounds;
    private final int width;
    private final int height;

    public Projection(LatLngBounds bounds, int width, int height) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng latLng) {
        double x = (latLng.longitude - bounds.southwest.longitude)
                / (bounds.northeast.longitude - bounds.southwest.longitude) * width;
        double y = (bounds.northeast.latitude - latLng.latitude)
                / (bounds.northeast.latitude - bounds.southwest.latitude) * height;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double longitude = bounds.southwest.longitude
                + (bounds.northeast.longitude - bounds.southwest.longitude) * point.x / width;
        double latitude = bounds.northeast.latitude
                - (bounds.northeast.latitude - bounds.southwest.latitude) * point.y / height;
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = new LatLng(bounds.southwest.latitude, bounds.southwest.longitude);
        LatLng nearRight = new LatLng(bounds.southwest.latitude, bounds.northeast.longitude);
        LatLng farLeft = new LatLng(bounds.northeast.latitude, bounds.southwest.longitude);
        LatLng farRight = new LatLng(bounds.northeast.latitude, bounds.northeast.longitude);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
