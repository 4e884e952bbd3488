package com.zenlavik.fnmapkit.cluster;

import android.content.Context;

import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.clustering.Cluster;
import com.zenlavik.fnmapkit.clustering.MapClusterItem;
import com.zenlavik.fnmapkit.clustering.view.ClusterRenderer;
import com.zenlavik.fnmapkit.geometry.Bounds;
import com.zenlavik.fnmapkit.geometry.PointD;
import com.zenlavik.fnmapkit.model.Marker;
import com.zenlavik.fnmapkit.projection.MercatorProjection;
import com.zenlavik.fnmapkit.quadtree.QuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups items that lie near each other on the screen at the map's current zoom, and hands the
 * groups to its renderer. Clicks on the renderer's markers are passed on to the cluster and item
 * click listeners. Use it on the main thread.
 */
public class ClusterManager<T extends MapClusterItem> {
    /**
     * Items closer than this on the screen (in dp, on both axes) join one cluster.
     */
    private static final int CLUSTER_DISTANCE_DP = 100;

    private final MapController map;
    private final float density;
    private final Set<T> items = new LinkedHashSet<>();
    private ClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;

    public ClusterManager(Context context, MapController map) {
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public ClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    /**
     * Adds an item; adding it again changes nothing. Items show after the next cluster().
     */
    public void addItem(T item) {
        items.add(item);
    }

    public void putItem(T item) {
        addItem(item);
    }

    public void addItems(Collection<T> items) {
        for (T item : items) {
            addItem(item);
        }
    }

    public void insertMarkers(Collection<T> items) {
        addItems(items);
    }

    /**
     * The item's look changed: the renderer redraws it now. A changed position is used by the
     * next cluster().
     */
    public void updateItem(T item) {
        if (renderer != null && items.contains(item)) {
            renderer.onItemUpdated(item);
        }
    }

    public void updateItems(Collection<T> items) {
        for (T item : items) {
            updateItem(item);
        }
    }

    public void updateMarkers(Collection<T> items) {
        updateItems(items);
    }

    public void removeItem(T item) {
        items.remove(item);
    }

    public void removeItems(Collection<T> items) {
        for (T item : items) {
            removeItem(item);
        }
    }

    public void removeMarkers(Collection<T> items) {
        removeItems(items);
    }

    public void clearItems() {
        items.clear();
    }

    public void clear() {
        clearItems();
    }

    /**
     * Groups the visible items for the map's current camera and hands the groups to the renderer.
     */
    public void cluster() {
        if (renderer != null) {
            renderer.onClustersChanged(clusters(map.getCameraPosition().zoom));
        }
    }

    public void refresh() {
        cluster();
    }

    public void notifyDataChanged() {
        cluster();
    }

    /**
     * Each visible item, in the order added, that is not yet in a cluster starts one, which takes
     * every free visible item in the square of CLUSTER_DISTANCE_DP around it. Items are found
     * through a QuadTree of their Mercator positions. An item that is not visible is left out of
     * clustering: it comes after them as a cluster of its own, so it is still drawn on its own.
     */
    private Set<Cluster<T>> clusters(float zoom) {
        MercatorProjection projection = new MercatorProjection(1);
        QuadTree<PositionedItem<T>> tree = new QuadTree<>(0, 1, 0, 1);
        List<PositionedItem<T>> positioned = new ArrayList<>();
        List<ClusterNode<T>> alone = new ArrayList<>();
        for (T item : items) {
            if (!item.isVisible() && item.getPosition() != null) {
                ClusterNode<T> node = new ClusterNode<>(item.getPosition());
                node.add(item);
                alone.add(node);
            } else if (item.getPosition() != null) {
                PointD point = projection.project(item.getPosition());
                // The poles project to infinity; they are kept at the world's top and bottom edge.
                PositionedItem<T> entry = new PositionedItem<>(item, positioned.size(),
                        new PointD(point.x, Math.max(0, Math.min(1, point.y))));
                positioned.add(entry);
                tree.insert(entry);
            }
        }

        double span = CLUSTER_DISTANCE_DP * density / (256 * Math.pow(2, zoom));
        Set<PositionedItem<T>> taken = new HashSet<>();
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (PositionedItem<T> candidate : positioned) {
            if (taken.contains(candidate)) {
                continue;
            }
            PointD point = candidate.point;
            List<PositionedItem<T>> near = new ArrayList<>(tree.search(new Bounds(point.x - span / 2,
                    point.x + span / 2, point.y - span / 2, point.y + span / 2)));
            Collections.sort(near, new Comparator<PositionedItem<T>>() {
                @Override
                public int compare(PositionedItem<T> a, PositionedItem<T> b) {
                    return Integer.compare(a.index, b.index);
                }
            });
            ClusterNode<T> node = new ClusterNode<>(candidate.item.getPosition());
            for (PositionedItem<T> entry : near) {
                if (taken.add(entry)) {
                    node.add(entry.item);
                }
            }
            clusters.add(node);
        }
        clusters.addAll(alone);
        return clusters;
    }

    /**
     * Passes a click on one of the renderer's markers to the cluster or item click listener.
     * Returns whether the listener consumed it; false for markers that are not this manager's.
     */
    public boolean onMarkerClick(Marker marker) {
        if (renderer == null) {
            return false;
        }
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getItem(marker);
        if (item != null) {
            return clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    public boolean handleMarkerClick(Marker marker) {
        return onMarkerClick(marker);
    }

    public boolean handleTap(Marker marker) {
        return onMarkerClick(marker);
    }

    public boolean onMarkerTap(Marker marker) {
        return onMarkerClick(marker);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public void setClusterClickListener(OnClusterClickListener<T> listener) {
        setOnClusterClickListener(listener);
    }

    public void setClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        setOnClusterItemClickListener(listener);
    }

    public void setListener(OnClusterClickListener<T> listener) {
        setOnClusterClickListener(listener);
    }

    public void setLongClickListener(OnClusterItemClickListener<T> listener) {
        setOnClusterItemClickListener(listener);
    }

    public interface OnClusterClickListener<T extends MapClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends MapClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /**
     * A cluster click listener that takes the cluster as the ClusterNode it is.
     */
    public interface ClusterClickListener<T extends MapClusterItem> extends OnClusterClickListener<T> {
        boolean onClusterClick(ClusterNode<T> cluster);

        @Override
        default boolean onClusterClick(Cluster<T> cluster) {
            return onClusterClick((ClusterNode<T>) cluster);
        }
    }

    public interface ClusterItemClickListener<T extends MapClusterItem> extends OnClusterItemClickListener<T> {
    }

    private static class PositionedItem<T> implements QuadTree.Positioned {
        final T item;
        final int index;
        final PointD point;

        PositionedItem(T item, int index, PointD point) {
            this.item = item;
            this.index = index;
            this.point = point;
        }

        @Override
        public PointD getPosition() {
            return point;
        }
    }
}
