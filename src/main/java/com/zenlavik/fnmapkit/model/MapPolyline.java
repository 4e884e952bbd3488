package com.zenlavik.fnmapkit.model;

import com.zenlavik.fnmapkit.MapController;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on a map, through its points in order. It stays on its map until remove() or the map's
 * clear(). Subclasses wrap a line of another map SDK and override every member.
 */
public class MapPolyline {
    private MapController map;
    private List<GeoPoint> points = new ArrayList<>();
    private int color;
    private float width;
    private boolean geodesic;
    private boolean dotted;
    private boolean visible = true;
    private List<PatternItem> pattern;

    protected MapPolyline() {
    }

    public MapPolyline(MapController map, PolylineOptions options) {
        this.map = map;
        points.addAll(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        geodesic = options.isGeodesic();
        visible = options.isVisible();
        pattern = options.getPattern();
    }

    /**
     * Returns a copy; editing it does not move the line.
     */
    public List<GeoPoint> getPoints() {
        return new ArrayList<>(points);
    }

    /**
     * Replaces all points.
     */
    public void setPoints(List<GeoPoint> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public boolean isDottedLine() {
        return dotted;
    }

    public void setDottedLine(boolean dotted) {
        this.dotted = dotted;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.removePolyline(this);
    }
}
