/*
 * Stand-in for the vendor VR player's listener (a vendor library, not on any public repository):
 * the callbacks FNVRVideoView sends, on the main thread. Only the members this app implements.
 */
package com.zenlavik.vr.player.view;

public interface OnFN360PlayerListener {
    void onStart();

    void onCompletion();

    void onError();

    void onPause();

    void onStop();

    /** Both in milliseconds. */
    void onProgress(long elapsed, long duration);

    /** The vendor player reports turns of the 360 view here; this stand-in draws none. */
    void onViewChanged(boolean fovx, float horizontal);
}
