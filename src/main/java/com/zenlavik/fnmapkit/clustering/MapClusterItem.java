package com.zenlavik.fnmapkit.clustering;

import com.zenlavik.fnmapkit.model.GeoPoint;

/**
 * An item that a ClusterManager groups with its neighbours. Items that are not visible are left
 * out of clustering.
 */
public interface MapClusterItem {
    GeoPoint getPosition();

    String getTitle();

    String getSnippet();

    boolean isVisible();
}
