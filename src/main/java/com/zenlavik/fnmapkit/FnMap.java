package com.zenlavik.fnmapkit;

/**
 * The map's types under the name some callers use: FnMap.InfoWindowAdapter is a
 * MapController.InfoWindowAdapter.
 */
public final class FnMap {

    private FnMap() {
    }

    public interface InfoWindowAdapter extends MapController.InfoWindowAdapter {
    }
}
