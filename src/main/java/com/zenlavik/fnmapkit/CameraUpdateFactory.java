package com.zenlavik.fnmapkit;

import com.zenlavik.fnmapkit.geometry.PointD;
import com.zenlavik.fnmapkit.model.CameraPosition;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.zenlavik.fnmapkit.projection.MercatorProjection;

/**
 * Makes camera changes. Zoom levels are kept within MapController.MIN_ZOOM..MAX_ZOOM.
 */
public class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(position.target, clampZoom(position.zoom), position.tilt, position.bearing);
            }
        };
    }

    /**
     * Centres on the point and keeps zoom, tilt and bearing.
     */
    public static CameraUpdate newLatLng(final GeoPoint point) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(point, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * Centres on the point at the zoom level, and keeps tilt and bearing.
     */
    public static CameraUpdate newLatLngZoom(final GeoPoint point, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(point, clampZoom(zoom), current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newGeoPoint(GeoPoint point) {
        return newLatLng(point);
    }

    public static CameraUpdate newGeoPointZoom(GeoPoint point, float zoom) {
        return newLatLngZoom(point, zoom);
    }

    /**
     * Centres on the bounds at the largest zoom at which they fit in the view less the padding (in
     * pixels) on every side, north up and untilted. Applied once the view has a size.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            boolean needsViewSize() {
                return true;
            }

            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                MercatorProjection projection = new MercatorProjection(256);
                PointD southwest = projection.project(bounds.southwest);
                PointD northeast = projection.project(bounds.northeast);
                double spanX = northeast.x - southwest.x;
                if (spanX < 0) {
                    // The bounds cross the 180th meridian, so the span wraps once around the world.
                    spanX += 256;
                }
                double spanY = southwest.y - northeast.y;
                double fitWidth = Math.max(1, width - 2 * padding);
                double fitHeight = Math.max(1, height - 2 * padding);
                double scale = Math.min(fitWidth / spanX, fitHeight / spanY);
                // Rounded down, so the bounds stay inside the view.
                float zoom = clampZoom(Math.nextDown((float) (Math.log(scale) / Math.log(2))));
                double centerX = southwest.x + spanX / 2;
                if (centerX > 256) {
                    centerX -= 256;
                }
                GeoPoint center = projection.unproject(
                        new PointD(centerX, (southwest.y + northeast.y) / 2));
                return new CameraPosition(center, zoom, 0, 0);
            }
        };
    }

    public static CameraUpdate newBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, padding);
    }

    static float clampZoom(float zoom) {
        return Math.max(MapController.MIN_ZOOM, Math.min(MapController.MAX_ZOOM, zoom));
    }
}
