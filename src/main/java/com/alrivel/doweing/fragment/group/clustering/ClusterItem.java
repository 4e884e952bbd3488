/*
 * Base for items that ClusterGrid buckets by key and counts when selected.
 */
package com.alrivel.doweing.fragment.group.clustering;

public abstract class ClusterItem {
    
    public abstract int getKey();
    
    public abstract boolean isSelected();
}
