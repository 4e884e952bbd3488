package com.zenlavik.fnmapkit.clustering;

import com.zenlavik.fnmapkit.model.GeoPoint;

import java.util.Collection;

/**
 * A group of near items, shown at one position.
 */
public interface Cluster<T extends MapClusterItem> {
    GeoPoint getPosition();

    Collection<T> getItems();

    int getSize();
}
