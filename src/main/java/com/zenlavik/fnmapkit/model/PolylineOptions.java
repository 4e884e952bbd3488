/*
 * Collects a new line's starting state through chained calls that each return this. The
 * set-prefixed methods forward to the short ones. MapPolyline's constructor copies the points and
 * reads colour, width, geodesic, visibility and pattern from it.
 */
package com.zenlavik.fnmapkit.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a new line starts with: its points in order, colour (ARGB), width in pixels, whether its
 * segments follow great circles, whether it is shown and answers taps, and an optional stroke
 * pattern (null = solid).
 */
public class PolylineOptions {
    /**
     * Insertion order is drawing order; getPoints hands out this same list, not a copy.
     */
    private final List<GeoPoint> points = new ArrayList<>();
    /**
     * Opaque black in ARGB.
     */
    private int color = 0xff000000;
    private float width = 10;
    private boolean geodesic;
    private boolean visible = true;
    private boolean clickable;
    private List<PatternItem> pattern;

    /**
     * Appends every argument in order, nulls included; a null array makes Collections.addAll throw
     * NullPointerException.
     */
    public PolylineOptions add(GeoPoint... points) {
        Collections.addAll(this.points, points);
        return this;
    }

    public PolylineOptions addPoint(GeoPoint point) {
        return add(point);
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    /**
     * Stored as given, not copied, so later edits to the caller's list show through; null keeps
     * the line solid.
     */
    public PolylineOptions pattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        return this;
    }

    public PolylineOptions setColor(int color) {
        return color(color);
    }

    public PolylineOptions setWidth(float width) {
        return width(width);
    }

    public PolylineOptions setGeodesic(boolean geodesic) {
        return geodesic(geodesic);
    }

    public PolylineOptions setVisible(boolean visible) {
        return visible(visible);
    }

    public List<GeoPoint> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }
}
