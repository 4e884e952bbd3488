/*
 * Holds on/off flags for the map view's gestures and on-screen controls. Each getter returns its
 * field and each setter writes it, with no checks and nothing notified. A change therefore shows
 * only when something reads the flags again.
 */
package com.zenlavik.fnmapkit;

/**
 * Which gestures the map view answers, and which of its controls are wanted. All start enabled
 * except the zoom controls and the my-location button.
 */
public class MapSettings {
    private boolean scrollEnabled = true;
    private boolean zoomEnabled = true;
    private boolean rotateEnabled = true;
    private boolean tiltEnabled = true;
    /**
     * Left at Java's default false, as is myLocationButtonEnabled; every other flag here starts
     * true.
     */
    private boolean zoomControlsEnabled;
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled;
    private boolean mapToolbarEnabled = true;
    private boolean logoEnabled = true;
    private boolean attributionEnabled = true;

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    /**
     * Forwards to setZoomEnabled, so both names write the one flag that isZoomEnabled reads.
     */
    public void setZoomGesturesEnabled(boolean enabled) {
        setZoomEnabled(enabled);
    }

    public boolean isRotateEnabled() {
        return rotateEnabled;
    }

    public void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    /**
     * Forwards to setRotateEnabled, so both names write the one flag that isRotateEnabled reads.
     */
    public void setRotateGesturesEnabled(boolean enabled) {
        setRotateEnabled(enabled);
    }

    public boolean isTiltEnabled() {
        return tiltEnabled;
    }

    /**
     * Tilt is set only through this gesture-named method, while scroll, zoom and rotate also have
     * plain setters.
     */
    public void setTiltGesturesEnabled(boolean enabled) {
        tiltEnabled = enabled;
    }

    /**
     * Turns scrolling, zooming, rotating and tilting on or off together.
     */
    public void setGesturesEnabled(boolean enabled) {
        // Writes the four fields directly, not through the setters, so a subclass overriding
        // setZoomEnabled and the like is not called here. Zoom controls, compass, toolbar, logo
        // and attribution are left unchanged.
        scrollEnabled = enabled;
        zoomEnabled = enabled;
        rotateEnabled = enabled;
        tiltEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isLogoEnabled() {
        return logoEnabled;
    }

    public void setLogoEnabled(boolean enabled) {
        logoEnabled = enabled;
    }

    public boolean isAttributionEnabled() {
        return attributionEnabled;
    }

    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }
}
