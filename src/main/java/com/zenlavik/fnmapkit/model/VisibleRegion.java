package com.zenlavik.fnmapkit.model;

/**
 * The four corners of the view on the map (near = bottom of the view, far = top) and the smallest
 * box holding them.
 */
public class VisibleRegion {
    public final GeoPoint nearLeft;
    public final GeoPoint nearRight;
    public final GeoPoint farLeft;
    public final GeoPoint farRight;
    public final PinFilter latLngBounds;
    /**
     * The same box as latLngBounds, under the names some callers use.
     */
    public final PinFilter filter;
    public final PinFilter pinFilter;

    public VisibleRegion(GeoPoint nearLeft, GeoPoint nearRight, GeoPoint farLeft, GeoPoint farRight,
            PinFilter latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
        this.filter = latLngBounds;
        this.pinFilter = latLngBounds;
    }
}
