package com.zenlavik.fnmapkit.model;

import com.zenlavik.fnmapkit.MapController;

/**
 * The marker that MapController.addMarker puts on the map.
 */
public class MapMarker extends Marker {

    public MapMarker(MapController map, MarkerOptions options) {
        super(map, options);
    }
}
