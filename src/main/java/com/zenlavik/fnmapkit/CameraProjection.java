package com.zenlavik.fnmapkit;

import android.graphics.Point;

import com.zenlavik.fnmapkit.geometry.PointD;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.zenlavik.fnmapkit.model.VisibleRegion;
import com.zenlavik.fnmapkit.projection.MercatorProjection;

/**
 * The projection of one camera position on a view of one size: a MercatorProjection with world
 * size 256 * 2^zoom whose camera target sits at the centre of the view, turned by the bearing
 * (the bearing's direction points up). Tilt is not drawn: the ground stays flat.
 */
class CameraProjection extends FNProjection {
    private final MercatorProjection mercator;
    private final double worldSize;
    private final PointD center;
    private final double cos;
    private final double sin;
    private final int width;
    private final int height;

    CameraProjection(CameraPosition camera, int width, int height) {
        worldSize = worldSize(camera.zoom);
        mercator = new MercatorProjection(worldSize);
        center = mercator.project(camera.target);
        cos = Math.cos(Math.toRadians(camera.bearing));
        sin = Math.sin(Math.toRadians(camera.bearing));
        this.width = width;
        this.height = height;
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /**
     * Screen position in pixels, not rounded. A point is taken on the copy of the world nearest to
     * the camera target.
     */
    PointD pixelOf(GeoPoint geoPoint) {
        PointD world = mercator.project(geoPoint);
        double dx = world.x - center.x;
        if (dx >= worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = world.y - center.y;
        return new PointD(width / 2.0 + dx * cos + dy * sin, height / 2.0 - dx * sin + dy * cos);
    }

    GeoPoint geoPointAt(double x, double y) {
        double sx = x - width / 2.0;
        double sy = y - height / 2.0;
        double dx = sx * cos - sy * sin;
        double dy = sx * sin + sy * cos;
        return mercator.unproject(new PointD(center.x + dx, center.y + dy));
    }

    @Override
    public Point toScreenPoint(GeoPoint geoPoint) {
        PointD point = pixelOf(geoPoint);
        return new Point((int) Math.round(point.x), (int) Math.round(point.y));
    }

    @Override
    public GeoPoint fromScreenPoint(Point point) {
        return geoPointAt(point.x, point.y);
    }

    @Override
    public VisibleRegion getVisibleRegion() {
        GeoPoint nearLeft = geoPointAt(0, height);
        GeoPoint nearRight = geoPointAt(width, height);
        GeoPoint farLeft = geoPointAt(0, 0);
        GeoPoint farRight = geoPointAt(width, 0);
        PinFilter bounds = new PinFilter.LatLngBoundsBuilder()
                .include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
