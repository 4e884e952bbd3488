package com.zenlavik.fnmapkit.cluster;

import com.zenlavik.fnmapkit.clustering.Cluster;
import com.zenlavik.fnmapkit.clustering.MapClusterItem;
import com.zenlavik.fnmapkit.model.GeoPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A cluster made by ClusterManager: its items in the order they were added, shown at the position
 * of its first item.
 */
public class ClusterNode<T extends MapClusterItem> implements Cluster<T> {
    private final GeoPoint position;
    private final List<T> items = new ArrayList<>();

    public ClusterNode(GeoPoint position) {
        this.position = position;
    }

    void add(T item) {
        items.add(item);
    }

    @Override
    public GeoPoint getPosition() {
        return position;
    }

    @Override
    public Collection<T> getItems() {
        return items;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public String toString() {
        return "ClusterNode(" + position + ", " + items.size() + " items)";
    }
}
