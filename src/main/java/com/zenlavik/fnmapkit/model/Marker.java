package com.zenlavik.fnmapkit.model;

import com.zenlavik.fnmapkit.MapController;

/**
 * A marker on a map: a position and an icon anchored on it. It stays on its map until remove() or
 * the map's clear().
 */
public abstract class Marker {
    private final MapController map;
    private GeoPoint position;
    private BitmapDescriptor icon;
    private String title;
    private float anchorU;
    private float anchorV;
    private boolean visible = true;

    protected Marker(MapController map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    public GeoPoint getPosition() {
        return position;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
        refresh();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        refresh();
    }

    public String getTitle() {
        return title;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            hideInfoWindow();
        }
    }

    /**
     * Re-places the info window, if one is shown, at the marker's current position and icon.
     */
    public void refresh() {
        map.refreshInfoWindow(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    public void remove() {
        map.removeMarker(this);
    }
}
