package com.zenlavik.fnmapkit.model;

/**
 * What a new marker starts with. The anchor is the point of the icon, as fractions of its width
 * and height, that sits on the position; it defaults to the bottom centre (0.5, 1).
 */
public class MarkerOptions {
    private GeoPoint position;
    private BitmapDescriptor icon;
    private String title;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;

    public MarkerOptions position(GeoPoint position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions setPosition(GeoPoint position) {
        return position(position);
    }

    public MarkerOptions setIcon(BitmapDescriptor icon) {
        return icon(icon);
    }

    public MarkerOptions setTitle(String title) {
        return title(title);
    }

    public GeoPoint getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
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
}
