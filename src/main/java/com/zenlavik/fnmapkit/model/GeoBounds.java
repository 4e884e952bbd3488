package com.zenlavik.fnmapkit.model;

/**
 * The lat/lng box under the name some callers use: GeoBounds.Builder builds the same boxes as
 * LatLngBounds.Builder.
 */
public final class GeoBounds {

    private GeoBounds() {
    }

    public static class Builder extends LatLngBounds.Builder {
    }
}
