package com.zenlavik.fnmapkit.model;

/**
 * A lat/lng box given by its south-west and north-east corners. Edges are inside. Boxes do not
 * cross the 180th meridian: west is the smallest longitude included, east the largest.
 */
public class LatLngBounds {
    public final GeoPoint southwest;
    public final GeoPoint northeast;

    public LatLngBounds(GeoPoint southwest, GeoPoint northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(GeoPoint point) {
        return point != null
                && southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
    }

    public GeoPoint getCenter() {
        return new GeoPoint((southwest.latitude + northeast.latitude) / 2,
                (southwest.longitude + northeast.longitude) / 2);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LatLngBounds && southwest.equals(((LatLngBounds) obj).southwest)
                && northeast.equals(((LatLngBounds) obj).northeast);
    }

    @Override
    public int hashCode() {
        return southwest.hashCode() * 31 + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds(" + southwest + ", " + northeast + ")";
    }

    /**
     * Collects points and builds the smallest box holding all of them. build() with no point
     * included throws IllegalStateException.
     */
    public static class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(GeoPoint point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public PinFilter build() {
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new PinFilter(new GeoPoint(south, west), new GeoPoint(north, east));
        }
    }
}
