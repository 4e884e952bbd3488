/*
 * One grid cell: a non-empty list of items sharing a key, plus links to the surrounding cells that
 * ClusterGrid.rebuild sets. A cell counts as selected when any of its items is. Each neighbour
 * query is false at a grid edge, where the link is null.
 */
package com.alrivel.doweing.fragment.group.clustering;

import java.util.List;

public class ClusterNode<T extends ClusterItem> {
    
    private ClusterNode<T> top;
    private ClusterNode<T> left;
    private ClusterNode<T> right;
    private ClusterNode<T> bottom;
    
    private int key;
    private List<T> items;
    
    public ClusterNode(int key, List<T> items) {
        
        // ClusterGrid only builds nodes from buckets it has already added to, so this check holds
        // there.
        if (items.size() == 0) {
            throw new IllegalStateException("items.size() must > 0");
        }
        this.key = key;
        this.items = items;
    }
    
    public int getKey() {
        return key;
    }
    
    void setNeighbors(ClusterNode<T> top, ClusterNode<T> left, ClusterNode<T> right, ClusterNode<T> bottom) {
        this.top = top;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }
    
    public List<T> getItems() {
        return items;
    }
    
    public boolean isRightSelected() {
        return right != null && right.hasSelectedItem();
    }
    
    public boolean hasSelectedItem() {
        for (T item : items) {
            if (item.isSelected()) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isLeftSelected() {
        return left != null && left.hasSelectedItem();
    }
    
    public boolean isBottomSelected() {
        return bottom != null && bottom.hasSelectedItem();
    }
    
    public boolean isTopSelected() {
        return top != null && top.hasSelectedItem();
    }
}
