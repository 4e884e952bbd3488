/*
 * Axis-aligned rectangle for point and overlap tests, such as the QuadTree search in
 * ClusterManager. The constructor takes the x range before the y range, and the centre is computed
 * once.
 */
package com.zenlavik.fnmapkit.geometry;

/**
 * An axis-aligned rectangle given as minX, maxX, minY, maxY (in that order). Edges are inside.
 */
public class Bounds {
    public final double minX;
    public final double minY;

    public final double maxX;
    public final double maxY;

    public final double midX;
    public final double midY;

    public Bounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;

        // Centre cached once; e.g. Bounds(0, 1, 0, 0.5) gives midX 0.5 and midY 0.25.
        midX = (minX + maxX) / 2;
        midY = (minY + maxY) / 2;
    }

    public boolean contains(double x, double y) {
        return minX <= x && x <= maxX && minY <= y && y <= maxY;
    }

    public boolean contains(PointD point) {
        return contains(point.x, point.y);
    }

    public boolean intersects(double minX, double maxX, double minY, double maxY) {
        // Touching edges count as overlap: x ranges [0,1] and [1,2] intersect because 1 <= 1.
        return minX <= this.maxX && this.minX <= maxX && minY <= this.maxY && this.minY <= maxY;
    }

    public boolean intersects(Bounds bounds) {
        return intersects(bounds.minX, bounds.maxX, bounds.minY, bounds.maxY);
    }

    public boolean contains(Bounds bounds) {
        return bounds.minX >= minX && bounds.maxX <= maxX && bounds.minY >= minY && bounds.maxY <= maxY;
    }
}
