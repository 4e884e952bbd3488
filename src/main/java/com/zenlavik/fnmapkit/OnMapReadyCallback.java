package com.zenlavik.fnmapkit;

/**
 * Told on the main thread when a map view's controller can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(MapController controller);
}
