package com.zenlavik.fnmapkit.model;

import com.zenlavik.fnmapkit.MapController;

/**
 * An image laid on the ground of a map. It stays on its map until remove() or the map's clear().
 * Subclasses wrap an overlay of another map SDK and override every member.
 */
public class MapOverlay {
    private MapController map;
    private BitmapDescriptor image;
    private GeoPoint position;
    private float width;
    private float height;
    private float anchorU;
    private float anchorV;
    private float bearing;

    protected MapOverlay() {
    }

    public MapOverlay(MapController map, ImageOverlayOptions options) {
        this.map = map;
        image = options.getImage();
        position = options.getPosition();
        width = options.getWidth();
        height = options.getHeight();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        bearing = options.getBearing();
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getBearing() {
        return bearing;
    }

    public void remove() {
        map.removeOverlay(this);
    }

    public void clear() {
        remove();
    }
}
