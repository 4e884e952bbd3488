package com.zenlavik.fnmapkit.projection;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.geometry.PointD;

/**
 * Mercator projection between map coordinates and pixel coordinates of a
 * square world of the given size.
 */
public class MercatorProjection {
    /**
     * Side length in pixels of the square world. Longitude -180..180 maps to 0..worldSize
     * horizontally.
     */
    final double worldSize;

    public MercatorProjection(double tileSize) {
        this.worldSize = tileSize;
    }

    /**
     * Takes a map coordinate and calculates its pixel coordinates in the world.
     *
     * @param geoPoint map coordinate
     * @return PointD
     */
    public PointD project(GeoPoint geoPoint) {
        // Longitude -180 gives 0, 0 gives 0.5 and 180 gives 1, before scaling by worldSize.
        double x = geoPoint.longitude / 360 + .5;
        double sinY = Math.sin(Math.toRadians(geoPoint.latitude));
        // The equator gives y = 0.5. North is smaller y, so northern latitudes land in the top
        // half.
        double y = 0.5 * Math.log((1 + sinY) / (1 - sinY)) / -(2 * Math.PI) + .5;

        PointD worldPx = new PointD(x * worldSize, y * worldSize);

        return worldPx;
    }

    /**
     * Takes a pixel coordinate (based on a map size) and translates it into a
     * map coordinate.
     *
     * @return geoPoint
     */
    public GeoPoint unproject(PointD pixel) {
        double x = pixel.x / worldSize - .5;
        double y = .5 - (pixel.y / worldSize);

        // Inverse of project. pixel.y = worldSize/2 gives y = 0 and atan(1) = PI/4, so latitude is
        // 90 - 90 = 0.
        double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
        double longitude = 360 * x;

        return new GeoPoint(latitude, longitude);
    }
}
