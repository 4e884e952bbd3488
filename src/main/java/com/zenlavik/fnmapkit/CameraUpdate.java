package com.zenlavik.fnmapkit;

import com.zenlavik.fnmapkit.model.CameraPosition;

/**
 * A camera change, made by CameraUpdateFactory and applied by MapController.moveCamera or
 * animateCamera.
 */
public abstract class CameraUpdate {

    /**
     * Whether the change needs the size of the view (fitting bounds does).
     */
    boolean needsViewSize() {
        return false;
    }

    /**
     * The camera after this change, from the current camera and the view's size in pixels.
     */
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
