/*
 * Stand-in for AMap's com.amap.api.maps.model.Polyline (the AMap SDK is not on this machine):
 * only the members the app's map layer calls (com.zenlavik.fnmapkit.amap.AmapPolyline). It keeps
 * the line's state; remove() marks it removed. Equality is identity, as for the SDK's handle.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private List<LatLng> points = new ArrayList<>();
    private int color;
    private boolean dottedLine;
    private boolean visible = true;
    private boolean removed;

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDottedLine(boolean dottedLine) {
        this.dottedLine = dottedLine;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        removed = true;
    }
}
