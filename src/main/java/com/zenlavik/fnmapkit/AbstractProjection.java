/*
 * Declares the three conversions a map projection must supply (geo point to view pixel, pixel back
 * to geo point, and the visible region), and adds methods under other names that simply delegate
 * to them.
 */
package com.zenlavik.fnmapkit;

import android.graphics.Point;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.VisibleRegion;

/**
 * Converts between map coordinates and pixels of the map view (origin at its top left).
 */
public abstract class AbstractProjection {

    public abstract Point toScreenPoint(GeoPoint geoPoint);

    public abstract GeoPoint fromScreenPoint(Point point);

    public abstract VisibleRegion getVisibleRegion();

    public VisibleRegion getDisplayOptions() {
        return getVisibleRegion();
    }

    /**
     * Delegates, so a subclass that overrides toScreenPoint also changes toScreenLocation and
     * toScreen.
     */
    public Point toScreenLocation(GeoPoint geoPoint) {
        return toScreenPoint(geoPoint);
    }

    public Point toScreen(GeoPoint geoPoint) {
        return toScreenPoint(geoPoint);
    }

    public GeoPoint fromScreenLocation(Point point) {
        return fromScreenPoint(point);
    }
}
