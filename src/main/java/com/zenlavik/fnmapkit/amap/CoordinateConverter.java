package com.zenlavik.fnmapkit.amap;

import com.amap.api.maps.model.LatLng;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.zenlavik.fnmapkit.model.VisibleRegion;

/**
 * Converts between the map layer's coordinates and AMap's. Both are degrees of the same datum, so
 * values are copied unchanged.
 */
class CoordinateConverter {

    private CoordinateConverter() {
    }

    static LatLng toLatLng(GeoPoint geoPoint) {
        return new LatLng(geoPoint.latitude, geoPoint.longitude);
    }

    static GeoPoint toGeoPoint(LatLng latLng) {
        return new GeoPoint(latLng.latitude, latLng.longitude);
    }

    static VisibleRegion toVisibleRegion(com.amap.api.maps.model.VisibleRegion region) {
        return new VisibleRegion(toGeoPoint(region.nearLeft), toGeoPoint(region.nearRight),
                toGeoPoint(region.farLeft), toGeoPoint(region.farRight),
                new PinFilter(toGeoPoint(region.latLngBounds.southwest), toGeoPoint(region.latLngBounds.northeast)));
    }
}
