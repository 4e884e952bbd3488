package com.zenlavik.fnmapkit.geometry;

/**
 * A point with double coordinates, in world pixels of a MercatorProjection.
 */
public class PointD {
    public final double x;
    public final double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "PointD(" + x + ", " + y + ")";
    }
}
