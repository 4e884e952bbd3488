package com.zenlavik.fnmapkit.model;

/**
 * The lat/lng box that decides which pins are shown: a pin passes when its position lies inside.
 * It is what the visible region and the bounds builders hand out.
 */
public class PinFilter extends LatLngBounds {

    public PinFilter(GeoPoint southwest, GeoPoint northeast) {
        super(southwest, northeast);
    }

    /**
     * Whether a pin at the point passes: it lies inside the box.
     */
    public boolean accepts(GeoPoint point) {
        return contains(point);
    }

    public boolean accept(GeoPoint point) {
        return accepts(point);
    }

    public boolean matches(GeoPoint point) {
        return accepts(point);
    }

    public static class LatLngBoundsBuilder extends LatLngBounds.Builder {
    }
}
