/*
 * Wraps an AMap SDK Projection so callers can convert between screen pixels and GeoPoint
 * coordinates and read the visible region, with every coordinate passing through
 * CoordinateConverter.
 */
package com.zenlavik.fnmapkit.amap;

import android.graphics.Point;

import com.amap.api.maps.Projection;
import com.zenlavik.fnmapkit.AbstractProjection;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.VisibleRegion;

public class AmapProjection extends AbstractProjection {
    private Projection projection;

    AmapProjection(Projection projection) {
        this.projection = projection;
    }

    @Override
    public Point toScreenPoint(GeoPoint geoPoint) {
        // The GeoPoint becomes an SDK LatLng first, and the SDK then maps it to a screen pixel.
        return projection.toScreenLocation(CoordinateConverter.toLatLng(geoPoint));
    }

    @Override
    public GeoPoint fromScreenPoint(Point point) {
        return CoordinateConverter.toGeoPoint(projection.fromScreenLocation(point));
    }

    @Override
    public VisibleRegion getVisibleRegion() {
        return CoordinateConverter.toVisibleRegion(projection.getVisibleRegion());
    }
}
