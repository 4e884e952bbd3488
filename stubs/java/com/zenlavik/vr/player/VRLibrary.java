/*
 * Stand-in for the vendor VR player's library object (a vendor library, not on any public
 * repository; the class name is this stand-in's own): it keeps the display, interactive and
 * projection mode codes it is switched to, where the vendor library would re-render in that mode.
 * Nothing is drawn. A mode is 0 until it is first switched. Only the members this app calls, plus
 * the getters that read the modes back.
 */
package com.zenlavik.vr.player;

import android.app.Activity;

public class VRLibrary {

    private int displayMode;
    private int interactiveMode;
    private int projectionMode;

    /** Display codes 101 and 102, as FNVRImageView.setControlMode sends them. */
    public void switchDisplayMode(Activity activity, int mode) {
        this.displayMode = mode;
    }

    /** Interactive codes as FNVRImageView.startVRControl sends them: 1 touch, 2 motion, 3 both. */
    public void switchInteractiveMode(Activity activity, int mode) {
        this.interactiveMode = mode;
    }

    /** Projection (dewarp) codes 201 to 236. */
    public void switchProjectionMode(Activity activity, int mode) {
        this.projectionMode = mode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public int getInteractiveMode() {
        return interactiveMode;
    }

    public int getProjectionMode() {
        return projectionMode;
    }
}
