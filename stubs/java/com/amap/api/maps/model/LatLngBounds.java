/*
 * Stand-in for AMap's com.amap.api.maps.model.LatLngBounds (the AMap SDK is not on this
 * machine): only the members the app's map layer uses. A box given by two corners.
 */
package com.amap.api.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
