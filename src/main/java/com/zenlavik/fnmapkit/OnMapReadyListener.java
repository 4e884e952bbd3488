package com.zenlavik.fnmapkit;

/**
 * OnMapReadyCallback under the name some callers use.
 */
public interface OnMapReadyListener extends OnMapReadyCallback {
}
