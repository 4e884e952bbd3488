package com.zenlavik.fnmapkit.model;

/**
 * What a new image (ground) overlay starts with: the image, the point it is placed at, its width
 * and height on the ground in metres, the anchor (the point of the image, as fractions of its
 * width and height, that sits on the position) and its bearing in degrees clockwise from north.
 */
public class ImageOverlayOptions {
    private BitmapDescriptor image;
    private GeoPoint position;
    private float width;
    private float height;
    private float anchorU = 0.5f;
    private float anchorV = 0.5f;
    private float bearing;

    public ImageOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public ImageOverlayOptions position(GeoPoint position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
        return this;
    }

    public ImageOverlayOptions setImage(BitmapDescriptor image) {
        return image(image);
    }

    public ImageOverlayOptions setPosition(GeoPoint position, float width, float height) {
        return position(position, width, height);
    }

    public ImageOverlayOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public ImageOverlayOptions setAnchor(float u, float v) {
        return anchor(u, v);
    }

    public ImageOverlayOptions bearing(float bearing) {
        this.bearing = bearing;
        return this;
    }

    public ImageOverlayOptions setBearing(float bearing) {
        return bearing(bearing);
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
}
