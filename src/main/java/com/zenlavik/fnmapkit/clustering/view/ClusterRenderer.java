package com.zenlavik.fnmapkit.clustering.view;

import com.zenlavik.fnmapkit.clustering.Cluster;
import com.zenlavik.fnmapkit.clustering.MapClusterItem;
import com.zenlavik.fnmapkit.model.Marker;

import java.util.Set;

/**
 * Puts a ClusterManager's clusters on the map as markers, and tells which cluster or item a marker
 * stands for.
 */
public interface ClusterRenderer<T extends MapClusterItem> {

    /**
     * The clusters to show now, replacing those shown before. Every item is in exactly one
     * cluster; a cluster may hold a single item.
     */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    /**
     * The item's look changed: redraw its marker, or the marker of the cluster holding it.
     */
    void onItemUpdated(T item);

    /**
     * The cluster the marker shows, or null when it shows a single item or is not this renderer's.
     */
    Cluster<T> getCluster(Marker marker);

    /**
     * The item the marker shows, or null when it shows a cluster or is not this renderer's.
     */
    T getItem(Marker marker);
}
