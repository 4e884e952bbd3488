/*
 * Camera value compared by content: equals and hashCode both use target, zoom, tilt and bearing.
 * Two positions with the same values are therefore equal and can serve as set or map keys. Builder
 * starts from defaults or copies a position's four values, lets callers change some of them, and
 * build creates a fresh CameraPosition from the current values.
 */
package com.zenlavik.fnmapkit.model;

/**
 * Immutable camera state: the target at the centre of the view, the zoom level (the world is
 * 256 * 2^zoom pixels wide), the tilt and the bearing in degrees clockwise from north.
 */
public class CameraPosition {
    public final GeoPoint target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(GeoPoint target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false before target is touched.
        if (!(obj instanceof CameraPosition)) {
            return false;
        }
        CameraPosition other = (CameraPosition) obj;
        // target must be non-null here, since its own equals is called on it.
        return target.equals(other.target) && zoom == other.zoom && tilt == other.tilt && bearing == other.bearing;
    }

    @Override
    public int hashCode() {
        // Combines the values with the multiply-by-31 scheme on each float's bit pattern; with
        // target hash h and bits z, t, b this is ((h*31 + z)*31 + t)*31 + b, and int overflow
        // wraps.
        return ((target.hashCode() * 31 + Float.floatToIntBits(zoom)) * 31 + Float.floatToIntBits(tilt)) * 31
                + Float.floatToIntBits(bearing);
    }

    @Override
    public String toString() {
        return "CameraPosition(" + target + ", zoom " + zoom + ", tilt " + tilt + ", bearing " + bearing + ")";
    }

    /**
     * Starts empty (target (0,0), zoom, tilt and bearing 0) or from a position, and changes only
     * what is set.
     */
    public static class Builder {
        /**
         * A non-null default keeps build() from passing a null target, which equals and hashCode
         * call into, unless target(null) is called.
         */
        private GeoPoint target = new GeoPoint(0, 0);
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder() {
        }

        /**
         * Copies the four fields, so later calls change only this builder and never the given
         * position, whose fields are final.
         */
        public Builder(CameraPosition position) {
            target = position.target;
            zoom = position.zoom;
            tilt = position.tilt;
            bearing = position.bearing;
        }

        public Builder target(GeoPoint target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * The set-prefixed methods only forward to the plain ones, so either style chains on the
         * same builder.
         */
        public Builder setTarget(GeoPoint target) {
            return target(target);
        }

        public Builder setZoom(float zoom) {
            return zoom(zoom);
        }

        public Builder setTilt(float tilt) {
            return tilt(tilt);
        }

        public Builder setBearing(float bearing) {
            return bearing(bearing);
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }

    /**
     * Adds nothing to Builder; its methods still return Builder, so a chain started here continues
     * as the base type.
     */
    public static class CameraPositionBuilder extends Builder {
        public CameraPositionBuilder() {
        }

        public CameraPositionBuilder(CameraPosition position) {
            super(position);
        }
    }
}
