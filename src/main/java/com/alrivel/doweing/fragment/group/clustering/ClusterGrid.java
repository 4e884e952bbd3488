/*
 * Groups items into nodes by their integer key and lays the nodes out as a row-major grid with a
 * fixed number of columns, in ascending key order. rebuild does all the work: it buckets the
 * items, sorts the buckets, then links each node to its grid neighbours. The counting methods only
 * read the resulting node list and column count, so they reflect the last rebuild. Selection is
 * never stored here but re-read from the items on every count.
 */
package com.alrivel.doweing.fragment.group.clustering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterGrid<T extends ClusterItem> {
    
    /**
     * Ascending by key, so node i sits at row i / columns and column i % columns; rebuild replaces
     * the whole list.
     */
    private ArrayList<ClusterNode<T>> nodes = new ArrayList<>();
    private int columns = 1;
    
    // Counts the grid's columns and rows of at least two nodes whose nodes all have a selected item.
    public int countSelectedClusters() {
        
        // The selection flags are read once up front so both scans below see the same snapshot.
        ArrayList<Boolean> clusters = new ArrayList<>(nodes.size());
        for (ClusterNode<T> cluster : nodes) {
            clusters.add(cluster.hasSelectedItem());
        }
        
        int found = 0;
        // With no more nodes than columns, no column can hold two nodes, so the column scan is
        // skipped.
        if (clusters.size() > columns) {
            for (int i = 0; i < columns; i++) {
                if (i + columns < clusters.size()) {
                    int j = 0;
                    boolean full = false;
                    while (true) {
                        // Walks down column i; running past the end of the list means every node
                        // in it was selected. Example: with 4 columns and 10 nodes, column 2
                        // checks indices 2 and 6, then 10 is out of range, so the column counts.
                        int index = j * columns + i;
                        if (index < clusters.size()) {
                            if (!clusters.get(index)) {
                                break;
                            }
                        } else {
                            full = true;
                            break;
                        }
                        j += 1;
                    }
                    if (full) {
                        found += 1;
                    }
                }
            }
        }
        
        // Example: 10 nodes in 4 columns give ceil(2.5) = 3 rows, the last one partly filled.
        int rows = (int) Math.ceil((double) clusters.size() / (double) columns);
        if (columns > 1) {
            for (int i = 0; i < rows; i++) {
                // Skips rows holding a single node; with 10 nodes the last row checks 8 and 9 and
                // treats the missing 10 and 11 as no objection.
                if (i * columns + 1 < clusters.size()) {
                    boolean full = true;
                    for (int j = 0; j < columns; j ++) {
                        int index = i * columns + j;
                        if (index < clusters.size()) {
                            if (!clusters.get(index)) {
                                full = false;
                                break;
                            }
                        }
                    }
                    if (full) {
                        found += 1;
                    }
                }
            }
        }
        return found;
    }
    
    public void rebuild(int columns, List<T> items) {
        // Throws before any field changes, so a failed call leaves the previous grid in place.
        if (columns < 1) {
            throw new IllegalStateException("columnCount must > 0");
        }
        this.columns = columns;
        
        HashMap<Integer, ArrayList<T>> clusterMap = new HashMap<>();
        for (T item : items) {
            ArrayList<T> cluster = clusterMap.get(item.getKey());
            if (cluster == null) {
                cluster = new ArrayList<>();
                clusterMap.put(item.getKey(), cluster);
            }
            cluster.add(item);
        }
        
        this.nodes = new ArrayList<>(clusterMap.size());
        for (Map.Entry<Integer, ArrayList<T>> entry : clusterMap.entrySet()) {
            nodes.add(new ClusterNode<>(entry.getKey(), entry.getValue()));
        }
        // HashMap iteration order is arbitrary, so sorting by key is what makes the layout and
        // neighbour links repeatable.
        Collections.sort(nodes, new Comparator<ClusterNode<T>>() {
            @Override
            public int compare(ClusterNode<T> cluster1, ClusterNode<T> cluster2) {
                return Integer.compare(cluster1.getKey(), cluster2.getKey());
            }
        });
        
        for (int i = 0; i < nodes.size(); i++) {
            ClusterNode<T> current = nodes.get(i);
            // Top and bottom are a full row away; left is dropped at column 0, and right at the
            // last column or past the final node.
            ClusterNode<T> top = i >= columns ? nodes.get(i - columns) : null;
            ClusterNode<T> left = i % columns != 0 ? nodes.get(i - 1) : null;
            ClusterNode<T> bottom = i + columns < nodes.size() ? nodes.get(i + columns) : null;
            ClusterNode<T> right = i % columns != columns - 1 && i + 1 < nodes.size() ? nodes.get(i + 1) : null;
            current.setNeighbors(top, left, bottom, right);
        }
    }
    
    /**
     * Returns the field itself; because rebuild swaps in a new list, a list fetched earlier keeps
     * the old nodes.
     */
    public List<ClusterNode<T>> getNodes() {
        return nodes;
    }
    
    public int countSelectedNodes() {
        int selectedNodes = 0;
        for (ClusterNode<T> cluster : nodes) {
            if (cluster.hasSelectedItem()) {
                selectedNodes++;
            }
        }
        return selectedNodes;
    }
    
    public int countSelectedItems() {
        int selectedItems = 0;
        for (ClusterNode<T> cluster : nodes) {
            for (T item : cluster.getItems()) {
                if (item.isSelected()) {
                    ++ selectedItems;
                }
            }
        }
        return selectedItems;
    }
}
