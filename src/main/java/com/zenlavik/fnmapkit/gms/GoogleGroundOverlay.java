/*
 * Wraps a Google Maps GroundOverlay as a MapOverlay, forwarding removal to the SDK overlay.
 */
package com.zenlavik.fnmapkit.gms;

import com.google.android.gms.maps.model.GroundOverlay;
import com.zenlavik.fnmapkit.model.MapOverlay;

public class GoogleGroundOverlay extends MapOverlay {

    private GroundOverlay overlay;

    GoogleGroundOverlay(GroundOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void remove() {
        overlay.remove();
    }

    @Override
    public boolean equals(Object obj) {
        // Wrappers are equal when they hold equal SDK overlays, which matches hashCode below.
        return (obj instanceof GoogleGroundOverlay) && overlay.equals(((GoogleGroundOverlay) obj).overlay);
    }

    @Override
    public int hashCode() {
        return overlay.hashCode();
    }
}
