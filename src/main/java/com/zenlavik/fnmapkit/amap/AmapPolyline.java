/*
 * Adapts an AMap SDK Polyline to the library's MapPolyline type, forwarding color, dash style,
 * visibility and removal straight to the wrapped SDK line. Point lists cross between the two
 * coordinate types through CoordinateConverter, one point at a time. Equality and hash code follow
 * the wrapped Polyline, so two wrappers around one SDK line count as the same.
 */
package com.zenlavik.fnmapkit.amap;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.MapPolyline;

import java.util.ArrayList;
import java.util.List;

public class AmapPolyline extends MapPolyline {

    private Polyline polyline;

    AmapPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    @Override
    public List<GeoPoint> getPoints() {
        // A new list is built on each call, so editing the returned list never changes the line on
        // the map; order is kept.
        List<GeoPoint> points = new ArrayList<>();
        for (LatLng latLng : polyline.getPoints()) {
            points.add(CoordinateConverter.toGeoPoint(latLng));
        }
        return points;
    }

    @Override
    public void setColor(int color) {
        polyline.setColor(color);
    }

    @Override
    public void setPoints(List<GeoPoint> points) {
        List<LatLng> latLngList = new ArrayList<>();
        // A null list throws NullPointerException here, before the SDK line is touched.
        for (GeoPoint point : points) {
            latLngList.add(CoordinateConverter.toLatLng(point));
        }
        polyline.setPoints(latLngList);
    }

    @Override
    public void setDottedLine(boolean dotted) {
        polyline.setDottedLine(dotted);
    }

    @Override
    public void remove() {
        polyline.remove();
    }

    @Override
    public void setVisible(boolean visibility) {
        polyline.setVisible(visibility);
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof check also makes equals(null) return false.
        return (obj instanceof AmapPolyline) && polyline.equals(((AmapPolyline) obj).polyline);
    }

    @Override
    public int hashCode() {
        return polyline.hashCode();
    }
}
